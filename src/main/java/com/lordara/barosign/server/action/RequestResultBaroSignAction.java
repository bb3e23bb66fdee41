/*
 * Answers the browser's request for the stored result of one request id. It parses the numeric
 * "rid" parameter and loads its BaroSignData. It then replies with the return value recorded on
 * that data, which TransferResultBaroSignAction sets, or with the literal text "NULL" when none is
 * set yet. A missing or non-numeric id and an unknown id each end in a BaroSignException.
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
 * 결과요청 Action
 * 
 */
public class RequestResultBaroSignAction extends BaroSignAction {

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
	 * 요청처리 BaroSign Action(Result Get) 결과정보를 반환한다.
	 * 
	 * @throws IOException
	 *             servlet 처리 IOException
	 */
	protected void excute() throws IOException, BaroSignException {

		String reqIDStr = "";
		String stepStr = "";
		int reqID = -1;
		String reqIDString = getRequest().getParameter("rid");

		// Bad ids use GETRESULT_WRONG_REQID; a missing one is reported with the argument "null", a
		// non-numeric one with its raw text.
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

		// reqIDStr is still empty here, so this debug line carries no id; it takes the raw text
		// only afterwards.
		logger.debug(getRemoteAddr(), reqIDStr,
				"#actionGetFunctionResult request_parameter reqID : " + reqID);

		reqIDStr = reqIDString;

		CACertStore.reqID = reqIDString;

		// RequestGetFunctionResult...
		logger.info(getRemoteAddr(), reqIDString,
				"3. 브라우저 -> 서버(제어결과 획득) 요청 시작");
		stepStr = "3. 브라우저 -> 서버(제어결과 획득) 요청 시작";
		logger.debug(getRemoteAddr(), reqIDString, "  request: {"
				+ ServletUtil.requestToString(getRequest()) + "}");
		logger.debug(getRemoteAddr(), reqIDString, "  cookie: {"
				+ ServletUtil.cookieToString(getRequest()) + "}");
		BaroSignData data = getData(reqID, BaroSignPropertiesLoader
				.getSessionClusterMode(), getRequest(), getResponse());

		// An unknown id is reported with REGIST_NOT_EXIST_REQID rather than a GETRESULT code, with
		// the raw id text as argument.
		if (data == null) {
			// RequestGetFunctionResult Error 응답
			throw new BaroSignException(Integer.parseInt(BaroSignError.REGIST_NOT_EXIST_REQID), MessageLoader
					.getMessage(BaroSignError.REGIST_NOT_EXIST_REQID, new String[] { reqIDString }));
		}

		// Only the address on the loaded object is updated; this action does not write the data
		// back to the session.
		data.setRemoteAddr(getRemoteAddr());

		// RequestGetFunctionResult Success 응답
		logger.info(getRemoteAddr(), reqIDString,
				"3. 브라우저 -> 서버(제어결과 획득) 요청 종료");
		stepStr = "3. 브라우저 -> 서버(제어결과 획득) 요청 종료";
		logger.info(getRemoteAddr(), reqIDString,
				"4. 서버 -> 브라우저(제어결과 획득) 응답 시작");
		stepStr = "4. 서버 -> 브라우저(제어결과 획득) 응답 시작";

		String returnValue = data.getReturnValue();
		// A null result is answered with the text "NULL" instead of an empty body, the same text
		// the status and transfer actions send.
		if (returnValue == null) {
			logger.debug(getRemoteAddr(), reqIDString, "  response: [NULL]");
			logger.info(getRemoteAddr(), reqIDString,
					"4. 서버 -> 브라우저(제어결과 획득) 응답 종료");
			stepStr = "4. 서버 -> 브라우저(제어결과 획득) 응답 종료";

			sendSuccessResponseData("NULL");
		}
		else {
			logger.debug(getRemoteAddr(), reqIDString, "  response: ["
					+ returnValue + "]");
			logger.info(getRemoteAddr(), reqIDString,
					"4. 서버 -> 브라우저(제어결과 획득) 응답 종료");
			stepStr = "4. 서버 -> 브라우저(제어결과 획득) 응답 종료";

			sendSuccessResponseData(returnValue);
		}
	}
}
