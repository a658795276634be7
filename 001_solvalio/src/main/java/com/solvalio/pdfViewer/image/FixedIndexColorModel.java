/*
 * Lets palette images built from PDF samples draw from one-band rasters of any packing.
 */
package com.solvalio.pdfViewer.image;

import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;

/**
 * An index color model of 2^bits entries that accepts any single-band raster of whole-number
 * samples, packed (1, 2 or 4 bits a pixel) or one byte a pixel: images decoded from packed PDF
 * samples are drawn through it either way.
 */
public class FixedIndexColorModel extends IndexColorModel {

	public FixedIndexColorModel(int bits, int size, int[] rgb) {
		// No transparent index (-1) and no palette alpha; entries are read from rgb starting at 0.
		super(bits, size, rgb, 0, false, -1, DataBuffer.TYPE_BYTE);
	}

	public FixedIndexColorModel(int bits, int size, byte[] reds, byte[] greens, byte[] blues) {
		super(bits, size, reds, greens, blues);
	}

	@Override
	public boolean isCompatibleRaster(Raster raster) {
		int type = raster.getTransferType();
		// Any one-band raster of byte or unsigned short transfer type passes, whatever its bits a
		// pixel.
		return raster.getNumBands() == 1 && (type == DataBuffer.TYPE_BYTE || type == DataBuffer.TYPE_USHORT);
	}
}
