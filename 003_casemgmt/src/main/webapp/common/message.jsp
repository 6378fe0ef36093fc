<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%-- A page showing only its messages (entity errors, a deleted incident). --%>
<p><a href="${pageContext.request.contextPath}/Welcome.do"><fmt:message key="menuAction.WELCOME.label.txt"/></a></p>
