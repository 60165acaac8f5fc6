/*
 * Shutdown hook thread that flushes and closes all open tape writers.
 */
package net.quavarel.prism.file;

public class TapeFileHook extends Thread {

    @Override
    public void run() {
        TapeFileManager.getInstance().shutdown();
    }

}
