/*
 * Writes the dash lengths in brackets, then the phase, then d.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Sets the line dash pattern (d); a null array is a solid line.
 */
public class DashArrayCommand extends ContentCommand {
	private float[] dashes;
	private float phase;

	public DashArrayCommand(float[] dashes, float phase) {
		this.dashes = dashes;
		this.phase = phase;
	}

	@Override
	public void write(ContentStream out) {
		out.appendChar('[');
		// A null array writes empty brackets, as in [] 0 d, which is the solid line.
		if (dashes != null) {
			for (int i = 0; i < dashes.length; i++) {
				// A space goes only between entries, so the array 3, 2 is written [3 2] with no
				// space inside the brackets.
				if (i > 0) {
					out.appendChar(' ');
				}
				out.appendText(new com.solvalio.pdf.objects.PdfNumber(dashes[i]).toString());
			}
		}
		out.appendText("] ");
		out.appendNumber(phase);
		out.appendOperator("d");
	}
}
