/*
 * A log record made of an id, an optional customId and a map of string values. validate() requires
 * only a non-empty id, and getSize() measures the values.
 */
package net.quavarel.prism.service;

import java.util.Map;
import java.util.Set;

import net.quavarel.prism.client.Validation;
import org.apache.commons.lang.StringUtils;

public class Log implements Validation {
    private String id;
    private String customId;
    private Map<String, String> val;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getCustomId() {
        return customId;
    }
    public void setCustomId(String customId) {
        this.customId = customId;
    }
    
    public Map<String, String> getVal() {
        return val;
    }

    public void setVal(Map<String, String> val) {
        this.val = val;
    }
    
    // 所有值的字符长度之和
    public int getSize(){
    	// Adds String.length() of each non-null value, so it counts UTF-16 chars rather than
    	// bytes: {a="xy", b=null} gives 2, and a null map gives 0.
    	int length = 0;
    	
    	if(val == null){
    		return length;
    	}
    	
    	Set<Map.Entry<String, String>> entries = val.entrySet();
    	for (Map.Entry<String, String> entry : entries) {
			if(entry != null && entry.getValue() != null){
				length+=entry.getValue().length();
			}
		}
    	return length;
    }
    
    @Override
    public String toString() {
        return "Log [id=" + id + ", customId=" + customId + ", val=" + val + "]";
    }

    /**
     * customId and val are not checked, so either may be null.
     */
    @Override
    public void validate() {
        String id = getId();
        if (StringUtils.isEmpty(id)) {
            throw new NullPointerException("Log中id不能为空！");
        }
    }
}
