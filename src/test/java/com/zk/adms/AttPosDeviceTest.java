/*
 * Drives attendance and point-of-sale terminals through the servlet with mock requests, then
 * checks the reply text, the Redis keys, the stored device row and the in-memory device object.
 * register() resets and registers TATT1 and TPOS1 once before every test in the class, and the
 * upload, info and pos-log tests work on those two devices. The stamp tests depend on order within
 * a test: uploads record a stamp per table, and a later re-registration of the same serial must
 * hand those stamps back. Tests that need a fresh device reset and use their own serial.
 */
package com.zk.adms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zk.adms.biz.IAdmsDeviceOptionBiz;
import com.zk.adms.util.AdmsConstUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jettison.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** The jobs of attendance (att) and point-of-sale (pos) terminals, which send no token. */
public class AttPosDeviceTest extends DeviceTestSupport {
	/**
	 * Registered once in register() and shared by several tests, so their stamps and stored info
	 * build up across tests.
	 */
	private static final String ATT = "TATT1";
	private static final String POS = "TPOS1";
	/**
	 * The pushver value 2.4.1 passes the version check, and the second test swaps it for 9.0 to
	 * get a refusal.
	 */
	private static final String ATT_REG = "/cdata?options=all&pushver=2.4.1&language=69&SN=";
	private static final String POS_REG = "/cpos?options=all&pushver=1&language=69&devicename=X&fireVer=1&SN=";

	@BeforeClass
	public static void register() throws Exception {
		// Resetting before registering drops keys, rows and in-memory objects left by an earlier
		// run, so the stamps start at zero.
		reset(ATT);
		reset(POS);
		get(ATT_REG + ATT, null);
		get(POS_REG + POS, null);
	}

	@Test
	public void attRegistrationAnswersTheOptionLines() throws Exception {
		String sn = "TATT2";
		reset(sn);
		String lines = get(ATT_REG + sn, null);
		// A fresh att device answers a header line naming its serial, followed by each upload
		// table's stamp, and all of them are 0.
		assertTrue(lines, lines.startsWith("GET OPTION FROM: " + sn + "\nATTLOGStamp=0\nOPERLOGStamp=0\n"));
		assertEquals("att", storedDevice(sn).getModule());
		assertEquals("att", device(sn).module);
		assertEquals("69", devInfo(sn).getString("language"));
		// ADMS_ATT_DEVICES is a hash keyed by serial whose value is the device's JSON.
		assertEquals("att", new JSONObject(redis.getFromHash("ADMS_ATT_DEVICES", sn)).getString("DeviceType"));

		reset(sn);
		// A pushver of 9.0 fails the 2.x check, so the servlet answers UNKNOWN DEVICE and keeps no
		// device object.
		assertEquals("UNKNOWN DEVICE", get(ATT_REG.replace("2.4.1", "9.0") + sn, null));
		assertNull(device(sn));
	}

	@Test
	public void attPushedOptionsRegisterTheDevice() throws Exception {
		String sn = "TATT3";
		reset(sn);
		// With PushOptionsFlag=1 the reply ends by echoing the flag. The device is only stored
		// once it posts its options table.
		assertTrue(get(ATT_REG + sn + "&PushOptionsFlag=1", null).endsWith("\nPushOptionsFlag=1\n"));
		assertNull(storedDevice(sn));
		assertEquals("OK", post("/cdata?SN=" + sn + "&table=options", "~DeviceName=X,FPCount=3", null));
		assertEquals("X", devInfo(sn).getString("~DeviceName"));
		// The options are looked up by type 1 and the stored row's id, so the row must exist
		// before this call.
		assertTrue(((IAdmsDeviceOptionBiz) bean("admsDeviceOptionBiz")).getOptionsByTypeAndId((short) 1, storedDevice(sn).getId())
				.stream().anyMatch(o -> "FPCount".equals(o.getName()) && "3".equals(o.getValue())));
	}

	@Test
	public void attUploadsGoToThePlatformAndTheirStampsComeBack() throws Exception {
		String cdata = "/cdata?SN=" + ATT + "&table=";
		// The body is one tab-separated log line, and the platform list receives it as
		// serial#line.
		assertEquals("OK", post(cdata + "ATTLOG&Stamp=9", "1\t2026-12-17 08:00:00\t0\t1", null));
		assertEquals(ATT + "#1\t2026-12-17 08:00:00\t0\t1", last("RT_LOGS_ATT_" + ATT));
		assertEquals("OK", post(cdata + "OPERLOG&Stamp=10", "USER PIN=1\tName=A", null));
		assertEquals(ATT + "#USER PIN=1\tName=A", last("ADMS_UPLOAD_DATA_ATT_" + ATT));
		// Stamp 11 is recorded, but an OPLOG line is not queued: the list keeps only the USER
		// line, so its length stays 1.
		assertEquals("OK", post(cdata + "OPERLOG&Stamp=11", "OPLOG 4\t0\t2026-12-17 08:00:00", null));
		assertEquals(1, redis.llenKey("ADMS_UPLOAD_DATA_ATT_" + ATT));
		assertEquals("OK", post(cdata + "BIODATA&Stamp=12", "BIODATA Pin=1\tNo=0", null));
		assertEquals(ATT + "#BIODATA Pin=1\tNo=0", last("ADMS_UPLOAD_DATA_ATT_" + ATT));

		byte[] picture = { (byte) 0xFF, (byte) 0xD8, 0, 1, 2 };
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// A photo upload is a newline-separated header ending in a NUL byte, followed by the
		// number of raw bytes given in size.
		photo.write(("PIN=1.jpg\nSN=" + ATT + "\nsize=" + picture.length + "\nCMD=uploadphoto\0").getBytes(StandardCharsets.UTF_8));
		photo.write(picture);
		assertEquals("OK", call("POST", cdata + "ATTPHOTO&Stamp=13", photo.toByteArray(), null).getContentAsString());
		// The queued photo record ends with the raw bytes Base64-encoded.
		assertTrue(last("ADMS_PHOTO_ATT_" + ATT).endsWith("photoContent=" + Base64.encodeBase64String(picture)));

		String lines = get(ATT_REG + ATT, null);
		// Re-registering reports the last stamp of each table: 9 for ATTLOG, 11 (the OPLOG post)
		// for OPERLOG, 13 for ATTPHOTO and 12 for BIODATA.
		assertTrue(lines, lines.contains("\nATTLOGStamp=9\nOPERLOGStamp=11\nATTPHOTOStamp=13\nBIODATAStamp=12\n"));
	}

