/*
 * Collects client and device attributes in one string map. Each named put method writes its own
 * fixed key, while putProp and removeProp can edit any key, so putProp("mac", x) overwrites what
 * putMac stored. Nothing here checks the values.
 */
package net.quavarel.prism.service;

import java.util.HashMap;

public class ClientInfo {
    private HashMap<String, String> propMap = new HashMap<String, String>();

    public void putGameVersion(String gameVersion) {
        this.propMap.put("gameVersion", gameVersion);
    }
    public void putResourceVersion(String resourceVersion) {
        this.propMap.put("resourceVersion", resourceVersion);
    }
    public void putMac(String mac) {
        this.propMap.put("mac", mac);
    }
    public void putIdfa(String idfa) {
        this.propMap.put("idfa", idfa);
    }
    public void putIp(String ip) {
        this.propMap.put("ip", ip);
    }
    public void putPhoneNumber(String phoneNumber) {
        this.propMap.put("phoneNumber", phoneNumber);
    }
    public void putAdvertisingId(String advertisingId) {
        this.propMap.put("advertisingId", advertisingId);
    }
    public void putDeviceUniqueId(String deviceUniqueId) {
        this.propMap.put("deviceUniqueId", deviceUniqueId);
    }
    public void putOsVersion(String osVersion) {
        this.propMap.put("osVersion", osVersion);
    }
    public void putDeviceResolution(String deviceResolution) {
        this.propMap.put("deviceResolution", deviceResolution);
    }
    public void putCompany(String company) {
        this.propMap.put("company", company);
    }
    public void putDeviceDesc(String deviceDesc) {
        this.propMap.put("deviceDesc", deviceDesc);
    }
    /**
     * Accepts any key, including the keys the named putters use; when a key repeats, only the last
     * value is kept.
     */
    public void putProp(String key, String value) {
        this.propMap.put(key, value);
    }
    
    /**
     * Removing a key that is not present leaves the map unchanged.
     */
    public void removeProp(String key) {
        this.propMap.remove(key);
    }
    
    public HashMap<String, String> getPropMap() {
        return propMap;
    }
    /**
     * Keeps the caller's map by reference, so later puts and removes edit that map.
     */
    public void setPropMap(HashMap<String, String> propMap) {
        this.propMap = propMap;
    }

}
