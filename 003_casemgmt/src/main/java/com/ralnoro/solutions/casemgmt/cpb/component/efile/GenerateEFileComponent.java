/*
 * Renders a button for generating an EFile, and on a save or save-draft event runs a stored
 * process and writes its results back onto that EFile. render builds a GenerateEFileComponentModel
 * and stores it in the UIContext under the field name, and handleEvent reads it back from there,
 * so render must have run for the same UIContext first. Generation runs only when the request
 * carries generateEFile=true and the EFile has at least one report, but no more than the form
 * configuration allows. The stored process output is parsed as a query string whose keys are EFile
 * field names, and the converted values are set on the entity. Problems are reported as request
 * error or warning messages rather than thrown.
 */
package com.ralnoro.solutions.casemgmt.cpb.component.efile;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.fsd.shared.web.util.PageIncludes;
import com.ralnoro.solutions.casemgmt.domain.EFile;
import com.ralnoro.solutions.casemgmt.domain.Report;
import com.ralnoro.solutions.casemgmt.service.EFileService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.stp.StoredProcess;
import com.ralnoro.solutions.casemgmt.util.DomainUtil;
import com.ralnoro.solutions.casemgmt.web.menu.MenuAction;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.cpb.button.Button;
import com.ralnoro.solutions.cpb.docs.ComponentDescription;
import com.ralnoro.solutions.cpb.docs.ComponentExample;
import com.ralnoro.solutions.cpb.docs.ComponentExamples;
import com.ralnoro.solutions.cpb.docs.ComponentOwner;
import com.ralnoro.solutions.cpb.docs.ComponentParameter;
import com.ralnoro.solutions.cpb.docs.ComponentParameters;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.RuntimeEvent;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.Field;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebScreenComponent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@ComponentOwner("jdoe")
@ComponentDescription("This component is used for configuring a button to control the generation of an EFile. ")
@ComponentParameters({
		@ComponentParameter(name="stp", required=true, type="String", description="Name of the Store Process to call."),
		@ComponentParameter(name="enabled", type="boolean", description="Tell the component whether to enable or disable the button.")
})
@ComponentExamples(@ComponentExample(description="Displaying a list of the reports associated with an EFile.", 
		xml="<field type=\"component\" required=\"false\" component-name=\"GenerateEFileButton\" name=\"GenerateEFileButton\">\n" +
				"   <param name=\"stp\" value=\"'ecmrr_efile'\" />\n" +
				"   <param name=\"enabled\" value=\"EFILE.EFILE_STATUS_CD = 'B'\" />\n" +
				"   <param name=\"efile_rk\" value=\"EFILE.EFILE_RK\" />\n" +
				"</field>"))
public class GenerateEFileComponent extends WebScreenComponent {

	private static final Logger LOGGER = Logger.getLogger(GenerateEFileComponent.class);
	
	public static final String COMPONENT_NAME = "GenerateEFileButton";
	// Evaluates to "AP_GenerateEFileButton".
	public static final String HTTP_PROVIDER_NAME = "AP_" + COMPONENT_NAME;

	/**
	 * The id of the button displayed on a screen when the generateEFile component is used. 
	 */
	private static final String BUTTON_ID = COMPONENT_NAME + ".generate";
	
	// public constructors /////////////////////////////////////////////////////////////////////////
	
    public GenerateEFileComponent() {
        super(COMPONENT_NAME);
    }

    public GenerateEFileComponent(String name) {
        super(name);
    }

    public GenerateEFileComponent(String name, String uiDefTypeName) {
        super(COMPONENT_NAME, uiDefTypeName);
    }

    public GenerateEFileComponent(boolean required) {
        super(required);
    }

    public GenerateEFileComponent(String name, String uiDefTypeName, boolean required) {
        super(name, uiDefTypeName, required);
    }
    
	// overriding methods //////////////////////////////////////////////////////////////////////////
    
	@Override
	public void init(HttpServletRequest request) {
		super.init(request);
		PageIncludes pageIncludes = PageIncludes.getPageIncludes(request);
		// The button's click handler calls GenerateEFile.commitAndGenerate, which this script has
		// to supply, so init must run before the rendered page is used.
		pageIncludes.includeJavaScript("/components/efile/GenerateEFile.js");
	}
	    
	public void render(FieldRenderContext renderContext) throws IOException, ServletException, EvaluationException {
		// The model is stored even for read-only fields, because the storing step comes before the
		// read-only check.
		GenerateEFileComponentModel componentModel = new GenerateEFileComponentModel(renderContext);
		// Save the component-model object to the UIContext under the field's name, where handleEvent looks it up.
		renderContext.getUIContext().setValue(renderContext.getField().getName(), componentModel);
		if (!renderContext.isFieldReadOnly()) {
			HttpServletRequest request = renderContext.getRequest();
			// On click, the script named here receives the button element as its argument.
			Button generate = MenuAction.GENERATE_EFILE.createButton("GenerateEFile.commitAndGenerate(this)", request);
			generate.setId(BUTTON_ID);
			// The enabled state comes from the model, which was built from the field's render
			// context.
			generate.setEnabled(componentModel.isEnabled());
			WebUtil.writeDojoButton(request, renderContext.getOut(), generate, "generateEFileButton");
			// The span id is BUTTON_ID plus "_pleaseWait_span", giving
			// "GenerateEFileButton.generate_pleaseWait_span". It starts hidden.
			renderContext.getOut().println("<span id='" + BUTTON_ID + "_pleaseWait_span' style='display: none'></span>");
		}
	}
	
