/*
 * Runs once when the web application starts. It sets the product name, short name and version used
 * by IniSafeException and seeds the secure random generator. It then loads the main BaroSign
 * properties and the message properties from paths given as servlet context init parameters, and
 * logs their contents. A classpath: prefix in the main properties path is resolved against
 * realContextPath, so that field must be set before mainPropertiesLoad runs. On shutdown each
 * loader that was created is closed.
 */
package com.lordara.barosign.init;

import com.lordara.barosign.init.loader.BaroSignPropertiesLoader;
import com.lordara.barosign.init.loader.MessageLoader;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.core.exception.IniSafeException;
import com.lordara.inibase.logger.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** 
 * @Description : Context Loading 시 Properties 가져오기
 */
public class InitializeServlet implements ServletContextListener {

	private final static String PRODUCT_NAME = "INISAFE BaroSign";
    private static String ProductVersion = "1.0.0";
    private static String BuildDate = "2015.05.04";
	
	private BaroSignPropertiesLoader loader = null;
	private MessageLoader messageLoader = null;
	private String realContextPath = null;
	
	protected static Logger logger = Logger.getLogger(InitializeServlet.class);

	

	public void contextInitialized(ServletContextEvent sce) {
		
		/* INISAFE CORE 제품 초기화 */
		initialize();
		
		StringBuffer buf = new StringBuffer();
		buf.append("\n###########################################").append("\n");
		buf.append("### InitializeServlet contextInitialized");
		
		buf.append("### Main Properties 파일 내용").append("\n");
		
		ServletContext context = sce.getServletContext();
		String charSet = context.getInitParameter("char_set");
		realContextPath = context.getRealPath("/"); // classpath: 문구 처리를 위해 추가
		
		// Also assigns the loader field, which loader.toString below needs; reaching those log
		// lines before this call would dereference a null loader.
		String mainPropertiesPath = mainPropertiesLoad(context, charSet, context.getInitParameter("barosign_main_properties_path"));
		
		messageLoader = new MessageLoader(context.getInitParameter("message_properties_path"), charSet); 
		messageLoader.load();
		
		buf.append("- Main Properties 설정 위치 : ").append(mainPropertiesPath).append("\n");
		buf.append("- Main Properties 설정 내용 : ").append(loader.getInstallGuide()).append("\n");
		buf.append("- Main Properties 설정 내용 : ").append(loader.toString()).append("\n");
		buf.append("- Message Properties 설정 내용 : ").append(messageLoader.cachedString()).append("\n");
		buf.append("###########################################");
		
		logger.debug(buf.toString());
	}

	/**
	 * 인이테크 제품 초기화 진행 
	 * 1. 해당 제품 에러 코드 및 버전 정보 설정 
	 * 2. 보안 난수 생성기 초기화
	 */
	private static void initialize(){
		IniSafeException.initProductName(PRODUCT_NAME);
		IniSafeException.initProductShortName("IVA");
		IniSafeException.initProductVersion(ProductVersion);

		// A failure to seed the random generator is only printed, and startup continues without
		// it.
		try {
			INISecureRandom insecr = new INISecureRandom();
			insecr.doSecureRandom();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String mainPropertiesLoad(ServletContext context, String charSet, String path) {
		String mainPropertiesPath = getRealFilePath(path);
		
		loader = new BaroSignPropertiesLoader(mainPropertiesPath, charSet);
		loader.load();
		
		return mainPropertiesPath;
	}

    private String getRealFilePath(String path){
    	// For example, with realContextPath /app/ and path classpath:conf/main.properties the
    	// result is /app/conf/main.properties. A null or empty path, or one without the prefix, is
    	// returned unchanged.
    	if(path != null && !"".equals(path) && path.indexOf("classpath:") > -1){
    		path = new StringBuffer().append(realContextPath).append(path.replaceAll("classpath:", "")).toString();
    	}
    	return path;
    }

	public void contextDestroyed(ServletContextEvent sce) {
		// Exceptions from closing are swallowed so that shutdown carries on.
		try {
			if(loader != null) loader.close();
			if(messageLoader != null) messageLoader.close();
		} catch (Exception e) {}
	}
}
