<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- An entity screen (view, edit or new): the screen framework writes the fields of the model's
     screen renderer; the form posts them back with the state the action reads, to a URL whose query
     string (the key) lets the page that answers the post find its breadcrumb trail. --%>
<c:set var="form" value="${requestScope[requestScope['org.apache.struts.action.mapping.instance'].name]}"/>
<c:set var="action" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>
<c:set var="entity" value="${model.entity}"/>
<form name="entityForm" id="entityForm" method="post" action="${action}?key=${entity.key}">
  <input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"/>
  <input type="hidden" name="command" value="save"/>
  <input type="hidden" name="key" value="${entity.key}"/>
  <input type="hidden" name="uiContextId" value="${form.uiContextId}"/>
  <input type="hidden" name="windowLayout" value="${form.windowLayout}"/>
  <input type="hidden" name="viewMode" value="${form.viewMode}"/>
  <c:if test="${not empty param.forIncidentKey}"><input type="hidden" name="forIncidentKey" value="<c:out value="${param.forIncidentKey}"/>"/></c:if>
  ${model.screenRenderer.setWritingToDiv(true)}${model.screenRenderer.write(pageContext, pageContext.out)}
  <c:set var="screenId" value="${model.entityUIContext.screenID}"/>
  <input type="hidden" name="screenId" value="${screenId}"/>
  <input type="hidden" name="isNewEntity" value="${screenId == 'new'}"/>
  <c:if test="${not model.readOnly}"><button type="submit">Save</button></c:if>
</form>
<c:if test="${not empty entity.key and screenId != 'new'}">
  <p id="commands">
    <c:set var="base" value="${action}?key=${entity.key}"/>
    <a href="${base}&amp;viewMode=READ_ONLY">View</a>
    <a href="${base}&amp;viewMode=EDITABLE">Edit</a>
    <a href="${base}&amp;command=print">Print</a>
    <a href="${base}&amp;command=debug">Debug</a>
    <a href="${base}&amp;command=lock">Lock</a>
    <a href="${base}&amp;command=unlock">Unlock</a>
    <a href="${base}&amp;command=forceUnlock">Force unlock</a>
    <c:if test="${not model.readOnly and not empty model.entityUIContext.getValue('INCIDENTS.RELATIONSHIP_GRID_STATE')}"><a id="addIncidents" href="${pageContext.request.contextPath}/CaseIncidents.do?uiContextId=${model.entityUIContext.getUIContextId()}&amp;gridName=INCIDENTS&amp;windowLayout=MODAL_DIALOG">Add incidents</a></c:if>
  </p>
</c:if>
