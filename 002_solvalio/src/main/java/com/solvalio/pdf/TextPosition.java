/*
 * Holds one found piece of text with its geometry as the finder gave it; nothing is computed or
 * copied here, so the shape and corner array are the caller's own objects.
 */
package com.solvalio.pdf;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A piece of text found on a page with where it stands: the shape enclosing it, the four corners
 * of its quadrilateral (bottom left, bottom right, top left, top right) and the angle of its
 * baseline.
 */
public class TextPosition {
	private String text;
	private Shape enclosingShape;
	private Point2D[] quadrilateral;
	private double angle;
	/**
	 * -1 marks no page; the four-argument constructor leaves it so, and the five-argument one
	 * overwrites it after chaining.
	 */
	private int pageIndex = -1;

	public TextPosition(String text, Shape enclosingShape, Point2D[] quadrilateral, double angle) {
		this.text = text;
		this.enclosingShape = enclosingShape;
		this.quadrilateral = quadrilateral;
		this.angle = angle;
	}

	/**
	 * A position that knows the (0-based) index of its page.
	 */
	public TextPosition(String text, Shape enclosingShape, Point2D[] quadrilateral, double angle, int pageIndex) {
		this(text, enclosingShape, quadrilateral, angle);
		this.pageIndex = pageIndex;
	}

	public String getText() {
		return text;
	}

	public Shape getEnclosingShape() {
		return enclosingShape;
	}

	public Point2D[] getQuadrilateral() {
		return quadrilateral;
	}

	public double getAngle() {
		return angle;
	}

	/**
	 * The index of the page, or -1 when the position was made without one.
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	public String toString() {
		// Only the text, so a list of positions shows the words themselves.
		return text;
	}
}
