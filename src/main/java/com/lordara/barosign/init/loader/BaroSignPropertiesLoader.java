package com.lordara.barosign.init.loader;

import com.lordara.barosign.constant.BaroSignConstant;
import com.lordara.barosign.server.store.CACertStore;
import com.lordara.barosign.server.store.CertOIDStore;
import com.lordara.barosign.util.CommonUtil;
import com.lordara.barosign.util.StringUtil;
import com.lordara.core.util.PropertiesManager;
import com.lordara.core.util.PropertiesRepository;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * @Description : BaroSignProperties 파일 로딩
 */
public class BaroSignPropertiesLoader implements CacheLoader {

	/**
	 * These fields are static but set by the constructor, so the last loader built decides what
	 * every static getter reads.
	 */
	private static String path; // single mode
	private static String charSet;
	public static final String CACertsField = "ca_certs";
	public static final String CertOIDsField = "cert_oids";
	private static PropertiesManager propMgr;
	
    public BaroSignPropertiesLoader(String filePath, String charSet) {
		this.path = filePath;
		this.charSet = charSet;
	}

	/**
	 * Main properties load
	 */
	public void load() {
		
		propMgr = PropertiesRepository.getPropertyRepository(BaroSignPropertiesLoader.class);
		
		propMgr.setPropertyFilePath(path);				// properties file path setting
		propMgr.setPropertyCharSet(charSet);			// properties charset setting
		// Properties are grouped by their policy_name attribute; getGroupProperties(policy)
		// depends on this setting.
		propMgr.setGroupAttributyKeyWord("BaroSign", BaroSignConstant.PNAME_POLICYNAME);	// properties group setting
		propMgr.load();								// properties load
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.lordara.barosign.init.loader.CacheLoader#close()
	 */
	public void close() {
		propMgr.close();
	}
	
	/**
	 * singleProperties's filepath getting.
	 * @return
	 */
	public static String getPath() {
		return path;
	}
	
	public static String getOidPath() {
		return propMgr.getSingleProperty("oid_path");
	}
	
	/**
	 * BaroSign 라이센스 키 경로 획득
	 * @return
	 */
	public static String getBaroSignLicenseKeyPath() {
		return propMgr.getSingleProperty("LicenseKeyPath");
	}
	
	/**
	 * BaroSign 메시지 경로 획득
	 * @return
	 */
	public static String getBaroSignMessagePropertyPath() {
		return propMgr.getSingleProperty("barosign_message_path");
	}
	
	public static String getSingleProperty(String key) {
		return getSingleProperty(key, null);
	}

	/**
	 * When StringUtil.isNull holds for the stored value, defaultValue is returned instead.
	 */
	public static String getSingleProperty(String key, String defaultValue) {
		String value = propMgr.getSingleProperty(key);
		
		if(StringUtil.isNull(value)) {
			return defaultValue;
		}
		return value;
	}
	
	/*------------------  Common Properties for INISAFE -------------------------*/
    
    /*
     * web application 이 session-cluster mode 로 운영 중인지 아닌지를 결정하는 property (기본값 0)
     */
	public static String getSessionClusterMode() {		
		return getSingleProperty("SessionClusterMode", "0");
	}
	
	
	/*
	 * Cookie(JSESSIONID등)를 받지 않는 방식. 사용자가 설정된 Cookie를 사용하지 않도록 설정한 경우
	 */
	public static boolean getOnlySessionID() {		
		// Only "false", in any case, gives false; any other value such as "0" or "no" gives true.
		String osid = getSingleProperty("OnlySessionID", "false");
		if ( "false".equalsIgnoreCase(osid) )
			return false;
		else
			return true;
	}
	
	/*
	 * Cookie(WMONID등)를 사용할 수 있도록 설정한 경우
	 */
	public static boolean getUseCookie() {		
		String uc = getSingleProperty("UseCookie", "false");
		if ( "false".equalsIgnoreCase(uc) )
			return false;
		else
			return true;
	}
	
	/*
	 * 세션Name설정
	 */
	public static String getSessionIDName() {		
		return getSingleProperty("SessionIDName", "JSESSIONID");
	}
	
	
	/*
	 * 인터넷 폼 서명 검증시 Session ID 검증가능하도록 설정한 경우
	 */
	public static boolean getVerifyOption() {		
		String vfOpt = getSingleProperty("VerifyOption", "false");
		if ( "false".equalsIgnoreCase(vfOpt) )
			return false;
		else
			return true;
	}
	
	/**
	 * "a.com|b.com" gives {a.com=a.com, b.com=b.com}. Entries are not trimmed, duplicates
	 * collapse, and an empty setting gives an empty map.
	 */
	public static HashMap getAllowDomainMap() {
		HashMap allowDomainMap = new HashMap();
		String domainList = getSingleProperty("AllowDomainList", "");
		if ( !StringUtil.isNullEmpty(domainList) ) {
			String[] tmp = domainList.split("\\|");
			int listSize = tmp.length;
			for(int i=0;i<listSize;i++) {
				allowDomainMap.put(tmp[i], tmp[i]);
			}
		}
		
		return allowDomainMap;
	}
	
	/*
	 * Cookie Only Mode 인 경우 Mandatory Cookie Name (JSESSIONID 포함) 들을 설정한다.
	 */
	public static String[] getMandatoryCookieName() {	
		// Returns null unless OnlySessionID is on and MandatoryCookieName is non-empty, so callers
		// must handle null.
		String[] mandatoryCookieName = null;
		if(getOnlySessionID()) {
			String cookieNames = getSingleProperty("MandatoryCookieName", "");
			if ( !StringUtil.isNullEmpty(cookieNames) ) {
				mandatoryCookieName = cookieNames.split("\\|");
			}
		}
		return mandatoryCookieName;
	}

	/*
	 * session cluster 관련 파라미터 설정
	 */
	public static String getSessionClusterParam() {		
		return getSingleProperty("SessionClusterParam");
	}

	/*
	 * 사용자 request encording 설정
	 */
	public static String getRequestEncording() {
		return getSingleProperty("request_encoding", "UTF-8");
	}

	/*
	 * 사용자 response encording 설정
	 */
	public static String getResponseEncording() {
		return getSingleProperty("response_encoding", "UTF-8");
	}
	
	/**
	 * 사이트 고객번호 설정 (use QR Data Provision)
	 * @return
	 */
	public static String getUid() {		
		return getSingleProperty("uid");
	}
	
	/**
	 * Mobile 에서 사용할 푸시사용여부
	 */
	public static String getPushUseYn() {
		return getSingleProperty("push_use_yn", "N");
	}
	
	/**
	 * 설치 가이드 페이지 설정 (use QR Data Provision)
	 */
	public static String getInstallGuide() {
		return getSingleProperty("install_guide");
	}
	

	/**
	 * Mobile 을 위한 안드로이드 검증을 위한 버전 설정 (use QR Data Provision)
	 * @return
	 */
	public static String getVersionAndoriod() {		
		return getSingleProperty("ver_and");
	}

	/**
	 * Mobile 을 위한 아이폰 검증을 위한 버전 설정 (use QR Data Provision)
	 * @return
	 */
	public static String getVersionIOS() {		
		return getSingleProperty("ver_ios");
	}
	
	/**
	 * 사용자 설정 language 설정 (use QR Data Provision)
	 * @return
	 */
	public static String getLanguageType() {		
		return getSingleProperty("lang_type");
	}

	/**
	 * 설정된 정책 값들을 정한 형태의 문자열 포맷으로 반환하는 함수<br>
	 * 정책은 key1=value1&key2=value2&...&keyN=valueN 의 포맷으로 반환되며 각 값은 URL 인코딩된다.
	 * @param policy	반환할 정책명
	 * @return			지정된 정책에 대한 결과를 문자열 포맷으로 반환
	 */
	public static String getPolicyList(String policy, HttpServletRequest request, HttpServletResponse response, HttpSession session, String[] caIDs) throws Exception {
		// Throws when no group has this policy name. Pairs follow HashMap iteration order, so
		// their order is not fixed.
		HashMap hmPolicy = propMgr.getGroupProperties(policy);
		if (hmPolicy == null)
			throw new Exception("No such policyName : " + policy);
		
		StringBuffer bufPolicy = new StringBuffer();
		Iterator iterPolicy = hmPolicy.keySet().iterator();
		Object value = null;
		while (iterPolicy.hasNext()) {
			String policyNm = (String) iterPolicy.next();
			value = hmPolicy.get(policyNm);
			
			// ca_certs holds '|'-separated paths; caIDs are passed on to choose which certificates
			// are written.
			if(CACertsField.equalsIgnoreCase(policyNm)) {
				String[] path = ((String)value).split("\\|");
				CACertStore objValue = CACertStore.loadCACerts(path);
				value = objValue.toString(caIDs);
				
				value = URLEncoder.encode(value.toString(), getResponseEncording());
			} else if (CertOIDsField.equalsIgnoreCase(policyNm)) {
				CertOIDStore objValue = CertOIDStore.loadCertOIDs(value.toString());
				value = URLEncoder.encode(objValue.toString(), getResponseEncording());
			} else {
				// Other values get {$...} placeholders resolved before encoding.
				value = rebuildProperty(request,response, session,(String)value);
				value = URLEncoder.encode(value.toString(), getResponseEncording());
			}
			
			// Values are URL-encoded but names are not, so a policy name must not contain '=' or
			// '&'.
			bufPolicy.append(policyNm).append(BaroSignConstant.EQUAL).append(value.toString()).append(BaroSignConstant.AND);
		}
		
		// This drops the trailing '&', so "a=1&b=2&" becomes "a=1&b=2". An empty group makes
		// subSequence(0, -1) throw.
		return bufPolicy.subSequence(0, bufPolicy.length() - 1).toString();
	}
	
	/**
	 * Property 변수에 wrapping 된 변수 변환
	 * @param prop
	 * @return
	 */
	private static String rebuildProperty(HttpServletRequest request, HttpServletResponse response, HttpSession session, String value) {
		if(request == null || value == null || value.equals("")) return value; 		// 값이 없는데 처리할 이유 없음
		boolean more = false;
		int spos = 0, epos = 0, pre_spos = 0, pre_epos = 0; 
		int start = 0;
		String sname = null;
		String[] strArr = null;
		String svalue = null;
		Object obj = null;
		
		do {
			pre_spos = spos;
			pre_epos = epos;
			spos = value.indexOf("{$", start);	// {$ 문자열 검색
			// Both searches start at start. Substitution stops at the first '}' found before the
			// next "{$", so any later placeholders are left as written.
			epos = value.indexOf("}", start);	// } 문자열 검색
			
			// Positions repeat when the previous placeholder had fewer than three parts and was
			// not replaced; the search then resumes past that '}'.
			if(spos == pre_spos && epos == pre_epos) {	// 이전과 같은 위치라면 다음 위치부터 다시 검색
				start = epos + 1;
			} else if(spos >= 0 && spos < epos) {
				more = true;
				sname = value.substring(spos+2, epos); 	// ex) :  key{$request.parameters.name}value -> sname = request.parameters.name 
					
				strArr = CommonUtil.split(sname, '.');	// . 구분으로 split
					
				// Names may contain dots; parts after the second dot are joined back into
				// strArr[2].
				if(strArr.length >= 3) {// request.attributes.이름
					if(strArr.length > 3) {	// 이름에 '.'이 포함된 경우 나머지를 이어붙임
						for(int i=3; i<strArr.length; i++){
							strArr[2] = strArr[2] + "." + strArr[i];
						}
					}
					
					strArr[0] = strArr[0].toLowerCase();
					strArr[1] = strArr[1].toLowerCase();
					svalue = null;
					
					if(strArr[0].equals("request")) {
						if(strArr[1].equals("parameters")) svalue = request.getParameter(strArr[2]);
						else if(strArr[1].equals("attributes")) {
							obj = request.getAttribute(strArr[2]);
							if(obj != null) svalue = obj.toString();
							else svalue = null;
						}
						else if(strArr[1].equals("headers")) svalue = request.getHeader(strArr[2]);
					} else if (strArr[0].equals("session")) {
						if(session != null) {
							obj = session.getAttribute(strArr[2]);
							if(obj != null) svalue = obj.toString();
							else svalue = null;
						}
					}
					
					/* 값이 없는 경우 빈 문자열로 치환 */
					if(svalue == null || svalue.equals("")) svalue = "";
					
					// The search goes on after the substituted value, so a value that itself
					// contains a placeholder is left as it is.
					value = value.substring(0, spos) + svalue + value.substring(epos+1);
					start = spos + svalue.length();
					spos = -1;	// 다음 변수가 같은 위치에 와도 미치환으로 보지 않음
				}
			} else more = false;
		} while(more);
		
		return value;
	}
	
	public String toString() {
		return propMgr.toString();
	}
	
	/**
	 * Rfc3280Mode is Lordara CA Validator.
	 * @return
	 */
	public static String getRfc3280Mode() {		
		// Defaults to "1" when the setting is unset.
		return getSingleProperty("Rfc3280Mode", "1");
	}

	/*----------------------------- CPV Applicaion configurations -----------------------------------------------------------------*/
	
	/**
	 * CPV를 위한 properties 위치 설정
	 */
	public static String getCpvPropertiesPath() {		
		return getSingleProperty("cpvPropertiesPath");
	}
	
	/**
	 * CPV 수행시 서명 검증을 위한 Category 설정
	 */
	public static String getCpvCategory() {		
		// Falls back to the "default" category.
		return getSingleProperty("cpvCategory", "default");
	}

}
