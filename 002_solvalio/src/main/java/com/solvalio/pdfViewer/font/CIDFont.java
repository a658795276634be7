/*
 * Builds a CID-keyed font from a descendant font dictionary and a glyph source, ready to draw at a
 * given point size. The constructor reads the CIDToGIDMap entry. A stream there becomes a
 * StreamGIDMap of 16-bit glyph IDs, and anything else gives an IdentityGIDMap. It then picks an
 * encoding around that map and creates the FontRenderer that does the drawing. withSize goes
 * through the private constructor, which derives new metrics from the existing glyph source
 * instead of reading the dictionary again.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfViewer.encoding.CIDEncoding;
import com.solvalio.pdfViewer.encoding.EncodedFontMap;
import com.solvalio.pdfViewer.encoding.Encoding;
import com.solvalio.pdfViewer.encoding.GIDMap;
import com.solvalio.pdfViewer.encoding.IdentityGIDMap;
import com.solvalio.pdfViewer.encoding.StreamGIDMap;
import com.solvalio.pdfViewer.font.source.FontSource;
import com.solvalio.pdfViewer.font.source.TrueTypeSource;

public class CIDFont extends PDFFont {

	public CIDFont(final FontSource fontSource, final FontInfo info, float ptSize) throws PDFException {
		super(info.name, null, null, info.fontDict, info.properties);

		// readCIDToGIDMap returns null unless the entry is a stream, so null here means the entry
		// is absent or is a name such as Identity.
		StringBuffer cidToGidChars = readCIDToGIDMap(info.dict);
		GIDMap gidMap = null;

		if (cidToGidChars == null) {
			gidMap = new IdentityGIDMap();
			
			PdfObject cidToGID = info.dict.getObject("CIDToGIDMap"); //$NON-NLS-1$
			// The flag is set only when the name is exactly "Identity"; a missing entry still gets
			// an IdentityGIDMap but leaves identityMap as it was.
			if (cidToGID instanceof PdfName && ((PdfName)cidToGID).getValue().equals("Identity")) { //$NON-NLS-1$
				identityMap = true;
			}
		} else {
			gidMap = new StreamGIDMap(cidToGidChars);
			identityMap = true;
		}
		
		// EncodedFontMap needs the TrueType source itself, and this path is taken only when the
		// font info has neither an encoding name nor differences.
		if (fontSource instanceof TrueTypeSource && 
			info.encodingName == null && 
			info.differences == null) {
			TrueTypeSource tt = (TrueTypeSource)fontSource;
			
			encoding = new EncodedFontMap(gidMap, info, tt);
		} else {
			encoding = new CIDEncoding(info, gidMap, false, info.vertical);
		}
		// The renderer is built last because it takes the encoding chosen just above.
		metrics = new FontRenderer(fontSource, this, encoding, ptSize, info.vertical);
		setFakeBold(true);
	}

	private static StringBuffer readCIDToGIDMap(final PdfDictionary fdict) throws PDFException {
		StringBuffer cidToGidChars = null;

		PdfObject gidMap = fdict.getObject("CIDToGIDMap"); //$NON-NLS-1$

		if (gidMap != null && gidMap instanceof PDFStream) {
			PDFStream gidStream = (PDFStream) gidMap;
			cidToGidChars = new StringBuffer();
			byte[] bytes = gidStream.getDecodedBytes();
			
			// Each byte pair is one glyph ID, high byte first: bytes 0x01 0x2C give 0x012C = 300
			// at the index of that pair; the i + 1 test drops an odd trailing byte, and & 0xFF
			// stops sign extension.
			for (int i = 0; i + 1 < bytes.length; i += 2) {
				cidToGidChars.append((char)((bytes[i] & 0xFF) << 8 | (bytes[i+1] & 0xFF)));
			}
		}

		return cidToGidChars;
	}

	/**
	 * Used only by withSize: the glyph source derives metrics at the new size, and the GID mapping
	 * reaches the copy only through the given encoding and the identMap flag.
	 */
	private CIDFont(String name, Encoding encoding, FontGlyphs source, PDFReference fontDict, FontProperties properties, float ptSize, boolean identMap) {
		super(name, null, encoding, fontDict, properties);
		
		metrics = source.deriveFont(this, encoding, ptSize);
		identityMap = identMap;
		setFakeBold(true);
	}

	@Override
	public FontBase withSize(float newSize) {
		// Only flags, descriptor, encoding name, index and weight are carried into the sized
		// copy's properties.
		FontProperties properties = new FontProperties();
		properties.flags = flags;
		properties.descriptor = descriptor;
		properties.encodingName = encodingName;
		properties.index = fontIndex;
		properties.weight = weight;
		
		// The encoding is cloned so the new font gets its own Encoding instance rather than this
		// one.
		return new CIDFont(getName(), encoding.clone(), metrics, getFontDict(), properties, newSize, identityMap);
	}
}
