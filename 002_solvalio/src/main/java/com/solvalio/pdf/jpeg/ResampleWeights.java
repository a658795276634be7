/*
 * Holds the taps of one output sample of a separable resampler and computes them for one axis.
 * forSample uses area weights when shrinking and linear interpolation otherwise.
 */
package com.solvalio.pdf.jpeg;

/**
 * The source samples one target sample is made of: their absolute indexes (columns or rows) and
 * their weights, which add up to 1.
 */
public class ResampleWeights {
	public final int[] indices;
	public final float[] factors;

	public ResampleWeights(int[] indices, float[] factors) {
		this.indices = indices;
		this.factors = factors;
	}

	/**
	 * The weights of target sample t of an axis of sourceSize samples scaled by scale: the
	 * source samples its area covers, by the part covered, when shrinking; the two nearest,
	 * linearly, when enlarging.
	 */
	static ResampleWeights forSample(int t, float scale, int sourceSize) {
		if (scale < 1f) {
			// Example, shrinking with scale 0.4 and t = 1: the area runs from 2.5 to 5.0 in the
			// source, so samples 2, 3 and 4 are covered 0.5, 1 and 1, normalised to 0.2, 0.4 and
			// 0.4. A target past the source's end is clamped to the last sample, and the resulting
			// zero total falls back to equal weights.
			double start = t / (double) scale;
			double end = (t + 1) / (double) scale;
			int first = (int) Math.floor(start);
			int last = Math.min(sourceSize - 1, (int) Math.ceil(end) - 1);
			first = Math.max(0, Math.min(first, sourceSize - 1));
			if (last < first)
				last = first;
			int n = last - first + 1;
			int[] idx = new int[n];
			float[] f = new float[n];
			double total = 0;
			for (int i = 0; i < n; i++) {
				int s = first + i;
				double cover = Math.min(end, s + 1) - Math.max(start, s);
				idx[i] = s;
				f[i] = (float) Math.max(0, cover);
				total += f[i];
			}
			for (int i = 0; i < n; i++)
				f[i] = total > 0 ? (float) (f[i] / total) : 1f / n;
			return new ResampleWeights(idx, f);
		}
		// Sample centres are matched. With scale 2, t = 1 maps to 0.25, giving weight 0.75 to
		// sample 0 and 0.25 to sample 1, while t = 0 maps to -0.25 and clamps to sample 0 alone.
		// Scale 1 gives frac 0 and a single sample, a plain copy.
		double center = (t + 0.5) / scale - 0.5;
		int i0 = (int) Math.floor(center);
		float frac = (float) (center - i0);
		int a = Math.max(0, Math.min(sourceSize - 1, i0));
		int b = Math.max(0, Math.min(sourceSize - 1, i0 + 1));
		if (a == b || frac <= 0f)
			return new ResampleWeights(new int[] { a }, new float[] { 1f });
		return new ResampleWeights(new int[] { a, b }, new float[] { 1f - frac, frac });
	}
}
