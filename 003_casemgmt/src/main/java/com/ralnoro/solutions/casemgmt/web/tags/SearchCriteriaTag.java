/*
 * Renders the search criteria form as a JSP tag: when the tag ends, it walks the criteria fields
 * of the search model and splits them into two columns at the first field whose display order
 * exceeds 100. For each displayable field it picks a widget, checking for a reference table first
 * and then the field type. Each writer emits a table row holding a label cell and a field cell,
 * where a hidden placeholder div is replaced by a Dojo dijit widget built in an inline script.
 * Read-only widgets get a `_DISABLED` id, and a hidden input under the plain id and name carries
 * their value. After the fields it sets `Search.FORM_NAME` from a request attribute and writes the
 * search, clear and reset button bar. `searchModel` must be set before `doEndTag` runs.
 */
package com.ralnoro.solutions.casemgmt.web.tags;

import com.ralnoro.fsd.shared.RequestContextHolder;
import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.FieldType;
import com.ralnoro.solutions.casemgmt.domain.SearchField;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.i18n.RBKeysUtil;
import com.ralnoro.solutions.casemgmt.search.BasicSearchFilter;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;
import com.ralnoro.solutions.casemgmt.service.ReferenceTableService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.web.menu.MenuAction;
import com.ralnoro.solutions.casemgmt.web.search.AbstractSearchAction;
import com.ralnoro.solutions.casemgmt.web.search.SearchModel;
import com.ralnoro.solutions.casemgmt.web.search.SearchTagUtil;
import com.ralnoro.solutions.casemgmt.web.search.WebSearchFilter;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.cpb.button.Button;
import com.ralnoro.solutions.cpb.util.DateTimeUtil;
import com.ralnoro.solutions.cpb.util.DateUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Writes html for search criteria on first and second panel view
 *
 */
public class SearchCriteriaTag extends TagSupport {
  private static final long serialVersionUID = 1L;
  /**
   * Tag attribute whose search context supplies both the ordered criteria fields and the filter
   * map, keyed by field definition, that holds each field's current values.
   */
  private SearchModel<BaseEntity> searchModel;

  public SearchModel<BaseEntity> getSearchModel() {
    return searchModel;
  }

  public void setSearchModel(SearchModel<BaseEntity> searchModel) {
    this.searchModel = searchModel;
  }

