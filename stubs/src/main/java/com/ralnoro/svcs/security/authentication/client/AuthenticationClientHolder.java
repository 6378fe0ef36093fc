/* Stand-in for the platform's authentication client: holds the client that last logged on. */
package com.ralnoro.svcs.security.authentication.client;

public class AuthenticationClientHolder {

	private static volatile AuthenticationClient client;

	public static void set(AuthenticationClient authenticationClient) {
		client = authenticationClient;
	}

	public static AuthenticationClient get() {
		return client;
	}
}
