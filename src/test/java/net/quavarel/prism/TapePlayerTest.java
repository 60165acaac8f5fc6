/*
 * Checks the tape player. A started client must resend the submit records of a tape three hours
 * old that have no matching complete record, and remove both the tape and the -0 file made from
 * it. Player must play a tape whose name carries no time without making tiny tapes.
 */
package net.quavarel.prism;

import static net.quavarel.prism.PlatformReceiver.TAPE_HOME;
import static net.quavarel.prism.PlatformReceiver.logRequest;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import net.quavarel.prism.client.EnumTapeRecordType;
import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.client.player.Player;
import net.quavarel.prism.client.player.listner.DivideTapePlayerListner;
import net.quavarel.prism.client.utils.Utils;
import net.quavarel.prism.file.TapeFileManager;

public class TapePlayerTest {

    @Test
    public void startedClientResendsSubmittedRecordsOfOldTapesThatHaveNoCompleteRecord() throws Exception {
        PlatformReceiver platform = new PlatformReceiver();
        long threeHoursAgo = System.currentTimeMillis() - 3 * 60 * 60 * 1000L;
        TapeFileManager tapes = TapeFileManager.getInstance();
        // This body contains a CRLF and must still come back whole.
        tapes.appendToTape(logRequest("submitted\r\nonly"), threeHoursAgo, EnumTapeRecordType.submit);
        // This body is both submitted and completed with the same time, so the player must not
        // resend it.
        tapes.appendToTape(logRequest("completed"), threeHoursAgo + 1, EnumTapeRecordType.submit);
        tapes.appendToTape(logRequest("completed"), threeHoursAgo + 1, EnumTapeRecordType.complete);
        File tape = new File(TAPE_HOME, "tape.log." + Utils.formatDate(threeHoursAgo, "yyyy-MM-dd-HH"));
        assertTrue(tape.exists());

        // starting the client schedules the tape player, whose first run comes a second later
        LogSender.getInstance();

        platform.awaitLog("submitted\r\nonly");
        assertTrue(PlatformReceiver.awaitGone(tape));
        assertTrue(PlatformReceiver.awaitGone(new File(tape.getPath() + "-0")));
        // Gives a resend of the completed record time to arrive before checking that none did.
        PlatformReceiver.sleep(500);
        for (String body : platform.logs) {
            assertFalse(body, body.contains("completed"));
        }
        platform.stop();
    }

    @Test
    public void aTapeWithNoTimeInItsNameIsPlayedWithoutSplitting() throws Exception {
        File tape = new File("target/tape.log");
        Files.write(tape.toPath(), "1000_u0001_submit_u0001_line".getBytes("UTF-8"));
        Player player = new Player(tape);
        DivideTapePlayerListner divider = new DivideTapePlayerListner(1);
        player.addPlayerListner(divider);

        player.play();

        // With no time in the name there is no split, so the divider holds no tiny tapes at all,
        // not even an empty list.
        assertNull(divider.getTinyTapes());
    }
}
