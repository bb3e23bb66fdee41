/*
 * Accepts GET and POST alike and sends both into one handler that gets the HTTP session, sets
 * no-cache headers and character encodings, and hands the request to the action dispatcher. The
 * dispatcher and its actions write success bodies themselves. This servlet writes only when
 * serving fails. Both an expected BaroSignException and any other exception end in a logged block
 * of request details and a plain "result=fail&error_msg=..." body, so the client sees the same
 * shape for either kind of error.
 */
package com.lordara.barosign.server;

import com.lordara.barosign.constant.BaroSignConstant;
import com.lordara.barosign.constant.BaroSignError;
import com.lordara.barosign.exception.BaroSignException;
import com.lordara.barosign.init.loader.BaroSignPropertiesLoader;
import com.lordara.barosign.init.loader.MessageLoader;
import com.lordara.barosign.logger.BaroSignServerLogger;
import com.lordara.barosign.server.action.BaroSignActionControllCenter;
import com.lordara.barosign.server.session.BaroSignSession;
import com.lordara.barosign.util.ServletUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BaroSignServer extends HttpServlet implements BaroSignConstant{

	private static final long serialVersionUID = 8656287035560648344L;

	/**
	 * Tagged with the runtime class, so log lines name this servlet.
	 */
	private BaroSignServerLogger logger = new BaroSignServerLogger(getClass());

	private BaroSignError baroSignError = new BaroSignError();

	/**
	 * GET and POST take the same path, so the action name may arrive as a query parameter or as a
	 * form field.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		logger.debug("doGet start");

		doService(request, response);
	}
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		logger.debug("doPost start");

		doService(request, response);
	}

	/**
	 * A BaroSignException becomes a "result=fail" body. Any other exception is printed, logged and
	 * answered with the fail body of code 999.
	 */
	private void doService(HttpServletRequest request, HttpServletResponse response)
	                                                                              throws ServletException, IOException{
		// Java passes these references by value, so whatever runAction does with them, sendError
		// receives the empty strings set here.
		String reqIDStr = "";
		String stepStr = "";

		try{
			// The session is looked up with an empty request ID, because no request ID is known
			// before an action runs.
			HttpSession session = BaroSignSession.getSession(request,
					 										 response,
															 request.getRemoteAddr(),
															 "");
			// Without a session, no headers are set and no action runs; the client gets only the
			// fail body with GET_SESSION_FAIL.
			if(session == null){
				sendError(BaroSignError.GET_SESSION_FAIL, MessageLoader.getMessage(BaroSignError.GET_SESSION_FAIL, new String[]{"null"})
					    , request, response, "", "");
				return;
			}

			// HTTP Header 정보 삽입
			makeResponseHeader(request, response);

			// A new dispatcher is made for each request, so no dispatcher state carries over
			// between requests.
			BaroSignActionControllCenter action = new BaroSignActionControllCenter();
			action.runAction(request, response, reqIDStr, stepStr, session);
		}catch(BaroSignException ese){
			// The exception holds its code as an int, and sendError takes a string, so the code is
			// converted back here.
			sendError(String.valueOf(ese.getErrorCode()),
					  ese.getErrorMessage(),
					  request,
				 	  response,
				 	  reqIDStr,
				 	  stepStr);
		}catch(Exception e){
			e.printStackTrace();
			logger.error("", "", e.toString(), e);
			sendError(BaroSignError.UNKNOWN, MessageLoader.getMessage(BaroSignError.UNKNOWN, new String[]{"null"}),
					  request, response, reqIDStr, stepStr);
		}
	}

	private void makeResponseHeader(HttpServletRequest request, HttpServletResponse response)
													throws UnsupportedEncodingException{
		// Expires set as date 0 is the epoch, which is already past, so caches treat the reply as
		// stale.
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma","no-cache");
		response.setDateHeader("Expires", 0);

		response.setCharacterEncoding(BaroSignPropertiesLoader.getResponseEncording());
		response.setContentType(new StringBuffer()
		.append("text/html; charset=").append(BaroSignPropertiesLoader.getResponseEncording()).toString());
		// setHeader replaces the earlier value, so on HTTP/1.1 Cache-Control ends as no-cache; on
		// other protocols no-store stays.
		if(request.getProtocol().equals("HTTP/1.1")){
			response.setHeader("Cache-Control", "no-cache");
		}

		// A request encoding takes effect only before any parameter is read. doService calls this
		// before runAction reads "action", so that order must be kept. When the property is null,
		// the container's default encoding stays.
		if(BaroSignPropertiesLoader.getRequestEncording() != null){
			request.setCharacterEncoding(BaroSignPropertiesLoader.getRequestEncording());
		}
	}

	private void sendError(String code, String errorMsg, HttpServletRequest request,
               HttpServletResponse response, String reqIDStr, String stepStr
               ) throws IOException{

		String remoteAddr = request.getRemoteAddr();
		String referer = request.getHeader("Referer");
		String refererHost = null;
		// A Referer that is not a valid URL is logged as it is.
		if(referer != null && !referer.equals("") && !referer.equals("null")){
			try {
				refererHost = new URL(referer).getHost();
			} catch (MalformedURLException mue) {
				refererHost = referer;
			}
		}

		// The error is logged as one framed block: step, Referer host, request, cookies, then the
		// message, followed by the fail body.
		logger.error(remoteAddr, reqIDStr, "===============================================================================");
        logger.error(remoteAddr, reqIDStr, new StringBuffer().append("  step: [").append(stepStr).append("]").toString());
        logger.error(remoteAddr, reqIDStr, new StringBuffer().append("  referer: [").append(refererHost).append("]").toString());
        logger.error(remoteAddr, reqIDStr, new StringBuffer().append("  request: {").append(ServletUtil.requestToString(request)).append("}").toString());
        logger.error(remoteAddr, reqIDStr, new StringBuffer().append("  cookie: {").append(ServletUtil.cookieToString(request)).append("}").toString());
        logger.error(remoteAddr, reqIDStr, new StringBuffer().append("  ").append(errorMsg).toString());
        logger.error(remoteAddr, reqIDStr, "===============================================================================");
        sendFailResponseData(response, errorMsg);
	}

	/**
	 * Unlike the success bodies in BaroSignAction, the message is written without URL encoding.
	 * For example, "x" gives "result=fail&error_msg=x".
	 */
	protected void sendFailResponseData(HttpServletResponse response, String responseData)
												throws IOException{
		StringBuffer sb = new StringBuffer();
		sb.append("result").append("=").append("fail");
		sb.append("&").append("error_msg").append("=").append(responseData);
		response.getWriter().print(sb.toString());
	}
}
