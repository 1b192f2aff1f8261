package com.zk.common.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

public class FileUtil {

	/**
	 * Fetches what the URL serves into a temporary file and returns its path. A URL that starts
	 * with "/" is taken on this server. Only a URL under the firmware source of the settings
	 * (adms.firmwareUrl) is fetched; any other throws IOException.
	 */
	public static String downloadFile(String url, HttpServletRequest request) throws IOException {
		if (url.startsWith("/")) {
			url = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + url;
		}
		url = URI.create(url).normalize().toString();
		if (!url.startsWith(PropertiesUtil.getValue("adms.firmwareUrl"))) {
			throw new IOException("not under the firmware source: " + url);
		}
		File file = File.createTempFile("adms", ".download");
		try {
			FileUtils.copyURLToFile(new URL(url), file);
		} catch (IOException e) {
			file.delete();
			throw e;
		}
		return file.getPath();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
