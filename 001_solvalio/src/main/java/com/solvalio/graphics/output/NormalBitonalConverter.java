/*
 * Hands each whole image to a new ThresholdDitherer and returns its result; nothing is kept
 * between calls.
 */
package com.solvalio.graphics.output;

import com.solvalio.dither.ThresholdDitherer;

import java.awt.image.BufferedImage;

/**
 * Converts an image to black and white without dithering: pixels lighter than middle gray become
 * white, the others black.
 */
public class NormalBitonalConverter extends BitonalConverter {

	public BufferedImage convert(BufferedImage bufferedImage) {
		return new ThresholdDitherer().dither(bufferedImage);
	}
}
