/*
 * Renders page tiles into cached offscreen images on background jobs. Each RenderTask first checks
 * that its tile still needs painting, then, while holding the task pool lock, claims an image
 * slot. It paints the page and optionally filters it. When filtering is on, it paints the
 * annotations into a second image, filters them and blends them back. Finally it adds the overlay
 * and the watermark. The cache, taskPool, width, height and mode fields are inherited and shared
 * by all tasks.
 */
package com.solvalio.pdfViewer.render;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.model.PDFPage;
import com.solvalio.pdf.rendering.RenderHints;
import com.solvalio.pdf.composite.MaskComposite;
import com.solvalio.pdf.composite.MaskSource;
import com.solvalio.pdf.options.RenderOptions;
import com.solvalio.pdfViewer.layers.OverlayLayer;
import com.solvalio.pdfViewer.layers.ViewerDocument;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/*
 *	Renders page tiles, optionally filtering the page and the annotations separately
 *
 */

public class PageRenderer  extends WatermarkRenderer{
	
	private ViewerDocument document;
	private RenderOptions renderOptions;

	final static Color TRANSPARENT = new Color(0,0,0,0);
	
	private class RenderTask extends Job{
		
		public RenderTask(RenderTile tile, PDFPage pdfPage) {
			super(tile, pdfPage);
		}

