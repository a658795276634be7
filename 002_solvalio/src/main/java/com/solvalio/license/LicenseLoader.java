/*
 * Checks a licence held in properties form. It reads the key and seed entries, parses the seed as
 * a byte, and accepts the data only if LicenseValidator.checkKey passes. Otherwise it throws
 * LicenseException. Nothing is returned or stored here.
 */
package com.solvalio.license;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.LicenseException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a licence file: a properties file whose "key" entry is the licence key and whose "seed"
 * entry is the number of the product the key is for. The key is checked as
 * LicenseValidator.checkKey checks it.
 */
public class LicenseLoader {
	private LicenseLoader() {
	}

	public static void loadLicense(InputStream licenseData) throws LicenseException {
		Properties props = new Properties();
		try {
			// props.load reports a malformed Unicode escape as IllegalArgumentException, which is
			// given its own message below.
			props.load(licenseData);
		} catch (IOException e) {
			throw new LicenseException("The licence data cannot be read.", e); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			throw new LicenseException("The licence data is not a licence file.", e); //$NON-NLS-1$
		}

		String key = props.getProperty("key"); //$NON-NLS-1$
		String seed = props.getProperty("seed"); //$NON-NLS-1$
		if (key == null || seed == null)
			throw new LicenseException("The licence file gives no key or no product."); //$NON-NLS-1$

		byte keySeed;
		try {
			// The seed must fit in a signed byte: 127 passes, 300 fails here.
			keySeed = Byte.parseByte(seed.trim());
		} catch (NumberFormatException e) {
			throw new LicenseException("The licence file names no valid product: " + seed, e); //$NON-NLS-1$
		}

		if (!LicenseValidator.checkKey(key.trim(), keySeed))
			throw new LicenseException("The licence key is not valid."); //$NON-NLS-1$
	}

	public static void loadLicenseFile(String fileName) throws LicenseException, IOException {
		InputStream in = new FileInputStream(fileName);
		// The stream is closed whether the check passes or fails.
		try {
			loadLicense(in);
		} finally {
			in.close();
		}
	}
}
