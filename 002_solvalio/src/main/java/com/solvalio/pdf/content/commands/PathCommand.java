/*
 * Pairs a GeneralPath with its painting operator and writes the path's segments, through
 * ContentStream.appendPath, ahead of that operator. SceneBase maps the path through the current
 * transformation to get the element's outline.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.awt.geom.GeneralPath;
import java.util.List;

/**
 * A path and the operator that paints it (S, s, f, F, f*, B, B*, b, b*). The path is in user
 * space; its construction operators are written before the painting one.
 */
public class PathCommand extends DrawingCommand {
	private GeneralPath path;
	private String operator;

	public PathCommand(GeneralPath path, String operator, List<VisibilityGroup> optionalContent) {
		super(optionalContent);
		this.path = path;
		this.operator = operator;
	}

	public GeneralPath getPath() {
		return path;
	}

	public String getOperator() {
		return operator;
	}

	@Override
	public void write(ContentStream out) {
		// A null transform makes the iterator give the path's own coordinates, untransformed.
		out.appendPath(path.getPathIterator(null));
		out.appendOperator(operator);
	}
}