	@Override
	public void handleEvent(Field field, UIContext uiContext, HttpServletRequest request, RuntimeEvent event) throws EvaluationException {
		// Only SAVE and SAVE_DRAFT do any work; every other event falls through and does nothing.
		switch (event) {
		case SAVE:
		case SAVE_DRAFT:
			// The comparison ignores case, and a missing parameter counts as not "true".
			if ("true".equalsIgnoreCase(request.getParameter("generateEFile"))) {
				GenerateEFileComponentModel componentModel = (GenerateEFileComponentModel) uiContext.getValue(field.getName());
				// A null model means render never stored one for this field, and the event is then
				// skipped without any message.
				if (componentModel != null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("GenerateEFile: uiContext=%s, field=%s, found GenerateEFileComponentModel with EfileRK=%d",
								uiContext.getUIContextId(), field.getName(), componentModel.getEfileRK()));
					}
					// This entity is read only for its form configuration key, which sets the
					// report limit. The EFile that is updated is loaded separately further down.
					EFile entity = ServiceLocator.getEFileService().getEntity(componentModel.getEfileRK(), false);
					List<Report> eFileReports = ServiceLocator.getReportService().getEFileReports(componentModel.getEfileRK());
					boolean hasReports = CollectionUtils.isNotEmpty(eFileReports);
					if (hasReports) {
						int reportCount = eFileReports.size();
						long maxReportCount = ServiceLocator.getEFileService().getMaxReportCount(entity.getFormConfigRk());
						// The limit is inclusive: with a maximum of 10, ten reports pass and
						// eleven give the too-many-reports error.
						if (reportCount <= maxReportCount) {
							try {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug(String.format("GenerateEFile: uiContext=%s, field=%s, EfileRK=%d calling STP %s with parameters %s",
											uiContext.getUIContextId(),
											field.getName(),
											componentModel.getEfileRK(),
											componentModel.getStpName(),
											componentModel.getStpParams()));
								} 
								
								// A null result fails at the trim below, and the outer catch
								// reports it as a nested exception.
								String result = StoredProcess.executeStreamingStoredProcess(componentModel.getStpName(), componentModel.getStpParams());
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("stp result == " + result);
								}
								// Each value in the parsed map is cast to String before it is
								// unquoted.
								QueryString queryString = new QueryString(result.trim());
								Map<String, Object> map = queryString.getParamMap();
								boolean efileDirty = false;
								EFileService eSvc = ServiceLocator.getEFileService();
								EFile efile = eSvc.getEFile(componentModel.getEfileRK(), false);
								for (String fieldName : map.keySet()) {
									String rawValue = getRawValue((String) map.get(fieldName));
									// The check is a substring match, so any key that contains
									// "EFILE.RESULTCODE" qualifies.
									if (fieldName.contains("EFILE.RESULTCODE") &&
											"FAILURE".equalsIgnoreCase(rawValue) ) {
										WebUtil.addErrorMessage(request, "storedProcess.error.FAILURE_RETURN_CODE.txt");
										// A FAILURE resets the flag, so fields set earlier in the
										// loop are never saved. The break then skips the remaining
										// keys.
										efileDirty = false;
										break;
									}
									else {
										if (LOGGER.isDebugEnabled())
											LOGGER.debug ("Processing field, " + fieldName + ", with value, " + 
												 	      rawValue + ".");
										try {
											// When a field can't be converted or set, only that
											// field is logged and skipped, and it leaves the flag
											// unchanged.
											Object value = DomainUtil.getFieldValueForFieldDefinition(fieldName, rawValue, eSvc);
											efile.setField(fieldName, value);
											efileDirty = true;
										} catch (Exception ignore) {
											LOGGER.info ("Unable to process field, " + fieldName + ", with value, " + 
											   	      rawValue + ". Will continue processing other fields.");
										}
									}
								}
								// The EFile is saved only when at least one field was set and no
								// FAILURE code was found.
								if (efileDirty) {
									eSvc.saveEFile(efile, false);
								} else {
									LOGGER.warn("None of the stored process results were able to be processed.");
									WebUtil.addWarningMessage(request, "storedProcess.error.NO_RESULTS.txt");
								}
							} catch (Exception e) {
								// This catches failures from the stored process call, the parsing
								// and the save. They are logged and reported on the request, so
								// the surrounding save still goes ahead.
								LOGGER.error("", e);
								WebUtil.addErrorMessage(request, "storedProcess.error.NESTED_EXCEPTION.txt");
							}
						}
						else {
							WebUtil.addErrorMessage(request, "efile.error.too.many.reports.fmt", maxReportCount);
						}
					}
					else {
						WebUtil.addErrorMessage(request, "efile.error.no.reports.for.generate.txt");
					}
				}
			}
			break;
		}
	}
	
	// helper methods //////////////////////////////////////////////////////////////////////////////
	private String getRawValue(String value) {
		// Blank means null, empty or whitespace-only, and all of these give null. A lone "'" is
		// kept as it is.
		if (StringUtils.isBlank(value)) {return null;}
		// The length check keeps a single "'" unchanged. The value "'ABC'" becomes "ABC", and "''"
		// becomes an empty string.
		if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}
}
