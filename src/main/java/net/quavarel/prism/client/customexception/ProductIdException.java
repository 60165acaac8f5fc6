/*
 * Unchecked exception holding only a message, used when a product ID is wrong.
 */
package net.quavarel.prism.client.customexception;

/**
 * 产品ID出错
 * 
 */
public class ProductIdException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;

    public ProductIdException(String string) {
        super(string);
    }
}
