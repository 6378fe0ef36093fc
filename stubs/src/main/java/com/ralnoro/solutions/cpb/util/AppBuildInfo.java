/* Stand-in for the screen framework: the version and build time of the code holding a class (manifest version; class file time). */
package com.ralnoro.solutions.cpb.util;

import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class AppBuildInfo {
	private final String version;
	private final Date buildDate;

	public AppBuildInfo(Class<?> type) {
		Package classPackage = type.getPackage();
		version = classPackage == null ? null : classPackage.getImplementationVersion();
		Date built = null;
		URL classFile = type.getResource(type.getSimpleName() + ".class");
		try {
			if (classFile != null) {
				URLConnection connection = classFile.openConnection();
				long modified = connection.getLastModified();
				connection.getInputStream().close();
				built = modified > 0 ? new Date(modified) : null;
			}
		} catch (java.io.IOException e) {
			built = null;
		}
		buildDate = built;
	}

	/** The build time, or null when it cannot be told. */
	public Date getBuildDate() {
		return buildDate;
	}

	/** The Implementation-Version of the manifest, or null when there is none. */
	public String getBuildInfoVersion() {
		return version;
	}
}
