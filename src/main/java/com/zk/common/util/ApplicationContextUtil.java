package com.zk.common.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The Spring context of applicationContext.xml, created on the first call and kept.
 */
public class ApplicationContextUtil {
	private static ApplicationContext context;

	public static synchronized ApplicationContext getContext() {
		if (context == null) {
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return context;
	}
}
