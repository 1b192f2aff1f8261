package com.zk.adms.pushsdk;

import com.zk.adms.biz.IAdmsDevCmdBiz;
import com.zk.adms.biz.impl.AdmsDevCmdBiz;
import com.zk.adms.dev.AdmsDevInfo;
import com.zk.adms.dev.AdmsPushDevInfo;
import com.zk.common.biz.BaseBiz;
import com.zk.common.biz.IBaseBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebServlet(urlPatterns="/iclock/*",loadOnStartup=8)
public class AdmsDevPushCommServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public String[] devResUrl;
	/**
	 * Static handlers, so every request and servlet instance shares one registration, command and
	 * data handler, along with any state they keep.
	 */
	private static final AdmsDevReg pushReg = new AdmsDevReg();
	private static final AdmsDevCmdDeal cmdDeal = new AdmsDevCmdDeal();
	private static final AdmsDevDataDeal dataDeal = new AdmsDevDataDeal();
	private static final Logger    log              = Logger.getLogger(AdmsDevPushCommServlet.class);
	
	public static enum UrlEnum{
		REGISTRY,PUSH,CDATA,QUERYDATA,GETREQUEST,DEVICECMD,FILE,NOTFOUND,RTLOG,RTSTATE,RTDATA,PING,CPOS;
	}
	
	public static enum TableEnum{
		RTLOG,RTSTATE,OPTIONS,TABLEDATA,BGDATA,ASK,TESTDATA,TESTSIGNAL,DESC;
	}
	
	/**
	 * Keys are compared exactly with getPathInfo(). For example "/cdata" maps to CDATA, while
	 * "/cdata/" or "/CDATA" falls through to NOTFOUND.
	 */
	private final static Map<String,UrlEnum> urlMap = new HashMap<String,UrlEnum>();
	private final static Map<String,TableEnum> tableMap = new HashMap<String,TableEnum>();
	
	static{
		urlMap.put("/registry",UrlEnum.REGISTRY);
		urlMap.put("/push",UrlEnum.PUSH);
		urlMap.put("/cdata",UrlEnum.CDATA);
		urlMap.put("/querydata",UrlEnum.QUERYDATA);
		urlMap.put("/getrequest",UrlEnum.GETREQUEST);
		urlMap.put("/ping",UrlEnum.PING);
		urlMap.put("/devicecmd",UrlEnum.DEVICECMD);
		urlMap.put("/file",UrlEnum.FILE);
		urlMap.put("/rtlog",UrlEnum.RTLOG);
		urlMap.put("/rtstate",UrlEnum.RTSTATE);
		urlMap.put("/rtdata",UrlEnum.RTDATA);
		urlMap.put("/cpos", UrlEnum.CPOS);
		tableMap.put("rtlog",TableEnum.RTLOG);
		tableMap.put("rtstate",TableEnum.RTSTATE);
		tableMap.put("options",TableEnum.OPTIONS);
		tableMap.put("tabledata",TableEnum.TABLEDATA);
		// "AuthType" is not a value of the table parameter; dealCdata uses it as the lookup key
		// when the request carries an AuthType parameter.
		tableMap.put("AuthType", TableEnum.BGDATA);
		tableMap.put("testdata", TableEnum.TESTDATA);
		tableMap.put("testsignal",TableEnum.TESTSIGNAL);
		tableMap.put("desc", TableEnum.DESC);
	}
	
    public AdmsDevPushCommServlet() {
        super();
    }

	public void init() {
		log.info("init AdmsDevPushCommServlet start...");
		try{
            /*
             * the consideration is only the MASTER server receives the data,
             * so we add a property "adms.masterServer" to check if it is a master server,
             * TRUE means master server, FALSE means slave server
             */
            boolean isMasterServer = Boolean.valueOf(PropertiesUtil.getProperties().getProperty("adms.masterServer", "false"));
			// init the real time log quene
			clearEmptyRTLogQuene();
			// Device state is initialised only on the master, because the flag is passed straight
			// through as needInitDevState.
			loadPushDev(isMasterServer);
			if (isMasterServer) {
                AdmsPushDevInfo.monitorDevConnState();
            }
			IAdmsDevCmdBiz admsDevCmdBiz = (AdmsDevCmdBiz) ApplicationContextUtil.getContext().getBean("admsDevCmdBiz");
			admsDevCmdBiz.dealDevCmdResultThread();
		}catch(Exception e){
			log.error("init AdmsDevPushCommServlet error", e);
		}
		log.info("init AdmsDevPushCommServlet end...");
	}

	@Override
	public void destroy() {
		super.destroy(); 
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST get identical handling.
        doPost(request, response);
	}

	private void printRequest(HttpServletRequest request){
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    // The order matters: POS paths and whatever dealAttData claims are consumed before the URL
	    // map is consulted.
	    if (isPosReq(request, response)) {
            return;
        }
		if (isAttDev(request, response)) {
            return;
        }
		UrlEnum actionName = urlMap.get(request.getPathInfo());
		// An unmapped path becomes NOTFOUND, whose reply is the body text "404" with the default
		// HTTP status, not an HTTP 404.
		actionName = actionName!=null?actionName:UrlEnum.NOTFOUND;
		switch (actionName) {
		case PING:
			pushReg.heartbeat(request, response);
			break;
		case REGISTRY:
			pushReg.registry(request, response);
			break;
		case PUSH:
			pushReg.getServerOpt(request, response);
			break;
		case CDATA:
			dealCdata(request, response);
			break;
		case QUERYDATA:
			dataDeal.dealQuerydata(request, response);
			break;
		case GETREQUEST:
			cmdDeal.requestCmd(request, response);
			break;
		case DEVICECMD:
			cmdDeal.dealCmdResult(request, response);
			break;
		case FILE:
			// A tgz upload with fileseq is account data; otherwise a url parameter means a
			// firmware upgrade; with neither, nothing is written.
			if(request.getParameter("fileseq")!=null && "tgz".equals(request.getParameter("contenttype"))){
				dataDeal.dealAccountData(request, response);
			} else if (request.getParameter("url") != null) {
				cmdDeal.upgradeFirmware(request,response);
			}
			break;
		case RTLOG:
			dataDeal.dealRTLog(request, response);
			break;
		case RTSTATE:
			dataDeal.dealRTState(request, response);
			break;
		case RTDATA:
			dataDeal.dealRTData(request, response);
			break;
		case NOTFOUND:
			response.getWriter().write("404");
			break;
		default:
			response.getWriter().write("404");
			break;
		}
	}
	
	/**
     * Judge whether it's an POS device, this method is used to compatible with the POS device.
     * if it's an AC device, the method will return false.
     * 
     * @param request
     * @param response
     * @return
     */
    private boolean isPosReq(HttpServletRequest request, HttpServletResponse response) {
        printRequest(request);
        String posReq = request.getPathInfo();
        // defaultString turns a missing query string into "", so the contains checks below just
        // return false.
        String queryParams = StringUtils.defaultString(request.getQueryString());
        // judge if it is the device registering
        boolean posRegiste = queryParams.contains("options") && queryParams.contains("pushver")
                && queryParams.contains("language");
        // Prefix matches, so any path beginning with these strings, such as "/cposx", is treated
        // as POS.
        boolean isPos = posReq.startsWith("/cpos") || posReq.startsWith("/posrequest")
                || posReq.startsWith("/posdevicecmd");

        if (isPos) {
            dataDeal.dealPosData(request, response, posRegiste);
        }
        return isPos;
    }
    
	private boolean isAttDev(HttpServletRequest request, HttpServletResponse response) {
		String queryParams = StringUtils.defaultString(request.getQueryString());
		// judge if it is the device registering
		boolean attRegiste = queryParams.contains("options") && queryParams.contains("pushver")
				&& queryParams.contains("language");
		// The attendance handler's return value decides whether doPost stops here.
		return dataDeal.dealAttData(request, response, attRegiste);
	}
    
	
	public void dealCdata(HttpServletRequest request, HttpServletResponse response) throws IOException{
		String query = request.getParameter("table");
		// Precedence is table, then AuthType, then desc. For example ?AuthType=1&desc=x resolves
		// to "AuthType" and so to BGDATA.
		if(query==null && request.getParameter("AuthType")!=null){
			query = "AuthType";
		}
		if(query==null && request.getParameter("desc")!=null){
		    query = "desc";
		}
		TableEnum table = tableMap.get(query);
		// A missing or unknown table maps to ASK, which just answers "OK"; HashMap.get(null)
		// returns null here rather than failing.
		table = table==null?TableEnum.ASK:table;
		switch(table){
		case RTLOG:
			dataDeal.dealRTLog(request, response);
			break;
		case RTSTATE:
			dataDeal.dealRTState(request, response);
			break;
		case OPTIONS:
			dataDeal.dealOptions(request, response);
			break;
		case TABLEDATA:
			dataDeal.dealTableData(request, response);
			break;
		case BGDATA:
			dataDeal.dealVerifyEvent(request, response);
			break;
		case TESTDATA:
			dataDeal.dealTestData(request, response);
			break;
		case TESTSIGNAL:
			response.getWriter().write("OK");
			break;
		case DESC:
			dataDeal.dealAccountDesc(request,response);
			break;
		case ASK:
			response.getWriter().write("OK");
			break;
		default:
			response.getWriter().write("404");
			break;
		}
	}
	
	
	/**
	 * Loads every device whose commType is 3, the value registration stores as CommType. It passes
	 * each serial number to AdmsPushDevInfo and records all of them in the Redis set
	 * ALL_ADMS_PUSHDEV_SN.
	 */
	public static void loadPushDev(boolean needInitDevState) {
		try {
			IBaseBiz baseBiz = (BaseBiz) ApplicationContextUtil.getContext().getBean("baseBiz");
			String hql = "select sn from AdmsDevice where commType = %s";
			List<?> devSnList = baseBiz.find(String.format(hql, (short) 3));
			for (Object sn : devSnList) {
				AdmsPushDevInfo.loadPushDev(sn.toString(), needInitDevState);
			}
			// sadd runs only when at least one serial was found.
			if (devSnList.size() > 0) {
				// toArray into String[] needs every serial to be a String; any other type throws
				// and is logged by the catch below.
				Redis.getInstance().sadd("ALL_ADMS_PUSHDEV_SN", devSnList.toArray(new String[devSnList.size()]));
			}
		} catch (Exception e) {
			log.error("exception", e);
		}
		// Set after the try/catch, so initialisation is reported finished even when the query or
		// Redis call failed.
		AdmsDevInfo.pushFinishInit = true;
	}
	
	
	/**
	 * Names whose Redis key still exists go into the in-memory activeQueneNameSet; names whose key
	 * is gone are removed from the Redis set so they are not tracked again.
	 */
	private void clearEmptyRTLogQuene() {
		Redis redis = Redis.getInstance();
		Set<String> queneNameSet = redis.smembers("ACC_RTLOG_QUENE_NAME_SET");
		for (String queneName : queneNameSet) {
			if (redis.exists(queneName)) {
				AdmsDevInfo.activeQueneNameSet.add(queneName);
			} else {
				redis.srem("ACC_RTLOG_QUENE_NAME_SET", queneName);
			}
		}
	}
	 
}
