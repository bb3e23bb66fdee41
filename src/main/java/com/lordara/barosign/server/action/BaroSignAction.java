/*
 * Base class for the request actions. run stores the request, response, session and client
 * address, then calls preProc, excute and postProc in that order. Subclasses fill in those three
 * steps and reach the stored objects through the protected getters. Helpers here read per-request
 * data that is kept in the session under "BaroSignReqID" plus the numeric ID, dump cookies and
 * session attributes to the debug log, and write "result=success&..." bodies.
 */
package com.lordara.barosign.server.action;

import com.lordara.barosign.constant.BaroSignError;
import com.lordara.barosign.exception.BaroSignException;
import com.lordara.barosign.init.loader.BaroSignPropertiesLoader;
import com.lordara.barosign.logger.BaroSignServerLogger;
import com.lordara.barosign.server.data.BaroSignData;
import com.lordara.barosign.server.session.BaroSignSession;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

abstract class BaroSignAction{

	protected BaroSignServerLogger logger = new BaroSignServerLogger(getClass());
	/**
	 * These four fields stay null until run calls init, so the getters return null if they are
	 * used before run.
	 */
	private HttpServletRequest request   = null;
	private HttpServletResponse response = null;
	private HttpSession session = null;
	private String remoteAddr = null;
	private BaroSignError baroSignError = new BaroSignError();

	protected void init(HttpServletRequest request, HttpServletResponse response
					  , HttpSession session, String remoteAddr){
		this.request = request;
		this.response = response;
		this.session = session;
		this.remoteAddr = remoteAddr;
	}

	protected abstract void preProc();

	protected abstract void excute() throws IOException, BaroSignException;

	protected abstract void postProc();

	/**
	 * If excute throws, postProc is skipped and the exception goes to the caller, which in this
	 * program is the dispatcher and then the servlet.
	 */
	public void run(HttpServletRequest request, HttpServletResponse response
			      , HttpSession session, String remoteAddr)
														throws BaroSignException
															 , IOException{
		init(request, response, session, remoteAddr);
		preProc();
		excute();
		postProc();
	}

	/**
	 * Returns the BaroSignData stored under "BaroSignReqID" plus reqID, or null when no attribute
	 * has that name. For reqID 12345678 the key is "BaroSignReqID12345678", the same key
	 * RegistActionBaroSignAction stores under.
	 */
	protected BaroSignData getData(int reqID
								 , String mode
								 , HttpServletRequest request
								 , HttpServletResponse response){

		logger.debug(request.getRemoteAddr(), new StringBuffer().append(reqID).append("").toString()
				, new StringBuffer().append("#getData reqID : ").append(reqID).toString());

		// WAS Session Check For Debug
		printSessionInfo(request, response);

		BaroSignData data = null;
		// The session is fetched again through BaroSignSession with the ID as text, rather than
		// taken from the field set by init.
		HttpSession session = BaroSignSession.getSession(request
														, response
														, request.getRemoteAddr()
														, new StringBuffer().append(reqID).append("").toString());

		Enumeration enu = session.getAttributeNames();
		while(enu.hasMoreElements()){
			String reqIDString = (String)enu.nextElement();
			if(reqIDString.equals(new StringBuffer().append("BaroSignReqID").append(reqID).toString())){
				data = (BaroSignData)session.getAttribute(reqIDString);
				break;
			}
		}

		return data;
	}

	/**
	 * Debug dump of each cookie name and value, the session ID and each session attribute.
	 */
	protected void printSessionInfo(HttpServletRequest request, HttpServletResponse response){
		logger.debug("$$$$$$$$$$$$$ Cookies Information $$$$$$$$$$$$$");
		Cookie[] cookies = request.getCookies();
		if(cookies != null){
			int len = cookies.length;
			for(int i = 0 ; i < len ; i++){
				logger.debug(request.getRemoteAddr(), ""
						,new StringBuffer().append("#Cookie [").append(cookies[i].getName())
										   .append("] = ").append(cookies[i].getValue()).toString());
			}
		}

		HttpSession session = BaroSignSession.getSession(request
				                                        ,response
														,request.getRemoteAddr()
														,"");

		logger.debug("############# WAS Session Information #############");
		logger.debug(request.getRemoteAddr(), ""
				     ,new StringBuffer().append("#WAS JSESSIONID = ").append(session.getId()).toString());

		try{
			Enumeration enu = session.getAttributeNames();
			while(enu.hasMoreElements()){
				String name = (String)enu.nextElement();
				// The inner catch keeps one failing attribute from stopping the rest of the
				// listing. The outer catch covers getAttributeNames itself, which the servlet API
				// lets throw IllegalStateException on an invalidated session.
				try{
					Object value = session.getAttribute(name);
					if(value instanceof BaroSignData){
						logger.debug(request.getRemoteAddr(), ""
								,new StringBuffer().append("#Session [").append(name)
												   .append("]=").append(((BaroSignData)value).toString()).toString());
					}else{
						logger.debug(request.getRemoteAddr(), ""
								,new StringBuffer().append("#Session [").append(name)
												   .append("]=").append(value).toString());
					}
				}catch(Exception e){
					e.printStackTrace();
				}

			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The whole responseData is URL-encoded as one unit in the configured response encoding, so
	 * any '=' and '&' inside it become %3D and %26. For example, "rid=5" is sent as
	 * "result=success&rid%3D5".
	 */
	protected void sendSuccessResponseData(String responseData)
															throws BaroSignException, IOException{
		StringBuffer sb = new StringBuffer();
		sb.append("result").append("=").append("success");
		sb.append("&").append(URLEncoder.encode(responseData, BaroSignPropertiesLoader.getResponseEncording()));
		response.getWriter().print(sb.toString());
	}

	/**
	 * Same as above, but the encoded value is named policy_list. The body is also printed to
	 * standard output.
	 */
	protected void sendPolicySuccessResponseData(String responseData)
															throws BaroSignException, IOException{

		StringBuffer sb = new StringBuffer();
		sb.append("result").append("=").append("success");
		sb.append("&").append("policy_list").append("=")
		  .append(URLEncoder.encode(responseData, BaroSignPropertiesLoader.getResponseEncording()));

		System.out.println(sb.toString());
		response.getWriter().print(sb.toString());
	}

	/**
	 * The getters below return what init stored for the current run.
	 */
	protected BaroSignError getBaroSignError(){
		return baroSignError;
	}

	protected HttpServletRequest getRequest(){
		return request;
	}

	protected HttpServletResponse getResponse() {
		return response;
	}

	protected  HttpSession getSession(){
		return session;
	}

	protected String getRemoteAddr(){
		return remoteAddr;
	}
}
