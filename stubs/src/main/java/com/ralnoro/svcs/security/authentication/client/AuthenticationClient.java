/* Stand-in for the platform's authentication client: logs on to the web application's form sign-in and keeps the session cookie for later requests. */
package com.ralnoro.svcs.security.authentication.client;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class AuthenticationClient {

	private static final Logger LOGGER = Logger.getLogger(AuthenticationClient.class);

	/** The hidden field of the sign-in form that carries its anti-forgery token. */
	private static final Pattern CSRF_FIELD = Pattern.compile("name=\"_csrf\"[^>]*value=\"([^\"]*)\"");

	private final String logonUrl;

	private final CookieStore cookieStore = new BasicCookieStore();

	public AuthenticationClient(String logonUrl) {
		this.logonUrl = logonUrl;
	}

	/**
	 * Reads the sign-in form at the logon url and posts the user name and password to it. On
	 * success the session cookie stays in the cookie store.
	 */
	public void logon(String user, String password) throws LogonFailureException {
		CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(cookieStore).build();
		try {
			HttpResponse formResponse = client.execute(new HttpGet(logonUrl));
			String form = EntityUtils.toString(formResponse.getEntity());
			List<NameValuePair> fields = new ArrayList<NameValuePair>();
			fields.add(new BasicNameValuePair("username", user));
			fields.add(new BasicNameValuePair("password", password));
			Matcher csrf = CSRF_FIELD.matcher(form);
			if (csrf.find()) {
				fields.add(new BasicNameValuePair("_csrf", csrf.group(1)));
			}
			HttpPost post = new HttpPost(logonUrl);
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			HttpResponse response = client.execute(post);
			EntityUtils.consume(response.getEntity());
			Header location = response.getFirstHeader("Location");
			// The sign-in answers a redirect: back to the form with "error" when it refused the user.
			if (response.getStatusLine().getStatusCode() != 302 || location == null || location.getValue().contains("error")) {
				throw new LogonFailureException("logon of user " + user + " to " + logonUrl + " was refused");
			}
			LOGGER.debug("logged on user " + user + " to " + logonUrl);
		} catch (LogonFailureException e) {
			throw e;
		} catch (Exception e) {
			throw new LogonFailureException("logon to " + logonUrl + " failed", e);
		}
	}

	/** The cookies of the signed-in session, for requests made on the user's behalf. */
	public CookieStore getCookieStore() {
		return cookieStore;
	}
}
