package com.ralnoro.solutions.casemgmt.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * What the application knows of the request that the current thread serves.
 */
public class CaseManagementRequest {

	private static final AtomicLong COUNTER = new AtomicLong();

	private static final ThreadLocal<CaseManagementRequest> CURRENT = new ThreadLocal<CaseManagementRequest>() {
		@Override
		protected CaseManagementRequest initialValue() {
			return new CaseManagementRequest();
		}
	};

	private final String msg;

	private CaseManagementRequest() {
		msg = "[request " + COUNTER.incrementAndGet() + " " + Thread.currentThread().getName() + "]";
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
}
