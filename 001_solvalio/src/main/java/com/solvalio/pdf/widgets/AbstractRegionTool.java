package com.solvalio.pdf.widgets;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.viewer.ToolGlassPane;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Base class for tools that select a rectangular area of the viewer to perform
 * some tasks. Provides support for converting mouse movements into the
 * rectangular area being updated on the screen. In addition allowing caller
 * to apply the selection to the PDF document.
 * 
 */
public abstract class AbstractRegionTool implements ViewerTool {

	/**
	 *  A reference to the viewer bean that this tool communicate with.
	 */
	protected PDFViewerBean viewer;

	/**
	 * A reference to the page canvas being used.
	 */
	protected ToolGlassPane canvas;

	/**
	 * Start point for the selection rectangle.
	 */
	protected Point startPoint;

	/**
	 * Current point for the selection rectangle.
	 */
	protected Point currentPoint;

	/**
	 * Index of page being selected.
	 */
	protected int currentPage = -1;

	/**
	 * The pixel offset between the top of the viewer and the top of the page.
	 */
	protected int yOffset = 0;

	/**
	 * Allows for autoscrolling or not.
	 */
	protected boolean autoScroll = true;

	/**
	 * Attributes used to draw the rectangle.
	 */
	protected static BasicStroke DASHED_STROKE =
   		new BasicStroke(1, BasicStroke.CAP_ROUND,
   				BasicStroke.JOIN_ROUND, 1f, new float[]{5}, 0f);

	/**
	 * Called when the tool becomes active.
	 * @see com.solvalio.pdf.widgets.ViewerTool#activate(com.solvalio.pdfViewer.PDFViewerBean, com.solvalio.pdf.viewer.ToolGlassPane)
	 */
	public void activate(PDFViewerBean viewer, ToolGlassPane canvas) {
		this.canvas = canvas;
		this.viewer = viewer;

		// Any selection is cleared before the canvas takes over mouse input for this tool.
		viewer.getPageViewPanel().getPageContextMenu().clearSelection();
		canvas.setCursor(ToolGlassPane.REGION_CURSOR);
		canvas.setTool(this);
		canvas.setVisible(true);
		canvas.grabFocus();
	}

	/**
	 * Called just prior to the tool becoming deactivated.
	 * @see com.solvalio.pdf.widgets.ViewerTool#onDeactivated()
	 */
	public void onDeactivated() {
		// Do nothing by default
	}

	/**
	 * Called when removing the tool.
	 * @see com.solvalio.pdf.widgets.ViewerTool#deactivate()
	 */
	public void deactivate() {

		canvas.setVisible(false);
		canvas.setTool((ViewerTool) null);
		// Deactivating always switches the toolbar and the context menu back to the hand tool.
		viewer.getSelectToolbar().getjbHand().setSelected(true);
		viewer.getPageViewPanel().getPageContextMenu().getHandToolMenuItem().setSelected(true);
		onDeactivated();
	}

	/**
	 * Called when the user drags the mouse.
	 * Changes the current point to be that of the mouse and refresh the screen.
	 * @see com.solvalio.pdf.widgets.ViewerTool#onDrag(java.awt.event.MouseEvent)
	 */
	public void onDrag(MouseEvent ev) {

		// Return immediately if the button wasn't pressed.
		if (startPoint == null) return;

		// Determine the page that was selected.
		if (currentPage == -1)
			currentPage = viewer.getPageByLocation(ev.getX(), ev.getY());

		// Store the current point and set the new point.
		int prevCurrentX = currentPoint.x;
		int prevCurrentY = currentPoint.y;
		currentPoint.x = ev.getX();
		currentPoint.y = ev.getY();

		// Determine the rectangle which must be repainted.
		int minX = Math.min(Math.min(startPoint.x, currentPoint.x), prevCurrentX);
		int minY = Math.min(Math.min(startPoint.y, currentPoint.y), prevCurrentY);
		int maxX = Math.max(Math.max(startPoint.x, currentPoint.x), prevCurrentX);
		int maxY = Math.max(Math.max(startPoint.y, currentPoint.y), prevCurrentY);

		// Refresh the selection rectangle.
		// Note: the width and height are w = x2 - x1 + 1 and h = y2 - y1 + 1.
		// Adding one pixel accounts for the invisible 1 pixel border on the right and bottom.
		canvas.paintImmediately(minX, minY, maxX - minX + 1, maxY - minY + 1);

		if (autoScroll)
			canvas.scrollRectToVisible(new Rectangle(currentPoint.x, currentPoint.y, 1, 1));
	}

	/*******************************************************************************************************************
	 * When the user presses the mouse button, 
	 * mark the startPoint and currentPoint
	 * @param ev
	 * @see com.solvalio.pdf.widgets.ViewerTool#onPress(java.awt.event.MouseEvent)
	 ******************************************************************************************************************/
	public void onPress(MouseEvent ev) {
		
		if (ev.isPopupTrigger()) {
			showContextMenu(ev);
		} else if (!ev.isPopupTrigger() && ev.getButton() == MouseEvent.BUTTON1) {

			// Set the current point to be the location of the mouse, and allocate a start point
			// to be the same place ('snap-back')
			currentPoint = new Point(ev.getPoint());
			// The start y is moved up by yOffset but never above 0. The current point keeps the
			// raw mouse position.
			startPoint = new Point(currentPoint.x, Math.max(currentPoint.y - yOffset, 0));
	
			// Determine the page being selected.
			currentPage = viewer.getPageByLocation(ev.getX(), ev.getY());
		}
	}

	/*****************************************************************************************************************
	 * Shows the viewer's context menu at the mouse location.
	 * 
	 * @param ev
	 ****************************************************************************************************************/
	protected void showContextMenu(MouseEvent ev) {
		if (viewer != null) {
			viewer.getPageViewPanel().getPageContextMenu().getPopupMenu().show(canvas, ev.getX(), ev.getY());
		}
	}
	
