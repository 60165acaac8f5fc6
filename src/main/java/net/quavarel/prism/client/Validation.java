package net.quavarel.prism.client;

/**
 * 日志验证接口 实现此接口验证日志的正确性
 */
public interface Validation {

    /**
     * 验证日志的正确性
     */
    public void validate();
}
