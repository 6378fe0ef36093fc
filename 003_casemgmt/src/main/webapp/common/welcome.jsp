<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%-- The start page; the main menu is above. --%>
<p id="welcome"><fmt:message key="welcome.txt"/></p>
