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
	private double scale;
	private boolean center;
	private double xOffset;
	private double yOffset;
	private double rotation;
	private boolean fitToMedia;

	/**
	 * @param mediaBox
	 *            the new media box, or null to keep the page's
	 * @param autoScale
	 *            scale the content by the smaller of the width and height ratios of the new
	 *            and the old media box (scale and the offsets are then not used)
	 * @param scale
	 *            the scale of the content when autoScale is not set
	 * @param center
	 *            centre the scaled content on the new media box (the offsets are then not used)
	 * @param xOffset
	 *            points the content moves right
	 * @param yOffset
	 *            points the content moves up
	 * @param rotation
	 *            radians the content turns about the centre of the crop box
	 * @param fitToMedia
	 *            the crop box becomes the new media box
	 */
	public ResizePageOptions(Rectangle2D mediaBox, boolean autoScale, double scale, boolean center, double xOffset,
			double yOffset, double rotation, boolean fitToMedia) {
		this.mediaBox = mediaBox;
		this.autoScale = autoScale;
		this.scale = scale;
		this.center = center;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.rotation = rotation;
		this.fitToMedia = fitToMedia;
	}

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

	public boolean isFitToMedia() {
		return fitToMedia;
	}
}
