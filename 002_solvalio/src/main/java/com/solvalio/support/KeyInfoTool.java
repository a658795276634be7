/*
 * Base for command line tools that report on licence keys: a subclass passes its arguments,
 * product name, key seed, request file and jar name to process. Given keys, it checks and reports
 * each one in turn through LicenseValidator. Given none, it prints a usage line and writes the
 * host information for a key request to the request file.
 */
package com.solvalio.support;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import com.solvalio.licensing.LicenseValidator;

/**
 * Base of the command line tools that report what a licence key holds for a product.
 * <p>
 * Each key given on the command line is checked and reported for the product. Without a key,
 * the tool writes the host information that a key request needs into the key request file and
 * tells how to run it.
 */
public class KeyInfoTool {

	/**
	 * @param args the keys to report on
	 * @param productName the product and version the keys are checked for
	 * @param keySeed the product's key seed
	 * @param keyRequestFile the file the host information of a key request is written to
	 * @param jarName the jar the product is run from, for the usage line
	 */
	public void process(String[] args, String productName, byte keySeed, String keyRequestFile, String jarName) {
		// A null array is treated the same as no arguments.
		if (args == null || args.length == 0) {
			System.out.println("Usage: java -cp " + jarName + " " + getClass().getName() + " keystring [keystring]*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			writeKeyRequest(productName, keyRequestFile);
			return;
		}

		for (int i = 0; i < args.length; i++) {
			// A blank line separates the reports, with none before the first.
			if (i > 0) {
				System.out.println();
			}
			LicenseValidator.validateAndReport(args[i], keySeed, productName);
		}
	}

	private void writeKeyRequest(String productName, String keyRequestFile) {
		Writer writer = null;
		try {
			// FileWriter replaces any existing request file and writes in the platform's default
			// encoding.
			writer = new FileWriter(keyRequestFile);
			// The product line ends with the platform's line separator, and the host information
			// follows just as LicenseValidator returns it.
			writer.write("Product: " + productName + System.getProperty("line.separator")); //$NON-NLS-1$ //$NON-NLS-2$
			writer.write(LicenseValidator.getHostInfo());
			System.out.println("Host information for a key request written to " + keyRequestFile); //$NON-NLS-1$
		} catch (IOException e) {
			System.err.println("Cannot write " + keyRequestFile + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// The writer is closed even after a failed write; a failure to close goes to
			// LicenseValidator.printStackTraceIfDebug and is otherwise ignored.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LicenseValidator.printStackTraceIfDebug(e);
				}
			}
		}
	}
}
