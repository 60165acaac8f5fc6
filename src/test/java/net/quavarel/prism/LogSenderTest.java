package net.quavarel.prism;

import static net.quavarel.prism.PlatformReceiver.SERVICE_CODE;
import static net.quavarel.prism.PlatformReceiver.TAPE_HOME;
import static net.quavarel.prism.PlatformReceiver.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

import net.quavarel.prism.client.EnumTapeRecordType;
import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.client.utils.Utils;
import net.quavarel.prism.file.TapeFileManager;
import net.quavarel.prism.service.Log;
import net.quavarel.prism.service.RoleInfo;
import net.quavarel.prism.service.UserInfo;

public class LogSenderTest {

    private static boolean threadAlive(String namePrefix) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith(namePrefix) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void terminateFlushesTheTapesAndStopsTheClientThatAFirstSendStarted() throws Exception {
        PlatformReceiver platform = new PlatformReceiver();
        UserInfo userInfo = new UserInfo();
        userInfo.putUid(UID);
        Log log = new Log();
        log.setId("10008");
        log.setVal(Collections.singletonMap("orderNo", "before-terminate"));
        PalmLogSender.sendLog(SERVICE_CODE, userInfo, new RoleInfo(), log);
        platform.awaitLog("before-terminate");
        assertTrue(threadAlive("FailoverWorker"));
        assertTrue(threadAlive("Timer-"));

        long now = System.currentTimeMillis();
        TapeFileManager.getInstance().setAutoFlush(false);
        TapeFileManager.getInstance().appendToTape("buffered", now, EnumTapeRecordType.submit);
        File tape = new File(TAPE_HOME, "tape.log." + Utils.formatDate(now, "yyyy-MM-dd-HH"));
        assertEquals(0, tape.length());

        LogSender.getInstance().terminate();

        assertEquals(now + "_u0001_submit_u0001_buffered\r\n", new String(java.nio.file.Files.readAllBytes(tape.toPath()), "UTF-8"));
        LogSender.getInstance().send("{\"logArr\":[],\"marker\":\"after-terminate\"}", now);
        for (int i = 0; i < 150 && (threadAlive("FailoverWorker") || threadAlive("Timer-")); i++) {
            PlatformReceiver.sleep(100);
        }
        assertFalse(threadAlive("FailoverWorker"));
        assertFalse(threadAlive("Timer-"));
        for (String body : platform.logs) {
            assertFalse(body, body.contains("after-terminate"));
        }
        platform.stop();
    }
}
