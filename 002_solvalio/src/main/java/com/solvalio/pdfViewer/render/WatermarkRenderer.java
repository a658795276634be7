package com.solvalio.pdfViewer.render;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfViewer.layers.LayerRegistry;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class WatermarkRenderer extends BaseRenderer {
	
	private static final String watermarkText = "Example Vendor";

	@Override
	public void drawWatermark(Graphics2D g2d, IPDFPage page){
		// Draw unless the document is licensed or flag 0x80 is set
		if (LayerRegistry.isEvaluation(page.getIDocument()) && (DebugLog.getFlags() & 0x80) == 0)
			drawWatermarkText(g2d, page);
	}
	
	void drawWatermarkText(Graphics2D g2d, IPDFPage page) {
		Rectangle2D.Double cropBox = new Rectangle2D.Double(page.getCropBox().getX(), page.getCropBox().getY(), page.getCropBox().getWidth(), page.getCropBox().getHeight());
		
		// Page size relative to a 612 x 792 point page. For example, a 1224 x 792 crop gives
		// scaleW 2 and a 144pt font.
		double scaleW = cropBox.getWidth() / 612d;
		double scaleH = cropBox.getHeight() / 792d;
		
		// 72pt text, scaled by the page size relative to a 612 x 792 page.
		double fontSize = 72.0 * Math.max(scaleW, scaleH);
		
		// The cast truncates, so 72 * 1.3 = 93.6 becomes 93.
		g2d.setFont(new Font("Helvetica", Font.PLAIN, (int)fontSize));
		FontMetrics metrics = g2d.getFontMetrics();
		Rectangle2D bounds = metrics.getStringBounds(watermarkText, null);
		
		// Adjust x,y on page so that transformation will be centered on page
		// This involves taking the bounds, rotating them and finding the new width/height 
		// so they can be centered on page.
		
		double rottedWidth = Math.sqrt((bounds.getWidth() * bounds.getWidth())/2) + Math.sqrt((bounds.getHeight() * bounds.getHeight())/2);
		double x = (cropBox.getWidth() - rottedWidth)/2 + Math.sqrt((bounds.getHeight() * bounds.getHeight())/2) - scaleW * 10 + cropBox.getX();
		double y = (cropBox.getHeight() - rottedWidth)/2 + scaleH * 10 + cropBox.getY();
		
		// Convert y to pdf coordinate system
		y = page.getDisplayHeight() - y;

		g2d.setColor(new Color(0.85f, 0.85f, 0.85f));

		AffineTransform a = new AffineTransform();
		// Rotates about the drawing point itself, so the text start stays fixed while the text
		// tilts.
		a.rotate(Math.toRadians(-45), (float)x, (float)y);
		g2d.transform(a);
		
		// Anti-Alias Watermark Text
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Font, colour, hint and transform remain set on g2d after this returns.
		g2d.drawString(watermarkText, (float)x, (float)y);
	}

}
