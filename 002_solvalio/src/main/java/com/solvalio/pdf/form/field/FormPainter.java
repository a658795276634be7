/*
 * Paints a string into a box of w by h, scaled to fill the width on one line and centred both
 * ways. draw paints a value in black; drawError first strokes a red frame and then fits its
 * message the same way. Both use drawFitted, which sets the font on the Graphics2D it is given.
 */
package com.solvalio.pdf.form.field;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Shows a text field's value as plain text; used for a barcode field whose barcode description
 * cannot be read, so that its data is still shown.
 */
public class FormPainter implements RichTextValue {
	/**
	 * The size the text is measured at before it is scaled to the box.
	 */
	private static final float MEASURE_SIZE = 10f;

	public FormPainter() {
	}

	/**
	 * Any text can be painted.
	 */
	@Override
	public boolean isValid() {
		return true;
	}

	/**
	 * The value is painted as text, so the appearance is made from it.
	 */
	@Override
	public boolean hasContent() {
		return true;
	}

	/**
	 * Paints the value on one line, as large as the box lets it be, vertically centred.
	 */
	@Override
	public void draw(Graphics2D g, double w, double h, String value) {
		if (value == null || value.length() == 0) {
			return;
		}
		g.setColor(Color.BLACK);
		drawFitted(g, w, h, value);
	}

	/**
	 * Shows that a value could not be painted: a red frame around the box with the message in
	 * it.
	 */
	public static void drawError(Graphics2D g, double w, double h, String message) {
		g.setColor(Color.RED);
		// A frame a tenth of the smaller side wide at most, half a millimetre at least.
		float line = (float) Math.max(0.5, Math.min(w, h) / 10.0);
		g.setStroke(new BasicStroke(line));
		// The stroke is centred on the path, so insetting by half the line width keeps the whole
		// frame inside the box.
		g.draw(new Rectangle2D.Double(line / 2.0, line / 2.0, w - line, h - line));
		if (message != null && message.length() > 0) {
			drawFitted(g, w, h, message);
		}
	}

	/**
	 * The text is measured at MEASURE_SIZE and scaled so that it fills the width, but is never
	 * taller than 80% of the box.
	 */
	private static void drawFitted(Graphics2D g, double w, double h, String text) {
		// Width grows in proportion to font size, so measuring once at MEASURE_SIZE is enough to
		// compute the size that fills w.
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(MEASURE_SIZE);
		FontMetrics fm = g.getFontMetrics(font);
		double width = fm.getStringBounds(text, g).getWidth();
		// A zero width (for example, text of only zero-width characters) would divide by zero in
		// the size below.
		if (width <= 0) {
			return;
		}
		// For example, text 50 wide at size 10 in a box 100 by 20 gives min(10 * 100 / 50, 16) =
		// min(20, 16) = 16, so the height limits it.
		double size = Math.min(MEASURE_SIZE * w / width, h * 0.8);
		Font fitted = font.deriveFont((float) size);
		g.setFont(fitted);
		FontMetrics ffm = g.getFontMetrics(fitted);
		double textWidth = ffm.getStringBounds(text, g).getWidth();
		double x = (w - textWidth) / 2.0;
		// The text's height (ascent plus descent) is centred in h, and the ascent is added back
		// because drawString takes the baseline.
		double y = (h - (ffm.getAscent() + ffm.getDescent())) / 2.0 + ffm.getAscent();
		g.drawString(text, (float) x, (float) y);
	}
}
