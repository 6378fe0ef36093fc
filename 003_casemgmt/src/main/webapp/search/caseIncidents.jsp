<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%-- The case-incidents dialog (CaseIncidentsAction): criteria, the results with a box per incident,
     and the add button posting the chosen incidentKey values; every request carries the case page's
     uiContextId and gridName and the keys to leave out. --%>
<c:set var="action" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>
<c:set var="criteria">
  <input type="hidden" name="uiContextId" value="<c:out value="${param.uiContextId}"/>"/>
  <input type="hidden" name="gridName" value="<c:out value="${param.gridName}"/>"/>
  <input type="hidden" name="windowLayout" value="MODAL_DIALOG"/>
  <input type="hidden" name="TEMP.EXCLUDE_EXISTING_RELATIONSHIP_IDS" value="<c:out value="${EXCLUDE_EXISTING_RELATIONSHIP_IDS}"/>"/>
</c:set>
<form name="caseIncidentsSearchForm" method="get" action="${action}">
  <input type="hidden" name="command" value="search"/>${criteria}
  <label><fmt:message key="field.incident.incident_id.label.txt"/> <input type="text" name="INCIDENT.INCIDENT_ID" value="<c:out value="${INCIDENT_ID}"/>"/></label>
  <c:forEach var="combo" items="SOURCE_SYSTEM_CD:srcSystemModel,INCIDENT_TYPE_CD:incidentTypeModel">
    <c:set var="name" value="${combo.split(':')[0]}"/><c:set var="model" value="${requestScope[combo.split(':')[1]]}"/>
    <label><fmt:message key="field.incident.${name.toLowerCase()}.label.txt"/> <select name="INCIDENT.${name}"><option value=""></option>
      <c:if test="${model.size > 0}"><c:forEach var="i" begin="0" end="${model.size - 1}"><c:set var="item" value="${model.getElementAt(i)}"/>
        <option value="${item[0]}"${item[0] == requestScope[name] ? ' selected="selected"' : ''}><c:out value="${item[1]}"/></option></c:forEach></c:if>
    </select></label>
  </c:forEach>
  <label><fmt:message key="field.incident.investigator_user_id.label.txt"/> <input type="text" name="INCIDENT.INVESTIGATOR_USER_ID" value="<c:out value="${INVESTIGATOR_USER_ID}"/>"/></label>
  <label><input type="checkbox" name="TEMP.UNASSIGNED_INCIDENT_FLG" value="Y"${empty UNASSIGNED_INCIDENT_FLG ? '' : ' checked="checked"'}/> <fmt:message key="search.unassignedIncidents.label.txt"/></label>
  <button type="submit"><fmt:message key="search.search.label.txt"/></button>
</form>
<form name="caseIncidentsForm" method="post" action="${action}">
  <input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"/>
  <input type="hidden" name="command" value="add"/>${criteria}
  <c:if test="${not empty UNASSIGNED_INCIDENT_FLG}"><input type="hidden" name="TEMP.UNASSIGNED_INCIDENT_FLG" value="Y"/></c:if>
  <c:set var="fields" value="${searchModel.searchContext.resultFields}"/>
  <table id="results">
    <tr><th></th><c:forEach var="field" items="${fields}" varStatus="s"><th><c:out value="${headers[s.index]}"/></th></c:forEach></tr>
    <c:forEach var="row" items="${rows}">
      <tr><td><input type="checkbox" name="incidentKey" value="${row.entityKey}"/></td>
        <c:forEach var="field" items="${fields}"><td>${row[field.fieldName]}</td></c:forEach></tr>
    </c:forEach>
  </table>
  <button type="submit" id="addIncidentToCaseButton"><fmt:message key="menuAction.CASE_INCIDENT_ADD.label.txt"/></button>
</form>
<script type="text/javascript">var modalSubmitBar = ${modalSubmitBarJson};</script>