  @Override
  public int doEndTag() throws JspException {
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    // The list order drives the layout: the column switch happens at the first field in list order
    // with a display order above 100, so any later field goes to the second column even if its own
    // order is lower.
    List<SearchField> fields = searchModel.getSearchContext().getCriteriaFields();
    // Outer table with two half-width cells; the first cell and its inner table are opened here,
    // and the second is opened only when the column switch happens.
    SearchTagUtil.writeHTML("<table width='100%'><tr valign='top'><td width='50%'>", pageContext);
    SearchTagUtil.writeHTML("<table width='100%'>", pageContext);
    // for first column
    boolean wrapped = false;
    for (SearchField field : fields) {
      // if greater than 100 then write in second column
      if (field.getDisplayOrder() > 100 && !wrapped) {
        // The flag makes the switch happen once: with display orders 10, 20, 110, 120, the first
        // two fields go left and the rest go right. If no order exceeds 100, the closing markup
        // after the loop simply closes the first cell and the outer table.
        wrapped = true;
        // close first table, open second table
        SearchTagUtil.writeHTML("</table>", pageContext);
        SearchTagUtil.writeHTML("</td><td width='50%'>", pageContext);
        SearchTagUtil.writeHTML("<table width='100%'>", pageContext);
      }
      FieldDefinition def = field.getFieldDefinition();
      // The column check runs before this lookup, so a non-displayable field can still trigger the
      // switch to the second column even though it writes no row itself.
      WebSearchFilter filter =
          (WebSearchFilter) searchModel.getSearchContext().getCriteriaFilterMap().get(def);
      if (!filter.isDisplayable()) {
        continue;
      }
      // A reference table name wins over the field type, so a VARCHAR field with a reference table
      // becomes a dropdown. Field types not listed below produce no row at all.
      if (StringUtils.isNotBlank(field.getRefTableName())) {
        // Drop down
        writeDropdown(filter, field);
      } else if (def.getFieldType().equals(FieldType.VARCHAR)
          || def.getFieldType().equals(FieldType.LNGVARCHAR)) {
        // Text boxes
        writeText(filter, field);
      } else if (def.getFieldType().equals(FieldType.BOOLEAN)) {
        // Check Boxes
        writeBoolean(filter, field);
      } else if (def.getFieldType().equals(FieldType.BIGINT)
          || def.getFieldType().equals(FieldType.DOUBLE)) {
        // Number fields
        writeNumberRange(filter, field);
      } else if (def.getFieldType().equals(FieldType.DATE)
          || def.getFieldType().equals(FieldType.TIMESTAMP)) {
        // dates and timestamp
        writeDateRange(filter, field);
      }
    }
    // close table and tr and table
    SearchTagUtil.writeHTML("</table>", pageContext);
    SearchTagUtil.writeHTML("</td></tr></table>", pageContext);
    try {
      // The client-side Search script reads this form name; the request attribute is appended as
      // text between single quotes.
      StringBuilder js = new StringBuilder("Search.FORM_NAME = '");
      js.append(request.getAttribute(AbstractSearchAction.ATTRIBUTE_FORM_NAME));
      js.append("';");
      SearchTagUtil.writeJavaScript(js, pageContext);
      writeSearchButtonBar(pageContext, request);
    } catch (IOException e) {
      // Covers the `IOException` from the button bar, which the tag contract must report as a
      // `JspException`.
      throw new JspException(e);
    }
    // Lets the rest of the page continue to be evaluated after the criteria markup.
    return EVAL_PAGE;
  }

  private void writeSearchButtonBar(PageContext pageContext, HttpServletRequest request)
      throws IOException {
    List<Button> buttonList = new ArrayList<Button>();
    // Only the search button submits, through `Search.handleDefaultSubmit`. Clear and reset are
    // plain buttons that call client-side Search functions.
    buttonList.add(MenuAction.SEARCH
        .createSubmitButton("Search.handleDefaultSubmit(this.valueNode.form)", request));
    buttonList.add(MenuAction.SEARCH_CLEAR.createButton("Search.clearSearch()", request));
    buttonList.add(MenuAction.SEARCH_RESET.createButton("Search.resetSearchForm()", request, false));
    WebUtil.writeButtonBar(request, pageContext.getOut(), buttonList,
        "searchCriteriaButtonBar");
  }

  /**
   * The overloads fill in defaults of colspan 1 and no indent before reaching the full version.
   */
  private void writeLabelCell(String labelKey, String labelForID) throws JspException {
    writeLabelCell(labelKey, 1, labelForID);
  }

  private void writeLabelCell(String labelKey, boolean indent, String labelForID)
      throws JspException {
    writeLabelCell(labelKey, 1, indent, labelForID);
  }

  private void writeLabelCell(String labelKey, int colspan, String labelForID) throws JspException {
    writeLabelCell(labelKey, colspan, false, labelForID);
  }

  private void writeLabelCell(String labelKey, int colspan, boolean indent, String labelForID)
      throws JspException {

    // Label cells take a fixed 20% of the row width.
    StringBuilder html = new StringBuilder("<td width='20%'  colspan='");
    html.append(colspan).append("'>");
    if (indent) {
      // Three non-breaking spaces indent the from/to labels under the range legend.
      html.append("&#160;").append("&#160;").append("&#160;");
    }
    // The label key is mapped to a resource bundle key, looked up in the application properties
    // and HTML-escaped before output.
    String label =
        StringUtil.escapeHTML(AppProperties.getProperty(RBKeysUtil.getLabelRBKey(labelKey)));
    // Without a target id the label is plain text with no colon. With one, it becomes a label
    // element bound to that widget id and followed by a colon.
    if (StringUtils.isBlank(labelForID)) {
      html.append(label);
    } else {
      html.append("<label for='");
      html.append(labelForID);
      html.append("'>");
      html.append(label + ":");
      html.append("</label>");
    }
    html.append("</td>");

    SearchTagUtil.writeHTML(html, pageContext);
  }

