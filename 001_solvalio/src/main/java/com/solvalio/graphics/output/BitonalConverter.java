package com.solvalio.graphics.output;

import java.awt.image.BufferedImage;

public abstract class BitonalConverter {
	private static final int NORMAL = 0;
	
	public abstract BufferedImage convert(BufferedImage bufferedImage);
	
	/**
	 * Creates a new BitonalConverter using the specified algorithm
	 * @param algorithm
	 *            0 for the normal converter, any other value for the dithered
	 *            converter
	 * @return The new converter
	 */
	public static BitonalConverter createConverter(int algorithm){
		// 0 selects the normal converter; any other value, including a negative one, selects the
		// dithered converter.
		if (algorithm == NORMAL){
			return new NormalBitonalConverter();
		} else {
			return new DitheredBitmapConverter();
		}
	}
}
