package com.lordara.barosign.server.session;

import com.lordara.barosign.constant.BaroSignError;
import com.lordara.barosign.exception.BaroSignException;
import com.lordara.barosign.init.loader.BaroSignPropertiesLoader;
import com.lordara.barosign.logger.BaroSignServerLogger;
import com.lordara.barosign.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BaroSignSession {
	
	private static BaroSignServerLogger logger = new BaroSignServerLogger(BaroSignSession.class);
	
	/**
	 * 세션 클러스팅 설정이 적용된 세션 Object를 return.
	 *
	 * <p> 제3의 세션(Mode 2)을 사용하려면 SessionClusterParam에 설정된 클래스가
	 * HttpSession을 구현하고 아래 생성자를 가져야 한다.
	 * <pre>
	 *   public 클래스명(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 * </pre>
	 *
	 * @param request       요청 정보
	 * @param response      응답 정보
	 * @param remoteAddr    Client의 IP 주소
	 * @param reqIDStr      client의 요청을 구분짓기 위한 ID값
	 * @return the http session, 제3의 세션 생성에 실패하면 null
	 */
	public static HttpSession getSession(HttpServletRequest request, HttpServletResponse response, String remoteAddr, String reqIDStr) {
		HttpSession ses = null;
		// Modes are compared as strings ignoring case, and modes 0 and 1 both use the container
		// session. An unknown mode falls back to the container session with a warning.
		if ("0".equalsIgnoreCase(BaroSignPropertiesLoader.getSessionClusterMode())) {
			// 일반(New) - normal session
			ses = request.getSession(true);
		} else if ("1".equalsIgnoreCase(BaroSignPropertiesLoader.getSessionClusterMode())) {
			ses = request.getSession(true);
		} else if ("2".equalsIgnoreCase(BaroSignPropertiesLoader.getSessionClusterMode())){
			String sessionClusterParam = BaroSignPropertiesLoader.getSessionClusterParam();
			logger.debug(remoteAddr, reqIDStr, " SessionClusterParam: " + sessionClusterParam);
			
			// Every mode 2 failure returns null instead of falling back to the container session.
			if (StringUtil.isNullEmpty(sessionClusterParam)) {
				logger.error(remoteAddr, reqIDStr, "제3의 세션을 위한 SessionClusterParam 값이 설정되지 않았습니다.");
				return null;
			}
			Class sessionClass;
			Constructor sessionConstructor;	  
			try {
				sessionClass = Class.forName(sessionClusterParam);
				sessionConstructor = null;
			} catch(Exception ex) {
				logger.error(remoteAddr, reqIDStr, "세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다.");
				logger.error(remoteAddr, reqIDStr, " >> 생성에 사용된 클래스 : " + sessionClusterParam);
				logger.error(remoteAddr, reqIDStr, " >> 상세 오류 : " + ex);
				return null;
			}
			 
			try {
			    // Only a public constructor taking exactly (HttpServletRequest,
			    // HttpServletResponse) is found. Any lookup failure is folded into
			    // sessionConstructor == null.
			    sessionConstructor = sessionClass.getConstructor(
			            new Class [] { HttpServletRequest.class, HttpServletResponse.class });
			} catch (Exception e) {
				sessionConstructor = null;
			}
			if (sessionConstructor == null) {
				logger.error(remoteAddr, reqIDStr, "세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다.");
				logger.error(remoteAddr, reqIDStr, " >> "+sessionClusterParam+" 클래스에 아래 생성자가 없습니다.");
				logger.error(remoteAddr, reqIDStr, " >> public "+sessionClusterParam+"(javax.servlet.HttpServletRequest, javax.servlet.HttpServletResponse);");
				return null;
			}
			try {
				// A class that does not implement HttpSession fails this cast with
				// ClassCastException. That is caught below like a constructor failure.
				ses = (HttpSession) sessionConstructor.newInstance(new Object [] {
				        request,
				        response
				});
			} catch (Exception ex) {
				logger.error(remoteAddr, reqIDStr, "세션 클러스트링을 위한 제3의 세션을 생성하는 도중 오류가 발생했습니다.");
				logger.error(remoteAddr, reqIDStr, " >> 생성에 사용된 클래스 : " + sessionClusterParam);
				logger.error(remoteAddr, reqIDStr, " >> 상세 오류 : " + ex);
				return null;
			}
		} else {
			logger.warn(remoteAddr, reqIDStr,
					"알 수 없는 Mode: [" + BaroSignPropertiesLoader.getSessionClusterMode() + "]");
			logger.warn(remoteAddr, reqIDStr, "일반 session을 사용합니다.");
			ses = request.getSession(true);
			
		}

		if(ses == null) {
			logger.error(remoteAddr, reqIDStr, "세션 클러스트링을 위한 제3의 세션을 생성하는 도중 "
			        + "오류가 발생하여 일반 세션으로 전환합니다.");
			ses = request.getSession(true);
		}

		return ses;
	}

	/**
	 * 세션에서 이름이 BaroSignReqID로 시작하는 속성들을 삭제한다.
	 *
	 * @param request 요청 정보
	 * @param response 응답 정보
	 * @exception IOException
	 * @exception BaroSignException 세션을 얻지 못한 경우
	 */
	public synchronized void removeSession(HttpServletRequest request, HttpServletResponse response) 
	    throws IOException, BaroSignException {
		
		// An empty request ID is logged for this call.
		HttpSession session = getSession(request, response, request.getRemoteAddr(), "");
		if(session == null) {
		    throw new BaroSignException(Integer.parseInt(BaroSignError.GET_SESSION_FAIL), null);
		}

		Enumeration keys = session.getAttributeNames();

		while (keys.hasMoreElements()) {
			String nextKey = (String) keys.nextElement();

			// The prefix match is case-sensitive; attributes with other names are left in place.
			if (nextKey.startsWith("BaroSignReqID")) {
				session.removeAttribute(nextKey);
			}
		}
	}

	/**
	 * 클라이언트의 세션 정보 문자열("name=value; name=value")을 만든다.
	 * OnlySessionID 옵션이 설정되어 있으면 SESSIONID와 Mandatory name에 설정된 쿠키만,
	 * 그렇지 않으면 모든 쿠키를 세션 정보에 포함한다.
	 *
	 * @param session the session
	 * @param remoteAddr    Client의 IP 주소
	 * @param cookies Client의 쿠키 정보
	 * @param reqID client의 요청을 구분짓기 위한 ID값
	 * @return 클라이언트의 세션 정보를 return session info
	 * @exception BaroSignException
	 */
	public String makeSession(HttpSession session, String remoteAddr, Cookie[] cookies, String reqID) 
            throws BaroSignException {
		
		// UseCookie 옵션이 false 일경우 SessionID 값을 추출하는 방법은 session.getId() 를 사용한다.
		// true 일 경우에는 Cookie에서 SessionIDName 에 해당하는 값을 추출하는 것을 우선으로 한다.
		// Cookie가 존재하지 않으면 session.getId() 를 사용한다.
		StringBuffer sessionInfo = new StringBuffer();

		if (BaroSignPropertiesLoader.getOnlySessionID() == true) {
			String sessionId = "";
			
			if (BaroSignPropertiesLoader.getUseCookie() == true) {
				logger.info(remoteAddr, reqID, "   cookie에서 SESSIONID를 추출 합니다.");
				// Without a cookie named SessionIDName, sessionId falls back to session.getId().
				if (cookies != null) {
				    int len = cookies.length;
					for (int i = 0; i < len; ++i) {
						Cookie element = cookies[i];
						
						// The name match is case-sensitive here, while the all-cookies branch
						// below matches it ignoring case.
						if (element.getName().equals(BaroSignPropertiesLoader.getSessionIDName())) {
							sessionId = element.getValue();
							break;
						}
					}
				}
				if (sessionId.equals("")) {
					logger.warn(remoteAddr, reqID, "   cookie에서 SESSIONID를 추출 할 수 없어 session.getId()로 SESSIONID를 추출 합니다.");
					sessionId = session.getId();
				}
			} else {
				logger.info(remoteAddr, reqID,
				        "   session.getId()로 SESSIONID를 추출 합니다.");
				sessionId = session.getId();
			}
			logger.debug(remoteAddr, reqID, "   SESSIONID: " + sessionId);

			// The session id entry always comes first. Mandatory cookies follow, in request order.
			sessionInfo.append(BaroSignPropertiesLoader.getSessionIDName()).append("=").append(sessionId);
			sessionInfo.append(";").append(" ");
			if (cookies != null) {
				for (int i = 0, len = cookies.length; i < len; i++) {
					if (checkCookieName(cookies[i].getName())) {
						sessionInfo.append(cookies[i].getName());
						sessionInfo.append("=");
						sessionInfo.append(cookies[i].getValue());
						sessionInfo.append(";").append(" ");
					}
				}
			}
			logger.debug(remoteAddr, reqID, "   sessioninfo: " + sessionInfo.toString());
		} else {
			if (cookies == null) {
				String sessionId = "";
				logger.debug(remoteAddr, reqID, "   cookie가 존재하지 않습니다.");

				if (BaroSignPropertiesLoader.getUseCookie() == true) {
					logger.warn(remoteAddr, reqID, "   cookie에서 SESSIONID를 추출 할 수 없어 session.getId()로 SESSIONID를 추출 합니다.");
					sessionId = session.getId();
				} else {
					logger.info(remoteAddr, reqID,
					        "   session.getId()로 SESSIONID를 추출 합니다.");
					sessionId = session.getId();
				}

				sessionInfo.append(BaroSignPropertiesLoader.getSessionIDName()).append("=").append(sessionId);
				sessionInfo.append(";").append(" ");
			} else {
				int cookieSize = cookies.length;
				boolean isDup = false;

				for (int counter = 0; counter < cookieSize; counter++) {
					if (cookies[counter].getName().equalsIgnoreCase(BaroSignPropertiesLoader.getSessionIDName())) {
						// Only the first cookie matching SessionIDName is written, under that
						// cookie's own spelling. Later matches are logged and dropped.
						if (!isDup) {
							sessionInfo.append(cookies[counter].getName());
							sessionInfo.append("=");
							// With UseCookie off, the cookie's name is kept but its value is
							// replaced by the container session id.
							if (BaroSignPropertiesLoader.getUseCookie() == true) {
								logger.info(remoteAddr, reqID,
								        "   cookie에서 SESSIONID를 추출 합니다.");
								sessionInfo.append(cookies[counter].getValue());
							} else {
								logger.info(remoteAddr, reqID,
								       "   session.getId()로 SESSIONID를 추출 합니다.");
								sessionInfo.append(session.getId());
							}
							sessionInfo.append(";").append(" ");
							isDup = true;
						} else {
							logger.debug(remoteAddr, reqID, "   "+BaroSignPropertiesLoader.getSessionIDName()+"가 이미 추가되어 있어 추가하지 않습니다.");
						}
					} else {
						// All other cookies are copied in request order, each followed by "; ".
						// The final two characters are trimmed on return.
						sessionInfo.append(cookies[counter].getName());
						sessionInfo.append("=");
						sessionInfo.append(cookies[counter].getValue());
						sessionInfo.append(";").append(" ");
					}
				}

				logger.debug(remoteAddr, reqID, "   Cookie 조립 후 sessioninfo: " + sessionInfo.toString());

				// Any occurrence of the name anywhere in the built string counts as present,
				// including inside another cookie's name or value. The session.getId() entry is
				// added only when none is found, which also covers an empty cookie array.
				if (sessionInfo.indexOf(BaroSignPropertiesLoader.getSessionIDName()) < 0) {
					sessionInfo.append(BaroSignPropertiesLoader.getSessionIDName()).append("=").append(session.getId());
					sessionInfo.append(";").append(" ");
					logger.warn(remoteAddr, reqID, "   "+BaroSignPropertiesLoader.getSessionIDName()+" 존재하지 않아 추가합니다.");
					logger.debug(remoteAddr, reqID, "   SESSIONID 추가 후 sessioninfo: " + sessionInfo.toString());
				}
			}
		}
		// 마지막 "; " 제거
		return sessionInfo.subSequence(0, sessionInfo.length() - 2).toString();
	}

	/**
	 * 쿠키 name이 Mandatory name에 설정되어 있는지 여부 확인 
	 * Mandatory name에 설정된 값들만 세션정보에 추가하기 위함
	 *
	 * @param name 쿠키 name
	 * @return  쿠키 name이 Mandatory name에 설정되어 있는 경우에만 true 값을 return 
	 */
	private boolean checkCookieName(String name) {
		// With no mandatory names configured, only the session id entry goes into the session
		// info.
		if (BaroSignPropertiesLoader.getMandatoryCookieName() == null) {
			return false;
		} else {
			boolean result = false;
			String[] mandatoryCookieNames = BaroSignPropertiesLoader.getMandatoryCookieName();
            for (String element : mandatoryCookieNames) {
                // Mandatory names match ignoring case, and the first hit ends the scan.
                if (name.equalsIgnoreCase(element)) {
                    result = true;
                    break;
                }
            }
			return result;
		}
	}
}
