/*
 * Builds the move cursor as one closed outline of four arrows, filled white normally or dark grey
 * while dragging, then stroked black on top. The enabled flag is never read, so the colours are
 * the same in every state. describe adds "Dragging" for the dragging look, so each look gets a
 * name of its own.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * A four-way arrow: the cursor over an annotation that can be moved; filled darker while it is dragged.
 */
public class MoveCursorIcon extends ScalableIcon {
	/**
	 * Fixed at construction; it selects both the fill colour and the describe suffix.
	 */
	private final boolean dragging;

	/**
	 * @param dragging true for the look while the annotation is dragged
	 */
	public MoveCursorIcon(int size, boolean dragging) {
		this.size = size;
		this.dragging = dragging;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		// Traced clockwise from the top tip. Each arrow has a head 320 wide (352..672 for the top
		// one) on a shaft 128 wide (448..576), and its tip lies 448 from the centre.
		GeneralPath arrows = new GeneralPath();
		// a cross of four arrows around the centre (512, 512)
		arrows.moveTo(512, 64);
		arrows.lineTo(672, 224);
		arrows.lineTo(576, 224);
		arrows.lineTo(576, 448);
		arrows.lineTo(800, 448);
		arrows.lineTo(800, 352);
		arrows.lineTo(960, 512);
		arrows.lineTo(800, 672);
		arrows.lineTo(800, 576);
		arrows.lineTo(576, 576);
		arrows.lineTo(576, 800);
		arrows.lineTo(672, 800);
		arrows.lineTo(512, 960);
		arrows.lineTo(352, 800);
		arrows.lineTo(448, 800);
		arrows.lineTo(448, 576);
		arrows.lineTo(224, 576);
		arrows.lineTo(224, 672);
		arrows.lineTo(64, 512);
		arrows.lineTo(224, 352);
		arrows.lineTo(224, 448);
		arrows.lineTo(448, 448);
		arrows.lineTo(448, 224);
		arrows.lineTo(352, 224);
		arrows.closePath();
		g2.setPaint(dragging ? Color.darkGray : Color.white);
		g2.fill(arrows);
		// The outline goes on after the fill, so the half of the 40-unit stroke that lies inside
		// the edge is not painted over.
		g2.setPaint(Color.black);
		g2.setStroke(new BasicStroke(40, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(arrows);
	}

	/**
	 * Cursors are cached under this name, so the dragging look has a name of its own.
	 */
	@Override
	public String describe() {
		return super.describe() + (dragging ? "Dragging" : ""); //$NON-NLS-1$
	}
}
