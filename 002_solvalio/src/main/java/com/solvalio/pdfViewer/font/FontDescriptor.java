/*
 * Wraps a PDF font descriptor dictionary, reading every entry once in the constructor into fields
 * that plain getters then return. Entries whose type does not match are logged through DebugLog
 * and left null, so one bad entry never stops the rest from loading. Some values are repaired or
 * derived as they are read: StemV falls back to 125, the weight can be guessed from the font name,
 * and the bounds can be built from other metrics. The flag tests and hasFontFile work only on
 * these stored values.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.FontNameUtil;
import com.solvalio.pdf.util.TypeMismatchException;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.awt.Rectangle;

/**
 * Provides a wrapper around a PDF FontDescriptor dictionary to make it easier
 * to query the contents.
 */
public class FontDescriptor {
	/**
	 * Null when the dictionary has no FontFamily entry, since it is set only when that entry is
	 * present.
	 */
	protected String fontName;

	protected String fontFamily;

	protected String fontStretch;

	protected int fontWeight;

	protected int flags;

	/**
	 * Returned by getBounds as the same instance, so a caller that changes it also changes this
	 * descriptor.
	 */
	private Rectangle bounds;

	protected int italicAngle;

	protected int ascent;

	protected int descent;

	protected int leading;

	protected int capHeight;

	protected int xHeight;

	protected double stemV;

	protected int stemH;

	protected int avgWidth;

	protected int maxWidth;

	protected int missingWidth;

	/**
	 * Stays null unless a Style dictionary holds a Panose string.
	 */
	protected byte[] panose;

	private PDFStream fontFile;
	private PDFStream fontFile2;
	private PDFStream fontFile3;

	// Font descriptor flag bits
	public static final int FIXED_PITCH = 1 << (1 - 1);
	/**
	 * Each constant is flag bit n (counting from 1) shifted to 1 << (n-1). For example, SYMBOLIC
	 * is bit 3, which is 4, and ITALIC is bit 7, which is 64, so Flags 68 makes both isSymbolic
	 * and isItalic true.
	 */
	public static final int SERIF = 1 << (2 - 1);
	public static final int SYMBOLIC = 1 << (3 - 1);
	public static final int SCRIPT = 1 << (4 - 1);
	public static final int NONSYMBOLIC = 1 << (6 - 1);
	public static final int ITALIC = 1 << (7 - 1);
	public static final int ALL_CAP = 1 << (9 - 1);
	public static final int SMALL_CAP = 1 << (10 - 1);
	public static final int FORCE_BOLD = 1 << (11 - 1);

	/**
	 * For subclasses that set fields themselves; anything not assigned here keeps its Java
	 * default, so bounds is null and missingWidth is 0, not -1.
	 */
	protected FontDescriptor() {
		fontStretch = "";
		fontWeight = 400;
		panose = null;
	}

