/*
 * Unchecked exception holding only a message, used when a file cannot be created.
 */
package net.quavarel.prism.client.customexception;

/**
 * 文件创建出错
 * 
 */
public class FileCreateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FileCreateException(String string) {
        super(string);
    }
}
