/*
 * Draws a rectangular crop frame in XOR mode: thick edge lines with small square handles at the
 * four corners. setBoundsScaled places the panel in component space and records its page bounds,
 * mapped through the parent's transform when the parent is a PdfConstants.
 */
package com.solvalio.pdf.print;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class CropMarkerPanel extends PdfConstants {

	private static final Stroke THIN_STROKE = new BasicStroke((float) 1);
	private static final Stroke THICK_STROKE = new BasicStroke((float) 2);

	public CropMarkerPanel() {
		super();
		setPageBounds(new Rectangle2D.Double());
	}

	public void paint(Graphics graphics) {
		Graphics2D g2d = (Graphics2D) graphics;
		g2d.setColor(Color.blue);
		// XOR mode lets the frame show over any background, and painting the same frame again
		// restores the pixels beneath.
		g2d.setXORMode(Color.white);

		//Paint the long lines
		g2d.setStroke(THICK_STROKE);
		// Each line runs from 7 pixels in to 7 pixels short of its ends, so it stops clear of the
		// corner squares.
		g2d.drawLine(3, 7, 3, getHeight() - 7); //left
		g2d.drawLine(7, 3, getWidth() - 7, 3); //top
		g2d.drawLine(7, getHeight() - 3, getWidth() - 7, getHeight() - 3); //bottom
		g2d.drawLine(getWidth() - 3, 7, getWidth() - 3, getHeight() - 7); //right

		g2d.setStroke(THIN_STROKE);
		// A 5 by 5 drawRect covers 6 by 6 pixels, so an offset of getWidth() - 6 ends the square
		// on the last column.
		g2d.drawRect(0, 0, 5, 5);
		g2d.drawRect(getWidth() - 6, 0, 5, 5);
		g2d.drawRect(0, getHeight() - 6, 5, 5);
		g2d.drawRect(getWidth() - 6, getHeight() - 6, 5, 5);

	}

	/**
	 * Sets the bounds of this panel and its shape, the shape being transformed
	 * by the parent's transform when there is one.
	 */
	@Override
	public void setBoundsScaled(int x, int y, int width, int height, double scale) {
		setBounds(x, y, width, height);

		Rectangle2D.Double rect = new Rectangle2D.Double(x, y, width, height);
		AffineTransform transform = null;

		// Take the parent's transform
		if (getParent() != null && getParent() instanceof PdfConstants) {
			transform = ((PdfConstants) getParent()).getTransform();
		}

		// With no transform or an identity one, the rectangle is kept as is. Otherwise the page
		// bounds are the bounding box of the transformed rectangle, so a 90 degree rotation swaps
		// width and height.
		if (transform == null || transform.isIdentity()) {
			setPageBounds(rect);
		} else {
			setPageBounds(transform.createTransformedShape(rect).getBounds2D());
		}
	}
}
