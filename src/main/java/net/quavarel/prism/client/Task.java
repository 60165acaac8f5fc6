/*
 * Carries one log line through sending and retry. run posts the URL-encoded log to the monitor URL
 * and counts success only for HTTP 200 with a JSON reset of 1000. The first failure appends the
 * log to a tape file, and each failure doubles the retry delay and passes the Task to TapeSender.
 * A later success removes it from tape. A sixth failure raises an alert and moves the record from
 * tape to the fail file; as a Delayed, a Task orders by time left until its next retry.
 */
package net.quavarel.prism.client;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import net.quavarel.prism.client.utils.Alerter;
import net.quavarel.prism.client.utils.Configs;
import net.quavarel.prism.client.utils.LoggerWrapper;
import net.quavarel.prism.client.utils.Utils;
import net.quavarel.prism.tape.TapeFileService;
import net.quavarel.prism.tape.TapeSender;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import net.sf.json.JSONObject;

/**
 * 发送日志线程类，实现统计平台客户端具体发送日志逻辑
 */
public class Task implements Runnable, Delayed {

    // 日志;
    private final String log;

    // 日志生成时间戳
    private long timestamp;

    // 延迟开始时间
    private long delayStart;

    // 延迟时间
    private long delay;

    // 失败次数
    private int failedCount = 0;

    // 日志消息所在tape文件名
    private String tapeFileName = null;

    // 用于日志记录的Logger
    private static LoggerWrapper logger = LoggerWrapper.getInstance();

    // 服务器URL
    private static final String MONITOR_URL = Configs.getString("monitor.url");

    /**
     * Last HTTP status received; stays at its earlier value, or 0, when a send throws before a
     * response arrives. It is used in the alert text.
     */
    private int responseCode = 0;

    /**
     * The desc field of the last 200 reply's JSON; empty until such a reply is parsed.
     */
    private String desc = "";

    /**
     * Last exception caught while sending, passed to the alert.
     */
    private Throwable t = null;

    /**
     * failedCount and delay start at 0, and a delayStart of 0 marks a Task that was never
     * scheduled for retry.
     */
    public Task(String log, long timestamp) {
        this.log = log;
        this.timestamp = timestamp;
    }

    /**
     * Task核心处理逻辑
     */
    @Override
    public void run() {
        // Any exception from sending or from tape bookkeeping ends the run here and is only
        // logged.
        try {
            logger.info("执行task线程run方法：" + log);

            boolean isSuccess = sendLogToServer();

            if (isSuccess) {
                sendLogSuccess();
            } else {
                sendLogFail();
            }

        } catch (Exception e) {
            logger.error("task线程Run方法执行异常：log= " + log, e);
        }
    }

    /**
     * 发送日志消息到服务器
     */
    private boolean sendLogToServer() throws ClientProtocolException, IOException {
        // 创建POST请求对象
        HttpPost post = null;
        CloseableHttpResponse response = null;
        logger.info("开始执行发送日志到服务器,log = " + log);

        post = new HttpPost(MONITOR_URL);

        // Only the socket read timeout (30 s) is set; connect timeout keeps the client default.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(30 * 1000).build();
        post.setConfig(requestConfig);

        // The body is the URL-encoded log; for example, a space becomes "+".
        String logEncode = URLEncoder.encode(this.log, "UTF-8");

        post.setEntity(new StringEntity(logEncode, "utf-8"));
        try {
            CloseableHttpClient httpClient = LogSender.getInstance().getHttpClient();
            response = httpClient.execute(post);

            // 请求返回的码
            responseCode = response.getStatusLine().getStatusCode();
            String result = null;
            if (responseCode == 200) {
                HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity);
                // The reply is URL-decoded before JSON parsing.
                result = URLDecoder.decode(result, "UTF-8");

                JSONObject resultObject = JSONObject.fromObject(result);
                // A reply missing reset or desc throws here; the catch below records it in t and
                // the send counts as failed.
                String reset = resultObject.getString("reset");
                desc = resultObject.getString("desc");

                if ("1000".equals(reset)) {
                    logger.info("发送日志成功 responseCode:" + responseCode + " result:" + result + ",log:" + this.log);
                    return true;
                }
            }
            // Reached for a non-200 status, where result stays null, or for a reset other than
            // "1000".
            logger.error("发送日志失败responseCode:" + responseCode + " result:" + result + ",log:" + this.log, "file", "console");
        } catch (Exception e) {
            t = e;
            logger.error("发送日志失败：log= " + log, e, "file", "console");
        } finally {
            if (post != null) {
                // Returns the connection to the shared pool; the response is then closed without
                // throwing.
                post.releaseConnection();
            }
            Utils.closeQuietly(response);
        }

