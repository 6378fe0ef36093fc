package com.ralnoro.solutions.casemgmt.cpb.component;

// the parameter names in the class's annotations are its own constants, out of scope there without this import
import static com.ralnoro.solutions.casemgmt.cpb.component.EnhancedPartyRelationshipGridComponent.*;

import com.ibm.icu.text.MessageFormat;
import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.fsd.shared.web.util.PageIncludes;
import com.ralnoro.solutions.casemgmt.cpb.util.UIContextUtil;
import com.ralnoro.solutions.casemgmt.cpb.web.datagrid.sorter.ReferenceTableDataGridColumnSorter;
import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.SearchEngineType;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.ReferenceTableService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.PageAdditionGenerator;
import com.ralnoro.solutions.casemgmt.web.cases.EnhancedPartyRelationshipAction;
import com.ralnoro.solutions.casemgmt.web.cases.EnhancedPartyRelationshipForm;
import com.ralnoro.solutions.cpb.docs.ComponentDescription;
import com.ralnoro.solutions.cpb.docs.ComponentExample;
import com.ralnoro.solutions.cpb.docs.ComponentExamples;
import com.ralnoro.solutions.cpb.docs.ComponentOwner;
import com.ralnoro.solutions.cpb.docs.ComponentParameter;
import com.ralnoro.solutions.cpb.docs.ComponentParameters;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.FieldParameters;
import com.ralnoro.solutions.cpb.runtime.FieldParametersImpl;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.BasicDataGrid;
import com.ralnoro.solutions.cpb.screendefs.BasicDataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.GridAction;
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.screendefs.util.DataGridHelper;
import com.ralnoro.solutions.cpb.screendefs.xml.XMLGridAction;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridColumnSorter;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridRenderer;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridState;
import com.ralnoro.solutions.cpb.web.datagrid.SelectorType;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.ScreenRenderer;
import com.ralnoro.solutions.cpb.web.util.CPBUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessages;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * The EnhancedPartyRelationshipGridComponent is an enhanced version of the CasePartiesGrid
 * component that allow for the creation and editing of relationship metadata for each relationship
 * between a party and the case. Like the CasePartiesGrid, this component simply displays fields of
 * related parties in a tabular view. Additionally, it supports adding new parties and removing
 * relationships between parties and the case. New to this component is the relationship details
 * panel, a panel anchored to the side of the component that shows the relationship metadata for the
 * selected party relationship. The user can edit the relationship details of a specific party
 * relationship directly from the details panel.
 * <p>
 * There are three steps when adding a party to a case:<br>
 * <ol>
 * <li>Search and select the party you wish to associate with the case.</li>
 * <li>Select the relationship(s) of the party to the case and enter an optional description</li>
 * <li>Fill out any relationship metadata associated with the selected relationship(s).</li>
 * </ol>
 * The metadata associated with each relationship type is defined with UDF fields. For more
 * information about setting up relationship metadata, consult the Enterprise Case Management Admin
 * Guide.
 * <p>
 * It is possible to override the default labels used for the 'Add Existing Party', 'Add New Party',
 * 'Edit Relationship Details', and 'Remove Party' buttons on a per-grid basis. To do this, entries
 * must be added in custom.properties for each button that should have a new label. The format for
 * the entries is:
 * 
 * <pre>
 * <em>grid-name</em>.add.existing.label.txt = Add Existing Something
 * <em>grid-name</em>.add.new.label.txt = Add New Something
 * <em>grid-name</em>.delete.label.txt = Remove Selected Somethings
 * <em>grid-name</em>.button.toggleDetailsView.tip = Toggle Information View
 * <em>grid-name</em>.button.editDetails.tip = Edit This Information...
 * </pre>
 * 
 * In this example, there are 5 buttons whose default values can be overridden. <em>grid-name</em>.add.existing.label.txt provides the text displayed on the
 * "Add Existing" button. <em>grid-name</em>.add.new.label.txt provides the text displayed on the "Add New" button. <em>grid-name</em>.delete.label.txt
 * provides the text displayed on the "Remove Selected" button. <em>grid-name</em>.button.toggleDetailsView.tip provides the text displayed as a
 * "tooltip" for the button that toggles the information panel. <em>grid-name</em>.button.editDetails.tip provides the text displayed as a "tooltip" for the button that allows the details associated with a relationship to be edited.
 * <p>
 * where <em>grid-name</em> is the unique field name given to the grid, converted to all upper
 * case.
 * <p>
 * It is also possible to override the default titles used for the 'Add New Party' and 'Add Existing
 * Party' modal dialogs on a per-grid basis. To do this, entries must be added in custom.properties
 * for each dialog that should have a new title. The format for the entries is:
 * 
 * <pre>
 * <em>grid-name</em>.dialog.addNew.title.txt = Add New Something
 * <em>grid-name</em>.dialog.addExisting.title.txt = Add Existing Something
 * </pre>
 * 
 * where <em>grid-name</em> is the unique field name given to the grid.
 * <p>
 * Finally, it is also possible to override the text in the delete confirmation modal dialog, on a
 * per-grid basis. To do this, an entry must be added in custom.properties for the grid whose delete
 * modal should have customized content. The format for this entry is:
 * 
 * <pre>
 * <em>grid-name</em>.delete.confirmation.txt = Are you sure you want to remove the selected Somethings?
 * </pre>
 * 
 * where <em>grid-name</em> is the unique field name given to the grid.
 * 
 */
@ComponentOwner("jdoe")
@ComponentDescription("The EnhancedPartyRelationshipGrid component applies to cases and is used to create, modify, remove, and display relationships between parties and the current case. It is an enhanced version of the CasePartiesGrid component that allows for the creation and editing of relationship metadata for each relationship between a party and the case.<p>Like the CasePartiesGrid, this component displays fields of related parties in a tabular view.  It also provides a tabbed interface, allowing the user to easily filter and view what parties are linked by specific relationship types.  Further, there is a panel anchored to the side of the component that shows the relationship metadata for the selected party relationship. The user can edit the relationship details of a specific party relationship directly from the details panel.<p>There are three steps when adding a party to a case:<br><ol>"
        + "   <li>Search and select the party you wish to associate with the case.</li>"
        + "   <li>Select the relationship(s) of the party to the case and enter an optional description</li>"
        + "   <li>Fill out any relationship metadata associated with the selected relationship(s).</li></ol>The metadata associated with each relationship type is defined with UDF fields.  For more information about setting up relationship metadata, consult the Enterprise Case Management Admin Guide.<p>It is possible to override the default labels used for the 'Add New Party', 'Add Existing Party', 'Remove Party', 'Toggle Details View', and 'Edit Relationship Details' buttons on a per-grid basis.  To do this, entries must be added in custom.properties for each button that should have a new label.  The format for the entries is:<br><br><pre>"
        + "   <em>grid-name</em>.add.new.label.txt = Add New Something&#10;"
        + "   <em>grid-name</em>.add.existing.label.txt = Add Existing Something&#10;"
        + "   <em>grid-name</em>.delete.label.txt = Remove Selected Somethings&#10;"
        + "   <em>grid-name</em>.button.toggleDetailsView.tip = Toggle Information View&#10;"
        + "   <em>grid-name</em>.button.editDetails.tip = Edit This Information...&#10;"
        + "</pre>where <em>grid-name</em> is the unique field name given to the grid, converted to all upper case.<p>It is also possible to override the default titles used for the 'Add New Party' and 'Add Existing Party' modal dialogs on a per-grid basis.  To do this, entries must be added in custom.properties for each dialog that should have a new title.  The format for the entries is:<br><br><pre>"
        + "   <em>grid-name</em>.dialog.addNew.title.txt = Add New Something&#10;"
        + "   <em>grid-name</em>.dialog.addExisting.title.txt = Add Existing Something&#10;"
        + "</pre>where <em>grid-name</em> is the unique field name given to the grid.<p>Finally, it is also possible to override the text in the delete confirmation modal dialog, on a per-grid basis.  To do this, an entry must be added in custom.properties for the grid whose delete modal should have customized content.  The format for this entry is:<br><br><pre>"
        + "   <em>grid-name</em>.delete.confirmation.txt = Are you sure you want to remove the selected Somethings?&#10;"
        + "</pre>where <em>grid-name</em> is the unique field name given to the grid.")
