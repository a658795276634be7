package com.solvalio.pdfNotes.measure;

import com.solvalio.util.DebugLog;
import com.solvalio.page.DocumentPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.text.Annotation2;
import com.solvalio.pdf.annotations.text.AreaAnnotation;
import com.solvalio.pdf.annotations.text.PerimeterAnnotation;
import com.solvalio.pdf.annotations.textfield.AnnotationComponent;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.interaction.PageLayer;
import com.solvalio.pdf.interaction.ToolHandler;
import com.solvalio.pdf.interaction.ToolOverlay;
import com.solvalio.pdf.interaction.TransformListener;
import com.solvalio.pdf.interaction.ViewerTool;
import com.solvalio.pdf.utils.MessageDialogs;
import com.solvalio.pdf.utils.OverlaySupport;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.beans.NoDialogNotesBean;
import com.solvalio.pdfNotes.resources.strings.NotesStringResources;
import com.solvalio.pdfNotes.common.NotesUndoManager;
import com.solvalio.pdfNotes.dialogs.AnnotationTool;
import com.solvalio.pdfNotes.dialogs.AnnotationWrapper;
import com.solvalio.pdfNotes.dialogs.PolygonTool;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfNotes.settings.DimensionTool;
import com.solvalio.pdfNotes.settings.SquareTool;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfNotes.views.NotesPageView;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Base class for annotation tools that build their shape through mouse
 * interaction on the page, with optional snapping to page content.
 */
public abstract class AbstractAnnotationTool extends ViewerTool implements TransformListener {
	/**
	 * The live PDFViewerBean instance.
	 */
	protected PDFNotesBean notesBean;

	/**
	 * The stored annotation tool instance holding all the dragged data.
	 */
	protected AnnotationTool tool;

	/**
	 * The first point of click.
	 */
	protected Point2D.Double dragOrigin;

	/**
	 * The current position of the mouse.
	 */
	protected Point2D.Double mousePoint;

	/**
	 * The view component the annotation is being created on.
	 */
	protected PageLayer viewComponent;

	/**
	 * If this is true, the tool stays active after an annotation has been
	 * created. Otherwise, the tool exits after a single use.
	 */
	protected boolean createMode;

	/**
	 * True while the view transform is changing.
	 */
	protected boolean suspended = false;

	protected Rectangle bounds;

	/**
	 * Used to track state for the hovering handle in snap-to-point mode.
	 */
	protected SnapHandle hoverHandle = null;

	/*
	 * The following private instance variables are used for snap-to-point
	 * mode.
	 */
	private int lastPageIndex = -1;
	private double lastPageX = 0;
	private double lastPageY = 0;
	private Vector snapPoints = null;
	private Vector snapLines = null;
	private Insets pageInsets = new Insets(0, 0, 0, 0);

	/**
	 * A handle covers x-3 to x+3. SNAP_DISTANCE is a pixel radius in notesBean coordinates.
	 */
	private static final int HANDLE_OFFSET = 3;
	private static final int HANDLE_SIZE = 7;
	private static final int HANDLE_SIZE_FILL = 7;
	private static final int SNAP_DISTANCE = 9;

