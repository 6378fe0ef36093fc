<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%-- The sign-in stand-in's page for a session that timed out (TimedOut.do, spring/security-context.xml). --%>
<fmt:setBundle basename="com.ralnoro.solutions.casemgmt.i18n.AppResources"/><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title><fmt:message key="timedOut.txt"/></title></head>
<body><p id="timedOut"><fmt:message key="timedOut.txt"/></p>
<p><a href="${pageContext.request.contextPath}/login"><fmt:message key="logoff.signIn.txt"/></a></p></body></html>
