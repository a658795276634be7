package com.solvalio.pdfViewer.render;

import com.solvalio.pdf.dom.IPDFPage;

import java.awt.Graphics2D;

/**
 * Draws what goes over a rendered page in the graphics the page was painted into.
 */
public abstract class BaseRenderer {

	/**
	 * Draws the watermark of the page, in the page's display space.
	 */
	public abstract void drawWatermark(Graphics2D g2d, IPDFPage page);
}