	/**
	 * Draw the selection rectangle.
	 * 
	 * @param g	A graphics context.
	 *
	 * @see com.solvalio.pdf.widgets.ViewerTool#drawSelection(java.awt.Graphics2D)
	 */
	public void drawSelection(Graphics2D g) {

		// Draw a rectangle if the button was clicked.
		if (startPoint != null && currentPoint != null) {
			// XOR mode makes drawing the rectangle twice restore the pixels underneath.
			g.setXORMode(Color.white);
			g.setStroke(DASHED_STROKE);

			// Draw a rectangle around the current selection
			g.drawRect(Math.min(startPoint.x, currentPoint.x),
					Math.min(startPoint.y, currentPoint.y),
					Math.abs(currentPoint.x - startPoint.x),
					Math.abs(currentPoint.y - startPoint.y));

			// Reset the graphics context.
			g.setPaintMode();
		}
	}

	/**
	 * Key press, used to abort editing.
	 */
	public void onKeyPressed(KeyEvent ev) {
		switch (ev.getKeyCode()) {
		case KeyEvent.VK_ESCAPE :
			deactivate();
			break;
		}
	}

	/**
	 * @see com.solvalio.pdf.widgets.ViewerTool#onKeyTyped(java.awt.event.KeyEvent)
	 */
	public void onKeyTyped(KeyEvent ev) {

	}

	/**
	 * @see com.solvalio.pdf.widgets.ViewerTool#onEntered(java.awt.event.MouseEvent)
	 */
	public void onEntered(MouseEvent ev) {
	}

	/**
	 * @see com.solvalio.pdf.widgets.ViewerTool#onExited(java.awt.event.MouseEvent)
	 */
	public void onExited(MouseEvent ev) {
	}

	/**
	 * @see com.solvalio.pdf.widgets.ViewerTool#onClicked(java.awt.event.MouseEvent)
	 */
	public void onClicked(MouseEvent ev) {
	}

	/**
	 * @see com.solvalio.pdf.widgets.ViewerTool#onMoved(java.awt.event.MouseEvent)
	 */
	public void onMoved(MouseEvent ev) {
	}

	/*******************************************************************************************************************
	 * When the user releases the mouse, determine what area
	 * the selection covers and call applySelection().  Then
	 * clear the selection rectangle.
	 ******************************************************************************************************************/
	public void onRelease(MouseEvent ev) {
		
		if (ev.isPopupTrigger()) {
			
			showContextMenu(ev);

		} else if (!ev.isPopupTrigger() && ev.getButton() == MouseEvent.BUTTON1) {
	 
			// Do nothing if we never got to determine the page selected.
			if (currentPage == -1 || currentPoint == null || startPoint == null) {
				// With no page, the dashed rectangle is only erased and the drag is dropped.
				if (currentPoint != null && startPoint != null) {
					Rectangle r = new Rectangle(currentPoint);
					r.add(startPoint);
					r.grow(1,1);
					canvas.repaint(r);
					startPoint = null;
					currentPoint = null;
				}
				return;
			}
	
			try {
				// Determine which page was selected.
				IPDFPage page = viewer.getDocument().getIPage(currentPage);
				// Page views are numbered from 1 while currentPage counts from 0.
				JComponent comp = viewer.getPageView(currentPage + 1);

				// Compute the selection in screen coordinates.
				Rectangle2D.Double selection = new Rectangle2D.Double(
						Math.min(startPoint.x, currentPoint.x),
						Math.min(startPoint.y, currentPoint.y),
						Math.abs(currentPoint.x - startPoint.x),
						Math.abs(currentPoint.y - startPoint.y));
				
				// Apply the selection.
				Rectangle r = applySelection(page, comp, selection);

				// Rectangle for the selection no longer exists.
				startPoint = null;
				currentPoint = null;

				// Refresh screen.
				Rectangle regionToRedraw = selection.getBounds();	
				regionToRedraw.grow(1, 1);		
				// The redraw area also includes whatever area the subclass says it changed.
				if (r != null)
					regionToRedraw = regionToRedraw.union(r);
				canvas.paintImmediately(regionToRedraw);
	
			} catch (PDFException e) {
				JOptionPane.showMessageDialog(viewer,  e.getMessage());
			}
		}
	}

	/**
	 * Apply the selection.
	 * @param page				the IPDFPage that the selection occurred on
	 * @param comp				the JComponent for the page
	 * @param selectionScreen	the selected rectangle
	 * 
	 * @returns
	 * @throws PDFException 
	 */
	protected abstract Rectangle applySelection(IPDFPage page, JComponent comp, Rectangle2D selectionScreen) throws PDFException;


	/**
	 * Converts a selection in screen coordinates to page coordinates.
	 * Returns the selection unchanged if the page transform cannot be inverted.
	 */
	protected Rectangle2D convertToPage(IPDFPage page, JComponent comp, Rectangle2D selectionScreen) {

		Rectangle2D.Double selectionPdf = new Rectangle2D.Double(
				selectionScreen.getX(),
				selectionScreen.getY(),
				selectionScreen.getWidth(),
				selectionScreen.getHeight());

		// The selection is moved into the page component's own coordinates before the page
		// transform is inverted.
		selectionPdf.x -= comp.getX();
		selectionPdf.y -= comp.getY();

		// This assumes comp is a PageView; any other component throws ClassCastException.
		PageView pageView = (PageView) comp;
		AffineTransform at = pageView.getPageTransform();
		try {
			Shape selectedArea = at.createInverse().createTransformedShape(selectionPdf);
			return selectedArea.getBounds2D();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		return selectionScreen;
	}
}