	public FontDescriptor(PdfDictionary fontDescriptorDict) throws PDFException {
		fontName = PdfUtil.getString(fontDescriptorDict.get("FontName"));
		PdfObject fontFamilyName = fontDescriptorDict.get("FontFamily");
		if (fontFamilyName != null)
			fontFamily = fontFamilyName.asString();
		fontStretch = PdfUtil.getString(fontDescriptorDict.get("FontStretch"));
		// With no FontWeight entry, the weight is guessed from the font name; isBold then compares
		// whatever value results against 700.
		if (fontDescriptorDict.get("FontWeight") != null)
			fontWeight = PdfUtil.getInt(fontDescriptorDict.get("FontWeight"));
		else
			fontWeight = FontNameUtil.guessWeight(fontName);

		ascent = PdfUtil.getInt(fontDescriptorDict.get("Ascent"));
		descent = PdfUtil.getInt(fontDescriptorDict.get("Descent"));
		capHeight = PdfUtil.getInt(fontDescriptorDict.get("CapHeight"));
		flags = PdfUtil.getInt(fontDescriptorDict.get("Flags"));
		stemH = PdfUtil.getInt(fontDescriptorDict.get("StemH"));
		leading = PdfUtil.getInt(fontDescriptorDict.get("Leading"));
		italicAngle = PdfUtil.getInt(fontDescriptorDict.get("ItalicAngle"));
		maxWidth = PdfUtil.getInt(fontDescriptorDict.get("MaxWidth"));
		// -1 is passed as the default so that getMissingWidth can tell a missing entry apart from
		// a real width of 0.
		missingWidth = PdfUtil.getIntOrDefault(fontDescriptorDict.get("MissingWidth"), -1);
		avgWidth = PdfUtil.getInt(fontDescriptorDict.get("AvgWidth"));
		xHeight = PdfUtil.getInt(fontDescriptorDict.get("XHeight"));
		
		//Default StemV value when the field is missing or invalid should be 125.
		stemV = 125;

		// StemV is optional
		if (fontDescriptorDict.get("StemV") != null) {
			// read as a real number
			stemV = PdfUtil.getDouble(fontDescriptorDict.get("StemV"));

			// Values outside 0 to 1000 are treated as invalid and reset; for example, StemV 1200
			// becomes 125.
			if ((stemV > 1000) || (stemV < 0)) {
				stemV = 125;
			}
		}

		PdfArray bbox = null;
		try {
			// A wrong type is logged and bbox stays null, so the fallback branch below builds the
			// bounds instead.
			bbox = fontDescriptorDict.getTyped("FontBBox", PdfArray.class);
		} catch (TypeMismatchException e) {
			DebugLog.log(new RuntimeException("FontDescriptor's BBox entry is invalid", e)); //$NON-NLS-1$
		}
		if (bbox != null && bbox.size() >= 4) {
			int llx = PdfUtil.getInt(bbox.get(0));
			int lly = PdfUtil.getInt(bbox.get(1));
			int urx = PdfUtil.getInt(bbox.get(2));
			int ury = PdfUtil.getInt(bbox.get(3));
			// PDF gives corners (llx lly urx ury); the Rectangle takes an origin plus a size. For
			// example, [-50 -200 1000 900] becomes x -50, y -200, width 1050, height 1100. Entries
			// past the fourth are ignored.
			bounds = new Rectangle(llx, lly, urx - llx, ury - lly);
		} else {
			// There are no useful bounds.  We'll just make up something
			// based on other metrics.
			bounds = new Rectangle(0, descent, avgWidth, ascent - descent);
		}

		PdfDictionary styleDict = null;
		try {
			styleDict = fontDescriptorDict.getTyped("Style", PdfDictionary.class);			
		} catch (TypeMismatchException e) {
			DebugLog.log(new RuntimeException("FontDescriptor has invalid Style entry", e)); //$NON-NLS-1$
		}
		if (styleDict != null) {
			PDFString panoseStr = null;
			try {
				panoseStr = styleDict.getTyped("Panose", PDFString.class);
			} catch (TypeMismatchException e) {
				DebugLog.log(new RuntimeException("FontDescriptor has invalid Panose entry", e)); //$NON-NLS-1$
			}
			if (panoseStr != null) {
				// Keeps the raw bytes of the string as they are; nothing here checks their length.
				panose = panoseStr.getBytes();
			}
		}
		
		// Each of the three font file entries is read on its own, so a bad FontFile entry does not
		// stop FontFile2 or FontFile3 from loading.
		try {
			fontFile = fontDescriptorDict.getTyped("FontFile", PDFStream.class);
		} catch (TypeMismatchException e) {
			DebugLog.log(new RuntimeException("FontDescriptor has invalid font file entry", e)); //$NON-NLS-1$
		}
		
		try {
			fontFile2 = fontDescriptorDict.getTyped("FontFile2", PDFStream.class);
		} catch (TypeMismatchException e) {
			DebugLog.log(new RuntimeException("FontDescriptor has invalid font file 2 entry", e)); //$NON-NLS-1$
		}
		
		try {
			fontFile3 = fontDescriptorDict.getTyped("FontFile3", PDFStream.class);
		} catch (TypeMismatchException e) {
			DebugLog.log(new RuntimeException("FontDescriptor has invalid font file 3 entry", e)); //$NON-NLS-1$
		}
	}

	public String getFontName() {
		return fontName;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public String getFontStretch() {
		return fontStretch;
	}

	public int getFontWeight() {
		return fontWeight;
	}
	
	/**
	 * The test is inclusive, so weight 700 counts as bold and 699 does not.
	 */
	public boolean isBold() {
		if (fontWeight >= 700) {
			return true;
		}
		return false;
	}

	public int getAscent() {
		return ascent;
	}

	public int getAvgWidth() {
		return avgWidth;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public int getCapHeight() {
		return capHeight;
	}

	public int getDescent() {
		return descent;
	}

	public int getFlags() {
		return flags;
	}

	public boolean isSymbolic() {
		if ((flags & SYMBOLIC) != 0) {
			return true;
		}
		return false;
	}

	public boolean isSerif() {
		if ((flags & SERIF) != 0) {
			return true;
		}
		return false;
	}

	public boolean isItalic() {
		if ((flags & ITALIC) != 0) {
			return true;
		}
		return false;
	}

	public int getItalicAngle() {
		return italicAngle;
	}

	public int getLeading() {
		return leading;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getMissingWidth() {
		return missingWidth;
	}

	public int getStemH() {
		return stemH;
	}

	public double getStemV() {
		return stemV;
	}

	public int getXHeight() {
		return xHeight;
	}

	public byte[] getPanose() {
		return panose;
	}

	public PDFStream getFontFile() {
		return fontFile;
	}
	
	public PDFStream getFontFile2() {
		return fontFile2;
	}
	
	public PDFStream getFontFile3() {
		return fontFile3;
	}
	
	/**
	 * True when at least one of the three embedded font streams loaded; the one that did is not
	 * identified.
	 */
	public boolean hasFontFile() {
		if ((getFontFile() == null) && (getFontFile2() == null) && (getFontFile3() == null)) {
			return false;
		}
		return true;
	}
}
