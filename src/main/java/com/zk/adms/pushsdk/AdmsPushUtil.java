package com.zk.adms.pushsdk;

import com.zk.adms.biz.impl.AdmsDevBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.Redis;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * What the device handlers share: the device check, the request body, the option parsing and the
 * registration of att and pos devices.
 */
public class AdmsPushUtil {
	private static final Logger log = Logger.getLogger(AdmsPushUtil.class);

	public List<Object> checkDevValid(HttpServletRequest request) {
		return checkDevValid(request, true);
	}

	/**
	 * [reply, device] for the device under the request's SN; ["406", null] when no server knows it.
	 */
	public List<Object> checkDevValid(HttpServletRequest request, boolean checkToken) {
		AdmsPushDevInfo pushDev = findPushDev(request.getParameter("SN"));
		if (pushDev == null) {
			return Arrays.asList("406", null);
		}
		return Arrays.asList(pushDev.checkDevValid(request, checkToken), pushDev);
	}

	/** The device in memory, else the one that another server stored. */
	private static AdmsPushDevInfo findPushDev(String sn) {
		AdmsDevInfo dev = AdmsDevInfo.totalDevInfoMap.get(sn);
		return dev != null ? (AdmsPushDevInfo) dev : AdmsPushDevInfo.loadPushDev(sn, false, System.currentTimeMillis());
	}

	public String getStreamData(HttpServletRequest request) throws IOException {
		return getStreamDataForAtt(request);
	}

	public static String getStreamDataForAtt(HttpServletRequest request) throws IOException {
		return IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
	}

	/** The text of the files in the tgz that the request carries. */
	public static String getStreamAccountData(HttpServletRequest request) throws IOException {
		StringBuilder data = new StringBuilder();
		try (TarArchiveInputStream tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(request.getInputStream()))) {
			while (tarIn.getNextEntry() != null) {
				data.append(IOUtils.toString(tarIn, StandardCharsets.UTF_8));
			}
		}
		return data.toString();
	}

	public static String MD5(String text) {
		return DigestUtils.md5Hex(text);
	}

	/** The name-value pairs of the lines, each split at its first sep; lines without sep are left out. */
	public static Map<String, String> strArrayToMap(String[] lines, String sep) {
		Map<String, String> map = new HashMap<String, String>();
		for (String line : lines) {
			int index = line.indexOf(sep);
			if (index > 0) {
				map.put(line.substring(0, index).trim(), line.substring(index + sep.length()).trim());
			}
		}
		return map;
	}

	public static Map<String, String> getAttOptions(String[] lines) {
		return strArrayToMap(lines, "=");
	}

	/** StartTime, EndTime and AttlogSum of a VERIFY result, whose pairs are split by lines, '&' or tabs. */
	public static Map<String, String> getAttVerify(String[] lines) {
		return strArrayToMap(StringUtils.join(lines, "\t").split("[&\t]"), "=");
	}

	/** This server speaks the 2.x line of the att push protocol. */
	public static boolean checkAttPushVer(String pushver) {
		return pushver != null && pushver.matches("2(\\.\\d+)*");
	}

	/**
	 * The option lines for an att device that registers; its JSON goes to ADMS_ATT_DEVICES.
	 */
	public String getAttDevOptions(String sn, String language, String ip, int port, String pushOptionsFlag)
			throws JSONException {
		JSONObject devJson = new JSONObject().put("SN", sn).put("DeviceType", "att").put("language", language)
				.put("IPAddress", ip).put("IpPort", port);
		Redis.getInstance().setValueToHash("ADMS_ATT_DEVICES", sn, devJson.toString());
		String options = devOptionLines(sn, "ATTLOGStamp", "OPERLOGStamp", "ATTPHOTOStamp", "BIODATAStamp");
		return "1".equals(pushOptionsFlag) ? options + "PushOptionsFlag=1\n" : options;
	}

	/** "OK" once the att device is registered with the options of opJson, else "406". */
	public String attDeviceReg(String sn, JSONObject opJson) {
		return registerDev(sn, "att", opJson) ? "OK" : "406";
	}

	/** json with the key=value options that the device posted. */
	public JSONObject getWithAttPushOptions(JSONObject json, String data) throws JSONException {
		for (Map.Entry<String, String> option : strArrayToMap(data.trim().split("[,\r\n]+"), "=").entrySet()) {
			json.put(option.getKey(), option.getValue());
		}
		return json;
	}

	/** Registers the pos device and returns its option lines; "" when it can't be registered. */
	public String getPosDevOptions(String sn, String language, String ip, int port, String deviceName,
			String fireVer, String pushVer) {
		try {
			JSONObject devJson = new JSONObject().put("SN", sn).put("DeviceType", "pos").put("language", language)
					.put("ip", ip).put("IpPort", port).put("~DeviceName", deviceName).put("FWVersion", fireVer)
					.put("pushver", pushVer);
			if (registerDev(sn, "pos", devJson)) {
				return devOptionLines(sn, "PosLogStampId", "FullLogStampId", "AllowLogStampId");
			}
		} catch (JSONException e) {
			log.error("pos device " + sn + " options error", e);
		}
		return "";
	}

	/** The option lines of a device: the upload stamps last stored for it, then the server's settings. */
	private String devOptionLines(String sn, String... stampNames) {
		AdmsPushDevInfo pushDev = findPushDev(sn);
		StringBuilder lines = new StringBuilder("GET OPTION FROM: " + sn + "\n");
		for (String stampName : stampNames) {
			lines.append(stampName).append('=').append(pushDev == null ? "0" : pushDev.devInfoJson.optString(stampName, "0"))
					.append('\n');
		}
		lines.append("ErrorDelay=60\nDelay=2\nTransTimes=00:00;14:00\nTransInterval=1\nRealtime=1\nTimeZone=")
				.append(TimeZone.getDefault().getRawOffset() / 3600000).append('\n');
		return lines.toString();
	}

	/**
	 * A known device takes the new options; a new one is registered as the registry registers an acc
	 * device (with the SN and DeviceType of opJson).
	 */
	private boolean registerDev(String sn, String module, JSONObject opJson) {
		try {
			AdmsPushDevInfo pushDev = findPushDev(sn);
			if (pushDev != null) {
				return pushDev.modDevOption(new JSONArray().put(opJson));
			}
			AdmsDataRouter router = (AdmsDataRouter) ApplicationContextUtil.getContext().getBean("admsDataRouter");
			AdmsDevBiz admsDevBiz = (AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz");
			if (!"success".equals(router.sendDevInfo(opJson)) || !admsDevBiz.addDev(opJson)) {
				return false;
			}
			new AdmsPushDevInfo(sn, module, true, (short) 3, System.currentTimeMillis(), opJson, true).addPushDev();
			opJson.put("enabled", true);
			Redis.getInstance().setJson("PUSH_DEV_INFO_" + sn, opJson);
			Redis.getInstance().sadd("ALL_ADMS_PUSHDEV_SN", sn);
			log.info("----------------" + module + " device " + sn + " registered");
			return true;
		} catch (Exception e) {
			log.error("----------------" + module + " device " + sn + " register failure", e);
			return false;
		}
	}
}
