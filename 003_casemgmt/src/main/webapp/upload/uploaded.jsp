<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%-- The posted file passed the form's checks. --%>
<p id="uploaded"><fmt:message key="file.upload.accepted.txt"/> <c:out value="${requestScope[requestScope['org.apache.struts.action.mapping.instance'].name].file.fileName}"/></p>
