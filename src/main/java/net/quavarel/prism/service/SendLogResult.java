/*
 * Result of a log send whose status, code and message are set only by the constructor and have no
 * setters.
 */
package net.quavarel.prism.service;

/**
 * 日志发送结果，JSONObject.fromObject将其转换为{"code":"","message":"","status":""}
 */
public class SendLogResult {
    private String status;
    private String code;
    private String message;

    public SendLogResult(String status, String code, String message) {
        this.status = status;
        this.code = code;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }
    public String getCode() {
        return code;
    }
    public String getMessage() {
        return message;
    }
}
