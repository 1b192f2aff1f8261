package com.zk.adms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.pushsdk.AdmsDevPushCommServlet;

import org.junit.Test;

/** What the start gives: the devices stored before, and 404 for what the servlet doesn't know. */
public class ServerStartTest extends DeviceTestSupport {

	@Test
	public void unknownPathAnswers404() throws Exception {
		assertEquals("404", get("/nothing?SN=X", null));
	}

	@Test
	public void startLoadsTheStoredDevicesSoTheyAreServedWithoutRegistering() throws Exception {
		String sn = "TSTART1";
		String token = registerNewAcc(sn);
		// the server stopped, and its Redis copy of the device is gone: only the database has it
		AdmsDevInfo.totalDevInfoMap.remove(sn);
		redis.del("PUSH_DEV_INFO_" + sn);

		AdmsDevPushCommServlet.loadPushDev(true);
		assertNotNull(device(sn));
		assertEquals("acc", devInfo(sn).getString("DeviceType"));
		assertEquals("OK", get("/ping?SN=" + sn, token));
	}
}
