/*
 * Holds configuration properties as a string map under fixed key names, filled by one of two
 * constructors and the put methods, then checked by one of two validators. validate() covers the
 * five keys set by the second constructor, and customLogValidate() covers the defaultProduct and
 * localeId pair set by the first. Both validators read through getPropMap(), so a map swapped in
 * with setPropMap() is what gets checked.
 */
package net.quavarel.prism.service;

import java.util.HashMap;

import net.quavarel.prism.client.Validation;
import net.quavarel.prism.client.utils.Configs;
import org.apache.commons.lang.StringUtils;

public class CfgProp implements Validation {

    /**
     * Each put method overwrites an existing key; a null value is stored as given, and the
     * validators then reject it as empty.
     */
    private HashMap<String, String> propMap = new HashMap<String, String>();
    
    /**
     * Assigned once when the class is initialized, so later config changes are not seen through
     * this constant.
     */
    public final static String DEFAULT_PRODUCTLOCALE = Configs.getString("default.locale");

    /**
     * Sets only the pair that customLogValidate() checks; calling validate() on such an object
     * fails at the missing serviceId.
     */
    public CfgProp(String defaultProduct, String localeId) {
        this.propMap.put("defaultProduct", defaultProduct);
        this.propMap.put("localeId", localeId);
    }

    /**
     * Sets the five keys that validate() requires; defaultProduct stays absent, so
     * customLogValidate() would fail on it.
     */
    public CfgProp(String serviceId, String channelId, String deviceGroupId, String localeId, String platformId) {
        this.propMap.put("serviceId", serviceId);
        this.propMap.put("channelId", channelId);
        this.propMap.put("deviceGroupId", deviceGroupId);
        this.propMap.put("localeId", localeId);
        this.propMap.put("platformId", platformId);
    }
    
    /**
     * 单独设置defaultProduct
     * @param defaultProduct
     */
	public void putDefaultProduct(String defaultProduct) {
		this.propMap.put("defaultProduct", defaultProduct);
	}
	
    public void putServiceId(String serviceId) {
        this.propMap.put("serviceId", serviceId);
    }

    public void putChannelId(String channelId) {
        this.propMap.put("channelId", channelId);
    }

    public void putDeviceGroupId(String deviceGroupId) {
        this.propMap.put("deviceGroupId", deviceGroupId);
    }

    public void putLocaleId(String localeId) {
        this.propMap.put("localeId", localeId);
    }

    public void putPlatformId(String platformId) {
        this.propMap.put("platformId", platformId);
    }

    public HashMap<String, String> getPropMap() {
        return propMap;
    }

    /**
     * Keeps the given reference, so later put calls write into the caller's map; a null map makes
     * every put or validation throw NullPointerException.
     */
    public void setPropMap(HashMap<String, String> propMap) {
        this.propMap = propMap;
    }
    
    /**
     * All five emptiness checks run before any format check, so serviceId "abc" with no platformId
     * reports the missing platformId. The formats are: serviceId 19 digits, channelId 16 digits,
     * deviceGroupId one of 0000, 0001 or 0002, localeId two digits such as "01" ("1" fails), and
     * platformId a single 0, 1 or 2.
     */
    @Override
    public void validate() {
        String serviceId = getPropMap().get("serviceId");
        if (StringUtils.isEmpty(serviceId)) {
            throw new NullPointerException("CfgProp中serviceId不能为空！");
        }
        
        String channelId = getPropMap().get("channelId");
        if (StringUtils.isEmpty(channelId)) {
            throw new NullPointerException("CfgProp中channelId不能为空！");
        }
        
        String deviceGroupId = getPropMap().get("deviceGroupId");
        if (StringUtils.isEmpty(deviceGroupId)) {
            throw new NullPointerException("CfgProp中deviceGroupId不能为空！");
        }
        
        String localeId = getPropMap().get("localeId");
        if (StringUtils.isEmpty(localeId)) {
            throw new NullPointerException("CfgProp中localeId不能为空！");
        }
        
        String platformId = getPropMap().get("platformId");
        if (StringUtils.isEmpty(platformId)) {
            throw new NullPointerException("CfgProp中platformId不能为空！");
        }
        //19位
        String serviceIdRegex = "^[0-9]{19}$";
        //16位
        String channelIdRegex = "^[0-9]{16}$";
        String deviceGroupIdRegex = "^000(0|1|2)$";
        String localeIdRegex = "^[0-9]{2}$";
        String platformIdRegex = "^(0|1|2)$";
        if (!serviceId.matches(serviceIdRegex)){
            throw new RuntimeException("CfgProp中serviceId格式不对！" + serviceId);
        }
        if (!channelId.matches(channelIdRegex)) {
            throw new RuntimeException("CfgProp中channelId格式不对！" + channelId);
        }
        if (!deviceGroupId.matches(deviceGroupIdRegex)) {
            throw new RuntimeException("CfgProp中deviceGroupId格式不对！" + deviceGroupId);
        }
        if (!localeId.matches(localeIdRegex)) {
            throw new RuntimeException("CfgProp中localeId格式不对！" + localeId);
        }
        if (!platformId.matches(platformIdRegex)) {
            throw new RuntimeException("CfgProp中platformId格式不对！" + platformId);
        }
    }
    
    /**
     * 自有日志的业务校验
     */
    public void customLogValidate() {
        //defaultProduct必填
        String defaultProduct = getPropMap().get("defaultProduct");
        if (StringUtils.isEmpty(defaultProduct)) {
            throw new NullPointerException("CfgProp中的defaultProduct不能为空！");
        }
        //localeId必填
        String localeId = getPropMap().get("localeId");
        if (StringUtils.isEmpty(localeId)) {
            throw new NullPointerException("CfgProp中的localeId不能为空！");
        }
        // defaultProduct must be exactly eight digits, so "12345678" passes while "1234567" and
        // "1234567a" fail; localeId follows the same two-digit rule as in validate().
        String defaultProductRegex = "^[0-9]{8}$";
        String localeIdRegex = "^[0-9]{2}$";
        if (!defaultProduct.matches(defaultProductRegex)){
            throw new RuntimeException("CfgProp中defaultProduct格式不对！" + defaultProduct);
        }
        if (!localeId.matches(localeIdRegex)) {
            throw new RuntimeException("CfgProp中localeId格式不对！" + localeId);
        }

    }
}
