/*
 * Renders a Spring MVC model as a UTF-8 JSON response. A model holding only a one-element
 * "stringList" is written out verbatim as that string. Every other model is passed through
 * filterModel and serialized with Jackson, skipping nulls, indenting, and writing dates as text.
 * Content-Length is set from the byte count of whatever is written.
 */
package com.ralnoro.siw.wkb.servlet.rest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.validation.BindingResult;
import org.springframework.web.servlet.view.AbstractView;

public class IndexRestView extends AbstractView {
	private static final String CONTENT_TYPE = "application/json; charset=utf-8";

	public IndexRestView() {
		setContentType(CONTENT_TYPE);
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {

		response.setContentType(CONTENT_TYPE);

		// The raw path applies only when the model has exactly one entry, named stringList, whose
		// list has one element. That string is written as-is, and a non-String element fails the
		// cast.
		if (model.size() == 1) {
			if (model.containsKey("stringList")) {
				List listOfStrings = (List) model.get("stringList");
				if (listOfStrings.size() == 1) {
					String firstString = (String) listOfStrings.get(0);
					byte[] firstBytes = firstString.getBytes(StandardCharsets.UTF_8);
					// The length counts UTF-8 bytes, not characters, so "é" counts as 2.
					response.setContentLength(firstBytes.length);
					IOUtils.write(firstBytes, response.getOutputStream());
					return;
				}
			}
		}

		// A new mapper is created and configured on every render.
		ObjectMapper mapper = new ObjectMapper();

		// Don't include null values
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

		// Indent output
		mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);

		// Write dates as text instead of timestamps
		mapper.configure(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS, false);

		byte[] output = mapper.writeValueAsBytes(filterModel(model));

		response.setContentLength(output.length);

		IOUtils.write(output, response.getOutputStream());
	}

	/**
	 * Return model object
	 */
	protected Object filterModel(Map<String, Object> model) {

		// If list available simply return the list
		if (model.get("mapList") != null) {
			// When mapList is present, every other model entry is dropped from the output.
			return model.get("mapList");
		}

		Map<String, Object> result = new HashMap<String, Object>(model.size());
		for (Map.Entry<String, Object> entry : model.entrySet()) {

			// BindingResult entries are left out; all other entries are copied under their own
			// keys.
			if (!(entry.getValue() instanceof BindingResult)) {
				result.put(entry.getKey(), entry.getValue());
			}
		}

		return result;
	}

}
