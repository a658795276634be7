/*
 * Fills a disc in fillColor or disabledColor, then strokes a white hook with a stem and fills a
 * white dot below it.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * Question sign: a filled circle with a white question mark, a hook over a short stem and a dot.
 */
public class QuestionIcon extends AbstractIcon {

	public QuestionIcon(int size) {
		this.size = size;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? fillColor : disabledColor);
		g2.fill(new Ellipse2D.Float(32, 32, 960, 960));

		g2.setPaint(Color.WHITE);
		g2.setStroke(new BasicStroke(120, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The hook: three quarters of a circle around (512, 384), from the left round to the
		// bottom, then down to the stem.
		GeneralPath hook = new GeneralPath();
		// With radius 160, the negative extent runs clockwise from (352, 384) over the top and
		// ends at (512, 544), so the line that follows continues straight down 96 units.
		hook.append(new Arc2D.Float(352, 224, 320, 320, 180, -270, Arc2D.OPEN), false);
		hook.lineTo(512, 640);
		g2.draw(hook);
		// Centred at (512, 795); its top at 720 leaves a 20-unit gap below the stem, whose round
		// cap reaches 700.
		g2.fill(new Ellipse2D.Float(437, 720, 150, 150));
	}
}
