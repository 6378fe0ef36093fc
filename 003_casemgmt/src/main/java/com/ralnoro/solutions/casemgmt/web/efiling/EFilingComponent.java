/*
 * Renders, for the e-file whose key the UI context holds, a span with its status code followed by
 * a formatted count of its reports against the most its form allows. Nothing at all is written
 * when the context has no key or the lookup gives null.
 */
package com.ralnoro.solutions.casemgmt.web.efiling;

import com.ralnoro.solutions.casemgmt.cpb.component.EntityGridDataStore;
import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.EFile;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;

import java.io.IOException;

/**
 * The EFiling component: the filing state of the e-file: its status and how many of the reports its
 * form allows it holds ("efiling.reports.fmt.txt").
 */
public class EFilingComponent extends WebScreenComponent {

	public static final String COMPONENT_NAME = "EFiling";

	public EFilingComponent() {
		super(COMPONENT_NAME);
	}

	@Override
	public void render(FieldRenderContext rc) throws IOException, EvaluationException {
		Long efileKey = EntityGridDataStore.getKey(rc.getUIContext(), DBField.EFILE_EFILE_RK);
		EFile efile = efileKey == null ? null : ServiceLocator.getEFileService().getEFile(efileKey, true);
		if (efile != null) {
			// The report list is fetched in full just to take its size.
			int reports = ServiceLocator.getReportService().getEFileReports(efileKey).size();
			// The limit comes from the e-file's form configuration key, not from the e-file
			// itself.
			long maxReports = ServiceLocator.getEFileService().getMaxReportCount(efile.getFormConfigRk());
			// Every value is escaped; with 2 reports and a limit of 5, the message is formatted
			// with 2 and 5 as its arguments. The span's id is the field's name.
			rc.getOut().print("<span id=\"" + escape(rc.getField().getName()) + "\">" + escape(efile.getField("EFILE.EFILE_STATUS_CD"))
					+ " " + escape(AppProperties.getMessage("efiling.reports.fmt.txt", reports, maxReports)) + "</span>");
		}
	}
}
