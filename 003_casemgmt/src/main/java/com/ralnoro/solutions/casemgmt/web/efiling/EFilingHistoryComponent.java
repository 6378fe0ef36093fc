/*
 * Writes the e-file's recorded events as an HTML table, one row per event map returned by the
 * event DAO, with the create time, user id and description columns in that order.
 */
package com.ralnoro.solutions.casemgmt.web.efiling;

import com.ralnoro.solutions.casemgmt.cpb.component.EntityGridDataStore;
import com.ralnoro.solutions.casemgmt.dao.EntityEventDao;
import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;

import java.io.IOException;
import java.util.Map;

/**
 * The EFilingHistory component: the history of the e-file, its recorded events newest first, each
 * with its time, user and description.
 */
public class EFilingHistoryComponent extends WebScreenComponent {

	public static final String COMPONENT_NAME = "EFilingHistory";

	public EFilingHistoryComponent() {
		super(COMPONENT_NAME);
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		Long efileKey = EntityGridDataStore.getKey(rc.getUIContext(), DBField.EFILE_EFILE_RK);
		// The table is opened before the key check, so a page without an e-file key still gets an
		// empty table carrying the field's id.
		rc.getOut().println("<table class=\"efilingHistory\" id=\"" + escape(rc.getField().getName()) + "\">");
		if (efileKey != null) {
			// The DAO is looked up by the bean name entityEventDao on each render; each event's
			// values are read by their qualified column names.
			for (Map<String, Object> event : ((EntityEventDao) ServiceLocator.getService("entityEventDao")).getEntityEvents(EntityType.EFILE, efileKey)) {
				rc.getOut().println("<tr><td>" + escape(event.get("ECM_EVENT.CREATE_DTTM")) + "</td><td>"
						+ escape(event.get("ECM_EVENT.CREATE_USER_ID")) + "</td><td>" + escape(event.get("ECM_EVENT.EVENT_DESC")) + "</td></tr>");
			}
		}
		// Always written, so the table opened above is closed on both paths.
		rc.getOut().println("</table>");
	}
}
