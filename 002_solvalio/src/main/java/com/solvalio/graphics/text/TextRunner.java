/*
 * Splits the text at each break, trying \r\n before \r so that pair counts once, and feeds every
 * line to the renderer, trailing empty ones included.
 */
package com.solvalio.graphics.text;

import com.solvalio.pdf.PDFException;

/**
 * Runs a text through a renderer a line at a time; lines end at \n, \r\n or \r.
 */
public class TextRunner {

	public void run(String text, TextRenderer renderer) throws PDFException {
		String[] lines = text.split("\r\n|\r|\n", -1); //$NON-NLS-1$
		for (int i = 0; i < lines.length; i++)
			renderer.showLine(lines[i]);
	}
}
