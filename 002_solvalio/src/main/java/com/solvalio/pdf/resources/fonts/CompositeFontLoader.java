package com.solvalio.pdf.resources.fonts;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.util.PDFObjectException;
import com.solvalio.pdfViewer.font.CMap;

import java.io.InputStream;

/**
 * Loads information from a composite font.
 */
public class CompositeFontLoader {
	public static final String TYPE0_SUBTYPE = "Type0"; //$NON-NLS-1$
	public static final String TYPE1_SUBTYPE = "Type1"; //$NON-NLS-1$
	public static final String TYPE3_SUBTYPE = "Type3"; //$NON-NLS-1$
	public static final String TRUETYPE_SUBTYPE = "TrueType";  //$NON-NLS-1$
	public static final String CID_FONT_TYPE0 = "CIDFontType0";
	public static final String CID_FONT_TYPE2 = "CIDFontType2";

	/**
	 * Loads the ToUnicode CMap of the font dictionary into the font mapper and,
	 * for a composite font, reads its descendant font.
	 * 
	 * @param obj			PdfObject to load.
	 * @param fontmapper	FontMapper to load font into.
	 * @throws PDFException	Throw if parsing error occurs.
	 */
	public void loadFont(PdfDictionary obj, FontMapper fontmapper) throws PDFException {
		// ToUnicode is read for any font subtype, before the composite check.
		CMap tuFont = loadToUnicodeMap(obj);
		if (tuFont != null)
			fontmapper.setToUnicode(tuFont);
		
		// Only Type0 fonts have descendants.
		if (isCompositeFont(obj)) {
			try {
				loadDescendants(obj, fontmapper);
			} catch (PDFObjectException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Load descendent for a composite font.
	 * 
	 * @param obj			PdfObject to load.
	 * @param fontmapper	FontMapper to load font into.
	 * @throws PDFException Thrown if parsing error occurs.
	 */
	private void loadDescendants(PdfDictionary obj, FontMapper fontmapper) throws PDFException, PDFObjectException {
		getDescendantFont(obj);
	}

	/**
	 * Only the first DescendantFonts element is read. A non-dictionary element gives null. A
	 * missing array throws an unchecked exception that loadFont does not catch.
	 */
	private PdfDictionary getDescendantFont(PdfDictionary cfDict) throws PDFException, PDFObjectException {
		PdfArray fontArray = cfDict.getTyped("DescendantFonts", PdfArray.class); //$NON-NLS-1$
		if (fontArray == null)
			throw new IllegalArgumentException("Composite font dictionary has no descenedant fonts array"); //$NON-NLS-1$
		
		PdfObject _descendent_obj = fontArray.get(0);
		if (_descendent_obj instanceof PdfDictionary)
			return (PdfDictionary)_descendent_obj;
		
		return null;
	}

	/**
	 * Check if composite font.
	 * 
	 * @param cfDict		Font dictionary.
	 * @return True if composite font.
	 * @throws PDFException	is thrown if parsing error occurs.
	 */
	private final static boolean isCompositeFont(PdfDictionary cfDict) throws PDFException{
		if (cfDict.get("Subtype") != null && //$NON-NLS-1$
				cfDict.get("Subtype").isName(TYPE0_SUBTYPE)) //$NON-NLS-1$
			return true;
		
		return false;
	}

	/**
	 * Load ToUnicode CMap for given dictionary
	 * 
	 * @param cfDict	Font dictionary.
	 * @return Translation CMap.
	 */
	private final static CMap loadToUnicodeMap(PdfDictionary cfDict) {
		// Any failure while reading the CMap is logged and treated as no ToUnicode map.
		try {
			PdfObject encoding = cfDict.get("ToUnicode"); //$NON-NLS-1$
			if (encoding == null)
				return null;
			else if (encoding instanceof PDFStream)
				return new CMap((PDFStream)encoding, false);
			else if (encoding instanceof PdfName) {
				// A named CMap is read from the classpath under /cmaps. A missing resource gives
				// null, as does any other object type.
				InputStream is = CompositeFontLoader.class.getResourceAsStream("/cmaps/" + ((PdfName)encoding).getName()); //$NON-NLS-1$
				if (is == null)
					return null;
	
				return new CMap(is, true);
			}
		} catch (Throwable t) {
			DebugLog.log(t);
		}
	
		return null;
	}
}
