<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%-- Upload of a search configuration (XML); the form's checks put their errors in the request. --%>
<c:forEach var="error" items="${requestScope['org.apache.struts.action.ERROR'].get()}"><p class="message ERROR"><fmt:message key="${error.key}"/></p></c:forEach>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/SearchConfigUpload.do?${_csrf.parameterName}=${_csrf.token}">
  <input type="file" name="file"/> <button type="submit">Upload</button>
</form>
