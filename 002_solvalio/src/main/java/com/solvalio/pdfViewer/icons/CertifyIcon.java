/*
 * Paints a certification rosette in three layered fills: the ribbon polygon, then the gold disc,
 * then a white centre. The order matters because the disc, spanning y 64 to 640, covers the ribbon
 * tops, which start at y 576; ribbons drawn last would cover the disc.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;

/**
 * A rosette with ribbons: certify the document with a signature.
 */
public class CertifyIcon extends ScalableIcon {

	public CertifyIcon(int size) {
		this.size = size;
	}

	@Override
	protected int getSize() {
		// Drawn on the 1024-unit grid of AbstractIcon.
		return 1024;
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		g2.setPaint(enabled ? new Color(0xC83232) : disabledColor);
		GeneralPath ribbons = new GeneralPath();
		ribbons.moveTo(352, 576);
		ribbons.lineTo(224, 928);
		ribbons.lineTo(384, 832);
		ribbons.lineTo(480, 960);
		ribbons.lineTo(544, 640);
		ribbons.lineTo(672, 960);
		ribbons.lineTo(736, 832);
		ribbons.lineTo(864, 928);
		ribbons.lineTo(704, 576);
		ribbons.closePath();
		g2.fill(ribbons);
		g2.setPaint(enabled ? new Color(0xE0B040) : disabledColor);
		g2.fill(new Ellipse2D.Double(224, 64, 576, 576));
		g2.setPaint(Color.white);
		// Centre (512, 352) equals the disc's centre, 224 + 288 and 64 + 288, so the white hole is
		// concentric.
		g2.fill(new Ellipse2D.Double(352, 192, 320, 320));
	}
}
