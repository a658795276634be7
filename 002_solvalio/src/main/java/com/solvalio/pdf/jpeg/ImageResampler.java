/*
 * Resamples an image source to a target rectangle as it streams. The constructor computes weights
 * for each target column and row, finds which source columns and rows they touch, and restricts
 * the source to that rectangle. Each readLine pulls only the source rows still needed and
 * resamples them horizontally into a ring, then combines ring rows vertically. Target rows are
 * therefore read in order, one call each.
 */
package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;

import java.awt.Rectangle;

/**
 * Scales an image source: the result is the part canvasClip of the image scaled by xScale and
 * yScale. Each source row is first resampled horizontally into a ring of rows, which the
 * vertical pass then combines; a subclass does both passes for its number of channels.
 */
public abstract class ImageResampler implements ImageSource {
	/** The source rows resampled horizontally, bufferRows rows of rowStride ints. */
	protected int[] tempBuffer;
	protected int bufferRows;
	protected int rowStride;
	/** The absolute source row being resampled horizontally. */
	protected int currentRow;
	/** The part of the scaled image produced. */
	protected Rectangle targetRegion;
	/** The part of the source image read. */
	protected Rectangle sourceRegion;
	/** The largest sample value. */
	protected float maxValue;

	private ImageSource source;
	private ResampleWeights[] columnWeights;
	private ResampleWeights[] rowWeights;
	private int[] sourceRow;
	private int rowsRead;
	private int rowsDone;

	public ImageResampler(ImageSource imageData, Rectangle canvasClip, float xScale, float yScale) throws PDFException {
		source = imageData;
		int channels = imageData.getNumComponents();
		// With 8 bits per component this gives 255, the ceiling every resampled value is clamped
		// to.
		maxValue = (1 << imageData.getBitsPerComponent()) - 1;
		targetRegion = new Rectangle(canvasClip);

		int sw = imageData.getWidth();
		int sh = imageData.getHeight();
		columnWeights = new ResampleWeights[targetRegion.width];
		int minX = sw;
		int maxX = 0;
		for (int x = 0; x < targetRegion.width; x++) {
			columnWeights[x] = ResampleWeights.forSample(targetRegion.x + x, xScale, sw);
			// The lowest and highest source column touched by any target column bound the
			// rectangle that the source is asked for.
			for (int i : columnWeights[x].indices) {
				minX = Math.min(minX, i);
				maxX = Math.max(maxX, i);
			}
		}
		rowWeights = new ResampleWeights[targetRegion.height];
		int minY = sh;
		int maxY = 0;
		int span = 1;
		for (int y = 0; y < targetRegion.height; y++) {
			rowWeights[y] = ResampleWeights.forSample(targetRegion.y + y, yScale, sh);
			int[] idx = rowWeights[y].indices;
			// Only the first and last index are read, so each row's indices are taken to be
			// ascending. span is the largest number of source rows that any single target row
			// combines.
			minY = Math.min(minY, idx[0]);
			maxY = Math.max(maxY, idx[idx.length - 1]);
			span = Math.max(span, idx[idx.length - 1] - idx[0] + 1);
		}
		// With no target columns or rows the loops leave min above max, so the region falls back
		// to one column or row at zero.
		if (minX > maxX) {
			minX = 0;
			maxX = 0;
		}
		if (minY > maxY) {
			minY = 0;
			maxY = 0;
		}
		sourceRegion = new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
		// The source delivers only this rectangle, which is why horizontal resampling subtracts
		// sourceRegion.x from each index.
		imageData.setRegion(sourceRegion);

		// Target rows go down the source, so a ring one row taller than the rows of one target
		// row holds every row a weight refers to.
		bufferRows = span + 1;
		rowStride = targetRegion.width * channels;
		tempBuffer = new int[bufferRows * rowStride];
		sourceRow = new int[sourceRegion.width * channels];
		// One row above the region's top, so the first row read in readLine becomes
		// sourceRegion.y.
		currentRow = sourceRegion.y - 1;
	}

	/**
	 * A resampler for the source's number of channels.
	 */
	public static ImageResampler create(ImageSource imageData, Rectangle canvasClip, float xScale, float yScale) throws PDFException {
		if (imageData.getNumComponents() == 1)
			return new GrayResampler(imageData, canvasClip, xScale, yScale);
		if (imageData.getNumComponents() == 4)
			return new RgbaResampler(imageData, canvasClip, xScale, yScale);
		return new ChannelResampler(imageData, canvasClip, xScale, yScale);
	}

