package com.lordara.barosign.logger;

import com.lordara.inibase.logger.Logger;

/**
 * Project : BaroSignServer
 * Class : BaroSignServerLogger.java
 * Comment : BaroSignServer 로깅을 위한 Logger Wrapper Class.
 */
public class BaroSignServerLogger {

    /**
     * Comment : 실제 로깅을 수행하는 Logger.
     */
    Logger logger;
    
    /**
     * Method Name : BaroSignServerLogger
     * Comment : Logger별 구분을 위한 프로젝트 정의 목표 String (이것을 Logger 구분을 위해 log4j설정에서 사용된다.)
     * @param className 클래스명. logger별 구분에 사용한다.
     */
    public BaroSignServerLogger(String className){
        logger = Logger.getLogger(className);
    }

    /**
     * Method Name : BaroSignServerLogger
     * Comment : Logger별 구분을 위한 프로젝트 정의 목표 Class (이것을 Logger 구분을 위해 log4j설정에서 사용된다.)
     * @param classObj 클래스 정보를 담은 Class 오브젝트. logger별 구분에 사용한다.
     */
    public BaroSignServerLogger(Class classObj){
        logger = Logger.getLogger(classObj);
    }
    
    /**
     * Method Name : warn
     * Comment : 단순 Level별 Logger 로깅 진행 (메시지만)
     * @param msg String : Log4j's Message Target Level.
     */
    public void warn(String msg){        
        logger.warn(msg);
    }
    
    /**
     * Method Name : warn
     * Comment : 단순 Level별 Logger 로깅 진행 (Request 정보 및 메시지)
     * @param remoteIP String : 서명검증시도 Client's IP Address.
     * @param reqID String    : 해당 서명검증시도 고유번호
     * @param msg String : Log4j's Message Target Level.
     */
    public void warn(String remoteIP, String reqID, String msg){
        logger.warn(generateLogHeader(remoteIP, reqID)+msg);
    }
    
    /**
     * Method Name : info
     * Comment : 단순 Level별 Logger 로깅 진행 (메시지만)
     * @param msg String : Log4j's Message Target Level.
     */
    public void info(String msg){
        logger.info(msg);
    }
    
    /**
     * Method Name : info
     * Comment : 단순 Level별 Logger 로깅 진행 (Request 정보 및 메시지)
     * @param remoteIP String : 서명검증시도 Client's IP Address.
     * @param reqID String    : 해당 서명검증시도 고유번호
     * @param msg String : Log4j's Message Target Level.
     */
    public void info(String remoteIP, String reqID, String msg){
        logger.info(generateLogHeader(remoteIP, reqID)+msg);
    }
    
    /**
     * Method Name : debug
     * Comment : 단순 Level별 Logger 로깅 진행 (메시지만)
     * @param msg String : Log4j's Message Target Level.
     */
    public void debug(String msg){
        logger.debug(msg);
    }
    
    /**
     * Method Name : debug
     * Comment : 단순 Level별 Logger 로깅 진행 (Request 정보 및 메시지)
     * @param remoteIP String : 서명검증시도 Client's IP Address.
     * @param reqID String    : 해당 서명검증시도 고유번호
     * @param msg String : Log4j's Message Target Level.
     */
    public void debug(String remoteIP, String reqID, String msg){
        logger.debug(generateLogHeader(remoteIP, reqID)+msg);
    }
    
    /**
     * Method Name : fatal
     * Comment : 단순 Level별 Logger 로깅 진행 (메시지만)
     * @param msg String : Log4j's Message Target Level.
     */
    public void fatal(String msg){
        logger.fatal(msg);
    }
    
    /**
     * Method Name : fatal
     * Comment : Exception에 대한 로깅 Method
     * @param msg String : Log4j's Message Target Level.
     * @param t Throwable : Exception 객체
     */
    public void fatal(String msg, Throwable t){
        logger.fatal(msg, t);
    }
    
    /**
     * Method Name : fatal
     * Comment : 단순 Level별 Logger 로깅 진행 (Request 정보 및 메시지)
     * @param remoteIP String : 서명검증시도 Client's IP Address.
     * @param reqID String    : 해당 서명검증시도 고유번호
     * @param msg String : Log4j's Message Target Level.
     */
    public void fatal(String remoteIP, String reqID, String msg){
        logger.fatal(generateLogHeader(remoteIP, reqID)+msg);
    }
    
    /**
     * Method Name : fatal
     * Comment : Exception에 대한 로깅 Method (Request 정보 포함)
     * @param remoteIP String : 서명검증시도 Client's IP Address.
     * @param reqID String    : 해당 서명검증시도 고유번호
     * @param msg String : Log4j's Message Target Level.
     * @param t Throwable : Exception 객체
     */
    public void fatal(String remoteIP, String reqID, String msg, Throwable t){
        logger.fatal(generateLogHeader(remoteIP, reqID)+msg, t);
    }
    
    /**
     * Method Name : error
     * Comment : 단순 Level별 Logger 로깅 진행 (메시지만)
     * @param msg String : Log4j's Message Target Level.
     */
    public void error(String msg){
        logger.error(msg);
    }
    
    /**
     * Method Name : error
     * Comment : 단순 Level별 Logger 로깅 진행 (Request 정보 및 메시지)
     * @param remoteIP String : 서명검증시도 Client's IP Address.
     * @param reqID String    : 해당 서명검증시도 고유번호
     * @param msg String : Log4j's Message Target Level.
     */
    public void error(String remoteIP, String reqID, String msg){
        logger.error(generateLogHeader(remoteIP, reqID)+msg);
    }
    
    /**
     * Method Name : error
     * Comment : Exception에 대한 로깅 Method
     * @param remoteIP String : 서명검증시도 Client's IP Address.
     * @param reqID String    : 해당 서명검증시도 고유번호
     * @param msg String : Log4j's Message Target Level.
     * @param t Throwable : Exception 객체
     */
    public void error(String remoteIP, String reqID, String msg, Throwable t){
        logger.error(generateLogHeader(remoteIP, reqID)+msg, t);
    }
    
    /**
     * Method Name : generateLogHeader
     * Comment : 로깅시 기본적인 Header정보를 생성하는 Method
     * @param remoteIP String : 서명검증시도 Client's IP Address.
     * @param reqID String    : 해당 서명검증시도 고유번호
     * @return String         : 해당 Remote Information.
     */
    private String generateLogHeader(String remoteIP, String reqID){
        StringBuffer buff = new StringBuffer();
        if(remoteIP == null) remoteIP = "";
        if(reqID == null) reqID = "";
        buff.append("[").append(remoteIP).append("]");
        buff.append("[reqID: ").append(reqID).append("] ");      
        return buff.toString();
    }
}
