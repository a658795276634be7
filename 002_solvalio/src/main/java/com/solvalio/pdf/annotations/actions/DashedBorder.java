/*
 * Draws a one-pixel dashed frame around a Swing component in a single colour, black unless one is
 * given. paintBorder lays dashes along each edge at every second dash slot, and getBorderInsets
 * reports the thickness on all four sides so that the bottom and right dashes sit inside the
 * component.
 */
package com.solvalio.pdf.annotations.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class DashedBorder implements Border {
	int thickness = 1;
	int dashWidth = 4;
	int dashHeight = 4;

	Color color;

	public DashedBorder() {
		this(Color.black);
	}

	public DashedBorder(Color c) {
		color = c;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Insets borderInsets = getBorderInsets(c);

		g.setColor(color);

		// calc the number of squares in each position
		int staticSquaresX = Math.round(width / dashWidth);
		// The division is integer, so the counts are already whole before Math.round. For a width
		// of 20, there are 5 slots, and i = 0, 2, 4 places dashes at x, x+8 and x+16, each 4 wide.
		int staticSquaresY = Math.round(height / dashHeight);

		// top and bottom
		for (int i = 0; i <= staticSquaresX; i += 2) {
			int ptX = x + dashWidth * i;
			g.fillRect(ptX, y, dashWidth, thickness); // Top
			g.fillRect(ptX, y + height - borderInsets.bottom, dashWidth, thickness); // bottom
		}

		// left and right
		for (int i = 0; i <= staticSquaresY; i += 2) {
			int ptY = y + dashHeight * i;
			g.fillRect(x, ptY, thickness, dashHeight); // left
			g.fillRect(x + width - borderInsets.right, ptY, thickness, dashHeight); // right
		}
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// The same thickness is used on every side; paintBorder uses the bottom and right values
		// to place its far-edge dashes.
		return new Insets(thickness, thickness, thickness, thickness);
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}
}