@ComponentParameters({
        @ComponentParameter(name = "relationshipTypeTable", required = true,
                type = "String", description = "Specifies the reference table containing "
                        + "valid relationship types for this grid, e.g. 'X_RT_RELATION_TYPE'."),
        @ComponentParameter(name = "partyTypeTable", required = false,
                type = "String", defaultValue = "'RT_PARTY_TYPE'", description = "Specifies the "
                        + "reference table containing party type values. If unspecified, 'RT_PARTY_TYPE' will be used."),
        @ComponentParameter(name = "partyCategoryTable", required = false,
                type = "String", defaultValue = "'RT_PARTY_CATEGORY'", description = "Specifies the "
                        + "reference table containing party category values. If unspecified, 'RT_PARTY_CATEGORY' will be used."),
        @ComponentParameter(name = "partySubcategoryTable", required = false,
                type = "String", defaultValue = "'RT_PARTY_SUBCATEGORY'", description = "Specifies the "
                        + "reference table containing party subcategory values. If unspecified, 'RT_PARTY_SUBCATEGORY' will be used."),
        @ComponentParameter(name = "canAddExisting", required = false, type = "boolean", defaultValue = "true",
                description = "Whether to add an 'Add Existing' button to the grid.  This button will be automatically disabled if the grid is read-only."),
        @ComponentParameter(name = "canAddNew", required = false, type = "boolean", defaultValue = "true",
                description = "Whether to add an 'Add New' button to the grid.  This button will be automatically disabled if the grid is read-only."),
        @ComponentParameter(name = "canDelete", required = false, type = "boolean", defaultValue = "true",
                description = "Whether to add a 'Remove Relationship' button to the grid.  This button will be automatically disabled if the grid is read-only."),
        @ComponentParameter(name = "canEdit", required = false, type = "boolean", defaultValue = "true",
                description = "Whether a button to edit relationship details is available in the grid.  This button will be automatically hidden if the grid is read-only."),
        @ComponentParameter(name = "canToggleDetails", required = false, type = "boolean", defaultValue = "true",
                description = "Where a button will be in the component's tool bar that allows the user to toggle the visibility of the 'details' section."),
        @ComponentParameter(name = "searchRequiredBeforeCreate", required = false,
                type = "boolean", defaultValue = "false", description = "If this is set to true, the user "
                        + "will be forced to do a search through existing subjects before being allowed to create a new subject to add a relationship to."),
        @ComponentParameter(name = "searchRequiredMessage", required = false,
                type = "string", description = "The message to display to the user when they are redirected "
                        + "to the Subject search screen, if they attempt to create a new Subject but <em>searchRequiredBeforeCreate</em> is set to true. "
                        + "This parameter is ignored if <em>searchRequiredBeforeCreate</em> is false or not set."),
        @ComponentParameter(name = "tableName", type = "String", required = true,
                description = "The name of the user-defined table containing the relationship data fields (for example, X_REL)."),
        @ComponentParameter(name = "partyKeyField", type = "string", required = true,
                description = "The name of the field in the <em>tableName</em> UDF table containing the keys of related parties (for example, X_PARTY_RK)."),
        @ComponentParameter(name = "dialogScreenId", type = "String", required = true,
                description = "The unique identifier of the screen element within the user interface definition that will be used to edit relationships in this grid."),
        @ComponentParameter(name = "dialogWidth", type = "Integer", required = false,
                description = "The width of the dialog box that will be shown when the user is editing or adding a row."),
        @ComponentParameter(name = "dialogHeight", type = "Integer", required = false,
                description = "The height of the dialog box that will be shown when the user is editing or adding a row."),
        @ComponentParameter(name = "singleGrid", required = false, type = "boolean", defaultValue = "false",
                description = "If this parameter is true, this component will not contain a tabbed pane with a tab for each relationship type.  Instead, only a single grid will be rendered that shows all relationship types (like the tab that shows all relationships by default)."),
        @ComponentParameter(name = PARAM_ADD_ALL_REL_COL, required = false,
                type = "boolean", defaultValue = "true", description = "If this parameter is true, a column will be appended to the "
                        + "all-relationship grid that lists the relationship types linking that row's party to the entity."),
        @ComponentParameter(name = PARAM_REL_LIST_COL_HEADER, required = false,
                type = "String", description = "If specified, this value will be used as the column header "
                        + "text for the relationship list column that gets appended to the all-relationship grid.  This parameter is ignored if '"
                        + PARAM_ADD_ALL_REL_COL + "' is set to false."),
        @ComponentParameter(name = PARAM_ALL_TAB_LABEL, required = false, type = "String",
                description = "The title to use for the all-relationship grid's tab.  If '" + PARAM_SINGLE_GRID + "' is set to true, this parameter is ignored."),
        @ComponentParameter(name = PARAM_DETAILS_SECTION_TITLE, required = false, type = "String",
                defaultValue = "Relationship Details", description = "The title to give the 'details' section of the component.  The default value can also "
                        + "be overridden by adding a property with key 'enhancedPartyRelationshipGrid.detailsPanel.title.txt' to custom.properties."),
        @ComponentParameter(name = PARAM_DETAILS_SECTION_SIZE, required = false, type = "number",
                description = "The minimum width for the 'details' section of the component, in pixels."),
        @ComponentParameter(name = PARAM_DETAILS_SECTION_LOC, required = false, type = "String",
                defaultValue = "trailing", description = "Where the 'details' section should be anchored on the component.  Valid values are 'leading', "
                        + "which means anchor on the left (or right in RTL locales), and 'trailing', which means anchor on the right (or left in RTL locales)."),
        @ComponentParameter(name = PARAM_PRINT_MODE_DETAILS_SECTION_TITLE, required = false, type = "String",
                defaultValue = "Relationship Details for Subject {0}",
                description = "When printing a case, this component displays details for all relationships in sections below the grid component, instead of in a panel docked on the side.  This property defines the title to use for these sections. "
                        + "If this property is defined, it should have a placeholder of the form '{0}' that will be replaced "
                        + " with the Party's ID.<p>The default value can also "
                        + "be overridden by adding a property with key 'enhancedPartyRelationshipGrid.detailsSection.title.fmt.txt' to custom.properties."),
        @ComponentParameter(name = PARAM_MULTI_SELECT, required = false, type = "boolean", defaultValue = "false",
                description = "By default, users can only select one row at a time in this component.  If this parameter is set to true, a column of "
                        + "checkboxes will be displayed, allowing the user to select more than one relationship at at time.  This allows the user to delete more than one relationship at a time."),
        @ComponentParameter(name = "datagrid-column", required = false, type = "Object",
                description = "&lt;datagrid-column&gt; elements describe the columns to display in this grid.  "
                        + "You must specify at least one column to display."
                        + "  It is preferable that at least one column use the 'sas_entityLinkRenderer' column renderer, "
                        + "as it provides a link to edit the party displayed in each row.  If labels are omitted for any columns, "
                        + "default header values will be used.<p>By default, a column will be appended to the grid displaying all relationship types that lists the relationship types tying that "
                        + "row's party to the parent entity. If you don't want that column to be appended, specify a 'addRelationshipListColumn' parameter with a value of false."),
        @ComponentParameter(name = "filter", required = false, type = "String", description = "&lt;filter&gt; elements are used to define filters that cause "
                + "only a subset of all related parties to be shown.  The 'value' attribute of the filter "
                + "should be an expression that evaluates to either true or false.  It can contain references to party fields, that get mapped to the field values of each related party to possibly display.  Fields on the main screen can be referenced by prefixing them with \"PARENT.\"; for example, on a Case screen, you can access the Case RK with \"PARENT.CASE.CASE_RK\".  It can also reference a special field, 'TEMP.PARTY.RELATIONSHIP', "
                + "which will evaluate to the relationship code for each relationship.  For each relationship, if any filter expression evaluates to false, that relationship is not displayed in this grid."),
        @ComponentParameter(name = "searchEngine", required = false, type = "String",
                defaultValue = "'best'",
                description = "The search engine to use when searching for Parties to link to a Case via the "
                        + "'Add Existing Party' button.  Choices are 'classic', 'solr', and 'best'.  Specifying 'classic' will use "
                        + "the search engine used in previous versions of ECM.  'solr' and 'best' are synonyms, and will attempt "
                        + "to use Solr to search for the Parties, which will typically result in better performance for environments"
                        + " with large amounts of Parties.  If Solr is not configured or otherwise unavailable, 'solr' and 'best' will "
                        + "fall back to using the 'classic' search engine."),
        @ComponentParameter(name = "solrResultsFormat",
                required = false, type = "String", defaultValue = "'searchTiles'",
                description = "If 'searchEngine' is set to 'solr' or 'best', this parameter dictates how "
                        + "search results are displayed.  Valid values are 'searchTiles' and 'grid'.  'searchTiles' renders results "
                        + "according to the system's facet configuration, similar to the Solr-based global search.  'grid' renders "
                        + "results in a grid, similar to ECM's standard search results.  Note that if Solr is not being used for searching "
                        + "via the 'searchEngine' parameter, this parameter is ignored."),
        @ComponentParameter(name = "searchField1..n", required = false,
                type = "String", description
                = "Allows specification of search criteria fields when adding from existing parties.  "
                        + "There should be one uniquely named parameter for each desired search criteria field.")
})
@ComponentExamples({
        @ComponentExample(description = "This example shows a grid of Parties related to the Case. The 'X_REL' table is used for the UDF fields for relationship details.",
                xml = "<datagrid name=\"ENHANCED_PARTY_REL.GRID\" component-name=\"EnhancedPartyRelationshipGrid\">\n"
                        + "   <datagrid-column name=\"PARTY.PARTY_ID\">\n"
                        + "      <label>Subject ID</label>\n"
                        + "      <datagrid-renderer-ref id=\"sas_entityLinkRenderer\" args=\"Party:PARTY.PARTY_RK\"/>\n"
                        + "   </datagrid-column>\n"
                        + "   <datagrid-column name=\"PARTY.PARTY_FULL_NM\">\n"
                        + "      <label>Name</label>\n"
                        + "   </datagrid-column>\n"
                        + "   <datagrid-column name=\"PARTY.SOURCE_SYSTEM_CD\">\n"
                        + "      <label>Source System</label>\n"
                        + "      <datagrid-renderer-ref id=\"sas_refTableRenderer\" args=\"RT_SOURCE_SYSTEM\"/>\n"
                        + "      <datagrid-column-sorter name=\"refTableSorter\">\n"
                        + "         <param name=\"referenceTable\" value=\"'RT_SOURCE_SYSTEM'\" />\n"
                        + "      </datagrid-column-sorter>\n"
                        + "   </datagrid-column>\n"
                        + "   <datagrid-column name=\"PARTY.PARTY_TYPE_CD\">\n"
                        + "      <label>Type</label>\n"
                        + "      <datagrid-renderer-ref id=\"sas_refTableRenderer\" args=\"RT_PARTY_TYPE\"/>\n"
                        + "      <datagrid-column-sorter name=\"refTableSorter\">\n"
                        + "         <param name=\"referenceTable\" value=\"'RT_PARTY_TYPE'\" />\n"
                        + "      </datagrid-column-sorter>\n"
                        + "   </datagrid-column>\n"
                        + "   <datagrid-column name=\"PARTY.CREATE_DTTM\">\n"
                        + "      <label>Date Created</label>\n"
                        + "      <datagrid-renderer-ref id=\"sas_dateTimeRenderer\"/>\n"
                        + "   </datagrid-column>\n"
                        + "   \n"
                        + "   <!-- Params pertaining mainly to the nested CPG's -->\n"
                        + "   <param name=\"relationshipTypeTable\" value=\"'X_RT_RELATION_TYPE'\"/>\n"
                        + "   \n"
                        + "   <!-- New params, pertaining mainly to relationship details management. -->\n"
                        + "   <param name=\"dialogScreenId\" value=\"'relDetails'\"/>\n"
                        + "   <param name=\"detailsSectionSize\" value=\"400\"/> <!-- default is 300 -->\n"
                        + "   <param name=\"tableName\"      value=\"'X_REL'\"/>\n"
                        + "   <param name=\"partyKeyField\"  value=\"'X_PARTY_RK'\"/>\n"
                        + "   \n"
                        + "</datagrid>\n"),
        @ComponentExample(description = "This example shows a similar grid to the first example, but the "
                +
                "component's height is set to 20em.",
                xml = "<datagrid name=\"EPRG.TEST\" component-name=\"EnhancedPartyRelationshipGrid\">\n"
                        + "   <datagrid-column name=\"PARTY.PARTY_ID\">\n"
                        + "      <label>Subject ID</label>\n"
                        + "      <datagrid-renderer-ref id=\"sas_entityLinkRenderer\" args=\"Party:PARTY.PARTY_RK\"/>\n"
                        + "   </datagrid-column>\n"
                        + "   <datagrid-column name=\"PARTY.PARTY_FULL_NM\">\n"
                        + "      <label>Name</label>\n"
                        + "   </datagrid-column>\n"
                        + "   <datagrid-column name=\"PARTY.PARTY_TYPE_CD\">\n"
                        + "      <label>Type</label>\n"
                        + "      <datagrid-renderer-ref id=\"sas_refTableRenderer\" args=\"RT_PARTY_TYPE\"/>\n"
                        + "   </datagrid-column>\n"
                        + "   <datagrid-column name=\"PARTY.CREATE_DTTM\">\n"
                        + "      <label>Date Created</label>\n"
                        + "      <datagrid-renderer-ref id=\"sas_dateTimeRenderer\"/>\n"
                        + "   </datagrid-column>\n"
                        + "   <param name=\"relationshipTypeTable\" value=\"'X_RT_RELATION_TYPE'\"/>\n"
                        + "   <param name=\"height\" value=\"'20em'\"/>\n"
                        + "   <param name=\"dialogScreenId\" value=\"'relDetails'\"/>\n"
                        + "   <param name=\"tableName\"      value=\"'X_REL'\"/>\n"
                        + "   <param name=\"partyKeyField\"  value=\"'X_PARTY_RK'\"/>\n"
                        + "</datagrid>\n"),
        @ComponentExample(
                description = "This example shows extra params you could add to this component to "
                        + "modify what search fields are available when searching for a Party to link to the Case.  "
                        + "In this case, the user will only be able to search on Party ID, Full Name, and Party Type.",
                xml = "<datagrid name=\"ENHANCED_CASE_PARTIES.GRID\" component-name=\"EnhancedPartyRelationshipGrid\">\n"
                        + "   ... datagrid-column definitions ...\n"
                        + "   ... other <param> tags ...\n"
                        + "   <param name=\"searchField1\" value=\"'PARTY_PARTY_ID'\"/>\n"
                        + "   <param name=\"searchField2\" value=\"'PARTY_PARTY_FULL_NM'\"/>\n"
                        + "   <param name=\"searchField3\" value=\"'PARTY_PARTY_TYPE_CD:RT_PARTY_TYPE'\"/>\n")
})

