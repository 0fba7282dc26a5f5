<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>统一认证</title></head>
<body>
<h3>您已成功退出统一认证！</h3>
</body>
</html>
