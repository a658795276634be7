/*
 * Names a blend mode and computes each channel's result by handing the name to BlendModes.blend.
 * forName returns a MultiplyBlendMode for Multiply and a plain instance for any other name,
 * without checking it.
 */
package com.solvalio.pdf.compositing;

import com.solvalio.pdf.graphics.BlendModes;

/**
 * A separable PDF blend mode, by its name ("Multiply", "Screen", ...).
 */
public class BlendMode {
	private String name;

	protected BlendMode(String name) {
		this.name = name;
	}

	/**
	 * The mode of that name; Multiply is a MultiplyBlendMode.
	 */
	public static BlendMode forName(String name) {
		if ("Multiply".equals(name))
			return new MultiplyBlendMode();
		return new BlendMode(name);
	}

	public String getName() {
		return name;
	}

	/**
	 * B(cb, cs): the backdrop channel blended with the source channel, both 0..1.
	 */
	public float blend(float cb, float cs) {
		return BlendModes.blend(name, cb, cs);
	}
}
