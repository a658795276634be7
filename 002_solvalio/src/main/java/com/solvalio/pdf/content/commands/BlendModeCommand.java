/*
 * Keeps a blend mode name from an ExtGState as a gs parameter; it writes nothing on its own.
 */
package com.solvalio.pdf.content.commands;

/**
 * The blend mode entry (BM) of an ExtGState, by name.
 */
public class BlendModeCommand implements GraphicsStateParameter {
	private String blendMode;

	public BlendModeCommand(String blendMode) {
		this.blendMode = blendMode;
	}
}
