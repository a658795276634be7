/*
 * Evaluates a type 2 function. The first input is clipped to the domain and raised to N, and the
 * result blends each output from C0 towards C1. The outputs are then clipped to the range.
 */
package com.solvalio.pdfViewer.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * Type 2: out[j] = C0[j] + x^N * (C1[j] - C0[j]).
 */
class ExponentialFunction extends PdfFunction {
	private float[] c0 = { 0f };
	private float[] c1 = { 1f };
	private float n;

	ExponentialFunction(PdfDictionary dict) throws PDFException {
		super(dict);
		if (floats(dict, "C0") != null)
			c0 = floats(dict, "C0");
		if (floats(dict, "C1") != null)
			c1 = floats(dict, "C1");
		n = PdfUtil.toFloat(dict.get("N"));
	}

	public float[] evaluate(float[] input) throws PDFException {
		float x = input(input, 0);
		double xn = Math.pow(x, n);
		// There are as many outputs as the shorter of C0 and C1 has entries. With the defaults {0}
		// and {1} there is one output equal to x^N; for example x 0.5 and N 2 give 0.25.
		float[] out = new float[Math.min(c0.length, c1.length)];
		for (int j = 0; j < out.length; j++)
			out[j] = (float) (c0[j] + xn * (c1[j] - c0[j]));
		return output(out);
	}
}
