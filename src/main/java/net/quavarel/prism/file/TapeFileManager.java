/*
 * Singleton that appends records to hourly tape files under tape.home and keeps one buffered
 * writer per file in writerMap. appendToTape encodes each record onto a single line and passes it
 * to writeLog, which opens or reuses the writer for the record's hour. flushAll, removeFile and
 * shutdown flush, close or drop those writers under the same lock. The constructor registers
 * TapeFileHook, so writers are flushed and closed when the JVM exits. A failure to create the tape
 * directory triggers SMS and email alerts.
 */
package net.quavarel.prism.file;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentHashMap;

import net.quavarel.prism.PalmLogSender;
import net.quavarel.prism.client.EnumTapeRecordType;
import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.client.customexception.FileCreateException;
import net.quavarel.prism.client.utils.Alerter;
import net.quavarel.prism.client.utils.Configs;
import net.quavarel.prism.client.utils.LoggerWrapper;
import net.quavarel.prism.client.utils.Utils;
import net.quavarel.prism.service.Initialization;

/**
 * 磁带文件写入和管理工具
 *
 */
public class TapeFileManager {

    private static LoggerWrapper logger = LoggerWrapper.getInstance();

    private static final String TAPE_HOME = Configs.getString("tape.home");

    /**
     * When true, each record is flushed right after it is written; when false, records stay in the
     * 8192-char buffer until flushAll or a close.
     */
    private boolean autoFlush = true;

    // 是否产生异常
    private boolean tapeException = false;

    /**
     * Keyed by tape File, so each hour's tape gets one writer that stays open across calls until
     * it is removed or shut down.
     */
    private ConcurrentHashMap<File, BufferedWriter> writerMap;

    private static TapeFileManager SELF = new TapeFileManager();

    private TapeFileManager() {
        Runtime.getRuntime().addShutdownHook(new TapeFileHook());
        writerMap = new ConcurrentHashMap<File, BufferedWriter>();
    }

    public static TapeFileManager getInstance() {
        return SELF;
    }

    /**
     * Flushes and closes every writer and empties the map; ConcurrentHashMap's iterators permit
     * removing keys during this loop.
     */
    public synchronized void shutdown() {
        for (File key : writerMap.keySet()) {
            closeFile(writerMap.get(key));
            writerMap.remove(key);
        }
    }

    /**
     * Closes any open writer before deleting, so buffered data is flushed and no writer for the
     * deleted file stays in the map. Returns the result of File.delete.
     */
    public synchronized boolean removeFile(File tape) {
        if (writerMap.containsKey(tape)) {
            closeFile(writerMap.get(tape));
            writerMap.remove(tape);
        }

        return tape.delete();
    }

    /**
     * Synchronized so concurrent records do not interleave and the check-then-put on writerMap
     * cannot open two writers for one file; removeFile, flushAll and shutdown take the same lock,
     * so no writer is closed or dropped while another method uses it.
     */
    synchronized void writeLog(String content, long timestamp) throws IOException {

        logger.info(new StringBuilder(" writeLog: ").append(content).toString());
        String suffix = Utils.formatDate(timestamp, "yyyy-MM-dd-HH");
        // 磁带文件路径格式"{tape.home}/tape.log.yyyy-MM-dd-HH"
        String tapeHome = TAPE_HOME;
        String tapePath = new StringBuilder(tapeHome).append("/").append("tape.log")
            .append(".").append(suffix).toString();

        // 如果磁带文件夹不存在则创建
        File tapeDir = new File(tapeHome);
        // If mkdirs fails, the parent check below throws FileCreateException, which appendToTape
        // turns into alerts.
        if (!tapeDir.exists()) {
            tapeDir.mkdirs();
        }

        File tape = new File(tapePath);
        if (!tape.exists()) {
            if (!tape.getParentFile().exists()) {
                throw new FileCreateException(new StringBuilder(
                    "tape文件夹创建异常：检测创建").append(tapeHome).append("是否有权限！").toString());
            }
            tape.createNewFile();
        }

        BufferedWriter bw = null;
        if (writerMap.containsKey(tape)) {
            bw = writerMap.get(tape);
        } else {
            // Append mode keeps existing records when a tape is reopened, for example after a
            // restart within the same hour.
            FileWriter fw = new FileWriter(tape, true);
            int defaultBufferedSize = 8192;
            bw = new BufferedWriter(fw, defaultBufferedSize);
            writerMap.put(tape, bw);
        }

        bw.write(content);
        // Each record ends with CRLF. appendToTape has already replaced CR and LF inside the
        // record, so each line holds exactly one record.
        bw.write("\r\n");

        if (autoFlush) {
            bw.flush();
        }
    }

