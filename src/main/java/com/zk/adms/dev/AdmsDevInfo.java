/*
 * Abstract device record that keeps a device's serial, module, communication type and info JSON,
 * and mirrors two per-device states into Redis: the real-time monitor state under
 * "DEV_RTMONITOR_STATE_<sn>" and the operate state under "DEV_OPERATE_STATE_<sn>". Each write also
 * adds the serial to a per-module "…_CHANGED" set, so readers can find which devices changed. The
 * constructor chooses the rtLogQueneName, optionally resets both states, then builds the monitor
 * state. The command helpers wrap command lines in a JSON envelope for AdmsDevCmdBiz.addCmdList,
 * and command lists are read from Redis under PUSH_ or PULL_ prefixes chosen by commType 3.
 * parseDevState turns a tab-separated hex status line into comma-separated per-lock values through
 * getNewBinary.
 */
package com.zk.adms.dev;

import com.zk.adms.biz.IAdmsDevCmdBiz;
import com.zk.adms.biz.impl.AdmsDevCmdBiz;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.adms.util.AdmsDateUtil;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * 
 * 设备基本信息类
 * 
 */
public abstract class AdmsDevInfo {
	/**
	 * 设备sn
	 */
	public String devSn;
	/**
	 * 通讯方式（3为push方式，其他为pull方式）
	 */
	public short commType;
	/**
	 * 所属模块类型：acc pos att
	 */
	public String module;
	/**
	 * 设备信息json
	 */
	public JSONObject devInfoJson = null;
	/**
	 * 设备状态(是否空闲)
	 */
	public boolean isFree = true;
	/**
	 * 设备是否启用
	 */
	public boolean enabled;
	/**
	 * Starts true; updateHaveCmd recomputes it from Redis list lengths under the instance lock,
	 * while isHaveCmd reads it without that lock.
	 */
	private boolean haveCmd = true;

	/**
	 * 设备的通讯状态标识（停用的设备为2）
	 */
	public short connect = 0;
	/**
	 * 设备当前运行状态名称
	 */
	public String actionName = "CONNECT";
	/**
	 * 设备当前运行状态编码
	 */
	public String actionNo = "1001";
	/**
	 * 设备实时监控状态(实时监控页面数据推送)
	 */
	public JSONObject devStateJson = new JSONObject();

	/**
	 * 存放所有设备信息的map集合
	 */
	public static Map<String, AdmsDevInfo> totalDevInfoMap = new ConcurrentHashMap<String, AdmsDevInfo>();

	/**
	 * Buckets of device serials shared by every instance; a bucket's index becomes the numeric
	 * suffix of an acc device's rtLogQueneName.
	 */
	public static final List<List<String>> queneNameList = Collections.synchronizedList(new ArrayList<List<String>>());

	public static boolean pushFinishInit = false;
	public static boolean pullFinishInit = false;

	/**
	 * One Redis client shared by all instances and all static helpers here.
	 */
	public static Redis redis = Redis.getInstance();
	/**
	 * Fetched from the application context each time an instance is built, so that context must be
	 * ready before any device object is constructed.
	 */
	private IAdmsDevCmdBiz admsDevCmdBiz = ApplicationContextUtil.getContext().getBean(AdmsDevCmdBiz.class);

	public String rtLogQueneName = null;

	/**
	 * Read once at class load with a default of 15; a non-numeric property value fails class
	 * initialization.
	 */
	private static final int maxQueneCount = Integer
			.parseInt(PropertiesUtil.getProperties().getProperty("adms.maxQueneCount", "15").trim());

	/**
	 * Cap on serials per bucket before a new bucket is opened, default 30.
	 */
	private static final int maxDevCountOfQuene = Integer
			.parseInt(PropertiesUtil.getProperties().getProperty("adms.maxDevCountOfQuene", "30").trim());

	public final Logger log = Logger.getLogger(getClass());

	public static final Set<String> activeQueneNameSet = new HashSet<String>();
	
