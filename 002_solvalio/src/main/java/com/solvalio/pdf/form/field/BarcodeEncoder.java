/*
 * Reads the barcode element of an XFA text field into its symbology name and its data length, and
 * tells RichTextValue callers that the viewer draws nothing for it. The constructor rejects an
 * element without a type. isValid checks the name against the fixed set of XFA symbologies,
 * ignoring case. hasContent is always false and draw always throws, so a caller falls back to the
 * document's own appearance.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.PDFException;
import com.solvalio.xml.XmlElement;

import java.awt.Graphics2D;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The barcode of an XFA text field (its ui/barcode element): the symbology and the data length
 * it takes.
 */
public class BarcodeEncoder implements RichTextValue {
	/**
	 * The XFA symbology names, all in lower case; isValid lowercases the type before looking it
	 * up, so "QRCode" matches "qrcode".
	 */
	private static final Set<String> TYPES = new HashSet<String>(Arrays.asList("aztec", "codabar", "code11", "code128", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"code128a", "code128b", "code128c", "code128sscc", "code2of5industrial", "code2of5interleaved", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"code2of5matrix", "code2of5standard", "code3of9", "code3of9extended", "code49", "code93", "datamatrix", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"ean13", "ean13add2", "ean13add5", "ean8", "ean8add2", "ean8add5", "fim", "logmars", "maxicode", "msi", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
			"pdf417", "pdf417macro", "plessey", "qrcode", "rss14", "rss14expanded", "rss14limited", "rss14stacked", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"rss14stackedomni", "rss14truncated", "telepen", "ucc128", "ucc128random", "ucc128sscc", "upca", "upcaadd2", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"upcaadd5", "upcapwcd", "upce", "upceadd2", "upceadd5", "upcean2", "upcean5", "upsmaxicode")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	private final String type;
	private final int dataLength;

	/**
	 * @throws IllegalArgumentException when the element names no barcode type
	 */
	public BarcodeEncoder(XmlElement barcode) {
		// A null element gives a null type, so it fails the same check as a missing or blank
		// attribute.
		String t = barcode != null ? barcode.getAttribute("type") : null; //$NON-NLS-1$
		if (t == null || t.trim().length() == 0) {
			throw new IllegalArgumentException("Barcode without type"); //$NON-NLS-1$
		}
		// Stored trimmed, so " ean13 " is kept as "ean13".
		this.type = t.trim();
		// Falls back to -1 when the element has no dataLength attribute, and getDataLength passes
		// that on as "not given".
		this.dataLength = barcode.getIntAttribute("dataLength", -1); //$NON-NLS-1$
	}

	public String getType() {
		return type;
	}

	/**
	 * @return the number of characters the barcode takes, or -1 when not given
	 */
	public int getDataLength() {
		return dataLength;
	}

	/**
	 * Valid for the symbologies of XFA.
	 */
	@Override
	public boolean isValid() {
		return TYPES.contains(type.toLowerCase());
	}

	/**
	 * The viewer has no drawing of barcode symbologies: a barcode field keeps the appearance the
	 * document gives it.
	 */
	@Override
	public boolean hasContent() {
		return false;
	}

	/**
	 * Barcodes are not drawn by the viewer; the widget shows the document's appearance of the
	 * barcode instead (or its error frame when the document has none).
	 * 
	 * @throws PDFException always, naming the symbology
	 */
	@Override
	public void draw(Graphics2D g, double w, double h, String value) throws PDFException {
		// Thrown on every call whatever the size or value, so any caller that draws must be ready
		// to catch it and use the document's appearance.
		throw new PDFException("Barcodes of type " + type + " are shown from the document's appearance only"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
