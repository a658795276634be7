/*
 * Renders a line-width sample into a cached image and paints that image at the given position.
 * paintIcon picks the width factor and rebuilds the image only when the factor or enabled state
 * changes; drawIcon then fills the bar in tenth design units around a fixed centre line.
 */
package com.solvalio.pdfNotes.icons;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.editors.ValueSpinner;
import com.solvalio.pdfViewer.icons.AbstractIcon;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

/**
 * Draws a horizontal bar whose thickness follows a line-width value, taken from the host component
 * when that component is a ValueSpinner.
 */
public class LineWidthIcon extends AbstractIcon {
	/**
	 * Vertical centre of the bar, in design units before the 0.1 scale.
	 */
	private static final int BASE_SIZE = 5120;
	/**
	 * Used both as the bar's left edge and as its half-thickness per unit of scale: at scale 1 the
	 * bar spans y 4693.333 to 5546.667.
	 */
	private static final double BAR_HEIGHT = 426.667;

	/**
	 * Width factor read by drawIcon; paintIcon overwrites it with the spinner value, capped at 10.
	 */
	private double scale = 1.0;

	public LineWidthIcon(int size) {
		super();
		this.size = size;
	}

	public LineWidthIcon(int size, double scale) {
		super();
		this.size = size;
		this.scale = scale;
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// A null component is treated as enabled.
		boolean enabled = (c == null) ? true : c.isEnabled();
		double tscale = scale;
		if (c instanceof ValueSpinner) {
			double value = PdfUtil.toDouble(((ValueSpinner)c).getValue());
			// A zero value keeps the current factor instead of giving a zero-height bar.
			tscale = (value == 0) ? scale : value;
		}
		if (cachedImage == null || 
			lastEnabled != enabled ||
			scale != tscale) {
			// The cap keeps the half-thickness at most 4266.67 units, so the bar stays within y
			// 853.33 to 9386.67.
			scale = Math.min(tscale, 10);
			cachedImage = new BufferedImage(
				getIconWidth() * (JavaVersion.isHiDpi() ? 2 : 1),
				getIconHeight() * (JavaVersion.isHiDpi() ? 2 : 1), 
				BufferedImage.TYPE_INT_ARGB);
			// Together with drawIcon's 0.1, 10240 design units map onto size pixels, doubled for
			// HiDPI: at size 16 the factor-1 bar is 853.333 × 0.0015625 ≈ 1.33 pixels tall.
			double s = size * (JavaVersion.isHiDpi() ? 2 : 1) / 1024.0;
			// Create the image to use for drawing the icon
			Graphics2D g2 = cachedImage.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.scale(s, s);
			drawIcon(g2, enabled);
			g2.dispose();
		}
		// Recorded after the rebuild check, so the next call compares against the state just
		// drawn.
		lastEnabled = enabled;

		// Draw the image
		if (JavaVersion.isHiDpi()) {
			Graphics2D g2 = (Graphics2D)g;
			AffineTransform at = AffineTransform.getTranslateInstance(x, y);
			// The HiDPI image is twice the icon size, so it is drawn at half scale to keep the
			// logical size.
			at.scale(0.5, 0.5);
			g2.drawImage(cachedImage, at, null);
		}else {
			g.drawImage(cachedImage, x, y, null);
		}
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		LinkedList<AffineTransform> list = new LinkedList<AffineTransform> ();
		list.push(g2.getTransform());
		g2.transform(new AffineTransform(0.1f, 0.0f, 0.0f, 0.1f, 0, 0));
		GeneralPath path = new GeneralPath();
		path.moveTo(BAR_HEIGHT, BASE_SIZE - BAR_HEIGHT * scale);
		path.lineTo(9813.327, BASE_SIZE - BAR_HEIGHT * scale);
		path.lineTo(9813.327, BASE_SIZE + BAR_HEIGHT * scale);
		path.lineTo(BAR_HEIGHT, BASE_SIZE + BAR_HEIGHT * scale);
		path.closePath();
		g2.setPaint((enabled) ? fillColor : disabledColor);
		g2.fill(path);
		
		g2.setTransform(list.pop());
	}
}
