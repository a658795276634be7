/*
 * Paints a yellow rectangle, then the shape from createLetterPath over it in the fill color, or
 * both in disabledColor when bEnabled is false. Three transforms are pushed and popped in reverse,
 * so the last pop restores the caller's own transform.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class FolderIcon extends AbstractIcon {

	public FolderIcon(int iSize) {
		size = iSize;
	}

	@Override
	protected void drawIcon(Graphics2D g2d, boolean bEnabled) {
		LinkedList<AffineTransform> transforms = new LinkedList<AffineTransform>();

		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.1f, 0, 0, 0.1f, 0, 0));

		GeneralPath p = new GeneralPath();
		p.moveTo(8960.0000f, 2453.3300f);
		p.lineTo(1280.0000f, 2453.3300f);
		p.lineTo(1280.0000f, 6720.0000f);
		p.lineTo(8960.0000f, 6720.0000f);
		p.closePath();
		g2d.setPaint(bEnabled ? new Color(0xffff00):disabledColor);
		g2d.fill(p);

		transforms.push(g2d.getTransform());
		// Pushed before the scale below, so the letter shape is first scaled 0.981425 by 1.01893
		// and then moved right 1550 grid units.
		g2d.transform(new AffineTransform(1.0000f, 0, 0, 1.0000f, 1550.0000f, 0));

		transforms.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.981425f, 0, 0, 1.01893f, 0, 0));

		g2d.setPaint(bEnabled ? fillColor:disabledColor);
		g2d.fill(createLetterPath());

		g2d.setTransform(transforms.pop());
		g2d.setTransform(transforms.pop());
		g2d.setTransform(transforms.pop());
	}

}