	@Test
	public void attInfoAndVerifyResultsAreStored() throws Exception {
		// The INFO values map by position: the 1st is FWVersion, the 5th IPAddress and the 9th
		// FaceCount (5).
		assertEquals("OK", get("/getrequest?SN=" + ATT + "&INFO=Ver1,10,20,30,192.0.2.5,10,7,0,5", null));
		JSONObject info = devInfo(ATT);
		assertEquals("Ver1", info.getString("FWVersion"));
		assertEquals("192.0.2.5", info.getString("IPAddress"));
		assertEquals("5", info.getString("FaceCount"));
		assertEquals("Ver1", new JSONObject(last("ADMS_DEV_OPTION")).getString("FWVersion"));

		// Each key=value line after the header of an INFO command's return updates the stored
		// info, so UserCount becomes 11.
		assertEquals("OK", post("/devicecmd?SN=" + ATT, "ID=0&Return=0&CMD=INFO\nFWVersion=Ver2\nUserCount=11", null));
		assertEquals("11", devInfo(ATT).getString("UserCount"));
		assertEquals("OK", post("/devicecmd?SN=" + ATT, "ID=0&Return=0&CMD=VERIFY SUM\nStartTime=2026-12-01 00:00:00"
				+ "\nEndTime=2026-12-17 00:00:00\nAttlogSum=42", null));
		// The VERIFY SUM lines are stored as one &-joined string under the constant prefix plus
		// the serial.
		assertEquals("StartTime=2026-12-01 00:00:00&EndTime=2026-12-17 00:00:00&AttlogSum=42",
				redis.get(AdmsConstUtil.ATT_LOG_VERIFY_SUM + ATT));
	}

	@Test
	public void posRegistrationMarksTheDeviceConnected() throws Exception {
		String sn = "TPOS2";
		reset(sn);
		String lines = get(POS_REG + sn, null);
		// A pos device reports three stamp ids instead of the att tables, and all of them start at
		// 0.
		assertTrue(lines, lines.startsWith("GET OPTION FROM: " + sn + "\nPosLogStampId=0\nFullLogStampId=0\nAllowLogStampId=0\n"));
		assertEquals("pos", storedDevice(sn).getModule());
		assertEquals("pos", device(sn).module);
		assertEquals(1, device(sn).connect);
		// The stored ip is localhost, which is what the mock request reports.
		assertEquals("localhost", devInfo(sn).getString("ip"));
		assertEquals(sn, new JSONObject(last("ADMS_DEV_OPTION")).getString("SN"));
	}

	@Test
	public void posLogsGoToThePlatformAndTheirStampsComeBack() throws Exception {
		String cpos = "/cpos?SN=" + POS + "&table=";
		assertEquals("OK", post(cpos + "BUYLOG&StampId=5", "buy 1", null));
		// Pos records are queued as table#body#serial, in a different order from the att
		// serial#line form.
		assertEquals("BUYLOG#buy 1#" + POS, last("RT_LOGS_POS_" + POS));
		assertEquals("OK", post(cpos + "FULLLOG&StampId=6", "full 1", null));
		assertEquals("OK", post(cpos + "ALLOWLOG&StampId=7", "allow 1", null));
		assertEquals("5", devInfo(POS).getString("PosLogStampId"));
		String lines = get(POS_REG + POS, null);
		assertTrue(lines, lines.contains("\nPosLogStampId=5\nFullLogStampId=6\nAllowLogStampId=7\n"));
	}

	@Test
	public void posCommandsAreSentInGb18030() throws Exception {
		// The command is queued with common set to true, and it carries two Chinese characters
		// that must come through the encoding intact.
		addCmds(POS, true, "DATA UPDATE user Name=\u5f20\u4e09");
		MockHttpServletResponse response = call("GET", "/posrequest?SN=" + POS, null, null);
		// Decoding the response bytes as GB18030 must give back the exact text, which shows the
		// reply was encoded in that charset.
		String cmd = new String(response.getContentAsByteArray(), Charset.forName("GB18030"));
		assertTrue(cmd, cmd.matches("C:\\d+:DATA UPDATE user Name=\u5f20\u4e09\r\n"));
		assertEquals("localhost", devInfo(POS).getString("ip"));
		// The command id is the field between the first two colons of the C:<id>:... line.
		assertEquals("OK", post("/posdevicecmd?SN=" + POS, "ID=" + cmd.split(":")[1] + "&Return=0&CMD=DATA", null));
		// The return value is written by a background thread, so the test polls until it appears.
		assertEquals(Integer.valueOf(0), waitForReturn(cmd).getReturnValue());
		// A time request is answered with Time= followed by 14 digits.
		assertTrue(get("/cpos?SN=" + POS + "&type=time", null).matches("Time=\\d{14}"));
	}
}
