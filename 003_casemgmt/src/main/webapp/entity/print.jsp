<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The print view of an entity: its screen, read-only. --%>
<div class="print">${model.screenRenderer.setWritingToDiv(true)}${model.screenRenderer.write(pageContext, pageContext.out)}</div>
