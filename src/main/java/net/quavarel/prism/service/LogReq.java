/*
 * Plain bean for one log request: config, client, user and role info, the list of logs and a
 * timestamp. Each field has a getter and a setter and no other logic.
 */
package net.quavarel.prism.service;

import java.util.List;

/**
 * 日志请求，JSONObject.fromObject通过getter把它转换为发送到统计平台的请求体
 */
public class LogReq {
    private CfgProp cfgProp;
    private ClientInfo clientInfo;
    private UserInfo userInfo;
    private RoleInfo roleInfo;
    /**
     * The setter stores the given list itself, so later changes to that list show through the
     * getter and in any conversion made afterwards.
     */
    private List<Log> logArr;
    private long timestamp;

    public CfgProp getCfgProp() {
        return cfgProp;
    }
    public void setCfgProp(CfgProp cfgProp) {
        this.cfgProp = cfgProp;
    }
    public ClientInfo getClientInfo() {
        return clientInfo;
    }
    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }
    public UserInfo getUserInfo() {
        return userInfo;
    }
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
    public RoleInfo getRoleInfo() {
        return roleInfo;
    }
    public void setRoleInfo(RoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }
    public List<Log> getLogArr() {
        return logArr;
    }
    public void setLogArr(List<Log> logArr) {
        this.logArr = logArr;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
