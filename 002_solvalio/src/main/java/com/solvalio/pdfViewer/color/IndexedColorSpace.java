/*
 * Holds the lookup table in two forms. One is the IndexColorModel already converted to RGB by
 * ColorSpaceFactory, which every conversion here reads. The other is the raw base-space bytes with
 * their base space, for callers that need the values as stored. Every conversion treats the single
 * component or sample as an index and clamps it to the model's size, so an out-of-range index
 * gives the first or last entry. Image conversion goes through sampleToRGB, which the bulk methods
 * of PdfColorSpace call once per pixel.
 */
package com.solvalio.pdfViewer.color;

import java.awt.Color;
import java.awt.image.IndexColorModel;

/**
 * Indexed: one component, an index into a table of colors of the base space.
 */
public class IndexedColorSpace extends PdfColorSpace {
	private IndexColorModel colorModel;
	private PdfColorSpace baseColorSpace;
	private byte[] lookupTable;

	/**
	 * @param colorModel the table already converted to RGB
	 * @param baseColorSpace the space the table entries are given in
	 * @param lookupTable the table as stored in the file, getNumComponents() bytes of the base space
	 *            an entry
	 */
	public IndexedColorSpace(IndexColorModel colorModel, PdfColorSpace baseColorSpace, byte[] lookupTable) {
		this.colorModel = colorModel;
		this.baseColorSpace = baseColorSpace;
		this.lookupTable = lookupTable;
	}

	public String getName() {
		return "Indexed";
	}

	public int getNumComponents() {
		return 1;
	}

	public IndexColorModel getColorModel() {
		return colorModel;
	}

	public PdfColorSpace getBaseColorSpace() {
		return baseColorSpace;
	}

	public byte[] getLookupTable() {
		return lookupTable;
	}

	/**
	 * The component is the index itself (0..hival), not a fraction; it is rounded and kept within
	 * the table.
	 */
	public Color toColor(float[] components) {
		// The value is rounded, so 2.6 picks entry 3; a null or empty array picks entry 0.
		int index = components == null || components.length == 0 ? 0 : Math.round(components[0]);
		// With 16 entries, index 20 becomes 15 and -3 becomes 0.
		index = Math.max(0, Math.min(colorModel.getMapSize() - 1, index));
		// Masking the alpha off gives an opaque Color.
		return new Color(colorModel.getRGB(index) & 0xffffff);
	}

	/**
	 * An image sample of an indexed image is the index itself.
	 */
	public int toRGB(int[] samples) {
		// Overrides the base conversion, which would divide by 255, so sample 7 picks entry 7. An
		// empty array picks entry 0.
		int index = samples.length == 0 ? 0 : Math.max(0, Math.min(colorModel.getMapSize() - 1, samples[0]));
		return colorModel.getRGB(index) | 0xff000000;
	}

	/**
	 * An image sample of an indexed image is the index itself, whatever its number of bits.
	 */
	protected int sampleToRGB(int[] samples, int offset, int bitsPerComponent, float[] comps) {
		// bitsPerComponent is ignored, so a 4-bit sample of 15 picks entry 15 rather than being
		// scaled.
		int index = Math.max(0, Math.min(colorModel.getMapSize() - 1, samples[offset]));
		return colorModel.getRGB(index) | 0xff000000;
	}
}
