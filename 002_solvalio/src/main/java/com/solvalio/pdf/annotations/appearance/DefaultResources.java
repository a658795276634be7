/*
 * Builds one resource dictionary, on first use, whose /Font entry holds two Type1 font
 * dictionaries keyed Helv and ZaDb, and hands that same instance to every caller. getInstance is
 * synchronized, so concurrent first calls still create a single instance.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;

/**
 * The resources a widget appearance is written with when its form gives none: the two standard
 * fonts of form fields, Helvetica as /Helv (WinAnsiEncoding) and ZapfDingbats as /ZaDb. Callers
 * copy the dictionary into the stream they write.
 */
public class DefaultResources {
	private static DefaultResources instance;

	private final PdfDictionary resourceDictionary;

	private DefaultResources() {
		PdfDictionary helv = new PdfDictionary();
		helv.put("Type", new PdfName("Font"));
		helv.put("Subtype", new PdfName("Type1"));
		helv.put("Name", new PdfName("Helv"));
		helv.put("BaseFont", new PdfName("Helvetica"));
		helv.put("Encoding", new PdfName("WinAnsiEncoding"));

		PdfDictionary zadb = new PdfDictionary();
		zadb.put("Type", new PdfName("Font"));
		zadb.put("Subtype", new PdfName("Type1"));
		zadb.put("Name", new PdfName("ZaDb"));
		// ZapfDingbats gets no /Encoding entry, so it keeps its built-in encoding.
		zadb.put("BaseFont", new PdfName("ZapfDingbats"));

		PdfDictionary fonts = new PdfDictionary();
		fonts.put("Helv", helv);
		fonts.put("ZaDb", zadb);

		resourceDictionary = new PdfDictionary();
		// The fonts sit under /Font, where a content stream's resource dictionary keeps them.
		resourceDictionary.put("Font", fonts);
	}

	public static synchronized DefaultResources getInstance() {
		if (instance == null) {
			instance = new DefaultResources();
		}
		return instance;
	}

	/**
	 * The resource dictionary (shared: copy it before changing or storing it).
	 */
	public PdfDictionary getResourceDictionary() {
		return resourceDictionary;
	}
}
