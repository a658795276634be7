/*
 * Turns a function object into something that can be evaluated. An array recurses into each of its
 * elements and wraps the results; a dictionary is dispatched on its FunctionType to the class for
 * that type. Stitching functions receive this factory so that their sub-functions are built by the
 * same rules. Types 0 and 4 must be streams, because their samples or program are read from the
 * stream data.
 */
package com.solvalio.pdfViewer.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

/**
 * Builds PDF functions from their dictionaries or streams: sampled (type 0), exponential (2),
 * stitching (3) and PostScript calculator (4). An array of functions becomes one function whose
 * outputs are the outputs of each in turn.
 */
public class FunctionFactory {

	/**
	 * Arrays may nest, because each element passes through this method again. Anything that is
	 * neither an array nor a dictionary fails with PDFException.
	 */
	public PdfFunction createFunction(PdfObject obj) throws PDFException {
		if (obj instanceof PdfArray) {
			PdfArray array = (PdfArray) obj;
			PdfFunction[] parts = new PdfFunction[array.size()];
			for (int i = 0; i < parts.length; i++)
				parts[i] = createFunction(array.get(i));
			return new FunctionArray(parts);
		}
		if (!(obj instanceof PdfDictionary))
			throw new PDFException("Invalid function: " + obj);
		PdfDictionary dict = (PdfDictionary) obj;
		// -1 matches no case, so a type that cannot be read as an integer ends in the
		// unsupported-type exception.
		int type = PdfUtil.toIntOrDefault(dict.get("FunctionType"), -1);
		switch (type) {
		case 0:
			if (!(dict instanceof PDFStream))
				throw new PDFException("Sampled function is not a stream.");
			return new SampledFunction((PDFStream) dict);
		case 2:
			return new ExponentialFunction(dict);
		case 3:
			// The factory is handed on so that each entry of Functions goes back through
			// createFunction.
			return new StitchingFunction(dict, this);
		case 4:
			if (!(dict instanceof PDFStream))
				throw new PDFException("PostScript function is not a stream.");
			return new PostScriptFunction((PDFStream) dict);
		default:
			throw new PDFException("Unsupported function type: " + type);
		}
	}

	/**
	 * n functions of one output each, evaluated on the same input.
	 */
	private static class FunctionArray extends PdfFunction {
		private PdfFunction[] parts;

		FunctionArray(PdfFunction[] parts) {
			this.parts = parts;
		}

		/**
		 * Each part contributes only its first output, so part i gives out[i]. The array itself
		 * has no Domain or Range; any clipping happens only inside each part.
		 */
		public float[] evaluate(float[] input) throws PDFException {
			float[] out = new float[parts.length];
			for (int i = 0; i < parts.length; i++)
				out[i] = parts[i].evaluate(input)[0];
			return out;
		}
	}
}
