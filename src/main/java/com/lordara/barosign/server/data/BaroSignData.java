package com.lordara.barosign.server.data;

import java.io.Serializable;

/**
 * Serializable: changing serialVersionUID stops older serialized instances from deserializing into
 * this class.
 */
public class BaroSignData implements Serializable {

	private static final long serialVersionUID = -8002237341910423662L;


	/**
	 * HTTP Parameter
	 */
	private String params = null;
	
	/**
	 * Return Value
	 */
	private String returnValue = null;
	
	/**
	 * 사용한 NONCE 값
	 */
	private String nonce = null;
	
	/**
	 * Verify Result
	 */
	private boolean verifyResult = false;
	
	/**
	 * Referer 검증 결과
	 */
	private boolean refererResult = false;
	
	/**
	 * Remote IP
	 */
	private String remoteAddr = null;
	
	/**
	 * 적용된 정책명
	 */
	private String policyName = null;
	
	/**
	 * @param params
	 * @param policyName
	 */
	public BaroSignData(String params, String policyName) {
		
		this.params = params;
		this.policyName = policyName;
	}
	
	/**
	 * @param returnValue The returnValue to set.
	 */
	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}
	
	/**
	 * @param nonce The nonce to set.
	 */
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}
	
	/**
	 * @return Returns the params.
	 */
	public String getParams() {
		return params;
	}
	
	/**
	 * @return Returns the returnValue.
	 */
	public String getReturnValue() {
		return returnValue;
	}
	
	/**
	 * @return Returns the nonce.
	 */
	public String getNonce() {
		return nonce;
	}
	/**
	 * @return Returns the verifyResult.
	 */
	public boolean getVerifyResult() {
		return verifyResult;
	}
	
	/**
	 * @param verifyResult The verifyResult to set.
	 */
	public void setVerifyResult(boolean verifyResult) {
		this.verifyResult = verifyResult;
	}
	
	/**
	 * @return Returns the refererResult.
	 */
	public boolean getRefererResult() {
		return refererResult;
	}
	
	/**
	 * @param refererResult The refererResult to set.
	 */
	public void setRefererResult(boolean refererResult) {
		this.refererResult = refererResult;
	}
	
	/**
	 * @return Returns the remoteAddr.
	 */
	public String getRemoteAddr() {
		return remoteAddr;
	}
	
	/**
	 * @param remoteAddr The remoteAddr to set.
	 */
	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}
	
	/**
	 * @return Returns the policyName.
	 */
	public String getPolicyName() {
		return policyName;
	}
	
	/**
	 * @param policyName The policyName to set.
	 */
	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
	
	
	/**
	 * @param params The params to set.
	 */
	public void setParams(String params) {
		this.params = params;
	}
	
	/**
	 * toString method.
	 */
	public String toString() {
		
		StringBuffer buf = new StringBuffer();
		buf.append("params=").append(params).append("\n");
		buf.append("returnValue=").append(returnValue).append("\n");
		buf.append("nonce=").append(nonce).append("\n");
		buf.append("verifyResult=").append(verifyResult).append("\n");
		buf.append("refererResult=").append(refererResult).append("\n");
		buf.append("remoteAddr=").append(remoteAddr).append("\n");
		buf.append("policyName=").append(policyName).append("\n");
		return buf.toString();
	}
	
	

}
