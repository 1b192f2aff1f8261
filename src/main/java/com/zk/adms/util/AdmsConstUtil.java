package com.zk.adms.util;

public class AdmsConstUtil {
	/** milliseconds that a push device may stay silent before it counts as offline */
	public static final int PUSHDEV_HEARTBEAT_DIF = 60 * 1000;
	/** milliseconds between two rounds of the connection monitor */
	public static final long CHECK_PUSHDEV_STATE_INTERVAL = 10 * 1000;
	/** prefix of the key that holds an att device's answer to VERIFY */
	public static final String ATT_LOG_VERIFY_SUM = "ATT_LOG_VERIFY_SUM_";
}