	/**
	 * 设备所属门id
	 */
	public List<Integer> doorIdList=new ArrayList<Integer>();
	/**
	 * 获取下发到设备的命令
	 * 
	 * @param sb
	 * @return
	 */
	public abstract boolean getCmd(StringBuffer sb);

	/**
	 * 删除设备
	 */
	public abstract boolean delDev();

	/**
	 * 启用、停用设备
	 * 
	 * @return
	 */
	public abstract boolean enableOrDisableDev(boolean isEnabled) throws Exception;

	public abstract boolean modDevOption(JSONArray option) throws Exception;

	/**
	 * 把设备加入立即处理的设备队列
	 * 
	 * @return
	 */
	public abstract boolean addDevSnToImmeDevSnQueue();

	/**
	 * module must be non-null, because it is lower-cased right away; needInitDevState true wipes
	 * and rewrites both Redis states, false keeps a stored monitor state.
	 */
	public AdmsDevInfo(String devSn, String module, boolean enabled, short commType, JSONObject devInfoJson,
			boolean needInitDevState) {
		this.devSn = devSn;
		this.module = module;
		this.commType = commType;
		this.enabled = enabled;
		// Enabled devices start with connect 0 and disabled ones with 2; below, the 2 maps to
		// action "-1002".
		this.connect = (short) (enabled ? 0 : 2);
		this.devInfoJson = devInfoJson;
		// "acc" is matched case-insensitively, but "att" and "pos" below are matched exactly. An
		// acc device placed in bucket 0 gets "RT_LOGS_ACC_0", and an "att" device gets
		// "RT_LOGS_ATT". Every acc construction adds the serial to a bucket.
		if ("acc".equals(module.toLowerCase()))
			this.rtLogQueneName = String.format("RT_LOGS_%s_%s", module.toUpperCase(), this.putDevSntoQueneNameList());
		else
			this.rtLogQueneName = String.format("RT_LOGS_%s", module.toUpperCase());
		// The clears run first so the writes that follow are not skipped or merged with old data.
		// Passing a null name still passes the change check in updateDevOperateState, because
		// "CONNECT" never equals null, so the operate state is always written here and the name
		// stays "CONNECT".
		if (needInitDevState == true) {
			this.clearRTMonitorState();
			this.clearDevOperateState();
			String actionNo = (this.connect == 2 ? "-1002" : "1001");
			updateDevOperateState(null, actionNo);
		}
		// att and pos devices keep the empty devStateJson. For the others, when needInitDevState
		// is true the monitor key was just deleted, so defaults are always built.
		if (!module.equals("att") && !module.equals("pos"))
			this.devStateJson = initRTMonitorState(this.connect, needInitDevState);
	}

	// 清除全局变量及Key中的实时监控状态信息
	public void clearRTMonitorState() {
		// Removes the stored monitor state and drops the serial from the module's changed set;
		// errors are only logged.
		try {
			String rtStateKey = "DEV_RTMONITOR_STATE_" + this.devSn;
			String changeRTStateKey = this.module.toUpperCase() + "_DEV_RTMONITOR_STATE_CHANGED";

			if (redis.exists(rtStateKey)) {
				redis.del(rtStateKey);
			}
			redis.srem(changeRTStateKey, this.devSn);
		} catch (Exception e) {
			log.error("exception", e);
		}
	}