  private void writeLegend(String labelKey) throws JspException {
    // Wraps the translated, escaped caption in a span nudged 7px left inside the legend.
    StringBuilder html =
        new StringBuilder("<legend><span style='position: relative; left: -7px'>");
    html.append(StringUtil.escapeHTML(AppProperties.getProperty(RBKeysUtil.getLabelRBKey(labelKey))));
    html.append("</span></legend>");
    SearchTagUtil.writeHTML(html, pageContext);
  }

  private void writeFieldCell(StringBuilder html) throws JspException {
    writeFieldCell(html, 1);
  }

  /**
   * Opens a cell with the given colspan around prebuilt markup; the String overload below writes
   * the same structure.
   */
  private void writeFieldCell(StringBuilder html, int colspan) throws JspException {
    SearchTagUtil.writeHTML("<td colspan='" + colspan + "'>", pageContext);
    SearchTagUtil.writeHTML(html, pageContext);
    SearchTagUtil.writeHTML("</td>", pageContext);
  }

  private void writeFieldCell(String html) throws JspException {
    writeFieldCell(html, 1);
  }

  private void writeFieldCell(String html, int colspan) throws JspException {
    SearchTagUtil.writeHTML("<td colspan='" + colspan + "'>", pageContext);
    SearchTagUtil.writeHTML(html, pageContext);
    SearchTagUtil.writeHTML("</td>", pageContext);
  }

