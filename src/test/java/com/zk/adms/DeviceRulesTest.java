/*
 * Unit checks of the parsing in AdmsPushUtil and of AdmsPushDevInfo.parseDevState, called directly
 * without the servlet. Only the last test touches shared state: it resets TRULE1 first.
 */
package com.zk.adms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.pushsdk.AdmsPushUtil;

import java.util.Map;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

/** The parsing rules that the terminals' jobs rest on. */
public class DeviceRulesTest extends DeviceTestSupport {

	@Test
	public void optionLinesSplitAtTheFirstEqualsSign() {
		// Each line splits at its first equals sign and the key and value are trimmed. Lines
		// without an equals sign and empty lines are skipped, which leaves two entries.
		Map<String, String> options = AdmsPushUtil.getAttOptions(new String[] { "ID=1&Return=0&CMD=INFO", " UserCount = 10 ", "noise", "" });
		assertEquals("1&Return=0&CMD=INFO", options.get("ID"));
		assertEquals("10", options.get("UserCount"));
		assertEquals(2, options.size());
	}

	@Test
	public void verifyResultPairsMayShareALine() {
		// Pairs are split on both & and tab, so several pairs may share one line.
		Map<String, String> verify = AdmsPushUtil.getAttVerify(new String[] { "ID=3&Return=0&CMD=VERIFY SUM&AttlogSum=7",
				"StartTime=2026-12-01 00:00:00\tEndTime=2026-12-02 00:00:00" });
		assertEquals("7", verify.get("AttlogSum"));
		assertEquals("2026-12-01 00:00:00", verify.get("StartTime"));
		assertEquals("2026-12-02 00:00:00", verify.get("EndTime"));
	}

	@Test
	public void onlyThe2xAttPushVersionsAreSpoken() {
		// Only push versions whose major part is 2 are accepted, and null is refused.
		assertTrue(AdmsPushUtil.checkAttPushVer("2.4.1"));
		assertTrue(AdmsPushUtil.checkAttPushVer("2"));
		assertFalse(AdmsPushUtil.checkAttPushVer("3.0.1"));
		assertFalse(AdmsPushUtil.checkAttPushVer("12.0"));
		assertFalse(AdmsPushUtil.checkAttPushVer(null));
	}

	@Test
	public void extendedAlarmsDoubleTheAlarmValues() throws Exception {
		reset("TRULE1");
		AdmsPushDevInfo dev = new AdmsPushDevInfo("TRULE1", "acc", true, (short) 3, 0,
				new JSONObject().put("LockCount", "4").put("DeviceType", "acc"), false);
		// The alarm field is read as two-hex-digit pairs, which become a comma-separated decimal
		// list.
		assertEquals("1,2,3,4", dev.parseDevState("sensor=00\talarm=01020304").getString("alarm"));
		// The exalarm pairs are appended after the alarm pairs, giving eight values for a
		// four-lock device.
		assertEquals("1,2,3,4,5,6,7,8", dev.parseDevState("sensor=00\talarm=01020304\texalarm=05060708").getString("alarm"));
		// Calling the overload with a state of 0 sets connect to 0.
		assertEquals(0, dev.parseDevState("sensor=00", (short) 0).getInt("connect"));
	}
}
