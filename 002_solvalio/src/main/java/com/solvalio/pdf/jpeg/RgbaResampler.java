/*
 * Scales four-channel pixel data in two passes. resampleHorizontal weights source columns of one
 * row into a slot of the ring buffer tempBuffer, and resampleVertical then blends the buffered
 * rows for each output pixel. Channels are interleaved four ints per pixel, and every result is
 * clamped to 0..maxValue.
 */
package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;

import java.awt.Rectangle;

/**
 * Processes an image with 4 channels into an image for scaled display.
 */
public class RgbaResampler extends ImageResampler {
	/** Number of channels this class works with */
	private static final int CHANNEL_COUNT = 4;

	public RgbaResampler(ImageSource imageData, Rectangle canvasClip, float xScale, float yScale) throws PDFException {
		super(imageData, canvasClip, xScale, yScale);
	}

	@Override
	protected void resampleHorizontal(int[] source, ResampleWeights[] sampleWeights) {
		// Row slots are reused in a ring: with bufferRows 3, row 7 writes slot 1 and overwrites
		// row 4.
		int index = (currentRow % bufferRows) * rowStride;

		for (int x = 0; x < targetRegion.width; ++x) {
			float red = 0.0F;
			float green = 0.0F;
			float blue = 0.0F;
			float alpha = 0.0F;
			for (int sample = 0; sample < sampleWeights[x].indices.length; ++sample) {
				// Weight indices are absolute source columns, so subtracting sourceRegion.x makes
				// them row-relative; index 12 with sourceRegion.x 10 reads source[8..11].
				int ii = (sampleWeights[x].indices[sample] - sourceRegion.x) * CHANNEL_COUNT;
				red += (source[ii + 0]) * sampleWeights[x].factors[sample];
				green += (source[ii + 1]) * sampleWeights[x].factors[sample];
				blue += (source[ii + 2]) * sampleWeights[x].factors[sample];
				alpha += (source[ii + 3]) * sampleWeights[x].factors[sample];
			}

			// Clamps to 0..maxValue, and the added 0.5 makes the int cast round to nearest.
			tempBuffer[index++] = (int)(red > maxValue ? maxValue : red < 0 ? 0 : red + 0.5f);
			tempBuffer[index++] = (int)(green > maxValue ? maxValue : green < 0 ? 0 : green + 0.5f);
			tempBuffer[index++] = (int)(blue > maxValue ? maxValue : blue < 0 ? 0 : blue + 0.5f);
			tempBuffer[index++] = (int)(alpha > maxValue ? maxValue : alpha < 0 ? 0 : alpha + 0.5f);
		}
	}

	/**
	 * Resample image data vertically.
	 */
	@Override
	protected void resampleVertical(int y, int[] rgb, int rgbi, ResampleWeights weights) {
		for (int x = 0; x < targetRegion.width; ++x) {
			float red = 0.0F;
			float green = 0.0F;
			float blue = 0.0F;
			float alpha = 0.0F;

			for (int sample = 0; sample < weights.indices.length; ++sample) {
				// The modulo finds the ring slot written by resampleHorizontal, so every weighted
				// row must still be buffered.
				int ii = (((weights.indices[sample] % bufferRows) * targetRegion.width) + x) * CHANNEL_COUNT;
				red += tempBuffer[ii + 0] * weights.factors[sample];
				green += tempBuffer[ii + 1] * weights.factors[sample];
				blue += tempBuffer[ii + 2] * weights.factors[sample];
				alpha += tempBuffer[ii + 3] * weights.factors[sample];
			}

			rgb[rgbi++] = (int)(maxValue < red ? maxValue : 0.0f > red ? 0.0f : red + 0.5f);
			rgb[rgbi++] = (int)(maxValue < green ? maxValue : 0.0f > green ? 0.0f : green + 0.5f);
			rgb[rgbi++] = (int)(maxValue < blue ? maxValue : 0.0f > blue ? 0.0f : blue + 0.5f);
			rgb[rgbi++] = (int)(maxValue < alpha ? maxValue : 0.0f > alpha ? 0.0f : alpha + 0.5f);
		}
	}
}
