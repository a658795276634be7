/*
 * Converts an image to a 1-bit black-and-white image by Floyd–Steinberg error diffusion on a
 * per-pixel luminance value. dither divides the rows between RowWorker threads and the calling
 * thread, all running ditherRows against the fields bits, bytesPerRow and sourceImage, which are
 * set before any worker starts. Each row packs into its own byte range of bits, so threads write
 * disjoint bytes. ditherLinear and ditherBuffered give the same kind of result on one thread with
 * local buffers. All three wrap the bit buffer in a packed raster with a black/white palette.
 */
package com.solvalio.dither;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class FloydSteinbergDitherer extends Dither {
	/**
	 * Bit for each pixel position within a byte, with the leftmost pixel in the most significant
	 * bit, as the packed 1-bit raster expects.
	 */
	private final static int[] bitMasks = new int[] { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x1 };
	private int bytesPerRow;
	private byte[] bits;
	private BufferedImage sourceImage;

	public BufferedImage dither(BufferedImage image) {
		
		int width = image.getWidth();
		int height = image.getHeight();
		
		// propagateError reads index 1 of a row and needs a following row, so images narrower or
		// shorter than two pixels go to plain thresholding instead.
		if (height < 2 || width < 2) {
			return new ThresholdDitherer().dither(image);
		}
		
		// Rows are padded to whole bytes: width 10 gives 2 bytes per row, with the last 6 bits
		// left at zero.
		bytesPerRow = (int)Math.ceil((double)width / 8);
		bits = new byte[height * bytesPerRow];
		sourceImage = image;

		int processors = Runtime.getRuntime().availableProcessors();
		
		// With one processor, or 10 rows or fewer, the whole image is done on the calling thread.
		if (processors > 1 && height > 10) {
			int startRow = 0;
			// For 100 rows and 4 processors: three workers take rows 0-24, 25-49 and 50-74, and
			// the calling thread takes 75-99, including any remainder left by the integer
			// division.
			int rowsPerWorker = image.getHeight() / processors;
			RowWorker[] workers = new RowWorker[processors - 1];
			
			for (int w = 0; w < processors - 1; ++w) {
				workers[w] = new RowWorker(startRow, startRow + rowsPerWorker - 1);
				workers[w].start();
				startRow+= rowsPerWorker;
			}
			
			ditherRows(image, startRow, image.getHeight() - 1);

			try {
				for (int w = 0; w < workers.length; ++w) {
					workers[w].join();
				}
			} catch (InterruptedException ex) {
				// Waits for every worker to finish writing to the bit buffer, then keeps the
				// interrupt status.
				for (int w = 0; w < workers.length; ++w) {
					while (workers[w].isAlive()) {
						try {
							workers[w].join();
						} catch (InterruptedException ignored) {
						}
					}
				}
				Thread.currentThread().interrupt();
			}
		} else
			ditherRows(image, 0, image.getHeight() - 1);
				
		// A packed raster with one band and one bit per pixel over bits. The palette maps index 0
		// to black and index 1 to white.
		WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(bits, bits.length), image.getWidth(), image.getHeight(), 1, null);
		byte[] paletteBytes = {(byte)0x0, (byte)0xff};
		IndexColorModel cm = new IndexColorModel(1, 2, paletteBytes, paletteBytes, paletteBytes);
		return new BufferedImage(cm, raster, false, null);
	}
	
	/**
	 * Dithers rows startRow..endRow into the shared bits array, keeping two rows in flight: line1
	 * is quantized and pushes its error into itself and line2, then is packed, and the two buffers
	 * swap.
	 */
	public void ditherRows(BufferedImage image, int startRow, int endRow) {
		int[] intPixels = new int[image.getWidth()];
		int[] line1 = new int[image.getWidth()];
		int[] line2 = new int[image.getWidth()];
		
		// A block that starts below row 0 first diffuses the previous row's error into its first
		// row, so the seam roughly matches a single pass. That previous row is only read here; its
		// packing belongs to the thread covering it.
		if (startRow > 0) {
			toGrayRow(line1, startRow - 1, sourceImage, intPixels);
			toGrayRow(line2, startRow, sourceImage, intPixels);
			propagateError(line1, line2);
			int[] tmpLine = line1;
			line1 = line2;
			line2 = tmpLine;
		} else
			toGrayRow(line1, startRow, image, intPixels);

		for (int currentRow = startRow + 1; currentRow <= endRow; ++currentRow) {
			toGrayRow(line2, currentRow, image, intPixels);
			propagateError(line1, line2);
			packRow(line1, bits, currentRow - 1, bytesPerRow);
			int[] tmpLine = line1;
			line1 = line2;
			line2 = tmpLine;
		}
		
		// The last row has no row beneath it, so its error only moves rightward along the same
		// row.
		spreadRowError(line1);
		packRow(line1, bits, endRow, bytesPerRow);
	}

	/**
	 * Single-threaded form of the same two-row pass. It writes to a local byte array and leaves
	 * the shared fields untouched.
	 */
	public BufferedImage ditherLinear(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] intPixels = new int[width];
		int[] line1 = new int[width];
		int[] line2 = new int[width];
		
		int bytesPerRow = (int)Math.ceil((double)width / 8);

		byte[] ditheredBits = new byte[height * bytesPerRow];

		toGrayRow(line1, 0, image, intPixels);

		for (int currentRow = 1; currentRow < height; ++currentRow) {
			toGrayRow(line2, currentRow, image, intPixels);
			propagateError(line1, line2);
			packRow(line1, ditheredBits, currentRow - 1, bytesPerRow);
			int[] tmpLine = line1;
			line1 = line2;
			line2 = tmpLine;
		}
		
		spreadRowError(line1);
		packRow(line1, ditheredBits, height - 1, bytesPerRow);
		
		WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(ditheredBits, ditheredBits.length), image.getWidth(), image.getHeight(), 1, null);
		byte[] paletteBytes = {(byte)0x0, (byte)0xff};
		IndexColorModel cm = new IndexColorModel(1, 2, paletteBytes, paletteBytes, paletteBytes);
		return new BufferedImage(cm, raster, false, null);
	}
	
	/**
	 * Sets a bit for every nonzero value. Bytes are combined with +=, so this relies on the
	 * zero-filled new array and on each row being packed once.
	 */
	private void packRow(int[] row, byte[] ditheredBits, int rowNum, int bytesPerRow) {
		int bitCount = 0;
		int byteOut = rowNum * bytesPerRow;
		
		for (int currPixel = 0; currPixel < row.length; ++currPixel) {
			if (row[currPixel] != 0x0)
				ditheredBits[byteOut] += bitMasks[bitCount];
			
			++bitCount;
			
			if (bitCount == 8) {
				bitCount = 0;
				++byteOut;
			}
		}
	}
	
	private void toGrayRow(int[] grayRow, int row, BufferedImage image, int[] intPixels) {
		int width = image.getWidth();
		
		image.getRGB(0, row, width, 1, intPixels, 0, 0);
		
		for (int i = 0; i < width; ++i) {
			// Luminance weights 0.30/0.59/0.11 on R, G and B, truncated to int; pure red 0xFF0000
			// gives 76.5, stored as 76.
			grayRow[i] = (int) (0.30 * ((intPixels[i] & 0xff0000) >> 16) + 0.59 * ((intPixels[i] & 0xff00) >> 8)+ 0.11 * (intPixels[i] & 0xff));
		}
	}
	
	private void spreadRowError(int[] line) {
		for (int currentPixel = 0; currentPixel < line.length - 1; ++currentPixel) {
			// Values above 127 become 255 and the rest 0; the difference is the error. For 200:
			// err = -55, and 7*-55/16 truncates to -24, added to the next pixel.
			int pixelErr = line[currentPixel] > 127? line[currentPixel] - 255:line[currentPixel];
			line[currentPixel] = line[currentPixel] > 127?255:0;
			line[currentPixel + 1] += (7 * pixelErr / 16);
		}
	}
	
	private void propagateError(int[] line1, int[] line2) {
		int firstPixel = 0;
		int err = line1[firstPixel] > 127? line1[firstPixel] - 255:line1[firstPixel];
		line1[firstPixel] = line1[firstPixel] > 127?255:0;
		line1[firstPixel + 1] += (3 * err / 16);
		line2[firstPixel] += (3 * err / 16);
		line2[firstPixel] += (5 * err / 16);
		line2[firstPixel + 1] += (err / 16);
		
		// Inner pixels pass 7/16 of their error right, then 3/16, 5/16 and 1/16 to the lower-left,
		// lower and lower-right neighbours in line2.
		for (int currentPixel = 1; currentPixel < line1.length - 1; ++currentPixel) {
			int pixelErr = line1[currentPixel] > 127? line1[currentPixel] - 255:line1[currentPixel];
			line1[currentPixel] = line1[currentPixel] > 127?255:0;
			line1[currentPixel + 1] += (7 * pixelErr / 16);
			line2[currentPixel - 1] += (3 * pixelErr / 16);
			line2[currentPixel] += (5 * pixelErr / 16);
			line2[currentPixel + 1] += (pixelErr / 16);
		}
		
		// The last pixel has no right neighbour, so only its lower-left and lower shares are
		// passed on.
		int lastPixel = line1.length - 1;
		err = line1[lastPixel] > 127? line1[lastPixel] - 255:line1[lastPixel];
		line1[lastPixel] = line1[lastPixel] > 127?255:0;
		line2[lastPixel - 1]+= (3 * err / 16);
		line2[lastPixel] += (5 * err / 16);
	}
	
	/**
	 * Whole-image variant: all luminance values go into one int array indexed row*width+col, and
	 * error is diffused in place. The 7/16 and lower shares are applied only when a right
	 * neighbour exists, and the lower ones only when a row below exists.
	 */
	public BufferedImage ditherBuffered(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		
		int data[] = new int[width * height];
		int[] intPixels = new int[width];
		
		for (int i = 0; i < height; ++i) {
			image.getRGB(0, i, image.getWidth(), 1, intPixels, 0, 0);
			
			int row = i * width;
			for (int j = 0; j < width; ++j) {
				data[row + j] = (int) (0.30 * ((intPixels[j] & 0xff0000) >> 16) + 0.59 * ((intPixels[j] & 0xff00) >> 8)+ 0.11 * (intPixels[j] & 0xff));
			}
		}
		
		for (int i = 0; i < height; ++i) {
			int row = i * width;
			for (int j = 0; j < width; ++j) {
				int index = row + j;
				int err = data[index];
				
				if (data[index] > 127) {
					data[index] = 255;
					err -= 255;
				} else
					data[index] = 0;
				
				if (j < width - 1) {
					data[index + 1] += (7 * err / 16);
					if (i < height - 1) {
						data[index + width - 1] += (3 * err / 16);
						data[index + width] += (5 * err / 16);
						data[index + width + 1] += (err / 16);
					}
				}
			}
		}
		
		int[] bitMasks = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
		int bytesPerRow = (int)Math.ceil((double)width / 8);

		byte[] ditheredBits = new byte[height * bytesPerRow];
	
		for (int i = 0; i < height; ++i) {
			int bitCount = 0;
			int dataIndex = i * bytesPerRow;
			int row = i * width;
			for (int col = 0; col < width; ++col)
			{
				if (data[row + col] != 0x0)
					ditheredBits[dataIndex] += bitMasks[bitCount];
				
				++bitCount;
				
				if (bitCount == 8)
				{
					bitCount = 0;
					++dataIndex;
				}
			}
		}
		
		WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(ditheredBits, ditheredBits.length), image.getWidth(), image.getHeight(), 1, null);
		byte[] paletteBytes = {(byte)0x0, (byte)0xff};
		IndexColorModel cm = new IndexColorModel(1, 2, paletteBytes, paletteBytes, paletteBytes);
		return new BufferedImage(cm, raster, false, null);
	}
	
	/**
	 * Runs ditherRows on its own inclusive row range of sourceImage; dither starts it and joins it
	 * before the bits are wrapped.
	 */
	private class RowWorker extends Thread {

		private int startRow;
		private int endRow;
		
		public RowWorker(int start, int end) {
			startRow = start;
			endRow = end;
		}
		
		public void run() {
			ditherRows(sourceImage, startRow, endRow);
		}
	}
}