  /**
   * Writes one date cell: a placeholder div for the picker and a hidden input named like fieldName
   * plus "." plus the suffix key (for example "A.B.search.from") with id pickerID_HIDDEN. The
   * script below copies the picker value into that hidden input on each change.
   */
  private void writeDatePickerCell(String fieldName, String pickerID, Date value,
      String suffixLabelKey) throws JspException {
    String hiddenName = fieldName + "." + suffixLabelKey;
    String dateString = "";
    // `locale` may be replaced below; the date format is taken from the replaced value, so the
    // hidden input and the dojo constraint stay in agreement.
    Locale locale = ServiceLocator.getLocaleResolver().getUserLocale();
    boolean hasLocaleConstraint = false;
    boolean hasLocaleRequire = false;
    String localeRequire = "";
    String datePackage = "";
    String dojoLocaleConstraint = "";
    String dojoCalendarLang = "";
    // If arabic set locale to UK, as Arabic is not supported in dojo
    if (new Locale("ar").getLanguage().equals(locale.getLanguage())) {
      locale = Locale.UK;
      dojoLocaleConstraint = "locale: 'en-gb'";
      dojoCalendarLang = "lang: 'en-gb', ";
      hasLocaleConstraint = true;
    } else if (new Locale("th").getLanguage().equalsIgnoreCase(locale.getLanguage())) {
      // for thai we set correct package
      hasLocaleRequire = true;
      // Thai dates need the Buddhist calendar modules loaded before the widget is built, so these
      // requires are placed inside the ready callback ahead of the constructor.
      localeRequire =
          "      dojo.require('dojox.date.buddhist');\n"
              + "      dojo.require('dojox.date.buddhist.Date');\n"
              + "      dojo.require('dojox.date.buddhist.locale');\n";
      datePackage = ", datePackage: 'dojox.date.buddhist' ";
    } else if (locale.getLanguage().equalsIgnoreCase(new Locale("iw").getLanguage())) {
      // hebrew is detected on iw but given to dojo with the he locale
      dojoLocaleConstraint = "locale: 'he'";
      dojoCalendarLang = "lang: 'he', ";
      hasLocaleConstraint = true;

    }
    SearchTagUtil.writeHTML("<td>", pageContext);
    SearchTagUtil.writeHTML("<div id='" + pickerID + "' ></div>", pageContext);
    // The hidden input's initial value uses the locale's preferred display pattern, not the ISO
    // form given to the widget.
    String format = DateUtil.getPreferredDateDisplayPattern(locale);
    String hiddenValueString = "";
    if (value != null) {
      hiddenValueString = new SimpleDateFormat(format).format(value);
    }
    // The widget's constraint pattern is the display pattern with a widened year, and the prompt
    // shows a localized, JS-escaped version of it.
    String pattern = DateTimeUtil.widenYearFormat(format);
    String patternForDisplay = DateTimeUtil.formatPatternForDisplay(pattern, locale);
    // escape the display string so it works with dojo
    patternForDisplay = StringUtil.escapeJSForHTML(patternForDisplay);
    String hiddenID = pickerID + "_HIDDEN";
    SearchTagUtil.writeHTML(getHiddenInput(hiddenID, hiddenName, hiddenValueString), pageContext);
    SearchTagUtil.writeHTML("</td>", pageContext);
    // Put the date field in search form variable
    StringBuilder js = new StringBuilder("Search.addDateField('").append(pickerID).append("');");
    SearchTagUtil.writeJavaScript(js, pageContext);
    if (value != null) {
      // Dojo takes its initial value as an ISO yyyy-MM-dd string whatever the user's locale, so a
      // second fixed-pattern formatter is used here.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      String initialValue = StringUtil.escapeJSForHTML(sdf.format(value));
      dateString = ", value:'" + initialValue + "'";
    }
    // Builds the script that, once dojo is ready, creates the DateTextBox on the placeholder div.
    // Optional pieces are pasted in only when set: language, locale constraint and date package,
    // each empty by default.
    String pickerString =
        new StringBuilder()
            .append(
                "<script > require(['dijit/form/DateTextBox', 'dojo/ready'], function(DateTextBox, ready) {\n")
            .append("   ready(function() {\n")
            .append(hasLocaleRequire ? localeRequire : "")
            .append("      var datePicker = new DateTextBox({id:'")
            .append(pickerID)
            .append("', name:'")
            .append(pickerID)
            .append("'")
            .append(dateString)
            .append(", ")
            .append(dojoCalendarLang)
            .append("      promptMessage: '")
            .append(patternForDisplay)
            .append("' , constraints: { datePattern:'")
            .append(pattern)
            .append("'")
            .append(hasLocaleConstraint ? ", " + dojoLocaleConstraint : "")
            .append("} ")
            .append(datePackage)
            .append("}, ")
            .append("dojo.byId('")
            .append(pickerID)
            .append("'));\n")
            .append("      datePicker.startup();\n")
            .append("      datePicker.on('change', function(){Search.copyValue('")
            .append(pickerID)
            .append("', '")
            .append(hiddenID)
            .append("');})\n")
            .append("   });\n")
            .append("});\n")
            .append("</script>").toString();
    SearchTagUtil.writeHTML(pickerString, pageContext);
  }

  // check box
  private void writeBoolean(SimpleSearchFilter filter, SearchField field) throws JspException {
    FieldDefinition def = field.getFieldDefinition();
    SearchTagUtil.writeHTML("<tr>", pageContext);
    writeLabelCell(def.getQualifiedFieldName(), def.getQualifiedFieldName());
    // The box is checked exactly when the filter has a non-null value; that value's `toString`
    // becomes the checkbox value.
    Object filterValue = filter == null ? null : filter.getValue();
    String value = filterValue == null ? null : filterValue.toString();
    boolean checked = (filterValue != null);
    String input =
        getCheckboxInput(def.getQualifiedFieldName(), def.getQualifiedFieldName(), value, checked,
            field.isReadOnly());
    writeFieldCell(input);
    SearchTagUtil.writeHTML("</tr>", pageContext);
  }

