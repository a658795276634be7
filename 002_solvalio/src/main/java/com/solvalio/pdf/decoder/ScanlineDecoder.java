/*
 * Contract for reading decoded image pixels row by row, one row or a batch at a time, with the
 * image size given by getWidth and getHeight.
 */
package com.solvalio.pdf.decoder;

import com.solvalio.pdf.PDFException;

import java.io.IOException;

/**
 * Decodes an image row by row, one int a pixel.
 */
public interface ScanlineDecoder {
	/**
	 * Decodes the next row into row, starting at offset.
	 */
	void readRow(int[] row, int offset) throws IOException;

	/**
	 * Decodes up to count rows one after the other into rows, starting at offset.
	 * 
	 * @return the number of rows decoded, fewer at the end of the image
	 */
	int readRows(int[] rows, int offset, int count) throws PDFException;

	/**
	 * Pixels in a row, so rows read one after the other need offset plus count times this many
	 * ints.
	 */
	int getWidth();

	int getHeight();
}
