<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%!
	private static String escape(Object text) {
		return text == null ? "" : text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%>
<html>
<head><title>统一认证</title></head>
<body>
<h3>统一认证登录</h3>
<form method="post">
	<input type="hidden" name="SERVICENAME" value="<%= escape(request.getAttribute("SERVICENAME")) %>">
	<input type="hidden" name="SERVICEURL" value="<%= escape(request.getAttribute("SERVICEURL")) %>">
	<input type="hidden" name="OP" value="<%= escape(request.getAttribute("OP")) %>">
	<p>用户名：<input type="text" name="userName"></p>
	<p>密&nbsp;&nbsp;码：<input type="password" name="password"></p>
	<p><input type="submit" value="登录"></p>
</form>
</body>
</html>
