/*
 * Renders a data grid column as links that open an entity in the ViewObject.do screen, in two
 * forms: JavaScript that builds the link in the live grid, and a HyperlinkInfo with an absolute
 * URL for exports. A row identifies its entity either by one key column or by an id column plus an
 * ssc column. The constructor used decides which, and every method branches on whether
 * keyColumnName is null. getJavaScriptFunction takes its function name from getFunctionName. In
 * print mode a shared print-mode function is returned instead of the link code.
 */
package com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.web.AppRequestContextHolder;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.ExportableValueDataGridColumnRenderer;
import com.ralnoro.solutions.cpb.screendefs.util.DataGridHelper;
import com.ralnoro.solutions.cpb.util.HyperlinkInfo;
import com.ralnoro.solutions.cpb.web.util.CPBUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.UriUtils;

class DataGridEntityLinkColumnRenderer implements ExportableValueDataGridColumnRenderer {
    public final static String ID = "sas_entityLinkRenderer";

    private String entityType;
    /**
     * Set only by the two-argument constructor; when non-null, the row is identified by this
     * column alone and the id and ssc columns stay null.
     */
    private String keyColumnName;
    /**
     * Set, together with sscColumnName, only by the three-argument constructor; both are read only
     * when keyColumnName is null.
     */
    private String entityIdColumnName;
    private String sscColumnName;

    public DataGridEntityLinkColumnRenderer(String entityType, String keyColumnName) {
        this.entityType = entityType;
        this.keyColumnName = keyColumnName;
    }

    public DataGridEntityLinkColumnRenderer(String entityType, String idColumnName, String sscColumnName) {
        this.entityType = entityType;
        this.entityIdColumnName = idColumnName;
        this.sscColumnName = sscColumnName;
    }

    public String getFunctionName(UIContext uiContext) {
        // uiContext is not read, so the name depends only on the constructor arguments; in id/ssc
        // mode the two column names are joined with an underscore.
        String name = ID + "_" + this.entityType + "_";
        if (this.keyColumnName != null) {
            name += this.keyColumnName;
        } else {
            name += this.entityIdColumnName + "_" + this.sscColumnName;
        }
        // Dots are replaced so the result can be used as a JavaScript function name; e.g.
        // entityType "case" with key column "c.key" gives sas_entityLinkRenderer_case_c_key. Other
        // characters pass through unchanged.
        name = name.replace('.', '_');
        return name;
    }

    @Override
    public String getId() {
        return ID;
    }