    /**
     * 将缓冲区中的内容写到磁带中
     */
    public synchronized void flushAll() {
        for (File tape : writerMap.keySet()) {
            BufferedWriter bw = writerMap.get(tape);
            try {
                bw.flush();
            } catch (IOException e) {
                LogSender.getInstance().sendErrLog(e, "缓冲磁带全部内容出错", tape);
            }
        }
    }

    /**
     * Other IOExceptions on close are swallowed. An InterruptedIOException restores the thread's
     * interrupt flag so callers can still see the interrupt.
     */
    private void closeFile(BufferedWriter bw) {
        try {
            if (bw != null) {
                bw.flush();
                bw.close();
            }
        } catch (IOException e) {
            if (e instanceof InterruptedIOException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * @param autoFlush
     *            the autoFlush to set
     */
    public void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }

    /**
     * Joins timestamp, the record type's desc and the log with _u0001_. For example, timestamp
     * 1000 and log abc give 1000_u0001_, then the desc, then _u0001_abc. A null or empty log or a
     * null type only logs a warning and writes nothing.
     */
    public void appendToTape(String log, long timestamp, EnumTapeRecordType recordType)
        throws IOException {
        logger.info(new StringBuilder(
            " 记录日志到磁带:log:/*").append(log).append("*/,timestamp:")
            .append(timestamp).append(",recordType:").append(recordType).toString());
        if (Utils.isNotEmpty(log) && recordType != null) {
            try {
                String content = new StringBuilder().append(timestamp).append("_u0001_")
                    .append(recordType.desc).append("_u0001_").append(log).toString();

                // \r \n 替换，使每条记录占一行
                content = content.replaceAll("\r", "_u0001cr_");
                content = content.replaceAll("\n", "_u0001lf_");

                // 写入文件
                if (content.length() < 10240000) {
                    writeLog(content, timestamp);
                }

                logger.info(new StringBuilder("失败日志记录到磁带成功: ").append(log).toString());
            } catch (Exception e) {
                if (e instanceof FileCreateException) {
                    logger.error("tape文件创建出错：", e);
                    // msg stays null if capturing the stack trace fails, and the fallback crash
                    // reports below then carry that null.
                    String msg = null;
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        PrintStream printStream = new PrintStream(bos);
                        e.printStackTrace(printStream);
                        msg = new StringBuilder("tape文件创建出错ProductId=")
                            .append(Initialization.getProductId()).append(":\r\n")
                            .append(bos.toString()).toString();
                        printStream.close();
                        bos.close();
                    } catch (Exception e2) {
                        logger.error("异常栈信息解析失败！", e2);
                    }

                    // 发送短信给相关负责人
                    try {
                        // The SMS and email alerts are tried separately, so a failing SMS does not
                        // block the email. Each failure is reported through PalmLogSender together
                        // with the captured stack-trace text.
                        Alerter.mmsAlerter(new StringBuilder("tape文件创建出错ProductId=")
                            .append(Initialization.getProductId()).append(":")
                            .append(e.getStackTrace()[0].toString()).toString());
                    } catch (Exception e1) {
                        PalmLogSender.sendCrashInfo("500",
                            new StringBuilder("发送报警短息失败!报警信息为:").append(msg).toString(),
                            e1.getStackTrace()[0].toString());
                    }

                    // 发送邮件给相关负责人
                    try {
                        Alerter.emailAlerter(new StringBuilder("tape文件创建出错:ProductId=")
                            .append(Initialization.getProductId()).toString(), e);
                    } catch (Exception e1) {
                        PalmLogSender.sendCrashInfo("500",
                            new StringBuilder("发送报警邮件失败!报警信息为:").append(msg).toString(),
                            e1.getStackTrace()[0].toString());
                    }
                } else {
                    logger.error(new StringBuilder("记录磁带出错：").append(log).toString(), e);
                }
            }
        } else {
            logger.warn(new StringBuilder("无效的日志内容或操作类型：").append(log).toString());
        }
    }

    /**
     * In this class, tapeException is only read and written through these two accessors.
     */
    public boolean isTapeException() {
        return tapeException;
    }

    public void setTapeException(boolean tapeException) {
        this.tapeException = tapeException;
    }
}
