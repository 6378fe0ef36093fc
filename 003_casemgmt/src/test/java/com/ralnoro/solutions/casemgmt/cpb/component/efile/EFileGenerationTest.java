package com.ralnoro.solutions.casemgmt.cpb.component.efile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.casemgmt.domain.EFile;
import com.ralnoro.solutions.casemgmt.service.EFileService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.stp.StoredProcess;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.FieldParameters;
import com.ralnoro.solutions.cpb.runtime.FieldParametersImpl;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.runtime.UIContextImpl;
import com.ralnoro.solutions.cpb.screendefs.Field;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;

import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.junit.Test;

/**
 * Generating an e-file as far as it runs without the web layer (GenerateEFileComponent waits for
 * its menu actions and messages): the button's model, read from the field's parameters on an
 * e-file screen, names the application's e-file stored process (spring/stp-context.xml), which
 * runs for the e-file made here; the fields it answers are saved on the e-file.
 */
public class EFileGenerationTest extends DataLayerTestBase {

	@Test
	public void theButtonsStoredProcessGeneratesTheEFileAndItsAnswerIsSaved() throws Exception {
		long efileKey = insert("EFILE", "efile_id, efile_status_cd", user + "-E", "NEW");
		insert("RR", "rr_id, efile_rk", user + "-1", efileKey);
		UIContext screen = new UIContextImpl(Locale.US);
		screen.setValue("EFILE.EFILE_RK", efileKey);
		FieldParametersImpl parameters = new FieldParametersImpl();
		parameters.setValue("stp", "ecmrr_efile");

		GenerateEFileComponentModel model = new GenerateEFileComponentModel(render(screen, parameters));
		assertTrue(model.isEnabled());
		String result = StoredProcess.executeStreamingStoredProcess(model.getStpName(), model.getStpParams());

		EFileService efiles = ServiceLocator.getEFileService();
		EFile efile = efiles.getEFile(efileKey, false);
		for (Map.Entry<String, Object> field : new QueryString(result).getParamMap().entrySet()) {
			efile.setField(field.getKey(), ((String) field.getValue()).replace("'", ""));
		}
		efiles.saveEFile(efile, false);
		assertEquals("GENERATED", efiles.getEFile(efileKey, false).getField("EFILE.EFILE_STATUS_CD"));
		assertEquals("SUCCESS", efile.getField("EFILE.RESULTCODE"));
	}

	@Test
	public void anEFileWithoutReportsFailsAndTheStoredProcessIsRequired() throws Exception {
		long efileKey = insert("EFILE", "efile_id", user + "-E");
		FieldParametersImpl parameters = new FieldParametersImpl();
		parameters.setValue("stp", "ecmrr_efile");
		parameters.setValue("efile_rk", efileKey);
		parameters.setValue("enabled", "false");
		GenerateEFileComponentModel model = new GenerateEFileComponentModel(render(new UIContextImpl(Locale.US), parameters));

		assertEquals(false, model.isEnabled());
		assertEquals("EFILE.RESULTCODE=FAILURE", StoredProcess.executeStreamingStoredProcess(model.getStpName(), model.getStpParams()));
		try {
			new GenerateEFileComponentModel(render(new UIContextImpl(Locale.US), new FieldParametersImpl()));
			fail("a button without its stored process was rendered");
		} catch (EvaluationException expected) {
		}
	}

	/** What the screen framework gives the button's render: the screen and the field's evaluated parameters. */
	private static FieldRenderContext render(final UIContext screen, final FieldParameters parameters) {
		return new FieldRenderContext() {
			public UIContext getUIContext() {
				return screen;
			}

			public Field getField() {
				return new Field("GenerateEFileButton", "Generate", "GenerateEFileButton", false, false, null);
			}

			public FieldParameters getParameters() {
				return parameters;
			}

			public boolean isFieldReadOnly() {
				return false;
			}

			public HttpServletRequest getRequest() {
				return null;
			}

			public JspWriter getOut() {
				return null;
			}
		};
	}
}