	// 初始化设备实时监控状态信息
	public JSONObject initRTMonitorState(int connect, boolean needInitDevState) {
		JSONObject rtStateJson = new JSONObject();
		try {
			String devRTMonitorKey = "DEV_RTMONITOR_STATE_" + this.devSn;
			// A stored state is reused only when no reset was asked for and the key exists.
			// Otherwise there is one "0" per lock: LockCount 4 gives "0,0,0,0", and LockCount 0
			// gives "" after the trailing comma is stripped. A missing LockCount throws, is
			// logged, and an empty object is returned.
			if (!needInitDevState && redis.exists(devRTMonitorKey)) {
				rtStateJson = redis.getJson(devRTMonitorKey);
			} else {
				int lockCount = devInfoJson.getInt("LockCount");
				String defaultValue = "";
				for (int i = 0; i < lockCount; i++)
					defaultValue += "0,";
				defaultValue = defaultValue.replaceAll(",$", "");
				rtStateJson.put("sensor", defaultValue);
				rtStateJson.put("alarm", defaultValue);
				rtStateJson.put("relay", defaultValue);
				rtStateJson.put("door", defaultValue);
				rtStateJson.put("connect", connect);
				// During construction devStateJson is still the initial empty object, so the
				// defaults always differ and are written to Redis.
				this.updateDevRTMonitorState(rtStateJson);
			}
		} catch (Exception e) {
			log.error("exception", e);
			log.info("Error: dev:" + this.devSn + "haven't inited failed!");
		}
		return rtStateJson;
	}

	// 全局变量中清除设备操作状态
	public void clearDevOperateState() {
		try {
			String devStateKey = "DEV_OPERATE_STATE_" + this.devSn;
			String changedDevStateKey = this.module.toUpperCase() + "_DEV_OPERATE_STATE_CHANGED";
			if (redis.exists(devStateKey)) {
				redis.del(devStateKey);
			}
			redis.srem(changedDevStateKey, this.devSn);
		} catch (Exception e) {
			log.error("--------clear devSn:" + this.devSn + "operate state failed! error:", e);
		}
	}

	// 全局变量中更新设备实时监控状态
	public void updateDevRTMonitorState(JSONObject curDevStateJson) {
		try {
			// Change detection compares the JSON string forms, so an identical state neither
			// rewrites the key nor re-adds the serial to the changed set; a null argument is
			// caught and logged.
			if (!this.devStateJson.toString().equals(curDevStateJson.toString())) {
				String devRTMonitorKey = "DEV_RTMONITOR_STATE_" + this.devSn;
				redis.setJson(devRTMonitorKey, curDevStateJson);
				redis.sadd(module.toUpperCase() + "_DEV_RTMONITOR_STATE_CHANGED", devSn);
				this.devStateJson = curDevStateJson;
			}
		} catch (Exception e) {
			log.error("--------set devSn:" + this.devSn + "rtmonitor state failed! error:", e);
		}
	}

	// 全局变量中更新设备操作状态
	public void updateDevOperateState(String actionName, String actionNo) {
		try {
			if (!this.actionName.equals(actionName) || !this.actionNo.equals(actionNo)) {
				JSONObject devStateJson = new JSONObject();
				String devStateKey = "DEV_OPERATE_STATE_" + this.devSn;
				String immeKey = "PUSH_IMME_CMD_" + this.devSn;
				String commKey = "PUSH_COMMON_CMD_" + this.devSn;
				// commType 3 selects the PUSH_ key family and any other value selects PULL_; the
				// same rule is used in clearDevImmeCmd, clearDevCommonCmd and updateHaveCmd.
				if (3 != this.commType) {
					immeKey = "PULL_IMME_CMD_" + this.devSn;
					commKey = "PULL_COMMON_CMD_" + this.devSn;
				}
				// Immediate-list entries are key names. Each entry whose key no longer exists is
				// removed and the count lowered, so cmdCount = common list length + the remaining
				// immediate entries.
				List<String> immeList = redis.lrange(immeKey);
				long immeLen = 0;
				if (null != immeList) {
					immeLen = immeList.size();
					for (String imme : immeList) {
						if (!redis.exists(imme)) {
							redis.lrem(immeKey, 1, imme);
							immeLen--;
						}
					}
				}
				long devCmdCount = redis.llenKey(commKey) + immeLen;

				// 门禁设备状态为-1001或-307时，推送一条事件700的实时记录
				if (("-1001".equals(actionNo) || "-307".equals(actionNo)) && module.equals("acc")) {
					String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
					String rtLog = "time=" + time + "\tpin=\tcardno=\teventaddr=0\tevent=700\tinoutstatus=2\tverifytype=200";
					// The event 700 record is sent before actionName and actionNo are updated
					// below, so the router still sees this device's previous operate state.
					new AdmsDataRouter().sendRTLog(this, rtLog);
				}

				// A null argument keeps the previous value, so the stored JSON always carries both
				// fields.
				this.actionName = actionName == null ? this.actionName : actionName;
				this.actionNo = actionNo == null ? this.actionNo : actionNo;
				devStateJson.put("actionName", this.actionName);
				devStateJson.put("actionNo", this.actionNo);
				devStateJson.put("cmdCount", devCmdCount);
				String changedDevStateKey = this.module.toUpperCase() + "_DEV_OPERATE_STATE_CHANGED";
				// The state JSON is written before the serial is added to the changed set, so a
				// reader that finds the serial in the set reads the new value.
				redis.setJson(devStateKey, devStateJson);
				redis.sadd(changedDevStateKey, this.devSn);
			}
		} catch (Exception e) {
			log.error("--------set devSn:" + this.devSn + "operate state failed! error:", e);
		}
	}

