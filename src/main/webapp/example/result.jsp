<%@ page contentType="text/plain; charset=UTF-8" import="com.lordara.barosign.sdk.BaroSign" %><%
	// requestResult 로 받은 앱의 서명 결과(retdata)를 같은 세션에서 검증한다.
	BaroSign baroSign = new BaroSign(request.getParameter("retdata"), session);
	out.println("verify=" + baroSign.verify());
	out.println("checkIP=" + baroSign.checkIP(request.getRemoteAddr()));
	out.println("vefiryCert=" + baroSign.vefiryCert());
	out.println("certOID=" + baroSign.getCertOID());
%>
