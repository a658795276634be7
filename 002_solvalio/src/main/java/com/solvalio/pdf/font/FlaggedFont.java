/*
 * Copies an existing AWT font through Font's copy constructor and adds four public, mutable flags.
 * The constructor sets them, and the font factory reads them when it writes the descriptor's
 * symbolic, fixed pitch, serif and script bits.
 */
package com.solvalio.pdf.font;

import java.awt.Font;

/**
 * An AWT font that carries the font descriptor flags the font factory writes for it (PDF's
 * symbolic, fixed pitch, serif and script bits), which an AWT font cannot tell by itself.
 */
public class FlaggedFont extends Font {
	private static final long serialVersionUID = -1;

	public boolean symbolic;
	public boolean fixedPitch;
	public boolean serif;
	public boolean script;

	public FlaggedFont(Font font, boolean symbolic, boolean fixedPitch, boolean serif, boolean script) {
		super(font);
		this.symbolic = symbolic;
		this.fixedPitch = fixedPitch;
		this.serif = serif;
		this.script = script;
	}
}
