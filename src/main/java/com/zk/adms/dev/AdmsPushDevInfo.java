/*
 * Represents one push-protocol device in memory and serves its HTTP requests: checking access,
 * handing out queued commands, recording command results, and forwarding uploaded table, account,
 * option, test and verify data to the data router or to redis lists. Connection state lives in the
 * heartbeat and connect fields. It is mirrored into redis under keys prefixed PUSH_DEV_INFO_,
 * ADMS_PUSHDEV_HEARTBEAT_ and DEV_RTMONITOR_STATE_. loadPushDev builds an instance from the redis
 * cache or the database and registers it in totalDevInfoMap. monitorDevConnState starts a
 * background thread that walks the ALL_ADMS_PUSHDEV_SN set and marks devices with an overdue
 * heartbeat as abnormal. Common commands handed out by getCmd stay queued until addCmdReturn sees
 * their result.
 */
package com.zk.adms.dev;

import com.zk.adms.biz.IAdmsDeviceOptionBiz;
import com.zk.adms.biz.impl.AdmsDevBiz;
import com.zk.adms.biz.impl.AdmsDevCmdBiz;
import com.zk.adms.biz.impl.AdmsDeviceOptionBiz;
import com.zk.adms.entity.AdmsDevCmd;
import com.zk.adms.entity.AdmsDevice;
import com.zk.adms.entity.AdmsDeviceOption;
import com.zk.adms.pushsdk.AdmsPushUtil;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.adms.util.AdmsConstUtil;
import com.zk.common.biz.BaseBiz;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.Validator;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Adds heartbeat and token tracking to AdmsDevInfo; request threads and the monitor thread share
 * each instance and coordinate heartbeat changes by locking it.
 */
public class AdmsPushDevInfo extends AdmsDevInfo {
    /**
     * Epoch milliseconds of the last accepted heartbeat; 0 means none is known, so the device
     * counts as overdue at once.
     */
    public long heartbeat                       = 0;
    /**
     * Value a registered device must present in its first cookie; it stays null only if reading
     * the option failed in the constructor.
     */
    public String token                         = null;
    /**
     * When true, the next checkDevValid call answers 406 once; that call clears it.
     */
    public boolean needRegistry                 = false;
    /**
     * Allowed heartbeat gap in milliseconds used by the monitor thread; enableOrDisableDev reads
     * the constant directly instead.
     */
    public int heartbeatDif                     = AdmsConstUtil.PUSHDEV_HEARTBEAT_DIF;

    public AdmsPushDevInfo(String devSnParam, String moduleParam,
            boolean enabledParam, short commTypeParam, long heartbeat,
            JSONObject devOptJson, boolean needInitDevState) {
        super(devSnParam, moduleParam, enabledParam, commTypeParam,
                devOptJson, needInitDevState);
        this.heartbeat = heartbeat;

        try {
            // A missing Token option leaves an empty token, which only an empty cookie value can
            // match.
            this.token = devOptJson.has("Token")
                    ? devOptJson.getString("Token")
                    : "";
        } catch (Exception e) {
            // The device is still built on failure, with token left null, so isRegister can never
            // succeed for it.
            log.error("exception sn=" + devSnParam, e);
        }
    }

    // 增加Push设备到totalDevInfoMap
    public void addPushDev() {
        // Replaces any instance already stored under the same serial number.
        totalDevInfoMap.put(devSn, this);
    }

