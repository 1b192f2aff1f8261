/*
 * Loads adms.properties from the classpath on first use and keeps the Properties object, so later
 * setProperty calls change what getValue returns.
 */
package com.zk.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of adms.properties, loaded once from the classpath.
 */
public class PropertiesUtil {
	private static Properties properties;

	public static synchronized Properties getProperties() {
		if (properties == null) {
			Properties props = new Properties();
			try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream("adms.properties")) {
				props.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("adms.properties can't be read", e);
			}
			// Assigned only after a full load, so a failed read is tried again on the next call.
			properties = props;
		}
		return properties;
	}

	public static String getValue(String key) {
		return getProperties().getProperty(key);
	}
}
