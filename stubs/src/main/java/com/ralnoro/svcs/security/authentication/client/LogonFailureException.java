/* Stand-in for the platform's authentication client: the failure of a logon. */
package com.ralnoro.svcs.security.authentication.client;

public class LogonFailureException extends Exception {

	private static final long serialVersionUID = 1L;

	public LogonFailureException(String message) {
		super(message);
	}

	public LogonFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
