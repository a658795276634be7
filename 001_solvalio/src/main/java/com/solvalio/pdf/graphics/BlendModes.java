/*
 * Maps PDF blend mode names to Java2D composites and gives the per-channel blend function B(cb,
 * cs). getComposite accepts names with or without the slash, uses source-over for Normal,
 * Compatible and any unknown name, and otherwise builds a BlendComposite.
 */
package com.solvalio.pdf.graphics;

import com.solvalio.pdf.compositing.BlendComposite;
import com.solvalio.pdf.compositing.BlendMode;

import java.awt.AlphaComposite;
import java.awt.Composite;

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
		// A null name is not supported, so it gets source-over before equals is ever called on it.
		if (!isSupported(n) || n.equals("Normal") || n.equals("Compatible"))
			return AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		return new BlendComposite(BlendMode.forName(n), alpha);
	}

	/**
	 * B(cb, cs) of the mode, channels 0..1.
	 */
	public static float blend(String mode, float cb, float cs) {
		// Mode names are matched exactly, with no slash stripped; any other name returns cs, as
		// Normal does.
		switch (mode) {
		case "Multiply":
			return cb * cs;
		case "Screen":
			return cb + cs - cb * cs;
		case "Overlay":
			// Overlay is HardLight with the arguments swapped: cb 0.25, cs 0.8 gives 0.8 × 2 ×
			// 0.25 = 0.4.
			return blend("HardLight", cs, cb);
		case "Darken":
			return Math.min(cb, cs);
		case "Lighten":
			return Math.max(cb, cs);
		case "ColorDodge":
			if (cb == 0)
				return 0;
			// cb 0.5, cs 0.75 gives 0.5 / 0.25 = 2, capped at 1.
			return cs >= 1 ? 1 : Math.min(1, cb / (1 - cs));
		case "ColorBurn":
			if (cb >= 1)
				return 1;
			return cs <= 0 ? 0 : 1 - Math.min(1, (1 - cb) / cs);
		case "HardLight":
			// Above one half, cs is rescaled to 2cs − 1 and screened: cb 0.5, cs 0.75 gives
			// screen(0.5, 0.5) = 0.75.
			return cs <= 0.5f ? cb * 2 * cs : blend("Screen", cb, 2 * cs - 1);
		case "SoftLight": {
			if (cs <= 0.5f)
				return cb - (1 - 2 * cs) * cb * (1 - cb);
			// d uses a cubic for backdrops up to 0.25 and the square root above; at cb 0.25 both
			// give 0.5, so the curve is continuous.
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
}
