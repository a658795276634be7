/*
 * Turns packed image sample bytes into 8-bit raster samples, or into per-row component arrays, and
 * records whether the image is in a visible optional content group. fillRaster and unpackSamples
 * both call hasSamples first and then choose a path by bits per component: 1-bit, 8-bit, or a
 * general bit reader for any other depth. The bit readers take bits from the most significant bit
 * down. They restart at a byte boundary at every row and throw PDFException once they need a bit
 * past the end of the data. Subclasses supply createImage, getWidth and getHeight, and drawTo
 * draws whatever createImage returns.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Abstract base class for decoding PDFStream objects and converting them to
 * Java AWT images.  This abstract class represents a PDF stream for an image file intended 
 * to be rendered to a page.  Here the stream is converted to an AWT buffered image that will 
 * be rendered to the screen.
 */
public abstract class ImageDecoder {
	
	/**
	 * Dictionary keys and names that subclasses use to read the image stream's entries.
	 */
	protected static final String FILTER_KEY = "Filter"; 
	protected static final String DCT_DECODE_KEY = "DCTDecode";
	protected static final String BITS_PER_COMPONENT_KEY = "BitsPerComponent";
	protected static final String COLOR_SPACE_KEY = "ColorSpace";
	protected static final String DEVICE_RGB_NAME = "DeviceRGB";
	protected static final String WIDTH_KEY = "Width";
	protected static final String HEIGHT_KEY = "Height";
	protected static final String DECODE_KEY = "Decode";
	protected static final String DECODE_PARMS_KEY = "DecodeParms";

	/**
	 * <p>Factory method for creating a concrete implementation of the BufferedImage
	 * containing the decoded contents of the PDFStream.</p>
	 * 
	 * @return an image containing all the pixels of the decoded
	 * PDFStream.
	 */
	public abstract BufferedImage createImage();
	
	/**
	 * <p>Gets the width of this image, in pixels.</p>
	 */
	public abstract int getWidth();
	
	/**
	 * <p>Gets the height of this image, in pixels.</p>
	 */
	public abstract int getHeight();
	
	/**
	 * <p>Fill a raster with the packed image data, converting the data to 
	 * unsigned byte samples (8 bits per component).</p>
	 * 
	 * <p>Note: The input data is assumed to be bytes, but for all practical 
	 * purposes it is assumed to be unsigned bytes.</p>
	 * 
	 * @param raster the raster to fill
	 * @param data the data used to fill the raster
	 * @param numComponents the number of components per pixel
	 * @param bitsPerComponent number of bits per component, such as 1 for bi-level 
	 * black and white image.
	 * @throws PDFException if the data ends before the raster is filled
	 */
	public void fillRaster(WritableRaster raster, byte data[],
			int numComponents, int bitsPerComponent) throws PDFException {
		// For 8-bit data this check guarantees that every index the copy loop uses is in bounds.
		// For other depths it only guarantees a first byte, and the bit readers find the end of
		// the data themselves.
		if (!hasSamples(data, numComponents, raster.getHeight(), raster.getWidth(), bitsPerComponent)) {
			throw new PDFException("Unexpected end of image.");
		}
		// Check for 1 bit image that needs to be converted to 8 bits
		if (bitsPerComponent == 1) {
			// A 1-bit sample becomes 0 or 255, with no decode inversion applied here.
			fill1BitRaster(raster, data, numComponents);
		}
		// Check for special case where no conversion is required
		else if (bitsPerComponent == 8) {
			// The 8-bit path copies each byte unchanged. Other depths are scaled so that their
			// largest value maps to 255.
			fill8BitRaster(raster, data, numComponents);
		} else {
			// If this is 2-bit, 4-bit, 12-bit, or 16-bit, we need to convert 
			// possible odd numbers of bytes into unpacked 8-bit bytes.	
			fillPackedRaster(raster, data, numComponents, bitsPerComponent);
		}
	}
	
