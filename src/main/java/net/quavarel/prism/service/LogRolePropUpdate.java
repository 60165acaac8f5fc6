/*
 * A Log whose content is a pair of old and new property maps. Its constructors fix the id, and its
 * validate() replaces the parent's rule.
 */
package net.quavarel.prism.service;

import java.util.Map;

public class LogRolePropUpdate extends Log {
    
    private Map<String, String> propMapOld;
    private Map<String, String> propMapNew;
    
    public LogRolePropUpdate() {
        // Both constructors set the id to "10010".
        super.setId("10010");
    }
    public LogRolePropUpdate(Map<String, String> propMapOld, Map<String, String> propMapNew) {
        // Calls the no-argument constructor, so this form also gets the fixed id before the maps
        // are stored.
        this();
        this.propMapOld = propMapOld;
        this.propMapNew = propMapNew;
    }
    
    public Map<String, String> getPropMapOld() {
        return propMapOld;
    }
    public void setPropMapOld(Map<String, String> propMapOld) {
        this.propMapOld = propMapOld;
    }
    public Map<String, String> getPropMapNew() {
        return propMapNew;
    }
    public void setPropMapNew(Map<String, String> propMapNew) {
        this.propMapNew = propMapNew;
    }
    
    /**
     * Prints only the two maps; id, customId and val are left out.
     */
    @Override
    public String toString() {
        return "LogRolePropUpdate [propMapOld=" + propMapOld + ", propMapNew=" + propMapNew + "]";
    }
    
    /**
     * Requires both maps to be non-null and non-empty. super.validate() is not called, so the id
     * is not checked here.
     */
    @Override
    public void validate() {
        if (propMapOld == null || propMapOld.size() == 0) {
            throw new NullPointerException("LogRolePropUpdate中的propMapOld不能空并且大小不能为0！");
        }
        if (propMapNew == null || propMapNew.size() == 0) {
            throw new NullPointerException("LogRolePropUpdate中的propMapNew不能空并且大小不能为0！");
        }
    }

}
