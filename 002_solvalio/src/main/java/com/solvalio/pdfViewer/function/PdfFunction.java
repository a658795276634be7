/*
 * Holds the Domain and Range that every function kind shares, plus the helpers that subclasses
 * call around their own arithmetic. input fetches one input and clips it; output clips the result
 * in place. Subclasses read their dictionary entries with floats and implement evaluate.
 */
package com.solvalio.pdfViewer.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;

/**
 * A PDF function: maps m input values to n output values. Inputs are clipped to the Domain and,
 * where a Range is given, outputs to the Range.
 */
public abstract class PdfFunction {
	protected float[] domain;
	protected float[] range;

	protected PdfFunction() {
	}

	protected PdfFunction(PdfDictionary dict) throws PDFException {
		// Either array stays null when the dictionary lacks the key, and input and output then
		// skip clipping.
		domain = floats(dict, "Domain");
		range = floats(dict, "Range");
	}

	public abstract float[] evaluate(float[] input) throws PDFException;

	static float[] floats(PdfDictionary dict, String key) throws PDFException {
		Object obj = dict.get(key);
		// Returns null instead of throwing when the key is absent or not an array, so callers can
		// test for a missing entry.
		return obj instanceof PdfArray ? PdfUtil.toFloatArray((PdfArray) obj) : null;
	}

	static float clip(float v, float min, float max) {
		return v < min ? min : (v > max ? max : v);
	}

	/**
	 * Input i clipped to the domain.
	 */
	protected float input(float[] input, int i) {
		// A missing input reads as 0, and an input with no Domain pair is left unclipped. For
		// example, with Domain [0 1] an input of 1.5 gives 1.
		float v = i < input.length ? input[i] : 0f;
		if (domain != null && 2 * i + 1 < domain.length)
			v = clip(v, domain[2 * i], domain[2 * i + 1]);
		return v;
	}

	/**
	 * Clips the outputs to the range, when there is one.
	 */
	protected float[] output(float[] out) {
		if (range != null) {
			// Only outputs that have a Range pair are clipped; any extra outputs pass through. out
			// is changed and returned, not copied.
			for (int j = 0; j < out.length && 2 * j + 1 < range.length; j++)
				out[j] = clip(out[j], range[2 * j], range[2 * j + 1]);
		}
		return out;
	}
}