public class EnhancedPartyRelationshipGridComponent extends AbstractPartyRelationshipGridComponent {

    // These names must match the param names used in the screen XML and the keys read by the
    // component annotations.
    public static final String PARAM_ADD_ALL_REL_COL = "addRelationshipListColumn";
    public static final String PARAM_REL_LIST_COL_HEADER = "relationshipListColumnHeader";
    public static final String PARAM_ALL_TAB_LABEL = "allTabLabel";
    public static final String PARAM_SINGLE_GRID = "singleGrid";
    public static final String PARAM_DETAILS_SECTION_TITLE = "detailsSectionTitle";
    public static final String PARAM_DETAILS_SECTION_SIZE = "detailsSectionSize";
    public static final String PARAM_DETAILS_SECTION_LOC = "detailsSectionLocation";
    public static final String PARAM_PRINT_MODE_DETAILS_SECTION_TITLE = "printModeDetailsSectionTitle";
    public static final String PARAM_CAN_TOGGLE_DETAILS = "canToggleDetails";
    public static final String PARAM_MULTI_SELECT = "multiSelect";
    public static final String PARAM_CAN_EDIT = "canEdit";
    public static final String PARAM_SEARCH_BEFORE_CREATE = "searchRequiredBeforeCreate";
    public static final String PARAM_SEARCH_REQUIRED_MESSAGE = "searchRequiredMessage";
    public static final String PARAM_DETAILS_SCREEN_ID = "dialogScreenId";
    public static final String PARAM_DIALOG_WIDTH = "dialogWidth";
    public static final String PARAM_DIALOG_HEIGHT = "dialogHeight";
    public static final String PARAM_UDF_TABLE_NAME = "tableName";
    public static final String PARAM_PARTY_KEY_FIELD = "partyKeyField";
    // The component name is also passed to the parent constructor together with the client module
    // path.
    public static final String COMPONENT_NAME = "EnhancedPartyRelationshipGrid";
    private static final Logger LOGGER = Logger.getLogger(EnhancedPartyRelationshipGridComponent.class);

