/*
 * Paints a filled vertical rounded bar with a left-pointing chevron to its right, in a space
 * scaled by 0.1, and then puts the caller's transform back.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;
import com.solvalio.pdf.dialogs.FontSizeUtil;

public class ChevronBarIcon extends ResourceIcon {
	public ChevronBarIcon(int width) {
		// DotGridIcon and SpeakerIcon store their width unchanged; here it goes through
		// FontSizeUtil.scale first.
		this.size = FontSizeUtil.scale(width);
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		// Used as a stack: the caller's transform is pushed before scaling and popped at the end,
		// so later painting is not drawn ten times smaller.
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();

		transforms.push(g2.getTransform());
		// Path coordinates are in tenths of a unit, so the chevron tip near x 4106 lands at about
		// 411.
		g2.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		GeneralPath path = new GeneralPath();
		// Chevron outline: from the top-right corner down to the tip at y 5120 and back, with the
		// inner notch at 6720,5120 setting the arm width; the curves round each corner.
		path.moveTo(7851, 1273);
		path.lineTo(4231, 4894);
		path.curveTo(4106, 5018, 4106, 5222, 4231, 5346);
		path.lineTo(7851, 8967);
		path.curveTo(7976, 9091, 8179, 9091, 8304, 8967);
		path.lineTo(9209, 8062);
		path.curveTo(9334, 7937, 9334, 7734, 9209, 7609);
		path.lineTo(6720, 5120);
		path.lineTo(9209, 2631);
		path.curveTo(9334, 2506, 9334, 2303, 9209, 2178);
		path.lineTo(8304, 1273);
		path.curveTo(8179, 1149, 7976, 1149, 7851, 1273);
		path.closePath();
		g2.setPaint(enabled? fillColor : disabledColor);
		g2.fill(path);

		// No setPaint before this fill, so the bar keeps the chevron's paint and both shapes
		// switch colour together.
		path = new GeneralPath();
		path.moveTo(3520, 1280);
		path.lineTo(2240, 1280);
		path.curveTo(2064, 1280, 1920, 1424, 1920, 1600);
		path.lineTo(1920, 8640);
		path.curveTo(1920, 8816, 2064, 8960, 2240, 8960);
		path.lineTo(3520, 8960);
		path.curveTo(3696, 8960, 3840, 8816, 3840, 8640);
		path.lineTo(3840, 1600);
		path.curveTo(3840, 1424, 3696, 1280, 3520, 1280);
		path.closePath();
		g2.fill(path);

		g2.setTransform(transforms.pop());
	}
}
