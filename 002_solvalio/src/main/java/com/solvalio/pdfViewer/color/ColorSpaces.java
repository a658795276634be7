/*
 * Gives the space assumed when none is specified: the shared DeviceRGB singleton.
 */
package com.solvalio.pdfViewer.color;

/**
 * The shared color space instances.
 */
public class ColorSpaces {

	/**
	 * The space used where none is given: DeviceRGB.
	 */
	public static PdfColorSpace getDefault() {
		return RgbColorSpace.getInstance();
	}
}
