<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>统一认证</title></head>
<body>
<h3>统一认证登录失败，签名信息验证未通过！</h3>
<p>认证信息：<%= String.valueOf(request.getAttribute("SSIAuth")).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") %></p>
</body>
</html>