    /**
     * Instantiates a new enhanced party relationship grid component.
     */
    public EnhancedPartyRelationshipGridComponent() {
        // The module path is the AMD module required in renderImpl to build the outer widget.
        super(COMPONENT_NAME, "sas-ecm/components/EnhancedPartyRelationshipGrid");
    }

    @Override
    public void init(HttpServletRequest request) {
        // The parent's init runs first; this component then adds its own scripts and the
        // properties its client code reads.
        super.init(request);
        PageIncludes pageIncludes = PageIncludes.getPageIncludes(request);
        pageIncludes.includeJavaScript("/scripts/cpb/RelatedPartiesGrid.js");
        pageIncludes.includeJavaScript("/case/Case.js");
        pageIncludes.includeProperty("select.relationship.to.continue.txt");
        pageIncludes.includeProperty("enhancedPartyRelationshipGrid.detailsSection.title.fmt.txt");
    }

    @Override
    protected void renderImpl(final DataGridRenderContext rc)
            throws IOException, EvaluationException, ServletException {
        DataGrid grid = rc.getDataGrid();
        String id = grid.getID();
        String divId = DataGridHelper.getFormattedUINameFromID(id);
        JspWriter w = rc.getOut();

        String moduleVarName = CPBUtil.getAmdModuleVarName(getModule());
        String childGridType = getChildGridType(rc);

        // write column renderers to page
        DataGridRenderer.insertJavaScriptForColumnRenderers(rc);

        // expose the capabilities-related parameters to javascript, so that
        // those capabilities are respected clientside.
        JSONStringer args = getMultiGridArgs(rc);

        // create and begin the outermost EPRG widget
        w.println("<div id='" + divId + "'></div>");
        w.println("<script>");
        w.println("require(['" + getModule() + "', 'sas-ecm/components/" + childGridType + "', 'dojo/ready'],");
        w.println("   function(" + moduleVarName + ", " + childGridType + ", ready) {");
        w.println("      ready(function() {");
        // The widget is created inside dojo's ready callback. The child grid script written next
        // is emitted inside this same callback, so it can use the multiGrid variable.
        w.println("         var multiGrid = new " + moduleVarName + "(" + args.toString() + ", '" + divId + "');");

        // nest the per-relationship-type grids inside of the enhanced grid, and let
        // the enhanced grid do the tabs for those child grids
        DataGridColumn addedRelCol = writePerRelationshipGrids(rc);

        // Resizing after all child grids are added lets the widget lay out its tabs.
        w.println("      multiGrid.resize();");
        w.println("   });");
        w.println("});");

        // once the outer component is defined, we can add any renderers it needs, e.g.
        // the "relationship list for this party" column.
        if (addedRelCol != null) {
            // The column renderer script is written after the require block is closed but before
            // the script tag ends. The column only exists once writePerRelationshipGrids has
            // created it.
            DataGridRenderer.insertJavaScriptForColumnRenderer(rc, addedRelCol, false);
        }
        w.println("</script>");

        // if we're rendering this component to be displayed as part of a print mode page,
        // then instead of an extra details panel to the right of the grid, we will include
        // details that can be shown inline in the print-mode page
        if (rc.isPrintMode()) {
            // Print-mode detail sections are written after the grid's script, so they appear below
            // the grid on the page.
            renderPrintModeDetailsSections(rc);
        }
    }

