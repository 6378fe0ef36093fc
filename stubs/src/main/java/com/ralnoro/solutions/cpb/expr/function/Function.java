/*
 * Stand-in for the screen framework: an expression function, registered once under its class's simple
 * name and shared; the UI context of the running evaluation is kept per thread.
 */
package com.ralnoro.solutions.cpb.expr.function;

import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Function {
	private static final Map<String, Function> REGISTRY = new ConcurrentHashMap<String, Function>();

	private static final ThreadLocal<UIContext> CONTEXT = new ThreadLocal<UIContext>();

	/** Registers the function under its class's simple name; lookups ignore case. */
	public static void register(Function function) {
		REGISTRY.put(function.getClass().getSimpleName().toLowerCase(Locale.ROOT), function);
	}

	public static Function getFunction(String name) {
		return REGISTRY.get(name.toLowerCase(Locale.ROOT));
	}

	public abstract Object evaluate(Object... args) throws EvaluationException;

	/** The number of arguments the function takes. */
	public abstract int getArgumentCount();

	/** The UI context of the evaluation running on this thread (also for a function called directly inside it). */
	protected UIContext getContext() {
		return CONTEXT.get();
	}

	/** Makes the context current on this thread (null clears it) and returns the one it replaces. */
	public static UIContext setCurrentContext(UIContext context) {
		UIContext previous = CONTEXT.get();
		if (context == null) {
			CONTEXT.remove();
		} else {
			CONTEXT.set(context);
		}
		return previous;
	}

	/** Evaluates with the given context current on this thread, then restores the one before. */
	public final Object evaluateInContext(UIContext context, Object... args) throws EvaluationException {
		UIContext previous = setCurrentContext(context);
		try {
			return evaluate(args);
		} finally {
			setCurrentContext(previous);
		}
	}
}
