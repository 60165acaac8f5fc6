/*
 * Reads a tape file line by line and hands each line to one registered listener, with a beforePlay
 * call first and an afterPlay call last. The constructor rejects a null or missing file, reports
 * it through LogSender and then throws. A caller adds a listener and then calls play. play drops
 * the listener when it ends, so each added listener serves a single playback.
 */
package net.quavarel.prism.client.player;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import net.quavarel.prism.client.LogSender;
import net.quavarel.prism.client.utils.LoggerWrapper;
import net.quavarel.prism.client.utils.Utils;

/**
 * 播放磁带，按行将数据通知给监听器
 * 
 */
public class Player {

    private static LoggerWrapper logger = LoggerWrapper.getInstance();

    private File tape;

    private PlayerListner listner;

    public Player(File tape) throws FileNotFoundException {
        if (tape == null || !tape.exists()) {
            FileNotFoundException e = new FileNotFoundException("磁带没有找到:" + tape);
            LogSender.getInstance().sendErrLog(e, "磁带没找到", tape);
            throw e;
        }
        this.tape = tape;
    }

    // 测试
    public static void main(String[] args) {

        try {
            new Player(new File("/dir/aaa"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放
     * 
     */
    public void play() {
        // With no listener set, nothing is read, and neither beforePlay nor afterPlay is called.
        if (listner == null) {
            return;
        }
        BufferedReader reader = null;
        try {
            listner.beforePlay(tape);
            reader = new BufferedReader(new FileReader(tape));
            while (true) {

                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                listner.onPlay(line);
            }
        } catch (FileNotFoundException e) {
            logger.error("磁带无效:" + tape + e, e);

            LogSender.getInstance().sendErrLog(e, "磁带无效", tape);
            return;

        } catch (IOException e) {
            logger.error("播放磁带出错:" + tape + e, e);
            LogSender.getInstance().sendErrLog(e, "播放磁带出错", tape);
            return;
        } finally {

            // This runs even after the early returns in the catch blocks. The reader is closed and
            // afterPlay still fires after a failure. The listener is then cleared, so a second
            // play does nothing until another listener is added.
            Utils.closeQuietly(reader);

            listner.afterPlay();
            listner = null;
        }
    }

    public void addPlayerListner(PlayerListner listner) {
        this.listner = listner;
    }
}
