/*
 * Takes the set of submitted tasks and removes each task whose complete record appears on the
 * tape. The tasks left over are resent when playback ends. Keys are timestamp, separator, log, as
 * ExtractSubmitPlayerListner builds them, so that listener must fill the set first.
 */
package net.quavarel.prism.client.player.listner;

import java.io.File;
import java.util.Set;

import net.quavarel.prism.client.EnumTapeRecordType;
import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.client.player.PlayerListner;
import net.quavarel.prism.client.utils.Constants;
import net.quavarel.prism.client.utils.LoggerWrapper;
import net.quavarel.prism.client.utils.Utils;

/**
 * 移除日志中完成的任务
 * 对没有完成的任务直接发送
 * 
 */
public class RemoveCompletedPlayerListner implements PlayerListner {
    // 元素是 timestamp + 分隔符 + 日志
    private Set<String> submitTasks;
    
    private static LoggerWrapper logger = LoggerWrapper.getInstance();
    
    public RemoveCompletedPlayerListner(Set<String> submitTasks) {
        this.submitTasks = submitTasks;
    }
    
    @Override
    public void beforePlay(File tape) {}
    
    @Override
    public void onPlay(String line) {
        // An empty set skips all line handling.
        if (Utils.isEmpty(submitTasks)) return;
        // 时间戳_u0001_记录类型_u0001_日志
        String[] arr = line.split(Constants.TAPE_SEPARATOR);
        if (arr.length > 2) {
            String timestamp = arr[0];
            
            String recordType = arr[1];
            String log = arr[2];
            EnumTapeRecordType rt = EnumTapeRecordType.getType(recordType);// 处理类型
            if (rt == EnumTapeRecordType.complete) {// 移除任务列表中完成的任务
                String key = timestamp + Constants.TAPE_SEPARATOR + log;
                // A complete record that has no matching submit entry is ignored.
                if (submitTasks.contains(key)) submitTasks.remove(key);
            }
        }
    }
    
    @Override
    public void afterPlay() {
        // 对剩下的任务重新发送
        for (String task : submitTasks) {
            String[] arr = task.split(Constants.TAPE_SEPARATOR);
            // Only the first two parts are used, so any log text after a further separator is not
            // resent.
            if (arr.length > 1) {
                String timestamp = arr[0];
                String log = arr[1];
                if (Utils.isNotEmpty(log) && Utils.isNotEmpty(timestamp)) {
                    // The CR and LF placeholders are turned back into real characters before
                    // sending. The log is resent with its original timestamp.
                    String rawLog = log.replaceAll(Constants.CARRIAGE_RETURN_SEPARATOR, "\r").replaceAll(Constants.LINE_FEED_SEPARATOR, "\n");//将特殊字符替换
                    logger.info(" 磁带中没有发送成功重新发送Log: " + rawLog);
                    LogSender.getInstance().send(rawLog, Long.parseLong(timestamp));
                }
            }
        }
    }
    
}
