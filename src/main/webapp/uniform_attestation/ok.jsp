<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	// 登录成功：带上认证信息（SSIAuth、SSISign）转到服务地址
	response.sendRedirect((String) request.getAttribute("SERVICEURL"));
%>
