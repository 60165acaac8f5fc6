/*
 * Collects role attributes in propMap through the named putters and the generic putProp and
 * removeProp. A second map, roleSpecAttr, is only read or replaced whole. Nothing here checks the
 * values.
 */
package net.quavarel.prism.service;

import java.util.HashMap;
import java.util.Map;

public class RoleInfo {
    private HashMap<String, String> propMap = new HashMap<String, String>();
    private Map<String,String> roleSpecAttr = new HashMap<String, String>();

    public void putServer(String server) {
        this.propMap.put("server", server);
    }
    public void putRoleId(String roleId) {
        this.propMap.put("roleId", roleId);
    }
    public void putRoleName(String roleName) {
        this.propMap.put("roleName", roleName);
    }
    public void putRoleLevel(String roleLevel) {
        this.propMap.put("roleLevel", roleLevel);
    }
    public void putRoleVipLevel(String roleVipLevel) {
        this.propMap.put("roleVipLevel", roleVipLevel);
    }
    
    public Map<String,String> getRoleSpecAttr() {
		return roleSpecAttr;
	}

	/**
	 * Replaces the whole map by reference instead of merging entries; a null argument makes
	 * toString print null for it.
	 */
	public void putRoleSpecAttr(Map<String,String> roleSpecAttr) {
		this.roleSpecAttr = roleSpecAttr;
	}

	/**
	 * Writes to the same map as the named putters, so a matching key such as "roleId" overwrites
	 * their value.
	 */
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
        return "RoleInfo [propMap=" + propMap + ", roleSpecAttr="
        		+ roleSpecAttr + "]";
    }

}
