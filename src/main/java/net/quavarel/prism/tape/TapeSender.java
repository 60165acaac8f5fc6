/*
 * Runs a resend loop over a shared delay queue of Tasks: records reloaded from tape files and
 * tasks passed to addFailedTask are queued, and the thread takes each task whose delay has expired
 * and passes it to LogSender.
 */
package net.quavarel.prism.tape;

import java.util.List;
import java.util.concurrent.DelayQueue;

import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.client.Task;
import net.quavarel.prism.client.utils.Alerter;
import net.quavarel.prism.client.utils.LoggerWrapper;
import net.quavarel.prism.client.utils.Utils;

public class TapeSender extends Thread{

	private static LoggerWrapper logger = LoggerWrapper.getInstance();
	private static DelayQueue<Task> failedTasks = new DelayQueue<Task>();

	public static void addFailedTask(Task task) {
		if(task != null) {
			failedTasks.offer(task);
		}
	}
	
	// 将tape文件中的日志作为失败任务加载到重发队列
	public static void initFailedTasks(List<String> tapeList, String tapeFileName) {
		for (int i = 0; i < tapeList.size(); i++) {
			Task task = new Task(tapeList.get(i), System.currentTimeMillis());
			// 添加所属的tape文件名
			task.setTapeFileName(tapeFileName);
			
			// 设置较短的延时，使启动时加载的日志尽快重发
			task.setDelay(1000L); 
			task.setFailedCount(1);
			failedTasks.offer(task);
		}
	}
	
	@Override
	public void run() {
		while(true) {
			// An empty queue is rechecked after Utils.sleep(10000L) rather than waiting in take;
			// take then blocks only until the earliest delay expires.
			if (failedTasks.size() == 0) {
				Utils.sleep(10000L);
				continue;
			}
			try {
				Task task = failedTasks.take();
				logger.info(" FailoverWorker 取出一个失败的任务:"+task.getLog()+" 失败重发队列大小:" + failedTasks.size());
				if(Utils.isNotEmpty(task.getLog())) {
					LogSender.getInstance().send(task);
				}
			} catch(Exception e) {
				String msg = Alerter.sendMessage("从失败任务的延时队列取元素出错(take)，等待被打断!", e);
				logger.error(msg, e);
				try{
					Alerter.logAlerter(msg, e);
				}catch(Exception e1){
					logger.error("报警日志发送异常！", e1);
				}
			}
		}
	}
	
}
