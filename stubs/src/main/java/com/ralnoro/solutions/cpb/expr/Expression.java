/*
 * Stand-in for the screen framework: an expression of a UI definition, in the plainest grammar the code
 * uses: 'text' and number literals, true/false/null, dotted variable names, function calls, +, = (==), !=,
 * !, and (&&), or (||) and parentheses. Variables are read from the row given, then from the UI context.
 */
package com.ralnoro.solutions.cpb.expr;

import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Expression {
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:('(?:[^'\\\\]|\\\\.)*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|(==|!=|&&|\\|\\||[=!+(),]))");

	private final String text;
	private final List<String> tokens = new ArrayList<String>();
	private final List<String> variableNames = new ArrayList<String>();
	private int pos;
	private UIContext context;
	private Map<String, Object> row;

	/** Splits the text into tokens; a character the grammar does not know throws IllegalArgumentException. */
	public Expression(String text) {
		this.text = text;
		Matcher m = TOKEN.matcher(text);
		int at = 0;
		while (at < text.length() && text.substring(at).trim().length() > 0) {
			if (!m.find(at) || m.start() != at) {
				throw new IllegalArgumentException("Cannot read expression at " + at + ": " + text);
			}
			tokens.add(m.group().trim());
			if (m.group(3) != null && !isKeyword(m.group(3))) {
				variableNames.add(m.group(3));
			}
			at = m.end();
		}
	}

	public Object evaluate(UIContext context) throws EvaluationException {
		return evaluate(context, Collections.<String, Object>emptyMap());
	}

	/** Evaluates with the values of row before those of the context (as grid filters do for each row). */
	public synchronized Object evaluate(UIContext context, Map<String, Object> row) throws EvaluationException {
		this.context = context;
		this.row = row;
		pos = 0;
		Object value = or();
		if (pos != tokens.size()) {
			throw new EvaluationException("Unexpected \"" + tokens.get(pos) + "\" in expression: " + text);
		}
		return value;
	}

	/** The names used as variables or functions, for checking them against a registry. */
	public List<String> getNames() {
		return variableNames;
	}

	public static boolean isTrue(Object value) {
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
	}

	private static boolean isKeyword(String word) {
		return "and".equals(word) || "or".equals(word) || "true".equals(word) || "false".equals(word) || "null".equals(word);
	}

	private boolean accept(String... options) {
		if (pos < tokens.size()) {
			for (String option : options) {
				if (option.equals(tokens.get(pos))) {
					pos++;
					return true;
				}
			}
		}
		return false;
	}

	private Object or() throws EvaluationException {
		Object value = and();
		while (accept("or", "||")) {
			boolean right = isTrue(and());
			value = isTrue(value) || right;
		}
		return value;
	}

	private Object and() throws EvaluationException {
		Object value = not();
		while (accept("and", "&&")) {
			boolean right = isTrue(not());
			value = isTrue(value) && right;
		}
		return value;
	}

	private Object not() throws EvaluationException {
		if (accept("!")) {
			return !isTrue(not());
		}
		Object left = sum();
		if (accept("=", "==")) {
			return same(left, sum());
		}
		if (accept("!=")) {
			return !same(left, sum());
		}
		return left;
	}

	private static boolean same(Object left, Object right) {
		if (left instanceof Number && right instanceof Number) {
			return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
		}
		if (left == null || right == null) {
			return left == right;
		}
		return left.equals(right) || left.toString().equals(right.toString());
	}

	private Object sum() throws EvaluationException {
		Object value = primary();
		while (accept("+")) {
			Object right = primary();
			if (value instanceof Number && right instanceof Number) {
				value = new BigDecimal(value.toString()).add(new BigDecimal(right.toString()));
			} else {
				value = (value == null ? "" : value.toString()) + (right == null ? "" : right.toString());
			}
		}
		return value;
	}

	private Object primary() throws EvaluationException {
		if (pos >= tokens.size()) {
			throw new EvaluationException("Unexpected end of expression: " + text);
		}
		String token = tokens.get(pos++);
		if ("(".equals(token)) {
			Object value = or();
			expect(")");
			return value;
		}
		if (token.startsWith("'")) {
			return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
		}
		if (Character.isDigit(token.charAt(0))) {
			return token.indexOf('.') < 0 ? (Object) Long.valueOf(token) : new BigDecimal(token);
		}
		if ("true".equals(token) || "false".equals(token)) {
			return Boolean.valueOf(token);
		}
		if ("null".equals(token)) {
			return null;
		}
		if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_') {
			throw new EvaluationException("Unexpected \"" + token + "\" in expression: " + text);
		}
		if (accept("(")) {
			return call(token);
		}
		return row.containsKey(token) ? row.get(token) : context == null ? null : context.getValue(token);
	}

	private Object call(String name) throws EvaluationException {
		List<Object> args = new ArrayList<Object>();
		if (!accept(")")) {
			do {
				args.add(or());
			} while (accept(","));
			expect(")");
		}
		Function function = Function.getFunction(name);
		if (function == null) {
			throw new EvaluationException("No function registered as " + name + " (expression: " + text + ")");
		}
		// the fields are kept across the call, since a function may evaluate this same expression again
		UIContext callerContext = context;
		Map<String, Object> callerRow = row;
		int callerPos = pos;
		try {
			return function.evaluateInContext(callerContext, args.toArray());
		} finally {
			context = callerContext;
			row = callerRow;
			pos = callerPos;
		}
	}

	private void expect(String token) throws EvaluationException {
		if (!accept(token)) {
			throw new EvaluationException("Expected \"" + token + "\" in expression: " + text);
		}
	}
}
