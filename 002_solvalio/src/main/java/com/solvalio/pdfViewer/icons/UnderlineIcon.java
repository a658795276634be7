/*
 * Fills the inherited letter path, shifted right by 1550 and slightly stretched, then fills a
 * 640-thick bar beneath it in a fixed color. Transforms are stacked so the caller's transform is
 * restored.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

public class UnderlineIcon extends AnnotationIcon {
	public UnderlineIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(final Graphics2D g2d, boolean enabled) {
		LinkedList<AffineTransform> aTs = new LinkedList<AffineTransform>();
		aTs.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.1f, 0f, 0f, 0.1f, 0f, 0f));
		

		aTs.push(g2d.getTransform());
		g2d.transform(new AffineTransform(1f,0f,0f,1f,1550f,0f));
		aTs.push(g2d.getTransform());
		g2d.transform(new AffineTransform(0.981425f, 0f, 0f, 1.018930f, 0f, 0f));
		
		g2d.setPaint(enabled ? fillColor : disabledColor);		
		g2d.fill(createLetterPath());
		// These two pops unwind the stretch and the shift, returning to the 0.1-scaled space that
		// the underline is drawn in.
		g2d.setTransform(aTs.pop());
		g2d.setTransform(aTs.pop());


		// Antialiasing is turned off so the bar's straight edges fall on whole pixels without
		// blending.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		GeneralPath underline = new GeneralPath();
		underline.moveTo(1280, 8320);
		underline.lineTo(8960, 8320);
		underline.lineTo(8960, 8960);
		underline.lineTo(1280, 8960);
		underline.closePath();
		
		g2d.setPaint(enabled ? new Color(10142038) : disabledColor);
		g2d.fill(underline);
		
		g2d.setTransform(aTs.pop());
	}
}
