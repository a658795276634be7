/*
 * Evaluates a type 0 function. Each input is clipped and mapped through its Domain and Encode
 * pairs to a fractional position in the table. The 2^m surrounding table entries are then blended
 * with multilinear weights. Raw samples are read bit by bit from the decoded stream, and the sums
 * are finally scaled from 0..2^bits-1 onto the Decode pairs, which default to Range.
 */
package com.solvalio.pdfViewer.function;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;

/**
 * Type 0: a table of samples over the domain, read with BitsPerSample bits each (first input
 * varying fastest) and interpolated linearly between the nearest samples.
 */
class SampledFunction extends PdfFunction {
	private int[] size;
	private int bitsPerSample;
	private float[] encode;
	private float[] decode;
	private byte[] samples;
	private int outputs;

	SampledFunction(PDFStream stream) throws PDFException {
		super(stream);
		if (domain == null || range == null)
			throw new PDFException("Sampled function without Domain or Range.");
		float[] sizes = floats(stream, "Size");
		if (sizes == null)
			throw new PDFException("Sampled function without Size.");
		size = new int[sizes.length];
		for (int i = 0; i < size.length; i++)
			size[i] = Math.max(1, (int) sizes[i]);
		bitsPerSample = PdfUtil.toInt(stream.get("BitsPerSample"));
		// Range, which the constructor requires, gives the number of samples stored per table
		// entry.
		outputs = range.length / 2;
		encode = floats(stream, "Encode");
		if (encode == null) {
			// The default Encode maps each domain onto 0..size-1; for example Size [5] gives
			// Encode [0 4].
			encode = new float[2 * size.length];
			for (int i = 0; i < size.length; i++)
				encode[2 * i + 1] = size[i] - 1;
		}
		decode = floats(stream, "Decode");
		if (decode == null)
			decode = range;
		samples = stream.getDecodedData();
	}

	private static float interpolate(float x, float xmin, float xmax, float ymin, float ymax) {
		if (xmax == xmin)
			return ymin;
		return ymin + (x - xmin) * (ymax - ymin) / (xmax - xmin);
	}

	/**
	 * The sample at the given position of the table, 0 past the end of the data.
	 */
	private long sample(long index) {
		// Bits are read most significant first and may cross byte boundaries. For example, with 4
		// bits per sample, index 3 covers bits 12 to 15, which are the low half of byte 1.
		long bit = index * bitsPerSample;
		long value = 0;
		for (int b = 0; b < bitsPerSample; b++, bit++) {
			int byteIndex = (int) (bit >> 3);
			// Bytes past the end of the data read as zero bits instead of failing.
			int v = byteIndex < samples.length ? samples[byteIndex] & 0xff : 0;
			value = (value << 1) | ((v >> (7 - (int) (bit & 7))) & 1);
		}
		return value;
	}

	public float[] evaluate(float[] input) throws PDFException {
		int m = size.length;
		int[] low = new int[m];
		float[] frac = new float[m];
		for (int i = 0; i < m; i++) {
			float x = input(input, i);
			float e = interpolate(x, domain[2 * i], domain[2 * i + 1], encode[2 * i], encode[2 * i + 1]);
			e = clip(e, 0, size[i] - 1);
			// low is kept at most size-2, so low+1 stays inside the table. For example, with size
			// 5 and e 4, low becomes 3 and frac becomes 1. A single-sample dimension uses low 0
			// and frac 0.
			low[i] = Math.min((int) Math.floor(e), Math.max(0, size[i] - 2));
			frac[i] = size[i] == 1 ? 0f : e - low[i];
		}
		// The largest raw sample value; for example 255 for 8 bits.
		double maxValue = Math.pow(2, bitsPerSample) - 1;
		float[] out = new float[outputs];
		// weighted sum over the 2^m corners around the point
		for (int corner = 0; corner < (1 << m); corner++) {
			double weight = 1;
			long index = 0;
			long stride = 1;
			for (int i = 0; i < m; i++) {
				// Bit i of corner chooses the lower or upper neighbour in dimension i. The weight
				// is the product of frac or 1-frac over all dimensions, and index accumulates
				// position times stride.
				int up = (corner >> i) & 1;
				// min keeps a one-sample dimension at position 0 when up is 1; that corner's
				// weight is 0 anyway.
				int pos = Math.min(size[i] - 1, low[i] + up);
				weight *= up == 1 ? frac[i] : 1 - frac[i];
				index += pos * stride;
				stride *= size[i];
			}
			// Corners with zero weight are skipped, so samples that do not contribute are never
			// read.
			if (weight == 0)
				continue;
			for (int j = 0; j < outputs; j++)
				out[j] += (float) (weight * sample(index * outputs + j));
		}
		for (int j = 0; j < outputs; j++)
			out[j] = interpolate(out[j], 0, (float) maxValue, decode[2 * j], decode[2 * j + 1]);
		return output(out);
	}
}
