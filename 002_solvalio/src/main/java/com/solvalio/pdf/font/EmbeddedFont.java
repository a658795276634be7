/*
 * Wraps a font dictionary of the document and answers questions about its name, family, style and
 * flags, preferring values the font factory set over what the dictionary says. For a Type0 font
 * the descriptor is taken from the first descendant font. Encoding and measuring go through the
 * viewer font that the document's font factory builds at size 1, while deriveFont gives an AWT
 * font that draws as this font. writeString and writeCodes name the font in a page's resources and
 * emit one BT/ET text object for each call.
 */
package com.solvalio.pdf.font;

import com.solvalio.graphics.output.PageContentBuilder;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.font.opentype.OpenTypeFont;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.text.FontMetricsProvider;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.text.Bidi;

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

	/** The /Flags bits of a font descriptor that give the style. */
	private static final int FLAG_ITALIC = 0x40;
	private static final int FLAG_FORCE_BOLD = 0x40000;

	/**
	 * Defaults to a document font; isStandard14 is the only reader in this class.
	 */
	private int source = SOURCE_DOCUMENT;
	private String familyName;
	private String fontName;
	/**
	 * -1 means unset, so getStyle falls back to the descriptor; AWT styles run from 0 to 3, so -1
	 * never stands for a real style.
	 */
	private int styleFlags = -1;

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

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	/**
	 * The name the font factory gave (the PostScript name of an embedded program, with its subset
	 * tag), else the /BaseFont of the font dictionary, else null.
	 */
	public String getFontName() throws PDFException {
		return fontName != null ? fontName : getBaseFontName();
	}

	/**
	 * @param styleFlags
	 *            the AWT style (Font.BOLD, Font.ITALIC) of the program the font factory embedded
	 */
	public void setStyleFlags(int styleFlags) {
		this.styleFlags = styleFlags;
	}

	/**
	 * The AWT style of the font: the one the font factory gave, else read from the font
	 * descriptor (italic flag or italic angle; force-bold flag or a weight of 600 and more).
	 */
	public int getStyle() throws PDFException {
		if (styleFlags != -1)
			return styleFlags;
		int style = Font.PLAIN;
		PdfDictionary descriptor = getDescriptor();
		if (descriptor != null) {
			int flags = getFlags();
			PdfObject angle = descriptor.get("ItalicAngle"); //$NON-NLS-1$
			// Either the italic flag or a nonzero /ItalicAngle is enough; an angle of -12 with no
			// flag still gives ITALIC.
			if ((flags & FLAG_ITALIC) != 0 || (angle != null && angle.doubleValue() != 0))
				style |= Font.ITALIC;
			PdfObject weight = descriptor.get("FontWeight"); //$NON-NLS-1$
			// A /FontWeight of 700 gives BOLD and 500 does not; both tests can pass, so a bold
			// italic font returns Font.BOLD | Font.ITALIC, which is 3.
			if ((flags & FLAG_FORCE_BOLD) != 0 || (weight != null && weight.intValue() >= 600))
				style |= Font.BOLD;
		}
		return style;
	}

	/**
	 * The reference of the font dictionary: the one it is held by, else the reference it was
	 * written under (null while a direct dictionary has none).
	 */
	public PDFReference getReference() throws PDFException {
		// indirect and objectRef belong to FontReference; a direct dictionary is asked for the
		// reference it was written under, which is null until it has one.
		return indirect ? objectRef : getDict().getReference();
	}

	/**
	 * What tells this font from the others of the document: its reference when held by
	 * reference, else its dictionary.
	 */
	public Object getFontId() throws PDFException {
		// Returning the dictionary itself for a direct font lets a font with no reference still be
		// told apart from the others.
		return indirect ? objectRef : getDict();
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	/**
	 * The family the font factory gave, else the /FontFamily of the font descriptor, else the
	 * /BaseFont less its subset prefix and style suffixes ("Helvetica" for Helvetica-Bold), else
	 * null.
	 */
	public String getFamilyName() throws PDFException {
		if (familyName != null)
			return familyName;
		PdfDictionary descriptor = getDescriptor();
		String family = descriptor != null ? descriptor.getString("FontFamily") : null; //$NON-NLS-1$
		if (family == null) {
			String baseFont = getBaseFontName();
			// The subset prefix is stripped before the style suffixes, so the suffixes are looked
			// for on the untagged name.
			if (baseFont != null)
				family = FontInfo.stripStyleSuffixes(FontInfo.stripSubsetPrefix(baseFont));
		}
		return family;
	}

	/**
	 * A simple font (one byte a code); a Type0 font is composite.
	 */
	public boolean isSimple() throws PDFException {
		PdfObject subtype = getDict().get("Subtype"); //$NON-NLS-1$
		// A font with no /Subtype counts as simple; only the name Type0 makes it composite.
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
			// A missing, non-array or empty /DescendantFonts gives no descriptor, so getFlags
			// returns 0 and getStyle returns PLAIN.
			if (!(descendants instanceof PdfArray) || ((PdfArray) descendants).size() == 0)
				return null;
			PdfObject descendant = ((PdfArray) descendants).get(0);
			// The descendant may be held by reference, so it is resolved once here before the type
			// test.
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
		// The factory is asked on every call; encode and getMetricsSource both come through here
		// at size 1.
		return document.getFontFactory().createFont(getDict(), size);
	}

	/**
	 * The font as an AWT font at a size, measured and drawn with the font of the document.
	 */
	public Font deriveFont(float size) throws PDFException {
		// The PdfCustomFont keeps this font, so text drawn with the returned AWT font can be
		// written back in this font.
		return new PdfCustomFont(this, size);
	}

	/**
	 * The AWT font that draws as this font, at a size.
	 */
	public Font getAwtFont(float size) throws PDFException {
		return deriveFont(size);
	}

	/**
	 * The name PdfFontFactory files the font resource of getAwtFont's font under: put this font's
	 * reference in a font map (PdfFontFactory.getFontMap) under it, and text drawn with that AWT
	 * font is written with this font.
	 */
	public String getResourceName() throws PDFException {
		// Size 1 is only used to obtain an AWT font; the name comes from
		// PdfFontFactory.resourceName applied to that font.
		return PdfFontFactory.resourceName(getAwtFont(1));
	}

	/**
	 * The advances and the encoding of the font at size 1, that its widths are written from.
	 */
	public FontMetricsProvider getMetricsSource() throws PDFException {
		return new FontMetricsProvider(getMetrics(1));
	}

	/**
	 * The codes of the text in this font; when safe, null if a char has no code.
	 */
	public byte[] encode(String text, boolean safe) throws PDFException {
		// writeString passes safe as false, so the whole text gets codes.
		return getMetrics(1).encodeString(text, safe);
	}

	/**
	 * The embedded TrueType/OpenType program of the font, read (its tables, names and character
	 * map); a font without such a program reads as one with an empty character map.
	 */
	public OpenTypeFont getFontProgram() throws PDFException, IOException {
		OpenTypeFont program = new OpenTypeFont(this);
		program.load();
		return program;
	}

	/**
	 * Writes text in this font into a page's content: the font is named in the page's resources
	 * and the text written with its codes (see writeText).
	 * 
	 * @param reorder
	 *            whether the text may hold right-to-left runs, which are put in display order
	 *            first (PdfGraphics2D asks it for a whole string and for a right-to-left run, not
	 *            for a left-to-right one)
	 */
	public void writeString(PageResources resources, PageContentBuilder cs, String text, float size, int renderMode,
			AffineTransform xf, boolean reorder) throws PDFException {
		// The text is reordered before it is encoded, so the codes come out in display order, the
		// order Tj lays them down from left to right.
		if (reorder)
			text = toDisplayOrder(text);
		// hex is always true here, so the codes are written as a hex string; nameFont gives the
		// resource name used in Tf.
		writeText(cs, size, resources.nameFont(getReference()), renderMode, xf, encode(text, false), true);
	}

	/**
	 * Writes codes already encoded for a font into a page's content, at the font's size and in
	 * its transform.
	 */
	public static void writeCodes(PageResources resources, PageContentBuilder cs, byte[] codes, PdfCustomFont font,
			int renderMode, AffineTransform xf) throws PDFException {
		// xf is copied first, so concatenate does not change the caller's transform.
		AffineTransform textTransform = new AffineTransform(xf);
		AffineTransform fontTransform = font.getTransform();
		// The transform of a derived font, such as a skew, is applied after the page transform,
		// inside the font's own space.
		if (fontTransform != null)
			textTransform.concatenate(fontTransform);
		writeText(cs, font.getSize2D(), resources.nameFont(font.getDescriptor().getReference()), renderMode,
				textTransform, codes, true);
	}

	/**
	 * Writes one text object: the text render mode (Tr, where it changes), the font resource and
	 * size (Tf), the text matrix (Tm) and the codes (Tj). The transform maps the text space of the
	 * page's y-down drawing space onto the page, so it is flipped back for the glyphs to stand
	 * upright.
	 * 
	 * @param hex
	 *            write the codes as a hex string (codes of a symbolic font), else as a literal
	 *            string (text)
	 */
	public static void writeText(PageContentBuilder cs, float size, String resourceName, int renderMode,
			AffineTransform xf, byte[] codes, boolean hex) {
		cs.setTextRenderMode(renderMode);

		AffineTransform textMatrix = new AffineTransform(xf);
		// For an identity xf the text matrix becomes 1 0 0 -1 0 0, which turns the y-down space
		// back so the glyphs stand upright.
		textMatrix.scale(1, -1);

		cs.appendString("BT\n/" + resourceName + " "); //$NON-NLS-1$ //$NON-NLS-2$
		cs.appendDouble(size);
		cs.appendString(" Tf\n"); //$NON-NLS-1$
		cs.appendTransform(textMatrix, "Tm"); //$NON-NLS-1$
		cs.appendBytes(PDFString.encode(codes, true, hex));
		cs.appendString(" Tj\nET\n"); //$NON-NLS-1$
	}

	private static String toDisplayOrder(String text) {
		Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		// A text with no right-to-left run is returned unchanged.
		if (bidi.isLeftToRight())
			return text;
		int runs = bidi.getRunCount();
		byte[] levels = new byte[runs];
		String[] parts = new String[runs];
		for (int i = 0; i < runs; i++) {
			levels[i] = (byte) bidi.getRunLevel(i);
			String part = text.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
			// an odd level runs right to left: its chars are shown last first
			parts[i] = (levels[i] & 1) != 0 ? new StringBuilder(part).reverse().toString() : part;
		}
		// reorderVisually orders the runs by their levels: for "abc " at level 0 followed by a
		// right-to-left run XYZ at level 1, the run was reversed to ZYX above and stays after "abc
		// ", giving "abc ZYX".
		Bidi.reorderVisually(levels, 0, parts, 0, runs);
		StringBuilder display = new StringBuilder(text.length());
		for (String part : parts)
			display.append(part);
		return display.toString();
	}
}
