/*
 * Lets the user drag a rectangle over a page and selects the annotations it touches. A press
 * records the start point, in content pane coordinates, and the page under it. Each drag places a
 * dashed panel on the layered pane's drag layer, sizes it to span the start and current points,
 * and repaints only the changed area. The release takes the panel's bounds, removes the panel,
 * maps the bounds into the page view, and passes the intersecting visible selectable components,
 * sorted, to the annotation manager. startPoint, currentPoint and pageIndex carry state across the
 * three steps, and currentPoint exists only after a press.
 */
package com.solvalio.pdfNotes.measure;

import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.AbstractAnnotationTool;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * BoxSelectionTool is responsible for allowing the user to select
 * annotations by drawing a box around them.
 */
public class BoxSelectionTool extends AbstractAnnotationTool {
	/**
	 * A dash array of {1} gives one pixel drawn, then one pixel skipped.
	 */
	protected static BasicStroke dashedStroke =
			new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER, 1.0f, new float[] { 1.0f }, 0.0f);

	/**
	 * The PDFNotesBean off of which the selection algorithm operates
	 */
	private PDFNotesBean notes;
	
	/**
	 * The point at which the mouse was pressed to begin this
	 * selection rectangle
	 */
	protected Point startPoint;
	
	/**
	 * The point to which the mouse was last dragged
	 */
	protected Point currentPoint;

	/**
	 * The index of the page on which this tool is currently operating.
	 * This is used as a flag to indicate if this tool is currently operating
	 * or not.
	 */
	protected int pageIndex = -1;


	/**
	 * The selection box that the select tool draws while the user is dragging
	 * the mouse.
	 */
	private JPanel selectionBox;

	
	/**
	 * Constructor
	 * @param notes    The PDFNotesBean on which the edit operations take place
	 * @param layer    The annotation layer
	 */
	public BoxSelectionTool(PDFNotesBean notes, AnnotationLayer layer) {
		// notes is the only link to the window: every handler reaches the root pane, the page
		// lookup, the page views and the annotation manager through it.
		this.notes = notes;
		
		// The outline is drawn in XOR mode with white, so it contrasts with whatever is beneath
		// it.
		selectionBox = new JPanel() {
			public void paint(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setXORMode(Color.white);
				g2.setStroke(dashedStroke);
				// Width and height minus 1 keep the right and bottom edges inside the panel.
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
				// Puts the Graphics back into normal paint mode after the XOR outline.
				g2.setPaintMode();
			}
		};
		// Not opaque, so the page shows through inside the box.
		selectionBox.setOpaque(false);
	}

	/**
	 * Inspect the event to see what type of mouse event occurred and dispatch it
	 * to the appropriate method for processing.
	 * @param event   A MouseEvent to process
	 */
	public void handleMouseEvent(MouseEvent event) {
		// All other event types are ignored.
		if (event.getID() == MouseEvent.MOUSE_PRESSED) {
			mousePressed(event);
		} else if (event.getID() == MouseEvent.MOUSE_DRAGGED) {
			mouseDragged(event);
		} else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
			mouseReleased(event);
		}
	}

	@Override
	public void paint(Graphics2D g) {
		// do nothing;  the selectionBox paints itself
	}

	/**
	 * The mouse has been pressed on this selection tool.  This indicates that
	 * the user wishes to begin a selection operation. Therefore, the tool is
	 * registered as the current mouse handler.
	 * @param event     The MouseEvent that indicates that the mouse was pressed
	 */
	@Override
	public void mousePressed(MouseEvent event) {

		/**
		 * Register this tool as the current tool so it becomes the AnnotationLayer's
		 * current mouse handler
		 */
		attach(notes, (AnnotationLayer) notes.getRootPane().getGlassPane());
		
		/**
		 * Store the point at which the mouse was pressed to start drawing
		 * the rectangle.  Convert the point to the root coordinate system. 
		 */
		startPoint = new Point (SwingUtilities.convertPoint(
				event.getComponent(), event.getPoint(), 
				notes.getRootPane().getContentPane()
		));
		
		/**
		 * The end point of the rectangle is initially set to the same point
		 */
		currentPoint = new Point(startPoint);

		/**
		 * Retrieve the page number on which the selection box is being created
		 */
		pageIndex = notes.getPageByLocation(startPoint.x, startPoint.y);

		/**
		 * Reset the bounds of the selection box.
		 */
		selectionBox.setBounds(0, 0, 0, 0);

		// Popup triggers are checked on both press and release because platforms differ on which
		// one raises them.
		if (event.isPopupTrigger()) {
			// showPopupMenu clears startPoint, so the drags that follow this press change nothing
			// until the next press.
			showPopupMenu (event);
		}
	}

	/**
	 * The selection rectangle is complete.  Traverse the list of annotations
	 * on this page and select all those that intersect with the resulting
	 * rectangle
	 */
	@Override
	public void mouseReleased(MouseEvent event) {
		// If the mouse was never dragged, the bounds are still the 0 × 0 set on press, so the
		// width test below skips selection; a box needs at least one pixel of drag in both
		// directions. mouseDragged set these bounds in content pane coordinates, which is why they
		// are converted from the content pane below.
		Rectangle selectedRect;
		
		/**
		 * Fetch the resulting selection rectangle
		 */
		selectedRect = selectionBox.getBounds();
		
		/**
		 * Reset and clean up the selection rectangle.
		 */
		notes.getRootPane().getLayeredPane().remove(selectionBox);
		// The box is removed before any selection is made, whether or not a selection follows.
		notes.getRootPane().getLayeredPane().repaint();

		/**
		 * If the pageIndex is -1, then there was no mouse down on this tool
		 * and we don't process any selection.  Also, if the box was degenerate,
		 * in that it had zero width or zero height, then we don't process any
		 * selection.
		 */
		if (pageIndex >= 0 && selectedRect.getWidth() > 0 && selectedRect.getHeight() > 0) {
			/**
			 * Fetch the page which on this selection tool was operating
			 */
			PageView pgView = (PageView) notes.getPageView(pageIndex + 1);

			/**
			 * If there is a selection rectangle, traverse the list of components and
			 * determine which ones are selected and add them to the selection list
			 */
			Rectangle rectRoot = SwingUtilities.convertRectangle (
					notes.getRootPane().getContentPane(),
					selectedRect,
					pgView
			);
			
			// The release point is read as content pane coordinates and mapped into the page view.
			// It becomes the origin for ordering the selection.
			Point pt = SwingUtilities.convertPoint (
					notes.getRootPane().getContentPane(),
					event.getPoint(),
					pgView);

			// Filled in pgView's child order, and only direct children of the page view are
			// examined, so components nested deeper are never tested. The page view was fetched
			// with pageIndex + 1, so index 0 asks getPageView for 1.
			Vector<Component> selectedComponents = new Vector<Component>();

			for(int i = 0; i < pgView.getComponentCount(); i++) {

				Component component = pgView.getComponent(i);

				// Children that are not SelectableAnnotationComponent are passed over, even when
				// they lie inside the box.
				if (component instanceof SelectableAnnotationComponent) {
					SelectableAnnotationComponent selComponent = (SelectableAnnotationComponent) component;
					// Hidden annotations are never selected.
					if (!selComponent.isVisible())
						continue;
					
					// Partial overlap is enough; an annotation need not lie wholly inside the box.
					if (rectRoot.intersects(selComponent.getBounds())) {
						// The component itself is stored. It is later handed on through toArray as
						// an AnnotationComponent array, so every component added here must also be
						// an AnnotationComponent for that copy to succeed.
						selectedComponents.add(component);
					}
				}
			}
			
			// sort the selectedComponents Vector, so that its ordered by distance to
			// the release point
			Collections.sort (selectedComponents, new ClosestPointComparator (pt));

			// With no hits the manager is not called, so the current selection stays unchanged.
			if (selectedComponents.size() > 0)
				notes.getAnnotationManager().selectAnnotationComponents(selectedComponents.toArray(new AnnotationComponent[0]));
		} else if (event.isPopupTrigger()) {
			// Reached only when no selection was processed: there was no page, or the box had zero
			// width or height, as with a plain right click.
			showPopupMenu (event);
		}

		// Focus returns to the content pane on every release, including ones that selected
		// nothing.
		notes.getRootPane().getContentPane().requestFocus();
	}

	/**
	 * Displays a popup in response to a right click.
	 * @param me
	 */
	private void showPopupMenu (MouseEvent me) {
		// The menu opens at the event's own x and y on its source component, so no coordinate
		// conversion is needed.
		notes.getPageViewPanel().getPageContextMenu().getPopupMenu().show((Component)me.getSource(), me.getX(), me.getY());
		// A null startPoint makes mouseDragged ignore drags until the next press.
		startPoint = null; //don't handle drag
	}
	
	/**
	 * While the mouse button is down, the user is dragging the mouse so only
	 * modify the end point of the selection rectangle
	 * @param event  The MouseEvent that indicates that the mouse was dragged
	 */
	@Override
	public void mouseDragged(MouseEvent event) {
		// Null after a popup was shown.
		if (startPoint == null)
			return;
		
		// Drag events arrive in the coordinates of whatever component raised them; converting to
		// the content pane keeps them in the same space as startPoint.
		Point eventPoint = SwingUtilities.convertPoint (
				event.getComponent(), event.getPoint(),
				notes.getRootPane().getContentPane());

		/**
		 * Add the selection box to the layered pane
		 */
		if (selectionBox.getParent() == null)
			notes.getRootPane().getLayeredPane().add(selectionBox, JLayeredPane.DRAG_LAYER);

		/**
		 * If the pageIndex was not set in the previous mouse press event, 
		 * then set it during the drag event so that we can add to the 
		 * selection regardless of where the mouse was originally pressed
		 */
		if (pageIndex == -1) {
			// Lets a drag that began off any page still pick up a page once it crosses one.
			pageIndex = notes.getPageByLocation(eventPoint.x, eventPoint.y);
		}

		/**
		 * Update the selection rectangle by moving its end point to the
		 * current drag position
		 */
		int oldX = currentPoint.x;
		// oldX and oldY keep the previous drag point so the repaint below can cover where the last
		// outline was.
		int oldY = currentPoint.y;
		 
		// currentPoint is a separate Point copied from startPoint on press, so updating it in
		// place leaves startPoint fixed.
		currentPoint.x = eventPoint.x;
		currentPoint.y = eventPoint.y;

		// Min and max keep width and height non-negative when dragging up or left.
		Point rectStart = new Point (Math.min(startPoint.x, currentPoint.x), Math.min(startPoint.y, currentPoint.y));
		// Example: start (100, 100), drag to (80, 120): rectStart is (80, 100), rectEnd is (100,
		// 120), and the bounds are 80, 100, 20 × 20.
		Point rectEnd   = new Point (Math.max(startPoint.x, currentPoint.x), Math.max(startPoint.y, currentPoint.y));

		selectionBox.setBounds (rectStart.x, rectStart.y, rectEnd.x - rectStart.x, rectEnd.y - rectStart.y);

		/**
		 * Force a paint of the selection box only.  Leave the underlying
		 * page as it was original painted to avoid a de/re-paint cycle.
		 */
		int paintRectX        = Math.min(rectStart.x, oldX);
		// The repainted area spans the new box and the previous drag point. The old box spanned
		// startPoint, which the new box contains, and that previous point, so both the old and the
		// new outline are covered. With the previous point at (150, 150), the example gives 80,
		// 100, 70 × 50.
		int paintRectY        = Math.min(rectStart.y, oldY);
		int paintRectEndX  = Math.max(rectEnd.x, oldX);
		int paintRectEndY = Math.max(rectEnd.y, oldY);

		JLayeredPane lp = notes.getRootPane().getLayeredPane();

		// Painting at once, rather than queuing a repaint, keeps the outline in step with the
		// mouse. The scroll that follows uses a 1 × 1 rectangle at the drag point in the same
		// coordinates.
		lp.paintImmediately(paintRectX, 
				paintRectY, 
				paintRectEndX - paintRectX, 
				paintRectEndY - paintRectY);

		/**
		 * Scroll to current position making sure the mouse is always visible
		 */
		lp.scrollRectToVisible(new Rectangle (currentPoint.x, currentPoint.y, 1, 1));
	}

	/**
	 * Removes the selection box from the layered pane.
	 */
	@Override
	public void deactivate() {
		// Also repaints so that no outline remains after the tool is released.
		notes.getRootPane().getLayeredPane().remove(selectionBox);
		notes.getRootPane().getLayeredPane().repaint();
	}

	/**
	 * Clicks, moves and key events change nothing; the selection is driven only by press, drag and
	 * release.
	 */
	@Override
	public void mouseClicked(MouseEvent event) {
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseExited(MouseEvent event) {
	}

	@Override
	public void mouseMoved(MouseEvent event) {
	}


	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}
	
	/**
	 * Compares components by the distance from their nearest bounds corner
	 * to a point
	 */
	private class ClosestPointComparator implements Comparator {
		/**
		 * The release point in page view coordinates, the same space as the bounds of the page
		 * view's children compared here.
		 */
		private Point origin = null;
		
		public ClosestPointComparator (Point origin) {
			this.origin = origin;
		}

		/**
		 * Example with origin (0, 0): bounds (10, 0, 10, 10) have nearest corner (10, 0) at
		 * distance 10, and bounds (30, 40, 5, 5) have (30, 40) at 50. compare on that pair returns
		 * positive, placing the 10-distance component after the 50 one.
		 */
		public int compare(Object o1, Object o2) {
			if (o1 instanceof Component && o2 instanceof Component) {
				Rectangle o1Bounds = ((Component) o1).getBounds();
				Rectangle o2Bounds = ((Component) o2).getBounds();
	
				// Each distance is the smallest of the four corner distances.
				Double o1Dist = new Double(Math.min(Math.min(Math.min(origin.distance(o1Bounds.getMinX(), o1Bounds.getMinY()),
						origin.distance(o1Bounds.getMinX(), o1Bounds.getMaxY())),
						origin.distance(o1Bounds.getMaxX(), o1Bounds.getMinY())),
						origin.distance(o1Bounds.getMaxX(), o1Bounds.getMaxY())));
	
				Double o2Dist = new Double(Math.min(Math.min(Math.min(origin.distance(o2Bounds.getMinX(), o2Bounds.getMinY()),
						origin.distance(o2Bounds.getMinX(), o2Bounds.getMaxY())),
						origin.distance(o2Bounds.getMaxX(), o2Bounds.getMinY())),
						origin.distance(o2Bounds.getMaxX(), o2Bounds.getMaxY())));
	
				// Arguments are reversed, so components whose nearest corner is farther from the
				// origin sort first.
				return o2Dist.compareTo(o1Dist);
			}

			// Reached only if either argument is not a Component; the Vector sorted in
			// mouseReleased holds only Components, so that sort never gets here.
			return -1;
		}		
	}
}
