/*
 * Collects every submit record on a tape into a set supplied by the caller, keyed as timestamp,
 * separator, log. RemoveCompletedPlayerListner builds the same key, so sharing one set lets a
 * later pass strike out the completed tasks.
 */
package net.quavarel.prism.client.player.listner;

import java.io.File;
import java.util.Set;

import net.quavarel.prism.client.EnumTapeRecordType;
import net.quavarel.prism.client.player.PlayerListner;
import net.quavarel.prism.client.utils.Constants;

/**
 * 抽取任务提交的日志
 * 
 */
public class ExtractSubmitPlayerListner implements PlayerListner {
    // 元素是 timestamp + 分隔符 + 日志
    private Set<String> submitTasks;
    
    public ExtractSubmitPlayerListner(Set<String> submitTasks) {
        this.submitTasks = submitTasks;
    }
    
    @Override
    public void beforePlay(File tape) {}
    
    @Override
    public void onPlay(String line) {
        // A null set makes this listener do nothing.
        if (submitTasks == null) return;
        // 时间戳_u0001_记录类型_u0001_日志
        String[] arr = line.split(Constants.TAPE_SEPARATOR);
        if (arr.length > 2) {
            String timestamp = arr[0];
            String recordType = arr[1];
            String log = arr[2];
            EnumTapeRecordType rt = EnumTapeRecordType.getType(recordType);// 处理类型
            // Because this is a set, a task submitted twice with the same timestamp and log is
            // kept only once.
            if (rt == EnumTapeRecordType.submit) {
                
                // 放入任务列表中
                // 任务Key 是timestamp+日志
                submitTasks.add(timestamp + Constants.TAPE_SEPARATOR + log);
            }
        }
    }
    
    @Override
    public void afterPlay() {}
}
