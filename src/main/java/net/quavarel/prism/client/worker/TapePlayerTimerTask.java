/*
 * Scheduled job that replays hour-stamped tape files that are at least two hours old. It flushes
 * open tape writers, picks matching files from tape.home, splits each one into tiny tapes of up to
 * 100 MB through a Player and DivideTapePlayerListner, then deletes the big tape. Each tiny tape
 * is played twice, first to collect submitted tasks and then to remove completed ones, and is
 * deleted afterwards. Any exception ends the run and is reported with the hour the run started.
 */
package net.quavarel.prism.client.worker;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.client.player.Player;
import net.quavarel.prism.client.player.listner.DivideTapePlayerListner;
import net.quavarel.prism.client.player.listner.ExtractSubmitPlayerListner;
import net.quavarel.prism.client.player.listner.RemoveCompletedPlayerListner;
import net.quavarel.prism.client.utils.Configs;
import net.quavarel.prism.client.utils.LoggerWrapper;
import net.quavarel.prism.client.utils.Utils;
import net.quavarel.prism.file.TapeFileManager;

public class TapePlayerTimerTask extends TimerTask {
    private static final String TAPE_HOME = Configs.getString("tape.home");

    private static LoggerWrapper logger = LoggerWrapper.getInstance();

    @Override
    public void run() {
        long now = System.currentTimeMillis();

        logger.info(String.format("%tF %<tT %<tL 磁带播放开始", now));
        // 刷新正在使用的磁带
        TapeFileManager.getInstance().flushAll();

        // 取所有比当前时间早2个小时的磁带
        File[] tapes = getTapes2HoursAgo();
        try {
            if (Utils.isEmpty(tapes)) {
                return;
            }

            for (File tape : tapes) {
                logger.info(
                    String.format("%tF %<tT %<tL 磁带:%s", System.currentTimeMillis(), tape));

                Player player = new Player(tape);
                // 按每100MB拆分成小磁带
                long fullParts = tape.length() / 104857600L;
                long remainderPart = tape.length() % 104857600L == 0 ? 0 : 1;
                long tinyCount = fullParts + remainderPart;
                DivideTapePlayerListner dt = new DivideTapePlayerListner((int) tinyCount);
                player.addPlayerListner(dt);
                player.play();
                // 删除已拆分的大磁带
                TapeFileManager.getInstance().removeFile(tape);

                // The big tape has already been deleted at this point whether or not splitting
                // produced tiny tapes, and an empty list moves on to the next tape.
                List<File> tinyTapes = dt.getTinyTapes();
                if (Utils.isEmpty(tinyTapes)) {
                    continue;
                }

                for (File tinyTape : tinyTapes) {
                    // 提取任务到内存
                    Set<String> submitTasks = new HashSet<String>();
                    Player tinyPlayer = new Player(tinyTape);
                    tinyPlayer.addPlayerListner(new ExtractSubmitPlayerListner(submitTasks));
                    tinyPlayer.play();

                    // 从磁带中移除成功的任务
                    tinyPlayer.addPlayerListner(new RemoveCompletedPlayerListner(submitTasks));
                    // This second pass relies on the task set filled by the first pass, so the two
                    // plays must stay in this order.
                    tinyPlayer.play();

                    // 删除已播放的磁带文件
                    if (!tinyTape.delete()) {
                        logger.warn(String.format("删除小磁带失败:%s", tinyTape));
                    }
                }
            }

        } catch (Exception e) {
            LogSender.getInstance().sendErrLog(e, "播放2个小时之前的磁带失败",
                String.format("%tF-%<tH", now));
        }
    }

    /**
     * Sets the cutoff to now minus two hours and keeps the minutes and seconds. The lenient
     * Calendar rolls a negative hour back into the previous day. At 14:37 the cutoff is 12:37, so
     * the hour-12 file (12:00) passes and hour 13 does not. A name must be tape.log. plus a suffix
     * that parses as yyyy-MM-dd-HH; .tmp files, the bare prefix and suffixes that parse to null
     * are rejected.
     */
    private File[] getTapes2HoursAgo() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY) - 2);
        final Date scanEnd = c.getTime();

        File tapeHome = new File(TAPE_HOME);
        return tapeHome.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                String prefix = "tape.log.";
                if (name.startsWith(prefix) && !name.endsWith(".tmp")) {
                    if (name.length() == prefix.length()) {
                        return false;
                    }

                    String timeStr = name.substring(prefix.length());
                    Date thisFile = Utils.parseDate(timeStr, "yyyy-MM-dd-HH");

                    return thisFile != null && !thisFile.after(scanEnd);

                } else {
                    return false;
                }

            }
        });
    }
}
