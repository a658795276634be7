/*
 * Paints a page glyph in layers: a white page with a bevelled top-right corner, a gray border
 * broken at the middle of each side plus a corner flap, a hollow gray rectangle in the middle, and
 * then bars in fillColor that cross the page edges through those breaks toward the rectangle.
 * Coordinates are in tenths of the caller's units because of the 0.1 scale applied first, and the
 * caller's transform is restored at the end. When forceEnabled is false, every layer is filled
 * with disabledColor.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class DocumentIcon extends AbstractIcon{

	public DocumentIcon(int size) {
		this.size = size;
	}
	
	@Override
	protected void drawIcon(Graphics2D g2d, boolean forceEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();
		// Saving the incoming transform lets the final setTransform undo the 0.1 scale; without
		// it, the caller's later drawing would stay shrunk tenfold.
		transforms.push(g2d.getTransform());		
		g2d.transform(new AffineTransform(.1f, 0, 0, .1f, 0, 0));
	
		//document
		GeneralPath document = new GeneralPath();
		document.moveTo(1280, 640);
		document.lineTo(6510, 640);
		document.curveTo(6862, 640, 7166, 766, 7415, 1015);
		document.lineTo(8585, 2185);
		document.curveTo(8834, 2434, 8960, 2738, 8960, 3090);
		document.lineTo(8960, 9600);
		document.lineTo(1280, 9600);
		document.lineTo(1280, 640);
		document.closePath();
	

		g2d.setPaint(forceEnabled? Color.white : disabledColor);
		g2d.fill(document);
		
		// Every border piece goes into this one path and gets one fill. Each side leaves a gap
		// between 4480 and 5760, and the bars drawn later pass through those gaps.
		GeneralPath folds = new GeneralPath();
		
		//fold in upper left corner
		folds.moveTo(1280, 640);
		folds.lineTo(4480, 640);
		folds.lineTo(4480, 1280);
		folds.lineTo(1920, 1280);
		folds.lineTo(1920, 4480);
		folds.lineTo(1280, 4480);
		folds.lineTo(1280, 640);
		folds.closePath();
		
		//paper flap in top right corner
		folds.moveTo(7040, 1600);
		folds.lineTo(7040, 2560);
		folds.lineTo(8000, 2560);
		folds.lineTo(7040, 1600);
		folds.closePath();
		
		//divot out of top right corner
		folds.moveTo(5760, 1280);
		folds.lineTo(5760, 640);
		folds.lineTo(6510, 640);
		folds.curveTo(6862, 640, 7166, 766, 7415, 1015);
		folds.lineTo(8585, 2185);
		folds.curveTo(8834, 2434, 8960, 2738, 8960, 3090);
		folds.lineTo(8960, 4480);
		folds.lineTo(8320, 4480);
		folds.lineTo(8320, 3520);
		folds.curveTo(8320, 3344, 8176, 3200, 8000, 3200);
		folds.lineTo(6400, 3200);
		folds.lineTo(6400, 1600);
		folds.curveTo(6400, 1424, 6256, 1280, 6080, 1280);
		folds.lineTo(5760, 1280);
		folds.closePath();
		
		//divot out of bottom right corner
		folds.moveTo(8320, 5760);
		folds.lineTo(8960, 5760);
		folds.lineTo(8960, 9600);
		folds.lineTo(5760, 9600);
		folds.lineTo(5760, 8960);
		folds.lineTo(8320, 8960);
		folds.lineTo(8320, 5760);
		folds.closePath();
		
		//divot out of bottom left corner
		folds.moveTo(4480, 8960);
		folds.lineTo(4480, 9600);
		folds.lineTo(1280, 9600);
		folds.lineTo(1280, 5760);
		folds.lineTo(1920, 5760);
		folds.lineTo(1920, 8960);
		folds.lineTo(4480, 8960);
		folds.closePath();
		
		g2d.setPaint(forceEnabled? grayColor : disabledColor);
		g2d.fill(folds);
		
		//window of text
		double[] cp1 = {3200, 3840};
		double[] cp2 = {3200, 6400};
		double[] cp3 = {6984, 6400};
		double[] cp4 = {6984, 3840};

		GeneralPath window = new GeneralPath();
		window.moveTo((float) cp1[0], (float) cp1[1]);
		window.lineTo((float) cp2[0], (float) cp2[1]);
		window.lineTo((float) cp3[0], (float) cp3[1]);
		window.lineTo((float) cp4[0], (float) cp4[1]);
		window.lineTo((float) cp1[0], (float) cp1[1]);
		window.closePath();

		cp1 = new double[] {3840, 5760};
		cp2 = new double[] {3840, 4480};
		cp3 = new double[] {6344, 4480};
		cp4 = new double[] {6344, 5760};

		window.moveTo((float) cp1[0], (float) cp1[1]);
		window.lineTo((float) cp2[0], (float) cp2[1]);
		window.lineTo((float) cp3[0], (float) cp3[1]);
		window.lineTo((float) cp4[0], (float) cp4[1]);
		window.lineTo((float) cp1[0], (float) cp1[1]);
		window.closePath();

		// No setPaint comes before this fill, so the frame keeps the folds' grayColor or
		// disabledColor. Moving the next setPaint above this line would recolour it.
		g2d.fill(window);
		
		//margin around lines of text
		GeneralPath topMargin = new GeneralPath();
		// These horizontal bars run from x 640 to 2880 and from 7360 to 9600, past the page edges
		// at 1280 and 8960, inside the side gaps at y 4800 to 5440.
		cp1 = new double[] {640, 4800};
		cp2 = new double[] {640, 5440};
		cp3 = new double[] {2880, 5440};
		cp4 = new double[] {2880, 4800};

		topMargin.moveTo((float) cp1[0], (float) cp1[1]);
		topMargin.lineTo((float) cp2[0], (float) cp2[1]);
		topMargin.lineTo((float) cp3[0], (float) cp3[1]);
		topMargin.lineTo((float) cp4[0], (float) cp4[1]);
		topMargin.lineTo((float) cp1[0], (float) cp1[1]);
		topMargin.closePath();

		cp1 = new double[] {7360, 4800};
		cp2 = new double[] {7360, 5440};
		cp3 = new double[] {9600, 5440};
		cp4 = new double[] {9600, 4800};

		topMargin.moveTo((float) cp1[0], (float) cp1[1]);
		topMargin.lineTo((float) cp2[0], (float) cp2[1]);
		topMargin.lineTo((float) cp3[0], (float) cp3[1]);
		topMargin.lineTo((float) cp4[0], (float) cp4[1]);
		topMargin.lineTo((float) cp1[0], (float) cp1[1]);
		topMargin.closePath();

		g2d.setPaint(forceEnabled? fillColor : disabledColor);
		g2d.fill(topMargin);		
		
		//internal lines
		GeneralPath internal = new GeneralPath();
		// These vertical bars span y 6712 to 9912 and y 320 to 3520, so they also cross the page's
		// top (640) and bottom (9600) through the border gaps.
		cp1 = new double[] {4802, 6712};
		cp2 = new double[] {4802, 9912};
		cp3 = new double[] {5442, 9912};
		cp4 = new double[] {5442, 6712};

		internal.moveTo((float) cp1[0], (float) cp1[1]);
		internal.lineTo((float) cp2[0], (float) cp2[1]);
		internal.lineTo((float) cp3[0], (float) cp3[1]);
		internal.lineTo((float) cp4[0], (float) cp4[1]);
		internal.lineTo((float) cp1[0], (float) cp1[1]);
		internal.closePath();
		
		cp1 = new double[] {4800, 320};
		cp2 = new double[] {4800, 3520};
		cp3 = new double[] {5440, 3520};
		cp4 = new double[] {5440, 320};

		internal.moveTo((float) cp1[0], (float) cp1[1]);
		internal.lineTo((float) cp2[0], (float) cp2[1]);
		internal.lineTo((float) cp3[0], (float) cp3[1]);
		internal.lineTo((float) cp4[0], (float) cp4[1]);
		internal.lineTo((float) cp1[0], (float) cp1[1]);
		internal.closePath();		
		
		g2d.fill(internal);
		
		g2d.setTransform(transforms.pop());
	}
}
