/*
 * Handles the app's status-change call for one request id. It parses "rid", confirms BaroSignData
 * exists for it, records the caller's address on that object, logs the step and replies with the
 * text "NULL". No status value is read from the request, and the data is not written back to the
 * session here. Session details are printed before and after for debugging.
 */
package com.lordara.barosign.server.action;

import com.lordara.barosign.constant.BaroSignError;
import com.lordara.barosign.exception.BaroSignException;
import com.lordara.barosign.init.loader.BaroSignPropertiesLoader;
import com.lordara.barosign.init.loader.MessageLoader;
import com.lordara.barosign.server.data.BaroSignData;
import com.lordara.barosign.server.store.CACertStore;
import com.lordara.barosign.util.ServletUtil;

import java.io.IOException;

/**
 * 데이터 저장 서블릿 요청 처리 로직
 * 
 * 
 */
public class SetStatusBaroSignAction extends BaroSignAction {
	/**
	 * 전처리
	 */
	protected void preProc() {
	}

	/**
	 * 후처리
	 */
	protected void postProc() {
	}

	/**
	 * 요청처리 BaroSign Action(Set Status)
	 * 
	 * 상태정보를 서버에 저장한다.
	 * 
	 * @throws IOException
	 *             servlet 처리 IOException
	 */
	protected void excute() throws IOException, BaroSignException {
		String stepStr = "";
		int reqID = -1;

		String reqIDString = getRequest().getParameter("rid");

		// A bad or missing id is reported with the GETRESULT_WRONG_REQID code, the same one the
		// result-request action uses; a missing id gets the argument "null".
		if (reqIDString == null) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.GETRESULT_WRONG_REQID), MessageLoader
					.getMessage(BaroSignError.GETRESULT_WRONG_REQID, new String[] { "null" }));
		}

		try {
			reqID = Integer.parseInt(reqIDString);
		} catch (Exception e) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.GETRESULT_WRONG_REQID), MessageLoader
					.getMessage(BaroSignError.GETRESULT_WRONG_REQID, new String[] { reqIDString }));
		}

		// Unlike the other actions, this first debug log already carries the raw id text, since no
		// separate empty id string is kept.
		logger.debug(getRemoteAddr(), reqIDString,
				"##[before] actionSetStatus request_parameter reqID : " + reqID);

		printSessionInfo(getRequest(), getResponse());

		// Overwrites the static CACertStore.reqID with this request's id, as each of the other
		// actions does.
		CACertStore.reqID = reqIDString;

		// RequestSetCurrentState...
		logger.info(getRemoteAddr(), reqIDString,
				"5. App -> 서버(상태변경) 요청 시작");
		stepStr = "5. App -> 서버(상태변경) 요청 시작";
		logger.debug(getRemoteAddr(), reqIDString, "  request: {"
				+ ServletUtil.requestToString(getRequest()) + "}");
		logger.debug(getRemoteAddr(), reqIDString, "  cookie: {"
				+ ServletUtil.cookieToString(getRequest()) + "}");

		BaroSignData data = getData(reqID, BaroSignPropertiesLoader
				.getSessionClusterMode(), getRequest(), getResponse());

		// A missing entry fails with SETSTATUS_NOT_EXIST_REQID before the address is touched, so
		// unknown ids change nothing.
		if (data == null) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.SETSTATUS_NOT_EXIST_REQID), MessageLoader
					.getMessage(BaroSignError.SETSTATUS_NOT_EXIST_REQID, new String[] { reqIDString }));
		}

		// The update lands on the loaded object only; whether it persists depends on getData
		// returning the instance held in the session.
		data.setRemoteAddr(getRemoteAddr());

		// RequestSetCurrentState Success 응답
		logger.info(getRemoteAddr(), reqIDString,
				"5. App -> 서버(상태변경) 요청 종료");
		stepStr = "5. App -> 서버(상태변경) 요청 종료";
		logger.info(getRemoteAddr(), reqIDString,
				"6. 서버 -> App(상태변경) 응답 시작");
		stepStr = "6. 서버 -> App(상태변경) 응답 시작";
		logger.info(getRemoteAddr(), reqIDString, "  response: []");
		logger.info(getRemoteAddr(), reqIDString,
				"6. 서버 -> App(상태변경) 응답 종료");
		stepStr = "6. 서버 -> App(상태변경) 응답 종료";

		logger.debug(getRemoteAddr(), reqIDString,
				"##[after] actionSetStatus request_parameter reqID : " + reqID);
		printSessionInfo(getRequest(), getResponse());

		// Success is signalled by the literal text "NULL", not an empty body.
		sendSuccessResponseData("NULL");
	}
}
