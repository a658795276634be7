package com.solvalio.markup.paint;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * An element of a content list that marks where text lies for text extraction: when a redaction
 * or an overlay annotation is burnt into the page, the areas under it are taken out of the
 * marker, so that no text is extracted from them any more.
 */
public interface TextMarker {

	/**
	 * The area the marker covers, in the page's space (y going down).
	 */
	public Shape getBoundsShape();

	/**
	 * Takes the area out of the marker: text under it is no longer extracted.
	 */
	public void excludeBounds(Rectangle2D bounds);
}
