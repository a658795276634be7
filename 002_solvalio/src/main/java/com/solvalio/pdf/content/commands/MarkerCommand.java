/*
 * Is a ClipCommand whose path is exposed as a Shape, and it is written like any clip: the path, W
 * or W*, then n. setShape stores a new GeneralPath made from the shape, so later changes to the
 * shape that was passed in do not reach the marker.
 */
package com.solvalio.pdf.content.commands;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * A clip that the editor puts right before an element, in the element's user space, so that the
 * element can be moved or reshaped together with its clip. Markers are taken out and made again
 * each time the elements of a content list are linked.
 */
public class MarkerCommand extends ClipCommand {

	public MarkerCommand(GeneralPath path) {
		super(path);
	}

	public Shape getShape() {
		return getPath();
	}

	public void setShape(Shape shape) {
		setPath(new GeneralPath(shape));
	}
}
