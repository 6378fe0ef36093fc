package com.ralnoro.solutions.casemgmt.exception;

/**
 * Thrown when the application's configuration (settings, UI definitions, users) does not allow
 * an operation.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Why the configuration failed, with the message key shown to the user.
	 */
	public enum ConfigurationExceptionReason {
		GENERAL("error.configuration.general.txt"),
		NO_USERS("error.configuration.noUsers.txt");

		private final String messageKey;

		private ConfigurationExceptionReason(String messageKey) {
			this.messageKey = messageKey;
		}

		public String getMessageKey() {
			return messageKey;
		}
	}

	private final ConfigurationExceptionReason reason;

	public ConfigurationException(String message, ConfigurationExceptionReason reason, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	public ConfigurationExceptionReason getReason() {
		return reason;
	}

	/**
	 * @return true when the failure comes from a UI definition
	 */
	public boolean isUidefRelated() {
		// Walks the whole cause chain, not just the direct cause, so a UI-definition error wrapped
		// in other exceptions still counts. Only the package prefix of the class name is tested.
		for (Throwable t = getCause(); t != null; t = t.getCause()) {
			if (t.getClass().getName().startsWith("com.ralnoro.solutions.cpb.")) {
				return true;
			}
		}
		return false;
	}
}
