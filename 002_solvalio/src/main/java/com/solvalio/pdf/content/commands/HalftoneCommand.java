/*
 * Holds an HT entry read with a gs operator; a halftone dictionary keeps its type and name in a
 * HalftoneSpec. Like the other parameters, it writes nothing itself.
 */
package com.solvalio.pdf.content.commands;

/**
 * The halftone entry (HT) of an ExtGState; a null spec for a halftone that is not a dictionary.
 */
public class HalftoneCommand implements GraphicsStateParameter {
	private HalftoneSpec halftone;

	public HalftoneCommand(HalftoneSpec halftone) {
		this.halftone = halftone;
	}

	/**
	 * The type and name of a halftone dictionary.
	 */
	public static class HalftoneSpec {
		private int type;
		private String name;

		public HalftoneSpec(int type, String name) {
			this.type = type;
			this.name = name;
		}
	}
}
