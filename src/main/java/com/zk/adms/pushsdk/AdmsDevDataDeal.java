/*
 * Takes HTTP push requests from devices and turns them into Redis queue entries, device state
 * updates and plain-text replies. Most handlers follow one pattern: pushUtil.checkDevValid returns
 * a list whose first element is a status string and, when that status is "OK", whose second
 * element is the AdmsPushDevInfo. The handler then hands the request to that device object and
 * writes the resulting string to the response, or "406" if anything throws. dealAttData and
 * dealPosData instead branch on HTTP method, URL fragment and the "table" parameter; they register
 * devices and append uploaded records to per-serial Redis lists keyed by prefix plus serial.
 * Instances hold a Redis handle and an AdmsPushUtil that every handler shares.
 */
package com.zk.adms.pushsdk;

import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.adms.router.AdmsDataRouter;
import com.zk.common.util.PrintUtil;
import com.zk.common.util.Redis;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class AdmsDevDataDeal {
	private final Logger log = Logger.getLogger(AdmsDevDataDeal.class);
	/**
	 * One Redis handle per instance, used for every queue and hash below; dealAttData also calls
	 * Redis.getInstance() directly for the ADMS_ATT_DEVICES hash.
	 */
	private Redis redis = Redis.getInstance();
	private AdmsPushUtil pushUtil = new AdmsPushUtil();
	/**
	 * Written only by attRequestCmd; every other method declares a local devSn of its own.
	 */
	private String devSn;
	private AdmsPushDevInfo pushDev = null;

	/**
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String dealRTLog(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String retInfo = null;
		try {
			// Index 0 is the status string that is echoed to the device; index 1 is read only
			// after that status equals "OK".
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo) checkInfo.get(1);
				String data = pushUtil.getStreamData(request);
				// The raw body goes to the router, and the outcome is stored under the
				// "GET_RT_LOG" action as "0" on success or "-1007" on failure. The device's reply
				// stays "OK" either way.
				boolean retValue = new AdmsDataRouter().sendRTLog(pushDev, data);
				String opState = "-1007";
				if (retValue) {
					opState = "0";
				}
				pushDev.updateDevOperateState("GET_RT_LOG", opState);
			}

		} catch (Exception e) {
			log.error("dealRTLog  error", e);
			retInfo = "406";
		}
		// Written whatever the status is, so a device that fails validation receives the status
		// text itself. The method returns null because the reply has already been written.
		response.getWriter().write(retInfo);
		return null;

	}

	/**
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String dealRTState(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String retInfo = null;
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo) checkInfo.get(1);
				String stateData = pushUtil.getStreamData(request);
				JSONObject doorStateJson = pushDev.parseDevState(stateData);
				// An empty parse result means there is no state to store, so the monitor update is
				// skipped but the device still gets "OK".
				if (doorStateJson.length() > 0) {
					pushDev.updateDevRTMonitorState(doorStateJson);
				}
			}

		} catch (Exception e) {
			log.error("dealRTState  error", e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
		return null;

	}

	/**
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String dealOptions(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String retInfo = null;
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo) checkInfo.get(1);
				String optData = pushUtil.getStreamData(request);
				JSONObject optJson = new JSONObject();

				log.info("---------PushDevice_" + pushDev.devSn + " send options...data=:" + optData);
				// Wraps the body as {serial: body} and appends it to one shared list,
				// "DEV_OPTION_", with no serial suffix. A consumer must therefore tell devices
				// apart by the JSON key.
				optJson.put(pushDev.devSn, optData);
				redis.rpush("DEV_OPTION_", optJson.toString());

			}

		} catch (Exception e) {
			log.error("Exception  error", e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
		return null;

	}

	/**
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String dealVerifyEvent(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.addHeader("Content-Type", "text/plain");
		String devSn = request.getParameter("SN");
		String retInfo = "404";
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo) checkInfo.get(1);
				// The device object's own reply replaces "OK"; an exception anywhere replaces it
				// with "406".
				retInfo = pushDev.dealVerifyEvent(request);

			}

		} catch (Exception e) {
			log.error("exception", e);
			retInfo = "406";
		}
		log.debug("---------PushDevice_" + devSn + " retCmd=" + retInfo);
		response.getWriter().write(retInfo);

		return null;
	}

	/**
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String dealQuerydata(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String retInfo = request.getParameter("tablename") + "=0";
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo) checkInfo.get(1);
				// On success the reply is whatever dealDevQueryData returns; otherwise it is the
				// validation status or "406".
				retInfo = pushDev.dealDevQueryData(request);

			}

		} catch (Exception e) {
			log.error("dealQuerydata  error", e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
		return null;
	}

	/**
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String dealTableData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String retInfo = request.getParameter("tablename") + "=0";
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo) checkInfo.get(1);
				// Same flow as dealQuerydata, delegating to dealDevTableData.
				retInfo = pushDev.dealDevTableData(request);

			}

		} catch (Exception e) {
			log.error("Exception  error", e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
		return null;

	}

	/**
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String dealTestData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String retInfo = request.getParameter("tablename") + "=0";
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo) checkInfo.get(1);
				// Same flow as dealQuerydata, delegating to dealDevTestData.
				retInfo = pushDev.dealDevTestData(request);

			}

		} catch (Exception e) {
			log.error("Exception  error", e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
		return null;

	}

	/**
	 * att 数据交互
	 *
	 * @param request
	 * @param response
	 * @param isRegiste
	 * @return
	 */
	public boolean dealAttData(HttpServletRequest request, HttpServletResponse response, boolean isRegiste) {
		// The return value tells the caller whether the request was handled as an att device. The
		// registration branch forces it to true even when registration fails.
		boolean isAtt = false;
		try {
			String devSn = request.getParameter("SN");
			String method = request.getMethod();
			String requestUrl = request.getRequestURL().toString();
			//从redis获取设备连接信息
			String devOptionJson = Redis.getInstance().getFromHash("ADMS_ATT_DEVICES", devSn);
			//判断设备信息是否存在
			if (StringUtils.isNotEmpty(devOptionJson)) {
				// A cached entry in the ADMS_ATT_DEVICES hash is enough to treat the serial as an
				// att device without consulting the in-memory map.
				isAtt = true;
			} else {
				//查找管理平台设备列表
				AdmsDevInfo tempDev = AdmsDevInfo.totalDevInfoMap.get(devSn);
				if (tempDev != null) {
					// Only a device whose module is "att" qualifies. Its JSON is then cached in
					// the hash, so later requests take the faster branch above.
					isAtt = tempDev != null ? "att".equals(tempDev.module) : false;
					if (isAtt) {
						Redis.getInstance().setValueToHash("ADMS_ATT_DEVICES", devSn, tempDev.devInfoJson.toString());
					}
				}
			}
			//获取设备参数，并注册设备
			if (isRegiste) {
				log.info("att device begin registe.....sn=" + devSn);
				String language = request.getParameter("language");
				// When the device sends no language, "83" is used.
				language = StringUtils.isEmpty(language) ? "83" : language;
				String ipAddress = request.getRemoteAddr();
				int ipPort = request.getServerPort();
				String PushOptionsFlag = request.getParameter("PushOptionsFlag");
				String pushver = request.getParameter("pushver");
				//判断是否支持该pushver
				if (AdmsPushUtil.checkAttPushVer(pushver)) {
					String devOptions = pushUtil.getAttDevOptions(devSn, language, ipAddress, ipPort, PushOptionsFlag);
					// Re-read after building the options, so the value used below is the hash's
					// current content rather than the one read at the top.
					devOptionJson = Redis.getInstance().getFromHash("ADMS_ATT_DEVICES", devSn);
					// With PushOptionsFlag "1" the options are returned without registering;
					// registration then happens when the device posts table=options to cdata, in
					// the branch further down. With any other flag value, registration happens
					// right now.
					if ("1".equals(PushOptionsFlag)) {
						PrintUtil.writeToClient(response, devOptions);
					} else {
						JSONObject opJson = new JSONObject(devOptionJson);
						// RegDeviceType is blanked, but if a full PUSH_DEV_INFO_ record exists for
						// the serial, that record replaces this object entirely.
						opJson.put("RegDeviceType", "");
						if (redis.exists("PUSH_DEV_INFO_" + devSn)) {
							opJson = redis.getJson("PUSH_DEV_INFO_" + devSn);
						}
						String result = pushUtil.attDeviceReg(devSn, opJson);
						// Only the exact result "OK" counts as registered; any other result gets
						// "UNKNOWN DEVICE".
						if ("OK".equals(result)) {
							PrintUtil.writeToClient(response, devOptions);
						} else {
							//注册不成功，告知连接不成功
							log.info("ATT UNKNOWN DEVICE SN = " + devSn + ",att regResult=" + result);
							PrintUtil.writeToClient(response, "UNKNOWN DEVICE");
						}
					}
				} else {
					//不支持该pushver，告知连接不成功
					log.info("ATT UNKNOWN DEVICE SN = " + devSn + ",pushver=" + pushver);
					PrintUtil.writeToClient(response, "UNKNOWN DEVICE");
				}
				isAtt = true;//获取设备参数成功，即使注册不成功，也返回true
			} else if (isAtt) {//判断设备是否注册成功
				//接收普通考勤机数据
				if ("options".equals(request.getParameter("table")) 
						&& "POST".equals(method)
						&& requestUrl.contains("cdata")) {
					// The device's posted options are merged into its stored JSON and the device
					// is re-registered. The reply is attDeviceReg's result as-is.
					String data = AdmsPushUtil.getStreamDataForAtt(request);
					log.info("att push option data=" + data);
					//修改属性
					JSONObject opJson = pushUtil.getWithAttPushOptions(new JSONObject(devOptionJson), data);
					//更新注册状态
					String result = pushUtil.attDeviceReg(devSn, opJson);
					PrintUtil.writeToClient(response, result);
				} else {
					// Looked up again so that a serial still cached in the hash, but now missing,
					// of another module, or disabled, falls through to the "406" reply.
					AdmsDevInfo tempDev = AdmsDevInfo.totalDevInfoMap.get(devSn);//获取设备handle后数据
					isAtt = tempDev != null ? "att".equals(tempDev.module) : false;
					if (null != tempDev && isAtt && tempDev.enabled) {
						//获取请求参数
						String table = request.getParameter("table");
						// && binds tighter than ||, so both cdata and fdata uploads must be POST.
						if ("POST".equals(method) && requestUrl.contains("cdata")
								|| "POST".equals(method) && requestUrl.contains("fdata")) {
							String data = "";
							// Each known table stores this Stamp in the in-memory devInfoJson
							// under its own key, for example ATTLOGStamp.
							String stamp = request.getParameter("Stamp");
							if ("ATTLOG".equals(table)) {
								data = AdmsPushUtil.getStreamDataForAtt(request);
								// Queue entries take the form "serial#body".
								redis.rpush(
										"RT_LOGS_ATT_" + devSn,
										devSn + "#" + data);
								log.info("att upload ATTLOG data=" + data);
								tempDev.devInfoJson.put("ATTLOGStamp", stamp);
							} else if ("ATTPHOTO".equals(table)) {
								handleAttPhoto(devSn, request);
								tempDev.devInfoJson.put("ATTPHOTOStamp", stamp);
							} else if ("OPERLOG".equals(table)) {
								data = AdmsPushUtil.getStreamDataForAtt(request);
								log.info("att upload OPERLOG data=" + data);
								// Matching is by substring: a body containing USER, FP, FACE or
								// USERPIC is queued for upload even if it also contains OPLOG. An
								// OPLOG-only body is just logged.
								if (data.contains("USER") || data.contains("FP")
										|| data.contains("FACE")
										|| data.contains("USERPIC")) {
									redis.rpush("ADMS_UPLOAD_DATA_ATT_" + devSn,
											devSn + "#" + data);
								} else if (data.contains("OPLOG")) {
									log.info("att device oplog=" + data);
								}
								log.info("operlog data=" + data);
								tempDev.devInfoJson.put("OPERLOGStamp", stamp);
							} else if ("BIODATA".equals(table)) {//模板数据
								data = AdmsPushUtil.getStreamDataForAtt(request);
								redis.rpush("ADMS_UPLOAD_DATA_ATT_" + devSn, devSn + "#" + data);
								log.info("att device biodata data=" + data);
								tempDev.devInfoJson.put("BIODATAStamp", stamp);
							}
							// "OK" is sent for every table, including unrecognized ones, whose
							// body is never read.
							PrintUtil.writeToClient(response, "OK");
						} else if ("GET".equals(method) && requestUrl.contains("getrequest")) {
							// The command reply is written first; the INFO parameter is parsed
							// afterwards.
							new AdmsDevCmdDeal().requestCmd(request, response);
							//更新设备参数
							String devInfo = request.getParameter("INFO");
							if (StringUtils.isNotBlank(devInfo)) {
								// copyOf pads to nine entries, so a short INFO such as "A,B,C"
								// leaves indexes 3 to 8 null instead of failing; entries past the
								// ninth are dropped. Index 7 is never stored.
								String[] devInfoArray = Arrays.copyOf(devInfo.split(","), 9);
								// A map entry that is not an AdmsPushDevInfo throws
								// ClassCastException here; the catch below logs it and isAtt is
								// still true.
								AdmsPushDevInfo pushDevInfo = (AdmsPushDevInfo) tempDev;
								Map<String, String> attDevOptions = new HashMap<String, String>();
								attDevOptions.put("FWVersion", devInfoArray[0]);
								attDevOptions.put("UserCount", devInfoArray[1]);
								attDevOptions.put("FPCount", devInfoArray[2]);
								attDevOptions.put("TransactionCount", devInfoArray[3]);
								attDevOptions.put("IPAddress", devInfoArray[4]);
								attDevOptions.put("FPVersion", devInfoArray[5]);
								attDevOptions.put("FaceVersion", devInfoArray[6]);
								attDevOptions.put("FaceCount", devInfoArray[8]);
								pushDevInfo.updateAttDeviceOptons(attDevOptions);
							}
							//接收其他返回数据
						} else if ("POST".equals(method) && requestUrl.contains("devicecmd")) {
							// POSTs to devicecmd carry the device's command results.
							new AdmsDevCmdDeal().dealCmdResult(request, response);
						}
					} else {
						// Sent for an unknown, disabled or non-att serial.
						PrintUtil.writeToClient(response, "406");
					}
				}
			}

		} catch (Exception e) {
			// Failures are only logged, with no reply written here; isAtt keeps whatever value it
			// had reached.
			log.error("att device data handle error", e);
		}
		return isAtt;
	}

	/**
	 * att photo 处理
	 *
	 * @param devSn
	 * @param request
	 * @throws Exception
	 */
	private void handleAttPhoto(String devSn, HttpServletRequest request) throws Exception {
		// The body is read as bytes because the photo is binary. The header text before
		// "CMD=uploadphoto" is taken from a UTF-8 decoding of the whole body.
		byte[] arrayBytes = IOUtils.toByteArray(request.getInputStream());
		int buflength = arrayBytes.length;
		String data = new String(arrayBytes, "UTF-8");
		String[] headArray = data.split("CMD=uploadphoto");
		Map<String, String> mapContent = AdmsPushUtil.getAttOptions(headArray[0].split("\n"));
		// A missing "size" key makes Integer.valueOf throw NumberFormatException. The photo is
		// assumed to be the last size bytes: with a 1,200-byte body and size=1000, bytes 200 to
		// 1199 are encoded. If size exceeds the body, subarray clamps the start to 0.
		int photoBufLength = Integer.valueOf(mapContent.get("size"));
		//图片数据位于请求体末尾
		byte[] fileDataBytesBase64 = Base64
				.encodeBase64(ArrayUtils.subarray(arrayBytes, buflength - photoBufLength, buflength));
		String fileDataStrBase64 = new String(fileDataBytesBase64);
		// The queued record is "serial#<header lines>photoContent=<Base64 photo>".
		String attPhoto = devSn + "#" + headArray[0] + "photoContent=" + fileDataStrBase64;
		log.info(attPhoto);
		redis.rpush("ADMS_PHOTO_ATT_" + devSn, attPhoto);
	}

	/**
	 * 证件数据格式检测
	 *
	 * @param data
	 * @return
	 */
	private String validateDataFormate(String data) {
		// Returns "OK", or "LS" once any field lacks a key=value pair; "LS" is never reset for
		// later lines.
		String returnValue = "OK";
		String[] dataNewlines = data.trim().split("\n");
		for (String dataNewline : dataNewlines) {
			if (dataNewline.contains("IDENTITYCARD PIN")) {
				// An identity line whose fields are exactly blank returns "OK" at once and skips
				// every remaining line.
				if(dataNewline.contains("\tName=\tNation=0\tBirthday=\tGender=0")){
					return returnValue;
				}
				// Removes the first 13 characters, which are "IDENTITYCARD " when the line starts
				// with that prefix. The remainder is split on tab characters, and each field must
				// yield at least two parts when split on "=". For example, "PIN=1\tName=" fails
				// because split drops the empty value.
				String dataKeyValue = dataNewline.trim().substring(13);
				String[] dataTabs = dataKeyValue.split("	");
				for (String dataTab : dataTabs) {
					String[] dataEqual = dataTab.trim().split("=");
					if (dataEqual.length < 2) {
						// break leaves only the field loop; later lines are still scanned.
						returnValue = "LS";
						break;
					}
				}
			} else if (dataNewline.contains("USERPIC PIN")) {
				// Removes the first 8 characters, which are "USERPIC " when the line starts with
				// that prefix, then applies the same key=value check.
				String dataKeyValue = dataNewline.trim().substring(8);
				String[] dataTabs = dataKeyValue.split("	");
				for (String dataTab : dataTabs) {
					String[] dataEqual = dataTab.trim().split("=");
					if (dataEqual.length < 2) {
						returnValue = "LS";
						break;
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * 普通考勤机remote attlog
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	public String attRequestCmd(HttpServletRequest request, HttpServletResponse response) {
		devSn = request.getParameter("SN");
		// Records action GET_RT_LOG with state "0" in the ATT_DEV_MONITOR hash, then replies "OK".
		updateMonitor(devSn, "GET_RT_LOG", "0");
		PrintUtil.writeToClient(response, "OK");
		return null;
	}

	/**
	 * 更新监控信息
	 *
	 * @param sn
	 * @param actionType
	 * @param actionState
	 */
	private void updateMonitor(String sn, String actionType, String actionState) {
		// Stores {time in epoch milliseconds, actionType, actionState} under the serial in
		// ATT_DEV_MONITOR. A JSON failure is logged and nothing is stored.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("time", new Date().getTime());
			jsonObject.put("actionType", actionType);
			jsonObject.put("actionState", actionState);
			redis.setValueToHash("ATT_DEV_MONITOR", sn, jsonObject.toString());
		} catch (JSONException e) {
			log.error("update pushDev monitor info error", e);
		}
	}

	public void dealRTData(HttpServletRequest request, HttpServletResponse response) {
		try {
			String type = request.getParameter("type");
			//type为time时返回编码后的GMT时间及服务器时区
			if ("time".equals(type)) {
				String retStr = "";
				Calendar cd=Calendar.getInstance();
				// Formatting in GMT and then parsing in the default zone yields a Date whose local
				// fields equal the GMT wall clock. enCodeTime reads local fields, so it ends up
				// encoding GMT time.
				SimpleDateFormat gmtFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				String str=gmtFormat.format(cd.getTime());
				SimpleDateFormat generalFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date=generalFormat.parse(str);
				
				//获取时区
				Calendar cal = Calendar.getInstance();
				// Pattern "Z" gives the server's UTC offset in the form "+0800".
				SimpleDateFormat sdf = new SimpleDateFormat("Z");
				// Reply shape: "DateTime=<encoded seconds>,ServerTZ=<offset>". For any other type
				// value, nothing is written.
				retStr = String.format("DateTime=%d,ServerTZ=%s", enCodeTime(date), sdf.format(cal.getTime()));
				response.getWriter().write(retStr);
			}

		} catch (Exception e) {
			log.error("dealRTData error", e);
		}
	}

	/**
	 * 编码时间
	 * @param date
	 * @return
	 */
	public int enCodeTime(Date date) {
		// getYear counts from 1900, so subtracting 100 counts from 2000, and every month is
		// treated as 31 days. For 2001-02-03 04:05:06: (1*372 + 1*31 + 2) = 405 days; 405*86400 +
		// 14400 + 300 + 6 = 35006706.
		int time = ((date.getYear()-100) * 12 * 31 + (date.getMonth()) * 31 + date.getDate() - 1) * (24 * 60 * 60)
				+ date.getHours() * 60 * 60 + date.getMinutes() * 60 + date.getSeconds();
		return time;
	}
	/**
	 * @Title:dealAccountDesc
	 * @param request
	 * @param response
	 * @throws IOException
	 * @Description:dealAccountDesc
	 */
	public void dealAccountDesc(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String retInfo = "";
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			// Same validate-then-delegate flow as the other handlers, but the reply comes from
			// dealDevAccountDesc and the initial value is empty.
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo) checkInfo.get(1);
				retInfo = pushDev.dealDevAccountDesc(request);

			}

		} catch (Exception e) {
			log.error("dealQuerydata  error", e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
	}
	/**
	 * @Title:dealAccountData
	 * @param request
	 * @param response
	 * @throws IOException
	 * @Description:dealAccountData
	 */
	public void dealAccountData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		log.info("account upload data:sn="+request.getParameter("SN")+",cmdid="+request.getParameter("cmdid"));
		String retInfo = "";
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if (retInfo.equals("OK")) {
				AdmsPushDevInfo pushDev = (AdmsPushDevInfo) checkInfo.get(1);
				// The reply is whatever dealDevAccountData returns on success.
				retInfo = pushDev.dealDevAccountData(request);
			}
		} catch (Exception e) {
			log.error("dealQuerydata  error", e);
			retInfo = "406";
		}
		response.getWriter().write(retInfo);
	}

	/**
	 * pos 数据交互
	 *
	 *
	 * @param request
	 * @param response
	 * @param posRegiste
	 */
	public void dealPosData(HttpServletRequest request, HttpServletResponse response, boolean posRegiste) {
		boolean isPos = false;
		try {
			String devSn = request.getParameter("SN");
			//获取设备参数，并注册设备
			if (posRegiste) {
				log.info("pos device begin registe.....sn=" + devSn);
				String language = request.getParameter("language");
				language = StringUtils.isEmpty(language) ? "83" : language;
				String ipAddress = request.getRemoteAddr();
				int ipPort = request.getServerPort();
				String deviceName = request.getParameter("devicename");
				String fireVer = request.getParameter("fireVer");
				String pushVer = request.getParameter("pushver");
				// The options are written to the device before the check below, so a device gets
				// the reply even when the follow-up updates fail.
				String devOptions = pushUtil.getPosDevOptions(devSn, language, ipAddress, ipPort,deviceName,fireVer,pushVer);
				PrintUtil.writeToClient(response, devOptions);
				
				//如果注册成功，修改设备IP地址
				if (StringUtils.isNotEmpty(devOptions)) {
					// A non-empty options string counts as a successful registration. The device
					// is then marked online, and its remote host is saved as "ip" and forwarded,
					// provided a PUSH_DEV_INFO_ record exists.
					new AdmsDataRouter().updateDeviceState(devSn, true);
					String key = "PUSH_DEV_INFO_" + devSn;
					JSONObject devOptJson = redis.getJson(key);
					if (devOptJson!=null) {
						devOptJson.put("ip", request.getRemoteHost());
						redis.setJson(key, devOptJson);
						new AdmsDataRouter().sendDevIp(devOptJson);
					}
				}
				
				isPos = true;
			} else {
				AdmsDevInfo tempDev = AdmsDevInfo.totalDevInfoMap.get(devSn);//获取设备handle后数据
				// Only module "pos" is handled; for any other serial, nothing is written to the
				// response.
				isPos = tempDev != null ? "pos".equals(tempDev.module) : false;
				if (null != tempDev && isPos) {
					String method = request.getMethod();
					String requestUrl = request.getRequestURL().toString();

					String table = request.getParameter("table");
					if ("POST".equals(method) && requestUrl.contains("cpos")) {
						String data = "";
						String stampId = request.getParameter("StampId");
						// Every cpos upload is queued as "table#body#serial" before any
						// table-specific step. Backup and detail tables are therefore queued but
						// change no stamp.
						data = AdmsPushUtil.getStreamDataForAtt(request);
						
						//表名+数据+设备SN
						redis.rpush(
								"RT_LOGS_POS_" + devSn,
								table + "#" + data+"#"+devSn);
						
						// BUYLOG, FULLLOG and ALLOWLOG each store StampId both in the in-memory
						// devInfoJson and, when present, in the Redis JSON, under their own key.
						if ("BUYLOG".equals(table)) {
							//获取设备当前信息
							String key = "PUSH_DEV_INFO_" + devSn;
							JSONObject devOptJson = redis.getJson(key);
							//更新StampId
							tempDev.devInfoJson.put("PosLogStampId", stampId);
							if (devOptJson != null) {
								devOptJson=devOptJson.put("PosLogStampId", stampId);
								//更新redis保存信息
								redis.setJson(key,devOptJson);
							}
							

						} else if ("BUYLOGBAK".equals(table)) {
						} else if ("timedetail".equals(table) || "keydetail".equals(table) || "storedetail".equals(table)) {
							
						} else if ("FULLLOG".equals(table)) {
							//获取设备当前信息
							String key = "PUSH_DEV_INFO_" + devSn;
							JSONObject devOptJson = redis.getJson(key);
							//更新StampId
							if (devOptJson != null) {
								devOptJson=devOptJson.put("FullLogStampId", stampId);
								//更新redis保存信息
								redis.setJson(key,devOptJson);
							}
							tempDev.devInfoJson.put("FullLogStampId", stampId);
							
							
						} else if ("FULLLOGBAK".equals(table)) {
							
						} else if ("ALLOWLOG".equals(table)) {
							//获取设备当前信息
							String key = "PUSH_DEV_INFO_" + devSn;
							JSONObject devOptJson = redis.getJson(key);
							//更新StampId
							tempDev.devInfoJson.put("AllowLogStampId", stampId);
							if (devOptJson != null) {
								devOptJson=devOptJson.put("AllowLogStampId", stampId);
								//更新redis保存信息
								redis.setJson(key,devOptJson);
							}
							
						} else if ("ALLOWLOGBAK".equals(table)) {
							
						}
						
						// "OK" is sent for every cpos table, whether known or not.
						PrintUtil.writeToClient(response, "OK");
					} else if ("GET".equals(method) && requestUrl.contains("posrequest")) {
						//更新ip地址
						String key = "PUSH_DEV_INFO_" + devSn;
						// Each command poll refreshes the stored ip before the pending commands
						// are served.
						JSONObject devOptJson = redis.getJson(key);
						if (devOptJson != null) {
							devOptJson.put("ip", request.getRemoteHost());
							redis.setJson(key, devOptJson);
							new AdmsDataRouter().sendDevIp(devOptJson);
						}
						new AdmsDevCmdDeal().requestCmd(request, response);
					} else if ("POST".equals(method) && requestUrl.contains("posdevicecmd")) {
						new AdmsDevCmdDeal().dealCmdResult(request, response);
					} else if ("time".equals(request.getParameter("type"))) {//POS请求对时，返回服务器当前时间
						// Server-local time as "Time=" followed by 14 digits. This branch is
						// reached only when no URL branch above matched.
						String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
						dateStr = "Time=" + dateStr;
						PrintUtil.writeToClient(response, dateStr);
					}
					isPos = true;
				}
			}
			
			
		} catch (Exception e) {
			// Failures are only logged; no reply is written here.
			log.error("att device data handle error", e);
		}
	}
}