    /**
     * Renders a section for each relationship shown in this grid, shown in a dijit TitlePane
     * whose contents come from a {@link ScreenRenderer} for the relationship details screen.
     * 
     * @param rc the render context
     * @throws IOException
     * @throws EvaluationException
     * @throws ServletException
     */
    private void renderPrintModeDetailsSections(final DataGridRenderContext rc)
            throws IOException, EvaluationException, ServletException {

        DataGrid grid = rc.getDataGrid();
        HttpServletRequest request = rc.getRequest();
        PageContext pageContext = rc.getPageContext();

        // This is the same template that getMultiGridArgs sends to the client as
        // printModeRelSectionTitle.
        String sectionTitleTemplate = getPrintModeRelDetailsSectionTitle(rc.getParameters());

        UIContext mainScreenContext = rc.getUIContext();
        BaseEntity parent = UIContextUtil.getPrimaryEntityFromUIContext(mainScreenContext);
        JspWriter w = rc.getOut();

        // Single quotes are removed from the display name because it becomes part of element IDs
        // that are placed inside single-quoted HTML attributes and JavaScript strings.
        String sanitizedEntityTypeDisplayName = sanitizeEntityTypeDisplayName(parent.getEntityType());
        String parentEntityInfo = sanitizedEntityTypeDisplayName + "_" + parent.getKey();
        // The print-mode wrapper ID combines the grid ID, the all-relationships suffix and the
        // parent entity type and key, e.g. "G_all_records_grid_printMode_relDetails_Case_42".
        // Including the entity key keeps IDs distinct when the same grid is printed for several
        // entities on one page.
        String divId = grid.getID() + "_" + sanitizeRelType(null) + "_printMode_relDetails_" + parentEntityInfo;
        w.println("<div id='" + divId + "'>");

        // simulate as if the user clicks each row, in sequence
        List<Map<String, Object>> rows = grid.getData(mainScreenContext);
        // One details section is written per data row, in the same order as the grid, as if the
        // user had clicked each row in turn.
        for (Map<String, Object> rowData : rows) {

            // prepare a simulated set of request attributes, and write
            // a div that is the root of the ScreenRenderer that shows
            // this relationship's fields
            Long partyKey = (Long) rowData.get(DBField.PARTY_PARTY_RK.getQualifiedFieldName());
            EnhancedPartyRelationshipForm eprForm = createPrintModeDetailsForm(rc, partyKey);
            String detailsSectionId = divId + "_detailsForParty_" + partyKey;
            w.println("<div id='" + detailsSectionId + "'>");
            // A failure for one party is caught here, and an escaped error message is written
            // inside that party's section. The remaining rows still render, and the section's
            // closing div and TitlePane script are still written after the catch.
            try {
                String partyKeyField = eprForm.getUdfTable() + "." + eprForm.getPartyKeyField();
                int rowIndex = EnhancedPartyRelationshipAction.partyKeyToRowIndex(
                        mainScreenContext, partyKeyField,
                        eprForm.getPartyKey());

                // -2 means there is no relationship details row for this party
                if (rowIndex == EnhancedPartyRelationshipAction.NO_ROW) {
                    String msg = AppProperties.getMessage("enhancedPartyRelationshipGrid.message.noDetails.txt");
                    w.println(StringUtil.escapeHTML(msg));
                } else {
                    // The details screen reads the current party and grid from these request
                    // attributes. They are overwritten on every loop pass, so each screen must be
                    // rendered before the next row sets them again.
                    request.setAttribute("printModePartyKey", Long.toString(partyKey));
                    String allGridName = grid.getName();
                    request.setAttribute("printModeGridName", allGridName);

                    ActionMessages errors = new ActionMessages();
                    // build a separate UI context for the details screen instead of
                    // using the main screen's context directly
                    UIContext context = EnhancedPartyRelationshipAction.createUIContext(mainScreenContext, request,
                            eprForm, errors);
                    // remember the original grid so the details screen can correlate
                    // with the relationship of interest
                    context.setValue("origGridName", allGridName);

                    // The screen is written straight into the current writer inside the section
                    // div, so its output lands between the opening and closing tags of this
                    // party's section.
                    ScreenRenderer screenRenderer = ScreenRenderer.create(
                            eprForm.getDialogScreenId(),
                            "screenInDiv",
                            context,
                            request);
                    screenRenderer.setWritingToDiv(true);
                    screenRenderer.write(pageContext, w);
                }
            } catch (Exception e) {
                String msg = AppProperties.getMessage(
                        "enhancedPartyRelationshipGrid.error.caseReportDetails.fmt.txt",
                        partyKey);
                w.println(StringUtil.escapeHTML(msg));
                LOGGER.error(msg, e);
            }
            Object partyId = rowData.get(DBField.PARTY_PARTY_ID.getQualifiedFieldName());
            // The template is formatted with the party ID as argument {0}, e.g. "Relationship
            // Details for Subject {0}" with ID 1001 gives "Relationship Details for Subject 1001".
            // MessageFormat treats single quotes in the template as quoting characters.
            String title = MessageFormat.format(sectionTitleTemplate, new Object[] { partyId });
            // The section div is closed before the TitlePane script is written, so dom.byId can
            // find the complete element when the script runs.
            w.println("</div>");

            // construct a TitlePane for the details on the js side
            w.println("<script>");
            // The TitlePane is created with toggleable:false and open:true, so every
            // relationship's details stay expanded in the printed page.
            w.println("require(['dijit/TitlePane', 'dojo/dom', 'dojo/ready'], function(TitlePane, dom, ready) {\n"
                    + "   ready(function() {\n"
                    + "      var section = new TitlePane({title:'" + StringUtil.escapeJSForHTML(title)
                    + "', toggleable:false, open:true}, "
                    + "dom.byId('" + detailsSectionId + "'));\n"
                    + "      section.startup();\n"
                    + "   });\n"
                    + "});");
            w.println("</script>");
        }
        w.println("</div>");
    }

    /**
     * Gets the canToggleDetails parameter.
     * 
     * @param params the params
     * @return the canToggleDetails parameter.
     */
    private boolean canToggleDetails(FieldParameters params) {
        return params.getBooleanValue(PARAM_CAN_TOGGLE_DETAILS, true);
    }

    private boolean canEdit(FieldParameters params) {
        return params.getBooleanValue(PARAM_CAN_EDIT, true);
    }

