/*
 * Abstract image ditherer with a factory; any type other than 0 yields Floyd–Steinberg error
 * diffusion.
 */
package com.solvalio.dither;

import java.awt.image.BufferedImage;

public abstract class Dither {

	public abstract BufferedImage dither(BufferedImage image);
	
	public static Dither create(int ditherType) {
		// type 0 selects plain thresholding
		if (ditherType == 0)
			return new ThresholdDitherer();
		
		return new FloydSteinbergDitherer();
	}
}
