/*
 * Unchecked exception that keeps a client service code in three forms next to its message: raw,
 * decoded and Base64. A handler can read back each form of the value that failed.
 */
package net.quavarel.prism.client.customexception;

/**
 * 客户端服务编号错误
 * 
 */
public class ServiceCodeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private String serviceCode;//客户端服务编号
    private String serviceCodeDecode;//客户端服务编号解码后的内容
    private String serviceCodeBase64;//客户端服务编号的Base64形式
    
    /**
     * The three forms are stored exactly as given, with no checks, so any of them may be null.
     */
    public ServiceCodeException(String msg, String serviceCode, String serviceCodeDecode, String serviceCodeBase64) {
        super(msg);
        this.serviceCode = serviceCode;
        this.serviceCodeDecode = serviceCodeDecode;
        this.serviceCodeBase64 = serviceCodeBase64;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getServiceCodeDecode() {
        return serviceCodeDecode;
    }

    public String getServiceCodeBase64() {
        return serviceCodeBase64;
    }
    
    
}