    @Override
    protected void addGridSpecificProperties(DataGridRenderContext rc, Map<String, String> props)
            throws EvaluationException {

        super.addGridSpecificProperties(rc, props);

        DataGrid grid = rc.getDataGrid();
        String gridName = grid.getName();
        String formattedGridName = DataGridHelper.getFormattedUIName(grid);

        UIContext uiContext = rc.getUIContext();
        BaseEntity entity = UIContextUtil.getPrimaryEntityFromUIContext(uiContext);

        FieldParameters params = rc.getParameters();
        String key;
        String jsKey;

        if (canToggleDetails(params)) {
            // The toggle and edit tooltip keys use the grid name as it is. The add and delete
            // label keys below use the upper-cased name, so the override properties must match
            // that case.
            key = gridName + ".button.toggleDetailsView.tip";
            // When no grid-specific property exists, the shared default key is used.
            key = AppProperties.hasProperty(key) ? key : "enhancedPartyRelationshipGrid.button.toggleDetailsView.tip";
            jsKey = formattedGridName + ".button.toggleDetailsView.tip";
            props.put(jsKey, AppProperties.getProperty(key));
        }

        String entityKeyPiece = entity.getEntityType().name().toLowerCase();
        // the property keys for parties use the term "subject"
        if ("party".equals(entityKeyPiece)) {
            entityKeyPiece = "subject";
        }

        // no need to show any of the editing actions if the grid is
        // readonly
        if (rc.isDataGridEnabled() && !rc.isDataGridReadOnly()) {
            if (canAddNew(params)) {
                key = gridName.toUpperCase() + ".add.new.label.txt";
                key = AppProperties.hasProperty(key) ? key : "newPartyDialog.title.txt";
                jsKey = formattedGridName + ".add.new.label.txt";
                props.put(jsKey, AppProperties.getProperty(key));
            }

            if (canAddExisting(params)) {
                key = gridName.toUpperCase() + ".add.existing.label.txt";
                key = AppProperties.hasProperty(key) ? key : "add.subject." + entityKeyPiece + ".action.title.txt";
                jsKey = formattedGridName + ".add.existing.label.txt";
                props.put(jsKey, AppProperties.getProperty(key));
            }

            if (canDelete(params)) {
                key = gridName.toUpperCase() + ".delete.label.txt";
                key = AppProperties.hasProperty(key) ? key : entityKeyPiece + ".subject.delete.confirmation.txt";
                jsKey = formattedGridName + ".delete.label.txt";
                props.put(jsKey, AppProperties.getProperty(key));
            }

            if (canEdit(params)) {
                key = gridName + ".button.editDetails.tip";
                key = AppProperties.hasProperty(key) ? key : "enhancedPartyRelationshipGrid.button.editDetails.tip";
                jsKey = formattedGridName + ".button.editDetails.tip";
                props.put(jsKey, AppProperties.getProperty(key));
            }
        }
    }

    private String getChildGridType(final DataGridRenderContext rc) {

        EntityType entityType = UIContextUtil.getPrimaryEntityTypeFromUIContext(rc.getUIContext());
        // Any primary entity type other than CASE uses the incident child grid.
        return entityType == EntityType.CASE ? "CasePartiesGrid" : "IncidentPartiesGrid";
    }

    /**
     * creates a JSONStringer with the main set of arguments for instantiating an EPRG.
     * 
     * @param rc the render context
     * @return the arguments for the javascript widget
     * @throws EvaluationException
     */
    protected JSONStringer getMultiGridArgs(final DataGridRenderContext rc)
            throws EvaluationException {
        UIContext context = rc.getUIContext();
        DataGrid grid = rc.getDataGrid();
        String id = grid.getID();
        String title = grid.getLabel(context);
        boolean printMode = rc.isPrintMode();
        boolean readOnly = rc.isDataGridReadOnly();
        String uiContextId = context.getUIContextId();
        String storeName = grid.getDataStore().getID();
        boolean singleGrid = isSingleGrid(rc);
        FieldParameters params = rc.getParameters();
        // The height is passed through as given, e.g. "20em", and omitted when not set.
        String height = params.getStringValue("height", null);
        Object dialogWidth = params.getValue(PARAM_DIALOG_WIDTH);
        Object dialogHeight = params.getValue(PARAM_DIALOG_HEIGHT);
        long detailsSectionSize =
                params.getLongValue(PARAM_DETAILS_SECTION_SIZE, 0);
        String detailsSectionLocation = params.getStringValue(PARAM_DETAILS_SECTION_LOC, null);
        boolean searchBeforeCreate =
                params.getBooleanValue(PARAM_SEARCH_BEFORE_CREATE, false);
        boolean canAddExisting = canAddExisting(params);
        SearchEngineType searchEngine = SearchEngineType.find(
                params.getStringValue("searchEngine", SearchEngineType.DEFAULT.name()));
        // Whether the search service can be used is checked on every render. The chosen engine
        // type then decides from that whether the classic search, the Solr search, or both are
        // offered.
        boolean solrAvailable = ServiceLocator.getECMSearchConfig().isSearchable();
        boolean canAddExistingClassic = searchEngine.isClassicAvailable(solrAvailable);
        boolean canAddExistingSolr = searchEngine.isSolrSearchAvailable(solrAvailable);

        JSONStringer args = new JSONStringer();
        try {
            args.object();
            args.key("name").value(id);
            args.key("storeName").value(storeName);
            args.key("uiContextId").value(uiContextId);
            args.key("readOnly").value(readOnly);
            // The parent type sent to the client is always "case", whatever the primary entity is.
            args.key("parentEntityType").value("case");
            if (StringUtils.isNotBlank(title)) {
                args.key("title").value(title);
            }
            if (printMode) {
                args.key("printMode").value(true);
                args.key("printModeRelSectionTitle").value(getPrintModeRelDetailsSectionTitle(params));
            }

            args.key("dialogScreenId").value(params.getStringValue(PARAM_DETAILS_SCREEN_ID, null));
            if (dialogWidth != null) {
                args.key("dialogWidth").value(dialogWidth);
            }
            if (dialogHeight != null) {
                args.key("dialogHeight").value(dialogHeight);
            }
            args.key("tableName").value(params.getStringValue(PARAM_UDF_TABLE_NAME, null));
            args.key("partyKeyField").value(params.getValue(PARAM_PARTY_KEY_FIELD));

            args.key("params");
            args.object();
            args.key("canAddNew").value(canAddNew(params));
            args.key("canAddExisting").value(canAddExisting);
            // The engine-availability flags are only meaningful when the Add Existing button
            // exists, so they are omitted otherwise.
            if (canAddExisting) {
                args.key("addExistingClassic").value(canAddExistingClassic);
                args.key("addExistingSolr").value(canAddExistingSolr);
            }
            args.key("canEdit").value(canEdit(params));
            args.key("canDelete").value(canDelete(params));
            args.key("canToggleDetails").value(canToggleDetails(params));
            // The singleGrid flag is sent only when it is true or in print mode. In print mode
            // isSingleGrid is always true, so the client then always receives true.
            if (printMode || singleGrid) {
                args.key("singleGrid").value(singleGrid);
            }
            if (height != null) {
                args.key("height").value(height);
            }
            args.key("detailsSectionTitle").value(getDetailsSectionTitle(params));
            // A size of 0, which is also the default, omits the key, and the client keeps its own
            // minimum width.
            if (detailsSectionSize > 0) {
                args.key("detailsPaneMinSize").value(detailsSectionSize);
            }
            if (detailsSectionLocation != null) {
                args.key("detailsPanelRegion").value(detailsSectionLocation);
            }
            if (searchBeforeCreate) {
                args.key("searchRequiredBeforeCreate").value(true);
            }
            // Only XML-defined grid actions are passed to the outer widget; other GridAction types
            // are skipped.
            args.key("userActions");
            args.array();
            List<GridAction> actions = grid.getGridActions(context);
            for (GridAction action : actions) {
                if (action instanceof XMLGridAction) {
                    DataGridHelper.addGridAction(args, action, context);
                }
            }
            args.endArray();
            args.endObject(); // end params hash

            args.endObject(); // end main args hash
            return args;
        } catch (JSONException je) {
            // JSONStringer throws JSONException only for misuse such as unbalanced object or key
            // calls. It is rethrown unchecked so the method's signature stays free of it.
            throw new RuntimeException(je);
        }
    }

