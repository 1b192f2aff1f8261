/*
 * Drives the push server's HTTP endpoints as an access-control device would, then checks the Redis
 * keys, lists and database rows the server leaves behind. TACC1 is registered once before all
 * tests, and its token goes on each request that must pass the device check. TACC2 serves the
 * registration test after reset(sn). The tests share TACC1's Redis state, such as its command list
 * and the platform lists. For that reason several checks read only the entry that last returns,
 * since other tests push to the same lists.
 */
package com.zk.adms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zk.adms.biz.IAdmsDeviceOptionBiz;
import com.zk.adms.entity.AdmsDevCmd;
import com.zk.adms.entity.AdmsDevice;
import com.zk.adms.entity.AdmsDeviceOption;
import com.zk.common.util.PropertiesUtil;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The jobs of an access-control terminal. */
public class AccDeviceTest extends DeviceTestSupport {
	private static final String SN = "TACC1";
	/**
	 * The registry code returned for TACC1, sent as the token on requests that must pass the
	 * device check.
	 */
	private static String token;

	/**
	 * Runs once before all tests, so every test shares the TACC1 registration and the commands it
	 * queued.
	 */
	@BeforeClass
	public static void register() throws Exception {
		token = registerNewAcc(SN);
	}

	@Test
	public void registryStoresTheDeviceAndQueuesItsTime() throws Exception {
		String sn = "TACC2";
		// reset(sn) runs first so that the registration below meets the device as new.
		reset(sn);
		String reply = post("/registry?SN=" + sn, "DeviceType=acc,LockCount=4,CommType=ethernet,~DeviceName=C3", null);
		// The reply is the device's registry code: RegistryCode= followed by ten letters or
		// digits.
		assertTrue(reply, reply.matches("RegistryCode=[a-zA-Z0-9]{10}"));
		AdmsDevice dev = storedDevice(sn);
		assertEquals("acc", dev.getModule());
		List<AdmsDeviceOption> options = ((IAdmsDeviceOptionBiz) bean("admsDeviceOptionBiz"))
				.getOptionsByTypeAndId((short) 1, dev.getId());
		assertTrue(options.stream().anyMatch(o -> "~DeviceName".equals(o.getName()) && "C3".equals(o.getValue())));
		assertEquals("C3", devInfo(sn).getString("~DeviceName"));
		assertTrue(redis.smembers("ALL_ADMS_PUSHDEV_SN").contains(sn));
		// Registration queues a SET OPTIONS DateTime command as the device's first common command.
		assertTrue(redis.lrange("PUSH_COMMON_CMD_" + sn).get(0).matches("C:\\d+:SET OPTIONS DateTime=\\d+"));

		// a reconnect keeps the code and takes the new connection mode
		assertEquals(reply, post("/registry?SN=" + sn, "DeviceType=acc,LockCount=4,CommType=serial-wireless", null));
		// CommType serial-wireless is expected to give NetConnectMode 2.
		assertEquals(2, devInfo(sn).getInt("NetConnectMode"));
		// The Redis copy of the device info is removed, yet the same registry code must still come
		// back, so the code does not rest on that key alone.
		redis.del("PUSH_DEV_INFO_" + sn);
		assertEquals(reply, post("/registry?SN=" + sn, "DeviceType=acc,LockCount=4,CommType=ethernet", null));
	}

	@Test
	public void pushAnswersTheServerOptions() throws Exception {
		String reply = get("/push?SN=" + SN, null);
		// The reply must open with the ServerVersion and ServerName lines and close with
		// TimeoutSec=10, with no trailing newline.
		assertTrue(reply, reply.startsWith("ServerVersion=3.0.1\nServerName=ADMS\n") && reply.endsWith("\nTimeoutSec=10"));
		assertTrue(reply, reply.contains("\nSessionID=" + devInfo(SN).getString("SessionID") + "\n"));
		// An SN that no server knows is refused with 406, which is the answer checkDevValid gives.
		assertEquals("406", get("/push?SN=TUNKNOWN", null));
	}

	@Test
	public void pingNeedsTheToken() throws Exception {
		assertEquals("OK", get("/ping?SN=" + SN, token));
		assertEquals("DEV_HEARTBEAT", redis.getJson("DEV_OPERATE_STATE_" + SN).getString("actionName"));
		// Without the token the ping is refused, and the operate state records actionNo -8.
		assertEquals("406", get("/ping?SN=" + SN, null));
		assertEquals("-8", redis.getJson("DEV_OPERATE_STATE_" + SN).getString("actionNo"));
	}

