/*
 * Resizes an image source by box averaging. The constructor maps each target column to a run of
 * source columns. Each scaled row maps to a run of source rows, which are read in order and
 * averaged. Only one source row buffer is kept, because the next target row never needs a row
 * before the last one read. setRegion can then crop the scaled image: rows above the crop are
 * scaled and dropped, and each row is scaled across its full width before the region's columns are
 * copied out.
 */
package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;

import java.awt.Rectangle;

/**
 * Resizes the samples of an image source: each target sample is the mean of the source samples
 * its area covers (the nearest one when enlarging), every component on its own.
 */
public class ImageScaler {

	/**
	 * @param source the samples to resize, read from its first row
	 * @param target the size to produce (its x and y are ignored)
	 * @param xRatio target width / source width
	 * @param yRatio target height / source height
	 * @return a source of target.width x target.height pixels, with the source's components and
	 *         bits
	 */
	public static ImageSource scale(ImageSource source, Rectangle target, float xRatio, float yRatio) {
		return new ScaledSource(source, target.width, target.height);
	}

	private static final class ScaledSource implements ImageSource {
		private ImageSource source;
		private int width;
		private int height;
		private int comps;
		private int[] sourceRow;
		private int sourceRowsRead;
		private int rowsRead;
		private int[] columnStart;
		private int[] columnEnd;
		/** The region read: its first column, its width and its height. */
		private int regionX;
		private int regionWidth;
		private int regionHeight;
		private int regionRowsRead;
		private int[] fullRow;

		/**
		 * Both sizes are raised to at least 1, so the divisions below never divide by zero.
		 * Example: shrinking a source width of 5 to 2, column 0 averages source columns 0–1 and
		 * column 1 averages columns 2–4. Enlarging 2 to 5 gives the one-column runs 0, 0, 0, 1, 1.
		 */
		ScaledSource(ImageSource source, int width, int height) {
			this.source = source;
			this.width = Math.max(1, width);
			this.height = Math.max(1, height);
			comps = source.getNumComponents();
			sourceRow = new int[source.getWidth() * comps];
			columnStart = new int[this.width];
			columnEnd = new int[this.width];
			int sw = source.getWidth();
			for (int x = 0; x < this.width; x++) {
				columnStart[x] = Math.min(sw - 1, (int) ((long) x * sw / this.width));
				// The max keeps every run at least one column wide; without it, enlarging would
				// give empty runs and divide by zero when averaging.
				columnEnd[x] = Math.max(columnStart[x] + 1, Math.min(sw, (int) ((long) (x + 1) * sw / this.width)));
			}
			regionWidth = this.width;
			regionHeight = this.height;
			fullRow = new int[this.width * comps];
		}

		public void readLine(int[] pixels, int offset) throws PDFException {
			readScaledLine(fullRow, 0);
			// The row is scaled across its whole width, then only the region's columns, starting
			// at regionX, are copied to the caller.
			System.arraycopy(fullRow, regionX * comps, pixels, offset, regionWidth * comps);
			regionRowsRead++;
		}

		private void readScaledLine(int[] pixels, int offset) throws PDFException {
			int sh = source.getHeight();
			int y0 = Math.min(sh - 1, (int) ((long) rowsRead * sh / height));
			int y1 = Math.max(y0 + 1, Math.min(sh, (int) ((long) (rowsRead + 1) * sh / height)));
			long[] sums = new long[width * comps];

			// Rows are read once, in order; a row shared by two target rows (enlarging) is kept.
			int rows = 0;
			for (int y = y0; y < y1; y++) {
				// sourceRow keeps the last row read. When y was already read (enlarging, where y
				// equals sourceRowsRead - 1), nothing is read and the kept row is summed again.
				while (sourceRowsRead <= y) {
					source.readLine(sourceRow, 0);
					sourceRowsRead++;
				}
				for (int x = 0; x < width; x++)
					for (int sx = columnStart[x]; sx < columnEnd[x]; sx++)
						for (int c = 0; c < comps; c++)
							sums[x * comps + c] += sourceRow[sx * comps + c];
				rows++;
			}
			for (int x = 0; x < width; x++) {
				// n is the number of samples summed for this column. Adding n/2 before dividing
				// rounds to the nearest value: a sum of 7 over n = 2 gives (7 + 1) / 2 = 4.
				int n = rows * (columnEnd[x] - columnStart[x]);
				for (int c = 0; c < comps; c++)
					pixels[offset + x * comps + c] = (int) ((sums[x * comps + c] + n / 2) / n);
			}
			rowsRead++;
		}

		public int readLines(int[] pixels, int offset, int maxNumLines) throws PDFException {
			// The count stops at the region's bottom, so fewer rows than asked come back at its
			// end.
			int lines = Math.min(maxNumLines, regionHeight - regionRowsRead);
			for (int i = 0; i < lines; i++) {
				readLine(pixels, offset);
				offset += regionWidth * comps;
			}
			return lines;
		}

		/**
		 * Narrows the resized image to a region of it; the rows above are resized and dropped.
		 */
		public void setRegion(Rectangle rect) throws PDFException {
			// Clipping to the scaled image keeps the region inside it. An empty intersection has a
			// negative size, hence the max(0) below. Rows are only produced forward, so the rows
			// above the region are skipped here, before any region row is read.
			Rectangle r = rect.intersection(new Rectangle(width, height));
			while (rowsRead < r.y)
				readScaledLine(fullRow, 0);
			regionX = r.x;
			regionWidth = Math.max(0, r.width);
			regionHeight = Math.max(0, r.height);
			regionRowsRead = 0;
		}

		public int getNumComponents() {
			return comps;
		}

		public int getBitsPerComponent() {
			return source.getBitsPerComponent();
		}

		public void close() {
			source.close();
		}

		public int getHeight() {
			return regionHeight;
		}

		public int getWidth() {
			return regionWidth;
		}
	}
}
