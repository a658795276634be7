/*
 * Paints a pair of glasses in two fills on a coordinate grid ten times the icon units: first two
 * crescent highlights, then a frame whose lens openings are cut out so the highlights show
 * through. The caller's transform is pushed on a local stack before scaling and popped at the end,
 * so g2d is left as it was. Colours come from the inherited fillColor, grayColor and disabledColor
 * fields, chosen by isEnabled.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class GlassesIcon extends AbstractIcon {

	public GlassesIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean isEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		
		transforms.push(g2d.getTransform());
		// Scales path coordinates by 0.1, so for example x 9600 lands at 960.
		g2d.transform(new AffineTransform(.1f, 0, 0, .1f, 0f, 0f));
		
		GeneralPath gp = new GeneralPath();
		// Left highlight: a circle of radius 1120 round (2720, 6560) with a round notch taken out
		// of its upper-left, running from (1670, 6170) back to (2330, 5510).
		gp.moveTo(2720f, 5440f);
		gp.curveTo(3339f, 5440f, 3840f, 5941f, 3840f, 6560f);
		gp.curveTo(3840f, 7179f, 3339f, 7680f, 2720f, 7680f);
		gp.curveTo(2101f, 7680f, 1600f, 7179f, 1600f, 6560f);
		gp.curveTo(1600f, 6425f, 1624f, 6296f, 1670f, 6170f);
		gp.curveTo(1754f, 6308f, 1906f, 6400f, 2080f, 6400f);
		gp.curveTo(2345f, 6400f, 2560f, 6185f, 2560f, 5920f);
		gp.curveTo(2560f, 5746f, 2468f, 5594f, 2330f, 5510f);
		gp.curveTo(2456f, 5464f, 2586f, 5440f, 2720f, 5440f);
		gp.closePath();
		
		// Right highlight, the same shape shifted 4800 units to the right.
		gp.moveTo(7520f, 5440f);
		gp.curveTo(8139f, 5440f, 8640f, 5941f, 8640f, 6560f);
		gp.curveTo(8640f, 7179f, 8139f, 7680f, 7520f, 7680f);
		gp.curveTo(6901f, 7680f, 6400f, 7179f, 6400f, 6560f);
		gp.curveTo(6400f, 6425f, 6424f, 6296f, 6470f, 6170f);
		gp.curveTo(6554f, 6308f, 6706f, 6400f, 6880f, 6400f);
		gp.curveTo(7145f, 6400f, 7360f, 6185f, 7360f, 5920f);
		gp.curveTo(7360f, 5746f, 7268f, 5594f, 7130f, 5510f);
		gp.curveTo(7257f, 5463f, 7384f, 5440f, 7520f, 5440f);
		gp.closePath();
		
		g2d.setPaint(isEnabled ? fillColor : disabledColor);
		g2d.fill(gp);
		
		// glasses frame with lens cut-outs
		gp = new GeneralPath();
		gp.moveTo(3360f, 1920f);
		gp.curveTo(3784f, 1920f, 4153f, 2156f, 4343f, 2503f);
		
		gp.curveTo(4558f, 2338f, 4828f, 2240f, 5120f, 2240f);
		gp.curveTo(5412f, 2240f, 5682f, 2338f, 5897f, 2503f);
		
		gp.curveTo(6087f, 2156f, 6456f, 1920f, 6880f, 1920f);
		gp.curveTo(7300f, 1920f, 7686f, 2141f, 7858f, 2494f);
		gp.curveTo(8368f, 3544f, 8918f, 4613f, 9401f, 5671f);
		gp.curveTo(9528f, 5941f, 9600f, 6242f, 9600f, 6560f);
		gp.curveTo(9600f, 7709f, 8669f, 8640f, 7520f, 8640f);
		gp.curveTo(6406f, 8640f, 5497f, 7765f, 5443f, 6664f);
		gp.curveTo(5342f, 6700f, 5233f, 6720f, 5120f, 6720f);
		gp.curveTo(5007f, 6720f, 4898f, 6700f, 4797f, 6664f);
		gp.curveTo(4743f, 7765f, 3834f, 8640f, 2720f, 8640f);
		gp.curveTo(1571f, 8640f, 640f, 7709f, 640f, 6560f);
		gp.curveTo(640f, 6242f, 712f, 5941f, 839f, 5671f);
		gp.curveTo(1322f, 4612f, 1872f, 3544f, 2382f, 2494f);
		gp.curveTo(2554f, 2141f, 2940f, 1920f, 3360f, 1920f);
		gp.closePath();
		
		// Lens openings of radius 1440, wider than the 1120 highlights; they run opposite to the
		// outer frame contour, so under GeneralPath's default non-zero winding rule they become
		// holes.
		gp.moveTo(2720f, 5120f);
		gp.curveTo(1925f, 5120f, 1280f, 5765f, 1280f, 6560f);
		gp.curveTo(1280f, 7355f, 1925f, 8000f, 2720f, 8000f);
		gp.curveTo(3515f, 8000f, 4160f, 7355f, 4160f, 6560f);
		gp.curveTo(4160f, 5765f, 3515f, 5120f, 2720f, 5120f);
		gp.closePath();
		
		gp.moveTo(7520f, 5120f);
		gp.curveTo(6725f, 5120f, 6080f, 5765f, 6080f, 6560f);
		gp.curveTo(6080f, 7355f, 6725f, 8000f, 7520f, 8000f);
		gp.curveTo(8315f, 8000f, 8960f, 7355f, 8960f, 6560f);
		gp.curveTo(8960f, 5765f, 8315f, 5120f, 7520f, 5120f);
		gp.closePath();
		
		g2d.setPaint(isEnabled ? grayColor : disabledColor);
		g2d.fill(gp);
		
		
		// Restores the transform saved at the start, so later painting is not scaled.
		g2d.setTransform(transforms.pop());
	}

}