    public String getJavaScriptFunction(UIContext uiContext) {
        String funcName = this.getFunctionName(uiContext);
        // In print mode no anchor or click handling is emitted; the helper builds a function under
        // the same name that works on the cell's data argument.
        if (uiContext.isScreenInPrintMode()) {
            return DataGridHelper.getPrintModeColumnRendererJavaScriptFunction(funcName, "data");
        }
        
        // Relative to the page, unlike the export URL, which is prefixed with the full context
        // path.
        StringBuilder action = new StringBuilder("ViewObject.do");
        action.append("?objectType=").append(this.entityType);
        action.append("&readOnly=false&popup=false");

        // The generated function fills the grid cell node in place and returns nothing; rowData
        // holds the row's values by column name and data is the cell's display value.
        StringBuilder sb = new StringBuilder("function ").append(funcName).append("(rowData, data, node, options) {\n");
        if (this.keyColumnName != null) {
            // A falsy key (missing, null, empty string or 0) leaves the cell blank instead of
            // emitting a link.
            sb.append("   if (!rowData['" + this.keyColumnName + "']) { node.innerHTML = ' '; return; }\n");
            sb.append("   var key = rowData['" + this.keyColumnName + "'];\n");
            sb.append("   var url = ").append("'").append(action).append("&key=' + encodeURIComponent(key);\n");
        } else {
            // Blanks the cell when either column is absent from the row; the == null test below
            // also catches null values. Unlike the key branch, an id or ssc of 0 or an empty
            // string still gets a link.
            sb.append("   if (rowData['" + this.entityIdColumnName + "'] === undefined || rowData['" + this.sscColumnName + "'] === undefined) { node.innerHTML = ' '; return; }\n");
            sb.append("   var id = rowData['" + this.entityIdColumnName + "'];\n");
            sb.append("   var ssc = rowData['" + this.sscColumnName + "'];\n");
            sb.append("   if (id == null || ssc == null) { node.innerHTML = ' '; return; }");
            sb.append("   var url = ").append("'").append(action).append("&id=' + encodeURIComponent(id) + '&ssc=' + encodeURIComponent(ssc);\n");
        }

        // party links carry the key of the enclosing case or incident form
        if (EntityType.find(this.entityType) == EntityType.PARTY) {
            // Only the first form on the page is checked; on any other page the party URL carries
            // no extra key.
            sb.append("   if (document.forms.length>0 && document.forms[0].id==='CaseForm' && window.Case) {\n");
            sb.append("      url += '&caseKey=' + Case.KEY;\n");
            sb.append("   }\n");
            sb.append("   else if (document.forms.length>0 && document.forms[0].id==='IncidentForm' && window.Incident) {\n");
            sb.append("      url += '&incidentKey=' + Incident.KEY;\n");
            sb.append("   }\n");
        }
        
        sb.append("   var a = document.createElement('a');\n");
        sb.append("   a.href = '#';\n");
        // A single handler serves both click and dblclick events and switches on e.type.
        sb.append("   var onclick = function(e) {\n");
        sb.append("      var target = e.target;\n");
        // we disable these links for a short time to prevent multiple clicks
        sb.append("      console.log('sas_entityLinkRenderer: ' + e.type + ': ' + e.target);\n");
        sb.append("      if (e.type === 'click') {\n");
        sb.append("         e.stopPropagation();\n");
        sb.append("         e.preventDefault();\n");
        sb.append("         var disabled = false;\n");
        // The 'disabled' class marks a link clicked within the last second; a click while it is
        // set is swallowed without redirecting.
        sb.append("         if (target.classList.contains('disabled')) {\n");
        sb.append("            console.log('sas_entityLinkRenderer - prevented second click');\n");
        sb.append("            disabled = true;\n");
        sb.append("         }\n");
        sb.append("         target.classList.add('disabled');\n");
        // A timer is started on every click, including a swallowed one, so the class is cleared
        // 1000 ms after the first click of a burst, however many clicks follow.
        sb.append("         setTimeout(function() { target.classList.remove('disabled'); }, 1000);\n");
        sb.append("         if (disabled) {\n");
        sb.append("            return;\n");
        sb.append("         }\n");
        // Navigation goes through ecmApi.redirect, because the anchor's own href is only '#' and
        // its default action was prevented above.
        sb.append("         ecmApi.redirect(url);\n");
        sb.append("      }\n");
        sb.append("      else if (e.type === 'dblclick') {\n");
        sb.append("         console.log('sas_entityLinkRenderer - prevented dblclick');\n");
        // A double click is stopped from propagating and from its default action; the two click
        // events it contains are handled by the branch above.
        sb.append("         e.stopPropagation();\n");
        sb.append("         e.preventDefault();\n");
        sb.append("      }\n");
        sb.append("   };\n");
        sb.append("   a.addEventListener('click', onclick, false);\n");
        sb.append("   a.addEventListener('dblclick', onclick, false);\n");
        // The label is added as a text node, so markup in data is shown literally rather than
        // parsed.
        sb.append("   a.appendChild(document.createTextNode(data));\n");
        sb.append("   node.appendChild(a);\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Builds an absolute URL for exports. As in the browser link, key, id and ssc are URL encoded.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Object getExportableValue(Object origValue, Map<String, Object> rowData) {
        // The host and context path come from the current request held by AppRequestContextHolder.
        HttpServletRequest request = AppRequestContextHolder.getRequestContext().getRequest();
        // Exported party links get no caseKey or incidentKey; those are only added in the browser.
        StringBuilder href = new StringBuilder(CPBUtil.getFullContextPath(request)).append("/ViewObject.do");
        href.append("?objectType=").append(this.entityType);
        href.append("&readOnly=false&popup=false");
        // The key column wins when it is configured and non-null. In key mode a null key also
        // fails the id/ssc test, because those columns are null, so the URL ends with no
        // identifier.
        if (this.keyColumnName != null && rowData.get(this.keyColumnName) != null) {
            href.append("&key=").append(UriUtils.encode(String.valueOf(rowData.get(this.keyColumnName)), "UTF-8"));
        } else if (this.entityIdColumnName != null && this.sscColumnName != null && rowData.get(this.entityIdColumnName) != null && rowData.get(this.sscColumnName) != null) {
            Object id = rowData.get(this.entityIdColumnName);
            Object ssc = rowData.get(this.sscColumnName);
            // Values of any type are turned into text with String.valueOf before encoding.
            href.append("&id=").append(UriUtils.encode(String.valueOf(id), "UTF-8")).append("&ssc=").append(UriUtils.encode(String.valueOf(ssc), "UTF-8"));
        }

        // A null value gives an empty label.
        return new HyperlinkInfo(href.toString(), origValue == null ? "" : origValue.toString());
    }
}
