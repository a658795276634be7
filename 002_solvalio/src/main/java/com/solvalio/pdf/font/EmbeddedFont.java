package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.font.FontBase;

/**
 * A font of a document that is being written: its font dictionary (held by reference or direct,
 * see FontReference, whose equality lets a set of them collapse the same font found on several
 * pages), where it came from (one of the 14 standard fonts, or a font program embedded by the
 * font factory), and the measuring font of the viewer at a size, which encodes the text shown
 * with it.
 */
public class EmbeddedFont extends FontReference {
	/** A font read from the document as it was. */
	public static final int SOURCE_DOCUMENT = 0;
	/** One of the 14 standard fonts, written without a font program. */
	public static final int SOURCE_STD14 = 1;
	/** A font whose program the font factory embedded. */
	public static final int SOURCE_EMBEDDED = 2;

	private int source = SOURCE_DOCUMENT;
	private String familyName;

	public EmbeddedFont(DocumentContext document, PDFReference fontRef) {
		super(document, fontRef);
	}

	public EmbeddedFont(DocumentContext document, PdfDictionary fdict) {
		super(document, fdict);
	}

	public void setSource(int source) {
		this.source = source;
	}

	/**
	 * Whether the font factory added this font as one of the 14 standard fonts.
	 */
	public boolean isStandard14() {
		return source == SOURCE_STD14;
	}

	/**
	 * The /BaseFont name of the font dictionary, or null when it has none.
	 */
	public String getBaseFontName() throws PDFException {
		return getDict().getString("BaseFont"); //$NON-NLS-1$
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	/**
	 * The family the font factory gave, else the /FontFamily of the font descriptor, else null.
	 */
	public String getFamilyName() throws PDFException {
		if (familyName != null)
			return familyName;
		PdfDictionary descriptor = getDescriptor();
		return descriptor != null ? descriptor.getString("FontFamily") : null; //$NON-NLS-1$
	}

	/**
	 * A simple font (one byte a code); a Type0 font is composite.
	 */
	public boolean isSimple() throws PDFException {
		PdfObject subtype = getDict().get("Subtype"); //$NON-NLS-1$
		return subtype == null || !"Type0".equals(subtype.getStringValue()); //$NON-NLS-1$
	}

	/**
	 * The /Flags of the font descriptor (of the descendant font for a Type0 font), 0 without one.
	 */
	public int getFlags() throws PDFException {
		PdfDictionary descriptor = getDescriptor();
		if (descriptor == null)
			return 0;
		PdfObject flags = descriptor.get("Flags"); //$NON-NLS-1$
		return flags != null ? flags.intValue() : 0;
	}

	private PdfDictionary getDescriptor() throws PDFException {
		PdfDictionary fontDict = getDict();
		if (!isSimple()) {
			PdfObject descendants = fontDict.get("DescendantFonts"); //$NON-NLS-1$
			if (!(descendants instanceof PdfArray) || ((PdfArray) descendants).size() == 0)
				return null;
			PdfObject descendant = ((PdfArray) descendants).get(0);
			if (descendant instanceof PDFReference)
				descendant = ((PDFReference) descendant).getObject();
			if (!(descendant instanceof PdfDictionary))
				return null;
			fontDict = (PdfDictionary) descendant;
		}
		PdfObject descriptor = fontDict.get("FontDescriptor"); //$NON-NLS-1$
		return descriptor instanceof PdfDictionary ? (PdfDictionary) descriptor : null;
	}

	/**
	 * The font of the font dictionary at a size, as the viewer measures and draws it.
	 */
	public FontBase getMetrics(float size) throws PDFException {
		return document.getFontFactory().createFont(getDict(), size);
	}

	/**
	 * The codes of the text in this font; when safe, null if a char has no code.
	 */
	public byte[] encode(String text, boolean safe) throws PDFException {
		return getMetrics(1).encodeString(text, safe);
	}
}
