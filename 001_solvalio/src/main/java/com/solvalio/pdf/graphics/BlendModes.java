package com.solvalio.pdf.graphics;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * The separable PDF blend modes as Java composites. A mode blends each color channel of the
 * painted source with the backdrop, and the result is laid over the backdrop with the source's
 * opacity.
 */
public class BlendModes {
	private static final String[] MODES = { "Normal", "Compatible", "Multiply", "Screen", "Overlay", "Darken", "Lighten", "ColorDodge",
			"ColorBurn", "HardLight", "SoftLight", "Difference", "Exclusion" };

	private static String strip(String name) {
		return name != null && name.startsWith("/") ? name.substring(1) : name;
	}

	/**
	 * Whether the mode (a PDF name, with or without its slash) can be painted.
	 */
	public static boolean isSupported(String name) {
		String n = strip(name);
		for (int i = 0; i < MODES.length; i++)
			if (MODES[i].equals(n))
				return true;
		return false;
	}

	/**
	 * The composite that paints with the mode at the given opacity; Normal, Compatible and
	 * unsupported modes paint as source over.
	 */
	public static Composite getComposite(String name, float alpha) {
		String n = strip(name);
		if (!isSupported(n) || n.equals("Normal") || n.equals("Compatible"))
			return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		return new BlendComposite(n, alpha);
	}

	/**
	 * B(cb, cs) of the mode, channels 0..1.
	 */
	static float blend(String mode, float cb, float cs) {
		switch (mode) {
		case "Multiply":
			return cb * cs;
		case "Screen":
			return cb + cs - cb * cs;
		case "Overlay":
			return blend("HardLight", cs, cb);
		case "Darken":
			return Math.min(cb, cs);
		case "Lighten":
			return Math.max(cb, cs);
		case "ColorDodge":
			if (cb == 0)
				return 0;
			return cs >= 1 ? 1 : Math.min(1, cb / (1 - cs));
		case "ColorBurn":
			if (cb >= 1)
				return 1;
			return cs <= 0 ? 0 : 1 - Math.min(1, (1 - cb) / cs);
		case "HardLight":
			return cs <= 0.5f ? cb * 2 * cs : blend("Screen", cb, 2 * cs - 1);
		case "SoftLight": {
			if (cs <= 0.5f)
				return cb - (1 - 2 * cs) * cb * (1 - cb);
			float d = cb <= 0.25f ? ((16 * cb - 12) * cb + 4) * cb : (float) Math.sqrt(cb);
			return cb + (2 * cs - 1) * (d - cb);
		}
		case "Difference":
			return Math.abs(cb - cs);
		case "Exclusion":
			return cb + cs - 2 * cb * cs;
		default:
			return cs;
		}
	}

	private static class BlendComposite implements Composite {
		private String mode;
		private float alpha;

		BlendComposite(String mode, float alpha) {
			this.mode = mode;
			this.alpha = alpha;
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
							float as = ((s >>> 24) / 255f) * alpha;
							float ab = (d >>> 24) / 255f;
							float ao = as + ab - as * ab;
							int out = 0;
							if (ao > 0) {
								for (int shift = 0; shift <= 16; shift += 8) {
									float cs = ((s >> shift) & 0xff) / 255f;
									float cb = ((d >> shift) & 0xff) / 255f;
									float co = (1 - as) * ab * cb + (1 - ab) * as * cs + as * ab * blend(mode, cb, cs);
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
}
