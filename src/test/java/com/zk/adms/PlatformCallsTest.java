/*
 * Exercises what the management platform does to registered devices: enabling or disabling,
 * deleting, changing options, queuing commands and marking a device offline. Each call is made on
 * the in-memory AdmsPushDevInfo, and the tests then check the database row, the Redis keys, the
 * static maps and how the servlet answers the device's next request. Each test uses its own serial
 * and starts it fresh through registerNewAcc or reset, so tests do not share device state.
 */
package com.zk.adms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.pushsdk.AdmsDevDataDeal;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import redis.clients.jedis.Jedis;

/** The calls of the management platform on registered devices, and the server's background work. */
public class PlatformCallsTest extends DeviceTestSupport {

	/**
	 * Reads actionNo from the device's operate-state JSON, such as -1002 for disabled, -1001 for
	 * offline and 0 for online.
	 */
	private static String operateState(String sn) throws Exception {
		return redis.getJson("DEV_OPERATE_STATE_" + sn).getString("actionNo");
	}

	@Test
	public void disabledDevicesAreRefusedUntilEnabledAgain() throws Exception {
		String acc = "TPLAT1";
		String att = "TPLAT2";
		reset(att);
		String token = registerNewAcc(acc);
		get("/cdata?options=all&pushver=2.4.1&language=69&SN=" + att, null);

		assertTrue(device(acc).enableOrDisableDev(false));
		assertFalse(storedDevice(acc).getEnabled());
		assertFalse(devInfo(acc).getBoolean("enabled"));
		// Disabling sets the operate state to -1002 as well as updating the row and the Redis
		// info.
		assertEquals("-1002", operateState(acc));
		// A disabled acc device is refused with 403, while a disabled att device below gets 406.
		assertEquals("403", get("/ping?SN=" + acc, token));
		assertTrue(device(att).enableOrDisableDev(false));
		assertEquals("406", get("/getrequest?SN=" + att, null));

		assertTrue(device(acc).enableOrDisableDev(true));
		assertTrue(device(att).enableOrDisableDev(true));
		assertEquals("OK", get("/ping?SN=" + acc, token));
		assertEquals("OK", get("/getrequest?SN=" + att, null));
	}

	@Test
	public void deletedDeviceIsForgottenAndCanRegisterAgain() throws Exception {
		String sn = "TPLAT3";
		String token = registerNewAcc(sn);
		AdmsPushDevInfo dev = device(sn);
		// The queue number is the suffix of the realtime log list name, and it indexes
		// queneNameList.
		int queue = Integer.parseInt(dev.rtLogQueneName.replace("RT_LOGS_ACC_", ""));

		assertTrue(dev.delDev());
		assertNull(storedDevice(sn));
		for (String key : new String[] { "PUSH_DEV_INFO_", "PUSH_COMMON_CMD_", "DEV_OPERATE_STATE_", "DEV_RTMONITOR_STATE_" }) {
			assertFalse(key, redis.exists(key + sn));
		}
		assertFalse(redis.smembers("ALL_ADMS_PUSHDEV_SN").contains(sn));
		assertNull(device(sn));
		assertFalse(AdmsDevInfo.queneNameList.get(queue).contains(sn));
		// The old token now gets 406, and registering again issues a new, non-empty token.
		assertEquals("406", get("/ping?SN=" + sn, token));
		assertTrue(registerAcc(sn).length() > 0);
	}

	@Test
	public void modifiedOptionsAreStoredAndReloaded() throws Exception {
		String sn = "TPLAT4";
		registerNewAcc(sn);
		assertTrue(device(sn).modDevOption(new JSONArray().put(new JSONObject().put("~DeviceName", "Gate").put("LockCount", "2"))));
		assertEquals("Gate", devInfo(sn).getString("~DeviceName"));

		redis.del("PUSH_DEV_INFO_" + sn); // so the reload reads the database
		// Reloading with false rebuilds the device from the database and, as the next assertions
		// show, writes the info back to Redis.
		AdmsPushDevInfo reloaded = AdmsPushDevInfo.loadPushDev(sn, false);
		assertEquals("Gate", reloaded.devInfoJson.getString("~DeviceName"));
		assertEquals("2", reloaded.devInfoJson.getString("LockCount"));
		assertEquals("Gate", devInfo(sn).getString("~DeviceName"));
	}

	@Test
	public void deviceOfAnotherServerIsLoadedOnItsFirstRequest() throws Exception {
		String sn = "TPLAT5";
		String token = registerNewAcc(sn);
		AdmsDevInfo.totalDevInfoMap.remove(sn); // as if another server had registered it
		// The first request from an unknown serial reloads the device into the map.
		assertEquals("OK", get("/ping?SN=" + sn, token));
		assertNotNull(device(sn));
	}