	/**
	 * 设置设备时间
	 * 
	 * @throws Exception
	 */
	public void sendDevTimeCmd() throws Exception {
		try {
			JSONArray setDevTimeCmd = new JSONArray();
			// The device time comes from AdmsDateUtil and is formatted with %d, so it must be an
			// integral value. The line ends in CRLF, like the other SET OPTIONS commands here.
			setDevTimeCmd.put(String.format("%s DateTime=%d\r\n", "SET OPTIONS", AdmsDateUtil.getDateByDevSn(devSn)));
			JSONObject timeCmdJson = new JSONObject();
			timeCmdJson.put("module", this.module);
			timeCmdJson.put("sn", this.devSn);
			timeCmdJson.put("cmdType", true);
			timeCmdJson.put("commType", this.commType);
			timeCmdJson.put("cmd", setDevTimeCmd);
			admsDevCmdBiz.addCmdList(timeCmdJson);
		} catch (JSONException e) {
			log.error("exception", e);
		}
	}

	/**
	 * Queues a single "INFO" line in the same envelope as sendDevTimeCmd; JSON errors are logged,
	 * not thrown.
	 */
	public void attGetOptionInfo() {
		try {
			JSONArray getOptionInfoCmd = new JSONArray();
			getOptionInfoCmd.put("INFO");
			JSONObject cmdJson = new JSONObject();
			cmdJson.put("module", this.module);
			cmdJson.put("sn", this.devSn);
			cmdJson.put("cmdType", true);
			cmdJson.put("commType", this.commType);
			cmdJson.put("cmd", getOptionInfoCmd);
			admsDevCmdBiz.addCmdList(cmdJson);
		} catch (JSONException e) {
			log.error("exception", e);
		}
	}

	/**
	 * Queues a single "CLEAR DATA" line in the same envelope; JSON errors are logged, not thrown.
	 */
	public void attClearData() {
		try {
			JSONArray clearDataCmd = new JSONArray();
			clearDataCmd.put("CLEAR DATA");
			JSONObject cmdJson = new JSONObject();
			cmdJson.put("module", this.module);
			cmdJson.put("sn", this.devSn);
			cmdJson.put("cmdType", true);
			cmdJson.put("commType", this.commType);
			cmdJson.put("cmd", clearDataCmd);
			admsDevCmdBiz.addCmdList(cmdJson);
		} catch (JSONException e) {
			log.error("exception", e);
		}
	}

	/**
	 * 设置设备参数
	 */
	public void sendDevParam() {
		try {
			JSONArray setDevParamCmd = new JSONArray();
			// Same envelope as sendDevTimeCmd, carrying one SET OPTIONS line for LimitFlow.
			setDevParamCmd.put(String.format("%s LimitFlow=%s\r\n", "SET OPTIONS", "1"));
			JSONObject cmdJson = new JSONObject();
			cmdJson.put("module", this.module);
			cmdJson.put("sn", this.devSn);
			cmdJson.put("cmdType", true);
			cmdJson.put("commType", this.commType);
			cmdJson.put("cmd", setDevParamCmd);
			admsDevCmdBiz.addCmdList(cmdJson);
		} catch (JSONException e) {
			log.error("exception", e);
		}
	}

