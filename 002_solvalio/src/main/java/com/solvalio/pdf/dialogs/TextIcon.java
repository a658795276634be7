/*
 * Draws a label in place of an icon, measuring it with the given component's font on every call,
 * so a font change shows at the next layout and paint. When rotated, width and height swap: the
 * padded string width becomes the height and the font height becomes the width. paintIcon draws on
 * a copy of the graphics, so its rotation, hints and colour never reach the caller's graphics.
 */
package com.solvalio.pdf.dialogs;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A text drawn as the icon of a button, in the button's font and colour: a tab or toolbar button
 * that shows its label where an icon would be. Rotated, the text runs from the bottom up, for the
 * tabs of a vertical side bar.
 */
public class TextIcon implements Icon {
	private final Component component;
	private final String text;
	private final boolean rotated;
	private final int padBefore;
	private final int padAfter;

	/**
	 * @param component the component whose font and foreground colour draw the text
	 * @param rotated whether the text is turned a quarter to the left
	 * @param padBefore the space before the text, along its length
	 * @param padAfter the space after the text, along its length
	 */
	public TextIcon(Component component, String text, boolean rotated, int padBefore, int padAfter) {
		this.component = component;
		this.text = text == null ? "" : text; //$NON-NLS-1$
		this.rotated = rotated;
		this.padBefore = padBefore;
		this.padAfter = padAfter;
	}

	private FontMetrics metrics() {
		return component.getFontMetrics(component.getFont());
	}

	private int textLength() {
		return padBefore + metrics().stringWidth(text) + padAfter;
	}

	private int textThickness() {
		return metrics().getHeight();
	}

	public int getIconWidth() {
		return rotated ? textThickness() : textLength();
	}

	public int getIconHeight() {
		return rotated ? textLength() : textThickness();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(component.getFont());
		// Whether the icon is enabled comes from the component being painted, c, while the font
		// and colour come from the component given at construction.
		g2.setColor(c.isEnabled() ? component.getForeground() : java.awt.Color.GRAY);
		FontMetrics fm = metrics();
		if (rotated) {
			// Turned a quarter to the left about the lower left corner of the icon.
			g2.translate(x + fm.getAscent(), y + getIconHeight() - padBefore);
			g2.rotate(-Math.PI / 2);
			g2.drawString(text, 0, 0);
		} else {
			g2.drawString(text, x + padBefore, y + fm.getAscent());
		}
		g2.dispose();
	}
}
