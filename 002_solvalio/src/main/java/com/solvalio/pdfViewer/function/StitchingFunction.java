/*
 * Evaluates a type 3 function. The clipped input picks an interval by scanning Bounds, is rescaled
 * from that interval onto the interval's Encode pair, and is passed to the matching sub-function.
 * The sub-function's outputs are then clipped to this function's Range. Sub-functions are built by
 * the factory passed in, so each can itself be any supported type.
 */
package com.solvalio.pdfViewer.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * Type 3: the domain is split at the Bounds into intervals, each with its own one-input function;
 * the input is mapped through the interval's Encode pair before that function is called.
 */
class StitchingFunction extends PdfFunction {
	private PdfFunction[] functions;
	private float[] bounds;
	private float[] encode;

	StitchingFunction(PdfDictionary dict, FunctionFactory factory) throws PDFException {
		super(dict);
		PdfArray fns = (PdfArray) dict.get("Functions");
		functions = new PdfFunction[fns.size()];
		for (int i = 0; i < functions.length; i++)
			functions[i] = factory.createFunction(fns.get(i));
		bounds = floats(dict, "Bounds");
		// With no Bounds there is a single interval that covers the whole domain.
		if (bounds == null)
			bounds = new float[0];
		encode = floats(dict, "Encode");
		if (domain == null)
			throw new PDFException("Stitching function without Domain.");
	}

	public float[] evaluate(float[] input) throws PDFException {
		float x = input(input, 0);
		int k = 0;
		// k counts the bounds at or below x. For example, Bounds [0.5] with x 0.5 gives k 1, which
		// is the second interval.
		while (k < bounds.length && x >= bounds[k])
			k++;
		// the last interval includes its upper end; an input at a bound belongs to the interval it starts
		if (k >= functions.length)
			k = functions.length - 1;
		float low = k == 0 ? domain[0] : bounds[k - 1];
		float high = k >= bounds.length ? domain[1] : bounds[k];
		// When the interval has no Encode pair, the input is mapped onto 0..1.
		float e0 = encode != null && 2 * k + 1 < encode.length ? encode[2 * k] : 0f;
		float e1 = encode != null && 2 * k + 1 < encode.length ? encode[2 * k + 1] : 1f;
		// A zero-width interval gives e0. For example, the interval 0.5..1 with Encode [1 0] maps
		// x 0.75 to 0.5.
		float t = high == low ? e0 : e0 + (x - low) * (e1 - e0) / (high - low);
		return output(functions[k].evaluate(new float[] { t }));
	}
}
