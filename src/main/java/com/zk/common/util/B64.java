/*
 * Encodes bytes as a Base64 string with Commons Codec.
 */
package com.zk.common.util;

import org.apache.commons.codec.binary.Base64;

public class B64 {

	public static String encode(byte[] data) {
		return Base64.encodeBase64String(data);
	}
}
