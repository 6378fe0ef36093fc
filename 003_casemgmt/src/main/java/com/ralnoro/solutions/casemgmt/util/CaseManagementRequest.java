package com.ralnoro.solutions.casemgmt.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * What the application knows of the request that the current thread serves.
 */
public class CaseManagementRequest {

	private static final AtomicLong COUNTER = new AtomicLong();

	/**
	 * A thread that never called init still gets a request, made and numbered when first asked
	 * for.
	 */
	private static final ThreadLocal<CaseManagementRequest> CURRENT = new ThreadLocal<CaseManagementRequest>() {
		@Override
		protected CaseManagementRequest initialValue() {
			return new CaseManagementRequest();
		}
	};

	private final String msg;

	private boolean workflowCallbackRequest;

	private CaseManagementRequest() {
		// The counter is shared by all threads and starts at 1. Example: the seventh request made,
		// on thread "worker-3", is "[request 7 worker-3]".
		msg = "[request " + COUNTER.incrementAndGet() + " " + Thread.currentThread().getName() + "]";
	}

	/**
	 * Starts a new request on the current thread, replacing what the thread knew of its last one.
	 */
	public static void init() {
		// Threads are reused, so call this at the start of each request. It also resets the
		// workflow callback flag.
		CURRENT.set(new CaseManagementRequest());
	}

	public static CaseManagementRequest getCurrentRequest() {
		return CURRENT.get();
	}

	/**
	 * @return the prefix that names this request in log lines
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * Marks the request as a call of the workflow engine back into the application.
	 */
	public void setIsWorkflowCallbackRequest(boolean workflowCallbackRequest) {
		this.workflowCallbackRequest = workflowCallbackRequest;
	}
}
