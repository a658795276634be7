/*
 * A Java 2D composite that blends every pixel itself. compose reads source and backdrop pixels as
 * ARGB through their colour models and asks the BlendMode for each channel. It writes the result
 * back through the destination colour model. The constructor's opacity scales the source alpha.
 */
package com.solvalio.pdf.compositing;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Paints with a blend mode at an opacity: each colour channel of the source is blended with the
 * backdrop, and the result is laid over the backdrop with the source's opacity.
 */
public class BlendComposite implements Composite {
	private BlendMode mode;
	private float alpha;

	public BlendComposite(BlendMode mode, float alpha) {
		this.mode = mode;
		this.alpha = alpha;
	}

	public BlendMode getBlendMode() {
		return mode;
	}

	public CompositeContext createContext(final ColorModel srcColorModel, final ColorModel dstColorModel, RenderingHints hints) {
		return new CompositeContext() {
			public void dispose() {
			}

			public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
				int w = Math.min(src.getWidth(), dstIn.getWidth());
				int h = Math.min(src.getHeight(), dstIn.getHeight());
				Object sp = null, dp = null;
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						sp = src.getDataElements(src.getMinX() + x, src.getMinY() + y, sp);
						dp = dstIn.getDataElements(dstIn.getMinX() + x, dstIn.getMinY() + y, dp);
						int s = srcColorModel.getRGB(sp);
						int d = dstColorModel.getRGB(dp);
						// Example: a source pixel alpha of 0.8 at opacity 0.5 gives 0.4.
						float as = ((s >>> 24) / 255f) * alpha;
						float ab = (d >>> 24) / 255f;
						// The union of the two alphas: a source of 0.4 over an opaque backdrop
						// gives 1, and over an empty one gives 0.4.
						float ao = as + ab - as * ab;
						int out = 0;
						// Where both alphas are zero, the output is 0, which is transparent black.
						if (ao > 0) {
							// Shifts 0, 8 and 16 cover blue, green and red.
							for (int shift = 0; shift <= 16; shift += 8) {
								float cs = ((s >> shift) & 0xff) / 255f;
								float cb = ((d >> shift) & 0xff) / 255f;
								// A premultiplied result. Over an opaque backdrop this reduces to
								// (1-as)cb + as·B(cb,cs); dividing by ao gives the straight
								// colour.
								float co = (1 - as) * ab * cb + (1 - ab) * as * cs + as * ab * mode.blend(cb, cs);
								out |= Math.round(Math.max(0, Math.min(1, co / ao)) * 255) << shift;
							}
							out |= Math.round(ao * 255) << 24;
						}
						dstOut.setDataElements(dstOut.getMinX() + x, dstOut.getMinY() + y, dstColorModel.getDataElements(out, null));
					}
				}
			}
		};
	}
}
