package com.lordara.barosign.constant;

/** 
 * @Description : 사용되는 ErrorCode 정의
 */
public class BaroSignError {
	//InitializeServlet 에서 사용되는 Error. Error Code 100~199 
	public static final String PROPERTY_LOAD_FAIL = "100";					//BaroSign 사용을 위한 Main Properties 파일 로딩 실패
	/**
	 * Codes are kept as strings; compare them with equals, not ==. BaroSignException takes an int
	 * code, so a code must be parsed before it is passed there.
	 */
	public static final String GET_SESSION_FAIL = "101";					//Session 정보 획득 실패
	/**
	 * Each action has its own block of a hundred codes. Add new codes inside the block of the
	 * action that raises them, so the hundreds digit still names the source.
	 */
	public static final String WRONG_ACTION = "102";						//Client에서 왔지만 BaroSign 용 action이 아닌세션을 획득하지 못할 경우
	public static final String GENERATE_REQID_FAIL = "103";		//RequestID 생성 실패
	public static final String APP_VERIFY_FAIL = "104";							//앱 검증 실패 
	public static final String REFERER_CHECK_FAIL = "105";						//Referer 검증 실패
	/**
	 * 999 lies outside every action block and serves as the catch-all.
	 */
	public static final String UNKNOWN = "999";								//알수 없는 오류 

	
	//RegistAction 호출시 사용되는 Error. Error Code 200~299
	public static final String REGIST_WRONG_MODE = "200";					//유효하지 않은 mode 
	public static final String REGIST_SAVE_DATA_FAIL = "203";				//RequestID, SessionID 저장 실패
	public static final String REGIST_NO_COOKIE_DATA = "204";				//Cookie 방식일 경우, 쿠키 정보가 넘어오지 않는 경우에러
	public static final String REGIST_NOT_EXIST_REQID = "205";				//Cookie->Seesion-Store 방식일 경우 RequestID에 해당하는 Session-Store 정보가 없는 경우 
  
	
	//RequestPolicy API 호출시 사용되는 Error. Error Code 300~399
	public static final String GETFUNC_WRONG_REQID = "300";					//기존 RequestID 정보가 없으며 유효하지 않은 RequestID 
	public static final String GETFUNC_WRONG_POLICYNAME = "301";			//기존 RequestID 정보가 없고 유효하지 않은 PolicyName의 RequestID
	public static final String GETFUNC_NOT_EXIST_REQID = "302";				//크로스 도메인 상황으로 인하여 registAction 통해 정보 전달 받았으나 RequestID에 해당하는 RequestInfo가 없음  
	public static final String GETFUNC_NOT_EXIST_POLICYNAME = "303";		//크로스 도메인 상황으로 인하여 registAction 통해 정보 전달 받았으나 PolicyName 이 없음
	
	
	//TransferResult API 사용되는 Error. Error Code 400~499
	public static final String SETRESULT_WRONG_REQID = "400";				//잘못된 RequestID
	public static final String SETRESULT_WRONG_RETURNVALUE = "401";			//잘못된 ReturnValue  (ReturnValue id 가 넘어오지 않았음)
	public static final String SETRESULT_NOT_EXIST_REQID = "402";			//cookie->session-store 의 경우 RequestID에 해당하는 요청 정보가 없는 경우
	public static final String SETRESULT_SAVE_DATA_FAIL = "403";			//ReturnValue를 세션 저장함에 있어 실패한 경우
	
	
	//RequestResult API 사용되는 Error. Error Code 500~599
	public static final String GETRESULT_WRONG_REQID = "500";				//잘못된 RequestID (ReturnValue 가 없음)
	public static final String GETRESULT_NOT_EXIST_REQID = "501";			//cookie->session-store 의 경우 RequestID에 해당하는 요청 정보가 없는 경우

	
	//setState 호출시 사용되는 Error. Error Code 600~699
	public static final String SETSTATUS_NOT_EXIST_REQID = "600";			//cookie->session-store 의 경우 RequestID에 해당하는 요청 정보가 없는 경우
	
	
	//QR Data 생성시 사용되는 Error 
	public static final String QR_DATA_ENCRYPT_FAIL = "800";				//QR 데이터 암호화 실패
}
