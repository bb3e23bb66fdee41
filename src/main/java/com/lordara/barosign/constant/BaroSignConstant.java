package com.lordara.barosign.constant;

/** 
 * @Description : BaroSign 에서 구현되어야 할 상수들을 모아놓은 파일
 */
public interface BaroSignConstant {
	/**
	 * Parameter names the client and server must spell identically; changing one breaks request
	 * parsing on the side that is not updated.
	 */
	public static final String PNAME_ACTION = "action";								//client에서 넘어오는 action 이름				
	public static final String PNAME_FUNC_PARAM_PREFIX = "param";					//App 함수 호출시 param 이름 Prefix
	public static final String PNAME_RETURN_VALUE = "returnValue";					//App 함수 호출 결과를 넣어주는 param (Client에서 return value를 이 key로 set해야 하며 getFunction 호출시 returnValue 를 결과 리턴)
	public static final String PNAME_DEVICE_INFO = "devInfo";						//디바이스 정보와 관련된 parameter
	/**
	 * Also passed to the properties manager as the group keyword in BaroSignPropertiesLoader.load,
	 * so renaming it changes how policy groups are read from the properties file.
	 */
	public static final String PNAME_POLICYNAME = "policy_name";					//정책 이름
	public static final String PNAME_POLICYLIST = "policy_list";					//정책 리스트
	public static final String PNAME_CACERTIDNAME = "ca_cert_ids";					//인증서선버 CA 파라미터명 
	
	public static final String PNAME_REQUEST_ID = "rid";							//client 에서 Request 할 때 생성되는 RequestID.
																					//Cookie 사용하지 않을 경우 session store 에 저장되는 key 
	public static final String PNAME_SESSION_COOKIE_ID = "sid";						//registAction 을 통해 발급되는 session cookie ID
	public static final String PNAME_UID = "uid";									//사이트 고객번호 uid=F2134_ 와 같은 형태로 사용한다.(use QR Data Provision)
	public static final String PNAME_URL = "url";
	public static final String PNAME_PUSH_USE_YN = "push_use_yn";					//푸시인증서 Renewal 을 위한 정책	
	public static final String PNAME_QRDATA = "qrData";
	public static final String PNAME_INSTALL_GUIDE = "install_guide";				//설치 가이드 페이지 정책
	
	public static final String ACTION_REGIST_ACTION = "registAction";				//Regist Action 구분자 
	public static final String ACTION_REQUEST_POLICY = "requestPolicy";				//RequestPolicy Action 구분자 
	public static final String ACTION_TRANSFER_RESULT = "transferResult";			//TransferResult Action 구분자 
	public static final String ACTION_REQUEST_RESULT = "requestResult";				//RequestResult Action 구분자 
	
	public static final String REQ_ID_KEY_PREFIX = "BaroSignReqID";					//Client로 부터 넘겨받은 RequestID (rid)를 Request Session 에 저장할 때 사용하는 Prefix
	public static final int NONCE_SIZE = 32;										//RequestID 생성시 (N)once size
	
	/**
	 * The result value is compared as text, so clients must send exactly "success" or "fail".
	 */
	public static final String RESPONSE_RESULT_NAME = "result";						//Response에 넣어줄 Result Key 
	public static final String RESPONSE_ERROR_MESSAGE = "error_msg";				//Response에 넣어줄 Error Message Key
	public static final String RESPONSE_RESULT_SUCCESS = "success";					//Result의 성공값
	public static final String RESPONSE_RESULT_FAIL = "fail";						//Result의 실패값
	
	
	/**
	 * EQUAL and AND build the key=value&key=value policy string in getPolicyList.
	 */
	public static final String EQUAL = "=";
	public static final String AND = "&";
	public static final String SEMICOLON = ";";
	public static final String SPACE = " ";
	public static final String NULL = "NULL";
	
	/**
	 * The three mode codes are 100 apart and must stay distinct, since a mode is chosen by
	 * comparing these values.
	 */
	public static final int ENC_MODE_NOTHING = 100;
	public static final int ENC_MODE_MSG = 200;
	public static final int ENC_MODE_MSG_WITH_INTEGRITY_DATA = 300;
}
