/*
 * Checks the hourly upload of rolled log files of product 10000538. Files of past hours are
 * uploaded to the platform and deleted, while the file of the current hour stays. A refused upload
 * keeps its file, and one run takes at most ten files, the newest first. The first send starts the
 * timer, and the later runs are called directly with new SyncLogTimer().run().
 */
package net.quavarel.prism;

import static net.quavarel.prism.PlatformReceiver.LOG_DIR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import net.quavarel.prism.client.utils.Log4JUtils;
import net.quavarel.prism.client.utils.SyncLogTimer;

public class SyncLogTimerTest {

    private PlatformReceiver platform;

    @After
    public void stopPlatform() {
        platform.stop();
    }

    /** A log file of the product 10000538 rolled at the end of the given hour. */
    private static File rolledLog(String hour, String content, long lastModified) throws Exception {
        File file = new File(LOG_DIR, "prism-client.log.10000538." + hour);
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
        // Back-dated modification times give the files a fixed age order: 1000000 ms for hour 10,
        // then hour * 1000000 ms for the later ones.
        file.setLastModified(lastModified);
        return file;
    }

    @Test
    public void finishedHourlyLogFilesAreUploadedAndDeletedAndKeptWhenRefused() throws Exception {
        platform = new PlatformReceiver();
        LOG_DIR.mkdirs();
        File first = rolledLog("2026-01-01-10", "hour 10", 1000000L);
        File second = rolledLog("2026-01-01-11", "hour 11", 2000000L);
        // The name uses the current hour in the same date format, so this file counts as the one
        // still being written and must not be uploaded.
        File currentHour = rolledLog(Log4JUtils.fileDateFormat.format(new Date()), "this hour", 3000000L);

        // the first send starts the hourly sync, whose first run comes a second later
        PlatformReceiver.sendLog("first-send");

        assertTrue(PlatformReceiver.awaitGone(second));
        assertTrue(PlatformReceiver.awaitGone(first));
        assertEquals("hour 10", platform.uploads.get(first.getName()));
        assertEquals("hour 11", platform.uploads.get(second.getName()));
        assertEquals(2, platform.uploads.size());
        assertTrue(currentHour.exists());

        // With status 500 the upload fails, so the hour 12 file stays and the receiver records
        // nothing for it.
        platform.uploadStatus = 500;
        File refused = rolledLog("2026-01-01-12", "hour 12", 4000000L);
        new SyncLogTimer().run();
        assertTrue(refused.exists());

        // of more than ten, the newest ten go up and the oldest waits for the next run
        platform.uploadStatus = 200;
        for (int hour = 13; hour < 23; hour++) {
            rolledLog("2026-01-01-" + hour, "hour " + hour, hour * 1000000L);
        }
        new SyncLogTimer().run();
        assertEquals(12, platform.uploads.size());
        assertEquals("hour 22", platform.uploads.get("prism-client.log.10000538.2026-01-01-22"));
        assertTrue(refused.exists());
        new SyncLogTimer().run();
        assertEquals("hour 12", platform.uploads.get(refused.getName()));
    }
}
