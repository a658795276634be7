/*
 * Marks itself unencrypted on construction, so every instance is excluded from encryption without
 * any further call.
 */
package com.solvalio.pdf.encryption;

import com.solvalio.pdf.objects.PdfDictionary;

/**
 * The /Encrypt dictionary made for a document that is being encrypted. It is always written as
 * it is: its O and U strings are key data that a reader must find unencrypted.
 */
public class EncryptDictionary extends PdfDictionary {

	public EncryptDictionary() {
		setEncrypted(false);
	}
}