  // this is from and to date range
  private void writeDateRange(SimpleSearchFilter filter, SearchField field) throws JspException {
    FieldDefinition def = field.getFieldDefinition();
    String qualName = def.getQualifiedFieldName();
    // The upper bound uses the qualified name plus ".TO", and the picker ids swap dots for
    // underscores, so "A.B" gives "A_B" and "A_B_TO".
    String qualNameTo = qualName + ".TO";
    // replace the . with _ so its easier to work with javascript
    String pickerID = qualName.replaceAll("\\.", "_");
    String pickerToID = qualNameTo.replaceAll("\\.", "_");
    Date valueFrom = null;
    Date valueTo = null;
    // Both bounds are filled only when the filter holds exactly two values, read as from then to.
    // Any other count leaves both pickers empty.
    if (filter != null && CollectionUtils.isNotEmpty(filter.getValues())
        && filter.getValues().size() == 2) {
      valueFrom = (Date) filter.getValues().get(0);
      valueTo = (Date) filter.getValues().get(1);
    }
    SearchTagUtil.writeHTML("<tr>", pageContext);
    // The whole range spans both columns of the row and nests its own table inside a borderless
    // fieldset, whose legend carries the field label.
    SearchTagUtil.writeHTML("<td colspan='2'>", pageContext);
    SearchTagUtil.writeHTML("<fieldset style='border: 0px; margin: 0px; padding: 0px'>",
        pageContext);
    writeLegend(qualName);
    SearchTagUtil.writeHTML("<table width='100%'>", pageContext);
    SearchTagUtil.writeHTML("<tr>", pageContext);
    writeLabelCell("search.from", true, pickerID);

    // Both pickers take the same qualified name, so their hidden inputs differ only by the
    // search.from or search.to suffix.
    writeDatePickerCell(qualName, pickerID, valueFrom, "search.from");

    // closing first tr and open new tr
    SearchTagUtil.writeHTML("</tr>", pageContext);
    SearchTagUtil.writeHTML("<tr>", pageContext);

    // and to
    writeLabelCell("search.to", true, pickerToID);

    writeDatePickerCell(qualName, pickerToID, valueTo, "search.to");
    // close last tr
    SearchTagUtil.writeHTML("</tr>", pageContext);
    SearchTagUtil.writeHTML("</table>", pageContext);
    SearchTagUtil.writeHTML("</fieldset>", pageContext);
    SearchTagUtil.writeHTML("</td>", pageContext);
    SearchTagUtil.writeHTML("</tr>", pageContext);
  }

  // drop down
  private void writeDropdown(SimpleSearchFilter filter, SearchField field) throws JspException {
    FieldDefinition def = field.getFieldDefinition();
    String id = def.getQualifiedFieldName();
    SearchTagUtil.writeHTML("<tr>", pageContext);
    writeLabelCell(id, id);
    StringBuilder html = new StringBuilder();
    // The "no selection" text comes from the request's resource bundle and is escaped for use
    // inside a single-quoted JS string. It becomes the first option, with an empty value.
    String noneString =
        StringUtil.escapeJSForHTML(RequestContextHolder.getRequestContext().getResourceBundle()
            .getString("cpb.application.noDefaultDropDownSelection.txt"));
    String options =
        " options: [{ label: '" + noneString + "', value: ''}, ";
    ReferenceTableService refService = ServiceLocator.getReferenceTableService();

    // Options follow the iteration order of the returned map.
    Map<String, String> refTable =
        refService.getReferenceTableValues(field.getRefTableName(), false);
    Object filterValue = (filter != null) ? filter.getValue() : null;
    int count = 0;

    for (String code : refTable.keySet()) {
      String display = refTable.get(code);
      options +=
          "{ label: '" + StringUtil.escapeJSForHTML(display) + "', value: '" + code + "'";
      // The code is compared with the filter value ignoring case, and the filter value is cast to
      // `String` for this.
      if (filterValue != null && code.equalsIgnoreCase((String) filterValue)) {
        options += ", selected: true }";
      } else {
        options += "}";
      }
      count++;
      // A comma goes after every entry but the last: with three codes, commas follow the first and
      // second.
      if (refTable.keySet().size() != count) {
        options += ",";
      }
    }
    options += "], ";
    // hidden tag for disabled fields
    if (field.isReadOnly() && filterValue != null) {
      html.append("<input type='hidden' name='").append(id).append("' value=\"")
          .append(StringUtil.escapeHTML(filterValue.toString())).append("\">");
    }
    // Placeholder div, kept hidden until the Select widget created in the script replaces it.
    html.append("<div id='" + id + "' style='display:none'></div>");
    String disabled = field.isReadOnly() ? "disabled:'disabled', " : "";
    html.append(new StringBuilder()
        .append("<script> require(['dijit/form/Select'], function(Select) {")
        .append("new Select({id:'").append(id).append("', name:'").append(id)
        .append("', maxHeight: '-1', emptyLabel:'").append(noneString).append("', ")
        .append(disabled).append(options)
        .append("}, dojo.byId('").append(id).append("')).startup();")
        .append("}); ")
        .append("</script>").toString());
    writeFieldCell(html);
    SearchTagUtil.writeHTML("</tr>", pageContext);
  }

