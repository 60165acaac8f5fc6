/*
 * Checks LogSender.terminate after a first send has started the FailoverWorker and Timer- threads:
 * it must flush records buffered in the tape manager and stop both threads, and a send after it
 * must reach no one. threadAlive reports whether any live thread has a name that starts with the
 * prefix.
 */
package net.quavarel.prism;

import static net.quavarel.prism.PlatformReceiver.TAPE_HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import net.quavarel.prism.client.EnumTapeRecordType;
import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.client.utils.Utils;
import net.quavarel.prism.file.TapeFileManager;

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
        PlatformReceiver.sendLog("before-terminate");
        platform.awaitLog("before-terminate");
        assertTrue(threadAlive("FailoverWorker"));
        assertTrue(threadAlive("Timer-"));

        long now = System.currentTimeMillis();
        // With auto flush off the record stays in the buffer, so the hour's tape is still empty,
        // or absent, until terminate.
        TapeFileManager.getInstance().setAutoFlush(false);
        TapeFileManager.getInstance().appendToTape("buffered", now, EnumTapeRecordType.submit);
        File tape = new File(TAPE_HOME, "tape.log." + Utils.formatDate(now, "yyyy-MM-dd-HH"));
        assertEquals(0, tape.length());

        LogSender.getInstance().terminate();

        // Each record is written as its time, type and body joined by _u0001_ and ended by CRLF.
        assertEquals(now + "_u0001_submit_u0001_buffered\r\n", PlatformReceiver.read(tape));
        LogSender.getInstance().send(PlatformReceiver.logRequest("after-terminate"), now);
        // Polls for up to 15 s, in steps of 100 ms, until both threads have ended.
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