	@Test
	public void getrequestHandsOutTheCommandsUntilTheirResultsCome() throws Exception {
		// Expects the DateTime command queued at registration to be the first one handed out; its
		// id is the second colon-separated field.
		String cmd = get("/getrequest?SN=" + SN, token);
		assertTrue(cmd, cmd.matches("C:\\d+:SET OPTIONS DateTime=\\d+\r\n"));
		assertEquals("OK", post("/devicecmd?SN=" + SN, "ID=" + cmd.split(":")[1] + "&Return=0&CMD=SET OPTIONS", token));
		// A result for the command removes it from the common list.
		assertTrue(redis.lrange("PUSH_COMMON_CMD_" + SN).isEmpty());
		// The row is fetched through waitForReturn, since AdmsDevCmdBiz stores results on a thread
		// of its own.
		AdmsDevCmd row = waitForReturn(cmd);
		assertEquals(Integer.valueOf(0), row.getReturnValue());
		assertNotNull(row.getReturnTime());
		// With nothing queued, getrequest answers OK.
		assertEquals("OK", get("/getrequest?SN=" + SN, token));

		addCmds(SN, true, "CONTROL DEVICE 01010105\r\n");
		// The trailing CRLF of the added line is cut when the line is stored, so exactly one CRLF
		// follows the command that is handed out.
		assertTrue(get("/getrequest?SN=" + SN, token).matches("C:\\d+:CONTROL DEVICE 01010105\r\n"));

		// a failed line keeps its command queued; the lines after it still count
		addCmds(SN, true, "CONTROL DEVICE 01010106");
		// The earlier CONTROL DEVICE command got no result, so it is still queued: sent[0] is that
		// command and sent[1] is the new one.
		String[] sent = get("/getrequest?SN=" + SN, token).split("\r\n");
		// Two results go in one body, separated by a newline: -1 for the first id and 0 for the
		// second.
		post("/devicecmd?SN=" + SN, "ID=" + sent[0].split(":")[1] + "&Return=-1&CMD=CONTROL DEVICE\nID="
				+ sent[1].split(":")[1] + "&Return=0&CMD=CONTROL DEVICE", token);
		assertEquals(Arrays.asList(sent[0]), redis.lrange("PUSH_COMMON_CMD_" + SN));
		assertEquals(Integer.valueOf(0), waitForReturn(sent[1]).getReturnValue());
	}

	@Test
	public void rtlogEventsLandOnTheDeviceQueue() throws Exception {
		// The fields are tab-separated name=value pairs.
		String event = "time=2026-12-17 10:00:00\tpin=1\tcardno=0\teventaddr=1\tevent=0";
		assertEquals("OK", post("/cdata?SN=" + SN + "&table=rtlog", event, token));
		// A distinct body on the second post lets the test tell which entry came last.
		assertEquals("OK", post("/rtlog?SN=" + SN, event + "1", token));
		String queue = device(SN).rtLogQueneName;
		assertTrue(queue, queue.matches("RT_LOGS_ACC_\\d+"));
		// Entries take the form <sn>#<body>, as sendRTLog builds them.
		assertTrue(redis.lrange(queue).contains(SN + "#" + event));
		assertEquals(SN + "#" + event + "1", last(queue));
	}

	@Test
	public void rtstateStoresTheDoorStates() throws Exception {
		assertEquals("OK", post("/cdata?SN=" + SN + "&table=rtstate", "sensor=1B\trelay=05\tdoor=01000200", token));
		JSONObject state = redis.getJson("DEV_RTMONITOR_STATE_" + SN);
		// 1B is binary 00011011; read as four 2-bit fields from the low end, it gives 3,2,1,0.
		assertEquals("3,2,1,0", state.getString("sensor"));
		// 05 is binary 0101; one bit per relay from the low end gives 1,0,1,0.
		assertEquals("1,0,1,0", state.getString("relay"));
		// Each door takes one byte, so 01 00 02 00 gives 1,0,2,0.
		assertEquals("1,0,2,0", state.getString("door"));
		// The stored state also marks the device as connected.
		assertEquals(1, state.getInt("connect"));
		// the last byte holds the four locks; the bytes before it add no values
		assertEquals("OK", post("/rtstate?SN=" + SN, "sensor=001B\trelay=0005\tdoor=01010101", token));
		state = redis.getJson("DEV_RTMONITOR_STATE_" + SN);
		assertEquals("1,1,1,1", state.getString("door"));
		assertEquals("3,2,1,0", state.getString("sensor"));
		assertEquals("1,0,1,0", state.getString("relay"));
	}

