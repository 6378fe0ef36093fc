package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.cpb.component.relationship.RelationshipGridState;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A grid of the entities related to the screen's entity. When drawn, it keeps its
 * {@link RelationshipGridState} in the UI context, where the dialogs it opens read it.
 */
public abstract class AbstractEntityRelationshipGridComponent extends AbstractECMGridComponent {

	/**
	 * The context key is the grid name plus this suffix, e.g.
	 * "partiesGrid.RELATIONSHIP_GRID_STATE". Grids of the same name in one context share the
	 * entry.
	 */
	private static final String STATE_KEY_SUFFIX = ".RELATIONSHIP_GRID_STATE";

	protected AbstractEntityRelationshipGridComponent(String name, String module) {
		super(name, module);
	}

	/** The state of the named grid as last drawn in the context, or null. */
	public static RelationshipGridState getState(UIContext uiContext, String gridName) {
		// Null until a grid of this name has been drawn in the context.
		return (RelationshipGridState) uiContext.getValue(gridName + STATE_KEY_SUFFIX);
	}

	/** Keeps the state of the grid being drawn in its UI context. */
	protected static void putState(DataGridRenderContext rc) throws EvaluationException {
		// Each draw stores a new state built from the current parameters, replacing the earlier
		// one.
		rc.getUIContext().setValue(rc.getDataGrid().getName() + STATE_KEY_SUFFIX, new RelationshipGridState(rc.getParameters()));
	}

	@Override
	public void render(DataGridRenderContext rc) throws IOException, ServletException, EvaluationException {
		// The state is stored before anything is written.
		putState(rc);
		super.render(rc);
	}
}