        return false;
    }

    /**
     * 发送日志成功
     * 
     * @throws IOException
     */
    private void sendLogSuccess() throws IOException {
        // A count of 0 means the first attempt succeeded, so the log was never written to tape and
        // there is nothing to remove.
        if (failedCount != 0) {
            logger.info("第" + failedCount + "次重发日志成功，把这条信息从tape文件中移除: " + log);
            TapeFileService.deleteLogFromTape(this);
            logger.info("从tape文件中移除信息成功，移除的信息为: " + log);
        }
    }

    /**
     * 发送日志失败
     */
    private void sendLogFail() throws Exception {
        failedCount++;
        logger.info("日志消息发送失败第" + failedCount + "次 " + log);

        // Failures 1 to 5 schedule a retry; the sixth gives up.
        if (failedCount >= 6) {
            try {
                // A failed alert is only logged, so tape cleanup still runs.
                String msg = Alerter.sendMessage("日志发送失败次数过多!responseCode:" + responseCode + "|desc:" + desc, t);
                Alerter.mmsAlerter(msg);
            } catch (Exception e) {
                logger.error("短息报警发送失败！", e);
            }
            logger.info(" Task 失败次数太多，不再尝试发送。从tape文件中删除此条记录: " + log);
            TapeFileService.deleteLogFromTape(this);
            logger.info("从tape文件中移除成功，把此条记录保存到tapeFail.end文件中：" + log);
            TapeFileService.tapeFailAppend(this);
            logger.info("失败任务记录保存到tapeFail.end文件成功！");

        } else {
            // Trace: failures 1 to 5 set delays of 60000, 120000, 240000, 480000 and 960000 ms.
            if (delay == 0) {
                setDelay(60 * 1000);
            } else {
                setDelay(delay << 1);
            }

            logger.info("发送失败的日志保存到FailedTask:" + log);

            TapeSender.addFailedTask(this);
            logger.info("失败任务保存到FailedTask成功:" + log);
            // Only the first failure appends to tape, so a log retried several times is written
            // there once.
            if (failedCount == 1) {
                logger.info("日志消息首次发送失败，加入日志到磁带: " + log);
                TapeFileService.appendLogToTape(this);
                logger.info("发送失败日志加入磁带成功: " + log);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.concurrent.Delayed#getDelay(java.util.concurrent.TimeUnit)
     */
    @Override
    public long getDelay(TimeUnit unit) {
        // A Task must go through setDelay before any delay query, including ordering inside a
        // DelayQueue.
        if (delayStart == 0) {
            throw new IllegalStateException("延迟开始时间无效");
        }
        long elapsed = System.currentTimeMillis() - delayStart;
        // For example, delay 60000 with 15000 ms elapsed gives 45000 ms; the value turns negative
        // once overdue.
        return unit.convert(delay - elapsed, TimeUnit.MILLISECONDS);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Delayed o) {
        if (!(o instanceof Task)) {
            throw new IllegalArgumentException("无法与Task之外的对象比较");
        }
        Task another = (Task) o;
        // The Task with less time left sorts first.
        long result = getDelay(TimeUnit.MILLISECONDS) - another.getDelay(TimeUnit.MILLISECONDS);
        return (int) result;
    }

    /**
     * 设置下次尝试发送的间隔
     * 
     * @param msDelay
     *            新的延迟毫秒数
     */
    public void setDelay(long msDelay) {
        // Restarts the clock, so the delay counts from this call rather than from the previous
        // retry.
        delayStart = System.currentTimeMillis();
        delay = msDelay;
    }

    public String getLog() {
        return log;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the count that sendLogFail compares against 6 and sendLogSuccess checks for zero.
     */
    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public String getTapeFileName() {
        return tapeFileName;
    }

    public void setTapeFileName(String tapeFileName) {
        this.tapeFileName = tapeFileName;
    }

    @Override
    public String toString() {
        // A Task that was never delayed prints only its log.
        if (delayStart == 0) {
            return log;
        }
        // %<t reuses the previous argument, so timestamp and then delayStart each print as date,
        // time and milliseconds.
        return String.format("%s={log:%s, timestamp:%tF %<tT %<tL, delayStart:%tF %<tT %<tL, delay:%s, failedCount:%s}",
                super.toString(), log, timestamp, delayStart, delay, failedCount);
    }
}
