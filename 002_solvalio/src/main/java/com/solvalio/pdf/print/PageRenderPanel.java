package com.solvalio.pdf.print;

import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.tiles.TileManager;
import com.solvalio.pdf.Layer;
import com.solvalio.pdfViewer.page.PDFPage;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.RepaintManager;

/**
 * This is a specialized PageView that does not use a cached image and always redraws the page.
 */

@SuppressWarnings("serial")
public class PageRenderPanel extends PageView {
	/**
	 * Whether the page is rendered in print mode.
	 */
	private boolean printMode = true;

	/**
	 * Creates a new PageRenderPanel for the given page and viewer bean.
	 * @param page the page to be shown in the panel.
	 * @param ajdBean the viewer bean.
	 * @param bCurrentPage true if the page is the current page presented in the bean.
	 * @param cache the page cache.
	 */
	public PageRenderPanel(IPDFPage page, PDFViewerBean ajdBean, boolean bCurrentPage, TileManager cache) {
		// Rendering settings come from the bean and cache passed to the superclass.
		super(page, ajdBean, bCurrentPage, cache);
		setupView();
		
		setBorder(null);
	}

	/**
	 * This panel never uses an image cache.
	 */
	@Override
	protected boolean shouldUseCache() {
		return false;
	}

	/**
	 * Repaints the page panel components
	 * @param g - Graphics context to begin painting.
	 */
	public void paint(Graphics g) {
		// The page is drawn directly on every paint, on top of whatever the superclass paints,
		// instead of from a cached image.
		super.paint(g);
		
		Graphics2D g2d = (Graphics2D) g;
		
		// apply the page transform
		g2d.transform(this.getPageTransform());
		
		// The shared PDF hints are added first, then antialiasing is forced on.
		g2d.addRenderingHints(PDFRenderHints.getRenderingHints());
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		/**
		 * Turn on fractional metrics when high quality hints are used.
		 */
		if (JavaVersion.useHighQualityHints()) {
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		} 
		
		// paintPage puts the top left corner of the crop box at the origin itself; the
		// annotations are drawn with the page unless comments are hidden (print mode off).
		((PDFPage) getPage()).paintPage(g2d, printMode);
	}

	/**
	 * This method is called to set whether this page is being printed or not
	 * @param bPrintMode boolean flag of whether this page is being printed.
	 */
	public void setPrintMode(boolean bPrintMode) {
		printMode = bPrintMode;
	}
	
	@Override
	public boolean acceptsLayer(Layer layer) {
		return true;
	}

	/**
	 * Add a repaint for the given region to the repaint manager.
	 */
	@Override
	public void repaintRegion(Rectangle rect) {
		RepaintManager rpm = RepaintManager.currentManager(this);
		// The region grows by one pixel in each direction so edge pixels lost to rounding are
		// repainted too; a 10x10 rect is marked as 11x11.
		rpm.addDirtyRegion(this, rect.x, rect.y, rect.width + 1, rect.height + 1);
	}
	
	@Override
	public void setZoom(double zoom) {
		// Buffers are dropped and the cache flushed under its lock, so content drawn at the old
		// zoom is not reused at the new one.
		if (tileManager != null && tileManager.isActive()) {
			synchronized (tileManager.getLock()) {
				releaseTiles();
				tileManager.reset();
			}	
		}
		
		super.setZoom(zoom);
	}
}
