/*
 * Draws a ring with a diagonal handle plus a left-pointing arrow, as three filled parts that each
 * switch to the disabled colour when not enabled. The handle uses a fixed RGB colour, the ring
 * uses the inherited gray colour and the arrow uses the fill colour. The handle and arrow are
 * written at ten times the drawing scale under a 0.1 scale. The ring is written at the incoming
 * scale and drawn under an extra 10x factor. A stack of saved transforms lets each stage return to
 * the one before it.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import com.solvalio.pdf.dialogs.FontSizeUtil;

public class SearchIcon extends ResourceIcon {

	public SearchIcon(int sz) {
		// The requested size is passed through FontSizeUtil.scaleSize, unlike the raw size used by
		// AbstractIcon subclasses here.
		size = FontSizeUtil.scaleSize(sz);
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> states = new LinkedList<AffineTransform>();
		states.push(g2d.getTransform());

		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		//Handle
		GeneralPath path = new GeneralPath();
		// The handle is a rounded bar running diagonally from about (598.6, 598.6) to (981.8,
		// 981.8) once scaled by 0.1.
		path.moveTo(5986, 6814);
		path.lineTo(6814, 5986);
		path.curveTo(6938, 5862, 7142, 5862, 7266, 5986);
		path.lineTo(9694, 8414);
		path.curveTo(9818, 8538, 9818, 8742, 9694, 8866);
		path.lineTo(8866, 9694);
		path.curveTo(8742, 9818, 8538, 9818, 8414, 9694);
		path.lineTo(5986, 7266);
		path.curveTo(5862, 7142, 5862, 6938, 5986, 6814);
		path.closePath();

		g2d.setPaint(enabled ? new Color(0xEDC87E) : disabledColor);
		g2d.fill(path);
		// Saves the 0.1-scaled transform so the ring's extra factor can be removed before the
		// arrow is drawn.
		states.push(g2d.getTransform());

		//Ring
		g2d.transform(new AffineTransform(10.0f, 0, 0, 10.0f, 0, 0));
		
		// With the 0.1 scale, the net factor here is about 1, so ring coordinates such as 671.9998
		// land near 672 in the incoming space. There the ring's lower-right tail meets the start
		// of the handle at 598.6.
		path = new GeneralPath();
		path.moveTo(352.6, 33.1992);
		path.curveTo(176.20001, 33.1992, 31.200012, 177.01015, 31.200012, 352.59918);
		path.curveTo(31.200012, 395.79605, 35.974586, 445.15558, 95.72931, 527.30615);
		path.lineTo(146.90831, 478.07416);
		path.curveTo(103.640305, 422.54044, 97.099915, 400.3792, 97.099915, 352.60016);
		path.curveTo(97.099915, 208.92725, 211.49991, 97.10016, 352.5999, 97.10016);
		path.curveTo(493.69992, 97.10016, 608.0999, 211.50015, 608.0999, 352.60016);
		path.curveTo(608.0999, 491.35718, 510.8229, 568.0001, 473.6059, 570.0001);
		path.lineTo(510.8229, 568.0001);
		path.curveTo(536.0465, 566.64465, 548.1334, 589.6008, 548.1334, 601.3341);
		path.lineTo(548.1334, 601.3849);
		path.curveTo(548.1334, 601.3341, 548.1998, 608.19934, 548.1998, 608.19934);
		path.lineTo(585.401, 649.4005);
		path.lineTo(649.401, 585.4005);
		path.lineTo(608.1998, 544.19934);
		path.curveTo(648.2988, 490.79935, 671.9998, 424.50034, 671.9998, 352.60034);
		path.curveTo(671.9998, 176.20035, 528.9998, 33.19934, 352.59982, 33.19934);
		path.closePath();
		
		g2d.setPaint(enabled ? grayColor : disabledColor);
		g2d.fill(path);
		g2d.setTransform(states.pop()); // Eliminating the 10x transformation

		//Arrow
		path = new GeneralPath();
		// The arrow tip lies near x 300 to 382 at y about 6720, and the shaft ends at x 5121.327,
		// all in the 0.1-scaled space.
		path.moveTo(3775.49, 4982);
		path.lineTo(2678.71, 6080);
		path.lineTo(4908.23, 6080);
		path.curveTo(5025.433, 6080, 5121.327, 6176, 5121.327, 6293.333);
		path.lineTo(5121.327, 7146.666);
		path.curveTo(5121.327, 7263.999, 5025.4336, 7359.999, 4908.23, 7359.999);
		path.lineTo(2678.71, 7359.999);
		path.lineTo(3775.49, 8457.999);
		path.curveTo(3806.7886, 8488.666, 3815.4456, 8533.332, 3798.7974, 8573.999);
		path.curveTo(3781.4832, 8614.666, 3744.1912, 8639.999, 3700.2402, 8639.999);
		path.lineTo(2325.7703, 8639.999);
		path.curveTo(2208.5674, 8639.999, 2107.3462, 8597.999, 2024.7712, 8514.666);
		path.lineTo(381.93127, 6870.676);
		path.curveTo(299.35727, 6788.0156, 299.35727, 6652.0156, 381.93228, 6569.3457);
		path.lineTo(2024.7722, 4924.6855);
		path.curveTo(2107.3523, 4842.0156, 2208.5723, 4800.0156, 2325.7722, 4800.0156);
		path.lineTo(3700.2422, 4800.0156);
		path.curveTo(3744.1934, 4800.0156, 3781.4854, 4825.349, 3798.7993, 4866.0156);
		path.curveTo(3815.4475, 4906.682, 3806.7905, 4950.682, 3775.492, 4982.0156);
		path.closePath();

		g2d.setPaint(enabled ? fillColor : disabledColor);
		g2d.fill(path);		
		// The ring step already popped the 0.1-scaled entry, so this second pop returns the
		// transform the method was called with.
		g2d.setTransform(states.pop()); // Eliminating the Scale transformation
	}
}
