/*
 * Renders vector icons into ARGB bitmaps for Swing. Subclasses supply drawIcon, which paints
 * shapes in a 1024-unit square. paintIcon and toImage scale that square to size pixels, doubled
 * when JavaVersion.isHiDpi() is true, and paintIcon draws the doubled image at half scale.
 * paintIcon keeps its result in cachedImage and redraws only when the cache was cleared (setSize,
 * withSize, or a subclass nulling it) or the component's enabled state differs from the last
 * paint. Before each fresh render adjustFillColor may darken fillColor, and the static glyph paths
 * give subclasses shapes in one shared coordinate space.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import com.solvalio.pdf.dialogs.JavaVersion;

public abstract class AbstractIcon implements Icon, Cloneable, ResizableIcon {

	/**
	 * Called with g2 already scaled so the icon's full width and height span 1024 units; enabled
	 * is false only when paintIcon's component is disabled.
	 */
	protected abstract void drawIcon(Graphics2D g2, boolean enabled);

	/**
	 * Colour ArrowIcon and TextBarIcon fill every part with when drawn disabled.
	 */
	protected static final Color disabledColor = new Color(0x909090);
	protected static final Color grayColor = Color.GRAY;
	
	/**
	 * Per-channel limit for adjustFillColor: a fill whose red, green and blue all exceed it is
	 * darkened until its smallest channel equals it.
	 */
	protected static final int lightThreshold = 192; 
	
	/**
	 * Colour for the glyph parts, and the value adjustFillColor restores when the field is null at
	 * render time.
	 */
	protected Color fillColor = new Color(0x4D82B8);
	
	/**
	 * Edge length in pixels; both getIconWidth and getIconHeight return it, so the icon is square.
	 */
	protected int size;
	/**
	 * Last rendering from paintIcon, at two pixels per icon pixel under HiDPI; null means the next
	 * paint rebuilds it.
	 */
	protected BufferedImage cachedImage;
	/**
	 * Enabled state the cache was drawn for; it starts true, so the first paint of an enabled
	 * component is triggered only by the null cache.
	 */
	protected boolean lastEnabled = true;
	
	public int getIconHeight() {
		return size;
	}

	public int getIconWidth() {
		return size;
	}

	
	@Override
	public void setSize(Dimension d) {
		// Only the width is used and the height of d is ignored, so the icon stays square.
		size = d.width;
		cachedImage = null;
	}

	/**
	 * Resizes this instance in place and returns it for chaining, so anyone holding this icon sees
	 * the new size.
	 */
	public AbstractIcon withSize(int size) {
		this.size = size;
		cachedImage = null;
		return this;
	}
	
	public AbstractIcon resized(int newSize) {
		try {
			// Object.clone makes a shallow copy that shares fillColor; withSize then gives the
			// copy a null cache, while the original keeps its size and image.
			return ((AbstractIcon) clone()).withSize(newSize);
		} catch (CloneNotSupportedException ex) {
			// If cloning is refused, this same icon is returned at its old size.
			return this;
		}
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		boolean enabled;
		// Without a component the icon is drawn as enabled.
		if (c == null) enabled = true;
		else enabled = c.isEnabled();
		// Rebuild when nothing is cached or the enabled state changed since the last render,
		// because drawIcon chooses colours by that state.
		if (cachedImage == null || lastEnabled != enabled) {
			adjustFillColor();

			cachedImage = new BufferedImage(
				(JavaVersion.isHiDpi() ? 2 : 1) * getIconWidth(),
				(JavaVersion.isHiDpi() ? 2 : 1) * getIconHeight(),
				BufferedImage.TYPE_INT_ARGB
			);

			// Maps the 1024-unit drawing square onto the bitmap: size 24 gives 24/1024 =
			// 0.0234375, or 0.046875 under HiDPI for a 48-pixel image.
			double scale = (JavaVersion.isHiDpi() ? 2 : 1) * size / 1024d;
			Graphics2D g2 = cachedImage.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.scale(scale, scale);
			// Lets drawIcon read the component's background from g2; toImage sets no background.
			if (c != null) g2.setBackground(c.getBackground());
			
			drawIcon(g2, enabled);
			
			g2.dispose();
		}
		// Recorded after the cache check so the next paint can tell whether the state changed.
		lastEnabled = enabled;
		if (JavaVersion.isHiDpi()) {
			Graphics2D g2 = (Graphics2D) g;
			// The half-scale transform draws the double-size bitmap at logical size; for example,
			// a 48-pixel image covers 24 pixels starting at (x, y).
			AffineTransform af = AffineTransform.getTranslateInstance(x, y); 
			af.scale(0.5, 0.5);
			g2.drawImage(cachedImage,  af, null);			
		} else {
			g.drawImage(cachedImage, x, y, null);
		}
	}
	
	public Image toImage() {
		// Renders anew on every call, always as enabled, and neither reads nor replaces
		// cachedImage.
		adjustFillColor();
		
		BufferedImage bi = new BufferedImage(
			(JavaVersion.isHiDpi() ? 2 : 1) * getIconWidth(),
			(JavaVersion.isHiDpi() ? 2 : 1) * getIconHeight(),
			BufferedImage.TYPE_INT_ARGB
		);
		
		double scale = (JavaVersion.isHiDpi() ? 2 : 1) * size / 1024d;
		Graphics2D g2 = bi.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.scale(scale, scale);
		
		drawIcon(g2, true);
		
		g2.dispose();

		return bi;
	}
	
	private void adjustFillColor() {
		if (fillColor == null) {
			fillColor = new Color(0x4D82B8);
		} else {
			// Darkens only when all three channels exceed the threshold, and subtracts the same
			// amount d from each. For example, (250, 230, 200) has excesses 58, 38 and 8, so d is
			// 8 and the result is (242, 222, 192).
			if (fillColor.getRed() > lightThreshold && fillColor.getGreen() > lightThreshold && fillColor.getBlue() > lightThreshold) {
				// Color is probably too bright, darken.
				int d = Math.min(fillColor.getRed() - lightThreshold, Math.min(fillColor.getGreen() - lightThreshold, fillColor.getBlue() - lightThreshold));
				fillColor = new Color(fillColor.getRed() - d, fillColor.getGreen() - d, fillColor.getBlue() - d);
			}
		}
	}

	public String
	describe() {
		// Joins the class name and the pixel size; for example, an ArrowIcon of size 24 gives
		// ArrowIcon24.
		return getClass().getSimpleName() + getIconHeight();
	}
	
	// Outline of a large serif letter glyph with an inner hole
	protected static GeneralPath 
	createLetterPath() {
		// Coordinates run about 287 to 6776 across and 1396 to 7733 down, far beyond 1024, so
		// callers shrink them (ArrowIcon and TextBarIcon apply a 0.1 scale) before filling.
		GeneralPath letter = new GeneralPath();
		letter.moveTo(5021.454f, 5613.8936f);
		letter.lineTo(2031.454f, 5613.8936f);
		letter.lineTo(1417.5652f, 7278.6157f);
		letter.lineTo(2291.454f, 7278.6157f);
		letter.quadTo(2453.954f, 7278.6157f, 2524.3706f, 7340.0044f);
		letter.quadTo(2594.7874f, 7401.3936f, 2594.7874f, 7506.1157f);
		letter.quadTo(2594.7874f, 7603.6157f, 2524.3706f, 7668.6157f);
		letter.quadTo(2453.954f, 7733.6157f, 2291.454f, 7733.6157f);
		letter.lineTo(590.6208f, 7733.6157f);
		letter.quadTo(428.1208f, 7733.6157f, 357.70413f, 7668.6157f);
		letter.quadTo(287.28745f, 7603.6157f, 287.28745f, 7506.1157f);
		letter.quadTo(287.28745f, 7401.3936f, 357.70413f, 7340.0044f);
		letter.quadTo(428.1208f, 7278.6157f, 590.6208f, 7278.6157f);
		letter.lineTo(940.89856f, 7278.6157f);
		letter.lineTo(2952.2874f, 1851.116f);
		letter.lineTo(1608.9541f, 1851.116f);
		letter.quadTo(1446.4541f, 1851.116f, 1376.0374f, 1787.9216f);
		letter.quadTo(1305.6207f, 1724.7272f, 1305.6207f, 1623.6161f);
		letter.quadTo(1305.6207f, 1518.8938f, 1376.0374f, 1457.5049f);
		letter.quadTo(1446.4541f, 1396.1161f, 1608.9541f, 1396.1161f);
		letter.lineTo(3898.3984f, 1396.1161f);
		letter.lineTo(6119.2314f, 7278.6157f);
		letter.lineTo(6473.1206f, 7278.6157f);
		letter.quadTo(6635.6206f, 7278.6157f, 6706.037f, 7340.0044f);
		letter.quadTo(6776.4536f, 7401.3936f, 6776.4536f, 7506.1157f);
		letter.quadTo(6776.4536f, 7603.6157f, 6706.037f, 7668.6157f);
		letter.quadTo(6635.6206f, 7733.6157f, 6473.1206f, 7733.6157f);
		letter.lineTo(4775.8984f, 7733.6157f);
		letter.quadTo(4609.787f, 7733.6157f, 4539.3706f, 7668.6157f);
		letter.quadTo(4468.954f, 7603.6157f, 4468.954f, 7506.1157f);
		letter.quadTo(4468.954f, 7401.3936f, 4539.3706f, 7340.0044f);
		letter.quadTo(4609.787f, 7278.6157f, 4775.8984f, 7278.6157f);
		letter.lineTo(5642.565f, 7278.6157f);
		letter.lineTo(5021.454f, 5613.8936f);
		letter.closePath();
		letter.moveTo(4848.1206f, 5158.8936f);
		letter.lineTo(3591.4539f, 1851.116f);
		letter.lineTo(3421.7317f, 1851.116f);
		letter.lineTo(2204.7874f, 5158.8936f);
		letter.closePath();
		
		return letter;
	}
	
	// Outline of a large serif glyph: a top bar with a centered stem
	protected static GeneralPath 
	createFramePath() {
		// Uses the same rows as the letter path (1396 and 1851 at the top, 7278 and 7733 at the
		// base), so both glyphs line up under the same transform.
		GeneralPath frame = new GeneralPath();
		frame.moveTo(3746.7317f, 1851.116f);
		frame.lineTo(3746.7317f, 7278.6157f);
		frame.lineTo(4927.565f, 7278.6157f);
		frame.quadTo(5090.065f, 7278.6157f, 5160.4814f, 7340.0044f);
		frame.quadTo(5230.8984f, 7401.3936f, 5230.8984f, 7506.1157f);
		frame.quadTo(5230.8984f, 7603.6157f, 5160.4814f, 7668.6157f);
		frame.quadTo(5090.065f, 7733.6157f, 4927.565f, 7733.6157f);
		frame.lineTo(2107.2874f, 7733.6157f);
		frame.quadTo(1944.7874f, 7733.6157f, 1874.3707f, 7668.6157f);
		frame.quadTo(1803.9541f, 7603.6157f, 1803.9541f, 7506.1157f);
		frame.quadTo(1803.9541f, 7401.3936f, 1874.3707f, 7340.0044f);
		frame.quadTo(1944.7874f, 7278.6157f, 2107.2874f, 7278.6157f);
		frame.lineTo(3288.1206f, 7278.6157f);
		frame.lineTo(3288.1206f, 1851.116f);
		frame.lineTo(1424.7874f, 1851.116f);
		frame.lineTo(1424.7874f, 3425.5603f);
		frame.quadTo(1424.7874f, 3595.2827f, 1361.593f, 3665.6992f);
		frame.quadTo(1298.3986f, 3736.116f, 1197.2874f, 3736.116f);
		frame.quadTo(1099.7875f, 3736.116f, 1034.7875f, 3665.6992f);
		frame.quadTo(969.7874f, 3595.2827f, 969.7874f, 3425.5603f);
		frame.lineTo(969.7874f, 1396.1161f);
		frame.lineTo(6065.065f, 1396.1161f);
		frame.lineTo(6065.065f, 3425.5603f);
		frame.quadTo(6065.065f, 3595.2827f, 6003.6763f, 3665.6992f);
		frame.quadTo(5942.287f, 3736.116f, 5837.565f, 3736.116f);
		frame.quadTo(5736.4536f, 3736.116f, 5673.2593f, 3665.6992f);
		frame.quadTo(5610.065f, 3595.2827f, 5610.065f, 3425.5603f);
		frame.lineTo(5610.065f, 1851.116f);
		frame.lineTo(3746.7317f, 1851.116f);
		frame.closePath();

		return frame;
	}
}
