/*
 * Chooses an action class from the request's "action" parameter and runs it with the request,
 * response, session and client address. Matching ignores case, so "PINGCHECK" and "pingCheck" both
 * reach the ping action. A missing or unrecognised value raises BaroSignException with the
 * WRONG_ACTION code, which the servlet turns into a fail body. Before choosing, it records the
 * client address in CACertStore's static remoteAddr field.
 */
package com.lordara.barosign.server.action;

import com.lordara.barosign.constant.BaroSignError;
import com.lordara.barosign.exception.BaroSignException;
import com.lordara.barosign.init.loader.MessageLoader;
import com.lordara.barosign.logger.BaroSignServerLogger;
import com.lordara.barosign.server.store.CACertStore;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * 화면의 Action 정보로 각 처리 클래스를 호출하는 함수를 가진 클래스
 * 
 */
public class BaroSignActionControllCenter{

	protected BaroSignServerLogger logger = new BaroSignServerLogger(getClass());
	
	protected BaroSignError baroSignError = new BaroSignError();
	
	/**
	 * 화면의 Action 값을 받아 이를 처리하기 위한 처리 클래스 호출
	 * 
	 * @param request 	HttpServletRequest 객체
	 * @param response 	HttpServletResponse 객체
	 * @param reqIDStr	요청 ID 문자열
	 * @param stepStr	단계 코드 문자열
	 * @param session	현재 요청의 HttpSession 객체
	 * @throws IOException
	 * @throws BaroSignException
	 */
	public void runAction(HttpServletRequest request, HttpServletResponse response
						, String reqIDStr, String stepStr, HttpSession session) 
															throws IOException, BaroSignException{
		
		String action = request.getParameter("action");
		String remoteAddr = request.getRemoteAddr();

		this.logger.debug(new StringBuffer().append("##[")
											.append(remoteAddr)
											.append("]## Client Action : ")
											.append(action)
											.toString());

		// This runs before the action check, so even a rejected request overwrites the value left
		// by the previous call.
		CACertStore.remoteAddr = remoteAddr;
		if(action == null){
			// WRONG_ACTION is held as a string and is parsed to the int that BaroSignException
			// takes.
			throw new BaroSignException(
					Integer.parseInt(BaroSignError.WRONG_ACTION),
					MessageLoader.getMessage(BaroSignError.WRONG_ACTION, new String[]{"null"}));
		}else if("registAction".equalsIgnoreCase(action)){
			// Each branch builds a fresh action instance, so per-action fields such as noParamSet
			// are never shared between requests.
			new RegistActionBaroSignAction().run(request, response, session, remoteAddr);
		}else if("requestPolicy".equalsIgnoreCase(action)){
			new RequestPolicyBaroSignAction().run(request, response, session, remoteAddr);
		}else if("transferResult".equalsIgnoreCase(action)){
			new TransferResultBaroSignAction().run(request, response, session, remoteAddr);
		}else if("requestResult".equalsIgnoreCase(action)){
			new RequestResultBaroSignAction().run(request, response, session, remoteAddr);
		}else if("pingCheck".equalsIgnoreCase(action)){
			new PingCheckBaroSignAction().run(request, response, session, remoteAddr);
		}else if("setStatus".equalsIgnoreCase(action)){
			new SetStatusBaroSignAction().run(request, response, session, remoteAddr);
		}else{
			throw new BaroSignException(
					Integer.parseInt(BaroSignError.WRONG_ACTION),
					MessageLoader.getMessage(BaroSignError.WRONG_ACTION, new String[]{"null"}));
		}
	}
}
