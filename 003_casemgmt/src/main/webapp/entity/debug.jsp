<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Every field of the entity with its value. --%>
<table class="debug">
  <c:forEach var="field" items="${entity.allFields}">
    <tr><th><c:out value="${field.key}"/></th><td><c:out value="${field.value}"/></td></tr>
  </c:forEach>
</table>
