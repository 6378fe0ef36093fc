package com.ralnoro.solutions.casemgmt.web.cases;

import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.solutions.cpb.web.services.WebCPBServiceLocator;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionMessages;

/**
 * The relationship details of a party in a party relationship grid. The details are rows of a
 * user-defined table: each field of the table holds in the page's UI context the list of its
 * values, one per row; the party key field tells the party of each row.
 */
public class EnhancedPartyRelationshipAction extends Action {
	/** The row index answered when the party has no details row. */
	public static final int NO_ROW = -2;

	/**
	 * @param partyKeyField the qualified name of the party key field of the user-defined table
	 * @return the index of the party's details row, or {@link #NO_ROW}
	 */
	public static int partyKeyToRowIndex(UIContext uiContext, String partyKeyField, Long partyKey) {
		Object keys = uiContext.getValue(partyKeyField);
		if (keys instanceof List && partyKey != null) {
			List<?> rows = (List<?>) keys;
			for (int i = 0; i < rows.size(); i++) {
				Object key = rows.get(i);
				// Values are compared as text, so Long, Integer or digit strings all match; a
				// non-numeric value throws NumberFormatException. With two rows of the same party
				// the first wins.
				if (key != null && partyKey.longValue() == Long.parseLong(key.toString())) {
					return i;
				}
			}
		}
		return NO_ROW;
	}

	/**
	 * @return a UI context of the parent's UI definition on the dialog's screen, holding the
	 *         parent's values, with each field of the user-defined table set to the value of the
	 *         party's row (null when the party has none)
	 */
	public static UIContext createUIContext(UIContext parent, HttpServletRequest request,
			EnhancedPartyRelationshipForm form, ActionMessages errors) throws Exception {
		WebUIContext context = WebCPBServiceLocator.getCPBRuntimeService().createUIContext(parent.getUIDefinition(),
				parent.getUIDefinitionType(), request);
		// The party keys sit under the qualified field, e.g. REL.PARTY_RK for table REL and field
		// PARTY_RK.
		int row = partyKeyToRowIndex(parent, form.getUdfTable() + "." + form.getPartyKeyField(), form.getPartyKey());
		String prefix = form.getUdfTable() + ".";
		for (Map.Entry<String, Object> value : parent.getEntrySet()) {
			Object copied = value.getValue();
			if (value.getKey().startsWith(prefix) && copied instanceof List) {
				List<?> rows = (List<?>) copied;
				// Each list of the table becomes the party's row: REL.ROLE_CD [A, B] with row 1
				// becomes B; NO_ROW gives null.
				copied = row >= 0 && row < rows.size() ? rows.get(row) : null;
			}
			context.setValue(value.getKey(), copied);
		}
		// Initialized after the copy, so the dialog screen starts from these values.
		context.initialize(form.getDialogScreenId(), false, errors);
		return context;
	}
}
