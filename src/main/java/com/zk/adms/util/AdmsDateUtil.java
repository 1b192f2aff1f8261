package com.zk.adms.util;

import com.zk.adms.pushsdk.AdmsDevDataDeal;

import java.util.Date;

public class AdmsDateUtil {

	/** The current time in the encoding that the devices take for DateTime. */
	public static long getDateByDevSn(String sn) {
		return new AdmsDevDataDeal().enCodeTime(new Date());
	}
}
