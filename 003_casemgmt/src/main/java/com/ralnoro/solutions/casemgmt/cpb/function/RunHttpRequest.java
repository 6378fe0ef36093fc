/*
 * Expression function that sends one HTTP request with Apache HttpClient and returns the response
 * body as text. The static execute method does the work and is shared with RunHttpGetDataLoader.
 * It builds a client per call with the cookie store from HttpDataLoaderUtil.getSessionCookieStore,
 * rewrites the URL through getUrlWithSessionProxyTicket, and sends the request with the
 * upper-cased method. Statuses of 300 or above and I/O errors become EvaluationExceptions, and
 * both the response and the client are closed in finally blocks.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.cpb.function.support.HttpDataLoaderUtil;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

@FunctionDescription("Sends an HTTP request with the given method to the URL, with the session's proxy ticket and cookies, and returns the text of the response.")
@FunctionReturnType("String")
@FunctionArguments({ @FunctionArgument(name = "method", type = "String", description = "The HTTP method, for example GET or POST."),
		@FunctionArgument(name = "url", type = "String", description = "The URL.") })
@FunctionExamples(@FunctionExample(description = "Tells another application that the case was closed.", code = "  <call function=\"RunHttpRequest('POST', 'http://host/app/closed?case=' + CASE.CASE_ID)\" />\n"))
public class RunHttpRequest extends Function {
	private static final Logger LOGGER = Logger.getLogger(RunHttpRequest.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("RunHttpRequest requires 2 parameters, the HTTP method and the URL");
		}
		// Both arguments go through String.valueOf, so a null method becomes "null" and is then
		// upper-cased to NULL.
		return execute(String.valueOf(args[0]), String.valueOf(args[1]));
	}

	public int getArgumentCount() {
		return 2;
	}

	/** Sends the request with the session's proxy ticket and cookies; a status of 300 or more fails. */
	static String execute(String method, String url) throws EvaluationException {
		// A fresh client is built and closed on every call, so no connections are shared between
		// calls. The session cookie store is attached to this client only.
		CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(HttpDataLoaderUtil.getSessionCookieStore()).build();
		try {
			// The method name is upper-cased before the request is built, so 'post' is sent as
			// POST.
			CloseableHttpResponse response = client.execute(RequestBuilder.create(method.toUpperCase())
					.setUri(HttpDataLoaderUtil.getUrlWithSessionProxyTicket(url)).build());
			try {
				int status = response.getStatusLine().getStatusCode();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s %s: %d", method, url, status));
				}
				// Any final status of 300 or more throws. For example, a 404 produces a message
				// with the method, the URL and the response's status line.
				if (status >= 300) {
					throw new EvaluationException(method + " " + url + " answered " + response.getStatusLine());
				}
				// A response without an entity returns null. Otherwise the body is decoded with
				// the charset the response declares, or UTF-8 when it declares none.
				return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
			} finally {
				// Closing in finally releases the response even when the status check above has
				// thrown.
				response.close();
			}
		} catch (java.io.IOException e) {
			// IOExceptions raised while sending or reading are wrapped, with the method and URL in
			// the message and the original kept as the cause.
			throw new EvaluationException(method + " " + url + " failed", e);
		} finally {
			try {
				// Closing the client runs on every path. A failure to close is only logged at warn
				// level, so it neither replaces the result nor hides an earlier exception.
				client.close();
			} catch (java.io.IOException e) {
				LOGGER.warn("", e);
			}
		}
	}
}
