package com.zk.common.util;

import java.util.Collection;

public class Validator {

	/** Not null and, for a String or a collection, not empty. */
	public static boolean isNotNull(Object obj) {
		if (obj instanceof String) {
			return !((String) obj).isEmpty();
		}
		if (obj instanceof Collection) {
			return !((Collection<?>) obj).isEmpty();
		}
		return obj != null;
	}

	public static boolean isNull(String str) {
		return !isNotNull(str);
	}
}
