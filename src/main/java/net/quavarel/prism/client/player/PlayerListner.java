package net.quavarel.prism.client.player;

import java.io.File;

/**
 * 播放器监听器
 * 
 */
public interface PlayerListner {
    /**
     * 播放磁带之前
     * 
     * @param tape 准备播放的磁带
     */
    public void beforePlay(File tape);
    
    /**
     * 当取到一行数据的时候
     * 
     * @param line
     */
    public void onPlay(String line);
    
    /**
     * 当完成播放
     * 
     */
    public void afterPlay();
}
