/*
 * Draws a two-point dimension line with the mouse. The first left press fixes the start point,
 * snapping it to a hover handle if there is one. It also finds the page component under the cursor
 * and registers listeners on it. After that, every move or drag runs updateEndpoint, which moves
 * the second end and repaints the old and new bounds. The line is committed once, by a release or
 * a second press whose point differs from the start. A null startPoint means no line is in
 * progress. onComponentResized carries the stored points over when the page view changes scale or
 * position.
 */
package com.solvalio.pdfNotes.measure;

import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.AnnotationTool;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.dialogs.AnnotationView;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.settings.DimensionTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class DimensionLineTool extends MeasurementTool
{
	/**
	 * Set once a line has been committed; commitIfMoved returns early from then on, so this
	 * instance commits at most one line.
	 */
	private boolean dragged = false;

	public DimensionLineTool(AnnotationView av, boolean creating)
	{
		super(av, creating);
	}

	@Override
	public void attach(PDFViewerBean pdfViewer, AnnotationLayer annotationPane)
	{
		annotationPane.setCursor(AnnotationLayer.CROSSHAIR_CURSOR);

		super.attach(pdfViewer, annotationPane);
	}

	@Override
	protected AnnotationTool createAction(AnnotationView av)
	{
		return new DimensionLineTool(av, creating);
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// Some platforms report the popup trigger on press and others on release, so both handlers
		// show the page context menu.
		if (e.isPopupTrigger())
		{
			notesBean.getPageViewPanel().getPageContextMenu().getPopupMenu().show(annotationPane, e.getX(), e.getY());
		}
		else if (e.getButton() == MouseEvent.BUTTON1)
		{
			if (startPoint == null)
			{
				// A line cannot be started while the measurement scale is invalid; startPoint
				// stays null, so the next press tries again.
				if (getDimensionController() != null && getDimensionController().isScaleInvalid())
				{
					MessageDialog.showWarning(notesBean, Resources.Messages.getString("EnterNonZero"));
					return;
				}

				startPoint = new Point2D.Double(e.getPoint().x, e.getPoint().y);

				if (hoverHandle != null)
					startPoint.setLocation(hoverHandle.x, hoverHandle.y);

				((SelectableAnnotationComponent) tool).setZoom(notesBean.getScale2D() / 100.0);

				// The page under the press is remembered, and its bounds are kept as the old
				// origin that onComponentResized subtracts.
				overlay = findComponentAt(e.getX(), e.getY());

				if (overlay != null)
				{
					overlay.addComponentListener(resizeListener);
					overlay.addTransformListener(this);
					bounds = overlay.getBounds();
				}

				// lastPoint is a separate copy, so the previous end point handed to handleDrag can
				// change without moving startPoint.
				lastPoint = new Point2D.Double(startPoint.x, startPoint.y);
				tool.handleDrag(0, startPoint, null, startPoint);

				annotationPane.paintImmediately(((SelectableAnnotationComponent) tool).getBounds());
			}
			else
			{
				// This supports click, move, click: the second press commits at its own point.
				commitIfMoved(e);
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			notesBean.getPageViewPanel().getPageContextMenu().getPopupMenu().show(annotationPane, e.getX(), e.getY());
		}
		else if (e.getButton() == MouseEvent.BUTTON1)
		{
			// Skip the commit while the page context menu is showing
			if (!notesBean.getPageViewPanel().getPageContextMenu().getPopupMenu().isShowing())
				commitIfMoved(e);
		}
	}

	// Moves the end point to the mouse and commits the line once it differs
	// from the start point.
	private void commitIfMoved(MouseEvent e)
	{
		if (dragged || startPoint == null)
			return;

		Point2D.Double p3 = new Point2D.Double(e.getX(), e.getY());
		if (hoverHandle != null)
			p3.setLocation(hoverHandle.x, hoverHandle.y);

		updateEndpoint(p3, e.isShiftDown());

		// Only commit when the line has real length
		if (!p3.equals(startPoint))
		{
			dragged = true;
			commitAnnotation();
		}
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (scrolling)
			return;

		if (DimensionTool.isSnapEnabled() && isOverlayMode())
			handleMouseMove(e);

		updateEndpoint(new Point2D.Double(e.getPoint().x, e.getPoint().y), e.isShiftDown());
	}

	@Override
	protected boolean isOverlayMode()
	{
		return ((SelectableAnnotationComponent) tool).getAnnotation() instanceof LineAnnotation && ((LineAnnotation) ((SelectableAnnotationComponent) tool).getAnnotation()).isIntentDimension();
	}

	// Moves the line's second end point, snapping its angle if asked, then
	// repaints the affected region.
	private void updateEndpoint(Point2D.Double p3, boolean shiftDown)
	{
		if (startPoint == null)
			return;

		// Shift on the event, or the settings' shift flag while in dimension-line overlay mode,
		// snaps the end point's angle about the start point.
		if (shiftDown || (DimensionTool.isShiftKeyPressed() && isOverlayMode()))
			snapToAngle(startPoint, p3);

		// The bounds are read before handleDrag so the repaint region covers where the old line
		// was as well as the new one.
		Rectangle bounds = ((SelectableAnnotationComponent) tool).getBounds();

		tool.handleDrag(1, startPoint, lastPoint, p3);

		lastPoint.setLocation(p3);

		Rectangle dirtyRect = bounds.union(((SelectableAnnotationComponent) tool).getBounds());

		// The repaint area is grown by one pixel to the right and bottom so stroke pixels on the
		// bounds edge are redrawn too.
		dirtyRect.width += 1;
		dirtyRect.height += 1;

		annotationPane.paintImmediately(dirtyRect);
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		if (DimensionTool.isSnapEnabled() && isOverlayMode())
			handleMouseMove(e);

		// While a line is in progress (first click placed), a move without a
		// held button still updates the second endpoint so the line follows the
		// cursor.
		if (startPoint != null)
			mouseDragged(e);
	}

	@Override
	public void paint(Graphics2D g2d)
	{
		if (scrolling)
			return;

		// The super paint gets its own Graphics copy, so any state it changes does not reach the
		// g2d used by paintHandle.
		super.paint((Graphics2D) g2d.create());
		paintHandle(g2d);
	}

	@Override
	public void detachListeners()
	{
		super.detachListeners();
		startPoint = null;
	}

	@Override
	protected void onComponentResized(PageView pageView)
	{
		SelectableAnnotationComponent lineTool = (SelectableAnnotationComponent) tool;

		// The inverse is read before setZoom, while it still describes the old page mapping.
		AffineTransform originalViewTransform = lineTool.getInverseTransform();

		lineTool.setZoom(pageView.getScale());

		// Applied to a point, move subtracts the old page origin, undoes the old view transform,
		// applies the new one, then adds the new page offset. For example, if the zoom is
		// unchanged and the page moves from x=10 to x=30, a point at x=110 becomes 100, then 130.
		AffineTransform move = new AffineTransform();

		move.translate(pageView.getX(), pageView.getY());
		move.concatenate(lineTool.getTransform());
		move.concatenate(originalViewTransform);
		move.translate(-bounds.x, -bounds.y);

		// update the start point and last point of the tool
		move.transform(startPoint, startPoint);
		move.transform(lastPoint, lastPoint);

		// The new page bounds become the origin that the next resize subtracts.
		bounds = pageView.getBounds();
	}
}