	/**
	 * <p>Build an array of color component values, one row of samples per
	 * scanline and component.</p>
	 * 
	 * @param b the input sample array. Note: Currently, this must be an array
	 * of bytes, but it needs to be encoded as unsigned bytes.
	 * @param numComponents the number of components per pixel
	 * @param numScanLines the number of rows for the image
	 * @param scanLineWidth the number of pixels in each scanline
	 * @param bitsPerComponent the number of bits per component value.
	 * @return an array of samples arranged by row and component
	 * @throws PDFException if the data ends before all samples are read
	 */
	public int[][] unpackSamples(byte b[], int numComponents, 
			int numScanLines, int scanLineWidth , int bitsPerComponent) throws PDFException {
		int[][] samples;		
		
		if (!hasSamples(b, numComponents, numScanLines, scanLineWidth, bitsPerComponent)) {
			throw new PDFException("Unexpected end of image.");
		}
		
		if (bitsPerComponent == 1) {
			samples = unpack1BitSamples(b, numComponents, numScanLines, scanLineWidth);
		}
		else if (bitsPerComponent == 8) {
			samples = unpack8BitSamples(b, numComponents, numScanLines, scanLineWidth);
		}
		else {
			samples = unpackPackedSamples(b, numComponents, numScanLines, scanLineWidth, bitsPerComponent);
		}

		return samples;
	}	

	/*
	 * Checks that the data holds at least the first byte, and for 8-bit data
	 * one byte for every sample of every row and component.
	 */
	private static boolean hasSamples(byte[] data, int numComponents, int rows,
			int columns, int bitsPerComponent) {
		// With no components, rows or columns there is nothing to read, so the size check passes
		// whatever the data holds.
		if (numComponents <= 0 || rows <= 0 || columns <= 0) {
			return true;
		}
		if (data.length == 0) {
			return false;
		}
		// For packed depths, only the presence of a first byte is checked.
		if (bitsPerComponent != 8) {
			return true;
		}
		// The product is computed in long so that large images cannot overflow int. For example, 3
		// components, 100 rows and 200 columns need 60000 bytes.
		long lines = (long) numComponents * rows;
		return lines <= data.length && lines * columns <= data.length;
	}

	/*
	 * Helper for filling the raster from 8-bit data
	 */
	private void fill8BitRaster(WritableRaster raster, byte data[],
			int numComponents) {

		for (int y = 0; y < raster.getHeight(); y++) {

			// 8-bit rows are not padded. With width 4 and 3 components, row 2 starts at byte 24,
			// pixel 1 of that row at 27, and its components are bytes 27, 28 and 29.
			int lineStart = y * (raster.getWidth() * numComponents);

			for (int x = 0; x < raster.getWidth(); x++) {

				int pixelStart = lineStart + (x * numComponents);

				for (int c = 0; c < numComponents; c++) {

					raster.setSample(x, y, c,
							toUnsigned(data[pixelStart + c]));
				}
			}
		}
	}

	/*
	 * Helper for splitting arrays of 8-bit data
	 */
	private int[][] unpack8BitSamples(byte b[], int numComponents, 
			int numScanLines, int scanLineWidth) {
		int[][] samples;
		int pos;

		samples = new int[numComponents * numScanLines][scanLineWidth];

		// The components of a pixel stand next to each other in the data.
		for (int y = 0; y < numScanLines; y++) {
			for (int c = 0; c < numComponents; c++) {
				// pos starts at the row, and the component offset c is then added. Stepping by
				// numComponents per pixel picks out one component across the whole row.
				pos = y * (numComponents * scanLineWidth);
				pos += c;
				int componentPosition = (y * numComponents) + c;
				for (int x = 0; x < scanLineWidth; x++) {
					samples[componentPosition][x] = toUnsigned(b[pos + x * numComponents]);
				}
			}
		}

		return samples;
	}

