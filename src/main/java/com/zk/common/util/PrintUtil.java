/*
 * Writes text to an HTTP response and flushes it; a write failure is logged, not thrown, so the
 * caller never sees it.
 */
package com.zk.common.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PrintUtil {
	private static final Logger log = Logger.getLogger(PrintUtil.class);

	public static void writeToClient(HttpServletResponse response, String text) {
		try {
			PrintWriter writer = response.getWriter();
			writer.write(text);
			writer.flush();
		} catch (IOException e) {
			log.error("write to client error", e);
		}
	}
}
