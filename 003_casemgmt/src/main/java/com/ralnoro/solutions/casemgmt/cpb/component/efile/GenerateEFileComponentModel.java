package com.ralnoro.solutions.casemgmt.cpb.component.efile;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.FieldParameters;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * What a GenerateEFileButton field was rendered with: the stored process to run (parameter stp),
 * whether the button is enabled (enabled, default true) and the e-file (efile_rk, default the
 * screen's EFILE.EFILE_RK), which the stored process gets as its parameter efile_rk.
 */
public class GenerateEFileComponentModel implements Serializable {

	/**
	 * The serial version stays fixed, so a stored model can be read back while its fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private final String stpName;
	private final boolean enabled;
	private final long efileRK;

	public GenerateEFileComponentModel(FieldRenderContext renderContext) throws EvaluationException {
		FieldParameters parameters = renderContext.getParameters();
		stpName = parameters.getStringValue("stp", null);
		// The stored process is required, so a field without stp fails when rendered, not when the
		// button is used.
		if (stpName == null) {
			throw new EvaluationException("The parameter stp of " + renderContext.getField().getName() + " is required");
		}
		enabled = parameters.getBooleanValue("enabled", true);
		Object screenKey = renderContext.getUIContext().getValue("EFILE.EFILE_RK");
		// The parameter efile_rk overrides the screen's key. With no parameter and a screen key of
		// 123 the value is 123. With neither, it is -1, which is passed on as "-1".
		efileRK = parameters.getLongValue("efile_rk", screenKey == null ? -1 : ((Number) screenKey).longValue());
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getEfileRK() {
		return efileRK;
	}

	public String getStpName() {
		return stpName;
	}

	public Map<String, String> getStpParams() {
		// A new map is built on each call, so a caller can add to it without changing later
		// results.
		Map<String, String> stpParams = new HashMap<String, String>();
		stpParams.put("efile_rk", Long.toString(efileRK));
		return stpParams;
	}
}