  // number field
  private void writeNumberRange(SimpleSearchFilter filter, SearchField field) throws JspException {
    FieldDefinition def = field.getFieldDefinition();
    String qualName = def.getQualifiedFieldName();
    String qualNameTo = qualName + ".TO";
    Double valueFrom = null;
    Double valueTo = null;
    // Same exactly-two-values rule as date ranges, with each bound cast to `Double`.
    if (filter != null && CollectionUtils.isNotEmpty(filter.getValues())
        && filter.getValues().size() == 2) {
      valueFrom = (Double) filter.getValues().get(0);
      valueTo = (Double) filter.getValues().get(1);
    }
    SearchTagUtil.writeHTML("<tr>", pageContext);
    SearchTagUtil.writeHTML("<td colspan='2'>", pageContext);
    SearchTagUtil.writeHTML("<fieldset style='border: 0px; margin: 0px; padding: 0px'>",
        pageContext);
    writeLegend(qualName);
    SearchTagUtil.writeHTML("<table width='100%'>", pageContext);
    SearchTagUtil.writeHTML("<tr>", pageContext);
    // Labels point at qualName and qualName.TO; for a read-only field those are the ids of the
    // hidden inputs, since the widgets take the `_DISABLED` ids.
    writeLabelCell("search.from", true, qualName);
    // Each bound allows up to 12 characters and is right-aligned.
    String fromCell =
        getNumberInput(qualName, qualName, valueFrom, field.isReadOnly(), 12, null,
            "text-align: right");
    writeFieldCell(fromCell, 1);

    // closing first tr and open new tr
    SearchTagUtil.writeHTML("</tr>", pageContext);
    SearchTagUtil.writeHTML("<tr>", pageContext);

    // and to
    writeLabelCell("search.to", true, qualNameTo);
    String toCell =
        getNumberInput(qualNameTo, qualNameTo, valueTo, field.isReadOnly(), 12, null,
            "text-align: right");
    writeFieldCell(toCell, 1);

    // close last tr
    SearchTagUtil.writeHTML("</tr>", pageContext);
    SearchTagUtil.writeHTML("</table>", pageContext);
    SearchTagUtil.writeHTML("</fieldset>", pageContext);
    SearchTagUtil.writeHTML("</td>", pageContext);
    SearchTagUtil.writeHTML("</tr>", pageContext);
  }

