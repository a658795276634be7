/*
 * Turns one CalGray component into an sRGB Color: the component raised to gamma scales the white
 * point into an XYZ value, which CieUtil converts.
 */
package com.solvalio.pdfViewer.color;

import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;

import java.awt.Color;

/**
 * CalGray: one component A, whose luminance is A raised to the gamma, relative to the white point.
 */
public class CalGrayColorSpace extends PdfColorSpace {
	private float[] whitePoint;
	private float[] blackPoint;
	private float gamma = 1f;

	public CalGrayColorSpace(PdfArray whitePointArray, PdfArray blackPointArray, PdfObject gammaObj) {
		whitePoint = CieUtil.toPoint(whitePointArray, CieUtil.D65);
		blackPoint = CieUtil.toPoint(blackPointArray, new float[3]);
		if (gammaObj != null)
			gamma = PdfUtil.toFloat(gammaObj);
	}

	public String getName() {
		return "CalGray";
	}

	public int getNumComponents() {
		return 1;
	}

	public ColorSpaceFamily getFamily() {
		return GrayColorSpace.getInstance();
	}

	public Color toColor(float[] components) {
		// With A = 0.5 and gamma 2.2, l is about 0.218, so XYZ is 0.218 times the white point; the
		// default gamma of 1 keeps A as is.
		float l = (float) Math.pow(component(components, 0), gamma);
		return CieUtil.xyzToColor(new float[] { whitePoint[0] * l, whitePoint[1] * l, whitePoint[2] * l }, whitePoint, blackPoint);
	}
}
