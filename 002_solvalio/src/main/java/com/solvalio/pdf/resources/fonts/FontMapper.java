package com.solvalio.pdf.resources.fonts;

import com.solvalio.pdfViewer.font.CMap;

/**
 * Receives what a font loader reads from a font dictionary.
 */
public interface FontMapper {
	/**
	 * The ToUnicode CMap of the font.
	 */
	void setToUnicode(CMap toUnicode);
}
