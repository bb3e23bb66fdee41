/*
 * Answers the app's request for control information for one request id. It parses the numeric
 * "rid" parameter and loads the stored BaroSignData for it. It then rejects the request if
 * integrity checking is on and failed, or if the referer check failed. When the data names a
 * policy, it builds a URL-encoded query string from the configured policy plus a fresh nonce, the
 * server time, the language type and any stored params. It writes the updated data back to the
 * session before replying; with no policy name the reply body is empty. Every failure surfaces as
 * a BaroSignException with a BaroSignError code and a MessageLoader text.
 */
package com.lordara.barosign.server.action;

import com.lordara.barosign.constant.BaroSignConstant;
import com.lordara.barosign.constant.BaroSignError;
import com.lordara.barosign.exception.BaroSignException;
import com.lordara.barosign.init.loader.BaroSignPropertiesLoader;
import com.lordara.barosign.init.loader.MessageLoader;
import com.lordara.barosign.server.data.BaroSignData;
import com.lordara.barosign.server.store.CACertStore;
import com.lordara.barosign.util.ServletUtil;
import com.lordara.barosign.util.StringUtil;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.util.Base64Util;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * 데이터 저장 서블릿 요청 처리 로직
 * 
 * 
 */
public class RequestPolicyBaroSignAction extends BaroSignAction {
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
	 * 요청처리 BaroSign Action(제어 & 상태정보 획득)
	 * 
	 * 제어방식 및 상태정볼를 반환한다.
	 * 
	 * @throws IOException
	 *             servlet 처리 IOException
	 */
	protected void excute() throws IOException, BaroSignException {
		// rid and ridStr keep their placeholder values until parsing succeeds, so the "#[before]"
		// debug log is written with an empty id string.
		int rid = -1;
		String ridStr = "";
		StringBuffer stepStr = new StringBuffer();

		String ridString = getRequest().getParameter("rid");
		// A missing rid is reported with the literal "null" as message argument, while an
		// unparsable one such as "12a" is echoed back as received.
		if (ridString == null) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.GETFUNC_WRONG_REQID), MessageLoader
					.getMessage(BaroSignError.GETFUNC_WRONG_REQID, new String[] { "null" }));
		}

		try {
			rid = Integer.parseInt(ridString);
		} catch (Exception e) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.GETFUNC_WRONG_REQID), MessageLoader
					.getMessage(BaroSignError.GETFUNC_WRONG_REQID, new String[] { ridString }));
		}

		logger.debug(getRemoteAddr(), ridStr,
				"#[before] actionGetFunction request_parameter reqID : " + rid);

		printSessionInfo(getRequest(), getResponse());

		ridStr = ridString;

		// The id goes into the static CACertStore.reqID field, which the other three actions here
		// overwrite in the same way on each call.
		CACertStore.reqID = ridString;

		// RequestGet...
		logger.info(getRemoteAddr(), ridString,
				"7. App -> 서버(제어획득) 요청 시작");
		stepStr.append("7. App -> 서버(제어획득) 요청 시작");
		logger.info("#actionGetFunction reqID : " + rid);
		logger.debug(getRemoteAddr(), ridString, "  request: {"
				+ ServletUtil.requestToString(getRequest()) + "}");
		logger.debug(getRemoteAddr(), ridString, "  cookies: {"
				+ ServletUtil.cookieToString(getRequest()) + "}");

		// getData resolves the id according to the configured session cluster mode; null means no
		// data was registered under this id.
		BaroSignData data = getData(rid, BaroSignPropertiesLoader
				.getSessionClusterMode(), getRequest(), getResponse());

		if (data == null) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.GETFUNC_NOT_EXIST_REQID), MessageLoader
					.getMessage(BaroSignError.GETFUNC_NOT_EXIST_REQID, new String[] { rid + "" }));
		}

		logger.info(getRemoteAddr(), ridString, "@#@ 무결성 검증 설정정보 : "
				+ BaroSignPropertiesLoader.getVerifyOption());
		logger.info(getRemoteAddr(), ridString, "@#@ 무결성 검증 결과 : "
				+ data.getVerifyResult());

		// The integrity result only matters when the verify option is enabled, whereas the referer
		// result below is enforced on every request.
		if (BaroSignPropertiesLoader.getVerifyOption()) {
			if (!data.getVerifyResult()) {
				logger.info(getRemoteAddr(), ridString, "@#@ BaroSign Data : "
						+ data.toString());
				throw new BaroSignException(Integer.parseInt(BaroSignError.APP_VERIFY_FAIL),
						MessageLoader.getMessage(BaroSignError.APP_VERIFY_FAIL, new String[] { "null" }));
			}
		}

		if (!data.getRefererResult()) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.REFERER_CHECK_FAIL), MessageLoader
					.getMessage(BaroSignError.REFERER_CHECK_FAIL, new String[] { "null" }));
		}

		String caCertIDs = getRequest().getParameter("ca_cert_ids");
		String[] caIDs = null;
		// ca_cert_ids is split on the pipe character, escaped because split takes a regex: "A|B"
		// gives ["A", "B"]. An absent or empty value leaves caIDs null for extractionPolicy.
		if ((caCertIDs != null) && !caCertIDs.equals("")) {
			logger.info("RequestPolicyBaroSignAction caCertIDs: " + caCertIDs);
			caIDs = caCertIDs.split("\\|");
		}

		StringBuffer sb = new StringBuffer();
		String policyName = data.getPolicyName();
		// A null name, the literal text "null" or an empty name skips policy building entirely,
		// and the success response is then sent with an empty body.
		if ((policyName != null) && !policyName.equals("null")
				&& !policyName.equals("")) {
			String policy = extractionPolicy(policyName, caIDs);

			// A policy lookup that yields null or an empty string counts as an unknown policy
			// name.
			if (StringUtil.isNullEmpty(policy)) {
				throw new BaroSignException(Integer.parseInt(BaroSignError.GETFUNC_NOT_EXIST_POLICYNAME),
						MessageLoader.getMessage(BaroSignError.GETFUNC_NOT_EXIST_POLICYNAME,
								new String[] { policyName }));
			}

			try {
				INISecureRandom isr = new INISecureRandom();
				// The nonce is kept in two forms: URL-encoded in the response, and as the plain
				// Base64 text stored on the data for later requests.
				byte[] nonce = isr.doSecureRandom(BaroSignConstant.NONCE_SIZE);
				String nonceString = new String(Base64Util.encode(nonce));

				policy += "&nonce=";
				policy += URLEncoder.encode(nonceString,
						BaroSignPropertiesLoader.getResponseEncording());

				// 서버 시간(초 단위)을 Base64 인코딩하여 전달
				policy += "&server_time=";
				// Server time is whole seconds, Base64-encoded and then URL-encoded: 5123 ms
				// becomes "5" before encoding.
				policy += URLEncoder
						.encode(
								(new String(
										Base64Util.encode(Long
												.toString(System
														.currentTimeMillis() / 1000L).getBytes()))),
								BaroSignPropertiesLoader
										.getResponseEncording());

				policy += "&lang_type=";
				policy += URLEncoder.encode(BaroSignPropertiesLoader
						.getLanguageType(), BaroSignPropertiesLoader
						.getResponseEncording());

				// Stored params are appended as they are, without URL encoding, so they must
				// already be in query-string form.
				String params = data.getParams();
				if (!StringUtil.isNullEmpty(params)) {
					policy += "&";
					policy += data.getParams();
				}

				data.setNonce(nonceString);

				data.setRemoteAddr(getRemoteAddr());

				// Writing the data back under "BaroSignReqID" plus the id keeps the new nonce and
				// address visible to later actions using the same key.
				getSession().setAttribute("BaroSignReqID" + rid, data);
			} catch (Exception e) {
				throw new BaroSignException(Integer.parseInt(BaroSignError.UNKNOWN),
						MessageLoader.getMessage(BaroSignError.UNKNOWN, new String[] { "null" }));
			}

			// RequestGetFunction Success 응답
			logger.info(getRemoteAddr(), ridString,
					"7. App -> 서버(제어획득) 요청 종료");
			stepStr.append("7. App -> 서버(제어획득) 요청 종료");
			logger.info(getRemoteAddr(), ridString,
					"8. 서버 -> App(제어획득) 응답 시작");
			stepStr.append("8. 서버 -> App(제어획득) 응답 시작");

			sb.append(policy);

			// rid is always the last pair, so a reply ends like "...&lang_type=ko&rid=12".
			sb.append("&").append("rid").append("=").append(rid);
		}
		else {
			// RequestGetFunction Success 응답
			logger.info(getRemoteAddr(), ridString,
					"7. App -> 서버(제어획득) 요청 종료");
			stepStr.append("7. App -> 서버(제어획득) 요청 종료");
			logger.info(getRemoteAddr(), ridString,
					"8. 서버 -> App(제어획득) 응답 시작");
			stepStr.append("8. 서버 -> App(제어획득) 응답 시작");
		}

		logger.debug(getRemoteAddr(), ridString, "  response: [" + sb.toString()
				+ "]");
		logger.info(getRemoteAddr(), ridString, "8. 서버 -> App(제어획득) 응답 종료");
		stepStr.append("8. 서버 -> App(제어획득) 응답 종료");

		logger.debug(getRemoteAddr(), ridStr,
				"#[after] actionGetFunction request_parameter reqID : " + rid);
		printSessionInfo(getRequest(), getResponse());

		sendPolicySuccessResponseData(sb.toString());
	}

	/**
	 * Wraps BaroSignPropertiesLoader.getPolicyList, turning any exception into
	 * GETFUNC_NOT_EXIST_POLICYNAME; a null result is returned as is and rejected by excute.
	 */
	private String extractionPolicy(String policyName, String[] caIDs)
			throws BaroSignException {
		String retBuffer = null;

		try {
			retBuffer = BaroSignPropertiesLoader.getPolicyList(policyName,
					getRequest(), getResponse(), getSession(), caIDs);
		} catch (Exception e) {
			throw new BaroSignException(Integer.parseInt(BaroSignError.GETFUNC_NOT_EXIST_POLICYNAME), MessageLoader
					.getMessage(BaroSignError.GETFUNC_NOT_EXIST_POLICYNAME, new String[] { policyName }));
		}

		return retBuffer;
	}
}
