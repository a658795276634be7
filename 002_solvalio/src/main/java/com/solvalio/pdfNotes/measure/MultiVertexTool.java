/*
 * Builds a multi-vertex shape by clicking, for PolygonComponent, PolygonShape and CloudAnnotation
 * editors. The first valid press starts the shape. Each later press passes a new vertex to
 * handleDrag with code 2, and moves or drags update the trailing edge with code 1. A shape is
 * finished by a press near its closing point, a double click, Enter, or the context menu's
 * Complete item; each of these calls handleDrag with code 3 and commits only when that returns
 * true. updateValidity recomputes three flags on every move, drag and press, and these flags gate
 * closing, choose the cursor, and enable Complete. onComponentResized remaps the stored points and
 * vertices when the page view changes.
 */
package com.solvalio.pdfNotes.measure;

import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.AnnotationTool;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.contextmenus.handlers.ContextMenu;
import com.solvalio.pdfNotes.dialogs.AnnotationView;
import com.solvalio.pdfNotes.dialogs.CloudAnnotation;
import com.solvalio.pdfNotes.dialogs.PolygonComponent;
import com.solvalio.pdfNotes.dialogs.PolygonShape;
import com.solvalio.pdfNotes.dialogs.VertexShapeEditor;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.icons.ChequeredFlagIcon;
import com.solvalio.pdfNotes.icons.CircleCursorImage;
import com.solvalio.pdfNotes.settings.DimensionTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MultiVertexTool extends MeasurementTool implements ActionListener, PopupMenuListener
{
	/**
	 * Starts false, so presses and clicks are ignored until a move or drag has run updateValidity.
	 * It turns false when the newest polygon edge crosses an earlier edge.
	 */
	private boolean validPlacement;
	/**
	 * False when the edge that would close the polygon crosses one of its inner edges.
	 */
	private boolean closeAllowed;
	/**
	 * False while a shape has fewer than three vertices.
	 */
	private boolean hasEnoughVertices;
	/**
	 * The last placed vertex, while lastPoint follows the cursor during moves. Angle snapping and
	 * PolygonShape closing are measured from here.
	 */
	private Point2D.Double lastPoint2 = new Point2D.Double();

	/**
	 * Hotspot at 11/32 of the scaled size; for a scaled size of 48, 11*48/32 = 16.5, truncated to
	 * (16,16).
	 */
	private static final Cursor drawCursor = FontSizeUtil.createCursor(
			new ChequeredFlagIcon(FontSizeUtil.getScaledSize(32), false),
			new Point((int) (11 * FontSizeUtil.getScaledSize(32) / 32.0), (int) (11 * FontSizeUtil.getScaledSize(32) / 32.0)));
			
	private static final Cursor closeCursor = FontSizeUtil.createCursor(
			new ChequeredFlagIcon(FontSizeUtil.getScaledSize(32), true), 
			new Point((int) (11 * FontSizeUtil.getScaledSize(32) / 32.0), (int) (11 * FontSizeUtil.getScaledSize(32) / 32.0)));
	
	/**
	 * Hotspot at 7/16 of the scaled size, so (7,7) at 16.
	 */
	private static final Cursor invalidCursor = FontSizeUtil.createCursor(
			new CircleCursorImage(FontSizeUtil.getScaledSize(16)), 
			new Point((int) (7 * FontSizeUtil.getScaledSize(16) / 16.0), (int) (7 * FontSizeUtil.getScaledSize(16) / 16.0)));
	
	/**
	 * Pixel distance within which a press or the cursor counts as on the closing point; the larger
	 * value is used when the ViewerSettings option is set.
	 */
	private final static int closeRadius = 5, closeRadiusScaled = 15;
	
	private ContextMenu contextMenu;
	/**
	 * actionPerformed compares the menu items' action commands against these constants.
	 */
	private static final String completeCommand = "Complete", cancelCommand = "Cancel";

	public MultiVertexTool(AnnotationView av, boolean creating)
	{
		super(av, creating);
		
		contextMenu = new ContextMenu();
		contextMenu.getCompleteItem().setActionCommand(completeCommand);
		contextMenu.getCancelItem().setActionCommand(cancelCommand);
		
		contextMenu.getCompleteItem().addActionListener(this);
		contextMenu.getCancelItem().addActionListener(this);
		
		contextMenu.getPopupMenu().addPopupMenuListener(this);
	}
	
	@Override
	public void attach(PDFViewerBean pdfViewer, AnnotationLayer annotationPane)
	{
		annotationPane.setCursor(drawCursor);
		
		super.attach(pdfViewer, annotationPane);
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
		// No press is handled while the current placement is invalid, including the popup trigger.
		if (!validPlacement)
			return;
		
		if (e.isPopupTrigger())
		{
			contextMenu.getPopupMenu().show(annotationPane, e.getX(), e.getY());
		}
		else if (e.getButton() == MouseEvent.BUTTON1)
		{
			if (startPoint == null)
			{
				if (getDimensionController() != null && getDimensionController().isScaleInvalid())
				{
					MessageDialog.showWarning(notesBean, Resources.Messages.getString("EnterNonZero"));
					return;
				}
				
				// When the editor reports complete at the start of a new shape, the measurement
				// labels are cleared first.
				if (((VertexShapeEditor) tool).isComplete())
				{
					MeasurementController dimTool = getDimensionController();
					if (dimTool != null)
						dimTool.clearLabels();
				}
				
				startPoint = new Point2D.Double(e.getPoint().x, e.getPoint().y);
				
				if (hoverHandle != null)
					startPoint.setLocation(hoverHandle.x, hoverHandle.y);
				
				((SelectableAnnotationComponent) tool).setZoom(notesBean.getScale2D() / 100.0);				
				
				overlay = findComponentAt(e.getX(), e.getY());

				if (overlay != null)
				{
					overlay.addComponentListener(resizeListener);
					overlay.addTransformListener(this);
					bounds = overlay.getBounds();
				}

				lastPoint = new Point2D.Double(startPoint.x, startPoint.y);
				lastPoint2.setLocation(startPoint);
				tool.handleDrag(0, startPoint, null, startPoint);
				
				annotationPane.paintImmediately(((SelectableAnnotationComponent) tool).getBounds());
			}
			else
			{
				//Handle case of closing a polygon
				if (((tool instanceof PolygonComponent || tool instanceof CloudAnnotation) && 
						(startPoint.distance(e.getPoint()) <= (ViewerSettings.isOptionSet(notesBean) ? closeRadiusScaled : closeRadius)) && 
						!e.isShiftDown()) || 
					(tool instanceof PolygonShape && 
						(lastPoint2.distance(e.getPoint()) <= (ViewerSettings.isOptionSet(notesBean) ? closeRadiusScaled : closeRadius))))
				{
					// Returns whether or not the commit happened, so a closing press never adds a
					// vertex.
					if (tool.handleDrag(3, null, lastPoint, e.getPoint()))
						commitAnnotation();
					return;
				}
					
				Point2D.Double p3 = new Point2D.Double(e.getPoint().x, e.getPoint().y);
				
				if (hoverHandle != null)
					p3.setLocation(hoverHandle.x, hoverHandle.y);
				
				// Angle snapping is relative to the last placed vertex, not the first.
				if ((e.isShiftDown() || (DimensionTool.isShiftKeyPressed() && isOverlayMode())) && lastPoint2 != null)
					snapToAngle(lastPoint2, p3);
				
				Rectangle bounds = ((SelectableAnnotationComponent) tool).getBounds();

				// The fixed vertex is added with code 2, after which lastPoint and lastPoint2 both
				// move to it.
				tool.handleDrag(2, startPoint, lastPoint, p3);

				lastPoint = new Point2D.Double(p3.x, p3.y);
				lastPoint2.setLocation(p3);
				
				((SelectableAnnotationComponent) tool).updateBounds();
				
				Rectangle dirtyRect = bounds.union(((SelectableAnnotationComponent) tool).getBounds());
				
				dirtyRect.width += 1;
				dirtyRect.height += 1;
				
				// The repaint covers the union of the bounds before and after the vertex was
				// added, grown by one pixel.
				annotationPane.paintImmediately(dirtyRect);
				
				((VertexShapeEditor) tool).setComplete(true);
				// the shape as placed now decides whether a double click may close it
				updateValidity(validPlacement);
			}
		}
	}
	@Override
	protected AnnotationTool createAction(AnnotationView av)
	{
		return new MultiVertexTool(av, creating);
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		// Runs first, so the cursor and the close flags match the current vertices; it changes the
		// cursor only when the validity flips.
		updateValidity(validPlacement);
		
		if (validPlacement)
		{
			// The close cursor shows only near the closing point. A PolygonComponent or cloud
			// needs more than 3 vertices here, a PolygonShape more than 2.
			if (startPoint != null && closeAllowed && (!e.isShiftDown()) && 
					((tool instanceof PolygonComponent && 
							startPoint.distance(e.getPoint()) <= (ViewerSettings.isOptionSet(notesBean) ? closeRadiusScaled : closeRadius) &&
							(((VertexShapeEditor) tool).getVertices2().getVertexCount() > 3)) || 
						(tool instanceof PolygonShape && 
							lastPoint2.distance(e.getPoint()) <= (ViewerSettings.isOptionSet(notesBean) ? closeRadiusScaled : closeRadius) && 
							(((VertexShapeEditor) tool).getVertices2().getVertexCount() > 2)) || 
						(tool instanceof CloudAnnotation && 
							startPoint.distance(e.getPoint()) <= (ViewerSettings.isOptionSet(notesBean) ? closeRadiusScaled : closeRadius) &&
							((CloudAnnotation) tool).getVertices2().getVertexCount() > 3)))
				annotationPane.setCursor(closeCursor);
			else
				annotationPane.setCursor(drawCursor);
		}
		if (DimensionTool.isSnapEnabled() && isOverlayMode())
			handleMouseMove(e);

		// Forwarded so the trailing edge follows the cursor even with no button held.
		mouseDragged(e);
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		if (scrolling)
			return;
		
		updateValidity(validPlacement);
		
		if (DimensionTool.isSnapEnabled() && isOverlayMode())
			handleMouseMove(e);
		
		// Before the first press only validity and snapping are updated; there is no edge to move.
		if (startPoint == null)
			return;

		Point2D.Double p3 = new Point2D.Double(e.getPoint().x, e.getPoint().y);
		
		if ((e.isShiftDown() || (DimensionTool.isShiftKeyPressed() && isOverlayMode())) && lastPoint2 != null)
			snapToAngle(lastPoint2, p3);
		
		Rectangle bounds = ((SelectableAnnotationComponent) tool).getBounds();
		
		// Code 1 moves the trailing end without adding a vertex. lastPoint is then updated in
		// place, field by field.
		tool.handleDrag(1, startPoint, lastPoint, p3);
		
		lastPoint.x = p3.x;
		lastPoint.y = p3.y;
		
		Rectangle dirtyRect = bounds.union(((SelectableAnnotationComponent) tool).getBounds());
		
		dirtyRect.width += 1;
		dirtyRect.height += 1;
		
		annotationPane.paintImmediately(dirtyRect);

		VertexShapeEditor vertShapeTool = (VertexShapeEditor) tool;
		if (vertShapeTool.isComplete() && startPoint != null)
			vertShapeTool.setComplete(true);
	}
	
	@Override
	protected boolean isOverlayMode()
	{
		// Overlay mode begins once the editor is marked complete, which a press after the first
		// one does.
		return (((VertexShapeEditor) tool).isComplete());
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Compared by reference against the same constants the constructor set on the menu items.
		if (e.getActionCommand() == completeCommand)
		{
			// The Complete item is enabled only when closeAllowed also holds; see
			// popupMenuWillBecomeVisible.
			if (validPlacement && hasEnoughVertices &&
				tool.handleDrag(3, null, null, null))
				commitAnnotation();
		}
		else if (e.getActionCommand() == cancelCommand)
		{
			deactivate();
		}
	}

	/**
	 * Resets all three flags to true, then clears them by the shape's rules. The cursor changes
	 * only when validPlacement differs from oldValidity, so the close cursor set in mouseMoved is
	 * not overwritten on every call. Returns the new validPlacement.
	 */
	private boolean updateValidity(boolean oldValidity)
	{
		validPlacement = true;
		closeAllowed = true;
		hasEnoughVertices = true;
		Vertices verts = ((VertexShapeEditor) tool).getVertices2();
		
		if (tool instanceof PolygonComponent)
		{
			if (((PolygonComponent) tool).isComplete())
			{
				if (verts.getVertexCount() >= 4)
				{
					// Not allowed to create a polygon that has intersecting lines
					Line2D.Double line = new Line2D.Double(verts.getVertex(verts.getVertexCount()-2), verts.getVertex(verts.getVertexCount() - 1));
					Point2D p1, p2;
					
					// The newest edge runs from vertex n-2 to n-1 and is tested against edges i to
					// i+1 for i < n-3, which skips the edge it shares a vertex with. For 5
					// vertices, edge 3-4 is tested against 0-1 and 1-2.
					for (int i = 0;  i < verts.getVertexCount() - 3; ++i)
					{
						p1 = verts.getVertex(i);
						p2 = verts.getVertex(i + 1);
						
						Line2D.Double compLine = new Line2D.Double(p1, p2);
						if (line.intersectsLine(compLine))
						{
							validPlacement = false;
							break;
						}
					}
					
					// closeAllowed is false when the closing edge crosses an inner edge. For 5
					// vertices, 0-4 is tested against 1-2 and 2-3, skipping the edges that touch
					// vertex 0 or 4. A trailing vertex still on the vertex last placed (after a
					// press, as between the two presses of a double click) is left out, or the
					// closing edge would meet the last edge there.
					int last = verts.getVertexCount() - 1;
					if (verts.getVertex(last).equals(verts.getVertex(last - 1)))
						last--;
					line = new Line2D.Double(verts.getVertex(0), verts.getVertex(last));
					
					for (int i = 0;  i < last - 2; ++i)
					{
						p1 = verts.getVertex(i + 1);
						p2 = verts.getVertex(i + 2);
						
						Line2D.Double compLine = new Line2D.Double(p1, p2);
						if (line.intersectsLine(compLine))
						{
							closeAllowed = false;
							break;
						}
					}
				}
				else if (verts.getVertexCount() < 3)
					hasEnoughVertices = false;
			}
			else
			{
				// An incomplete polygon can still be short of vertices, which disables Complete.
				if (verts.getVertexCount() < 3)
					hasEnoughVertices = false;
			}
		}
		else if (tool instanceof PolygonShape)
		{
			if (verts.getVertexCount() < 3)
				hasEnoughVertices = false;
		}
		else if (tool instanceof CloudAnnotation)
		{
			if (verts.getVertexCount() < 3)
				hasEnoughVertices = false;
		}
		
		if (validPlacement != oldValidity)
		{
			if (validPlacement)
				annotationPane.setCursor(drawCursor);
			else
				annotationPane.setCursor(invalidCursor);
		}
		
		return validPlacement;
	}
	
	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger())
		{
			// On platforms whose popup trigger comes on release, the Complete item's state is set
			// here before the menu is shown.
			contextMenu.getCompleteItem().setEnabled(validPlacement && closeAllowed && hasEnoughVertices);
			contextMenu.getPopupMenu().show(annotationPane, e.getX(), e.getY());
		}
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (!validPlacement)
			return;
		
		// The first press of a double click has already added a vertex in mousePressed; the click
		// count of 2 then closes the shape through code 3.
		if  (e.getClickCount() == 2 && startPoint != null && e.getButton() == MouseEvent.BUTTON1 && !e.isPopupTrigger() && 
				validPlacement && closeAllowed &&
				tool.handleDrag(3, null, lastPoint, e.getPoint()))
			commitAnnotation();
	}
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		// Enter closes any of the three shapes once it has more than two vertices and both flags
		// hold; other keys go to the superclass.
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			// The validPlacement and closeAllowed checks apply to every shape.
			// Each shape needs more than 2 vertices.
			if (validPlacement && closeAllowed && ((tool instanceof PolygonShape && ((VertexShapeEditor) tool).getVertices2().getVertexCount() > 2) ||
					(tool instanceof PolygonComponent && ((VertexShapeEditor) tool).getVertices2().getVertexCount() > 2) ||
					(tool instanceof CloudAnnotation && ((CloudAnnotation) tool).getVertices2().getVertexCount() > 2))  &&	
				tool.handleDrag(3, null, null, null))
				commitAnnotation();
		}
		else
			super.keyPressed(e);
	}
	
	@Override
	public void paint(Graphics2D g2d)
	{
		if (scrolling)
			return;
		
		super.paint((Graphics2D) g2d.create());
		paintHandle(g2d);
	}
	
	@Override
	public void detachListeners()
	{
		super.detachListeners();
		// The vertex list is emptied so the editor starts the next shape without old vertices.
		startPoint = null;
		((VertexShapeEditor) tool).getVertices2().clear();
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e)
	{
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
	{
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
		// The Complete item is re-enabled each time the menu opens, because the flags change with
		// every move.
		contextMenu.getCompleteItem().setEnabled(validPlacement && closeAllowed && hasEnoughVertices);
	}
	
	@Override
	protected void onComponentResized(PageView pageView)
	{
		SelectableAnnotationComponent shapeTool = (SelectableAnnotationComponent) tool;
		
		// Both transforms are read before setZoom so the old page mapping is still available.
		AffineTransform originalViewTransform = shapeTool.getInverseTransform();
		AffineTransform originalScaleTransform = shapeTool.getTransform();
		
		shapeTool.setZoom(pageView.getScale());
		
		// move subtracts the old page origin, undoes the old view transform, applies the new one,
		// and adds the new page offset, as for the line tool.
		AffineTransform move = new AffineTransform();

		move.translate(pageView.getX(), pageView.getY());
		move.concatenate(shapeTool.getTransform());
		move.concatenate(originalViewTransform);
		move.translate(-bounds.x, -bounds.y);
		
		// update the start point and last point of the tool
		move.transform(startPoint, startPoint);
		move.transform(lastPoint, lastPoint);
		move.transform(lastPoint2, lastPoint2);
		
		// update the vertices
		VertexShapeEditor vEditor = (VertexShapeEditor) tool;
		Vertices verts = vEditor.getVertices2();
		Point2D p;
		
		// Each vertex goes forward through the old transform into old view coordinates, is moved
		// like the points, then goes back through the new inverse. This keeps the vertices in the
		// editor's own coordinates while the start and last points stay in view coordinates.
		for (int i = 0; i < verts.getVertexCount(); ++i)
		{
			p = verts.getVertex(i);
			
			originalScaleTransform.transform(p, p);
			move.transform(p, p);
			vEditor.getInverseTransform().transform(p, p);
		}
		
		// The new page bounds become the origin that the next resize subtracts.
		bounds = pageView.getBounds();
	}
}
