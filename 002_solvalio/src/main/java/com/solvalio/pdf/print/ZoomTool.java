/*
 * Zoom tool for the PDF viewer. A left click steps the zoom through the magnification combo's
 * entries, in or out depending on the modifier held, and then scrolls so the clicked point is
 * centred again. Holding Control (Option on Mac) swaps the cursor to zoom-out, and that cursor
 * object is the state zoomToArea checks to decide whether a dragged rectangle zooms in or out.
 * activate runs the base activation before it uses viewer and annotationPane, then selects the
 * zoom menu item and the zoom-in cursor.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.icons.ZoomCursorIcon;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JViewport;

public class ZoomTool extends ViewerToolBase {
	public final static Object ZOOM_SUPPRESS_KEY = new Object();
	public final static Object ZOOM_ACTIVE_KEY = new Object();
	/**
	 * Both cursors use a 24-pixel icon scaled by FontSizeUtil, with the hotspot at 9/24 of the
	 * scaled size; a scaled size of 48 gives a hotspot of (18,18).
	 */
	private final static Cursor zoomInCursor = FontSizeUtil.createCursor(new ZoomCursorIcon(FontSizeUtil.scaleSize(24), true), new Point((int)(9 * FontSizeUtil.scaleSize(24) / 24d), (int)(9 * FontSizeUtil.scaleSize(24) / 24d)));
	private final static Cursor zoomOutCursor = FontSizeUtil.createCursor(new ZoomCursorIcon(FontSizeUtil.scaleSize(24), false), new Point((int)(9 * FontSizeUtil.scaleSize(24) / 24d), (int)(9 * FontSizeUtil.scaleSize(24) / 24d)));
	
	@Override
	public void activate(PDFViewerBean viewer, AnnotationLayer annotationPane) {
		super.activate(viewer, annotationPane);
		
		//make sure zoom tool is selected
		this.viewer.getPageViewPanel().getPageContextMenu().getZoomToolMenuItem().setSelected(true);
		
		//set zoom cursor
		this.annotationPane.setCursor(zoomInCursor);
	}
	
	
	@Override
	protected String getTitle(){
		return Messages.INSTANCE.getString("ZoomTool");
	}


	@Override
	protected Rectangle zoomToArea(IPDFPage page, JComponent jp, Rectangle2D selbounds, boolean bPercent) throws PDFException {
		// Selections 2 or less wide or high do nothing. Every path returns null, so the zoom
		// happens only through viewer.zoomToRect.
		if(selbounds != null && selbounds.getWidth() > 2 && selbounds.getHeight() > 2){
			//if we're zooming out, calculate how much we need to zoom out to a 
			//selBounds that is the result of zooming in on the current bounds
			if (annotationPane.getCursor() == zoomOutCursor){
				// remove border insets and 10 extra pixels from the available area when zooming out.
				Insets insets = viewer.getScrollPane().getBorder().getBorderInsets(viewer.getScrollPane());
				// Zoom-out works only while annotationPane holds zoomOutCursor, the exact object
				// keyPressed sets; the usable area excludes the border insets plus a 10-pixel
				// margin.
				int availableHeight = viewer.getScrollPane().getViewport().getHeight() - insets.bottom - insets.top;
				availableHeight -= 10;
				int availableWidth = viewer.getScrollPane().getViewport().getWidth() - insets.left - insets.right;
				availableWidth -= 10;
				
				// assume a double zoom.
				double reversedWidth = (availableWidth - selbounds.getWidth()) * 2 + selbounds.getWidth();
				double reversedHeight = (availableHeight - selbounds.getHeight()) * 2 + selbounds.getHeight();
				double reversedLeft = selbounds.getX();
				double reversedTop = selbounds.getY();
				
				// The scales assume the selection becomes the result of a double zoom. With
				// availableWidth 800, a 200-wide selection and scale 100, reversedWidth is
				// (800-200)*2+200 = 1400, and xscale is 800/1400, about 0.57.
				double xscale = availableWidth / (reversedWidth * 100 / viewer.getScale2D());
				double yscale = availableHeight / (reversedHeight * 100/ viewer.getScale2D());
				
				//apply constraining aspect ratio
				if (xscale > yscale){
					// The larger scale wins. The other dimension is recomputed so the region fills
					// the viewport at that scale, it is centred on the selection, and the first
					// dimension is shifted by its growth.
					reversedHeight = availableHeight * viewer.getScale2D() / (xscale * 100);
					reversedTop = selbounds.getY() - reversedHeight / 2;
					reversedLeft = selbounds.getX() - (reversedWidth - availableWidth);
				} else {
					reversedWidth = availableWidth * viewer.getScale2D()/ (yscale * 100);
					reversedLeft = selbounds.getX() - reversedWidth / 2;
					reversedTop = selbounds.getY() - (reversedHeight - availableHeight);
				}
				
				// Left and top are clamped so the rectangle never starts at a negative coordinate.
				selbounds.setRect(Math.max(reversedLeft, 0), Math.max(reversedTop, 0), reversedWidth, reversedHeight);
			}
			viewer.zoomToRect(selbounds);
		}
		
		return null;
	}
	
	
	@Override
	public void keyPressed(KeyEvent e){
		// Other keys go to the base class; keyReleased does not forward them.
		if ((!JavaVersion.isMac() && e.getKeyCode() == KeyEvent.VK_CONTROL) || (JavaVersion.isMac() && e.getKeyCode() == KeyEvent.VK_ALT)){
			annotationPane.setCursor(zoomOutCursor);
		} else {
			super.keyPressed(e);
		}
	}
	
	
	@Override
	public void keyReleased(KeyEvent e){
		if ((!JavaVersion.isMac() && e.getKeyCode() == KeyEvent.VK_CONTROL) || (JavaVersion.isMac() && e.getKeyCode() == KeyEvent.VK_ALT)){
			annotationPane.setCursor(zoomInCursor);
		} 
	}
	
	
	@Override
	public void mouseClicked(MouseEvent e){
		// Popup triggers, buttons other than the left one, and Control-click on Mac are ignored.
		if (e.isPopupTrigger()) {
			// Do nothing
		} else if (e.getButton() != 1 || (JavaVersion.isMac() && e.isControlDown())){
			// only zoom in response to left click
		} else {
			doClick(e);
		}
	}
	
	/**
	 * The view size is read before and after stepZoom, and the click point is scaled by their
	 * ratio and then centred. Clicking x 300 when the width goes from 1000 to 2000, with an
	 * 800-wide view, gives 600 - 400 = 200.
	 */
	private void doClick(MouseEvent e){
		JViewport viewport = viewer.getScrollPane().getViewport();
		Dimension size = viewport.getViewSize();
		
		//suppress magnification change annotations
		viewer.getToolbar().getjcbMagnify().putClientProperty(ZOOM_SUPPRESS_KEY, Boolean.FALSE);
		
		if ((!JavaVersion.isMac() && e.isControlDown()) || JavaVersion.isMac() && e.isAltDown()) {
			stepZoom(-1);
		} else {
			stepZoom(1);
		}
		
		Dimension curSize = viewport.getViewSize();
		
		//compute new viewport coordinates based on current view and image size
		int startX = (int)((double)(e.getPoint().x) * curSize.width / size.width ) - (viewport.getViewRect().width/2);
		int startY = (int)((double)(e.getPoint().y) * curSize.height / size.height ) - (viewport.getViewRect().height/2);
		
		// With no horizontal scroll bar, the horizontal position is pinned to 0.
		if (!viewer.getScrollPane().getHorizontalScrollBar().isVisible())
			startX = 0;
		
		//allow magnification change to be handled normally
		viewer.getToolbar().getjcbMagnify().putClientProperty(ZOOM_SUPPRESS_KEY, null);
		// ZOOM_ACTIVE_KEY is present only around setViewPosition and is cleared right after it.
		viewer.getToolbar().getjcbMagnify().putClientProperty(ZOOM_ACTIVE_KEY, Boolean.TRUE);
		
		viewport.setViewPosition(new Point(Math.max(startX,0),Math.max(startY,0)));
		
		//restore magnification change behavior
		viewer.getToolbar().getjcbMagnify().putClientProperty(ZOOM_ACTIVE_KEY, null);
	}
	
	
	/**
	 * Acts only by selecting a combo entry, and leaves the selection unchanged when no entry
	 * qualifies. Zooming out takes the first entry from the top whose value is below the current
	 * scale; zooming in scans from the bottom for the first entry above it.
	 */
	private void stepZoom(int direction){
		double scale = viewer.getScale2D();
		
		if (direction < 0){ // looking for first item smaller than the current zoom for roll down
			for (int i=0; i < viewer.getToolbar().getjcbMagnify().getItemCount(); i++){
				if (PdfUtil.toDouble(viewer.getToolbar().getjcbMagnify().getItemAt(i)) < scale){
					viewer.getToolbar().getjcbMagnify().setSelectedIndex(i);
					return;
				}
			}
		} else { // looking for last item larger than the zoom for roll up
			for (int i=viewer.getToolbar().getjcbMagnify().getItemCount() -1; i >= 0; i--){
				if (PdfUtil.toDouble(viewer.getToolbar().getjcbMagnify().getItemAt(i)) > scale){
					viewer.getToolbar().getjcbMagnify().setSelectedIndex(i);
					return;
				}
			}
		}
	}


	


}
