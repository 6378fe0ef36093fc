/*
 * Stand-in for the screen framework: hands out the application's runtime service. The application sets it,
 * or names its class under "cpb.runtimeService" in a cpb.properties file on the class path; that class is
 * then created (no-argument constructor) on first use.
 */
package com.ralnoro.solutions.cpb.services;

import com.ralnoro.solutions.cpb.runtime.CPBRuntimeService;

import java.io.InputStream;
import java.util.Properties;

public final class CPBServiceLocator {
	private static volatile CPBRuntimeService runtimeService;

	private CPBServiceLocator() {
	}

	public static void setCPBRuntimeService(CPBRuntimeService service) {
		runtimeService = service;
	}

	public static CPBRuntimeService getCPBRuntimeService() {
		if (runtimeService == null) {
			synchronized (CPBServiceLocator.class) {
				if (runtimeService == null) {
					runtimeService = createConfiguredService();
				}
			}
		}
		return runtimeService;
	}

	private static CPBRuntimeService createConfiguredService() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = CPBServiceLocator.class.getClassLoader();
		}
		try (InputStream in = loader.getResourceAsStream("cpb.properties")) {
			if (in == null) {
				return null;
			}
			Properties properties = new Properties();
			properties.load(in);
			String className = properties.getProperty("cpb.runtimeService");
			return className == null ? null
					: (CPBRuntimeService) Class.forName(className.trim(), true, loader).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create the runtime service named in cpb.properties", e);
		}
	}
}
