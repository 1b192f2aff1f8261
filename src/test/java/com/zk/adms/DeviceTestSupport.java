package com.zk.adms;

import com.zk.adms.biz.IAdmsDevCmdBiz;
import com.zk.adms.biz.impl.AdmsDevBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.entity.AdmsDevCmd;
import com.zk.adms.entity.AdmsDevice;
import com.zk.adms.pushsdk.AdmsDevPushCommServlet;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.Redis;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.Cookie;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import redis.clients.jedis.Jedis;

/**
 * Plays the terminal: calls the servlet (started once, as Jetty starts it) with mock requests,
 * against the real Redis and the test database.
 */
public abstract class DeviceTestSupport {
	protected static final Redis redis = Redis.getInstance();
	private static AdmsDevPushCommServlet servlet;

	protected static synchronized AdmsDevPushCommServlet servlet() {
		if (servlet == null) {
			servlet = new AdmsDevPushCommServlet();
			servlet.init();
		}
		return servlet;
	}

	/** Calls the servlet at path?query (path under /iclock) and returns the response. */
	protected static MockHttpServletResponse call(String method, String pathAndQuery, byte[] body, String token)
			throws Exception {
		String[] parts = pathAndQuery.split("\\?", 2);
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/iclock" + parts[0]);
		request.setServletPath("/iclock");
		request.setPathInfo(parts[0]);
		request.setQueryString(parts.length > 1 ? parts[1] : "");
		if (parts.length > 1) {
			for (String pair : parts[1].split("&")) {
				String[] nameValue = pair.split("=", 2);
				request.addParameter(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
			}
		}
		request.setContentType("text/plain");
		if (body != null) {
			request.setContent(body);
		}
		if (token != null) {
			request.setCookies(new Cookie("token", token));
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet().doPost(request, response);
		return response;
	}

	protected static String get(String pathAndQuery, String token) throws Exception {
		return call("GET", pathAndQuery, null, token).getContentAsString();
	}

	protected static String post(String pathAndQuery, String body, String token) throws Exception {
		return call("POST", pathAndQuery, body.getBytes(StandardCharsets.UTF_8), token).getContentAsString();
	}

	/** Registers an acc terminal and returns the token it then sends. */
	protected static String registerAcc(String sn) throws Exception {
		post("/registry?SN=" + sn, "DeviceType=acc,LockCount=4,CommType=ethernet,~DeviceName=C3", null);
		return redis.getJson("PUSH_DEV_INFO_" + sn).getString("Token");
	}

	/** Registers an acc terminal that the server never knew before, and returns its token. */
	protected static String registerNewAcc(String sn) throws Exception {
		reset(sn);
		return registerAcc(sn);
	}

	/** Forgets everything about the device: its Redis keys, rows and the object in memory. */
	protected static void reset(String sn) {
		servlet();
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			for (String pattern : new String[] { "*_" + sn, "*_" + sn + "_*" }) {
				for (String key : jedis.keys(pattern)) {
					jedis.del(key);
				}
			}
			jedis.hdel("ADMS_ATT_DEVICES", sn);
			jedis.hdel("ATT_DEV_MONITOR", sn);
			jedis.srem("ALL_ADMS_PUSHDEV_SN", sn);
		}
		((AdmsDevBiz) bean("admsDevBiz")).delDev(sn);
		AdmsDevInfo.totalDevInfoMap.remove(sn);
	}

	protected static String last(String list) {
		List<String> values = redis.lrange(list);
		return values.get(values.size() - 1);
	}

	/** Queues the command lines for the device, as the platform does. */
	protected static void addCmds(String sn, boolean common, String... lines) throws Exception {
		((IAdmsDevCmdBiz) bean("admsDevCmdBiz")).addCmdList(new JSONObject().put("module", "acc").put("sn", sn)
				.put("cmdType", common).put("commType", 3).put("cmd", new JSONArray(Arrays.asList(lines))));
	}

	protected static Object bean(String name) {
		return ApplicationContextUtil.getContext().getBean(name);
	}

	protected static AdmsDevice storedDevice(String sn) {
		return (AdmsDevice) ((IBaseBiz) bean("baseBiz")).get(AdmsDevice.class, "sn", "commType", new Object[] { sn, (short) 3 });
	}

	protected static AdmsDevCmd storedCmd(String cmdLine) {
		return (AdmsDevCmd) ((IBaseBiz) bean("baseBiz")).get(AdmsDevCmd.class, Integer.valueOf(cmdLine.split(":")[1]));
	}

	protected static AdmsPushDevInfo device(String sn) {
		return (AdmsPushDevInfo) AdmsDevInfo.totalDevInfoMap.get(sn);
	}

	protected static JSONObject devInfo(String sn) throws Exception {
		return redis.getJson("PUSH_DEV_INFO_" + sn);
	}

	/** Waits up to 5 s for the result thread to write the command's return value. */
	protected static AdmsDevCmd waitForReturn(String cmdLine) throws InterruptedException {
		AdmsDevCmd cmd = storedCmd(cmdLine);
		for (int i = 0; i < 50 && cmd.getReturnValue() == null; i++) {
			Thread.sleep(100);
			cmd = storedCmd(cmdLine);
		}
		return cmd;
	}
}