    @Override
    public boolean delDev() {
        // Memory and redis state are cleared only when the database delete succeeds, so a failed
        // delete leaves the device fully usable.
        boolean ret = ((AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz"))
                .delDev(devSn);

        if (ret) {
            clearDevImmeCmd();
            clearDevCommonCmd();
            clearDevOperateState();
            clearRTMonitorState();
            clearAttDevMonitor();

            // 清除Push设备的注册信息
            redis.del("PUSH_DEV_INFO_" + devSn);
            // 清除Push设备的心跳信息
            redis.del("ADMS_PUSHDEV_HEARTBEAT_" + devSn);
            // 清除Push设备所有设备的列表中该设备
            redis.srem("ALL_ADMS_PUSHDEV_SN", devSn);

            totalDevInfoMap.remove(devSn);

            // For access devices the realtime log queue name ends in _<index>; a name ending in _3
            // selects queneNameList entry 3, and the serial number is removed from it.
            if (module.equals("acc")) {
                int queneIndex = Integer.parseInt(rtLogQueneName.substring(
                        rtLogQueneName.lastIndexOf("_") + 1,
                        rtLogQueneName.length()));
                queneNameList.get(queneIndex).remove(devSn);
            }
        }

        return ret;
    }

    private void clearAttDevMonitor() {
        if (redis.getFromHash("ATT_DEV_MONITOR", devSn) != null) {
            redis.delFromHash("ATT_DEV_MONITOR", devSn);
        }
    }

    // 禁止或使能设备，enabledPar为true：使能设备；enabledPar为false：禁止设备
    @Override
    public boolean enableOrDisableDev(boolean enabledPar) throws Exception {
        // The connection state is set before the database call and is not rolled back if that call
        // fails.
        if (enabledPar) {// 如果设备被使能
            // 如果心跳时间超过设备心跳允许间隔，则设置连接状态为0
            if (System.currentTimeMillis() - heartbeat > AdmsConstUtil.PUSHDEV_HEARTBEAT_DIF) {
                updateDevConnState(0);
            } else {
                updateDevConnState(1);
            }
        } else {// 如果设备被禁止
            updateDevConnState(2);
        }

        String key = "PUSH_DEV_INFO_" + devSn;
        // The cached JSON flag is updated only when the cache entry exists; otherwise loadPushDev
        // later rebuilds it from the database.
        if (redis.exists(key)) {
            JSONObject optJson = redis.getJson(key);
            optJson.put("enabled", enabledPar);
            redis.setJson(key, optJson);
        }

        boolean ret = ((AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz"))
                .enableOrDisableDev(enabledPar, devSn);
        if (ret) {// 如果操作成功
            // The field changes only after the database update succeeds.
            this.enabled = enabledPar;
        }

        return ret;
    }

    @Override
    public boolean modDevOption(JSONArray options) throws Exception {
        // The admsDevBiz call receives devInfoJson, and after success that same object overwrites
        // the redis cache entry, if one exists.
        boolean ret = ((AdmsDevBiz) ApplicationContextUtil.getContext().getBean("admsDevBiz"))
                .modDevOption(options, devInfoJson, devSn);
        if (ret) {
            String key = "PUSH_DEV_INFO_" + devSn;
            if (redis.exists(key)) {
                redis.setJson(key, devInfoJson);
            }
        }
        return ret;
    }

    /**
     * Returning false keeps push devices out of the immediate-device queue; their immediate
     * commands are read from PUSH_IMME_CMD_ lists in getCmd.
     */
    @Override
    public boolean addDevSnToImmeDevSnQueue() {
        // PushDevice没有立即命令的处理
        return false;
    }

    // 更新连接状态，连接状态有：连接异常、连接正常、连接禁止，如果状态变化，则更新到redis
    public synchronized void updateDevConnState(int curConnState) {
        // States are 1 normal, 0 abnormal and 2 disabled, recorded for actionName as operate
        // states "0", "-1001" and "-1002". The method is synchronized because the monitor thread
        // locks the same instance while it reads and changes heartbeat.
        try {
            if (1 == curConnState) {
               long currentTime = System.currentTimeMillis();
               // The heartbeat is refreshed and written to redis only after at least half the
               // allowed gap has passed, which limits redis writes. For example, with a gap of
               // 60000 ms, a request 20000 ms after the last heartbeat changes nothing, while one
               // 30000 ms after stores the current time.
               if (currentTime - heartbeat >= (AdmsConstUtil.PUSHDEV_HEARTBEAT_DIF / 2)) {
                  heartbeat = currentTime;
                  redis.set("ADMS_PUSHDEV_HEARTBEAT_" + devSn,
                        String.valueOf(heartbeat));
               }
                updateDevOperateState(actionName, "0");
            } else if (0 == curConnState) {
                updateDevOperateState(actionName, "-1001");
            } else if (2 == curConnState) {
                updateDevOperateState(actionName, "-1002");
            }

            // The realtime monitor entry changes only on a state change and only if it already
            // exists; its connect value is replaced.
            if (connect != curConnState) {
                connect = (short) curConnState;
                // 状态改变了，更新到redis
                JSONObject oldDoorStateJson = redis.getJson("DEV_RTMONITOR_STATE_"
                        + devSn);
                if (oldDoorStateJson != null) {
                    updateDevRTMonitorState(oldDoorStateJson.put("connect",
                            curConnState));
                }
            }
        } catch (Exception e) {
            log.error("exception", e);
        }
    }

    // 获取设备是否被允许操作，如果设备未注册、被禁止或者未被使能，都不允许操作
    public String checkDevValid(HttpServletRequest request,boolean checkToken) {
        // Returns 403 when disabled, 406 when re-registration is needed or the token check fails,
        // and OK otherwise. The checks run in that order, so a disabled device does not consume
        // needRegistry.
        String retInfo = "OK";

        if (!this.enabled) {// 如果设备被禁止或者未被使能，不允许访问
            retInfo = "403";
            log.info("----------------PushDevice_" + devSn + " is disabled...");

        } else if (needRegistry) {// 如果设备需要重新获取通信参数
            retInfo = "406";
            // Cleared at once, so only one request is told to fetch its communication parameters
            // again.
            needRegistry = false;
            log.info("----------------PushDevice_" + devSn
                    + " is re-get comm param...");

        } else { // 未处于禁止状态
        	 // att和pos设备不校验token
        	 if("att".equals(module)||"pos".equals(module)){
        		checkToken = false;
        	 }
        	// A failed token check sets the GET_RT_LOG operate state to -8 and leaves the
        	// connection state unchanged.
        	if (checkToken && !isRegister(request)) {
                retInfo = "406";
                updateDevOperateState("GET_RT_LOG", "-8");
                log.info("PushDev_" + devSn + " not registered...");
            } else {// 如果设备已注册
                
                // A valid request counts as a heartbeat: the connection becomes normal and the
                // stored heartbeat time may be refreshed.
                updateDevConnState(1);
                updateDevOperateState("GET_RT_LOG", "0");
            }
        }
        
        return retInfo;
    }

    /**
     * Compares only the first cookie's value with token; a request without cookies is never
     * registered.
     */
    public Boolean isRegister(HttpServletRequest request) {
        boolean isReg = false;

        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            String cookiesToken = cookies[0].getValue();
            if (cookiesToken.equals(token)) {
                isReg = true;
            }
        }

        return isReg;
    }

    // 获取PushDevice待下发的命令
    @Override
    public boolean getCmd(StringBuffer buffer) {
        // Immediate commands take priority: if any are pending, only they are sent and common
        // commands wait for a later call. The result is true only when the packet was built from
        // immediate commands.
        List<String> cmdList = new ArrayList<String>();
        boolean isImme = false;
        int maxSendCmdCount = 500;
        int maxPackageSize = 40;// 下发命令最大不能超过40K bytes
        int cmdCount = 0;
        if (isHaveCmd()) {
            try {
                // The immediate list holds keys; each key is both the redis key of the command
                // text and the database id of its AdmsDevCmd.
                List<String> cmdListKey = redis.lrange("PUSH_IMME_CMD_"
                        + devSn);
                String cmd = null;
                if (Validator.isNotNull(cmdListKey)) {
                    for (String cmdKey : cmdListKey) {
                        cmd = redis.get(cmdKey);
                        if (null != cmd) {
                            cmdList.add(cmd);
                            // Command text is colon-separated, with the id second and the command
                            // head third; for example, C:15:DATA gives the action name DATA.
                            updateDevOperateState(cmd.split(":")[2],
                                    "0");
                        } else {
                            // A key whose command text is gone is dropped from the list, and its
                            // database record gets return value -1009 with the current time as
                            // return time.
                            redis.lrem("PUSH_IMME_CMD_" + devSn, 1, cmdKey);
                            IBaseBiz baseBiz = (BaseBiz) ApplicationContextUtil.getContext()
                                    .getBean("baseBiz");
                            AdmsDevCmd devCmd = (AdmsDevCmd) baseBiz.get(
                                    AdmsDevCmd.class, Integer.parseInt(cmdKey));
                            if (devCmd != null) {
                                devCmd.setReturnValue(-1009);
                                devCmd.setReturnTime(new Timestamp(new Date()
                                        .getTime()));
                                baseBiz.update(devCmd);
                            }
                        }
                    }
                }

                if (cmdList.size() > 0) {
                    updateDevOperateState(null, null);
                    isImme = true;
                } else {
                    // Without immediate commands, entries 0 to 10 of the common list are read but
                    // not removed; addCmdReturn removes each one when the device reports its
                    // result.
                    cmdList = redis.lrange("PUSH_COMMON_CMD_" + devSn, 0,
                            10);
                }

                if ((Validator.isNotNull(cmdList))) {
                    int size = 0;
                    for (String devCmd : cmdList) {
                        // Only the first command in the packet sets an operate state here.
                        if (cmdCount == 0) {
                            updateDevOperateState(devCmd.split(":")[2],
                                    "0");
                        }

                        buffer.append(devCmd).append("\r\n");
                        if (isImme) {
                            // an immediate command leaves its list once it is in the packet
                            redis.lrem("PUSH_IMME_CMD_" + devSn, 1, devCmd.split(":")[1]);
                            redis.del(devCmd.split(":")[1]);
                        }
                        // The count is recomputed from the whole buffer, including anything it
                        // held before the call.
                        cmdCount = buffer.toString().split("\r\n").length;
                        // Size is in whole kilo-characters; 41000 characters give 40, which
                        // reaches the limit and ends the packet.
                        size = buffer.length() / 1024;

                        // A command that trips a limit is already appended. Reboot, check and
                        // clear-data commands always end the packet, so they are the last command
                        // in it.
                        if (cmdCount >= maxSendCmdCount
                                || size >= maxPackageSize
                                || devCmd.contains("REBOOT")
                                || devCmd.contains("CHECK")
                                || devCmd.contains("CLEAR DATA")) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                log.error("getCmd() error", e);
            }

            // Cleared even when an exception cut the packet short, so the next call returns
            // nothing until the flag is set again.
            updateHaveCmd(false);
        }
        
        return isImme;
    }

    // 添加命令的返回结果到队列中
    public boolean addCmdReturn(String cmdReturn, String devSN) {
        try {
            String retCmdId = "";
            String retValueStr = "";
            String returnCmdHead = "";

            // Each line starting with ID= carries one result; for example, ID=12&Return=0&CMD=DATA
            // gives id 12, value 0 and head DATA.
            String[] cmdReturnLine = cmdReturn.trim().split("\n");

            if (cmdReturn.contains("&CMD=INFO")
                    || cmdReturn.contains("&CMD=VERIFY")) {
                if (cmdReturn.contains("&CMD=INFO")) {
                    log.info(cmdReturn);
                    Map<String, String> attDevOptions = AdmsPushUtil
                            .getAttOptions(cmdReturnLine);
                    // A failed option update is the only path that returns false; every other
                    // path, including a caught exception, returns true.
                    if (!this.updateAttDeviceOptons(attDevOptions)) {
                        return false;
                    }
                } else if (cmdReturn.contains("&CMD=VERIFY")) {
                    Map<String, String> attDevOptions = AdmsPushUtil
                            .getAttVerify(cmdReturnLine);
                    String content="StartTime="+attDevOptions.get("StartTime")+"&EndTime="+attDevOptions.get("EndTime")+
                    		"&AttlogSum="+attDevOptions.get("AttlogSum");
                    // A field missing from the parsed map is stored as the text null within the
                    // summary string.
                    redis.set(AdmsConstUtil.ATT_LOG_VERIFY_SUM + devSN, content);
                    //缓存70秒后过期
                    redis.expire(AdmsConstUtil.ATT_LOG_VERIFY_SUM + devSN, 70);
                }
            }

            for (String lineData : cmdReturnLine) {
                if (lineData.startsWith("ID=")) {
                    String[] tempDatas = lineData.trim().split("&");
                    retCmdId = tempDatas[0].trim().split("=")[1];
                    // A result line with fewer than two &-separated parts, or a part without =,
                    // throws; the outer catch then skips the remaining lines.
                    retValueStr = tempDatas[1].trim().split("=")[1];

                    if (tempDatas.length > 2) {
                        String[] cmdStr = tempDatas[2].trim().split("=");
                        if (cmdStr.length > 1) {
                            returnCmdHead = cmdStr[1];
                        }
                    }

                    int cmdId = Integer.parseInt(retCmdId);
                    int retValue = Integer.parseInt(retValueStr);

                    // Every parsed result, including id 0, is queued for AdmsDevCmdBiz; a rejected
                    // add is only logged.
                    if (!AdmsDevCmdBiz.cmdRetQueue.add(cmdId + ":" + retValue)) {
                        log.info("---------------PushDev_" + devSn
                                + " save the cmd result failed! cmdId=" + cmdId
                                + ", retVaule: " + retValue);
                    }

                    if (cmdId == 0) {
                        continue;
                    }

                    // For modules other than att and pos, a negative result only records the error
                    // code as operate state; the common command stays queued, so getCmd sends it
                    // again.
                    if ((retValue < 0) && !"att".equals(module)&&!"pos".equals(module)) {
                        updateDevOperateState(returnCmdHead, retValue + "");
                        continue;
                    }

                    List<String> commonCmds = redis.lrange(
                            "PUSH_COMMON_CMD_" + devSn, 0, 10);
                    if (Validator.isNotNull(commonCmds)) {
                        for (String cmd : commonCmds) {
                            // Only the first common command containing C:<id>: is removed; id 12
                            // matches C:12:DATA but not C:123:DATA.
                            if (cmd.contains("C:" + retCmdId + ":")) {
                                redis.lrem("PUSH_COMMON_CMD_" + devSn, 1, cmd);
                                break;
                            }
                        }
                    }
                }
            }

            updateDevOperateState(null, null);

        } catch (Exception e) {
            log.error("DevCmdbiz.java addCmdReturn() error", e);
        }

        return true;
    }

    public boolean updateAttDeviceOptons(Map<String, String> attDevOptions)
            throws JSONException {
        // This local variable shadows the field. Each option is put into the JSON returned by
        // getDevInfoJson before the cache is written under PUSH_DEV_INFO_ and the options are sent
        // with sendDevOpt.
        JSONObject devInfoJson = getDevInfoJson();
        for (String key : attDevOptions.keySet()) {
            devInfoJson.put(key, attDevOptions.get(key));
        }

        redis.setJson("PUSH_DEV_INFO_" + devSn, getDevInfoJson());
        // 发送设备参数
        JSONObject jsonObject = new AdmsDataRouter()
                .sendDevOpt(getDevInfoJson());
        // True only when the router answers with the retValue success.
        return "success".equals(jsonObject.get("retValue"));
    }

    public String dealDevQueryData(HttpServletRequest request) throws Exception {
        // SN=...&type=tabledata&datafmt=1&tablename=user&count=0&GMT=0&cmdid=-1&packcnt=1&packidx=1
        // 说明：count 表示接收数据的数量。datafmt=3 表示数据格式为新账户信息格式
        String table = request.getParameter("tablename");
        String count = request.getParameter("count");
        String data = new AdmsPushUtil().getStreamData(request);

        // Counts CRLF-separated records in the body; an empty body counts as 0, and a\r\nb counts
        // as 2.
        int actualCount = "".equals(data) ? 0 : data.split("\r\n").length;
        String type = request.getParameter("type");
        String retInfo = "OK";
        // Table data answers tablename=count with the count the device sent, even when the record
        // count differs and nothing is forwarded.
        if ("tabledata".equals(type)) {
            retInfo = table + "=" + count;
            String datafmt = request.getParameter("datafmt");
            if (Validator.isNotNull(datafmt) && Integer.parseInt(datafmt) == 3) {
                String sn = request.getParameter("SN");
                String cmdId = request.getParameter("cmdid");
                JSONObject transactionJson = new JSONObject();
                transactionJson.put("filecount", "1");
                transactionJson.put("rowcount", count);
                transactionJson.put("fileseq", "1");
                transactionJson.put("type", type);
                transactionJson.put("table", table);
                transactionJson.put("sn", sn);
                transactionJson.put("count", count);
                // The account format keeps the second NUL-separated part of the body as data,
                // overwriting the variable as well.
                transactionJson.put("data", data = data.split("\0")[1]);
                transactionJson.put("cmdId", cmdId);
                transactionJson.put("accountCmdType", 1);
                // Pushed to the head of the per-command list ACCOUNT_DATA_<MODULE>_<sn>_<cmdid>;
                // dealDevAccountData appends to the tail of the same list.
                redis.lpush("ACCOUNT_DATA_" + module.toUpperCase() + "_" + sn
                        + "_" + cmdId, transactionJson.toString());
            } else {
                // Only a body whose record count matches count is queued to QUERY_DATA_<MODULE>;
                // if that push fails, the reply becomes tablename=0.
                if (actualCount == Integer.parseInt(count)) {
                    JSONObject dataJson = assembleSendData(type, table, count,
                            request.getParameter("cmdid"),
                            request.getParameter("packcnt"),
                            request.getParameter("packidx"), data);
                    if (!redis.rpush("QUERY_DATA_" + module.toUpperCase(),
                            dataJson.toString())) {
                        retInfo = table + "=0";
                        log.info("----------------pushDev:" + devSn
                                + " rpush queryData_" + table
                                + " to Redis failed!");
                    }

                }
            }

        } else if ("options".equals(type) || "count".equals(type)) {
            JSONObject optJson = new JSONObject();
            // The body is a comma-separated list of key=value pairs; pairs that do not split into
            // exactly two parts are dropped, so a=1,b,c=2=3 keeps only a. An empty body answers
            // 406 and nothing is forwarded.
            if (!"".equals(data.trim())) {
                String[] optArray = data.trim().split(",");
                String[] optionArray = null;
                for (String opt : optArray) {
                    optionArray = opt.trim().split("=");
                    if (optionArray.length == 2) {
                        optJson.put(optionArray[0], optionArray[1]);
                    }
                }
                JSONObject dataJson = assembleSendData(type, table, count,
                        request.getParameter("cmdid"),
                        request.getParameter("packcnt"),
                        request.getParameter("packidx"), optJson.toString());
                if (!(new AdmsDataRouter()).sendAutoTableData(module, dataJson)) {
                    retInfo = "406";
                    log.info("----------------pushDev:" + devSn + " send table_"
                            + table + "_" + type + " data failed!");
                }
            } else {
                retInfo = "406";
            }
        } else if ("vmtable".equals(type)) {
            // Virtual table data is forwarded whatever its record count.
            JSONObject dataJson = assembleSendData(type, table, count,
                    request.getParameter("cmdid"),
                    request.getParameter("packcnt"),
                    request.getParameter("packidx"), data);
            retInfo = table + "=" + count;
            if (!new AdmsDataRouter().sendAutoTableData(module, dataJson)) {
                retInfo = "406";
                log.info("----------------pushDev:" + devSn + " send table_"
                        + table + "_" + type + " data failed!");
            }
        }
        // Any other type answers OK and does not forward the body.
        return retInfo;
    }

    /**
     * Stores the account upload description (file and row count) for one day. dealDevAccountData
     * refuses uploads without it, so the description must arrive before the data.
     */
    public String dealDevAccountDesc(HttpServletRequest request)
            throws Exception {
        String cmdid = request.getParameter("cmdid");
        String desc = request.getParameter("desc");
        String sn = request.getParameter("SN");
        log.info("sn=" + sn + ",cmdid=" + cmdid + ",desc=" + desc);
        String data = new AdmsPushUtil().getStreamData(request);
        log.info("account upload data:\r\n" + data);
        String[] dataArray = data.split("\r\n");
        // Each CRLF line is split at = into the map; only filecount and rowcount are used.
        Map<String, String> dataMap = AdmsPushUtil.strArrayToMap(dataArray, "=");
        JSONObject accountDescJson = new JSONObject();
        accountDescJson.put("filecount", dataMap.get("filecount"));
        accountDescJson.put("rowcount", dataMap.get("rowcount"));
        accountDescJson.put("sn", sn);
        redis.set("ACCOUNT_DATA_DESC_" + module.toUpperCase() + "_" + sn + "_"
                + cmdid, accountDescJson.toString());
        redis.expire("ACCOUNT_DATA_DESC_" + module.toUpperCase() + "_" + sn
                + "_" + cmdid, 86400);
        return "OK";
    }

    /**
     * An upload without a stored description for the same module, serial number and cmdid is
     * refused with 406.
     */
    public String dealDevAccountData(HttpServletRequest request)
            throws Exception {
        String sn = request.getParameter("SN");
        String cmdid = request.getParameter("cmdid");

        String accountJsonStr = redis.get("ACCOUNT_DATA_DESC_"
                + module.toUpperCase() + "_" + sn + "_" + cmdid);
        if (Validator.isNull(accountJsonStr)) {
            return "406";
        }
        JSONObject accountDescJson = new JSONObject(accountJsonStr);
        String data = AdmsPushUtil.getStreamAccountData(request);

        JSONObject transactionJson = new JSONObject();
        transactionJson.put("filecount", accountDescJson.get("filecount"));
        transactionJson.put("rowcount", accountDescJson.get("rowcount"));
        transactionJson.put("type", "tabledata");
        transactionJson.put("table", request.getParameter("table"));
        transactionJson.put("sn", sn);
        transactionJson.put("count", request.getParameter("count"));
        transactionJson.put("data", data);
        transactionJson.put("cmdId", cmdid);
        transactionJson.put("fileseq", request.getParameter("fileseq"));
        transactionJson.put("accountCmdType", 2);
        // Appended at the tail of a list kept for 12 hours; the datafmt 3 path of dealDevQueryData
        // writes to the same list.
        redis.rpush(
                "ACCOUNT_DATA_" + module.toUpperCase() + "_" + sn + "_"
                        + cmdid, transactionJson.toString());
        redis.expire("ACCOUNT_DATA_" + module.toUpperCase() + "_" + sn + "_"
                + cmdid, 43200);
        return "OK";
    }

    /**
     * Unlike dealDevQueryData, the reply reports the number of records actually received; five
     * lines with a count of 6 answer tablename=5 and nothing is forwarded.
     */
    public String dealDevTableData(HttpServletRequest request) throws Exception {
        String table = request.getParameter("tablename");
        String count = request.getParameter("count");
        String data = new AdmsPushUtil().getStreamData(request);
        AdmsDataRouter router = new AdmsDataRouter();
        int actualCount = "".equals(data) ? 0 : data.split("\r\n").length;
        String retInfo = table + "=" + actualCount;
        if (actualCount == Integer.parseInt(count)) {
            // Uses command id -1 and packet 1 of 1.
            JSONObject dataJson = assembleSendData("tabledata", table, count,
                    "-1", "1", "1", data);
            if (!router.sendAutoTableData(module, dataJson)) {
                // A forwarding failure reports zero records received.
                retInfo = table + "=0";
                log.info("----------------pushDev:" + devSn + " send table_"
                        + table + " data failed!");
            }
        }
        return retInfo;
    }

    public String dealDevTestData(HttpServletRequest request) throws Exception {
        String data = new AdmsPushUtil().getStreamData(request);
        JSONObject dataJson = new JSONObject();
        dataJson.put("data", data);
        dataJson.put("sn", this.devSn);
        AdmsDataRouter router = new AdmsDataRouter();
        if (!router.sendWgTestData(module, dataJson)) {
            log.info("----------------pushDev:" + devSn
                    + " send  sendWgTestData " + data + " data failed!");
        }
        // The body is echoed as the response whether or not forwarding succeeded.
        return data;
    }

    public String dealVerifyEvent(HttpServletRequest request) throws Exception {
        String authType=request.getParameter("AuthType");
        String data = new AdmsPushUtil().getStreamData(request);
        // The auth type fills the type slot and the literal AuthType fills the table slot, with
        // count 1, command id -1 and packet 1 of 1.
        JSONObject dataJson = assembleSendData(authType, "AuthType", "1",
                "-1", "1", "1", data);
        JSONObject resultJson = (new AdmsDataRouter()).sendVerifyEvent(module,
                dataJson);
        // The reply is the router's retValue; if that key is missing, getString throws to the
        // caller.
        return resultJson.getString("retValue");
    }

    // 加载Push设备：优先从redis读取设备信息，否则从数据库读取并写入redis
    public static AdmsPushDevInfo loadPushDev(String sn, boolean needInitState, long... currentTime) {
        AdmsPushDevInfo pushDev = null;
        Logger logger = Logger.getLogger(AdmsPushDevInfo.class);
        try {
            long heartbeat = 0;
            // Passing any currentTime argument uses the present moment as heartbeat, and the
            // passed value itself is not read. Otherwise the heartbeat stored in redis is used, or
            // 0 if none exists.
            if (currentTime.length>0) {
               heartbeat = System.currentTimeMillis();
            }else {
               String temp = redis.get("ADMS_PUSHDEV_HEARTBEAT_" + sn);
               heartbeat = (null != temp ? Long.valueOf(temp) : 0);
            }
            String key = "PUSH_DEV_INFO_" + sn;
            // The cached path fixes commType to 3 and takes the module and the enabled flag from
            // the cached DeviceType and enabled entries.
            if (redis.exists(key)) {
                JSONObject optJson = redis.getJson(key);
                pushDev = new AdmsPushDevInfo(sn, optJson.getString("DeviceType"), optJson
                        .getBoolean("enabled"), (short) 3, heartbeat, optJson,
                        needInitState);
                pushDev.addPushDev();
            } else {
                IAdmsDeviceOptionBiz admsDeviceOptionBiz = (AdmsDeviceOptionBiz) ApplicationContextUtil.getContext()
                        .getBean("admsDeviceOptionBiz");
                IBaseBiz baseBiz = (BaseBiz) ApplicationContextUtil.getContext().getBean("baseBiz");
                // Only a device with this serial number and commType 3 is loaded; if none exists,
                // null is returned and nothing is cached.
                AdmsDevice dev = (AdmsDevice) baseBiz.get(AdmsDevice.class, "sn", "commType", new Object[]{sn,
                    (short) 3});
                if (dev != null) {
                    JSONObject devOptJson = new JSONObject();
                    List<AdmsDeviceOption> devOptList = admsDeviceOptionBiz.getOptionsByTypeAndId(
                            AdmsDevBiz.DEV_OPTION_TYPE, dev.getId());
                    for (AdmsDeviceOption devOpt : devOptList) {
                        devOptJson.put(devOpt.getName(), devOpt.getValue());
                    }
                    pushDev = new AdmsPushDevInfo(dev.getSn(), dev.getModule(), dev.getEnabled(), dev
                            .getCommType(), heartbeat, devOptJson, needInitState);
                    pushDev.addPushDev();

                    // DeviceType and enabled are added before caching so the cached path can
                    // rebuild the device later.
                    devOptJson.put("DeviceType", dev.getModule());
                    devOptJson.put("enabled", dev.getEnabled());
                    redis.setJson(key, devOptJson);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and yields null, which the monitor treats as a device that no
            // longer exists.
            logger.error("exception", e);
        }
        return pushDev;
    }

    /**
     * Starts one monitor thread. It waits 180 seconds, then repeatedly checks each serial number
     * in ALL_ADMS_PUSHDEV_SN, sleeping CHECK_PUSHDEV_STATE_INTERVAL between rounds.
     */
    public static void monitorDevConnState() {
        new Thread("AdmsDeviceMonitorThread") {
            @Override
            public void run() {
                Logger logger = Logger.getLogger(AdmsPushDevInfo.class);
                try {
                    Thread.sleep(180000L);
                    AdmsPushDevInfo pushDev = null;
                    AdmsDevInfo dev = null;
                    Set<String> devSnSet = null;
                    while (true) {
                        devSnSet = redis.smembers("ALL_ADMS_PUSHDEV_SN");
                        for (String devSn : devSnSet) {
                            pushDev = null;
                            // Unknown serial numbers are loaded without initial state. A known
                            // device whose commType is not 3 leaves pushDev null, so its serial
                            // number is removed from the set below.
                            dev = totalDevInfoMap.get(devSn);
                            if (dev == null) {
                                pushDev = loadPushDev(devSn, false);
                            }else if(dev.commType == 3){
                               pushDev = (AdmsPushDevInfo) dev;
                            }

                            if (pushDev != null) {
                                // the request threads update the heartbeat under the same lock
                                synchronized (pushDev) {
                                    // A disabled device is marked disabled again each round, which
                                    // refreshes its -1002 operate state.
                                    if (2 == pushDev.connect) {
                                        pushDev.updateDevConnState(2);
                                    } else if (System.currentTimeMillis() - pushDev.heartbeat > pushDev.heartbeatDif) {
                                        // A stale local heartbeat is first replaced by the value
                                        // in redis, where updateDevConnState stores refreshed
                                        // heartbeats; the device is marked abnormal only if that
                                        // value is also older than the gap.
                                        String temp = redis.get("ADMS_PUSHDEV_HEARTBEAT_" + devSn);
                                        pushDev.heartbeat = (null != temp ? Long.valueOf(temp) : 0);
                                        if (System.currentTimeMillis() - pushDev.heartbeat > pushDev.heartbeatDif) {
                                            pushDev.updateDevConnState(0);
                                        } else {
                                            pushDev.updateDevConnState(1);
                                        }
                                    } else if (System.currentTimeMillis() - pushDev.heartbeat < 0) {
                                        // 心跳时间超前于当前时间，重置为当前时间
                                        pushDev.heartbeat = System.currentTimeMillis();
                                        // A heartbeat later than the present would never count as
                                        // overdue, so it is reset to now in memory and in redis.
                                        redis.set("ADMS_PUSHDEV_HEARTBEAT_" + devSn, pushDev.heartbeat + "");
                                    }
                                }
                            } else {
                                // 当前PushDevice已经不存在了！删除ALL_ADMS_PUSHDEV_SN中的sn
                                redis.srem("ALL_ADMS_PUSHDEV_SN", devSn);
                            }
                        }
                        Thread.sleep(AdmsConstUtil.CHECK_PUSHDEV_STATE_INTERVAL);
                    }
                } catch (InterruptedException e) {
                    // interrupted: the monitor ends
                } catch (Exception e) {
                    logger.error("exception", e);
                    // a new thread takes over, so the stack does not grow with each failure
                    monitorDevConnState();
                }
            }
        }.start();
    }
}
