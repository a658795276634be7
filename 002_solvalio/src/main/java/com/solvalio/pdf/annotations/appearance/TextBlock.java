/*
 * Holds the lines of a stamp's text as an ordered list of immutable text-and-font pairs. The list
 * is created empty, and callers build it through the getter, which hands out the list itself.
 */
package com.solvalio.pdf.annotations.appearance;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

/**
 * The text of a text stamp (RubberStampAnnotation): its lines, top down, each a run of text in
 * its own font. The stamp measures the block with the runs' fonts and draws each run on its own
 * line, with the run's text templates filled from the stamp's info.
 */
public class TextBlock {
	private final List<Run> runs = new ArrayList<Run>();

	/**
	 * @return the runs of the block, top down; runs are added to this list
	 */
	public List<Run> getRuns() {
		return runs;
	}

	/**
	 * One line of a text block.
	 */
	public static class Run {
		private final String text;
		private final Font font;

		/**
		 * Neither argument is checked, so a null text or font is stored as given.
		 */
		public Run(String text, Font font) {
			this.text = text;
			this.font = font;
		}

		public String getText() {
			return text;
		}

		/** The font the line is measured with; its size is the size the line is drawn at */
		public Font getFont() {
			return font;
		}
	}
}
