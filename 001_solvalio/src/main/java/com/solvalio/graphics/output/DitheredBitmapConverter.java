package com.solvalio.graphics.output;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * This type is responsible of converting a colored form image to a black and
 * white.
 */
public class DitheredBitmapConverter extends BitonalConverter {
	/**
	 * Most significant bit first, so pixel 0 lands in the high bit as a one-bit packed raster
	 * expects.
	 */
	private static final int[] BIT_MASKS = new int[] { 0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1 };
	private int bytesPerRow;
	private byte[] bitmap;
	private BufferedImage source;

	public BufferedImage convert(BufferedImage bi) {		
		int w = bi.getWidth();
		int h = bi.getHeight();
		
		// Images narrower or shorter than 2 pixels are returned unchanged, because the row
		// diffusion reads index 1 and the next row.
		if (h < 2 || w < 2){
			return bi;
		}
		
		// Rows are padded to whole bytes. For example, a width of 10 uses 2 bytes with 6 unused
		// bits.
		bytesPerRow = (int) Math.ceil(w / 8.0);
		bitmap = new byte[h * bytesPerRow];
		// These fields are shared by all threads of one conversion, so a single instance must not
		// run two conversions at once.
		source = bi;

		int cpuCount = Runtime.getRuntime().availableProcessors();
		
		if (cpuCount > 1 && h > 10){
			// First row of the next block and rows per CPU
			int curCPU = 0;
			// For example, with a height of 100 and 4 processors, the threads take rows 0-24,
			// 25-49 and 50-74, and this thread takes 75-99 plus any remainder rows.
			int rowsPerCPU = bi.getHeight() / cpuCount;
			
			// Dither all but the last block of rows on separate threads
			DitherRowThread[] ditherThreads = new DitherRowThread[cpuCount - 1];
			
			for (int x = 0; x < cpuCount - 1; x++){ 
				ditherThreads[x] = new DitherRowThread(this, curCPU, curCPU + rowsPerCPU - 1);
				ditherThreads[x].start();
				curCPU += rowsPerCPU;
			}
	
			ditherRows(bi, curCPU, bi.getHeight() - 1);
			
			try {
				// Joining ensures every thread's writes to bitmap are visible before the raster is
				// built.
				for (int x = 0; x < ditherThreads.length; x++){
					ditherThreads[x].join();
				}
			} catch (InterruptedException e) {
				// Wait for every thread to finish writing to bitmap, then keep the interrupt status.
				for (int x = 0; x < ditherThreads.length; x++){
					while (ditherThreads[x].isAlive()){
						try {
							ditherThreads[x].join();
						} catch (InterruptedException ignored) {
						}
					}
				}
				Thread.currentThread().interrupt();
			}
		} else {
			ditherRows(bi, 0, bi.getHeight() - 1);
		}
		
	    WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(bitmap, bitmap.length), bi.getWidth(), bi.getHeight(), 1, null);
	    byte[] colors = new byte[] { 0, (byte) 0xFF };
	    // Index 0 is black and index 1 is white, matching set bits for pixels that end up at 255.
	    IndexColorModel colorModel = new IndexColorModel(1, 2, colors, colors, colors);
	    return new BufferedImage(colorModel, raster, false, null);
	}

	/**
	 * Dithers the rows row1 through row2 (inclusive) of the image into the
	 * bitmap.
	 * 
	 * @param bi
	 *            Image to read the rows from
	 * @param row1
	 *            First row
	 * @param row2
	 *            Last row
	 */
	public void ditherRows(BufferedImage bi, int row1, int row2) {
		// Buffers for holding single rows of data
		int[] rgbmap = new int[bi.getWidth()];
		int[] curRow = new int[bi.getWidth()];
		int[] nextRow = new int[bi.getWidth()];
		
		// The row above is loaded and diffused only to carry its error into row1. It is not packed
		// here, because it belongs to the previous block.
		if (row1 > 0){
			// Load first two rows
			loadGrayRow(curRow, row1 - 1, source, rgbmap);
			loadGrayRow(nextRow, row1, source, rgbmap);
			diffuseRowPair(curRow, nextRow);
			
			// Swap first two rows
			int[] temp = curRow;
			curRow = nextRow;
			nextRow = temp;
		} else {
			loadGrayRow(curRow, row1, bi, rgbmap);
		}
		
		for (int row = row1 + 1; row <= row2; row++) {
			// Load the next row of data
			loadGrayRow(nextRow, row, bi, rgbmap);
			
			// Diffuse the error into the current and next row
			diffuseRowPair(curRow, nextRow);
			
			// Pack bit data
			packRowBits(curRow, bitmap, row - 1, bytesPerRow);
			
			// Swap buffers
			int[] temp = curRow;
			curRow = nextRow;
			nextRow = temp;
		}

		// Process last row
		diffuseRowError(curRow);
		packRowBits(curRow, bitmap, row2, bytesPerRow);

	}
	
	/**
	 * Converts the passed image to two colors using error diffusion, working
	 * through the image one row at a time on the current thread.
	 * 
	 * @param bi
	 *            Image to convert
	 * @return The two-color image
	 */
	public BufferedImage ditherSequential(BufferedImage bi) {
		int w = bi.getWidth();
		int h = bi.getHeight();
				
		// Buffers for holding single rows of data
		int[] rgbmap = new int[w];
		int[] curRow = new int[w];
		int[] nextRow = new int[w];
		
		// Calculate the number of bytes required to store on line of image
		int bytesPerRow = (int) Math.ceil(w / 8.0);
		
		// Contains the bitonal data
		byte[] bitmap = new byte[h * bytesPerRow];
				
		loadGrayRow(curRow, 0, bi, rgbmap);
		
		for (int row = 1; row < h; row++) {
			// Load the next row of data
			loadGrayRow(nextRow, row, bi, rgbmap);
			
			// Diffuse the error into the current and next row
			diffuseRowPair(curRow, nextRow);
			
			// Pack bit data
			packRowBits(curRow, bitmap, row - 1, bytesPerRow);
			
			// Swap buffers
			int[] temp = curRow;
			curRow = nextRow;
			nextRow = temp;
		}

		// Process last row
		diffuseRowError(curRow);
		packRowBits(curRow, bitmap, h - 1, bytesPerRow);

		WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(bitmap, bitmap.length), bi.getWidth(), bi.getHeight(), 1, null);
	    byte[] colors = new byte[] { 0, (byte) 0xFF };
	    IndexColorModel colorModel = new IndexColorModel(1, 2, colors, colors, colors);
	    return new BufferedImage(colorModel, raster, false, null);
	}
	
	/**
	 * dest must start zeroed and each row must be packed only once, because bits are added rather
	 * than or-ed in.
	 */
	private void packRowBits(int[] source, byte[] dest, int rowIndex, int bytesPerRow){
		int bitPos = 0;
		int writeIndex = rowIndex * bytesPerRow;
		
		for (int x = 0; x < source.length; x++){
			if (source[x] != 0){
				dest[writeIndex] += BIT_MASKS[bitPos];
			}
			
			if (++bitPos == 8){
				bitPos = 0;
				writeIndex++;
			}
		}
	}
	
	/**
	 * Load a row of image data and return the gray-scale value of each pixel
	 * 
	 * @param buf
	 *            The buffer that receives the gray-scale values
	 * @param y
	 *            The row to load
	 * @param bi
	 *            The image to read from
	 * @param rgbMap
	 *            A buffer that can be used to store RGB values (can only be
	 *            reused)
	 */
	private void loadGrayRow(int[] buf, int y, BufferedImage bi, int[] rgbMap) {
		int w = bi.getWidth();
		
		bi.getRGB(0, y, w, 1, rgbMap, 0, 0);
		
		// Calculate the gray scale value for each pixel
		for (int x = 0; x < w; x++) {
			// Luminance weights 0.3, 0.59 and 0.11, so pure red becomes 76. Alpha is ignored.
			buf[x] = (int) (0.3 * ((rgbMap[x] & 0xFF0000) >> 16) + 0.59 * ((rgbMap[x] & 0xFF00) >> 8) + 0.11 * (rgbMap[x] & 0xFF));
		}
	}
	
	
	private void diffuseRowError(int[] row){
		for (int x = 0; x < row.length - 1; x++){
			int quantError = row[x] > 127? row[x] - 255 : row[x];
			
			row[x] = row[x] > 127? 255 : 0;
			// Integer division truncates toward zero. For example, gray 200 gives an error of -55,
			// and -55 * 7 / 16 is -24.
			row[x + 1] += quantError * 7 / 16;
		}
	}
	private void diffuseRowPair(int[] curRow, int[] nextRow){
		int quantError;
		
		// Process first pixel
		quantError = curRow[0] > 127 ? curRow[0] - 255 : curRow[0];
		
		curRow[0] = curRow[0] > 127? 255 : 0;
		curRow[1] += quantError * 3 / 16;
		nextRow[0] += quantError * 3 / 16;
		nextRow[0] += quantError * 5 / 16;
		nextRow[1] += quantError * 1 / 16;

		// Process most pixels
		for (int x = 1; x < curRow.length - 1; x++){
			quantError = curRow[x] > 127 ? curRow[x] - 255 : curRow[x];
			
			curRow[x] = curRow[x] > 127? 255 : 0;
			curRow[x + 1] += quantError * 7 / 16;
			nextRow[x - 1] += quantError * 3 / 16;
			nextRow[x] += quantError * 5 / 16;
			nextRow[x + 1] += quantError * 1 / 16;
		}
		
		// The last pixel has no right neighbour, so its error goes only downward.
		int x = curRow.length - 1;
		quantError = curRow[x] > 127 ? curRow[x] - 255 : curRow[x];
		
		curRow[x] = curRow[x] > 127? 255 : 0;
		nextRow[x - 1] += quantError * 3 / 16;
		nextRow[x] += quantError * 5 / 16;
	}
	/**
	 * Converts the passed image to two colors by loading the gray-scale values
	 * of the whole image into memory and applying Floyd-Steinberg error
	 * diffusion to it.
	 * 
	 * @param bi
	 *            Image to convert
	 * @return The two-color image
	 */
	public BufferedImage ditherGrayscale(BufferedImage bi) {
		int w = bi.getWidth();
		int h = bi.getHeight();
		
		// creates image map and converts to gray scale
		int[] img = new int[w * h];

		// Load the image data
		int[] rowRGB = new int[w];
		
		for (int y = 0; y < h; y++){
			bi.getRGB(0,y, bi.getWidth(), 1, rowRGB, 0, 0);
			int yOffset = y * w;
			
			for (int x = 0; x < w; x++){
				img[yOffset + x] = (int) (0.3 * ((rowRGB[x] & 0xFF0000) >> 16) + 0.59 * ((rowRGB[x] & 0xFF00) >> 8) + 0.11 * (rowRGB[x] & 0xFF));
			}
		}

		// Apply the Floyd-Steinberg algorithm
		for (int y = 0; y < h; y++) {
			int yOffset = y * w;
			
			for (int x = 0; x < w; x++) {
				int i = yOffset + x;
				
				int quantError = img[i];
				
				if (img[i] > 127) {
					img[i] = 255;
					quantError -= 255;
				} else {
					img[i] = 0;
				}

				// Pixels in the last column pass no error on, and those in the bottom row pass
				// error only to the right.
				if (x < w - 1){
					img[i + 1] += quantError * 7 / 16;
				
					if (y < h - 1){
						img[i + w - 1] += quantError * 3 / 16;
						img[i + w] += quantError * 5 / 16;
						img[i + w + 1] += quantError * 1 / 16;
					}
				}
			}
		}

		// Bit mask used to determine when a pixel is on and off
		int[] mask = { 0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1 };
		
		// Calculate the number of bytes required to store on line of image
		final int bytesPerRow = (int) Math.ceil(w / 8.0);
		
		// Contains the bitonal data
		byte[] bits = new byte[h * bytesPerRow];

		for (int y = 0; y < h; y++) {
			// Start writing pixel data at the beginning of the first bit mask
			int z = 0;
			
			// Keep track of the index in the bits array which is currently being
			// updated
			int idx = y * bytesPerRow;
			
			int yOffset = y * w;
			
			for (int x = 0; x < w; x++) {
				if (img[yOffset + x] != 0) {
					bits[idx] += mask[z];
				}
				
				if (++z == 8){
					z = 0;
					idx++;
				}
			}
		}
		
	    WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(bits, bits.length), bi.getWidth(), bi.getHeight(), 1, null);
	    byte[] colors = new byte[] { 0, (byte) 0xFF };
	    IndexColorModel colorModel = new IndexColorModel(1, 2, colors, colors, colors);
	    return new BufferedImage(colorModel, raster, false, null);
	}

	/**
	 * Reads owner.source, which convert sets before the thread is started.
	 */
	private static class DitherRowThread extends Thread {
		private int startRow;
		private int endRow;
		
		final DitheredBitmapConverter owner;
		
		public DitherRowThread(DitheredBitmapConverter _owner, int _startRow, int _endRow){
			owner = _owner;
			startRow = _startRow;
			endRow = _endRow;
		}
		
		public void run(){
			owner.ditherRows(owner.source, startRow, endRow);
		}
	}
}