  // Text fields
  private void writeText(SimpleSearchFilter filter, SearchField field) throws JspException {
    FieldDefinition def = field.getFieldDefinition();
    String id = def.getQualifiedFieldName();
    String hiddenId = id + ".TYPE";
    // Multiple filter values are joined with spaces and trimmed, so values "a" and "b" give "a b".
    // With no filter the box is empty.
    StringBuilder value = new StringBuilder();
    if (filter != null) {
      for (Object valueObject : filter.getValues()) {
        value = value.append(valueObject.toString() + " ");
      }
    }
    SearchTagUtil.writeHTML("<tr>", pageContext);
    writeLabelCell(id, id);
    // A size of 0 is passed through as-is. The maxlength comes from the field definition, so that
    // definition must have a character count.
    StringBuilder input = new StringBuilder(
        getTextInput(id, id, value.toString().trim(), 0, def.getMaxCharacterCount().intValue(),
            field.isReadOnly()));
    // A companion hidden input named id plus ".TYPE" submits the default string search type along
    // with the text.
    input.append(getHiddenInput(hiddenId, hiddenId,
        BasicSearchFilter.DEFAULT_STRING_SEARCH_TYPE.toString()));
    writeFieldCell(input);
    SearchTagUtil.writeHTML("</tr>", pageContext);
  }

  private String getTextInput(String id, String name, String value, int size, int maxlength,
      boolean readOnly) {
    return getTextInput(id, name, value, size, maxlength, readOnly, null, null);
  }

  // text
  private String getTextInput(String id, String name, String value, int size, int maxlength,
      boolean readOnly, String styleClass, String style) {
    return getInputString("text", "TextBox", id, name, value, false, readOnly, styleClass,
        style, size, maxlength);
  }

  // checkbox
  private String getCheckboxInput(String id, String name, String value, boolean checked,
      boolean readOnly) {
    return getInputString("checkbox", "CheckBox", id, name, value, checked, readOnly, null,
        null, 0, 0);
  }

  // hidden tag for disabled fields
  private String getHiddenInput(String id, String name, String value) {
    // Builds a self-closing hidden input.
    StringBuilder input = new StringBuilder();
    input.append("<input ");
    input.append("type='hidden' ");
    input.append("id='").append(id).append("' ");
    // The name and value attributes are left out when blank.
    if (StringUtils.isNotBlank(name)) {
      input.append("name='").append(name).append("' ");
    }
    if (StringUtils.isNotBlank(value)) {
      // Double quotes become &quot; because the value sits in a double-quoted attribute: ab"c is
      // written as ab&quot;c.
      input.append("value=\"").append(value.replaceAll("\"", "&quot;")).append("\" ");
    }
    input.append("/>");
    return input.toString();
  }

  // number
  private String getNumberInput(String id, String name, Double value, Boolean readOnly,
      int maxlength, String styleClass, String style) {
    // A read-only widget takes id plus "_DISABLED", leaving the plain id and name free for the
    // hidden input added at the end.
    String mainID = (readOnly ? id + "_DISABLED" : id);
    StringBuilder input = new StringBuilder();
    input.append("<div id='" + mainID + "' style='display:none'></div>");
    String classString = "";
    if (StringUtils.isNotBlank(styleClass)) {
      classString = "class:'" + styleClass + "',";
    }
    String styleString = "";
    if (StringUtils.isNotBlank(style)) {
      styleString = "style:'" + style + "',";
    }

    String maxLengthString = "";
    if (maxlength > 0) {
      maxLengthString = "maxlength:'" + maxlength + "',";
    }

    String disabled = readOnly ? "disabled:'disabled', " : "";
    // The script converts the request locale from Java form to dojo form, so en_US becomes en-us,
    // and formats the value with it. The widget itself gets the raw value only when it is
    // non-null.
    input.append(
        new StringBuilder()
            .append(
                "<script> require(['dijit/form/NumberTextBox', 'dojo/dom', 'sas-cpb/cpb', 'dojo/number'], \n")
            .append(
                " function(NumberTextBox, dom, cpb, number) {\n")
            .append("  var value = number.format(")
            .append(value)
            .append(", {\n")
            .append("          locale: '")
            .append(
                pageContext.getRequest().getLocale().toString().replace('_', '-').toLowerCase())
            .append("'\n")
            .append("        });\n")
            .append("  var numberField = new NumberTextBox({\n")
            .append("    id:'")
            .append(mainID)
            .append("', \n")
            .append("    name:'")
            .append(name)
            .append("',\n")
            .append(value != null ? "    value: " + value + ", \n" : "")
            .append(disabled)
            .append("\n")
            .append(maxLengthString)
            .append("\n")
            .append(classString)
            .append("\n").append(styleString).append("\n")
            .append("  }, dom.byId('").append(mainID).append("'));\n")
            .append("  numberField.startup();\n").append("}); \n")
            .append("</script>").toString());

    // A disabled widget submits nothing, so the raw `Double` text goes into a hidden input under
    // the original id and name; a null value gives an empty string, which drops the value
    // attribute.
    if (readOnly) {
      String stringValue = value == null ? "" : value.toString();
      input.append(getHiddenInput(id, name, stringValue));
    }

    return input.toString();
  }

