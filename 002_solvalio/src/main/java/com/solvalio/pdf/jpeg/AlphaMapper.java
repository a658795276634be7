package com.solvalio.pdf.jpeg;

/**
 * Gives the opacity (0..255) of pixels from their sample values, e.g. the colour key of an image
 * mask array.
 */
public interface AlphaMapper {
	/**
	 * Maps the samples from samples[offset] on to opacities from alphas[alphaOffset] on, one for
	 * each entry up to the end of alphas.
	 */
	void map(int[] samples, int offset, int[] alphas, int alphaOffset);
}
