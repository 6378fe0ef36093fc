package com.ralnoro.solutions.casemgmt.web.action;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.RequestProcessor;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Gives each Struts action, when Struts creates it, the services of the application's Spring
 * context through its setters (by bean name, e.g. setCaseService gets the bean caseService).
 */
public class AutowiringRequestProcessor extends RequestProcessor {
	/**
	 * Concurrent, since actions are created on request threads; add answers true for one caller
	 * only.
	 */
	private final java.util.Set<Action> actions = java.util.Collections
			.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<Action, Boolean>());

	@Override
	protected Action processActionCreate(HttpServletRequest request, HttpServletResponse response,
			ActionMapping mapping) throws IOException {
		// Null when Struts could not create the action; then nothing is wired.
		Action action = super.processActionCreate(request, response, mapping);
		// Struts keeps one instance per action class; it is wired once, when created.
		if (action != null && actions.add(action)) {
			// By name, without a dependency check: a setter with no bean of its name stays unset.
			WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
					.getAutowireCapableBeanFactory()
					.autowireBeanProperties(action, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
		}
		return action;
	}
}
