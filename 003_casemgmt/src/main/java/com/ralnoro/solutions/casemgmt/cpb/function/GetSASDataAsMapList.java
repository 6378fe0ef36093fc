/*
 * Runs a stored process and turns the XML table it writes into a list of maps, one per row, from
 * column name to text. The static helpers also serve GetPagedGridDataFromSAS (both) and
 * GetPagedGridDataFromHTTP (readRows only), so changing them changes all three functions.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.solutions.casemgmt.stp.StoredProcess;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

@FunctionDescription("Runs the named stored process with the given parameters and returns the rows of the XML table it writes (&lt;TABLE&gt;&lt;ROW&gt;&lt;COLUMN&gt;value&lt;/COLUMN&gt;...&lt;/ROW&gt;...&lt;/TABLE&gt;), each a map of column name to value.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "storedProcessName", type = "String", description = "The name or path of the stored process."),
		@FunctionArgument(name = "parameters", type = "String", description = "Its parameters as a query string (null for none).") })
@FunctionExamples(@FunctionExample(description = "Loads the accounts of the case.", code = "  <set name=\"TEMP.ACCOUNTS\" value=\"GetSASDataAsMapList('ecm_accounts', 'caseKey=' + CASE.CASE_RK)\" />\n"))
public class GetSASDataAsMapList extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetSASDataAsMapList.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetSASDataAsMapList requires 2 parameters, the stored process and its parameters");
		}
		// The cast requires the parameter string to be a String or null.
		return readRows(runStoredProcess(String.valueOf(args[0]), (String) args[1]));
	}

	public int getArgumentCount() {
		return 2;
	}

	/** Runs the stored process with the parameters of the query string and returns its _webout text. */
	static String runStoredProcess(String name, String parameters) throws EvaluationException {
		// The query string is flattened into a plain map with one value per name, as getParameter
		// gives it, which is the form StoredProcess.executeStreamingStoredProcess takes.
		Map<String, String> values = new HashMap<String, String>();
		QueryString query = new QueryString(parameters);
		for (String parameter : query.getParamMap().keySet()) {
			values.put(parameter, query.getParameter(parameter));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("running stored process %s with %s", name, values));
		}
		try {
			// Any failure of the stored process is wrapped in an EvaluationException that names it
			// and keeps the cause.
			return StoredProcess.executeStreamingStoredProcess(name, values);
		} catch (Exception e) {
			throw new EvaluationException("Stored process " + name + " failed", e);
		}
	}

	/** The rows of an XML table: each child of the root is a row, each of its children a column. */
	static List<Map<String, Object>> readRows(String xml) throws EvaluationException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Blank output, such as from a stored process that wrote nothing, gives an empty list
		// without parsing.
		if (StringUtils.isBlank(xml)) {
			return rows;
		}
		try {
			SAXBuilder builder = new SAXBuilder();
			// With DOCTYPE declarations disallowed, a document that carries one fails to parse and
			// ends in the EvaluationException below.
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Trimming matters because an XML declaration must come first, so leading blanks would
			// fail the parse. The root's name is not checked; only its children are read.
			for (Object row : builder.build(new StringReader(xml.trim())).getRootElement().getChildren()) {
				// A LinkedHashMap keeps columns in document order, and a repeated column name
				// keeps its last value; a ROW with children ID holding 1 and NAME holding A
				// becomes {ID=1, NAME=A}, every value a String.
				Map<String, Object> values = new LinkedHashMap<String, Object>();
				for (Object column : ((Element) row).getChildren()) {
					values.put(((Element) column).getName(), ((Element) column).getText());
				}
				rows.add(values);
			}
		} catch (Exception e) {
			throw new EvaluationException("The data is not an XML table", e);
		}
		return rows;
	}
}
