package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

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

	@Override
	public void write(ContentStream out) {
		out.appendPath(path.getPathIterator(null));
		out.appendOperator(path.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "W*" : "W");
		out.appendOperator("n");
	}
}
