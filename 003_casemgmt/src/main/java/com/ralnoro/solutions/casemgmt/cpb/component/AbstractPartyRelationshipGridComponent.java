package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.FieldParameters;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.screendefs.util.DataGridHelper;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspWriter;

/**
 * A grid of the parties related to the screen's case or incident (a {@link CasePartiesGridDataStore},
 * one row per relationship). The texts its client side needs (dialog titles, the delete confirmation;
 * each may be given per grid in custom.properties) are written to the page before the grid.
 */
public abstract class AbstractPartyRelationshipGridComponent extends AbstractEntityRelationshipGridComponent {

	/** The context value naming the screen's primary entity type (see UIContextUtil.populatePrimaryEntityName). */
	private static final String PRIMARY_ENTITY_NAME = "PRIMARY_ENTITY_NAME";

	protected AbstractPartyRelationshipGridComponent(String name, String module) {
		super(name, module);
	}

	/** The entity whose parties the grid shows: the screen's primary entity, a case when none is named. */
	protected EntityType getParentType(UIContext uiContext) {
		// A missing value means CASE; any other value is looked up by its text.
		Object name = uiContext.getValue(PRIMARY_ENTITY_NAME);
		return name == null ? EntityType.CASE : EntityType.find(name.toString());
	}

	@Override
	protected DataStore createDataStore(DataGridRenderContext rc) throws EvaluationException {
		return new CasePartiesGridDataStore(rc, getParentType(rc.getUIContext()));
	}

	@Override
	public void render(DataGridRenderContext rc) throws IOException, ServletException, EvaluationException {
		// This repeats the base steps instead of calling super.render, because the script must
		// come before the grid. Changes to the base render are therefore not picked up here.
		putState(rc);
		getOrCreateDataStore(rc);
		possiblyAddFriendlyColumnNames(rc.getDataGrid(), rc.getUIContext());
		// A LinkedHashMap keeps the insertion order, so the script lines come out in the order the
		// properties were added.
		Map<String, String> props = new LinkedHashMap<String, String>();
		addGridSpecificProperties(rc, props);
		JspWriter out = rc.getOut();
		// Reusing window.ecmProperties keeps the entries written by grids earlier on the page;
		// each grid only adds its own keys.
		out.println("<script>var ecmProperties = window.ecmProperties || {};");
		for (Map.Entry<String, String> prop : props.entrySet()) {
			// Keys and values are escaped for a single-quoted JavaScript string inside HTML.
			out.println("ecmProperties['" + StringUtil.escapeJSForHTML(prop.getKey()) + "'] = '"
					+ StringUtil.escapeJSForHTML(prop.getValue()) + "';");
		}
		out.println("</script>");
		renderImpl(rc);
	}

	/** Writes the grid: its actions (when editable) and rows. */
	protected void renderImpl(DataGridRenderContext rc) throws IOException, EvaluationException, ServletException {
		// This is the same condition as the base class: no actions in print mode, when disabled or
		// when read-only.
		if (!rc.isPrintMode() && rc.isDataGridEnabled() && !rc.isDataGridReadOnly()) {
			writeActions(rc.getOut(), rc.getDataGrid(), rc.getUIContext());
		}
		writeTable(rc);
	}

	/**
	 * Adds the titles of the add dialogs and the delete confirmation, keyed by the formatted grid name:
	 * "&lt;grid&gt;.dialog.addNew.title.txt", "&lt;grid&gt;.dialog.addExisting.title.txt" and
	 * "&lt;grid&gt;.delete.confirmation.txt", taken from the same keys when the texts have them.
	 */
	protected void addGridSpecificProperties(DataGridRenderContext rc, Map<String, String> props) throws EvaluationException {
		DataGrid grid = rc.getDataGrid();
		String gridName = grid.getName();
		String formattedGridName = DataGridHelper.getFormattedUIName(grid);
		// For example, CASE gives "case" and INCIDENT gives "incident".
		String entityKeyPiece = getParentType(rc.getUIContext()).name().toLowerCase(Locale.ROOT);
		// the texts name parties "subjects"
		if ("party".equals(entityKeyPiece)) {
			entityKeyPiece = "subject";
		}
		// Each pair holds the grid's own key suffix and the shared key used when the grid has no
		// text of its own. For grid "partiesGrid" of a case, the second pair looks up
		// "partiesGrid.dialog.addExisting.title.txt", else "add.subject.case.action.title.txt".
		String[][] keys = { { ".dialog.addNew.title.txt", "newPartyDialog.title.txt" },
				{ ".dialog.addExisting.title.txt", "add.subject." + entityKeyPiece + ".action.title.txt" },
				{ ".delete.confirmation.txt", entityKeyPiece + ".subject.delete.confirmation.txt" } };
		for (String[] key : keys) {
			String own = gridName + key[0];
			// The text is looked up by the raw grid name but stored under the formatted name that
			// the client reads.
			props.put(formattedGridName + key[0], AppProperties.getProperty(AppProperties.hasProperty(own) ? own : key[1]));
		}
	}

	protected boolean canAddNew(FieldParameters params) {
		// The grid may add new parties unless the parameter is given as false.
		return params.getBooleanValue("canAddNew", true);
	}

	protected boolean canAddExisting(FieldParameters params) {
		return params.getBooleanValue("canAddExisting", true);
	}

	protected boolean canDelete(FieldParameters params) {
		return params.getBooleanValue("canDelete", true);
	}

	/** The value of the first of the parameters that is given, or null. */
	protected String getStringParam(FieldParameters params, String... names) {
		// The names are tried in the order given. No names, or none given, returns null.
		for (String name : names) {
			String value = params.getStringValue(name, null);
			if (value != null) {
				return value;
			}
		}
		return null;
	}
}
