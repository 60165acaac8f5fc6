/*
 * Looks up settings first in runtime properties set through setProperty, then in a resource bundle
 * that is loaded once, at class initialization.
 */
package net.quavarel.prism.client.utils;

import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class Configs {
	private static Properties props = new Properties();
	private static final ResourceBundle RESOURCE_BUNDLE_MONITOR =ResourceBundle.getBundle("ourpalm_logmonitor_client");

	public static void setProperty(String key, String value) {
		props.setProperty(key, value);
	}

	/**
	 * 获得key的值
	 * 
	 * @param key
	 *            键
	 * @return 如果没有找到，返回空字符串(注意不是NULL);
	 */
	public static String getString(String key) {
	    try{
    		String value = props.getProperty(key);
    		// An empty runtime value falls through to the bundle. A key missing from both sources
    		// yields an empty string.
    		if (Utils.isNotEmpty(value))
    			return value;
    		return RESOURCE_BUNDLE_MONITOR.getString(key);
	    }catch(MissingResourceException e){
	        return "";
	    }
	}
}
