/*
 * Holds the clip as a Java path whose winding rule picks the operator when it is written: the
 * path's segments, then W or W*, then n. flip and setPath change the path, so what is written
 * follows the last change.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * Intersects the clipping path with a path (W, or W* for the even-odd rule) and ends the path
 * without painting it (n).
 */
public class ClipCommand extends ContentCommand {
	private GeneralPath path;

	public ClipCommand(GeneralPath path) {
		this.path = path;
	}

	public GeneralPath getPath() {
		return path;
	}

	protected void setPath(GeneralPath path) {
		this.path = path;
	}

	/**
	 * Turns the clipping path upside down (its y coordinates negated), for text whose matrix is
	 * mirrored top to bottom, as MoveTextCommand.flip does for a move.
	 */
	public void flip() {
		// Negates y in place; for example, the point (10, 20) becomes (10, -20). The path that
		// getPath handed out changes too.
		path.transform(AffineTransform.getScaleInstance(1, -1));
	}

	@Override
	public void write(ContentStream out) {
		out.appendPath(path.getPathIterator(null));
		out.appendOperator(path.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "W*" : "W");
		// n ends the path without painting it; the new clip applies to what is painted afterwards.
		out.appendOperator("n");
	}
}
