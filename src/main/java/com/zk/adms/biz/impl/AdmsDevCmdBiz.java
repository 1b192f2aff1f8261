/*
 * Saves each command line as an AdmsDevCmd row, queues it in Redis under the device's sn, and
 * writes the results that devices report back onto those rows. The row is saved before queuing
 * because its generated id is part of the queued text. Results pass through cmdRetQueue to one
 * daemon thread started by dealDevCmdResultThread; until that thread runs, no result is stored.
 */
package com.zk.adms.biz.impl;

import com.zk.adms.biz.IAdmsDevCmdBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.entity.AdmsDevCmd;
import com.zk.common.biz.BaseBiz;
import com.zk.common.util.Redis;

import java.sql.Timestamp;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * The commands for the devices: stored as rows, queued in Redis for the device's next poll.
 */
@Service("admsDevCmdBiz")
public class AdmsDevCmdBiz extends BaseBiz implements IAdmsDevCmdBiz {
	/** "cmdId:returnValue" of each result that a device reported */
	public static final BlockingQueue<String> cmdRetQueue = new LinkedBlockingQueue<String>();
	/** seconds that an immediate command waits for its device */
	private static final int IMME_CMD_EXPIRE_SECONDS = 60;
	private final Logger log = Logger.getLogger(AdmsDevCmdBiz.class);

	@Override
	public void addCmdList(JSONObject cmdJson) throws JSONException {
		Redis redis = Redis.getInstance();
		String sn = cmdJson.getString("sn");
		// commType 3 marks a push device and gives keys such as PUSH_COMMON_CMD_<sn>; any other
		// value gives PULL_ keys.
		String keyPrefix = cmdJson.getInt("commType") == 3 ? "PUSH_" : "PULL_";
		boolean common = cmdJson.getBoolean("cmdType");
		JSONArray cmdArray = cmdJson.getJSONArray("cmd");
		for (int i = 0; i < cmdArray.length(); i++) {
			// Only trailing CR and LF characters are cut, so a line ending in CRLF is stored and
			// sent without it.
			String line = cmdArray.getString(i).replaceAll("[\r\n]+$", "");
			AdmsDevCmd devCmd = new AdmsDevCmd();
			devCmd.setSn(sn);
			devCmd.setContent(line);
			devCmd.setCommitTime(new Timestamp(System.currentTimeMillis()));
			String cmdId = save(devCmd).toString();
			// With id 42 and the line REBOOT, the queued text is C:42:REBOOT.
			String cmd = "C:" + cmdId + ":" + line;
			if (common) {
				redis.rpush(keyPrefix + "COMMON_CMD_" + sn, cmd);
			} else {
				// An immediate command keeps its text under a key named by its own id, which
				// expires after 60 seconds; the list holds only the id.
				redis.set(cmdId, cmd);
				redis.expire(cmdId, IMME_CMD_EXPIRE_SECONDS);
				redis.rpush(keyPrefix + "IMME_CMD_" + sn, cmdId);
			}
		}
		AdmsDevInfo dev = AdmsDevInfo.totalDevInfoMap.get(sn);
		if (dev != null) {
			dev.updateHaveCmd(true);
		}
	}

	@Override
	public void dealDevCmdResultThread() {
		Thread thread = new Thread("AdmsDevCmdResultThread") {
			@Override
			public void run() {
				while (true) {
					try {
						// A result such as 42:0 gives id 42 and return value 0.
						String[] cmdResult = cmdRetQueue.take().split(":");
						int cmdId = Integer.parseInt(cmdResult[0]);
						if (cmdId != 0) {
							execute(session -> {
								AdmsDevCmd devCmd = session.get(AdmsDevCmd.class, cmdId);
								if (devCmd != null) {
									devCmd.setReturnValue(Integer.valueOf(cmdResult[1]));
									devCmd.setReturnTime(new Timestamp(System.currentTimeMillis()));
								}
								return null;
							});
						}
					} catch (InterruptedException e) {
						// An interrupt ends the thread; any other failure is logged, and the loop
						// goes on with the next result.
						return;
					} catch (Exception e) {
						log.error("save the cmd result error", e);
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
