/*
 * Each test switches platform.reset: with 1000 the receiver accepts, and with 1002 it refuses. The
 * send in startClient initialises the client once for the whole class. platformAccepts sets
 * acceptance again before each test, so a refusal left by one test does not carry into the next.
 */
package net.quavarel.prism;

import static net.quavarel.prism.PlatformReceiver.TAPE_HOME;
import static net.quavarel.prism.PlatformReceiver.logRequest;
import static net.quavarel.prism.PlatformReceiver.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import net.quavarel.prism.client.Task;
import net.quavarel.prism.client.utils.Utils;
import net.quavarel.prism.tape.TapeFileService;

/**
 * Sends that the platform refuses: the tape under tape.home, the retry, the alert after the sixth
 * failure, and the records that a restart loads from the tapes.
 */
public class FailedSendTest {

    private static PlatformReceiver platform;

    @BeforeClass
    public static void startClient() throws Exception {
        platform = new PlatformReceiver();
        // the first send initialises the client: product id, log4j, the tape service
        PlatformReceiver.sendLog("first-send");
        platform.awaitLog("first-send");
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    @Before
    public void platformAccepts() {
        platform.reset = "1000";
    }

    @Test
    public void refusedSendIsTapedAndQueuedThenRemovedByALaterSuccess() throws Exception {
        String log = logRequest("refused-once");
        Task task = new Task(log, System.currentTimeMillis());
        platform.reset = "1002";
        task.run();

        List<File> tapes = TapeFileService.getFileList();
        assertEquals(1, tapes.size());
        // The tape holds the request body ended by CRLF, one record per line.
        assertEquals(log + "\r\n", read(tapes.get(0)));
        // queued for a retry a minute later
        long delay = task.getDelay(TimeUnit.SECONDS);
        assertTrue(String.valueOf(delay), delay > 50 && delay <= 60);

        platform.reset = "1000";
        task.run();
        platform.awaitLog("refused-once");
        assertFalse(tapes.get(0).exists());
    }

    @Test
    public void sixthFailureAlertsAndMovesTheRecordToTapeFail() throws Exception {
        String log = logRequest("refused-six-times");
        Task task = new Task(log, System.currentTimeMillis());
        platform.reset = "1002";
        task.run();
        // Setting the count to 5 makes the next refused run the sixth failure without running the
        // task five more times.
        task.setFailedCount(5);
        task.run();

        assertTrue(platform.awaitSms("日志发送失败次数过多").contains("productId=10000538"));
        assertEquals(0, TapeFileService.getFileList().size());
        assertEquals(log + "\r\n", read(new File(TAPE_HOME, "tapeFail.end")));
    }

    @Test
    public void recordsLeftOnATapeAreSentAgainWhenTheTapeServiceStarts() throws Exception {
        // a tape of an earlier run, named like TapeFile names them
        File tape = new File(TAPE_HOME, "tape.log." + Utils.formatDate(System.currentTimeMillis() - 60000, "yyyy-MM-dd-HH-mm-ss"));
        TAPE_HOME.mkdirs();
        FileWriter writer = new FileWriter(tape);
        writer.write(logRequest("left-on-tape-1") + "\r\n" + logRequest("left-on-tape-2") + "\r\n");
        writer.close();

        // start is called directly here, after startClient has already initialised the tape
        // service, and it must still pick up the tape written by this test.
        TapeFileService.start();

        platform.awaitLog("left-on-tape-1");
        platform.awaitLog("left-on-tape-2");
        assertTrue(PlatformReceiver.awaitGone(tape));
    }
}
