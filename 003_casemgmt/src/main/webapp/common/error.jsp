<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><%
request.setAttribute("com.ralnoro.web.content_file", "/common/errorContent.jsp");
%><jsp:forward page="/tiles/layout.jsp"/>