	/**
	 * Listens for resize events of the view component so we can update the
	 * current selection's bounds.
	 */
	protected ComponentAdapter resizeListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			if (e.getSource() instanceof PageLayer)
				onResize((PageLayer) e.getSource());
		}
	};

	/**
	 * Instantiates the new abstract annotation tool.
	 *
	 * @param tool
	 *            the tool
	 * @param createMode
	 *            the create mode
	 */
	public AbstractAnnotationTool(AnnotationTool tool, boolean createMode) {
		this.createMode = createMode;
		this.tool = tool;
	}

	/**
	 * called when the tool is first activated.
	 *
	 * @param viewer
	 *            the viewer
	 * @param view
	 *            the view component the user is interacting with.
	 * @param onFirstView
	 *            passed on to the base tool.
	 */
	@Override
	public void attachTo(PDFViewerBean viewer, ToolOverlay view, boolean onFirstView) {
		super.attachTo(viewer, view, onFirstView);
		// The viewer passed in must be a PDFNotesBean.
		notesBean = (PDFNotesBean) viewer;

		/**
		 * Clear current selection, if there is one.
		 */
		notesBean.getPageViewPanel().getPageContextMenu().clearSelection();

		final MeasureDialog2 dimensionDialog = getDimensionController();

		// When tool is an AnnotationWrapper, its annotation must be a Line, or the cast throws.
		// tool is also cast to AnnotationComponent elsewhere, so every tool passed here must be
		// one.
		if (tool instanceof AnnotationWrapper && ((Line) ((AnnotationComponent) tool).getAnnotation()).isIntentDimension()) {
			if (DimensionTool.isShowDimensionDialog() && dimensionDialog != null)
				dimensionDialog.open(notesBean, this.view, this, "Distance");
		} else if (tool instanceof PolygonTool && ((PolygonTool) tool).isDimension()) {
			((PolygonTool) tool).getAnnotation().setComponent((PolygonTool) tool);
			if (DimensionTool.isShowDimensionDialog() && dimensionDialog != null) {
				if (((PolygonTool) tool).getAnnotation() instanceof PerimeterAnnotation) {
					dimensionDialog.open(notesBean, this.view, this, "Perimeter");
				} else if (((PolygonTool) tool).getAnnotation() instanceof AreaAnnotation) {
					dimensionDialog.open(notesBean, this.view, this, "Area");
				}
			}
		}
		view.setToolHandler(this);
		view.setVisible(true);
		view.grabFocus();

		// Show the window again and give the focus back to the view.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Window window = SwingUtilities.getWindowAncestor(notesBean);
				if (window != null)
					window.setVisible(true);

				AbstractAnnotationTool.this.view.grabFocus();
			}
		});
	}

	/**
	 * Releases the listeners held on the view component.
	 */
	public void release() {
		removeResizeListener();
		attachListener();
	}

	/**
	 * Snaps the 'to' point onto the closest anchor angle (multiples of 15 and
	 * 22.5 degrees) with respect to the 'from' point, keeping the same distance
	 * from 'from'.
	 * 
	 * @param from
	 *            keeps the angle with respect to this point
	 * 
	 * @param to
	 *            is snapped to the closest anchor angle and has the same
	 *            distance to 'from'
	 * 
	 */
	protected void snapToAngle(Point2D.Double from, Point2D.Double to) {
		// Anchor angles in radians
		final double anchor[] = { 0.0, 0.2617993877991494, 0.39269908169872414, 0.5235987755982988, 0.7853981633974483,
				1.0471975511965976, 1.1780972450961724, 1.3089969389957472, 1.5707963267948966, 1.832595714594046,
				1.9634954084936207, 2.0943951023931953, 2.356194490192345, 2.6179938779914944, 2.748893571891069,
				2.8797932657906435, 3.141592653589793, 3.4033920413889427, 3.5342917352885173, 3.665191429188092,
				3.926990816987241, 4.1887902047863905, 4.319689898685965, 4.4505895925855405, 4.71238898038469,
				4.974188368183839, 5.105088062083414, 5.235987755982989, 5.497787143782138, 5.759586531581287,
				5.890486225480862, 6.021385919380436, 6.283185307179586 };

		// The loop walks forward through the ascending anchors while the next one is closer and
		// stops at the first that is not. For example, 0.3 rad moves from 0 to 0.2618 (15 degrees)
		// and stops because 0.3927 is farther. Angles just under 2π snap to the final anchor,
		// which points the same way as 0.
		double angle = angleBetween(from.x, from.y, to.x, to.y);
		double min = Double.MAX_VALUE;
		int i = 0;
		while (i + 1 < anchor.length) {
			if (Math.abs(angle - anchor[i]) < min && Math.abs(angle - anchor[i + 1]) < Math.abs(angle - anchor[i])) {
				i++;
			} else {
				break;
			}
		}

		// Both arguments are evaluated before setLocation runs, so from.distance(to) still
		// measures the unsnapped point. This keeps the length while the angle changes.
		to.setLocation(from.x + Math.cos(anchor[i]) * from.distance(to), from.y + Math.sin(anchor[i]) * from.distance(to));
	}

	/**
	 * Updates the snap-to handle under the mouse, collecting the snap points
	 * again when the page or its view has changed.
	 */
	protected void updateHover(MouseEvent e) {
		// -1 means the mouse is over no page. lastPageIndex starts at -1, so the first move over a
		// page collects its snap points.
		int pageIndex = notesBean.getPageByLocation(e.getX(), e.getY());
		if (pageIndex != lastPageIndex) {
			lastPageIndex = pageIndex;
			if (pageIndex != -1) {
				DocumentPage page = (DocumentPage) notesBean.getDocument().getIPage(pageIndex);
				// getPageView is indexed from 1, while getIPage is indexed from 0.
				NotesPageView pageView = (NotesPageView) notesBean.getPageView(pageIndex + 1);
				collectSnapPoints(page, pageView);
				lastPageX = pageView.getPageX();
				lastPageY = pageView.getPageY();
			} else {
				if (hoverHandle != null) {
					// The repaint area is HANDLE_SIZE + 1 square because drawRect with a width of
					// 7 covers 8 pixels.
					view.repaint((int) hoverHandle.x - HANDLE_OFFSET, (int) hoverHandle.y - HANDLE_OFFSET, HANDLE_SIZE + 1,
							HANDLE_SIZE + 1);
				}

				snapPoints = null;
				hoverHandle = null;
			}
		} else if (pageIndex != -1) {
			NotesPageView pageView = (NotesPageView) notesBean.getPageView(pageIndex + 1);
			// A scroll or zoom moves the page view, which makes the stored notesBean coordinates
			// stale. The points are collected again in that case.
			if (lastPageX != pageView.getPageX() || lastPageY != pageView.getPageY()) {
				DocumentPage page = (DocumentPage) notesBean.getDocument().getIPage(pageIndex);
				collectSnapPoints(page, pageView);
				lastPageX = pageView.getPageX();
				lastPageY = pageView.getPageY();
			}
		}

		SnapHandle newHoverHandle;

		if (snapPoints != null || snapLines != null) {
			newHoverHandle = findHandleAt(e.getX(), e.getY(), snapPoints, snapLines);
			if (hoverHandle != newHoverHandle) {
				if (hoverHandle != null) {
					view.repaint((int) hoverHandle.x - HANDLE_OFFSET,
							(int) hoverHandle.y - HANDLE_OFFSET,
							HANDLE_SIZE + 1, HANDLE_SIZE + 1);
				}

				hoverHandle = newHoverHandle;
				if (hoverHandle != null) {
					view.repaint((int) hoverHandle.x - HANDLE_OFFSET,
							(int) hoverHandle.y - HANDLE_OFFSET,
							HANDLE_SIZE + 1, HANDLE_SIZE + 1);
				}
			}
		}
	}

	/**
	 * Returns a handle to snap the mouse to, if we are within SNAP_DISTANCE to
	 * any snap points or any snap lines. Either snapPoints or snapLines can be
	 * null.
	 * 
	 * @param mouseX
	 *            horizontal position of mouse relative to notesBean.
	 * @param mouseY
	 *            Vertical position of mouse relative to notesBean.
	 * @return the snap-to handle closest to (mouseX,mouseY), or null if no
	 *         handle is within SNAP_DISTANCE.
	 */
	private SnapHandle findHandleAt(int mouseX, int mouseY, Vector snapPoints, Vector snapLines) {
		SnapHandle handle = null;
		double distance = Double.MAX_VALUE;
		// Vertices win over lines. A vertex within SNAP_DISTANCE is returned before any line is
		// tested.
		if (snapPoints != null) {
			int[] range = new int[2];
			SnapSearch.findRange(snapPoints, mouseX, mouseY, SNAP_DISTANCE, range);
			// The range is inclusive, hence range[1] + 1. The closest candidate is still checked
			// against SNAP_DISTANCE, and if it is too far the lines are tried.
			if (range[0] != -1) {
				handle = (SnapHandle) Collections.min(snapPoints.subList(range[0], range[1] + 1), new HandleDistanceComparator(mouseX, mouseY));
				distance = Point2D.distance(mouseX, mouseY, handle.x, handle.y);
				if (distance <= SNAP_DISTANCE)
					return handle;
			}
		}

		if (snapLines != null && snapLines.size() > 0) {
			Line2D line = (Line2D) Collections.min(snapLines, new LineDistanceComparator(mouseX, mouseY));
			if (line.ptSegDist(mouseX, mouseY) <= SNAP_DISTANCE) {
				// Compute the nearest point on the line.
				double lineLength2 = (line.getX2() - line.getX1()) * (line.getX2() - line.getX1())
						+ (line.getY2() - line.getY1()) * (line.getY2() - line.getY1());
				// u is the projection parameter along the line. For the line (0,0)-(10,0) and the
				// mouse at (4,3): lineLength2 = 100, u = 40/100 = 0.4, so the handle lands at
				// (4,0).
				double u = ((mouseX - line.getX1()) * (line.getX2() - line.getX1()) + 
					(mouseY - line.getY1()) * (line.getY2() - line.getY1())) / lineLength2;

				double handleX = line.getX1() + u * (line.getX2() - line.getX1());
				double handleY = line.getY1() + u * (line.getY2() - line.getY1());
				// false marks a point on a line, which paintHandle draws as an outline.
				return new SnapHandle(handleX, handleY, false);
			}
		}

		return null;
	}

	/**
	 * Snap data is stored in notesBean coordinates, so it stays valid only while the page view
	 * keeps its position. Both vectors are nulled first, so an empty page or a thrown error leaves
	 * snapping off for that page.
	 */
	private void collectSnapPoints(DocumentPage page, NotesPageView pageView) {
		snapPoints = null;
		snapLines = null;
		try {
			Vector shapes = page.getShapes();
			if (shapes == null || shapes.size() == 0)
				return;

			Rectangle2D mediaBox = page.getMediaBox();
			double pageHeight = mediaBox.getHeight() + mediaBox.getY();

			// Maps page coordinates to coordinates relative to notesBean.
			AffineTransform transformAt = AffineTransform.getTranslateInstance(pageView.getX(),pageView.getY());
			pageView.getInsets(pageInsets);
			transformAt.translate(pageInsets.left, pageInsets.top);
			transformAt.concatenate(pageView.getPageTransform());
			transformAt.translate(-page.getDisplayX(), -page.getDisplayY());
			transformAt.concatenate(new AffineTransform(1, 0, 0, -1, 0, pageHeight));

			float[] pathPts = new float[6];
			float[] transformedPts = new float[2];
			Vector points = new Vector();
			Vector lines = new Vector();
			for (int i = 0; i < shapes.size(); i++) {
				PathIterator pi = ((Shape) shapes.get(i)).getPathIterator(null);
				while (!pi.isDone()) {
					int path = pi.currentSegment(pathPts);
					if (path == PathIterator.SEG_MOVETO || path == PathIterator.SEG_LINETO || path == PathIterator.SEG_CUBICTO || path == PathIterator.SEG_QUADTO) {
						// Only the first coordinate pair of each segment becomes a snap point.
						// SEG_CLOSE segments add nothing.
						transformAt.transform(pathPts, 0, transformedPts, 0, 1);
						SnapHandle h = new SnapHandle(transformedPts[0], transformedPts[1], true);
						points.add(h);
						// A line is added from the previously collected point to this LINETO
						// point.
						if (path == PathIterator.SEG_LINETO && points.size() > 1) {
							SnapHandle h1 = (SnapHandle) points.get(points.size() - 2);
							lines.add(new Line2D.Double(h1.x, h1.y, h.x, h.y));
						}
					}
					pi.next();
				}
			}

			if (points != null && points.size() > 0) {
				snapPoints = points;
				// findHandleAt calls SnapSearch.findRange, which searches this list, so the list
				// must stay sorted by SnapHandle's ordering.
				Collections.sort(snapPoints);
			}
			if (lines != null)
				snapLines = lines;
		} catch (Throwable e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Releases the listeners and clears the snap-to state.
	 */
	public void reset() {
		removeResizeListener();
		attachListener();
		viewComponent = null;
		snapPoints = null;
		snapLines = null;
		hoverHandle = null;
	}

	/**
	 * called when the current annotation should be saved. Afterwards either
	 * the next tool is started (create mode) or the hand tool is selected.
	 */
	protected void commitAnnotation() {
		removeResizeListener();
		attachListener();

		AnnotationComponent annotationComponent = (AnnotationComponent) tool;
		Rectangle annotationBounds = annotationComponent.getBounds();
		/*
		 * If the annotation was drawn with a single click, ensure the selection size is large enough
		 */
		if (annotationBounds != null && Math.pow(annotationBounds.getWidth(), 2) + Math.pow(annotationBounds.getHeight(), 2) < 50) {
			Dimension selectionSize = tool.getMinimumAnnotSize();

			Dimension newDim = new Dimension((int) (selectionSize.getWidth() * JavaVersion.getScaleFactor()), (int) (selectionSize.getHeight() * JavaVersion.getScaleFactor()));
			annotationBounds.setLocation(annotationBounds.x - (int) (newDim.getWidth() / 2), annotationBounds.y - (int) (newDim.getHeight() / 2));
			annotationBounds.setSize((int) newDim.getWidth(), (int) newDim.getHeight());

			// getScale2D is a percentage, so it is divided by 100 to get a factor.
			annotationComponent.setScaledBounds(annotationBounds.x, annotationBounds.y, annotationBounds.width, annotationBounds.height, notesBean.getScale2D() / 100.0);
		}

		try {
			boolean repaint = true;
			if (tool.getCreateAction() == SquareTool.SHOW_PROPS_DIALOG && !(notesBean instanceof NoDialogNotesBean)) {
				int result = tool.showProperties(SwingUtilities.windowForComponent(notesBean), false);
				// A cancelled properties dialog skips adding the annotation and the undo edit.
				repaint = (result == JOptionPane.OK_OPTION);
			} 
			
			if (repaint) {

				if (viewComponent != null) {
					// The component is placed on the layer first. The annotation rectangle is then
					// shifted by the page's display offset, and the undo edit is recorded for that
					// page.
					tool.addToLayer(viewComponent);

					IPDFPage page = viewComponent.getPage();
					Annotation2 annotation = annotationComponent.getAnnotation();
					annotation.shiftRectangle(page.getDisplayX(), page.getDisplayY());

					Vector v = new Vector();
					v.add(annotation);

					AddAnnotationEdit addAnnotationEdit = new AddAnnotationEdit(v, notesBean, page.getPageIndex(), true);
					addAnnotationEdit.setPresentationName(MessageFormat.format(NotesStringResources.INSTANCE.getString("AddAnnotation"), annotation.getTypeName()));
					((NotesUndoManager) notesBean.getUndoManager()).addEdit(addAnnotationEdit);

					if (tool.getCreateAction() == SquareTool.SHOW_POPUP) {
						// The popup is deferred so it opens after the component just added has its
						// bounds.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								Rectangle bounds = annotation.getComponent().getBounds();
								((AnnotationComponent) annotation.getAnnotationComponent()).showPopup((int) bounds.getWidth(), (int) bounds.getHeight());
							}
						});
					}
				}
			} else if (createMode) {
				// When the dialog is cancelled in create mode, the view stays up, so the repaint
				// clears the abandoned shape.
				view.repaint();
			}
		} catch (PDFException e) {
			MessageDialogs.showError(notesBean, MessageFormat.format(NotesStringResources.INSTANCE.getString("AddAnnotation"), annotationComponent.getAnnotation().getTypeName()), e.getMessage(), e);
		} finally {
			// This runs even after a PDFException or a cancelled dialog. In create mode the next
			// tool reuses this view, and otherwise the hand tool is restored.
			if (createMode) {
				AnnotationTool newTool = tool.createNextTool(notesBean, viewComponent);
				if (newTool != null) {
					// start the new tool
					ViewerTool newView = createView(newTool);
					if (newView != null)
						newView.attachTo(notesBean, view, false);
				} else {
					resetToHandTool();
				}
			} else {
				resetToHandTool();
			}
		}
	}
	
	protected abstract ViewerTool createView(AnnotationTool tool);

	private void resetToHandTool() {
		try { // Hide the tool view.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Hiding is deferred to the event thread, but the tool handler is cleared
					// immediately below.
					view.setVisible(false);
				}
			});
		} catch (Throwable t) {
			if (DebugLog.isDebugEnabled())
				t.printStackTrace();
		}

		view.setToolHandler((ToolHandler) null);

		notesBean.getSelectToolbar().getjbHand().doClick();
		notesBean.getPageViewPanel().getPageContextMenu().getHandToolMenuItem().setSelected(true);

		MeasureDialog2 dimensionDialog = getDimensionController();
		if (dimensionDialog != null) {
			dimensionDialog.detachTool();
			dimensionDialog.setOpen(false);
		}
	}

	/**
	 * Paints the shape the user is creating.
	 *
	 * @param graphics
	 *            the drawing context.
	 */
	@Override
	public void paint(Graphics2D graphics) {
		if (dragOrigin != null) {
			AnnotationComponent annotationComponent = (AnnotationComponent) tool;
			Rectangle bounds = annotationComponent.getBounds();
			Rectangle clip = notesBean.getScrollPane().getViewport().getViewRect();
			// The clip keeps the preview inside the viewport's visible rectangle horizontally and
			// below its top edge. The translate lets the component paint in its own coordinates.
			graphics.setClip(Math.max(bounds.x, 0), Math.max(bounds.y, clip.y),
					Math.min(bounds.width, (clip.width + clip.x) - bounds.x), bounds.height);
			graphics.translate(bounds.x, bounds.y);
			annotationComponent.paint(graphics);
		}
	}

	/**
	 * Draws the snap-to handle: filled for a vertex, outlined for a point on
	 * a line.
	 */
	protected void paintHandle(Graphics2D g) {
		if (hoverHandle != null) {
			// XOR mode means drawing the same rectangle again restores the pixels. The
			// HANDLE_OFFSET of 3 centres the 7-pixel box on the handle point.
			g.setXORMode(Color.white);
			g.setColor(Color.black);
			if (hoverHandle.isVertex) {
				g.fillRect((int) hoverHandle.x - HANDLE_OFFSET, (int) hoverHandle.y - HANDLE_OFFSET, HANDLE_SIZE_FILL,
						HANDLE_SIZE_FILL);
			} else
				g.drawRect((int) hoverHandle.x - HANDLE_OFFSET, (int) hoverHandle.y - HANDLE_OFFSET, HANDLE_SIZE,
						HANDLE_SIZE);
		}
	}

	/**
	 * called when the user hits the escape key.
	 */
	@Override
	public void cancel() {
		endTool(true);
	}

	/**
	 * terminates utilization of this class.
	 */
	public void endTool(boolean resetHand) {
		// With resetHand false, the caller is expected to choose the next tool. The measurement
		// dialog is cleared and detached, but it is closed only when resetHand is true.
		removeResizeListener();
		attachListener();
		view.setVisible(false);
		view.setToolHandler((ToolHandler) null);

		if (resetHand) {
			notesBean.getSelectToolbar().getjbHand().doClick();
			notesBean.getPageViewPanel().getPageContextMenu().getHandToolMenuItem().setSelected(true);
		}

		MeasureDialog2 dimensionDialog = getDimensionController();
		if (dimensionDialog != null) {
			dimensionDialog.clearMeasurement();
			dimensionDialog.detachTool();
			if (resetHand && dimensionDialog.isOpen())
				dimensionDialog.setOpen(false);
		}
	}

	protected MeasureDialog2 getDimensionController() {
		return (MeasureDialog2) notesBean.getClientProperty("DimensionController");
	}

	/**
	 * This is done so that the escape key can cancel the annotation creation.
	 */
	@Override
	public void handleKeyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			cancel();
	}

	/**
	 * Not used.
	 */
	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Returns an angle in [0, 2π) measured from the +x axis. The atan result is shifted by
	 * quadrant: (-1,-1) gives π/4 + π = 5π/4, and (1,-1) gives -π/4 + 2π = 7π/4. Coincident points
	 * give 0.
	 */
	protected double angleBetween(double x1, double y1, double x2, double y2) {
		double x = x2 - x1;
		double y = y2 - y1;
		double theta = 0.;

		if (x == 0) {
			if (y == 0) {
				theta = 0.;
			} else if (y > 0) {
				theta = Math.PI / 2;
			} else {
				theta = 3 * Math.PI / 2;
			}
		} else if (y == 0) {
			if (x > 0) {
				theta = 0.;
			} else {
				theta = Math.PI;
			}
		} else {
			if (x < 0) {
				theta = Math.atan(y / x) + Math.PI;
			} else if (y < 0) {
				theta = Math.atan(y / x) + 2 * Math.PI;
			} else {
				theta = Math.atan(y / x);
			}
		}

		return theta;
	}

	public AnnotationTool getTool() {
		return tool;
	}

	// Called when the view component has been resized.
	protected abstract void onResize(PageLayer e);

	public PageLayer findComponentAt(int x, int y) {
		for (int i = 0; i < notesBean.getRootPane().getContentPane().getComponentCount(); ++i) {
			// Every child of the content pane must be a PageLayer, or this cast throws.
			PageLayer comp = (PageLayer) notesBean.getRootPane().getContentPane().getComponent(i);
			if (comp.isVisible() && comp.getBounds().contains(x, y))
				return comp;
		}
		return null;
	}

	private void removeResizeListener() {
		if (viewComponent != null) {
			viewComponent.removeComponentListener(resizeListener);
		}
	}

	private void attachListener() {
		if (viewComponent != null)
			viewComponent.detachTransformListener(this);
	}

	/**
	 * Will create a mouse moved event with specified point as a current point coordinate
	 */
	private MouseEvent createMouseEvent(Point2D.Double point) {
		MouseEvent e = new MouseEvent(view, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, (int) point.x, (int) point.y, 0, false);
		return e;
	}

	
	@Override
	public void onTransformChanging(double zoom, AffineTransform transform) {
		suspended = true;
	}

	@Override
	public void onTransformChanged(double zoom, AffineTransform transform) {
		// Replay a mouse moved event at the last mouse position.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The suspended flag is cleared on the event thread, then a mouse move at
				// mousePoint is replayed so the hover and snap state match the new transform.
				// mousePoint must be set by then, because createMouseEvent reads its fields.
				suspended = false;
				handleMouseMoved(createMouseEvent(mousePoint));
			}
		});
	}

	/**
	 * Page clicks are ignored in annotation mode, or when drawing over
	 * overlapping annotations is disabled.
	 */
	@Override
	public boolean isPageClickIgnored() {
		if (isAnnotationMode()) {
			return true;
		}
		return !AnnotationTools.isDrawOverlappingAnnotationsEnabled();
	}

	@Override
	public boolean containsPoint(int x, int y) {
		// Points outside the view are never claimed.
		if (x < 0 || x >= view.getWidth() || y < 0 || y >= view.getHeight()) {
			return false;
		}
		
		if (isAnnotationMode()) {
			// In annotation mode, overlay components let the event pass through.
			if (componentAt(x, y) instanceof OverlaySupport.OverlayComponent) {
				return false;
			}
			return view.hitTest(x, y);
		}
		
		// Before a drag starts, points over existing annotation components are left to those
		// components.
		if (dragOrigin == null && isAnnotationComponent(componentAt(x, y))) return false;
		
		return view.hitTest(x, y);
	}

	@Override
	public boolean isDragging() {
		if (dragOrigin != null) return true;
		return false;
	}

	/**
	 * Returns whether annotation mode is on or off.
	 * @return whether annotation mode is on or off
	 */
	protected abstract boolean isAnnotationMode();
}
