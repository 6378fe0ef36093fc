<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><%
/* Ends the HTTP session (and with it the sign-in); AppFilter then ends the application session. */
session.invalidate();
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title><fmt:message key="logoff.txt"/></title></head>
<body><p id="logoff"><fmt:message key="logoff.txt"/></p>
<p><a href="${pageContext.request.contextPath}/login"><fmt:message key="logoff.signIn.txt"/></a></p></body></html>
