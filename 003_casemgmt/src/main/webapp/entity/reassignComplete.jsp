<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The end of a reassignment: the messages above say what happened. --%>
<button type="button" onclick="window.close()"><c:out value="${closeButtonLabel}"/></button>
