/*
 * Paints a square text-alignment glyph made of horizontal bars and one vertical rule. It renders
 * the glyph once into an offscreen ARGB image and then copies that image onto the target graphics.
 * paintIcon chooses the alignment and rebuilds the image only when the enabled state or the
 * alignment changes, calling drawIcon to fill the paths. drawIcon lays out its paths in a
 * 10240-unit space that its 0.1 scale shrinks to the 1024 units paintIcon scales to the icon size.
 * The fields cachedImage, lastEnabled and the colors are inherited and shared by both methods.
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
import java.awt.image.BufferedImage;

/**
 * Only the alignment codes 0 and 2 select their own layouts; every other value falls through to
 * the third layout.
 */
public class AlignmentIcon2 extends AbstractIcon {
	/**
	 * Alignment code drawn into the cached image; paintIcon overwrites it when a ValueSpinner
	 * supplies a different value.
	 */
	private int alignment = 0;
	
	/**
	 * Create an icon.  The icon is square and the size
	 * is used for both width and height.
	 * 
	 * @param iSize width and height of the icon
	 */
	public AlignmentIcon2(int iSize) {
		// Alignment stays 0, so this icon shows the layout with the rule on the left.
		size = iSize;
	}

	/**
	 * Construct an alignment icon indicating the text alignment from the supplied text alignment 
	 * 
	 * @param iSize width and height of icon
	 * @param iTextAlignment text alignment indicated in this icon
	 */
	public AlignmentIcon2(int iSize, int iTextAlignment) {
		size = iSize;
		alignment = iTextAlignment;
	}

	@Override
	public void paintIcon(Component component, Graphics graphics, int x, int y) {
		// A null component counts as enabled, so the icon can be painted without a host component.
		boolean bEnabled = (component == null) ? true : component.isEnabled();
		int iAlignment = alignment;
		
		// For any other component the stored alignment is used unchanged, so only a change in
		// enabled state can trigger a redraw.
		if (component instanceof ValueSpinner) {
			// A disabled ValueSpinner always shows alignment 0 and ignores the button's own
			// value.
			iAlignment = (component.isEnabled()) ? PdfUtil.toInt(((ValueSpinner)component).getValue()) : 0;
		}
		
		// The comparison must run before the next line updates the field, or a new spinner value
		// would never rebuild the image. Example: field 0 and spinner value 2 mismatch, so the
		// image is redrawn for 2.
		if (cachedImage == null || lastEnabled != bEnabled || alignment != iAlignment) {
			this.alignment = iAlignment;
			// On high-DPI screens each side gets twice the pixels, and the 0.5 scale at draw time
			// brings the image back to logical size.
			cachedImage = new BufferedImage(getIconWidth() * ((JavaVersion.isHighDpi()) ? 2 : 1), getIconHeight() * ((JavaVersion.isHighDpi()) ? 2 : 1), BufferedImage.TYPE_INT_ARGB); 
			// Example: size 16 with high DPI gives 2*16/1024 = 0.03125. With drawIcon's 0.1 scale,
			// path coordinate 10240 lands at 10240*0.1*0.03125 = 32 pixels.
			double iScale = (double)((JavaVersion.isHighDpi()) ? 2 : 1) * size / 1024;
			
			Graphics2D g2d = cachedImage.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2d.scale(iScale, iScale); // Scale from the 1024-unit design space to the icon size
			drawIcon(g2d, bEnabled);	
			g2d.dispose();
		}
		
		// Recorded after the check, so the next call compares against the state this image was
		// drawn for.
		lastEnabled = bEnabled;

		
		if (JavaVersion.isHighDpi()) {
			Graphics2D g2d = (Graphics2D) graphics;
			// The translation is applied outside the 0.5 scale, so x and y stay in logical units
			// and only the image is halved.
			AffineTransform tx = AffineTransform.getTranslateInstance(x, y);
			tx.scale(0.5, 0.5);
			g2d.drawImage(cachedImage, tx, null);
		} else {
			graphics.drawImage(cachedImage, x, y, null);
		}
	}

