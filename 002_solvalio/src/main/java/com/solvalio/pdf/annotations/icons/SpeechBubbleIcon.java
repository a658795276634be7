/*
 * Paints a rounded bubble outline with a tail, built only from cubic curves on a 10240-unit grid,
 * into an AppearanceBuilder at the icon's width and height. draw flips the y axis, scales the grid
 * uniformly to fit, then paints the outline filled with the setColor colour and stroked in black
 * at 0.75.
 */
package com.solvalio.pdf.annotations.icons;

import com.solvalio.pdf.dialogs.AppearanceBuilder;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class SpeechBubbleIcon implements AnnotationIcon {
	private double width, height;
	private Color color;
	private final static int REF_WIDTH = 10240;
	private final static int REF_HEIGHT = 10240;
	private static final float LINE_WIDTH = 0.75f;
	
	public SpeechBubbleIcon(double w, double h) {
		this.width = w;
		this.height = h;
	}

	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public void draw(AppearanceBuilder gBuilder) {
		GeneralPath path = new GeneralPath();

		// The body is centred on (5120, 4160) and reaches x 640 and 9600 at that height; starting
		// from its lowest point (5120, 640), the outline goes up the right side, out along the
		// tail to (5120, 9280), back in at (4978, 7678), and down the left side.
		path.moveTo(5120, 640);
        path.curveTo(7594, 640, 9600, 2216, 9600, 4160);
        path.curveTo(9600, 5071, 9160, 5900, 8438, 6525);
        path.curveTo(8330, 6618, 8264, 6728, 8232, 6866);
        path.curveTo(7914, 8259, 6746, 9280, 5120, 9280);
        path.curveTo(5333, 9067, 5474, 8805, 5569, 8519);
        path.curveTo(5635, 8321, 5606, 8121, 5485, 7950);
        path.curveTo(5365, 7778, 5187, 7683, 4978, 7678);
        path.curveTo(2569, 7619, 640, 6067, 640, 4160);
        path.curveTo(640, 2216, 2646, 640, 5120, 640);
        path.closePath();
        
   		// Flip the y axis and scale the reference grid down to the icon size
   		AffineTransform at = new AffineTransform(1, 0, 0, -1, 0, height);
   		double scaleX = width / REF_WIDTH;
   		double scaleY = height / REF_HEIGHT;
   		// With a 10 by 30 icon the scale is 10/10240, so the body's width of 8960 units becomes
   		// 8.75 and the grid takes only 10 of the 30 units of height.
   		double scale = Math.min(scaleX, scaleY);
   		at.scale(scale, scale);
   		Shape transformed = at.createTransformedShape(path);
   		gBuilder.setLineWidth(LINE_WIDTH);
   		gBuilder.setFillColor(color);
   		gBuilder.setStrokeColor(Color.black);
		gBuilder.paintShape(transformed);	
	}

}