	// 根据devSn删除设备缓存中的设备立即处理命令
	public void clearDevImmeCmd() {
		// Deletes the whole list without touching haveCmd, which stays unchanged until
		// updateHaveCmd(false) rereads Redis.
		String key = (this.commType == 3 ? "PUSH_IMME_CMD_" : "PULL_IMME_CMD_") + this.devSn;
		redis.del(key);
	}

	// 根据devSn删除设备缓存中的设备命令
	public void clearDevCommonCmd() {
		String key = (this.commType == 3 ? "PUSH_COMMON_CMD_" : "PULL_COMMON_CMD_") + this.devSn;
		redis.del(key);
	}

	/**
	 * 组装要发向设备的命令json
	 * 
	 * @param type
	 * @param table
	 * @param count
	 * @param cmdId
	 * @param packCnt
	 * @param packIdx
	 * @param data
	 * @return
	 */
	public JSONObject assembleSendData(String type, String table, String count, String cmdId, String packCnt, String packIdx,
			String data) throws Exception {
		// Every field is stored as the given string; only sn and commType come from this device.
		JSONObject dataJson = new JSONObject();
		dataJson.put("type", type);
		dataJson.put("table", table);
		dataJson.put("count", count);
		dataJson.put("cmdId", cmdId);
		dataJson.put("packCnt", packCnt);
		dataJson.put("packIdx", packIdx);
		dataJson.put("data", data);
		dataJson.put("sn", this.devSn);
		dataJson.put("commType", this.commType);
		return dataJson;
	}

	/**
	 * Returns null on any JSONException, for example a missing "sensor" key or missing LockCount
	 * or DeviceType. It returns an empty object when LockCount is 0. connect is taken from the
	 * first vararg, or is 1 when none is given.
	 */
	public JSONObject parseDevState(String doorStateStr, short ... connectState) {
		JSONObject doorStateJson = new JSONObject();
		try {
			// Input looks like "sensor=1B\trelay=05\tdoor=01000200". A field without "=" throws
			// ArrayIndexOutOfBoundsException, which is not caught here; an empty value stays "".
			String[] stateArray = doorStateStr.trim().split("\t");
			JSONObject tempDoorStateJson = new JSONObject();
			for (String stateStr : stateArray) {
				String[] staArray = stateStr.trim().split("=", -1);
				tempDoorStateJson.put(staArray[0], staArray[1]);
			}
			int lockCount = devInfoJson.getInt("LockCount");
			String deviceType = this.devInfoJson.getString("DeviceType");
			if (lockCount != 0) {

				String alarm = tempDoorStateJson.has("alarm") ? tempDoorStateJson.getString("alarm") : "";
				// With exalarm appended, 16 bits per lock are read instead of 8. For LockCount 4,
				// that is 16 hex characters and 8 values instead of 8 characters and 4 values.
				if (tempDoorStateJson.has("exalarm")) {
					String exalarm = tempDoorStateJson.getString("exalarm");
					alarm = alarm + exalarm;
					alarm = getNewBinary(alarm, lockCount, 16, true, deviceType);
				} else {
					alarm = getNewBinary(alarm, lockCount, 8, true, deviceType);
				}
				if (tempDoorStateJson.has("door")) {
					// 门状态（每个门使用一个字节）
					String door = getNewBinary(tempDoorStateJson.getString("door"), lockCount, 8, true, deviceType);
					doorStateJson.put("door", door);
				}
				// 输入状态（每个输入点使用2位）
				String sensor = getNewBinary(tempDoorStateJson.getString("sensor"), lockCount, 2, false, deviceType);
				doorStateJson.put("sensor", sensor);

				// 继电器状态 （每个继电器使用1位）
				if (tempDoorStateJson.has("relay")) {
					// relay "05" with LockCount 4 is binary 00000101, read bit by bit from the
					// lowest: "1,0,1,0".
					String relay = getNewBinary(tempDoorStateJson.getString("relay"), lockCount, 1, false, deviceType);
					doorStateJson.put("relay", relay);
				}

				// 设备连接状态
				doorStateJson.put("connect", (connectState.length > 0) ? (int) connectState[0] : 1);
				doorStateJson.put("alarm", alarm);
			} else {
				log.info("devSn = " + this.devSn + "------lockCount=" + lockCount);
			}
		} catch (JSONException e) {
			log.info("---parse push rt state error e=" + e.getMessage());
			return null;
		}

		return doorStateJson;

	}

