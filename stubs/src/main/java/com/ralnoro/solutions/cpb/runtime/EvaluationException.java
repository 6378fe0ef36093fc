/* Stand-in for the screen framework: an expression or screen could not be evaluated. */
package com.ralnoro.solutions.cpb.runtime;

public class EvaluationException extends Exception {
	private static final long serialVersionUID = 1L;

	public EvaluationException(String message) {
		super(message);
	}

	public EvaluationException(Throwable cause) {
		super(cause);
	}

	public EvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