  // general method for text and checkbox
  private String getInputString(String type, String dojoType, String id, String name, String value,
      boolean checked, boolean readOnly, String styleClass, String style, int size, int maxlength) {
    // Delegates with no event handlers.
    return getInputString(type, dojoType, id, name, value, checked, readOnly,
        styleClass, style, size, maxlength, null);
  }

  private String getInputString(String type, String dojoType, String id, String name, String value,
      boolean checked, boolean readOnly, String styleClass, String style, int size, int maxlength,
      Map<String, String> onEvents) {
    // Uses the same `_DISABLED` id scheme as number inputs, so the hidden input written below can
    // take the plain id.
    String mainID = (readOnly ? id + "_DISABLED" : id);
    StringBuilder input = new StringBuilder();
    input.append("<div id='" + mainID + "' style='display:none'></div>");
    String classString = "";
    if (StringUtils.isNotBlank(styleClass)) {
      classString = "class:'" + styleClass + "', ";
    }
    String styleString = "";
    if (StringUtils.isNotBlank(style)) {
      styleString = "style:'" + style + "', ";
    }

    String checkedString = "";
    // The checked option is emitted only for checkbox inputs, even if a text input is passed true.
    if (checked && "checkbox".equalsIgnoreCase(type)) {
      checkedString = "checked:'checked', ";
    }

    String maxLengthString = "";
    // The maxlength option is written only when positive; checkboxes pass 0 and so never get one.
    if (maxlength > 0) {
      maxLengthString = "maxlength:'" + maxlength + "' ";
    }

    // A blank value becomes an empty string. Any other value is escaped to fit inside the
    // single-quoted JS literal.
    String valueString = StringUtils.isNotBlank(value) ? StringUtil.escapeJSForHTML(value) : "";

    String disabled = readOnly ? "disabled:'disabled', " : "";
    // Builds the start of the script: it loads the named dijit class and constructs it on the
    // placeholder div with the options gathered above. The script is left open so event handlers
    // can be attached before startup.
    input.append(new StringBuilder()
        .append("<script> require(['dijit/form/")
        .append(dojoType)
        .append("'], function(")
        .append(dojoType)
        .append(") {")
        .append("var field = new ")
        .append(dojoType)
        .append("({id:'")
        .append(mainID)
        .append("', name:'")
        .append(name)
        .append("', ")
        .append(disabled)
        .append(checkedString)
        .append(classString)
        .append(styleString)
        .append(" value:'")
        .append(valueString)
        .append("', size:'")
        .append(size)
        .append("', ")
        .append(disabled)
        .append(maxLengthString)
        .append("}, dojo.byId('")
        .append(mainID)
        .append("'));")
        .toString());
    if (onEvents != null) {
      // Each handler is bound with `field.on` before startup; the map's key is the event name and
      // its value the JS function body.
      for (Map.Entry<String, String> event : onEvents.entrySet()) {
        input.append("field.on('" + event.getKey() + "', function(){" + event.getValue() + "});");
      }
    }
    input.append("field.startup();}); ")
    .append("</script>");
    // hidden tag for disabled fields
    if (readOnly) {
      // The hidden input gets the unescaped value, and `getHiddenInput` does its own quote
      // escaping for the attribute.
      input.append(getHiddenInput(id, name, value));
    }

    return input.toString();
  }

}
