<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><%
/* The page around every content page: the page script (scripts/pages.js), the sign-off link (the
   page's logoffURL, else /Logoff), title, main menu, messages (those carried over a redirect
   included), then the content file named by the request attribute com.ralnoro.web.content_file. */
com.ralnoro.solutions.cpb.messages.Messages.getMessagesFromRedirect(request);
%><c:set var="messages" value="${requestScope['com.ralnoro.solutions.cpb.messages.Messages']}"/>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><c:out value="${pageTitle}"/></title>
<script src="${pageContext.request.contextPath}/scripts/pages.js"></script></head>
<body class="${windowLayout}">
<a id="logoff" href="<c:out value="${empty logoffURL ? pageContext.request.contextPath.concat('/Logoff') : logoffURL}"/>"><fmt:message key="logoff.link.txt"/></a>
<c:if test="${showMainMenu}">
  <c:set var="appSession" value="${sessionScope.ecmAppSessionContext}"/>
  <ul id="mainMenu">
    <c:forEach var="item" items="${appSession.getMainNavigationMenu(pageContext.request).menuItemList}">
      <li><a href="${item.url}"><c:out value="${item.label}"/></a></li>
    </c:forEach>
  </ul>
</c:if>
<c:if test="${not empty pageTitle}"><h1><c:out value="${pageTitle}"/></h1></c:if>
<div id="messages">
  <c:forEach var="type" items="ERROR,WARNING,INFO,STATUS">
    <c:forEach var="text" items="${messages.getMessages(type)}">
      <p class="message ${type}"><c:out value="${text}"/></p>
    </c:forEach>
  </c:forEach>
  <c:forEach var="error" items="${requestScope['org.apache.struts.action.ERROR'].get()}">
    <p class="message ERROR"><fmt:message key="${error.key}"/></p>
  </c:forEach>
</div>
<div id="content"><jsp:include page="${requestScope['com.ralnoro.web.content_file']}"/></div>
</body>
</html>