	/**
	 * Draw the icon.
	 * 
	 * @param g2d graphics context into which to draw the icon paths
	 */
	@SuppressWarnings("unused")
	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {

		java.util.LinkedList<java.awt.geom.AffineTransform> xforms = new java.util.LinkedList<java.awt.geom.AffineTransform>();
		// Saves the caller's transform so the final pop can undo the 0.1 scale.
		xforms.push(g2d.getTransform());
		{
			java.awt.geom.AffineTransform t = new java.awt.geom.AffineTransform();
			t.concatenate(new java.awt.geom.AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));
			g2d.transform(t);
		}

		// Alignment 0 draws six gray bars sharing a left edge at 2240 with varied right ends, plus
		// a rule at 1280–1920 on the left.
		if (alignment == 0) {
			java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath();
			path.moveTo(2240.0, 8320.0);
			path.lineTo(7040.0, 8320.0);
			path.lineTo(7040.0, 8960.0);
			path.lineTo(2240.0, 8960.0);
			path.closePath();
			path.moveTo(2240.0, 1920.0);
			path.lineTo(8960.0, 1920.0);
			path.lineTo(8960.0, 2560.0);
			path.lineTo(2240.0, 2560.0);
			path.closePath();
			path.moveTo(2240.0, 3200.0);
			path.lineTo(8320.0, 3200.0);
			path.lineTo(8320.0, 3840.0);
			path.lineTo(2240.0, 3840.0);
			path.closePath();
			path.moveTo(2240.0, 4480.0);
			path.lineTo(5760.0, 4480.0);
			path.lineTo(5760.0, 5120.0);
			path.lineTo(2240.0, 5120.0);
			path.closePath();
			path.moveTo(2240.0, 5760.0);
			path.lineTo(7680.0, 5760.0);
			path.lineTo(7680.0, 6400.0);
			path.lineTo(2240.0, 6400.0);
			path.closePath();
			path.moveTo(2240.0, 7040.0);
			path.lineTo(8960.0, 7040.0);
			path.lineTo(8960.0, 7680.0);
			path.lineTo(2240.0, 7680.0);
			path.closePath();
			// When disabled, bars and rule both use disabledColor.
			g2d.setPaint(bEnabled ? grayColor : disabledColor);
			g2d.fill(path);
			
			// The rule gets its own path so it can take a different paint from the bars.
			path = new java.awt.geom.GeneralPath();
			path.moveTo(1280.0, 1280.0);
			path.lineTo(1920.0, 1280.0);
			path.lineTo(1920.0, 9600.0);
			path.lineTo(1280.0, 9600.0);
			path.closePath();
			g2d.setPaint(bEnabled ? fillColor : disabledColor);
			g2d.fill(path);
		}
		else if (alignment == 2) {
			// Alignment 2 mirrors case 0: the rule sits at 8320–8960 and the bars all end at 8000.
			java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath();
			path.moveTo(8960.0, 1280.0);
			path.lineTo(8320.0, 1280.0);
			path.lineTo(8320.0, 9600.0);
			path.lineTo(8960.0, 9600.0);
			path.closePath();
			g2d.setPaint(bEnabled ? fillColor : disabledColor);
			g2d.fill(path);
			
			path = new java.awt.geom.GeneralPath();
			path.moveTo(8000.0, 1920.0);
			path.lineTo(1280.0, 1920.0);
			path.lineTo(1280.0, 2560.0);
			path.lineTo(8000.0, 2560.0);
			path.closePath();
			path.moveTo(8000.0, 8320.0);
			path.lineTo(3200.0, 8320.0);
			path.lineTo(3200.0, 8960.0);
			path.lineTo(8000.0, 8960.0);
			path.closePath();
			path.moveTo(8000.0, 7040.0);
			path.lineTo(1280.0, 7040.0);
			path.lineTo(1280.0, 7680.0);
			path.lineTo(8000.0, 7680.0);
			path.closePath();
			path.moveTo(8000.0, 5760.0);
			path.lineTo(2560.0, 5760.0);
			path.lineTo(2560.0, 6400.0);
			path.lineTo(8000.0, 6400.0);
			path.closePath();
			path.moveTo(8000.0, 4480.0);
			path.lineTo(4480.0, 4480.0);
			path.lineTo(4480.0, 5120.0);
			path.lineTo(8000.0, 5120.0);
			path.closePath();
			path.moveTo(8000.0, 3200.0);
			path.lineTo(1920.0, 3200.0);
			path.lineTo(1920.0, 3840.0);
			path.lineTo(8000.0, 3840.0);
			path.closePath();
			g2d.setPaint(bEnabled ? grayColor : disabledColor);
			g2d.fill(path);
		}
		else {
			// Any other value, negative ones included, draws two gray bars per row. One bar ends
			// at 4480 and one starts at 5760, leaving room for the rule at 4800–5440.
			java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath();
			path.moveTo(7680.0, 8320.0);
			path.lineTo(5760.0, 8320.0);
			path.lineTo(5760.0, 8960.0);
			path.lineTo(7680.0, 8960.0);
			path.lineTo(7680.0, 8320.0);
			path.closePath();
			path.moveTo(4480.0, 8320.0);
			path.lineTo(2560.0, 8320.0);
			path.lineTo(2560.0, 8960.0);
			path.lineTo(4480.0, 8960.0);
			path.lineTo(4480.0, 8320.0);
			path.closePath();
			path.moveTo(8960.0, 1920.0);
			path.lineTo(5760.0, 1920.0);
			path.lineTo(5760.0, 2560.0);
			path.lineTo(8960.0, 2560.0);
			path.lineTo(8960.0, 1920.0);
			path.closePath();
			path.moveTo(4480.0, 1920.0);
			path.lineTo(1280.0, 1920.0);
			path.lineTo(1280.0, 2560.0);
			path.lineTo(4480.0, 2560.0);
			path.lineTo(4480.0, 1920.0);
			path.closePath();
			path.moveTo(8320.0, 3200.0);
			path.lineTo(5760.0, 3200.0);
			path.lineTo(5760.0, 3840.0);
			path.lineTo(8320.0, 3840.0);
			path.lineTo(8320.0, 3200.0);
			path.closePath();
			path.moveTo(4480.0, 3200.0);
			path.lineTo(1920.0, 3200.0);
			path.lineTo(1920.0, 3840.0);
			path.lineTo(4480.0, 3840.0);
			path.lineTo(4480.0, 3200.0);
			path.closePath();
			path.moveTo(7040.0, 4480.0);
			path.lineTo(5760.0, 4480.0);
			path.lineTo(5760.0, 5120.0);
			path.lineTo(7040.0, 5120.0);
			path.lineTo(7040.0, 4480.0);
			path.closePath();
			path.moveTo(4480.0, 4480.0);
			path.lineTo(3200.0, 4480.0);
			path.lineTo(3200.0, 5120.0);
			path.lineTo(4480.0, 5120.0);
			path.lineTo(4480.0, 4480.0);
			path.closePath();
			path.moveTo(7680.0, 5760.0);
			path.lineTo(5760.0, 5760.0);
			path.lineTo(5760.0, 6400.0);
			path.lineTo(7680.0, 6400.0);
			path.lineTo(7680.0, 5760.0);
			path.closePath();
			path.moveTo(4480.0, 5760.0);
			path.lineTo(2560.0, 5760.0);
			path.lineTo(2560.0, 6400.0);
			path.lineTo(4480.0, 6400.0);
			path.lineTo(4480.0, 5760.0);
			path.closePath();
			path.moveTo(8320.0, 7040.0);
			path.lineTo(5760.0, 7040.0);
			path.lineTo(5760.0, 7680.0);
			path.lineTo(8320.0, 7680.0);
			path.lineTo(8320.0, 7040.0);
			path.closePath();
			path.moveTo(4480.0, 7040.0);
			path.lineTo(1920.0, 7040.0);
			path.lineTo(1920.0, 7680.0);
			path.lineTo(4480.0, 7680.0);
			path.lineTo(4480.0, 7040.0);
			path.closePath();
			g2d.setPaint(bEnabled ? grayColor : disabledColor);
			g2d.fill(path);
			
			path = new java.awt.geom.GeneralPath();
			path.moveTo(5440.0, 1280.0);
			path.lineTo(4800.0, 1280.0);
			path.lineTo(4800.0, 9600.0);
			path.lineTo(5440.0, 9600.0);
			path.closePath();
			g2d.setPaint(bEnabled ? fillColor : disabledColor);
			g2d.fill(path);
		}
		// Restores the entry transform; the list acts as a stack holding one entry.
		g2d.setTransform(xforms.pop());

	}

}
