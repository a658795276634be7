package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.decoder.ScanlineDecoder;

import java.awt.Rectangle;
import java.io.IOException;

/**
 * Reads gray image rows from a decoder and maps the raw values through a
 * lookup table.
 */
public class GrayRasterSource implements ImageSource {
	private ScanlineDecoder decoder;
	private int[] rowBuffer;
	private int[] colorMap;
	private Rectangle bounds;

	/**
	 * Create a new raster source based on the input source.
	 * 
	 * @param decoder the raw data for the image
	 * @param colorMap lookup table applied to raw pixel values
	 */
	public GrayRasterSource(ScanlineDecoder decoder, int[] colorMap) {
		this.decoder = decoder;
		// Holds a full decoder row even after the region narrows; readRow copies out only the
		// region's columns.
		this.rowBuffer = new int[decoder.getWidth()];
		this.colorMap = colorMap;
		
		bounds = new Rectangle(decoder.getWidth(), decoder.getHeight());
	}

	/**
	 * Reads and discards source.y rows from the decoder's current position; after that, width and
	 * height report the region.
	 */
	@Override
	public void setRegion(Rectangle source) throws PDFException {
		try {
			// Consume data up to the start of the region.
			for (int y = 0; y < source.y; ++y) {
				decoder.readRow(rowBuffer, 0);
			}
			
			bounds = source;
		} catch (IOException e) {
			throw new PDFException("Error reading gray image.", e);
		}
	}
	
	/**
	 * @return 8
	 */
	@Override
	public int getBitsPerComponent() {
		return 8;
	}

	/**
	 * Always 1 channel (gray).
	 */
	@Override
	public int getNumComponents() {
		return 1;
	}

	@Override
	public void close() {
		// Nothing to release.
	}

	/**
	 * Return the height of the region we are reading from the model, not the height of the whole image.
	 */
	@Override
	public int getHeight() {
		return bounds.height;
	}

	/**
	 * Return the width of the region we are reading from the model, not the width of the whole image.
	 */
	@Override
	public int getWidth() {
		return bounds.width;
	}

	/**
	 * Maps the region's columns of the decoder's values into rgbaPixels; every value must be a
	 * valid index into colorMap.
	 */
	@Override
	public int readLines(int[] rgbaPixels, int rgbai, int rows) throws PDFException {
		int decoderWidth = decoder.getWidth();
		int[] rawRows = new int[rows * decoderWidth];
		int actualRows = decoder.readRows(rawRows, 0, rows);

		for (int i = 0; i < actualRows; i++) {
			// Map the raw values of each decoded row through the lookup table.
			int offset = i * bounds.width;
			int rawOffset = i * decoderWidth + bounds.x;
			
			for (int j = 0; j < bounds.width; ++j) {
				rgbaPixels[rgbai + offset + j] = colorMap[rawRows[rawOffset + j]];
			}
		}

		return actualRows;
	}

	@Override
	public void readLine(int[] rgbaPixels, int rgbai) throws PDFException {
		try {
			decoder.readRow(rowBuffer, 0);
	
			for (int i = 0; i < bounds.width; ++i) {
				// Columns are offset by bounds.x, and raw values index colorMap, so 8-bit data
				// needs a 256-entry table.
				rgbaPixels[rgbai + i] = colorMap[rowBuffer[bounds.x + i]];
			}
		} catch (IOException e) {
			throw new PDFException("Error reading gray image.", e);
		}
	}
}