	/*
	 * Helper for filling the raster from packed data with any number of
	 * bits per component.
	 */
	private void fillPackedRaster(WritableRaster raster, byte data[], 
			int numComponents, int bitsPerComponent) throws PDFException {

		int outval;
		// Reader state: currentByte is the byte in use, mask selects its current bit, and bit is
		// that bit's shift. The pair starts at the most significant bit.
		int currentByte = toUnsigned(data[0]);
		int mask = 0x80;
		int bit = 0x7;
		// This is the largest value a component can hold, 2^bits - 1. With 4 bits it is 15, so a
		// value of 10 becomes (10/15)*255 = 170. With 2 bits, 1 becomes 85, and with 16 bits,
		// 65535 becomes 255.
		double maxunpackedval = Math.pow(2, bitsPerComponent) - 1;
		boolean isNoMoreData = false;
		int pos = 0;

		for (int y = 0; y < raster.getHeight(); y++) {

			// New row
			for (int x = 0; x < raster.getWidth(); x++) {

				// New column
				for (int c = 0; c < numComponents; c++) {

					// New band, build our pixel value
					outval = 0;

					for (int i = 0; i < bitsPerComponent; i++) {

						// Check for end of data if we have enough bits to build
						// the value
						if (isNoMoreData) {
							// The end flag is tested only when another bit is needed. A value
							// whose last bit is the last bit of the data is still written.
							throw new PDFException("Unexpected end of image.");
						}

						// New bit within the value
						outval = (outval << 1) | ((currentByte & mask) >> bit);

						// Shifting mask and decrementing bit together keeps (currentByte & mask)
						// >> bit at either 0 or 1.
						mask = mask >> 1;
						bit--;

						if (mask == 0) {
							// Finished with this byte, move on to the next byte
							mask = 0x80;
							bit = 0x7;
							// Once all eight bits of a byte are used, the reader moves on. At the
							// end of the data it sets a flag instead of indexing past the array.
							pos++;

							if (pos < data.length) {
								currentByte = toUnsigned(data[pos]);
							} else {
								isNoMoreData = true;
							}
						}
					}

					// Scale the value to 0-255 and assign it to the raster
					raster.setSample(x, y, c, (int) ((((double) outval) / maxunpackedval) * 255));
				}
			}

			// We must align on the next byte boundary for the start of the next
			// row
			if (mask != 0x80) {
				// Rows start on whole bytes. With 4 bits and 3 single-component pixels a row uses
				// 12 bits, so the remaining 4 bits of the second byte are skipped and the next row
				// starts at the third byte.
				mask = 0x80;
				bit = 0x7;
				pos++;

				if (pos < data.length) {
					currentByte = toUnsigned(data[pos]);
				} else {
					isNoMoreData = true;
				}
			}
		}
	}

	/*
	 * Helper for splitting arrays of packed data.
	 */
	private int[][] unpackPackedSamples(byte b[], int numComponents, 
			int numScanLines, int scanLineWidth , int bitsPerComponent) throws PDFException {

		int[][] samples;

		// This is the same bit reader as fillPackedRaster, except that each finished value is
		// stored raw in the per-row component array.
		int currentByte = toUnsigned(b[0]);
		int mask = 0x80;
		int bit = 0x7;
		boolean isNoMoreData = false;
		int pos = 0;

		int componentPosition;

		int outval;

		samples = new int[numComponents * numScanLines][scanLineWidth];

		for (int y = 0; y < numScanLines; y++) {

			// New row
			for (int x = 0; x < scanLineWidth; x++) {

				// New column, its components follow each other
				for (int c = 0; c < numComponents; c++) {

					// New component of the pixel, build our value
					outval = 0;

					for (int i = 0; i < bitsPerComponent; i++) {

						// Check for end of data if we have enough bits to build
						// the value
						if (isNoMoreData) {
							throw new PDFException("Unexpected end of image.");
						}

						outval = (outval << 1) | ((currentByte & mask) >> bit);

						mask = mask >> 1;
						bit--;

						if (mask == 0) {
							// Finished with this byte, move on to the next byte
							mask = 0x80;
							bit = 0x7;
							pos++;

							if (pos < b.length) {
								currentByte = toUnsigned(b[pos]);
							} else {
								isNoMoreData = true;
							}
						}
					}

					componentPosition = (y * numComponents) + c;
					// Raw value from 0 to 2^bits - 1, not scaled to 0-255.
					samples[componentPosition][x] = outval;
				}

			}

			// We must align on the next byte boundary for the start of the next
			// row
			if (mask != 0x80) {
				mask = 0x80;
				bit = 0x7;
				pos++;

				if (pos < b.length) {
					currentByte = toUnsigned(b[pos]);
				} else {
					isNoMoreData = true;
				}
			}
		}

		return samples;
	}

