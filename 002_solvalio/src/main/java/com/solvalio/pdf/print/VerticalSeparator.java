/*
 * A vertical separator of fixed size that draws a two-pixel groove down its middle: a foreground
 * line with a background-coloured line just to its right. LARGE_SIZE and SMALL_SIZE scale with the
 * display, so at scale 1.0 they are 11 by 23 and 8 by 14.
 */
package com.solvalio.pdf.print;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicSeparatorUI;

import com.solvalio.pdf.dialogs.JavaVersion;

public class VerticalSeparator extends JSeparator {
	public static final Dimension LARGE_SIZE = new Dimension((int) (11.0 * JavaVersion.getScale()), (int) (23.0 * JavaVersion.getScale()));
	public static final Dimension SMALL_SIZE = new Dimension((int) (8.0 * JavaVersion.getScale()), (int) (14.0 * JavaVersion.getScale()));
			
	public VerticalSeparator(Dimension dim) {
		setMaximumSize(dim);
		setPreferredSize(dim);
		setMinimumSize(dim);
		setOrientation(VERTICAL);
		
		setUI(new BasicSeparatorUI() {
			@Override
			public void paint(Graphics g, JComponent c) {
				Dimension size = c.getSize();
				int iMid = size.width / 2;

				g.setColor(c.getForeground());
				// The post-increment takes effect after its value is passed. For a width of 11,
				// the foreground line is at x 5 and the background line at x 6.
				g.drawLine(iMid, 0, iMid++, size.height);

				g.setColor(c.getBackground());
				g.drawLine(iMid, 0, iMid, size.height);
			}
		});		
	}
}
