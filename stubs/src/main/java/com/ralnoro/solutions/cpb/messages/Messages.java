/*
 * Stand-in for the screen framework: the messages shown on the next page, kept per request; a copy can be
 * carried in the session across a redirect and is taken back by the next request that asks for it.
 */
package com.ralnoro.solutions.cpb.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Messages implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String REQUEST_KEY = Messages.class.getName();
	private static final String REDIRECT_KEY = Messages.class.getName() + ".redirect";

	private final List<MessageType> types = new ArrayList<MessageType>();
	private final List<String> texts = new ArrayList<String>();

	/** The messages of the request, created when there are none yet. */
	public static Messages get(HttpServletRequest request) {
		Messages messages = (Messages) request.getAttribute(REQUEST_KEY);
		if (messages == null) {
			messages = new Messages();
			request.setAttribute(REQUEST_KEY, messages);
		}
		return messages;
	}

	/** The request's messages, after adding those carried across a redirect (which are then dropped from the session). */
	public static Messages getMessagesFromRedirect(HttpServletRequest request) {
		Messages messages = get(request);
		HttpSession session = request.getSession(false);
		Messages carried = session == null ? null : (Messages) session.getAttribute(REDIRECT_KEY);
		if (carried != null) {
			session.removeAttribute(REDIRECT_KEY);
			if (carried != messages) {
				messages.types.addAll(carried.types);
				messages.texts.addAll(carried.texts);
			}
		}
		return messages;
	}

	public static void setMessagesForRedirect(HttpServletRequest request) {
		setMessagesForRedirect(get(request), request);
	}

	public static void setMessagesForRedirect(Messages messages, HttpServletRequest request) {
		request.getSession().setAttribute(REDIRECT_KEY, messages);
	}

	public synchronized void add(MessageType type, String text) {
		types.add(type);
		texts.add(text);
	}

	public void addError(String text) {
		add(MessageType.ERROR, text);
	}

	public void addWarning(String text) {
		add(MessageType.WARNING, text);
	}

	public void addInfo(String text) {
		add(MessageType.INFO, text);
	}

	public void addStatus(String text) {
		add(MessageType.STATUS, text);
	}

	public synchronized boolean contains(MessageType type, String text) {
		return getMessages(type).contains(text);
	}

	/** The texts of one kind, in the order added. */
	public synchronized List<String> getMessages(MessageType type) {
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < texts.size(); i++) {
			if (types.get(i) == type) {
				found.add(texts.get(i));
			}
		}
		return found;
	}

	public int getErrorCount() {
		return getMessages(MessageType.ERROR).size();
	}

	public int getWarningCount() {
		return getMessages(MessageType.WARNING).size();
	}

	public int getInfoCount() {
		return getMessages(MessageType.INFO).size();
	}
}
