/*
 * Handles a jar's command-line arguments one by one, in order. With no arguments it prints the
 * product line and usage. The argument -keyreq writes a key request file, and any other argument
 * is checked as a key by LicenseValidator, which reports on it. Failures are printed, never
 * thrown.
 */
package com.solvalio.license;

import com.solvalio.licensing.LicenseValidator;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The command line of a product's jar: with no arguments it shows the product and how to call it,
 * with -keyreq it writes a key request file holding the host information a key is made for, and
 * each other argument is a licence key whose information is reported.
 */
public class CommandLineProcessor {
	public void process(String[] args, String productName, String version, String build, byte keySeed,
			String keyReqFile, String jarName) {
		if (args == null || args.length == 0) {
			System.out.println(productName + " " + version + " (build " + build + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			System.out.println("Usage: java -cp " + jarName + " " + getClass().getName() + " -keyreq | keystring [keystring]*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}

		for (int i = 0; i < args.length; i++) {
			// Each -keyreq rewrites the same file, since FileWriter truncates it.
			if (args[i].equals("-keyreq")) { //$NON-NLS-1$
				writeKeyRequest(productName, version, build, keyReqFile);
			} else {
				LicenseValidator.validateAndReport(args[i], keySeed, productName);
			}
		}
	}

	private void writeKeyRequest(String productName, String version, String build, String keyReqFile) {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(keyReqFile));
			try {
				out.println("Product: " + productName + " " + version + " (build " + build + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				out.println(LicenseValidator.getHostInfo());
			} finally {
				// The writer is closed even if printing fails, and the success line is printed
				// only afterwards.
				out.close();
			}
			System.out.println("Key request written to " + keyReqFile); //$NON-NLS-1$
		} catch (IOException e) {
			// A file that cannot be written only produces a message on standard error.
			System.err.println("Cannot write " + keyReqFile + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