	@Test
	public void optionsAndTablesGoToThePlatform() throws Exception {
		assertEquals("OK", post("/cdata?SN=" + SN + "&table=options", "~DeviceName=C3,FirmVer=1", token));
		// The options text is forwarded unparsed, under the device's SN as key.
		assertEquals("~DeviceName=C3,FirmVer=1", new JSONObject(last("DEV_OPTION_")).getString(SN));

		String table = "/cdata?SN=" + SN + "&table=tabledata&tablename=user&count=2";
		// The list length before posting lets the test prove that the partial post forwards
		// nothing.
		long sent = redis.llenKey("AUTO_TABLE_DATA_ACC");
		// With count=2 but one row, the reply counts the one row received and the list stays
		// unchanged.
		assertEquals("user=1", post(table, "user uid=1\tpin=1", token));
		assertEquals(sent, redis.llenKey("AUTO_TABLE_DATA_ACC"));
		assertEquals("user=2", post(table, "user uid=1\tpin=1\r\nuser uid=2\tpin=2", token));
		JSONObject data = new JSONObject(last("AUTO_TABLE_DATA_ACC"));
		assertEquals(SN, data.getString("sn"));
		// The rows are forwarded as one text, with their CRLF separators kept.
		assertEquals("user uid=1\tpin=1\r\nuser uid=2\tpin=2", data.getString("data"));
	}

	@Test
	public void verifyEventGetsThePlatformAnswer() throws Exception {
		// The platform's answer is queued beforehand, so the wait in sendVerifyEvent finds it at
		// once.
		redis.rpush("VERIFY_EVENT_RESULT_" + SN, "AUTH=SUCCESS");
		assertEquals("AUTH=SUCCESS", post("/cdata?SN=" + SN + "&AuthType=device", "pin=1\tcardno=2", token));
		assertEquals("pin=1\tcardno=2", new JSONObject(last("VERIFY_EVENT_ACC")).getString("data"));
		// No answer is queued this time, so after its three-second wait the router gives 406.
		assertEquals("406", post("/cdata?SN=" + SN + "&AuthType=device", "pin=1", token));
	}

	@Test
	public void testdataIsAnsweredAndForwarded() throws Exception {
		// The test data is echoed back as the reply and is also forwarded.
		assertEquals("wg=123", post("/cdata?SN=" + SN + "&table=testdata", "wg=123", token));
		assertEquals("wg=123", new JSONObject(last("WG_TEST_DATA_ACC")).getString("data"));
		assertEquals("OK", get("/cdata?SN=" + SN + "&table=testsignal", token));
		// A testsignal request and a cdata request that names no table are both answered OK.
		assertEquals("OK", get("/cdata?SN=" + SN, token));
	}

	@Test
	public void querydataGoesToItsQueues() throws Exception {
		String query = "/querydata?SN=" + SN + "&cmdid=5&packcnt=1&packidx=1&tablename=user";
		// The reply takes the form tablename=count, here user=2.
		assertEquals("user=2", post(query + "&type=tabledata&count=2", "user pin=1\r\nuser pin=2", token));
		assertEquals("user pin=1\r\nuser pin=2", new JSONObject(last("QUERY_DATA_ACC")).getString("data"));
		// With datafmt=3 the body carries a header that ends in a NUL byte; only the text after it
		// is stored, under ACCOUNT_DATA_ACC_<sn>_<cmdid>.
		assertEquals("user=1", post(query + "&type=tabledata&datafmt=3&count=1", "head\0user pin=1", token));
		assertEquals("user pin=1", new JSONObject(redis.lrange("ACCOUNT_DATA_ACC_" + SN + "_5").get(0)).getString("data"));
		assertEquals("OK", post(query + "&type=options", "LockCount=4,~DeviceName=C3", token));
		String options = new JSONObject(last("AUTO_TABLE_DATA_ACC")).getString("data");
		// The options come through as JSON object text inside the data field of the forwarded
		// entry.
		assertEquals("4", new JSONObject(options).getString("LockCount"));
		// A count query with an empty body is refused with 406.
		assertEquals("406", post(query + "&type=count", "", token));
		assertEquals("user=3", post(query + "&type=vmtable&count=3", "rows", token));
		// vmtable data goes to the same list as table data and is tagged by its type field.
		assertEquals("vmtable", new JSONObject(last("AUTO_TABLE_DATA_ACC")).getString("type"));
	}

