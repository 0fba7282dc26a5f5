<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.icbc.ssic.base.*" %><%
	// 示例：由ServerSideAuthenticator保护的专业系统页面
	String keyPath = application.getInitParameter("keyPath");
	String siteName = application.getInitParameter("siteName");
	SSICService ssic = new SSICService("SSIC");
	ssic.initialize(keyPath);
	SSICService site = new SSICService(siteName);
	site.initialize(application.getInitParameter("keyPassword"), keyPath);

	ServerSideAuthenticator authenticator = new ServerSideAuthenticator();
	authenticator.setSSIPublicKey(ssic.getPublicKey());
	authenticator.setPrivateKey(site.getPrivateKey());
	authenticator.setServerName(application.getInitParameter("ssicServer"));
	authenticator.setServiceName(siteName);
	authenticator.setServiceURL(request.getRequestURL().toString());
	String op = request.getParameter("OP");
	authenticator.setOperation(op == null ? "signIn" : op);
	authenticator.setTellerNo(request.getParameter("tellerno"));
	if (!authenticator.execute(request, response, request.getParameter("SSIAuth"), request.getParameter("SSISign")))
		return;
	SSICUser user = ((Credentials) request.getAttribute("ssiCredentials")).getSSICUser();
%>
<html>
<head><title>专业系统</title></head>
<body>
<h3>欢迎，柜员 <%= user.getUserName() %></h3>
<p>地区：<%= user.getUserArea() %>，机构：<%= user.getBranchId() %>，员工号：<%= user.getEmployeeNo() %></p>
<p><a href="?OP=signOut&amp;tellerno=<%= java.net.URLEncoder.encode(user.getUserName(), "UTF-8") %>">退出</a></p>
</body>
</html>
