/*
 * Pushes device data onto Redis lists named after the kind of data and the device module, where
 * the platform reads it. Every send method reports whether the push succeeded. sendVerifyEvent
 * also blocks while it waits for the platform's answer on a list for that device.
 */
package com.zk.adms.router;

import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.common.util.Redis;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Hands what the devices send on to the management platform through Redis lists (see the README
 * for their names).
 */
@Component("admsDataRouter")
public class AdmsDataRouter {
	/** seconds to wait for the platform's answer to a verification request */
	private static final int VERIFY_EVENT_WAIT_SECONDS = 3;
	private final Logger log = Logger.getLogger(AdmsDataRouter.class);
	private final Redis redis = Redis.getInstance();

	public boolean sendRTLog(AdmsDevInfo dev, String data) {
		// The queue name goes into the local set and the shared Redis set before the event itself
		// is pushed.
		AdmsDevInfo.activeQueneNameSet.add(dev.rtLogQueneName);
		redis.sadd("ACC_RTLOG_QUENE_NAME_SET", dev.rtLogQueneName);
		// Each entry reads <sn>#<data>.
		return redis.rpush(dev.rtLogQueneName, dev.devSn + "#" + data);
	}

	public String sendDevInfo(JSONObject devInfoJson) {
		// Callers compare the answer with success, as AdmsPushUtil does when it registers a
		// device.
		return redis.rpush("ADMS_DEV_INFO", devInfoJson.toString()) ? "success" : "fail";
	}

	public JSONObject sendDevOpt(JSONObject devOptJson) throws JSONException {
		return new JSONObject().put("retValue", redis.rpush("ADMS_DEV_OPTION", devOptJson.toString()) ? "success" : "fail");
	}

	public JSONObject sendDevIp(JSONObject devOptJson) throws JSONException {
		return sendDevOpt(devOptJson);
	}

	public boolean sendAutoTableData(String module, JSONObject dataJson) {
		// The module is upper-cased, so acc goes to AUTO_TABLE_DATA_ACC.
		return redis.rpush("AUTO_TABLE_DATA_" + module.toUpperCase(), dataJson.toString());
	}

	public boolean sendWgTestData(String module, JSONObject dataJson) {
		return redis.rpush("WG_TEST_DATA_" + module.toUpperCase(), dataJson.toString());
	}

	/** Sends the verification request and waits a few seconds for the platform's answer; "406" when none came. */
	public JSONObject sendVerifyEvent(String module, JSONObject dataJson) throws JSONException {
		String retValue = null;
		if (redis.rpush("VERIFY_EVENT_" + module.toUpperCase(), dataJson.toString())) {
			// dataJson must carry sn; the answer is the head of VERIFY_EVENT_RESULT_<sn>, awaited
			// for at most 3 seconds.
			retValue = redis.blpop(VERIFY_EVENT_WAIT_SECONDS, "VERIFY_EVENT_RESULT_" + dataJson.getString("sn"));
		}
		if (retValue == null) {
			log.info("----------------no answer to the verify event of " + dataJson.getString("sn"));
			// A failed push and a timeout both end here.
			retValue = "406";
		}
		return new JSONObject().put("retValue", retValue);
	}

	public void updateDeviceState(String sn, boolean online) {
		AdmsPushDevInfo pushDev = (AdmsPushDevInfo) AdmsDevInfo.totalDevInfoMap.get(sn);
		if (pushDev != null) {
			// Only devices held in this process are updated; online maps to state 1 and offline to
			// 0.
			pushDev.updateDevConnState(online ? 1 : 0);
		}
	}
}
