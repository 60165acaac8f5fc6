/*
 * Holds user attributes in a string map: putUid writes the uid key, and putProp and removeProp can
 * edit any key. validate() accepts the object only when uid has the required form.
 */
package net.quavarel.prism.service;

import java.util.HashMap;

import net.quavarel.prism.client.Validation;
import org.apache.commons.lang.StringUtils;

public class UserInfo implements Validation {

    private HashMap<String, String> propMap = new HashMap<String, String>();
    
    public void putUid(String uid) {
        this.propMap.put("uid", uid);
    }


    public void putProp(String key, String value) {
        this.propMap.put(key, value);
    }
    public void removeProp(String key) {
        this.propMap.remove(key);
    }
    
    public HashMap<String, String> getPropMap() {
        return propMap;
    }
    public void setPropMap(HashMap<String, String> propMap) {
        this.propMap = propMap;
    }
    
    @Override
    public String toString() {
        return "UserInfo [propMap=" + propMap + "]";
    }

    @Override
    public void validate() {
        String uid = getPropMap().get("uid");
        if (StringUtils.isEmpty(uid)) {
            throw new NullPointerException("UserInfo中uid不能为空");
        }
        //uid 由6位数字+34位的数字、大小写字母组成
        String uidRegex = "^[0-9]{6}[0-9a-zA-Z]{34}$";
        // The total length must therefore be exactly 40, so "12345" fails. A letter among the
        // first six characters also fails, even when the length is right.
        if (!uid.matches(uidRegex)){
            throw new RuntimeException("UserInfo中uid格式不对！" + uid);
        }
    }
    /**
     * Prints whether a sample string matches the same pattern that validate() uses; it does not
     * call validate().
     */
    public static void main(String[] args) {
        String uidRegex = "^[0-9]{6}[0-9a-zA-Z]{34}$";
        System.out.println("0100010000000000000000000000000900019780".matches(uidRegex));
    }
}