    /**
     * returns the name of the child grid for the specified relType, a simple decoration onto the
     * parent's name.
     * 
     * @param eprg the parent grid
     * @param relType the relationship type, or null for the all-relationships grid
     * @return the child grid name
     */
    private static final String getChildGridName(DataGrid eprg, String relType) {
        // Child grid names follow the pattern parent name + "_" + sanitized code, e.g.
        // "EPRG.TEST_all_records_grid".
        return eprg.getName() + "_" + sanitizeRelType(relType);
    }

    /**
     * Gets the details panel title.
     * 
     * @param params the params
     * @return the details panel title
     */
    private static final String getDetailsSectionTitle(final FieldParameters params) {
        // The parameter overrides the property; the property supplies the default.
        String defaultTitle = AppProperties.getProperty("enhancedPartyRelationshipGrid.detailsPanel.title.txt");
        return params.getStringValue(PARAM_DETAILS_SECTION_TITLE, defaultTitle);
    }

    /**
     * Gets the printModeRelDetails section title.
     * 
     * @param params the params
     * @return the print mode details section title
     */
    private static final String getPrintModeRelDetailsSectionTitle(final FieldParameters params) {
        // The default property is also included in the page by init, so the client can format the
        // same title.
        String defaultTitle =
                AppProperties.getProperty("enhancedPartyRelationshipGrid.detailsSection.title.fmt.txt");
        return params.getStringValue(PARAM_PRINT_MODE_DETAILS_SECTION_TITLE, defaultTitle);
    }

    /**
     * Returns true if this grid should only appear as a single grid showing all relationships.
     * 
     * @param rc the render context
     * @return whether only a single grid is rendered
     * @throws EvaluationException
     */
    protected final static boolean isSingleGrid(final DataGridRenderContext rc)
            throws EvaluationException {

        FieldParameters params = rc.getParameters();
        // Print mode always forces a single grid, whatever the singleGrid parameter says.
        return rc.isPrintMode() || params.getBooleanValue(PARAM_SINGLE_GRID, false);
    }

    /**
     * writes the child grids as nested child widgets.
     * 
     * @param rc the render context
     * @return the relationship list column added to the all-relationships grid, or null
     * @throws EvaluationException
     * @throws IOException
     */
    private DataGridColumn writePerRelationshipGrids(final DataGridRenderContext rc)
            throws EvaluationException, IOException {

        FieldParameters params = rc.getParameters();
        JspWriter w = rc.getOut();
        w.println("      var args, child;");

        // A blank or missing label falls back to the default property, so an empty string here
        // does not produce an empty tab title.
        String allTabLabel = getStringParam(params, PARAM_ALL_TAB_LABEL);
        if (StringUtils.isBlank(allTabLabel)) {
            allTabLabel = AppProperties.getProperty("enhancedPartyRelationshipGrid.all.header.txt");
        }
        // The all-relationships grid is always written first, even when per-type tabs follow, and
        // it is the only grid that can return the added column.
        DataGridColumn addedRelCol = writeChildGridImpl(rc, null, allTabLabel);

        // The per-type tabs follow the reference table's entries in order. The map's key is used
        // as the relationship code and its value as the tab title.
        if (!isSingleGrid(rc)) {
            // The parameter can also be given under the alternate name relationship_type_table.
            // The same lookup is used for the relationship column, so tabs and column read the
            // same table.
            String relTypeTable = getStringParam(params, "relationshipTypeTable", "relationship_type_table");
            ReferenceTableService rts = ServiceLocator.getReferenceTableService();

            // Inactive values are excluded; the second argument is false.
            LinkedHashMap<String, String> relationshipMap = rts.getReferenceTableValues(relTypeTable, false);
            for (Map.Entry<String, String> entry : relationshipMap.entrySet()) {
                writeChildGridImpl(rc, entry.getKey(), entry.getValue());
            }
        }

        return addedRelCol;
    }

    private DataGridColumn writeChildGridImpl(DataGridRenderContext rc, String relType, String tabTitle)
            throws EvaluationException, IOException {

        // A null relType marks the all-relationships grid. Every other child grid is limited to a
        // single relationship code.
        boolean isShowAllGrid = (relType == null);
        JspWriter w = rc.getOut();
        UIContext context = rc.getUIContext();
        DataGrid parent = rc.getDataGrid();
        boolean printMode = rc.isPrintMode();
        Screen screen = parent.getScreen();

        FieldParameters params = rc.getParameters();

        // only the all-relationships grid carries the user-defined grid actions
        List<GridAction> actions = Collections.emptyList();
        if (isShowAllGrid) {
            List<GridAction> userDefinedActions = parent.getGridActions(context);
            if (userDefinedActions != null) {
                actions = new ArrayList<>(userDefinedActions);
            }
        }
        DataGridColumn addedRelCol = null;
        boolean multiSelect = params.getBooleanValue(PARAM_MULTI_SELECT, false);
        List<DataGridColumn> columns = parent.getDataGridColumns(context);
        // The relationship list column is appended only to the all-relationships grid. It is added
        // unless the parameter is explicitly false.
        if (isShowAllGrid && params.getBooleanValue(PARAM_ADD_ALL_REL_COL, true)) {
            // copy the list in order to append the party relationship column; the
            // DataGridColumns themselves are shared with the parent.
            columns = new ArrayList<>(columns);
            addedRelCol = createRelColumn(params);
            columns.add(addedRelCol);
        }
        BasicDataGrid child = new BasicDataGrid(parent, screen);
        child.setID(parent.getID() + "_" + sanitizeRelType(relType));
        child.setName(getChildGridName(parent, relType));
        child.setSelectedKeyField(parent.getSelectedKeyField(context));
        child.setDataGridColumns(columns);
        child.setImplicitGridActions(actions, context);
        // Checkboxes are used only when multiSelect is true and the grid is editable. A read-only
        // grid always falls back to the default selector.
        child.setSelectorType(!rc.isDataGridReadOnly() && multiSelect ? SelectorType.CHECKBOXES
                : SelectorType.DEFAULT);
        // All child grids share the parent's data store and differ only in their filter
        // expression.
        child.setDataStore(parent.getDataStore());
        child.setFilterExpression(createChildFilterExpression(parent, context, relType));
        child.setPageSize(parent.getPageSize(context));
        child.setPageSizeChoices(parent.getPageSizeChoices(context));

        // The state for each child is registered in the UI context before its JSON is produced.
        // The JSON and store data below are computed from that child.
        DataGridState state = new DataGridState(child, null);
        DataGridState.putInContext(state, context);

        w.println("      args = " + DataGridHelper.getGridAsJson(child, context, printMode) + ";");
        if (rc.isPrintMode()) {
            // Store data is embedded inline only in print mode. Otherwise the client widget loads
            // rows through the shared store.
            w.println("      args.storeData = " + DataGridHelper.getStoreDataAsJson(child, context) + ";");
        }

        w.println("      args.gridStyle = { position: 'absolute', top:'0px', bottom:'0px' };");
        w.println("      child = new " + getChildGridType(rc) + "(args);");
        // In print mode only the all-relationships grid gets an explicit startup call; in that
        // mode it is the only child written.
        if (isShowAllGrid && rc.isPrintMode()) {
            // "smuggle in" call to startup for the grid that is shown immediately
            w.println("      child.startup();");
        }
        // Tabs appear in the order of the addGrid calls: the all-relationships grid first, then
        // the reference table order.
        w.println("      multiGrid.addGrid('" + StringUtil.escapeJSForHTML(tabTitle) + "', child);");

        return addedRelCol;
    }