	/**
	 * Returns "" when lockCount is not positive. For "ele" devices, any lockCount of 10 or more is
	 * treated as 4.
	 */
	public String getNewBinary(String hexStrValue, int lockCount, int bitConvert, boolean reverse, String deviceType) {
		String ret = "";
		if (lockCount > 0) {
			if ("ele".equals(deviceType)) {
				lockCount = lockCount < 10 ? lockCount : 4;
			}
			if (reverse) {
				// 每2位十六进制字符转换为一个十进制值（门状态、报警状态）
				int validLetterLen = bitConvert * lockCount / 4;// 有效字母位数
				// Hex pairs that the input is too short to supply are skipped, so the result can
				// hold fewer than lockCount values.
				for (int i = 0; i < validLetterLen / 2; i++) {
					if (hexStrValue.length() >= (i + 1) * 2) {
						ret += Short.parseShort(hexStrValue.substring(i * 2, (i + 1) * 2), 16) + ",";
					}
				}
			} else {
				// 转为二进制字符串进行处理(输入状态，继电器状态)
				String binStr = hexString2binaryString(hexStrValue);
				int l = binStr.length() / 8;
				int c = 0;
				// Bytes are read from the last one toward the first, and within each byte from the
				// low-order bits up, stopping once lockCount values have been produced.
				for (int i = l; i > 0 && c < lockCount; i--) {
					String s = binStr.substring((i - 1) * 8, i * 8);
					for (int j = s.length() / bitConvert; j > 0; j--) {
						ret += Short.parseShort(s.substring((j - 1) * bitConvert, j * bitConvert), 2) + ",";
						if (++c >= lockCount)
							break;
					}
				}
			}
		}
		return ret.replaceAll(",$", "");
	}

	/**
	 * 将16进制字符串转换成二进制字符串
	 * 
	 * @param hexString
	 * @return
	 */
	public String hexString2binaryString(String hexString) {

		// Each hex digit is padded to 4 bits, so "1B" gives "00011011". A non-hex character throws
		// NumberFormatException.
		if (hexString == null || hexString.length() % 2 != 0)

			return null;

		String bString = "", tmp;

		for (int i = 0; i < hexString.length(); i++) {

			tmp = "0000" + Integer.toBinaryString(Integer.parseInt(hexString.substring(i, i + 1), 16));
			bString += tmp.substring(tmp.length() - 4);

		}

		return bString;

	}

