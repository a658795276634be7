/*
 * Draws a text-alignment glyph, made of six horizontal bars next to or around a vertical mark, in
 * one of three layouts picked by the alignment value. A value of 0 puts the mark at the left and 2
 * puts it at the right; any other value splits each bar around a central mark. paintIcon renders
 * the glyph once into a cached ARGB image, at double resolution on HiDPI. It redraws that image
 * only when the enabled state or the resolved alignment changes. drawIcon works in a 0–10240
 * coordinate space, which paintIcon's scaling maps onto the icon's pixel size. When the icon is
 * painted on a ValueSpinner, the spinner's value replaces the stored alignment.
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

public class AlignmentIcon extends AbstractIcon {
	/** 0 = left, 1 = center, 2 = right */
	private int alignment = 0;

	/**
	 * Leaves alignment at 0, so this icon draws and describes the left layout.
	 */
	public AlignmentIcon(int size) {
		this.size = size;
	}

	/**
	 * Any int is accepted. describe adds a suffix only for 0, 1 or 2, while drawIcon draws the
	 * centered layout for every value except 0 and 2.
	 */
	public AlignmentIcon(int size, int alignment) {
		this.size = size;
		this.alignment = alignment;
	}

	/**
	 * @see com.solvalio.pdfViewer.icons.AbstractIcon#describe()
	 */
	@Override
	public String describe() {
		// Starts empty, so an alignment outside 0–2 appends nothing to the base description.
		String sType = ""; //$NON-NLS-1$
		switch (alignment) {
		case 0:
			sType = "Left"; //$NON-NLS-1$
			break;
		case 1:
			sType = "Center"; //$NON-NLS-1$
			break;
		case 2:
			sType = "Right"; //$NON-NLS-1$
			break;
		default:
			break;
		}
		return super.describe() + sType;
	}

	/**
	 * @see com.solvalio.pdfViewer.icons.AbstractIcon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
	 */
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// A null component counts as enabled, so the icon can be painted without a host component.
		boolean bEnabled = c == null ? true : c.isEnabled();

		// Inside a ValueSpinner the spinner's current value overrides the stored alignment, so
		// one icon instance follows the spinner's value.
		int alignVal = alignment;
		if (c instanceof ValueSpinner) {
			// A disabled spinner always shows the left variant, whatever value it holds.
			alignVal = c.isEnabled() ? PdfUtil.toInt(((ValueSpinner) c).getValue()) : 0;
		}
		
		// The bitmap is rebuilt only on the first paint, after an enabled/disabled change, or when
		// the spinner's value differs from the alignment last drawn. Otherwise the existing bitmap
		// is reused as is.
		if (cachedImage == null || lastEnabled != bEnabled || alignment != alignVal) {
			// Storing the resolved value here means the next comparison, and drawIcon, both use
			// the spinner's value.
			alignment = alignVal;
			// On HiDPI the image is twice the icon's width and height, so that it can be drawn at
			// half scale below with twice the pixel density.
			cachedImage = new BufferedImage(getIconWidth() * (JavaVersion.isHiDpi() ? 2 : 1), getIconHeight() * (JavaVersion.isHiDpi() ? 2 : 1), BufferedImage.TYPE_INT_ARGB);

			// Together with drawIcon's 0.1 transform, this maps path coordinates 0–10240 onto
			// 0–size pixels, doubled on HiDPI. For example, size 16 gives 16/1024 = 0.015625, so
			// 10240 × 0.1 × 0.015625 = 16 px and a 640-unit bar becomes 1 px.
			double dScale = ((JavaVersion.isHiDpi() ? 2 : 1) * (double) size) / 1024;

			Graphics2D g2 = cachedImage.createGraphics();
			// Antialiasing smooths bar edges that fall between pixels. At size 24, for example, a
			// 640-unit bar is 1.5 px thick.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.scale(dScale, dScale);

			drawIcon(g2, bEnabled);

			// Releases the Graphics2D created for the cached image once all drawing into it is
			// done.
			g2.dispose();
		}
		// Recorded on every paint so that the next call can detect a change in the component's
		// enabled state.
		lastEnabled = bEnabled;
		if (JavaVersion.isHiDpi()) {
			Graphics2D g2d = (Graphics2D) g;
			// Translate, then scale: an image pixel (px, py) lands at (x + px/2, y + py/2), so the
			// double-size bitmap covers the icon's normal area at (x, y).
			AffineTransform at = AffineTransform.getTranslateInstance(x, y);
			at.scale(.5, .5);
			g2d.drawImage(cachedImage, at, null);
		} else {
			// Without HiDPI the image is already at icon size and is copied unscaled.
			g.drawImage(cachedImage, x, y, null);
		}
	}

	/**
	 * @see com.solvalio.pdfViewer.icons.AbstractIcon#drawIcon(java.awt.Graphics2D, boolean)
	 */

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		// The incoming transform is saved here and restored at the end, so the caller's Graphics2D
		// is not left with the 0.1 scale applied.
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		transforms.push(g2d.getTransform());

		// Scale to 0-1024
		g2d.transform(new AffineTransform(0.1f, 0, 0, .1f, 0, 0));

		// Left layout: every bar starts at x = 2240, just right of the mark at 1280–1920, and only
		// the right ends vary. Bars and mark do not overlap in any layout, so fill order has no
		// visual effect.
		if (alignment == 0) {

			// the lines
			GeneralPath lines = new GeneralPath();
			lines.moveTo(2240, 8320);
			lines.lineTo(7040, 8320);
			lines.lineTo(7040, 8960);
			lines.lineTo(2240, 8960);
			lines.closePath();

			lines.moveTo(2240, 1920);
			lines.lineTo(8960, 1920);
			lines.lineTo(8960, 2560);
			lines.lineTo(2240, 2560);
			lines.closePath();

			lines.moveTo(2240, 3200);
			lines.lineTo(8320, 3200);
			lines.lineTo(8320, 3840);
			lines.lineTo(2240, 3840);
			lines.closePath();

			lines.moveTo(2240, 4480);
			lines.lineTo(5760, 4480);
			lines.lineTo(5760, 5120);
			lines.lineTo(2240, 5120);
			lines.closePath();

			lines.moveTo(2240, 5760);
			lines.lineTo(7680, 5760);
			lines.lineTo(7680, 6400);
			lines.lineTo(2240, 6400);
			lines.closePath();

			lines.moveTo(2240, 7040);
			lines.lineTo(8960, 7040);
			lines.lineTo(8960, 7680);
			lines.lineTo(2240, 7680);
			lines.closePath();

			// Bars use grayColor and the mark uses fillColor; both are replaced by disabledColor
			// when disabled.
			g2d.setPaint(bEnabled ? grayColor : disabledColor);
			g2d.fill(lines);

			// the mark
			GeneralPath mark = new GeneralPath();
			mark.moveTo(1280, 1280);
			mark.lineTo(1920, 1280);
			mark.lineTo(1920, 9600);
			mark.lineTo(1280, 9600);
			mark.closePath();

			g2d.setPaint(bEnabled ? fillColor : disabledColor);
			g2d.fill(mark);
		} else if (alignment == 2) {

			// the mark
			GeneralPath mark = new GeneralPath();
			// Right layout mirrors the left one: the mark spans 8320–8960, and every bar ends at x
			// = 8000 with varying left edges.
			mark.moveTo(8960, 1280);
			mark.lineTo(8320, 1280);
			mark.lineTo(8320, 9600);
			mark.lineTo(8960, 9600);
			mark.closePath();

			g2d.setPaint(bEnabled ? fillColor : disabledColor);
			g2d.fill(mark);

			// the lines
			GeneralPath lines = new GeneralPath();

			lines.moveTo(8000, 1920);
			lines.lineTo(1280, 1920);
			lines.lineTo(1280, 2560);
			lines.lineTo(8000, 2560);
			lines.closePath();

			lines.moveTo(8000, 8320);
			lines.lineTo(3200, 8320);
			lines.lineTo(3200, 8960);
			lines.lineTo(8000, 8960);
			lines.closePath();

			lines.moveTo(8000, 7040);
			lines.lineTo(1280, 7040);
			lines.lineTo(1280, 7680);
			lines.lineTo(8000, 7680);
			lines.closePath();

			lines.moveTo(8000, 5760);
			lines.lineTo(2560, 5760);
			lines.lineTo(2560, 6400);
			lines.lineTo(8000, 6400);
			lines.closePath();

			lines.moveTo(8000, 4480);
			lines.lineTo(4480, 4480);
			lines.lineTo(4480, 5120);
			lines.lineTo(8000, 5120);
			lines.closePath();

			lines.moveTo(8000, 3200);
			lines.lineTo(1920, 3200);
			lines.lineTo(1920, 3840);
			lines.lineTo(8000, 3840);
			lines.closePath();

			g2d.setPaint(bEnabled ? grayColor : disabledColor);
			g2d.fill(lines);
		} else {
			// the lines
			GeneralPath lines = new GeneralPath();
			// Centered layout, used for 1 and for any value other than 0 and 2. Each bar is split
			// into a piece ending at 4480 and a piece starting at 5760, leaving a gap symmetric
			// about 5120 that holds the mark (4800–5440). For example, the top row spans 1280–4480
			// and 5760–8960, both 640 to 3840 units from the centre.
			lines.moveTo(7680, 8320);
			lines.lineTo(5760, 8320);
			lines.lineTo(5760, 8960);
			lines.lineTo(7680, 8960);
			lines.lineTo(7680, 8320);
			lines.closePath();

			lines.moveTo(4480, 8320);
			lines.lineTo(2560, 8320);
			lines.lineTo(2560, 8960);
			lines.lineTo(4480, 8960);
			lines.lineTo(4480, 8320);
			lines.closePath();

			lines.moveTo(8960, 1920);
			lines.lineTo(5760, 1920);
			lines.lineTo(5760, 2560);
			lines.lineTo(8960, 2560);
			lines.lineTo(8960, 1920);
			lines.closePath();

			lines.moveTo(4480, 1920);
			lines.lineTo(1280, 1920);
			lines.lineTo(1280, 2560);
			lines.lineTo(4480, 2560);
			lines.lineTo(4480, 1920);
			lines.closePath();

			lines.moveTo(8320, 3200);
			lines.lineTo(5760, 3200);
			lines.lineTo(5760, 3840);
			lines.lineTo(8320, 3840);
			lines.lineTo(8320, 3200);
			lines.closePath();

			lines.moveTo(4480, 3200);
			lines.lineTo(1920, 3200);
			lines.lineTo(1920, 3840);
			lines.lineTo(4480, 3840);
			lines.lineTo(4480, 3200);
			lines.closePath();

			lines.moveTo(7040, 4480);
			lines.lineTo(5760, 4480);
			lines.lineTo(5760, 5120);
			lines.lineTo(7040, 5120);
			lines.lineTo(7040, 4480);
			lines.closePath();

			lines.moveTo(4480, 4480);
			lines.lineTo(3200, 4480);
			lines.lineTo(3200, 5120);
			lines.lineTo(4480, 5120);
			lines.lineTo(4480, 4480);
			lines.closePath();

			lines.moveTo(7680, 5760);
			lines.lineTo(5760, 5760);
			lines.lineTo(5760, 6400);
			lines.lineTo(7680, 6400);
			lines.lineTo(7680, 5760);
			lines.closePath();

			lines.moveTo(4480, 5760);
			lines.lineTo(2560, 5760);
			lines.lineTo(2560, 6400);
			lines.lineTo(4480, 6400);
			lines.lineTo(4480, 5760);
			lines.closePath();

			lines.moveTo(8320, 7040);
			lines.lineTo(5760, 7040);
			lines.lineTo(5760, 7680);
			lines.lineTo(8320, 7680);
			lines.lineTo(8320, 7040);
			lines.closePath();

			lines.moveTo(4480, 7040);
			lines.lineTo(1920, 7040);
			lines.lineTo(1920, 7680);
			lines.lineTo(4480, 7680);
			lines.lineTo(4480, 7040);
			lines.closePath();

			g2d.setPaint(bEnabled ? grayColor : disabledColor);
			g2d.fill(lines);

			// the mark
			GeneralPath mark = new GeneralPath();
			mark.moveTo(5440, 1280);
			mark.lineTo(4800, 1280);
			mark.lineTo(4800, 9600);
			mark.lineTo(5440, 9600);
			mark.closePath();

			g2d.setPaint(bEnabled ? fillColor : disabledColor);
			g2d.fill(mark);

		}
		// restoring graphics settings
		g2d.setTransform(transforms.pop());
	}

}
