/*
 * Holds the library's version string; the private constructor prevents instances.
 */
package com.solvalio.pdf.version;

/**
 * The version of the library, as the products show it in their titles.
 */
public class ProductVersion {
	public static final String versionString = "v2021R1"; //$NON-NLS-1$

	private ProductVersion() {
	}
}
