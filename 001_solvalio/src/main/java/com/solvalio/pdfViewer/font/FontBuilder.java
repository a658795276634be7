/*
 * Declares operations for loading font data from a stream or file and adding glyphs with widths, a
 * Unicode map, a position and text.
 */
package com.solvalio.pdfViewer.font;

import java.io.InputStream;

public interface FontBuilder {
	void loadStream(InputStream fontStream) throws Exception;
	void attachCMap(ToUnicodeCMap uCMap);
	void appendText(StringBuffer buf);
	void setPosition(int x, int y);
	void addGlyph(int code, int packedIndex, WidthTable widthTable);
	void loadFile(String fontPath) throws Exception;
}
