/*
 * Works out the library version once, when the class is loaded, and keeps it in VERSION.
 */
package com.solvalio.pdf.build;

/**
 * The version of this build of the library, as the products report it.
 * <p>
 * It is the Implementation-Version of the jar's manifest; classes run from a folder (no manifest)
 * report the development version.
 */
public final class BuildInfo {
	private static final String DEVELOPMENT_VERSION = "1.0-SNAPSHOT"; //$NON-NLS-1$

	public static final String VERSION = readVersion();

	private BuildInfo() {
	}

	private static String readVersion() {
		Package pkg = BuildInfo.class.getPackage();
		String version = pkg == null ? null : pkg.getImplementationVersion();
		// An empty manifest value counts as absent, so the development version is reported
		// instead.
		return version == null || version.length() == 0 ? DEVELOPMENT_VERSION : version;
	}
}