		@Override
		public void run(){
			if (task == null)
				return;
			
			if (!(task.getIndex() == -1 || task.isDirty()))		// Only render if the tile has no image slot or is marked dirty
				return;
			
			if (!cache.isCurrent(task))							// Skip tiles the cache is not currently associated with
				return;
			
			if (task.isCancelled())								// Don't render if we're told to cancel..
				return;

			if (cache.getGeneration() != task.getGeneration())	// Don't render if the generation has changed
				return;
			
			// Slot choice, pool update and painting all happen under this lock, so two tasks that
			// share the pool cannot claim the same image index or paint at the same time.
			synchronized(taskPool){
				// When the pool is full, the oldest tile gives up its image index, because addTask
				// keeps the newest tiles at the end.
				int index = taskPool.isFull() ? taskPool.takeNextIndex() : allocateIndex();
				task.setIndex(index);
				taskPool.addTask(task);
				
				BufferedImage bi = cache.getImage(index);
				Graphics2D g2d = bi.createGraphics();
				fillBackground(g2d);
				g2d.setRenderingHint(RenderHints.KEY, RenderHints.VALUE);
				// Scaling comes first, so the tile bounds that follow are given in unscaled units.
				g2d.scale(JavaVersion.getScaleFactor(), JavaVersion.getScaleFactor());
				
				// translate cliprect to 0,0
				g2d.translate(- task.getBounds().x, - task.getBounds().y);				
				g2d.setClip(task.getBounds().x, task.getBounds().y, task.getBounds().width, task.getBounds().height);
				// The page transform is applied after the clip, so the clip stays in tile
				// coordinates.
				g2d.transform(cache.getTransform());
				
				// Copies g2d's current scale, translate, clip and transform for the overlay; the
				// copy is null and unused unless layers are required.
				Graphics2D olayG2d = (!JavaVersion.requiresLayers())?null:(Graphics2D) g2d.create();
				
				if (renderOptions.renderPage()){
					cache.getPage().paintPage(g2d);
					// The page filter runs only when filtering is on and a filter exists; it
					// writes its result back into the same image.
					boolean bFiltered = renderOptions.getPageFilter() != null && renderOptions.isFiltered();
					
					if (bFiltered){
						ImageFilter bmf = new ImageFilter(renderOptions.getPageFilter());
						bmf.filter(bi, bi);
					}
				}
				
				if (renderOptions.isFiltered()){
					// Paint the annotations into a separate image so they can be filtered
					// apart from the page painting.
					BufferedImage annotImg = null;
					// The annotation image takes a second cache slot, evicting the oldest tile
					// when the pool is full.
					if (taskPool.isFull())
						annotImg = cache.getImage(taskPool.takeNextIndex());
					else
						annotImg = cache.getImage(allocateIndex());

					Graphics2D annotG2D = annotImg.createGraphics();
					fillBackground(annotG2D);
					annotG2D.setRenderingHint(RenderHints.KEY, RenderHints.VALUE);
					annotG2D.scale(JavaVersion.getScaleFactor(), JavaVersion.getScaleFactor());

					// translate cliprect to 0,0
					annotG2D.translate(- task.getBounds().x, - task.getBounds().y);
					
					annotG2D.setClip(task.getBounds().x, task.getBounds().y, task.getBounds().width, task.getBounds().height);
					annotG2D.transform(cache.getTransform());
					annotG2D.translate(renderOptions.getOffsetX(), renderOptions.getOffsetY());
	   				IPDFPage ipage = document.getIPage(cache.getPage().getPageIndex());

	   				double width = ipage.getDisplayWidth();
	   				double height = ipage.getDisplayHeight();

	   				// For 90 or 270 degree rotations the display sides swap, so a 612 x 792 page
	   				// becomes 792 wide and 612 high.
	   				if (ipage.getPageRotation() % 180 != 0) {
	   					width = ipage.getDisplayHeight();
	   					height = ipage.getDisplayWidth();
	   				}
	   				
	   				// Rotates about the centre of the scaled page, so with a width of 792 and
	   				// scaleX 2 the pivot x is 792.
	   				annotG2D.transform(AffineTransform.getRotateInstance(Math.toRadians(renderOptions.getRotation()), width*renderOptions.getScaleX()/2f, height*renderOptions.getScaleY()/2f));
					annotG2D.scale(renderOptions.getScaleX(), renderOptions.getScaleY());
					
	   				ipage.paintPage(annotG2D);
	   				// The annotation filter is skipped when the page itself is not rendered.
	   				if (renderOptions.getAnnotationFilter() != null && renderOptions.renderPage()){
	   					ImageFilter bmf = new ImageFilter(renderOptions.getAnnotationFilter());
	   					bmf.filter(annotImg, annotImg);
	   				}
	   				
					// Blend the two images using a masking composite
					Graphics2D combineG2D = bi.createGraphics();
					combineG2D.setComposite(maskComposite);
					combineG2D.drawImage(annotImg, 0, 0, null);
	   			}

				// The cast assumes that a page needing layers is an OverlayLayer.
				if (JavaVersion.requiresLayers())
					((OverlayLayer)cache.getPage()).paintOverlay(olayG2d);
				
				// Drawn last so it sits above the page, the annotations and the overlay.
				drawWatermark(g2d, cache.getPage());
			}
			// This is reached only after painting, because each early return leaves the tile
			// dirty.
			task.setDirty(false);
			cache.release(task.getBounds());
		}
	}
	
	private static final Composite maskComposite = new MaskComposite(1.0f, new MaskSource(), null, 0f, null, false);
	
	public PageRenderer (ViewerDocument document, RenderOptions renderOptions){
		this.document = document;
		this.renderOptions = renderOptions;
	}
	
	public ViewerDocument getDocument() {
		return document;
	}

	public RenderOptions getRenderOptions() {
		return renderOptions;
	}
	
	
	@Override
	protected RenderSettings createRenderSettings(){
		return new PageRenderSettings(mode, width, height);
	}

	@Override
	protected Runnable createTask(RenderTile tile, PDFPage pdfPage){
		return new RenderTask(tile, pdfPage);
	}
	
	/**
	 * Src replaces pixels instead of blending, so old slot content becomes fully transparent; the
	 * caller's composite is restored afterwards.
	 */
	private void fillBackground(Graphics2D g) {
		Composite c = g.getComposite();
		g.setComposite(AlphaComposite.Src);
		g.setColor(TRANSPARENT);
		g.fillRect(0, 0, width, height);
		g.setComposite(c);
	}

	@Override
	public boolean requiresOffscreen() {
		return true;
	}

	@Override
	public void releaseResources(){
		cache.clear();
	}

}