	@Test
	public void accountDataIsUnpackedAfterItsDescription() throws Exception {
		String file = "/file?SN=" + SN + "&fileseq=1&contenttype=tgz&table=user&cmdid=";
		String rows = "user pin=1\r\nuser pin=2";
		// A file for cmdid 8, which has no account description, is refused.
		assertEquals("406", call("POST", file + "8", tgz(rows), token).getContentAsString());
		// The description for cmdid 7 is stored first, as JSON under ACCOUNT_DATA_DESC_ACC_<sn>_7.
		assertEquals("OK", post("/cdata?SN=" + SN + "&desc=account&cmdid=7", "filecount=1\r\nrowcount=2", token));
		assertEquals("2", new JSONObject(redis.get("ACCOUNT_DATA_DESC_ACC_" + SN + "_7")).getString("rowcount"));
		assertEquals("OK", call("POST", file + "7", tgz(rows), token).getContentAsString());
		// The tgz is unpacked and the text of its file is stored for cmdid 7.
		assertEquals(rows, new JSONObject(redis.lrange("ACCOUNT_DATA_ACC_" + SN + "_7").get(0)).getString("data"));
	}

	/**
	 * Packs the text as a single user.dat entry in a gzipped tar, the form that the file upload
	 * reads.
	 */
	private static byte[] tgz(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		// Closing the tar stream finishes both the archive and the gzip trailer before the bytes
		// are read.
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
			TarArchiveEntry entry = new TarArchiveEntry("user.dat");
			// The tar header records the entry size, so the size must be set before
			// putArchiveEntry; writing past it would throw.
			entry.setSize(data.length);
			tar.putArchiveEntry(entry);
			tar.write(data);
			tar.closeArchiveEntry();
		}
		return bytes.toByteArray();
	}

	@Test
	public void firmwareIsSentAsBase64OnlyFromTheFirmwareSource() throws Exception {
		byte[] firmware = new byte[20000];
		// A fixed seed makes the firmware bytes the same on each run.
		new Random(7).nextBytes(firmware);
		// Port 0 lets the system pick a free port for the local firmware server.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Only paths ending in /fw.bin are served; all others get 404 with no body.
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().endsWith("/fw.bin");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? firmware.length : -1);
			if (found) {
				exchange.getResponseBody().write(firmware);
			}
			exchange.close();
		});
		server.start();
		String source = "http://localhost:" + server.getAddress().getPort() + "/";
		// Only URLs under source/firmware/ pass the check in FileUtil, so other/fw.bin below is
		// refused before any fetch.
		PropertiesUtil.getProperties().setProperty("adms.firmwareUrl", source + "firmware/");
		// The source URL goes into the query with each colon written as an asterisk.
		String file = "/file?SN=" + SN + "&url=" + source.replace(":", "*");
		try {
			// The firmware arrives Base64-encoded and must decode to the bytes that were served.
			assertArrayEquals(firmware, Base64.decodeBase64(get(file + "firmware/fw.bin", token)));

			get(file + "firmware/none.bin", token);
			JSONObject state = redis.getJson("DEV_OPERATE_STATE_" + SN);
			assertEquals("UPGRADE", state.getString("actionName"));
			assertEquals("-1006", state.getString("actionNo"));
			// what lies outside the firmware source is not fetched
			assertEquals(0, get(file + "other/fw.bin", token).length());
			assertEquals("-1006", redis.getJson("DEV_OPERATE_STATE_" + SN).getString("actionNo"));
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void rtdataAnswersTheEncodedTime() throws Exception {
		// DateTime is the device time encoding written as digits; ServerTZ is a sign followed by
		// four digits.
		assertTrue(get("/rtdata?SN=" + SN + "&type=time", token).matches("DateTime=\\d+,ServerTZ=[+-]\\d{4}"));
	}
}
