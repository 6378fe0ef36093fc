/* Stand-in for the screen framework: keeps the grid rows for which every filter expression is true (row values first, then the context's). */
package com.ralnoro.solutions.cpb.web.datagrid;

import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GridDataFilterStrategy {
	public List<Map<String, Object>> filter(List<Map<String, Object>> rows, UIContext uiContext, List<Expression> filters)
			throws EvaluationException {
		List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			boolean keep = true;
			for (Expression filter : filters) {
				keep = keep && Expression.isTrue(filter.evaluate(uiContext, row));
			}
			if (keep) {
				kept.add(row);
			}
		}
		return kept;
	}
}