	/**
	 * 转换为二进制状态值（旧方法）
	 * 
	 * @param hexStrValue
	 *            十六进制字符串
	 * @param lockCount
	 *            需要取的数量
	 * @param bitConvert
	 *            需要取的位数
	 * @param reverse
	 *            是否倒转
	 */
	public String getBinary(String hexStrValue, int lockCount, int bitConvert, boolean reverse, String deviceType) {
		if ("ele".equals(deviceType)) {
			lockCount = lockCount < 10 ? lockCount : 4;
		}
		String setValue = "";
		long intValue = 0;
		// In the reverse case, hex pairs are taken from validLetterLen backwards, so "0102"
		// becomes "0201" before it is parsed.
		if (reverse) {
			int validLetterLen = bitConvert * lockCount / 4;// 有效字母位数
			for (int i = 0; i < validLetterLen / 2; i++) {
				setValue += hexStrValue.substring(validLetterLen - ((i + 1) * 2), validLetterLen - i * 2);
			}
			intValue = Long.parseLong(setValue, 16);
		} else {
			intValue = Long.parseLong(hexStrValue, 16);// 16进制转换成十进制
		}
		String ret = "";
		long sum = 0;
		// 获取bitConvert位应该取的值:2的n次方之和
		for (int i = 0; i < bitConvert; i++) {
			// sum is the mask of the low bitConvert bits; for 2 bits it is 1+2=3.
			sum += Math.pow(2, i);
		}
		for (int i = 0; i < lockCount; i++) {
			if ("".equals(ret)) {
				ret += intValue & sum;
			} else {
				// Shift binds tighter than &, so each lock's bits are shifted down before masking.
				// "1B" not reversed, with 2 bits and 4 locks, gives "3,2,1,0", matching
				// getNewBinary.
				ret += "," + (intValue >> (bitConvert * i) & sum);
			}
		}
		return ret;
	}

	public boolean isHaveCmd() {
		return haveCmd;
	}

	/**
	 * Adding sets the flag without reading Redis. Removing recomputes it as true only when the
	 * immediate and common lists together are non-empty.
	 */
	public synchronized boolean updateHaveCmd(boolean isAdd) {
		if (isAdd) {
			haveCmd = true;
		} else {
			String immeCmdkey = "PUSH_IMME_CMD_" + this.devSn;
			String commonCmdKey = "PUSH_COMMON_CMD_" + this.devSn;
			if (3 != this.commType) {
				immeCmdkey = "PULL_IMME_CMD_" + this.devSn;
				commonCmdKey = "PULL_COMMON_CMD_" + this.devSn;
			}
			long immeCmdCount = redis.llenKey(immeCmdkey);
			long commonCmdCount = redis.llenKey(commonCmdKey);
			haveCmd = false;
			if ((immeCmdCount + commonCmdCount) > 0) {
				haveCmd = true;
			}
		}
		return haveCmd;
	}

	/**
	 * 将实时监控数据推送的队列按一定规则分为最多maxQueneCount个队列进行处理
	 */
	public int putDevSntoQueneNameList() {
		// the list is shared by all devices, so its own lock guards the check and the add
		synchronized (queneNameList) {
			// The last bucket is filled up to maxDevCountOfQuene, and a new bucket is opened while
			// there are fewer than maxQueneCount. Once the cap is reached and the last bucket is
			// full, buckets are chosen by totalDevInfoMap.size() % maxQueneCount; with the default
			// 15, a map size of 452 gives bucket 2, which grows past its cap.
			int index = 0;
			List<String> devSnList = null;
			if (queneNameList.size() < maxQueneCount) {
				if (queneNameList.size() > 0 && queneNameList.get(queneNameList.size() - 1).size() < maxDevCountOfQuene) {
					queneNameList.get(queneNameList.size() - 1).add(devSn);
				} else {
					devSnList = Collections.synchronizedList(new ArrayList<String>());
					devSnList.add(devSn);
					queneNameList.add(devSnList);
				}
				index = queneNameList.size() - 1;
			} else {
				if (queneNameList.get(queneNameList.size() - 1).size() < maxDevCountOfQuene) {
					queneNameList.get(queneNameList.size() - 1).add(devSn);
					index = queneNameList.size() - 1;
				} else {
					index = totalDevInfoMap.size() % maxQueneCount;
					queneNameList.get(index).add(devSn);
				}
			}
			return index;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((devSn == null) ? 0 : devSn.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AdmsDevInfo other = (AdmsDevInfo) obj;
		if (devSn == null) {
			if (other.devSn != null)
				return false;
		} else if (!devSn.equals(other.devSn))
			return false;
		return true;
	}

	public JSONObject getDevInfoJson() {
		return devInfoJson;
	}
}
