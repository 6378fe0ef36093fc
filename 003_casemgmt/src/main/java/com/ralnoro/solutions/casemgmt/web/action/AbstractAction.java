package com.ralnoro.solutions.casemgmt.web.action;

import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityActionModel;
import com.ralnoro.solutions.cpb.messages.Messages;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * A Struts action whose request parameter <code>command</code> names the method to run. Each
 * request gets its own model, created by {@link #createModel} and kept in the request, where
 * {@link #getModelFromRequest} finds it.
 *
 * @param <F> the form of the action
 * @param <M> the model of the action
 */
public abstract class AbstractAction<F extends ActionForm, M> extends DispatchAction {
	/** The request attribute holding the model of the request. */
	public static final String MODEL_ATTRIBUTE = "model";

	/** The request parameter naming the method to run. */
	public static final String COMMAND_PARAMETER = "command";

	/**
	 * The model is made and stored before dispatch, so the command method and its page find it
	 * under MODEL_ATTRIBUTE.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The cast is unchecked: a form of another class fails only where the subclass uses it.
		M model = createModel(mapping, (F) form, request, response);
		// Entity models also read the form and request before any command runs.
		if (model instanceof AbstractEntityActionModel) {
			((AbstractEntityActionModel<?, ?>) model).initialize(form, request);
		}
		request.setAttribute(MODEL_ATTRIBUTE, model);
		return super.execute(mapping, form, request, response);
	}

	/** The command parameter, whatever the mapping's parameter says. */
	@Override
	protected String getParameter(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Every action dispatches on the request parameter command; the parameter set in the
		// mapping is ignored.
		return COMMAND_PARAMETER;
	}

	protected abstract M createModel(ActionMapping mapping, F form, HttpServletRequest request,
			HttpServletResponse response) throws Exception;

	protected abstract M getModelFromRequest(HttpServletRequest request);

	protected Messages getCPBMessages(HttpServletRequest request) {
		return Messages.get(request);
	}

	/** Marks the request for the page script that asks before a report is corrected. */
	protected void bindConfirmReportCorrectionModel(HttpServletRequest request, HttpServletResponse response) {
		request.setAttribute("confirmReportCorrection", Boolean.TRUE);
	}
}
