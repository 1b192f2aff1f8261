/*
 * Handles three HTTP exchanges with push devices: storing the command results a device reports,
 * streaming a downloaded firmware file back to it as Base64 text, and answering its poll with
 * queued commands. Each handler first calls AdmsPushUtil.checkDevValid, which returns a list: the
 * first element is a status string, and when that status is "OK" the second is the device's
 * AdmsPushDevInfo. Failures are logged and recorded on the device through updateDevOperateState
 * with a negative code. Every handler writes its reply straight to the response and returns null.
 */
package com.zk.adms.pushsdk;

import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.common.util.B64;
import com.zk.common.util.FileUtil;
import com.zk.common.util.PropertiesUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AdmsDevCmdDeal {

	private final Logger log = Logger.getLogger(getClass());
	private AdmsPushUtil pushUtil = new AdmsPushUtil();
	
	/** 
	 * <p>Description: 处理设备指令操作的结果
	 * 							Receives the command execution results sent by the device and passes them on to the device.<hr>
	 */
	public String dealCmdResult( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		
		response.addHeader("Content-Type", "text/plain");
		String retInfo = null;
		AdmsPushDevInfo pushDev = null;
		String cmdReturn = null;
		
		try {
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			
			// Any status other than "OK" is sent back to the device unchanged as the reply body.
			if ( retInfo.equals("OK") ) {
				pushDev = (AdmsPushDevInfo)checkInfo.get(1);
				cmdReturn = pushUtil.getStreamData( request );
				log.info("----------PushDevice_" + pushDev.devSn + " receives the command execution results = " + cmdReturn );
				pushDev.addCmdReturn(cmdReturn, pushDev.devSn);
			}
			
		} catch( Exception e ) {
			log.error("dealCmdResult  error", e);
			// pushDev stays null when validation itself threw, so no operation state is recorded
			// in that case.
			if ( pushDev != null ) {
				pushDev.updateDevOperateState("GET_RT_LOG", "-307");
			}
			retInfo = "406";
		}
		
		response.getWriter().write(retInfo);
		return null;
	}
	
	/** 
	 * <p>Description: Push the firmware file to the device, Base64-encoded in chunks.<hr>
	 */
	public String upgradeFirmware( HttpServletRequest request, HttpServletResponse response ) throws IOException	{
		
		response.addHeader("Content-Type", "text/plain;charset=utf-8");
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		String retInfo = null;
		AdmsPushDevInfo pushDev = null;
		BufferedInputStream bufferedInPutStream = null;
		FileInputStream inputFile = null;
		File file = null;
		String filePath = null;
		
		try {
			
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if ( retInfo.equals("OK") ) {
				pushDev = (AdmsPushDevInfo)checkInfo.get(1);
				pushDev.updateDevOperateState("UPGRADE","0");
				
				log.info("------------PushDevice_" + pushDev.devSn + "  upgrade start...");
				
				// In the url parameter, '*' is turned into ':' and backslashes into slashes before
				// download; a missing parameter throws here and ends in the catch block with state
				// -1006.
				String url = request.getParameter("url").replace("*", ":").replace("\\", "/");
				filePath = FileUtil.downloadFile(url, request);
				file = new File(filePath);
				inputFile = new FileInputStream( file );
				
				bufferedInPutStream = new BufferedInputStream(inputFile);
				
				int cursor = 0;
				// 7680 is a multiple of 3, so each full chunk encodes to exactly 10240 Base64
				// characters with no padding, and consecutive full chunks join into one continuous
				// Base64 text.
				int MAX_BYTE = 10*768;
				byte[] tempbytes = new byte[MAX_BYTE];
				long transLen = 0;
				String ret = "";
				
				while ((cursor = bufferedInPutStream.read(tempbytes)) != -1) {
					// On a short read, only the bytes just filled are encoded, so leftover bytes
					// from the previous chunk never reach the device.
					if( cursor != MAX_BYTE ) {
						ret = B64.encode(Arrays.copyOfRange(tempbytes, 0, cursor));
					} else {
						ret = B64.encode(tempbytes);
					}
					
					// transLen counts Base64 characters written, not raw file bytes.
					transLen += ret.length();
					response.getWriter().write(ret);
					response.getWriter().flush();
				}
				
				response.setContentLength((int)transLen);
				response.getWriter().close();
				tempbytes = null;
				
				log.info("-----------PushDevice_" + pushDev.devSn + "  upgrade end...");
				
			} else {
				response.getWriter().write(retInfo);
			}
			
		} catch( Exception e ) {
			log.error( "upgradeFirmware error", e );
			if ( pushDev != null ) {
				pushDev.updateDevOperateState("UPGRADE","-1006");
			}
			
		} finally {
			if ( bufferedInPutStream != null ) {
				bufferedInPutStream.close();
			}
			// The downloaded copy is deleted whether streaming succeeded or failed.
			if ( filePath != null ) {
				FileUtil.deleteFile(filePath);
			}
		}
		
		return null;
	}
	
	/** 
	 * <p>Description: Push the pending commands to the device.<br>
	 *							The response charset depends on the device module and language.<hr>
	 */
	public String requestCmd( HttpServletRequest request, HttpServletResponse response ) throws IOException {
		
		response.addHeader("Content-Type", "text/plain;charset=utf-8");
		String retInfo = null;
		AdmsPushDevInfo pushDev = null;
		
		try {
			
			List<Object> checkInfo = pushUtil.checkDevValid(request);
			retInfo = checkInfo.get(0).toString();
			if ( retInfo.equals("OK") ) {
				pushDev = (AdmsPushDevInfo)checkInfo.get(1);
				
				StringBuffer cmdBuffer = new StringBuffer();
				pushDev.getCmd(cmdBuffer);
				
				if ( cmdBuffer.length() > 0 ) {

					// The default charset comes from the adms.pushUnicode property; "att" devices
					// whose language is "83" switch to GB2312 and "pos" devices to GB18030.
					String unicode = PropertiesUtil.getValue("adms.pushUnicode");
					// some modules need a specific charset
					if( "att".equals(pushDev.module)) {
						if(pushDev.devInfoJson.has("language") && "83".equals(pushDev.devInfoJson.getString("language"))){
							unicode = "GB2312";
						}
					}
					if( "pos".equals(pushDev.module) ) {
						unicode = "GB18030";
					}
					
					// The encoding has to be set before getWriter is first called, or the servlet
					// writer ignores it.
					response.setCharacterEncoding(unicode);
					response.getWriter().write(cmdBuffer.toString());
					log.debug("------------PushDevice_" + pushDev.devSn + " request cmd:\n" + cmdBuffer.toString() );
					
				} else {
					// retInfo is "OK" here, so a device with an empty queue receives that text
					// instead of commands.
					response.getWriter().write(retInfo);
					log.debug("------------PushDevice_" + pushDev.devSn + " request cmd, no any cmd");
				}
			} else {
				response.getWriter().write(retInfo);
			}	
		} catch ( Exception e ) {
			log.error("requestCmd error", e );
			if ( pushDev != null ) {
				pushDev.updateDevOperateState("GET_RT_LOG","-1006");
			}
			// Any failure, including in validation, answers "406".
			response.getWriter().write("406");
		}
		
		return null;
	}
}
