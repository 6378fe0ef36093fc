<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Why the user may not go on. --%>
<p id="noAccess"><c:out value="${noAccessMessage}"/></p>
