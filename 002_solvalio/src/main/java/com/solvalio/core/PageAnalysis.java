/*
 * Reads a page through its collected text runs and its content list. getTextLines merges the runs
 * into lines and returns their baselines scaled to the pixels of a rendering, which SkewDetector
 * can take. removeInvisibleText walks the content list once, following the text rendering mode,
 * and removes the text shown invisibly.
 */
package com.solvalio.core;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.RestoreStateCommand;
import com.solvalio.pdf.content.commands.SaveStateCommand;
import com.solvalio.pdf.content.commands.TextFieldContext;
import com.solvalio.pdf.content.commands.TextRenderingModeCommand;
import com.solvalio.pdf.selection.TextRun;

import java.awt.geom.Line2D;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * What OCR reads from a page before it renders it: where its lines of text lie, and the text an
 * earlier OCR left on it.
 */
public class PageAnalysis {
	/**
	 * The text rendering mode (Tr) that neither fills nor strokes the glyphs nor clips with them.
	 */
	private static final int INVISIBLE_MODE = 3;

	/**
	 * The baselines of the visible lines of text of the page, from the start of each line to its
	 * end, in the pixels of the page rendered at a resolution (its top left corner at the
	 * origin, y going down).
	 */
	public static List<Line2D> getTextLines(PDFPage page, int resolution) throws PDFException {
		Vector runs = page.collectRuns();
		// The runs are sorted into order before they are merged into lines.
		Collections.sort(runs);
		Vector lines = TextRun.mergeRuns(runs, true);

		// Runs are already in page space, so only the scale from points to pixels is left; at 300
		// pixels an inch it is about 4.167.
		double scale = resolution / 72.0;
		List<Line2D> baselines = new Vector<Line2D>();
		for (int i = 0; i < lines.size(); i++) {
			TextRun line = (TextRun) lines.get(i);
			// Lines that are not visible or hold only white space add no baseline.
			if (!line.isVisible() || line.getText().trim().length() == 0)
				continue;
			Line2D baseline = line.getBaseline();
			baselines.add(new Line2D.Double(baseline.getX1() * scale, baseline.getY1() * scale, baseline.getX2() * scale,
					baseline.getY2() * scale));
		}
		return baselines;
	}

	/**
	 * Removes from the content of the page (its content list) the text shown in the invisible
	 * mode, as an earlier OCR leaves it over a scanned image. The mode is followed through the
	 * saves and restores of the graphics state.
	 */
	public static void removeInvisibleText(PDFPage page) throws PDFException {
		Stack<Integer> saved = new Stack<Integer>();
		// A page starts in mode 0, which fills the glyphs.
		int mode = 0;
		for (Iterator<ContentCommand> it = page.getContentList().iterator(); it.hasNext();) {
			ContentCommand command = it.next();
			if (command instanceof SaveStateCommand) {
				saved.push(Integer.valueOf(mode));
			} else if (command instanceof RestoreStateCommand) {
				// A restore with no save to match leaves the mode as it is.
				if (!saved.isEmpty())
					mode = saved.pop().intValue();
			} else if (command instanceof TextRenderingModeCommand) {
				mode = ((TextRenderingModeCommand) command).getMode();
			} else if (command instanceof TextFieldContext && mode == INVISIBLE_MODE) {
				// Removed through the iterator, so the walk can go on over the same list.
				it.remove();
			}
		}
	}
}
