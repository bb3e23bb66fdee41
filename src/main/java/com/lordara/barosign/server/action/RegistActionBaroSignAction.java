/*
 * Registers a new signing request. It picks a random eight-digit request ID that is not yet used
 * in the session, then stores a BaroSignData under "BaroSignReqID" plus that ID, holding the extra
 * request parameters, the policy name, the client address and the Referer check result. It then
 * builds QR data giving the ID, session ID, server URL, push flag and uid. Depending on ENC_MODE,
 * the QR data is encrypted with MASTER_KEY or URL-encoded. The reply carries the install guide, QR
 * data and ID, and getData in the base class later reads the stored data back by the same key.
 */
package com.lordara.barosign.server.action;

import com.lordara.barosign.constant.BaroSignConstant;
import com.lordara.barosign.constant.BaroSignError;
import com.lordara.barosign.exception.BaroSignException;
import com.lordara.barosign.init.loader.BaroSignPropertiesLoader;
import com.lordara.barosign.init.loader.MessageLoader;
import com.lordara.barosign.server.data.BaroSignData;
import com.lordara.barosign.server.qr.QRDataEncrypt;
import com.lordara.barosign.server.session.BaroSignSession;
import com.lordara.barosign.server.store.CACertStore;
import com.lordara.barosign.util.ServletUtil;
import com.lordara.barosign.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class RegistActionBaroSignAction extends BaroSignAction{

	/**
	 * Filled in preProc, which run calls before excute. These control parameter names are kept out
	 * of paramString.
	 */
	private Set noParamSet = null;

	/**
	 * One SecureRandom is shared by all instances.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	protected void preProc(){
		noParamSet = new HashSet();
		noParamSet.add("action");
		noParamSet.add("policy_name");
		noParamSet.add("rid");
		noParamSet.add("sid");
		noParamSet.add("func_name");
		noParamSet.add("returnValue");
	}

	protected void excute() throws IOException
												,BaroSignException{
		// A Referer that is present must parse as a URL. A malformed one throws
		// MalformedURLException, an IOException, which leaves excute and reaches the servlet's
		// generic handler. When there is no Referer, refererHost stays null and checkReferer
		// passes.
		String referer = getRequest().getHeader("Referer");
		String refererHost = null;
		if(!StringUtil.isNullEmpty(referer)){
			refererHost = new URL(referer).getHost();
		}

		// The ID is chosen before the data is stored, so the new key cannot clash with an existing
		// "BaroSignReqID" attribute.
		int rid = generateReqID(BaroSignPropertiesLoader.getSessionClusterMode(),
								getRequest(),
								getResponse(),
								getSession());

		String reqIDStr = String.valueOf(rid);
		CACertStore.reqID = reqIDStr;


		logger.info(getRemoteAddr(), reqIDStr, "1. 브라우저 -> 서버(제어입력) 요청 시작");
		logger.debug(getRemoteAddr(),  reqIDStr, new StringBuffer().append("  referer: ").append(referer).toString());
		logger.debug(getRemoteAddr(),  reqIDStr, new StringBuffer().append("  request: {").append(ServletUtil.requestToString(getRequest())).append("}").toString());
		logger.debug(getRemoteAddr(),  reqIDStr, new StringBuffer().append("  cookies: {").append(ServletUtil.cookieToString(getRequest())).append("}").toString());

		Enumeration paramsNames  = getRequest().getParameterNames();
		StringBuffer paramsStr = new StringBuffer();
		String paramKey = null;
		String paramString = "";
		// getParameter returns only the first value of a repeated parameter. Pairs follow the
		// order that getParameterNames yields.
		while(paramsNames.hasMoreElements()){
			paramKey = (String)paramsNames.nextElement();

			System.out.println(new StringBuffer().append("######################## key value ::: ").append(paramKey).append("[]").append(getRequest().getParameter(paramKey)).toString());

			if(!noParamSet.contains(paramKey)){
				paramsStr.append(paramKey).append("=").append(getRequest().getParameter(paramKey)).append("&");
			}
		}

		// The trailing '&' is cut off. For example, a=1, action=x, b=2 gives "a=1&b=2&" and then
		// "a=1&b=2". If every parameter is excluded, paramString stays "".
		if(paramsStr.length() > 0){
			paramString = paramsStr.subSequence(0, paramsStr.length() - 1).toString();
			logger.debug(getRemoteAddr(), reqIDStr, new StringBuffer()
													. append(" paramString: [")
													.append(paramString)
													.append("]").toString());
		}

		BaroSignData data = new BaroSignData(paramString, getRequest().getParameter("policy_name"));

		System.out.println(new StringBuffer().append("######################## data.toString() ::: ").append(data.toString()).toString());

		data.setRemoteAddr(getRemoteAddr());
		data.setRefererResult(checkReferer(refererHost, getRemoteAddr(), reqIDStr));

		// Stored under the key that getData rebuilds from the same request ID.
		getSession().setAttribute(new StringBuffer().append("BaroSignReqID").append(reqIDStr).toString(), data);

		// The session ID returned here goes into the QR data as sid.
		String sessionId = (new BaroSignSession()).makeSession(getSession(), getRemoteAddr(), getRequest().getCookies(), reqIDStr);

		String installGuide = BaroSignPropertiesLoader.getInstallGuide();
		String uid = BaroSignPropertiesLoader.getUid();

		String qrData = makeQRData(rid, sessionId, uid);

		String modeStr = BaroSignPropertiesLoader.getSingleProperty("ENC_MODE");
	    // A missing or empty ENC_MODE means no encryption; a value that is not a number makes
	    // parseInt throw NumberFormatException.
	    int mode = (modeStr != null && !modeStr.equals("")) ? Integer.parseInt(modeStr) : BaroSignConstant.ENC_MODE_NOTHING;

	    if((mode == BaroSignConstant.ENC_MODE_MSG) || (mode == BaroSignConstant.ENC_MODE_MSG_WITH_INTEGRITY_DATA)) {

	    	String masterKey = BaroSignPropertiesLoader.getSingleProperty("MASTER_KEY");
			try {
			    // Any exception from encryption is replaced with QR_DATA_ENCRYPT_FAIL, and the
			    // original cause is not kept.
			    qrData = (new QRDataEncrypt()).encryptQRData(mode, qrData, masterKey);
			} catch(Exception e) {
				throw new BaroSignException(
						Integer.parseInt(BaroSignError.QR_DATA_ENCRYPT_FAIL),
						MessageLoader.getMessage(BaroSignError.QR_DATA_ENCRYPT_FAIL, new String[]{}));
			}
		} else {
			// The one-argument encode uses the platform default charset. Its input is already
			// encoded field by field, so this is a second pass: "rid=12345678&sid=..." becomes
			// "rid%3D12345678%26sid%3D...", and any inner '%' becomes %25.
			qrData = URLEncoder.encode(qrData);
		}

		printSessionInfo(getRequest(), getResponse());

		String resultValue = makeResponseData(reqIDStr, installGuide, qrData);
		// sendSuccessResponseData then URL-encodes the whole install_guide, qrData and rid string
		// once more.
		sendSuccessResponseData(resultValue);
	}

	protected void postProc(){}

	/**
	 * Builds the QR payload with each value URL-encoded. For rid 12345678 it starts
	 * "rid=12345678&sid=".
	 */
	private String makeQRData(int rid, String sid, String uid) {
		StringBuffer sb = new StringBuffer();
		sb.append("rid").append("=").append(URLEncoder.encode(String.valueOf(rid)));
		sb.append("&").append("sid").append("=").append(URLEncoder.encode(sid));
		sb.append("&").append("url").append("=").append(URLEncoder.encode(getRequest().getRequestURL().toString()));
		String pushUseYn = BaroSignPropertiesLoader.getPushUseYn();
		sb.append("&").append("push_use_yn").append("=").append(URLEncoder.encode(pushUseYn));
		sb.append("&").append("uid").append("=").append(URLEncoder.encode(uid));

		return sb.toString();
	}

	/**
	 * Values are joined here without encoding; the encoding happens in sendSuccessResponseData.
	 */
	private String makeResponseData(String reqIDStr
								  , String installGuide
								  , String qrData) throws UnsupportedEncodingException
								                        , IOException
								                        , BaroSignException {
		StringBuffer sb = new StringBuffer();

		sb.append("install_guide").append("=").append(installGuide);
		sb.append("&").append("qrData").append("=").append(qrData);
		sb.append("&").append("rid").append("=").append(reqIDStr);

		return sb.toString();
	}

	/**
	 * Returns true when there is no Referer host or when AllowDomainList is empty. Otherwise the
	 * result is true only if the host is a key of the allow map. For example, with two entries and
	 * a host that is not among them, the result is false and both entries are logged.
	 */
	private boolean checkReferer(String domain, String remoteAddr, String reqIDStr){
		logger.info(remoteAddr, reqIDStr, "* Referer 검사 시작");
		logger.debug(remoteAddr, reqIDStr
								,new StringBuffer()
								. append("  check Referer domian: ")
								.append(domain).toString());

		boolean result = false;
		if(domain == null){
			result = true;
			logger.debug(remoteAddr, reqIDStr, "  checkReferer result: true");
			logger.info(remoteAddr, reqIDStr, "* Referer 검사 종료");
			return result;
		}

		int allowSize = BaroSignPropertiesLoader.getAllowDomainMap().size();
		if(allowSize > 0){
			result = BaroSignPropertiesLoader.getAllowDomainMap().containsKey(domain);

			logger.debug(remoteAddr, reqIDStr
					,new StringBuffer()
					. append(" [")
					. append(allowSize)
					. append("] checkReferer result: ")
					. append(result).toString());

			logger.info(remoteAddr, reqIDStr, "* Referer 검사 종료");
			if(result == false){
				logger.error(remoteAddr, reqIDStr
						,new StringBuffer()
						. append("  서버 도메인 정보 : ")
						. append(BaroSignPropertiesLoader.getAllowDomainMap()).toString());

				// 전체 도메인 정보 확인
				try{
					// Failures while listing the entries are ignored, so this logging cannot
					// change the result.
					HashMap allowDomain = BaroSignPropertiesLoader.getAllowDomainMap();
					Iterator iterator = allowDomain.keySet().iterator();
					while(iterator.hasNext()){
						String key = (String)iterator.next();
						String value = (String)allowDomain.get(key);

						logger.error(remoteAddr, reqIDStr
								,new StringBuffer()
								. append("ALLOW DOMAIN")
								. append(" [").append(key).append("] : ")
								. append(value).toString());
					}
				}catch(Exception e){
				}

				logger.error(remoteAddr, reqIDStr
						,new StringBuffer().append("  [")
												.append(domain)
												.append("]은(는) 허용되지 않는 도메인 입니다.").toString());
				logger.error(remoteAddr, reqIDStr, "  BaroSignServer.properties의 AllowDomainList 설정값을 확인하세요.");
			}
		}else{
			logger.debug(remoteAddr, reqIDStr
					,new StringBuffer()
					 . append(" 도메인 확인 기능을 사용하지 않습니다. result: true[")
					 . append(allowSize)
					 . append("]").toString());
			result = true;
		}

		return result;
	}

	/**
	 * Throws GET_SESSION_FAIL when there is no session. A session attribute that starts with
	 * "BaroSignReqID" but has a non-integer suffix makes parseInt throw.
	 */
	private synchronized int generateReqID(String mode
										 , HttpServletRequest request
										 , HttpServletResponse response
										 , HttpSession session)throws BaroSignException {
		int reqID = -1;
		HashSet set = new HashSet();
		if(session != null) {
			String reqIDString = "";
			Enumeration enu = session.getAttributeNames();
			while(enu.hasMoreElements()) {
				reqIDString = (String)enu.nextElement();
				if(reqIDString.startsWith("BaroSignReqID")) {
					set.add(new Integer(Integer.parseInt(reqIDString.replaceAll("BaroSignReqID", ""))));
				}
			}

			// pick a random ID not already used in this session
			int randomNum = createRandomKey();
			// With 90,000,000 possible values and only the IDs already in this session to avoid, a
			// redraw is rarely needed.
			while(set.contains(new Integer(randomNum))) {
				randomNum = createRandomKey();
			}
			reqID = randomNum;
		} else {
			throw new BaroSignException(
				     Integer.parseInt(BaroSignError.GET_SESSION_FAIL),
					 MessageLoader.getMessage(BaroSignError.GET_SESSION_FAIL, new String[]{}));
		}
		return reqID;
	}

	/**
	 * nextInt(90000000) gives 0 to 89999999, so the key runs from 10000000 to 99999999 and always
	 * has eight digits.
	 */
	private int createRandomKey() {
		return 10000000 + RANDOM.nextInt(90000000);
	}
}
