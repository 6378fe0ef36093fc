<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The allowed URL that EmbedServlet checked, in the content frame. --%>
<iframe id="embedded" name="CONTENTS" src="<c:out value="${requestScope.url}"/>" style="width:100%;height:90vh;border:0"></iframe>
