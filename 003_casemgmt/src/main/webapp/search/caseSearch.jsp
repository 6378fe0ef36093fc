<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><%@ taglib prefix="ecm" uri="/WEB-INF/casemgmt.tld" %>
<%-- The case and incident searches (CaseSearchAction, IncidentSearchAction; searchPath is the page's own):
     criteria, the results page with sort and paging links, each row's popup menu (JSON at
     CaseSearch.do?command=menu&key=K), the export of all results. The
     criteria tag draws dojo widgets, which the page script's require() (scripts/pages.js) draws as
     plain inputs. --%>
<form name="${searchFormName}" id="${searchFormName}" action="${searchPath}" method="get">
  <input type="hidden" name="command" value="search"/>
  <ecm:searchCriteria searchModel="${searchModel}"/>
</form>
<c:set var="fields" value="${searchModel.searchContext.resultFields}"/>
<c:set var="sorted" value="${searchModel.sortedColumns}"/>
<p id="resultCount"><fmt:message key="search.results.fmt.txt"><fmt:param value="${searchModel.startIndex + 1}"/><fmt:param value="${searchModel.endIndex + 1}"/><fmt:param value="${searchModel.rowCount}"/></fmt:message></p>
<table id="results">
  <tr><th></th>
    <c:forEach var="field" items="${fields}" varStatus="s">
      <c:set var="down" value="${sorted[0] == field.fieldName and searchModel.sortedDirections[0] == 0}"/>
      <th><a class="sort" href="${searchPath}?command=sort&amp;column=${field.fieldName}&amp;direction=${down ? 1 : 0}"><c:out value="${headers[s.index]}"/></a></th>
    </c:forEach>
  </tr>
  <c:forEach var="row" items="${rows}">
    <tr><td><a class="menu" href="${searchPath}?command=menu&amp;key=${row.entityKey}">&#9776;</a></td>
      <c:forEach var="field" items="${fields}"><td>${row[field.fieldName]}</td></c:forEach>
    </tr>
  </c:forEach>
</table>
<c:if test="${searchModel.startIndex > 0}"><a id="previous" href="${searchPath}?command=page&amp;start=${searchModel.startIndex - searchModel.pageSize}"><fmt:message key="search.previous.txt"/></a></c:if>
<c:if test="${searchModel.endIndex + 1 < searchModel.rowCount}"><a id="next" href="${searchPath}?command=page&amp;start=${searchModel.endIndex + 1}"><fmt:message key="search.next.txt"/></a></c:if>
<a id="export" href="export/${gridName}.xlsx?<c:out value="${exportGrid}"/>"><fmt:message key="search.export.txt"/></a>
<ecm:timeout interval="${pageContext.session.maxInactiveInterval}" centerWarning="true"/>
