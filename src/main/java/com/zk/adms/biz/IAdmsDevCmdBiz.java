package com.zk.adms.biz;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public interface IAdmsDevCmdBiz {

	/**
	 * Stores and queues the command lines of {module, sn, cmdType, commType, cmd: [lines]}; cmdType
	 * true queues them as common commands, false as immediate ones.
	 */
	void addCmdList(JSONObject cmdJson) throws JSONException;

	/** Starts the thread that writes the results of cmdRetQueue on the command rows. */
	void dealDevCmdResultThread();
}