	/*
	 * Helper for filling the raster from 1-bit data
	 */
	private void fill1BitRaster(WritableRaster raster, byte[] data,
			int numComponents) throws PDFException {

		int pos = 0;

		int currentByte = toUnsigned(data[0]);
		int mask = 0x80;
		int bit = 0x7;
		boolean isNoMoreData = false;

		for (int y = 0; y < raster.getHeight(); y++) {

			// New row
			for (int x = 0; x < raster.getWidth(); x++) {

				// Check for end of data if we have enough bits to build the
				// value
				if (isNoMoreData) {
					// The end check runs once per pixel, before its components are read, so a
					// pixel is never begun after the data is exhausted.
					throw new PDFException("Unexpected end of image.");
				}

				// New column
				for (int c = 0; c < numComponents; c++) {

					// Bit 1 becomes 255 and bit 0 becomes 0.
					if (((currentByte & mask) >> bit) == 0) {
						raster.setSample(x, y, c, 0);
					} else {
						raster.setSample(x, y, c, 255);
					}

					mask = mask >> 1;
					bit--;

					if (mask == 0) {
						// Finished with this byte, move on to the next byte
						mask = 0x80;
						bit = 0x7;
						pos++;

						if (pos < data.length) {
							currentByte = toUnsigned(data[pos]);
						} else {
							isNoMoreData = true;
						}
					}
				}
			}

			// We must align on the next byte boundary for the start of the next
			// row
			if (mask != 0x80) {
				// For example, a 10-pixel single-component row uses 10 bits, so 6 padding bits are
				// skipped and each row occupies 2 bytes.
				mask = 0x80;
				bit = 0x7;
				pos++;

				if (pos < data.length) {
					currentByte = toUnsigned(data[pos]);
				} else {
					isNoMoreData = true;
				}
			}
		}
	}

	/*
	 * Helper for splitting arrays of 1-bit data
	 */
	private int[][] unpack1BitSamples(byte[] data, int numComponents, 
			int numScanLines, int scanLineWidth) throws PDFException {
		int pos = 0;
		int componentPosition;

		int[][] samples;
		int currentByte = toUnsigned(data[0]);
		int mask = 0x80;
		int bit = 0x7;
		boolean isNoMoreData = false;

		samples = new int[numComponents * numScanLines][scanLineWidth];

		for (int y = 0; y < numScanLines; y++) {
			for (int x = 0; x < scanLineWidth; x++) {
				
				// Check for end of data if we have enough bits to build
				// the value
				if (isNoMoreData) {
					throw new PDFException("Unexpected end of image.");
				}
				
				// The components of a pixel follow each other
				for (int c = 0; c < numComponents; c++) {
					componentPosition = (y * numComponents) + c;
					
					// This stores the bit itself, 0 or 1.
					samples[componentPosition][x] = (currentByte & mask) >> bit;

					mask = mask >> 1;
					bit--;

					if (mask == 0) {
						// Finished with this byte, move on to the next byte
						mask = 0x80;
						bit = 0x7;
						pos++;

						if (pos < data.length) {
							currentByte = toUnsigned(data[pos]);
						} else {
							isNoMoreData = true;
						}
					}
				}
			}

			// We must align on the next byte boundary for the start of the next
			// row
			if (mask != 0x80) {
				mask = 0x80;
				bit = 0x7;
				pos++;

				if (pos < data.length) {
					currentByte = toUnsigned(data[pos]);
				} else {
					isNoMoreData = true;
				}
			}
		}

		return samples;
	}

	protected int toUnsigned(byte b) {
		// Masking undoes sign extension, so the byte 0xF0, which Java reads as -16, becomes 240.
		return 0xFF & b;
	}

	protected double[] toDoubleArray(PdfArray a) throws PDFException {
		// A null array gives null. Otherwise each element is converted with PdfUtil.getDouble, in
		// order.
		if (a != null) {
			double[] values = new double[a.size()];
			for (int i = 0; i < a.size(); i++) {
				values[i] = PdfUtil.getDouble(a.get(i));
			}
			return values;
		}
		return null;
	}
	
	public void drawTo(GraphicsContext g2d, AffineTransform imageTransform) {
		
		// createImage is called on every draw, and its result is handed to the graphics context
		// with the given transform.
		g2d.drawImage(createImage(), imageTransform);
	}
	
	/**
	 * Optional content group this image belongs to. It stays null unless a caller sets it.
	 */
	private VisibilityGroup oc;
	public VisibilityGroup getOptionalContent() {
		return oc;
	}
	
	public void setOptionalContent(VisibilityGroup oc) {
		this.oc = oc;
	}

	public boolean isVisible() {
		// An image with no group is always visible. Otherwise visibility follows the group's own
		// isVisible.
		if (oc != null && !oc.isVisible()) {
			return false;
		}
		
		return true;
	}
}
