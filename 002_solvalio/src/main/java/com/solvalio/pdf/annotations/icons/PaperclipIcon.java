/*
 * Paints one closed outline that traces both edges of a looped wire, laid out on a 10240-unit
 * grid, into an AppearanceBuilder. draw flips the y axis and scales the outline uniformly to fit
 * the constructor's width and height, then fills it with the setColor colour and strokes it in
 * black at a fixed line width.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class PaperclipIcon implements AnnotationIcon {
	private double width, height;
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;
	
	public PaperclipIcon(double w, double h) {
		this.width = w;
		this.height = h;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void draw(AppearanceBuilder gBuilder) {
		GeneralPath path = new GeneralPath();

		// From (5440, 100) the outline follows one edge of the wire round every bend and back
		// along the other edge, closing with a curve into the start point; the wire is 640 units
		// thick throughout, e.g. x 7040 to 7680 and x 3200 to 3840.
		path.moveTo(5440, 100);
        path.curveTo(6677, 320, 7680, 1323, 7680, 2560);
        path.lineTo(7680, 7520);
        // Each free end is capped by two quarter-round curves of radius 160, here (7680, 7520) to
        // (7520, 7680), a flat 320-unit edge, then down to (7040, 7520).
        path.curveTo(7680, 7608, 7608, 7680, 7520, 7680);
        path.lineTo(7200, 7680);
        path.curveTo(7112, 7680, 7040, 7608, 7040, 7520);
        path.lineTo(7040, 2560);
        path.curveTo(7040, 1676, 6324, 960, 5440, 960);
        path.curveTo(4556, 960, 3840, 1676, 3840, 2560);
        path.lineTo(3840, 8160);
        path.curveTo(3840, 8779, 4341, 9280, 4960, 9280);
        path.curveTo(5579, 9280, 6080, 8779, 6080, 8160);
        path.lineTo(6080, 3840);
        path.curveTo(6080, 3487, 5794, 3200, 5440, 3200);
        path.curveTo(5087, 3200, 4800, 3487, 4800, 3840);
        path.lineTo(4800, 6880);
        path.curveTo(4800, 6968, 4728, 7040, 4640, 7040);
        path.lineTo(4320, 7040);
        path.curveTo(4232, 7040, 4160, 6968, 4160, 6880);
        path.lineTo(4160, 3840);
        path.curveTo(4160, 3133, 4733, 2560, 5440, 2560);
        path.curveTo(6147, 2560, 6720, 3133, 6720, 3840);
        path.lineTo(6720, 8160);
        path.curveTo(6720, 9132, 5932, 9920, 4960, 9920);
        path.curveTo(3988, 9920, 3200, 9132, 3200, 8160);
        path.lineTo(3200, 2560);
        path.curveTo(3200, 1323, 4203, 320, 5440, 100);
        path.closePath();

   		// Flip the y axis and scale the reference grid down to the icon size
   		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
   		double scaleX = width / REF_WIDTH;
   		double scaleY = height / REF_HEIGHT;
   		// A 20 by 20 icon gives scale 20/10240, so the 640-unit wire becomes 1.25 wide, while the
   		// stroke set below stays 0.75 because it is not scaled.
   		double scale = Math.min(scaleX, scaleY);
   		at.scale(scale, scale);
   		Shape transformed = at.createTransformedShape(path);
   		gBuilder.setLineWidth(LINE_WIDTH);
   		gBuilder.setFillColor(color);
   		gBuilder.setStrokeColor(Color.black);
		gBuilder.paintShape(transformed);	
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public double getHeight() {
		return height;
	}

}
