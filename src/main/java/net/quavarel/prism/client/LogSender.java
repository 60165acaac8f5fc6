/*
 * Process-wide singleton that sends log strings to the monitor server. send wraps a log in a Task
 * and hands it to a bounded thread pool, and each Task posts through HTTP clients built over one
 * shared pooled connection manager. Building the instance sets up that pool and calls start. start
 * also launches a FailoverWorker over the delayed queue of failed tasks and an hourly timer
 * running the tape player task. terminate flushes tape buffers and then stops each of these parts.
 */
package net.quavarel.prism.client;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.quavarel.prism.PalmLogSender;
import net.quavarel.prism.client.utils.Configs;
import net.quavarel.prism.client.utils.LoggerWrapper;
import net.quavarel.prism.client.utils.Utils;
import net.quavarel.prism.client.worker.FailoverWorker;
import net.quavarel.prism.client.worker.TapePlayerTimerTask;
import net.quavarel.prism.file.TapeFileManager;
import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class LogSender {

    /**
     * Static fields initialise in order, so this is already read when the instance below is built
     * and initHttp uses it.
     */
    private static final String MONITOR_IP = Configs.getString("monitor.ip");
    private static final int TASK_POOL_QUEUE_CAPACITY = 100000;

    /**
     * Built eagerly during class initialisation, so the pool, worker and timer start the first
     * time the class is touched; the static logger on the next line is still null while this
     * constructor runs.
     */
    private static LogSender instance = new LogSender();
    private static LoggerWrapper logger = LoggerWrapper.getInstance();

    // 发送日志使用的http连接池
    private PoolingHttpClientConnectionManager connMgr;

    /**
     * Instance field initialisers such as workQueue, failedTasks and playerTimerTask run before
     * this body, so start finds them set.
     */
    private LogSender() {
        initHttp();
        start();
    }

    public static LogSender getInstance() {
        return instance;
    }

    // 磁带播放器的timer任务
    private TapePlayerTimerTask playerTimerTask = new TapePlayerTimerTask();
    // 标识timer任务是否被Cancel，false: 未被Cancel, true: 已被Cancel
    private boolean isTimerCanceled = false;
    // 磁带播放器的Timer
    private Timer timer;
    // 日志重发线程
    private FailoverWorker failoverWorker;
    // 消息发送线程池
    private ThreadPoolExecutor taskPool;
    // 失败任务重试的阻塞队列
    private DelayQueue<Task> failedTasks = new DelayQueue<Task>();
    /*
     * 用来缓存Task的阻塞队列，如果队列满，新的任务会被丢弃
     */
    LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(TASK_POOL_QUEUE_CAPACITY);


    /**
     * Only builds a Task from the log and its creation time and queues it; no network work happens
     * on the caller's thread.
     */
    public void send(String log, long timestamp) {
        Utils.assertNotEmpty(log);
        Task task = new Task(log, timestamp);
        logger.info("创建发送日志task成功: " + log);
        send(task);
    }

    public void send(Task task) {
        Utils.assertNotNull(task);
        // Under DiscardPolicy, once all 15 threads are busy and 100000 tasks are queued, the task
        // is dropped silently: it is not logged, retried or written to tape.
        taskPool.execute(task);
    }

    private void initHttp() {
        connMgr = new PoolingHttpClientConnectionManager();
        // At most 200 connections overall and 20 for any route without its own limit.
        connMgr.setMaxTotal(200);
        connMgr.setDefaultMaxPerRoute(20);

        HttpHost monitorHost = new HttpHost(MONITOR_IP, 80);
        // 分配给同一个route(路由)最大的并发连接数
        connMgr.setMaxPerRoute(new HttpRoute(monitorHost), 50);
    }

    /**
     * Builds a new client on each call, but every client shares connMgr, so connections are pooled
     * across all Tasks.
     */
    CloseableHttpClient getHttpClient() {
        return HttpClients.custom().setConnectionManager(connMgr).build();
    }

    /**
     * 发送出错时调用的方法，尝试将错误信息和错误上下文发送到统计平台
     */
    public void sendErrLog(Throwable t, String desc, Object... others) {
        StringWriter sw = null;
        PrintWriter pw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            if (t != null) {
                t.printStackTrace(pw);
            }
            pw.flush();
            sw.flush();

            // For example, desc "x" with others (1, "a") gives "x,[1, a]"; with no extra arguments
            // it gives "x,[]".
            String errMessage = String.format("%s,%s", desc, Arrays.toString(others));
            // The stack trace text is empty when t is null.
            PalmLogSender.sendCrashInfo("500", errMessage, sw.toString());
        } catch (Exception e) {
            // 记录错误日志失败时不能抛出异常
        } finally {
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e1) {
                    LogSender.logger.error("关闭流失败", e1);
                }
            }
            if (sw != null) {
                try {
                    sw.close();
                } catch (IOException e1) {
                    LogSender.logger.error("关闭流失败", e1);
                }
            }
        }
    }

    /**
     * A null task is ignored. The DelayQueue releases a task only once its getDelay reaches zero,
     * so setDelay must have been called first.
     */
    void handleFailedTask(Task task) {
        if (task != null) {
            failedTasks.offer(task);
        }
    }

    /**
     * 创建Task线程池，启动客户端
     */
    public synchronized void start() {
        // Uses a local logger because the static one is still null when the constructor calls this
        // method.
        LoggerWrapper logger = LoggerWrapper.getInstance();
        logger.info(">>>> 初始化Task线程池");
        logger.info("创建任务线程池");
        // Core size 10, maximum 15, with a 0-second keep-alive. Threads beyond the core are only
        // created once the 100000-slot queue is full, so threads 11 to 15 start only under that
        // backlog.
        taskPool = new ThreadPoolExecutor(10, 15, 0, TimeUnit.SECONDS, workQueue, new ThreadPoolExecutor.DiscardPolicy());
        logger.info("启动失败重发线程");
        // The worker gets the same DelayQueue that handleFailedTask fills.
        failoverWorker = new FailoverWorker(failedTasks);
        failoverWorker.start();
        logger.info("启动磁带播放器");
        // Hourly like the log file sync that Initialization schedules: first run after 1 second.
        timer = new Timer();
        timer.schedule(playerTimerTask, 1000, 60 * 60 * 1000);
    }

    /**
     * 判断发送线程是否正在运行
     * 
     * @return true : 正在运行， false: 没有运行
     */
    private boolean isRunning() {
        // Any part never created, for example if start failed part way, counts as not running.
        if (taskPool == null || failedTasks == null || timer == null || failoverWorker == null) {
            return false;
        }
        // Only when all four parts have stopped is the client not running; any one still active
        // counts as running.
        if (taskPool.isTerminated() && failedTasks.size() == 0 && isTimerCanceled && !failoverWorker.isAlive()) {
            return false;
        }
        return true;
    }

    /**
     * 停止发送日志客户端
     */
    public synchronized void terminate() {
        LoggerWrapper logger = LoggerWrapper.getInstance();
        if (!isRunning()) {
            return;
        }
        logger.info("刷新磁带的缓存到磁盘");
        // Flushed before the pool stops so that buffered tape records reach disk.
        TapeFileManager.getInstance().flushAll();
        logger.info("关闭任务线程池");
        // shutdownNow interrupts running tasks and discards queued ones, so those logs are not
        // sent.
        taskPool.shutdownNow();
        logger.info("清空失败任务重试的延时队列");
        failedTasks.clear();
        logger.info("停止磁带播放器");
        timer.cancel();
        // Both the Timer and the task are cancelled; isTimerCanceled records this for isRunning,
        // since Timer offers no query for it.
        playerTimerTask.cancel();
        isTimerCanceled = true;
        logger.info("关闭失败重发线程");
        failoverWorker.terminate();
    }
}
