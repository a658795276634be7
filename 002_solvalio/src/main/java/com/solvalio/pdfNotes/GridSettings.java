/*
 * Holds the grid's values in plain fields, with defaults of one unit between major lines, no
 * offset from the edges and no minor lines. PDFNotesBean keeps one GridSettings and repaints the
 * view when it is given a new one.
 */
package com.solvalio.pdfNotes;

import java.awt.Color;

/**
 * The settings of the grid that the notes bean draws over its pages: its unit, the spacing of
 * its major lines, where the first lines stand from the page's left and top edges, how many
 * parts a major cell is divided in and its colour. Lengths are in the unit.
 */
public class GridSettings {
	private int units = RulerSettings.INCHES;
	private double horizontalSpacing = 1;
	private double verticalSpacing = 1;
	private double leftOffset = 0;
	private double topOffset = 0;
	/**
	 * The number of parts in each major cell: 4 puts three minor lines between two major lines, a
	 * quarter of the spacing apart.
	 */
	private int subDivisions = 1;
	private Color color = new Color(0x8080ff);

	/**
	 * The unit: 1 inches, 2 centimetres.
	 */
	public int getUnits() {
		return units;
	}

	/**
	 * The setters store any value as given. They do not check the ranges stated in the getters'
	 * comments, and they do not repaint, so after a change pass the object to
	 * PDFNotesBean.setGridSettings again.
	 */
	public void setUnits(int units) {
		this.units = units;
	}

	/**
	 * The distance between two vertical major lines; above zero.
	 */
	public double getHorizontalSpacing() {
		return horizontalSpacing;
	}

	public void setHorizontalSpacing(double horizontalSpacing) {
		this.horizontalSpacing = horizontalSpacing;
	}

	/**
	 * The distance between two horizontal major lines; above zero.
	 */
	public double getVerticalSpacing() {
		return verticalSpacing;
	}

	public void setVerticalSpacing(double verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

	public double getLeftOffset() {
		return leftOffset;
	}

	public void setLeftOffset(double leftOffset) {
		this.leftOffset = leftOffset;
	}

	public double getTopOffset() {
		return topOffset;
	}

	public void setTopOffset(double topOffset) {
		this.topOffset = topOffset;
	}

	/**
	 * The number of parts a major cell is divided in by minor lines; 1 draws none.
	 */
	public int getSubDivisions() {
		return subDivisions;
	}

	public void setSubDivisions(int subDivisions) {
		this.subDivisions = subDivisions;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