    private DataGridColumn createRelColumn(FieldParameters params) throws EvaluationException {

        // This special field holds each row's relationship code. Filter expressions compare
        // against it, and the list column renders it through the relationship type table.
        String field = "TEMP.PARTY.RELATIONSHIP";
        String renderer = "sas_refTableRenderer";
        String rendererArgs = getStringParam(params, "relationshipTypeTable", "relationship_type_table");
        FieldParametersImpl sorterParams = new FieldParametersImpl();
        sorterParams.setValue("referenceTable", rendererArgs);
        // The column sorts by the reference table's display values, using the same table as the
        // renderer.
        DataGridColumnSorter sorter = new ReferenceTableDataGridColumnSorter(sorterParams);
        BasicDataGridColumn relCol =
                new BasicDataGridColumn(field, renderer, rendererArgs, sorter);
        relCol.setName(field);
        String label = params.getStringValue(
                PARAM_REL_LIST_COL_HEADER,
                AppProperties.getProperty("field.temp.party.relationship.header.txt"));
        relCol.setLabel(label);
        return relCol;
    }

    @Override
    public List<DataGridColumn> getExtraColumnsToExport(DataGrid grid, UIContext uiContext)
            throws EvaluationException {

        // Returns null rather than an empty list when the relationship column is turned off.
        List<DataGridColumn> columns = null;

        // The grid's parameters are wrapped here because this method runs outside a render
        // context.
        FieldParametersImpl params =
                new FieldParametersImpl(grid.getParameters(uiContext));
        boolean showAllRelsColumn = params.getBooleanValue(PARAM_ADD_ALL_REL_COL, true);
        if (showAllRelsColumn) {
            columns = new ArrayList<DataGridColumn>();
            columns.add(createRelColumn(params));
        }

        return columns;
    }

    // Child grid IDs and names end in this suffix, so the all-relationships grid gets
    // "all_records_grid" and a relationship code such as "A B" becomes "A_B". Only spaces are
    // replaced; any other character in a code passes through unchanged.
    private static final String sanitizeRelType(String relType) {
        return relType == null ? "all_records_grid" : relType.replaceAll(" ", "_");
    }

    private static final String sanitizeEntityTypeDisplayName(EntityType entityType) {
        return entityType.getDisplayName().replace("'", "");
    }

    /**
     * creates a filter expression that includes the parent's filter (if any), and 'AND's it,
     * inside parentheses, to a secondary expression that filters on party relationship, if relType
     * is not null).
     * 
     * @param parent the parent grid
     * @param context the UI context
     * @param relType the relationship type, or null
     * @return the filter expression for the child grid
     * @throws EvaluationException
     */
    private static final String createChildFilterExpression(DataGrid parent, UIContext context,
            String relType)
            throws EvaluationException {

        String expr = parent.getFilterExpression(context);
        if (relType != null) {
            // The relationship code is wrapped in single quotes inside the expression, e.g.
            // "(TEMP.PARTY.RELATIONSHIP='X') and (parentExpr)". If the parent has no filter, only
            // the relationship clause is used. If relType is null, the parent filter is returned
            // unchanged and may itself be null.
            String additional = "(TEMP.PARTY.RELATIONSHIP='" + relType + "')";
            expr = expr != null ? additional + " and (" + expr + ")" : additional;
        }

        return expr;
    }

    private static final EnhancedPartyRelationshipForm createPrintModeDetailsForm(DataGridRenderContext rc,
            Long partyKey) throws EvaluationException {

        FieldParameters params = rc.getParameters();
        EnhancedPartyRelationshipForm form = new EnhancedPartyRelationshipForm();
        // The form points at the parent's data store and UI context, so the details screen
        // resolves the same data the grid shows.
        form.setStoreName(rc.getDataGrid().getDataStore().getID());
        form.setParentUiContextId(rc.getUIContext().getUIContextId());
        // The casts expect string-valued parameters; a missing parameter leaves the form field
        // null.
        form.setDialogScreenId((String) params.getValue(PARAM_DETAILS_SCREEN_ID));
        form.setPartyKey(partyKey);
        form.setUdfTable((String) params.getValue(PARAM_UDF_TABLE_NAME));
        form.setPartyKeyField((String) params.getValue(PARAM_PARTY_KEY_FIELD));
        return form;
    }

    /**
     * writes a session storage entry marking that relationship details are required for a party
     * that has just been added.
     */
    public static class PromptForRelDetailsPageAdditionGenerator implements PageAdditionGenerator {

        private String storageKey;
        private Long partyKey;

        /**
         * Instantiates a new prompt for rel details page addition generator.
         * 
         * @param parentType the parent type
         * @param parentKey the parent key
         * @param gridName the grid name
         * @param partyKey the party key
         */
        public PromptForRelDetailsPageAdditionGenerator(EntityType parentType, Long parentKey, String gridName,
                Long partyKey) {
            // The key combines grid name, parent type and parent key, e.g.
            // "G_relDetailsRequired_CASE_42", so a prompt pending for one grid and entity does not
            // fire for another. The client side must build the same key to find the entry.
            this.storageKey = gridName + "_relDetailsRequired_" + parentType + "_" + parentKey;
            this.partyKey = partyKey;
        }

        @Override
        public void write(PageContext context, JspWriter out) throws IOException {
            out.println("<script>");
            // The party key is stored as a string; a null key is stored as the text "null".
            out.println("   sessionStorage.setItem('" + this.storageKey + "', '" + this.partyKey + "');");
            out.println("</script>");
        }

        @Override
        public String toString() {
            return "[sessionStorage.setItem('" + this.storageKey + "', '" + this.partyKey + "');]";
        }
    }
}
