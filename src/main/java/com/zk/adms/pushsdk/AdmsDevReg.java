/*
 * Handles the device handshake: first-time registration, re-sending the registry code to known
 * devices, serving communication options, and heartbeats. Each method validates the device through
 * AdmsPushUtil.checkDevValid, whose list holds a status text first and the known device record, or
 * null, second. A new device's comma-separated key=value body is parsed into JSON, filled with
 * server defaults and sent through the data router. Only on "success" is it stored via AdmsDevBiz,
 * built into an in-memory record and cached in Redis. A static counter limits how many new
 * registrations run at once.
 */
package com.zk.adms.pushsdk;

import com.zk.adms.biz.impl.AdmsDevBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.Redis;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Device registry and register server options
 */

public class AdmsDevReg {
	private final Logger     log              = Logger.getLogger(AdmsDevReg.class);
	private Redis                   redis = Redis.getInstance();
	private AdmsPushUtil    pushUtil = new AdmsPushUtil();
	private AdmsDataRouter	router = (AdmsDataRouter) ApplicationContextUtil.getContext().getBean("admsDataRouter");

	/**
	 * Slots for registrations in progress, shared by all instances and guarded by the class lock.
	 * With 1, a second new device arriving while one is still registering gets "406".
	 */
	private static int                 maxRegDevCount = 1;

	public String registry(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.addHeader("Content-Type", "text/plain");
		String retInfo = null;
		AdmsPushDevInfo pushDev = null;
		boolean addNewDev = false;
		String devSn = request.getParameter("SN");
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request, false);
			// The check status becomes the reply unless a later step replaces it.
			retInfo = checkInfo.get(0).toString();
			pushDev = (AdmsPushDevInfo)checkInfo.get(1);
			// The new-device path runs only when validation found no record and the serial is not
			// in the global device map.
			if (pushDev == null && !AdmsDevInfo.totalDevInfoMap.containsKey(devSn)) {
				synchronized (AdmsDevReg.class) {
					if (maxRegDevCount <= 0) {
						// Returns before addNewDev is set, so the finally block does not give back
						// a slot that was never taken.
						response.getWriter().write("406");
						return null;
					}
					maxRegDevCount--;
				}
				// Set only after a slot is taken, so the finally block returns exactly one slot
				// whether registration succeeds, fails or throws.
				addNewDev = true;
				char[] registryChars = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
				// Builds a 10-character code from the 62 letters and digits above, drawn with
				// SecureRandom.
				String registryCode = RandomStringUtils.random(10, 0, registryChars.length, false, false, registryChars, new SecureRandom());
				log.info("----------------Begin to register pushDevice_" + devSn + "...before sendDevInfo...");
				String result = "success";
				JSONObject optJson = new JSONObject();
				log.info("----------------Begin to register pushDevice_" + devSn + "...");
				String devOptions = pushUtil.getStreamData(request);
				log.info("----------------Register data:" + devOptions);
				// A body such as "DeviceType=x,CommType=ethernet" is split on commas and then on
				// '='. Items without '=' are dropped, and "a=b=c" keeps only "a" -> "b".
				String[] optArray = devOptions.trim().split(",");
				String[] optionArray = null;
				String sessionId = request.getSession().getId();
				for (String opt : optArray) {
					optionArray = opt.trim().split("=");
					if(optionArray.length>=2){
						optJson.put(optionArray[0], optionArray[1]);
					}
				}
				short netConnectMode = 0;
				if ("usb-4G-modem".equals(optJson.get("CommType"))) {
					netConnectMode = 1;
				} else if ("serial-wireless".equals(optJson.get("CommType"))) {
					netConnectMode = 2;
				}
				optJson.put("SN",devSn);
				optJson.put("CommType", 3);
				optJson.put("NetConnectMode", netConnectMode);
				optJson.put("IpPort",request.getServerPort());
				optJson.put("registryCode", registryCode);
				optJson.put("ServerVersion", "3.0.1");
				optJson.put("ServerName", "ADMS");
				optJson.put("PushVersion", "3.0.1");
				optJson.put("ErrorDelay", "60");
				optJson.put("RequestDelay", "2");
				optJson.put("TransTimes", "00:00\t14:00");
				optJson.put("TransInterval", "1");
				optJson.put("TransTables", "User\tTransaction");
				optJson.put("Realtime", "1");
				optJson.put("SessionID", sessionId);
				optJson.put("TimeoutSec", "10");
				// The token is the MD5 of registry code + serial + session ID, so it changes with
				// each new code or session.
				optJson.put("Token", AdmsPushUtil.MD5(registryCode + devSn + sessionId));
				log.info( "----------------PushDevice_" + devSn + ") register send Data");
				result = router.sendDevInfo(optJson);
				log.info("----------------Begin to register pushDevice_" + devSn + " ...after  sendDevInfo --result:" + result);
				boolean addDevRet = false;
				// When the router does not answer "success" or addDev returns false, the reply
				// stays the status from checkDevValid.
				if ("success".equals(result)) {
					addDevRet = ((AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz")).addDev(optJson);
					if (addDevRet) {
						pushDev = new AdmsPushDevInfo(devSn, optJson.getString("DeviceType"),
								true, (short) 3, System.currentTimeMillis(), optJson, true);
						pushDev.addPushDev();
						pushDev.sendDevTimeCmd();
						pushDev.updateDevOperateState("CONNECT", "0"); 	// mark the device as connected
						optJson.put("enabled", true);
						redis.setJson("PUSH_DEV_INFO_" + devSn, optJson);
						redis.sadd("ALL_ADMS_PUSHDEV_SN", devSn);
						// Only a fully stored device receives its code, as "RegistryCode=<code>".
						retInfo = "RegistryCode=" + registryCode;// registry success
						log.info("----------------PushDevice_" + devSn + " register succeed...");
					}
				}
				
			} else {    // reconnect
				// For a known device, a status other than "OK" is returned unchanged; on "OK" the
				// stored code is re-sent and the network mode is checked again.
				if (retInfo.equals("OK")) {
					log.info("----------DevSn=" + pushDev.devSn + "--------Has been registered");
					retInfo = "RegistryCode=" + pushDev.devInfoJson.getString("registryCode");
					checkNetConnectMode(request);
				} 
			}
		} catch (Exception e) {
			// Any exception in either path replaces the reply with this failure text.
			retInfo = "Result=false, Message=Unknown Device";
			log.error("----------------PushDevice_" + devSn + " register failure...in-----", e);
		} finally {
			if (addNewDev) {
				synchronized (AdmsDevReg.class) {
					maxRegDevCount++;
				}
			}
		}
		response.getWriter().write(retInfo);
		return null;
	}

