/*
 * Answers a ping by logging the request and its cookies, then replying with a success body that
 * carries no real data.
 */
package com.lordara.barosign.server.action;

import com.lordara.barosign.exception.BaroSignException;
import com.lordara.barosign.util.ServletUtil;

import java.io.IOException;

public class PingCheckBaroSignAction extends BaroSignAction{
	
	protected void preProc(){}
	
	protected void excute() throws IOException, BaroSignException{
		// A ping has no request ID, so the log lines get an empty one.
		String reqIDString = "";
		
		logger.info(getRemoteAddr(), reqIDString, "0. 브라우저 -> 서버(ping) 요청 시작");
		logger.debug(getRemoteAddr(), reqIDString, new StringBuffer().append("  request: {").append(ServletUtil.requestToString(getRequest())).append("}").toString());
		logger.debug(getRemoteAddr(), reqIDString, new StringBuffer().append("  cookie: {").append(ServletUtil.cookieToString(getRequest())).append("}").toString());
		logger.info(getRemoteAddr(), reqIDString, "0. 브라우저 -> 서버(ping) 요청 종료");

		logger.info(getRemoteAddr(), reqIDString, "0. 서버 -> 브라우저(ping) 응답 시작");
		logger.info(getRemoteAddr(), reqIDString, "  response: []");
		logger.info(getRemoteAddr(), reqIDString, "0. 서버 -> 브라우저(ping) 응답 종료");

		// "NULL" has no characters that need encoding, so the body is exactly
		// "result=success&NULL".
		sendSuccessResponseData("NULL");
	}
	
	protected void postProc(){}
}