	/**
	 * Resamples one source row (holding the columns of sourceRegion) into the ring slot of
	 * currentRow.
	 */
	protected abstract void resampleHorizontal(int[] source, ResampleWeights[] sampleWeights);

	/**
	 * Combines the ring rows the weights name into target row y, from rgb[rgbi] on.
	 */
	protected abstract void resampleVertical(int y, int[] rgb, int rgbi, ResampleWeights weights);

	public void readLine(int[] pixels, int offset) throws PDFException {
		// Must be called at most getHeight times, since rowsDone indexes rowWeights; readLines
		// limits its count to the rows left.
		ResampleWeights weights = rowWeights[rowsDone];
		int lastRow = weights.indices[weights.indices.length - 1];
		// Rows are read only until the last one this target row needs is in the ring. The rowsRead
		// check stops at the region's bottom even when a weight names a row beyond it.
		while (currentRow < lastRow && rowsRead < sourceRegion.height) {
			source.readLine(sourceRow, 0);
			rowsRead++;
			currentRow++;
			resampleHorizontal(sourceRow, columnWeights);
		}
		resampleVertical(rowsDone, pixels, offset, weights);
		rowsDone++;
	}

	public int readLines(int[] pixels, int offset, int maxNumLines) throws PDFException {
		int lines = Math.min(maxNumLines, targetRegion.height - rowsDone);
		for (int i = 0; i < lines; i++) {
			readLine(pixels, offset);
			// Each output row takes rowStride ints (width times channels), so rows sit back to
			// back in pixels.
			offset += rowStride;
		}
		return Math.max(0, lines);
	}

	/**
	 * The region is fixed when the resampler is made; only the same one is accepted.
	 */
	public void setRegion(Rectangle rect) throws PDFException {
		// Only the size is compared, so a rectangle of the same size at another position is
		// accepted and has no effect.
		if (!rect.getSize().equals(targetRegion.getSize()))
			throw new PDFException("A resampled image is read in the region it was made for.");
	}

	public int getNumComponents() {
		return source.getNumComponents();
	}

	public int getBitsPerComponent() {
		return source.getBitsPerComponent();
	}

	public void close() {
		source.close();
	}

	public int getHeight() {
		return targetRegion.height;
	}

	public int getWidth() {
		return targetRegion.width;
	}

	/**
	 * Resampling for any number of channels, each on its own.
	 */
	private static final class ChannelResampler extends ImageResampler {
		private final int channels;

		ChannelResampler(ImageSource imageData, Rectangle canvasClip, float xScale, float yScale) throws PDFException {
			super(imageData, canvasClip, xScale, yScale);
			channels = imageData.getNumComponents();
		}

		protected void resampleHorizontal(int[] source, ResampleWeights[] sampleWeights) {
			// Ring slot of the current source row: with bufferRows 4, source row 10 lands in slot
			// 2 and replaces row 6.
			int index = (currentRow % bufferRows) * rowStride;
			for (int x = 0; x < targetRegion.width; ++x) {
				for (int c = 0; c < channels; c++) {
					float value = 0f;
					for (int s = 0; s < sampleWeights[x].indices.length; ++s)
						value += source[(sampleWeights[x].indices[s] - sourceRegion.x) * channels + c] * sampleWeights[x].factors[s];
					// A sum below zero or above maxValue is clamped. Otherwise adding 0.5 before
					// truncation rounds to the nearest value, so 127.6 becomes 128.
					tempBuffer[index++] = (int) (value > maxValue ? maxValue : value < 0f ? 0 : value + 0.5f);
				}
			}
		}

		protected void resampleVertical(int y, int[] rgb, int rgbi, ResampleWeights weights) {
			for (int x = 0; x < targetRegion.width; ++x) {
				for (int c = 0; c < channels; c++) {
					float value = 0f;
					// The offset ((index % bufferRows) * width + x) * channels + c is the slot
					// times rowStride plus the pixel's channel, the same layout that
					// resampleHorizontal wrote.
					for (int s = 0; s < weights.indices.length; ++s)
						value += tempBuffer[((weights.indices[s] % bufferRows) * targetRegion.width + x) * channels + c] * weights.factors[s];
					rgb[rgbi++] = (int) (maxValue < value ? maxValue : 0f > value ? 0f : value + 0.5f);
				}
			}
		}
	}
}
