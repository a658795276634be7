package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;

import java.awt.Rectangle;

/**
 * Processes an image with 1 channel into an image for scaled display.
 */
public class GrayResampler extends ImageResampler {
	/** Number of channels this class works with */
	private static final int CHANNEL_COUNT = 1;

	public GrayResampler(ImageSource imageData, Rectangle canvasClip, float xScale, float yScale) throws PDFException {
		super(imageData, canvasClip, xScale, yScale);
	}

	/**
	 * Resample horizontally from source[] into a temporary buffer for
	 * vertical sampling.
	 */
	@Override
	protected void resampleHorizontal(int[] source,
			ResampleWeights[] sampleWeights) {
		// tempBuffer is a ring of bufferRows rows, and currentRow picks this row's slot.
		int index = (currentRow % bufferRows) * rowStride;

		for (int x = 0; x < targetRegion.width; ++x) {
			float value = 0.0f;
			for (int sample = 0; sample < sampleWeights[x].indices.length; ++sample) {
				// Indices are absolute source columns; source holds only the region, so
				// sourceRegion.x is subtracted.
				value += (source[(sampleWeights[x].indices[sample] - sourceRegion.x) * CHANNEL_COUNT])
					* sampleWeights[x].factors[sample];
			}

			// Clamp to [0, maxValue] and round half up.
			tempBuffer[index++] = (int)(value > maxValue ? maxValue : value < 0.0f ? 0 : value + 0.5f);
		}
	}

	/**
	 * Resample image data vertically.
	 */
	@Override
	protected void resampleVertical(int y, int[] rgb, int rgbi,
			ResampleWeights weights) {
		for (int x = 0; x < targetRegion.width; ++x) {
			float value = 0.0f;

			for (int sample = 0; sample < weights.indices.length; ++sample) {
				// Uses the same ring slots, so every row a weight refers to must still be held in
				// the ring.
				int ii = (((weights.indices[sample] % bufferRows) * targetRegion.width) + x)
						* CHANNEL_COUNT;

				value += tempBuffer[ii] * weights.factors[sample];
			}

			rgb[rgbi++] = (int)(maxValue < value ? maxValue : 0.0f > value ? 0.0f
					: value);
		}
	}
}
