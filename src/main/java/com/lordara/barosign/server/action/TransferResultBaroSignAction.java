/*
 * Stores the app's result for one request id so that RequestResultBaroSignAction can later hand it
 * to the browser. It parses "rid", loads the BaroSignData and reads the "returnValue" parameter.
 * When the value reports ret=1, it inserts a URL-encoded "&rid=<id>" before any trailing
 * "&clientPushId" part. The value is saved on the data, which is written back to the session under
 * "BaroSignReqID" plus the id, the key the policy action also uses. Missing ids, unknown ids and a
 * missing returnValue raise BaroSignException.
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
import java.net.URLEncoder;

/**
 * 데이터 저장 서블릿 요청 처리 로직
 * 
 * 
 */
public class TransferResultBaroSignAction extends BaroSignAction {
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
	 * 요청처리 BaroSign Action(Set Function Result)
	 * 
	 * 결과정보를 서버에 저장한다.
	 * 
	 * @throws IOException
	 *             servlet 처리 IOException
	 */
	protected void excute() throws IOException, BaroSignException {

		int reqID = -1;
		String reqIDStr = "";
		String stepStr = "";

		String reqIDString = getRequest().getParameter("rid");

		// Both a missing and a non-numeric id use SETRESULT_WRONG_REQID; the message argument is
		// "null" or the raw text.
		if (reqIDString == null) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.SETRESULT_WRONG_REQID), MessageLoader
					.getMessage(BaroSignError.SETRESULT_WRONG_REQID, new String[] { "null" }));
		}

		try {
			reqID = Integer.parseInt(reqIDString);
		} catch (Exception e) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.SETRESULT_WRONG_REQID), MessageLoader
					.getMessage(BaroSignError.SETRESULT_WRONG_REQID, new String[] { reqIDString }));
		}

		logger.debug(getRemoteAddr(), reqIDString,
				"#[before] actionSetFunctionResult request_parameter reqID : "
						+ reqID);

		reqIDStr = reqIDString;

		CACertStore.reqID = reqIDString;

		// SetFunctionResult...
		logger.info(getRemoteAddr(), reqIDString,
				"9. App -> 서버(제어결과 저장) 요청 시작");
		stepStr = "9. App -> 서버(제어결과 저장) 요청 시작";
		logger.debug(getRemoteAddr(), reqIDString, "  request: {"
				+ ServletUtil.requestToString(getRequest()) + "}");
		logger.debug(getRemoteAddr(), reqIDString, "  cookie: {"
				+ ServletUtil.cookieToString(getRequest()) + "}");

		BaroSignData data = getData(reqID, BaroSignPropertiesLoader
				.getSessionClusterMode(), getRequest(), getResponse());
		// An unknown id is reported with the parsed number as argument, so "007" appears as "7".
		if (data == null) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.SETRESULT_NOT_EXIST_REQID), MessageLoader
					.getMessage(BaroSignError.SETRESULT_NOT_EXIST_REQID, new String[] { reqID + "" }));
		}

		String returnValue = getRequest().getParameter("returnValue");

		// Only an absent parameter is rejected; an empty returnValue passes and is stored as an
		// empty string.
		if (returnValue == null) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.SETRESULT_WRONG_RETURNVALUE), MessageLoader
					.getMessage(BaroSignError.SETRESULT_WRONG_RETURNVALUE, new String[] { "null" }));
		}

		// Only the single character after the first "ret=" is checked. If "ret=" is absent or ends
		// the value, ret stays ' ' and the value is stored unchanged.
		int pos = returnValue.indexOf("ret=");
		char ret = ' ';
		if (pos != -1 && pos + 4 < returnValue.length()) {
			ret = returnValue.charAt(pos + 4);
		}
		if (ret == '1') {
			// The inserted part is URL-encoded, so under UTF-8 reqID 12 becomes "%26rid%3D12". Its
			// "&" and "=" therefore stay inside the stored value instead of starting a new pair.
			String encodeReqID = URLEncoder.encode("&rid=" + reqID,
					BaroSignPropertiesLoader.getResponseEncording());

			// clientPushId 가 있으면 그 앞에 rid 를 끼워 넣는다
			if (returnValue.indexOf("&clientPushId") > -1) {
				// The presence test uses indexOf, but the split uses lastIndexOf. With reqID 12,
				// "ret=1&x=2&clientPushId=abc" is stored as
				// "ret=1&x=2%26rid%3D12&clientPushId=abc".
				String clientPushId = returnValue.substring(returnValue
						.lastIndexOf("&clientPushId"), returnValue.length());
				returnValue = returnValue.substring(0, returnValue
						.lastIndexOf("&clientPushId"));
				data.setReturnValue(returnValue + encodeReqID + clientPushId);
			}
			else {
				data.setReturnValue(returnValue + encodeReqID);
			}
		}
		else {
			// Any result other than '1', including a missing "ret=", is stored exactly as
			// received.
			data.setReturnValue(returnValue);
		}

		data.setRemoteAddr(getRemoteAddr());

		// Writing back under the same key lets the result request read the stored value, whatever
		// the cluster mode returned from getData.
		getSession().setAttribute("BaroSignReqID" + reqID, data);

		// SetFunctionResult Success 응답
		logger.info(getRemoteAddr(), reqIDString,
				"9. App -> 서버(제어결과 저장) 요청 종료");
		stepStr = "9. App -> 서버(제어결과 저장) 요청 종료";
		logger.info(getRemoteAddr(), reqIDString,
				"10. 서버 -> App(제어결과 저장) 응답 시작");
		stepStr = "10. 서버 -> App(제어결과 저장) 응답 시작";
		logger.debug(getRemoteAddr(), reqIDString, "  response: []");
		logger.info(getRemoteAddr(), reqIDString,
				"10. 서버 -> App(제어결과 저장) 응답 종료");
		stepStr = "10. 서버 -> App(제어결과 저장) 응답 종료";

		logger.debug(getRemoteAddr(), reqIDString,
				"#[afer]actionSetFunctionResult request_parameter reqID : "
						+ reqID);
		printSessionInfo(getRequest(), getResponse());

		// The app gets the literal "NULL" as its success body; the stored value itself is not
		// echoed.
		sendSuccessResponseData("NULL");
	}
}
