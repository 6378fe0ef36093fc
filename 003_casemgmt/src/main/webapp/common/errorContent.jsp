<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%-- The error page: the messages above, and the way on. --%>
<h1><fmt:message key="error.page.title.txt"/></h1>
<p><a href="${redirectUrl}"><fmt:message key="error.page.continue.txt"/></a></p>
