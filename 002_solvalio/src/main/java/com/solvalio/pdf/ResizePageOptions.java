/*
 * Plain holder of resize choices, read through getters. Every field starts at zero, false or null
 * except scale, which starts at 1, so a fresh instance keeps the old media box, applies no offset
 * or rotation and leaves content at its size.
 */
package com.solvalio.pdf;

import java.awt.geom.Rectangle2D;

/**
 * How a page is resized (see PdfPage.resizePage): the new media box (null keeps the old one),
 * how the old content is scaled (to fit the new media box keeping its proportions, or by a fixed
 * factor), placed (centred, or moved by an offset) and turned about the centre of the crop box,
 * and whether the crop box becomes the new media box.
 */
public class ResizePageOptions {
	private Rectangle2D mediaBox;
	private boolean autoScale;
	private double scale = 1;
	private boolean center;
	private double xOffset;
	private double yOffset;
	/**
	 * Radians, not degrees; e.g. Math.PI / 2 turns the content a quarter turn.
	 */
	private double rotation;
	private boolean fitToMedia;

	public Rectangle2D getMediaBox() {
		return mediaBox;
	}

	public boolean isAutoScale() {
		return autoScale;
	}

	public double getScale() {
		return scale;
	}

	public boolean isCenter() {
		return center;
	}

	public double getXOffset() {
		return xOffset;
	}

	public double getYOffset() {
		return yOffset;
	}

	public double getRotation() {
		return rotation;
	}

	/**
	 * @param rotation
	 *            radians the content turns about the centre of the crop box
	 */
	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public boolean isFitToMedia() {
		return fitToMedia;
	}
}