	/**
	 * Re-parses the registration body the same way as registry. It updates Redis and pushes the
	 * options through the router only when the stored JSON has NetConnectMode and it differs. For
	 * example, stored 0 with body CommType=serial-wireless becomes 2, and WirelessSSID is copied
	 * only in that mode-2 case.
	 */
	private void checkNetConnectMode(HttpServletRequest request)
			throws IOException, JSONException {
		String devSn = request.getParameter("SN");
		String devOptions = pushUtil.getStreamData(request);
		String[] optArray = devOptions.trim().split(",");
		String[] optionArray = null;
		JSONObject optJson = new JSONObject();
		for (String opt : optArray) {
			optionArray = opt.trim().split("=");
			if(optionArray.length>=2){
				optJson.put(optionArray[0], optionArray[1]);
			}
		}
		short netConnectMode = 0;
		if ("usb-4G-modem".equals(optJson.get("CommType"))) {
			netConnectMode = 1;
		} else if ("serial-wireless".equals(optJson.get("CommType"))) {
			netConnectMode = 2;
		}
		
		JSONObject json = redis.getJson("PUSH_DEV_INFO_" + devSn);
		if (json != null && json.has("NetConnectMode") && json.getInt("NetConnectMode") != netConnectMode) {
			json.put("NetConnectMode", netConnectMode);
			if (netConnectMode == 2 && optJson.has("WirelessSSID")) {
				json.put("WirelessSSID", optJson.getString("WirelessSSID"));
			}
			redis.setJson("PUSH_DEV_INFO_" + devSn, json);
			router.sendDevOpt(json);
		}
	}
	
	/**
	 * On an "OK" check, replies with eleven newline-separated key=value lines taken from the
	 * device's stored JSON. Other statuses are returned as they are. Any exception replies "406"
	 * and, if the device is known, records state -307.
	 */
	public String getServerOpt(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		response.addHeader("Content-Type", "text/plain");
		String retInfo = null;
		AdmsPushDevInfo pushDev = null;
		try {
			String devSn = request.getParameter("SN");
			log.info("-------------------PushDevice_" + devSn + " get comm. parameters from server...");
			List<Object> checkInfo = pushUtil.checkDevValid(request, false);
			retInfo      = checkInfo.get(0).toString();
			pushDev   = (AdmsPushDevInfo) checkInfo.get(1);

			if (retInfo.equals("OK")) {
				retInfo = "ServerVersion=%s\nServerName=%s\nPushVersion=%s\nErrorDelay=%s\nRequestDelay=%s\nTransTimes=%s" +
		                  "\nTransInterval=%s\nTransTables=%s\nRealtime=%s\nSessionID=%s\nTimeoutSec=%s";
				retInfo = String.format(retInfo, 
						pushDev.devInfoJson.getString("ServerVersion"), 
						pushDev.devInfoJson.getString("ServerName"), 
						pushDev.devInfoJson.getString("PushVersion"), 
						pushDev.devInfoJson.getString("ErrorDelay"), 
						pushDev.devInfoJson.getString("RequestDelay"),
						pushDev.devInfoJson.getString("TransTimes"),
                        pushDev.devInfoJson.getString("TransInterval"),
                        pushDev.devInfoJson.getString("TransTables"),
                        pushDev.devInfoJson.getString("Realtime"),
                        pushDev.devInfoJson.getString("SessionID"),
                        pushDev.devInfoJson.getString("TimeoutSec")
                );
				log.info("----------------PushDevice_" + devSn + " get comm. parameters from server Data=" + retInfo);
			} 
		} catch (Exception e) {
			log.error("getServerOpt  error", e);
			if (pushDev != null) {
				pushDev.updateDevOperateState("GET_RT_LOG", "-307"); // server option request failed
			}
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
		return null;
	}
	
	 /**
	  * Uses the one-argument checkDevValid. On "OK" it records a heartbeat with state 0 and echoes
	  * the status; any exception replies "406".
	  */
	 public void heartbeat(HttpServletRequest request, HttpServletResponse response) throws IOException {
	     response.addHeader("Content-Type", "text/plain;charset=utf-8");
	     String retInfo = null;
	     AdmsPushDevInfo pushDev = null;
	     try {
	         List<Object> checkInfo = pushUtil.checkDevValid(request);
	         retInfo = checkInfo.get(0).toString();
	         pushDev = (AdmsPushDevInfo) checkInfo.get(1);
	         if (retInfo.equals("OK")) {
	             pushDev.updateDevOperateState("DEV_HEARTBEAT", "0");
	         }
	         response.getWriter().write(retInfo);
	     } catch (Exception e) {
	         response.getWriter().write("406");
	     }
	 }
}
