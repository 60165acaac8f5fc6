/*
 * Retries failed tasks in a loop: it takes each task from the shared delay queue once its delay
 * has expired and hands it back to LogSender to send again. The queue belongs to whoever
 * constructs the worker. terminate sets a volatile flag that the loop checks only at the top of
 * each pass.
 */
package net.quavarel.prism.client.worker;

import java.util.Arrays;
import java.util.concurrent.DelayQueue;

import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.client.Task;
import net.quavarel.prism.client.utils.LoggerWrapper;
import net.quavarel.prism.client.utils.Utils;

/**
 * 失败重发线程
 *
 */
public class FailoverWorker extends Thread {

    // 失败重发队列
    private DelayQueue<Task> failedTasks;

    private static LoggerWrapper logger = LoggerWrapper.getInstance();

    public FailoverWorker(DelayQueue<Task> failedTasks) {
        this.failedTasks = failedTasks;
        this.setName("FailoverWorker");
    }

    // 是否关闭
    private volatile boolean shutdown = false;

    /**
     * 终止线程
     */
    public void terminate() {
        this.shutdown = true;
    }

    @Override
    public void run() {
        while (true) {
            if (shutdown) {
                logger.info("失败重发线程已终止");
                return;
            }

            // An empty queue is re-checked every 10 seconds instead of blocking on take, so an
            // idle worker still reaches the shutdown check.
            if (failedTasks.size() == 0) {
                Utils.sleep(10000L);
                continue;
            }

            Task task = null;
            try {
                // 阻塞队列take
                task = failedTasks.take();
                logger.info(
                    new StringBuilder(" FailoverWorker 取出一个失败的任务:").append(task.getLog())
                        .append(" 失败重发队列大小:").append(failedTasks.size()).toString());

                if (Utils.isNotEmpty(task.getLog())) {
                    LogSender.getInstance().send(task);
                }

            } catch (InterruptedException e) {
                logger.error(new StringBuilder("take被打断").append(e).toString(), e);

                LogSender.getInstance()
                    .sendErrLog(e,
                        "从失败任务的延时队列取元素出错(take)，等待被打断", Arrays.toString(this.getStackTrace()));
            }

        }
    }
}
