/* Stand-in for the screen framework: the UI context that DefaultWebUIContextFactory creates. */
package com.ralnoro.solutions.cpb.web.runtime;

import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.RuntimeEvent;
import com.ralnoro.solutions.cpb.runtime.UIContextImpl;
import com.ralnoro.solutions.cpb.runtime.UIDefinitionType;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponent;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponentRegistry;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.Field;
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;
import com.ralnoro.solutions.cpb.web.runtime.component.WebGridComponent;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

class WebUIContextImpl extends UIContextImpl implements WebUIContext {
	private HttpServletRequest request;

	WebUIContextImpl(UIDefinition uiDefinition, UIDefinitionType uiDefinitionType, HttpServletRequest request) {
		super(uiDefinition, uiDefinitionType, request.getLocale());
		setRequest(request);
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
		setValue("REQUEST", request);
	}

	public void initialize(String screenId, boolean setDefaults, ActionMessages errors) {
		try {
			Screen screen = getScreen(screenId);
			setScreenID(screenId);
			for (DataGrid grid : screen.getDataGrids()) {
				ScreenComponent component = ScreenComponentRegistry.getComponent(grid.getComponentName());
				if (grid.getDataStore() == null && component instanceof WebGridComponent) {
					((WebGridComponent) component).initializeDataGrid(grid);
				}
			}
			for (String[] initializer : screen.getInitializers()) {
				setValue(initializer[0], new Expression(initializer[1]).evaluate(this));
			}
			if (setDefaults) {
				setDefaultValues(screenId);
			}
		} catch (EvaluationException e) {
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.getMessage(), false));
		}
	}

	public void setValuesFromRequest(HttpServletRequest request) {
		for (Screen screen : getUIDefinition().getScreens()) {
			for (Field field : screen.getFields()) {
				String[] posted = field.isReadOnly() ? null : request.getParameterValues(field.getName());
				if (posted != null) {
					String value = posted[0].trim();
					setValue(field.getName(), value.length() == 0 ? null : value);
				}
			}
		}
	}

	public void fireEvent(RuntimeEvent event) throws EvaluationException {
		for (Field field : getScreen(getScreenID()).getFields()) {
			ScreenComponent component = ScreenComponentRegistry.getComponent(field.getComponentName());
			if (component instanceof WebScreenComponent) {
				((WebScreenComponent) component).handleEvent(field, this, request, event);
			}
		}
	}
}
