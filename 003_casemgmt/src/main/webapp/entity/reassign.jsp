<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%-- Reassign an entity to another user. --%>
<form method="post" action="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}">
  <input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"/>
  <input type="hidden" name="command" value="reassign"/>
  <input type="hidden" name="key" value="${key}"/>
  <p><c:out value="${id}"/> <c:out value="${descr}"/></p>
  <p><fmt:message key="reassign.currentUser.label.txt"/> <c:out value="${currentUser}"/></p>
  <select name="userId">
    <option value=""></option>
    <c:if test="${userItems.size > 0}">
      <c:forEach var="i" begin="0" end="${userItems.size - 1}">
        <c:set var="user" value="${userItems.getElementAt(i)}"/>
        <option value="${user[0]}"><c:out value="${user[1]}"/></option>
      </c:forEach>
    </c:if>
  </select>
  <button type="submit"><fmt:message key="reassign.button.label.txt"/></button>
</form>