	/**
	 * Polls once, checks that the reply holds exactly one command matching the pattern, and
	 * acknowledges it with Return=0 so the next poll does not return it again.
	 */
	private static void assertSentOnce(String sn, String token, String command) throws Exception {
		String cmd = get("/getrequest?SN=" + sn, token);
		assertTrue(cmd, cmd.matches("C:\\d+:" + command + "\r\n"));
		assertTrue(storedCmd(cmd).getContent().matches(command));
		post("/devicecmd?SN=" + sn, "ID=" + cmd.split(":")[1] + "&Return=0&CMD=" + command, token);
	}

	@Test
	public void platformCommandsReachTheDevice() throws Exception {
		String sn = "TPLAT6";
		String token = registerNewAcc(sn);
		// Drops the commands queued at registration so that only the commands this test sends come
		// back.
		redis.del("PUSH_COMMON_CMD_" + sn);
		AdmsPushDevInfo dev = device(sn);
		dev.sendDevTimeCmd();
		assertSentOnce(sn, token, "SET OPTIONS DateTime=\\d+");
		dev.sendDevParam();
		assertSentOnce(sn, token, "SET OPTIONS LimitFlow=1");
		dev.attGetOptionInfo();
		assertSentOnce(sn, token, "INFO");
		dev.attClearData();
		assertSentOnce(sn, token, "CLEAR DATA");
		// Once every command is acknowledged, the poll answers OK.
		assertEquals("OK", get("/getrequest?SN=" + sn, token));
	}

	@Test
	public void immediateCommandsThatExpiredAreNotSent() throws Exception {
		String sn = "TPLAT7";
		String token = registerNewAcc(sn);
		redis.del("PUSH_COMMON_CMD_" + sn);
		assertEquals("OK", get("/getrequest?SN=" + sn, token)); // the device polls, with nothing to do
		addCmds(sn, false, "CONTROL DEVICE 1", "CONTROL DEVICE 2");
		// The list holds command ids, and each id is also a key with a time-to-live.
		List<String> ids = redis.lrange("PUSH_IMME_CMD_" + sn);
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			assertTrue(jedis.ttl(ids.get(1)) > 0);
		}
		redis.del(ids.get(0)); // its time ran out before the poll

		// Only the unexpired second command is sent.
		assertEquals("C:" + ids.get(1) + ":CONTROL DEVICE 2\r\n", get("/getrequest?SN=" + sn, token));
		// The expired command is closed with return value -1009, and the emptied list key is
		// removed.
		assertEquals(Integer.valueOf(-1009), storedCmd("C:" + ids.get(0) + ":").getReturnValue());
		assertFalse(redis.exists("PUSH_IMME_CMD_" + sn));
	}

	@Test
	public void immediateCommandsStayQueuedUntilTheyAreSent() throws Exception {
		String sn = "TPLAT10";
		String token = registerNewAcc(sn);
		redis.del("PUSH_COMMON_CMD_" + sn);
		// a REBOOT ends the packet: the command behind it goes with the next poll
		addCmds(sn, false, "REBOOT", "CONTROL DEVICE 1");
		// Each poll returns one packet, so two polls are needed for the two commands.
		assertTrue(get("/getrequest?SN=" + sn, token).matches("C:\\d+:REBOOT\r\n"));
		assertTrue(get("/getrequest?SN=" + sn, token).matches("C:\\d+:CONTROL DEVICE 1\r\n"));

		// an expired entry behind a valid one: a change of state drops the expired one alone
		addCmds(sn, false, "CONTROL DEVICE 2", "CONTROL DEVICE 3");
		// Deleting the second id's key makes that entry expire while the first stays valid.
		redis.del(redis.lrange("PUSH_IMME_CMD_" + sn).get(1));
		// The ping counts as a change of state and drops only the expired entry, so the next poll
		// sends command 2.
		assertEquals("OK", get("/ping?SN=" + sn, token));
		assertTrue(get("/getrequest?SN=" + sn, token).matches("C:\\d+:CONTROL DEVICE 2\r\n"));
	}

	@Test
	public void silentDeviceGoesOfflineUntilItsNextRequest() throws Exception {
		String sn = "TPLAT8";
		String token = registerNewAcc(sn);
		AdmsPushDevInfo dev = device(sn);
		dev.updateDevConnState(0); // what the monitor does once the device stayed silent too long
		// Going offline sets the operate state to -1001 and queues a realtime record with event
		// 700.
		assertEquals("-1001", operateState(sn));
		assertTrue(last(dev.rtLogQueneName).matches(sn + "#time=.*\tevent=700\t.*"));
		assertEquals("OK", get("/ping?SN=" + sn, token));
		// The device's next request sets the operate state back to 0.
		assertEquals("0", operateState(sn));
	}

	@Test
	public void attRequestCmdMarksTheMonitor() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("SN", "TPLAT9");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Calling the handler directly without registering a device still answers OK and records
		// GET_RT_LOG in the monitor hash.
		new AdmsDevDataDeal().attRequestCmd(request, response);
		assertEquals("OK", response.getContentAsString());
		assertEquals("GET_RT_LOG", new JSONObject(redis.getFromHash("ATT_DEV_MONITOR", "TPLAT9")).getString("actionType"));
	}
}
