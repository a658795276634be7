/*
 * Lets the user draw measurement annotations (distance lines, perimeter polylines and area
 * polygons) on PDF pages, with the pointer snapping to the vertices and line segments of the
 * page's own vector paths. attach installs the tool on an annotation layer and opens the matching
 * measurement dialog. Mouse moves then collect the current page's path points into annotation-pane
 * coordinates, and paintHandle highlights the one nearest the pointer within tolerance.
 * startPoint, lastPoint and overlay hold the drawing in progress and are read here but only
 * cleared here. commitAnnotation adds the result through an undoable edit and then chains a new
 * tool or returns to the hand tool, while cancelAnnotation and reset remove the overlay listeners.
 */
package com.solvalio.pdfNotes.measure;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.print.AbstractAnnotationTool;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.AnnotationTool;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.TransformListener;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.dialogs.AnnotationView;
import com.solvalio.pdfNotes.dialogs.ScaledDimensionAnnotation;
import com.solvalio.pdfNotes.dialogs.VertexShapeEditor;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfNotes.editors.NotesPageView;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfNotes.settings.DimensionTool;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public abstract class MeasurementTool extends AbstractAnnotationTool implements TransformListener {

    /**
     * Set by attach from the viewer it is given, so every later method assumes attach has already
     * run.
     */
    protected PDFNotesBean notesBean;
    /**
     * The annotation component being drawn or edited; commitAnnotation and paint cast it to
     * SelectableAnnotationComponent.
     */
    protected AnnotationView tool;
    protected Point2D.Double startPoint;
    protected Point2D.Double lastPoint;
    /**
     * Page view the annotation is drawn on; commitAnnotation uses its page for the undo edit, and
     * the listener removers do nothing while it is null.
     */
    protected PageView overlay;
    /**
     * True when drawing a new annotation: after commit a fresh tool is chained. False when
     * editing, in which case focus goes to the annotation's component and the hand tool is
     * restored.
     */
    protected boolean creating;
    /**
     * Set while a zoom or scroll transform is under way, and cleared on the event thread once it
     * ends.
     */
    protected boolean scrolling = false;
    protected Rectangle bounds;
    /**
     * Snap target currently highlighted, in annotation-pane coordinates, or null when nothing is
     * within TOLERANCE.
     */
    protected Handle hoverHandle = null;

    /**
     * Index of the page under the pointer, or -1 when the pointer is over no page; handles are
     * collected again only when this changes.
     */
    private int currentPage = -1;
    /**
     * Location of the page view when handles were last collected; a change means the page has
     * moved and cached handle positions are stale.
     */
    private double offsetX = 0.0D;
    private double offsetY = 0.0D;
    /**
     * Handles for every path point on the current page, sorted so that PathSearch.findRange can
     * return a contiguous index range.
     */
    private Vector handles = null;
    /**
     * Line2D segments built from the page's line-to steps, used when no vertex is close enough.
     */
    private Vector segments = null;
    /**
     * Reused by collectHandles through getInsets(Insets).
     */
    private Insets tempInsets = new Insets(0, 0, 0, 0);

    /**
     * Offset that centres the 7-pixel handle square on its point, e.g. a handle at (20,20) is
     * drawn from (17,17).
     */
    private static final int HALF = 3;
    private static final int HANDLE_MARGIN = 7;
    private static final int MIN_SIZE = HANDLE_MARGIN;
    /**
     * Pixel radius within which a vertex or segment counts as a snap target.
     */
    private static final int TOLERANCE = 9;

    /**
     * Passes resize events from page views only to the subclass hook; it is added by subclass code
     * and removed again by removeResizeListener.
     */
    protected ComponentAdapter resizeListener = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent ce) {
            if (ce.getSource() instanceof PageView)
                onComponentResized((PageView)ce.getSource());
        }
    };

    public MeasurementTool(AnnotationView view, boolean create) {
        creating = create;
        tool = view;
    }

    @Override
    public void attach(PDFViewerBean viewer, final AnnotationLayer layer) {
        // annotationPane is used from here on, so the superclass attach must run first.
        super.attach(viewer, layer);

        notesBean = (PDFNotesBean)viewer;

        //Clear selection
        notesBean.getPageViewPanel().getPageContextMenu().clearSelection();

        MeasurementController dimensionController = getDimensionController();

        //Show the measurement dialog that matches the annotation type
        if (tool instanceof ScaledDimensionAnnotation && ((Line)((SelectableAnnotationComponent)tool).getAnnotation()).isIntentDimension()) {
            if (DimensionTool.isShowDimensionDialog() && dimensionController != null)
                dimensionController.showDialog(notesBean, annotationPane, this, "Distance");
        } else if (tool instanceof VertexShapeEditor && ((VertexShapeEditor)tool).isComplete()) {
            ((VertexShapeEditor)tool).getAnnotation().setComponent((VertexShapeEditor)tool);
            if (DimensionTool.isShowDimensionDialog() && dimensionController != null) {
                if (((VertexShapeEditor)tool).getAnnotation() instanceof PolyLineAnnotation) {
                    dimensionController.showDialog(notesBean, annotationPane, this, "Perimeter");
                } else if (((VertexShapeEditor)tool).getAnnotation() instanceof PolygonAnnotation) {
                    dimensionController.showDialog(notesBean, annotationPane, this, "Area");
                }
            }
        }

        // The layer is given this tool before it becomes visible and takes focus, so the first key
        // and mouse events already reach this tool.
        layer.setTool(this);

        layer.setVisible(true);
        layer.grabFocus();

        //Show the bean's window and give the annotation pane focus
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Window w = SwingUtilities.getWindowAncestor(notesBean);
                if (w != null) {
                    w.setVisible(true);
                }

                annotationPane.grabFocus();
            }
        });
    }

    public void detachListeners() {
        removeResizeListener();
        detachFromOverlay();
    }

    /**
     * Moves newPoint, in place, onto the nearest of eight directions from start in 45-degree
     * steps, with each sector 22.5 degrees either side of its direction. Horizontal and vertical
     * snaps keep one coordinate of the pointer, while diagonal snaps keep the distance from start:
     * side = distance/sqrt(2). Example: start (0,0), pointer (6,8): the angle is 0.93 rad, inside
     * (pi/8, 3pi/8], so it snaps southeast, and distance 10 gives side 7.07 and point (7.07,
     * 7.07).
     */
    protected void snapToAngle(Point2D.Double start, Point2D.Double newPoint) {
        double angle = computeAngle(start.x, start.y, newPoint.x, newPoint.y);

        double distance = start.distance(newPoint);
        double side = Math.sqrt(Math.pow(distance, 2)/2.0d);

        // The angle comes from computeAngle in [0, 2pi) with y growing downward, so angles just
        // under pi/2 point down and to the right on screen.
        if (angle > Math.PI*15/8 || (angle <= Math.PI/8) || (angle > 7*Math.PI/8 && angle <= 9*Math.PI/8)) {
            //snap horizontally
            newPoint.setLocation(newPoint.x, start.y);
        } else if (angle > Math.PI/8 && angle <= 3*Math.PI/8) {
            //snap southeast
            newPoint.setLocation(start.x + side, start.y + side);
        } else if (angle > 3*Math.PI/8 && angle <= 5*Math.PI/8 || (angle > 11*Math.PI/8 && angle <= 13*Math.PI/8)) {
            //snap vertically
            newPoint.setLocation(start.x, newPoint.y);
        } else if (angle > 5*Math.PI/8 && angle <= 7*Math.PI/8) {
            //snap southwest
            newPoint.setLocation(start.x - side, start.y + side);
        } else if (angle > 9*Math.PI/8 && angle <= 11*Math.PI/8) {
            //snap northwest
            newPoint.setLocation(start.x - side, start.y - side);
        } else if (angle > 13*Math.PI/8 && angle <= 15*Math.PI/8) {
            //snap northeast
            newPoint.setLocation(start.x + side, start.y - side);
        }
    }

    /**
     * Keeps the snap cache in step with the pointer: handles are collected again when the pointer
     * enters another page or that page's view has moved. The nearest target is then found, and
     * only the old and new highlight squares are repainted.
     */
    protected void handleMouseMove(MouseEvent me) {
        int pageIndex = notesBean.getPageByLocation(me.getX(), me.getY());
        if (pageIndex != currentPage) {
            currentPage = pageIndex;
            if (currentPage != -1) {
                PdfPage page = (PdfPage)notesBean.getDocument().getIPage(currentPage);
                // The page view is looked up by the zero-based page index plus one, while the
                // document page uses the index as is.
                NotesPageView view = (NotesPageView)notesBean.getPageView(currentPage + 1);
                collectHandles(page, view);
                offsetX = view.getX();
                offsetY = view.getY();
            } else {
                if (hoverHandle != null) {
                    // Repaints 8x8 pixels because drawRect with size 7 covers 8 pixels in each
                    // direction.
                    annotationPane.repaint((int)hoverHandle.x - HALF, (int)hoverHandle.y - HALF, HANDLE_MARGIN + 1, HANDLE_MARGIN + 1);
                }
                handles = null;
                hoverHandle = null;
            }
        } else if (currentPage != -1) {
            //Check if the positions of the pages have changed. If so, update the handles
            NotesPageView view = (NotesPageView)notesBean.getPageView(currentPage + 1);
            if (offsetX != view.getX() || offsetY != view.getY()) { //Something has changed with our page. Re collect the handles
                PdfPage page = (PdfPage)notesBean.getDocument().getIPage(currentPage);
                collectHandles(page, view);
                offsetX = view.getX();
                offsetY = view.getY();
            }
        }

        // On this path handles is null here, since it was cleared above, but segments may still
        // hold the previous page's lines.
        if (handles != null || segments != null) {
            Handle tempHandle = findNearestHandle(me.getX(), me.getY(),  handles, segments);
            if (hoverHandle != tempHandle) {
                if (hoverHandle != null) {
                    annotationPane.repaint((int)hoverHandle.x - HALF, (int)hoverHandle.y - HALF, HANDLE_MARGIN + 1, HANDLE_MARGIN + 1);
                }

                hoverHandle = tempHandle;

                if (hoverHandle != null) {
                    annotationPane.repaint((int)hoverHandle.x - HALF, (int)hoverHandle.y - HALF, HANDLE_MARGIN + 1, HANDLE_MARGIN + 1);
                }
            }
        }
    }

    /**
     * Vertices win over segments: the sorted handle list is narrowed to the index range PathSearch
     * reports near (x,y), and its closest member is kept only if it lies within TOLERANCE.
     * Otherwise the pointer is projected onto the closest segment, giving a handle with vertex
     * false. Example: segment (0,0)-(10,0) and pointer (4,3): distance 3 is within 9, t = 40/100 =
     * 0.4, so the handle is at (4,0).
     */
    private Handle findNearestHandle(int x, int y, Vector list, Vector segments) {
        Handle nearestHandle = null;

        if (list != null) {
            //Try collected handles
            int[] indices = new int[2];
            PathSearch.findRange(list, x, y, TOLERANCE, indices);
            if (indices[0] != -1) {
                //Some points fall within a near bound, find the nearest point.
                nearestHandle = (Handle)Collections.min(list.subList(indices[0], indices[1] + 1), new DistanceComparator(x, y));
                //Ensure the nearest handle is within tolerance
                if (Point2D.distance(x, y, nearestHandle.x, nearestHandle.y) > TOLERANCE)
                    nearestHandle = null;
            }
        }

        if (nearestHandle == null && segments != null && segments.size() > 0) {
            //Try a collected segment
            //Find the closest segment to the mouse
            Line2D line = (Line2D)Collections.min(segments, new SegmentDistanceComparator(x, y));

            //Ensure that the nearest segment is within the minimum distance
            if (line.ptSegDist(x, y) <= TOLERANCE) {
                //Project the mouse point to the segment and determine the parametric t value.
                double deltaX = line.getX2() - line.getX1();
                double deltaY = line.getY2() - line.getY1();
                double tSquared = deltaX * deltaX + deltaY * deltaY;
                double t = ((x - line.getX1()) * deltaX + (y - line.getY1()) * deltaY) / tSquared;
                //Compute x and y of the projected point
                double px = line.getX1() + t * deltaX;
                double py = line.getY1() + t * deltaY;
                nearestHandle = new Handle(px, py, false);
            }
        }

        return nearestHandle;
    }

    /**
     * Rebuilds handles and segments for one page. Each path point is mapped from PDF page space to
     * annotation-pane coordinates, a line segment is recorded for each line-to step, and the
     * handles are sorted at the end. Both fields are cleared first, so a page with no paths, or an
     * exception while walking them, leaves no snap targets from the previous page.
     */
    private void collectHandles(PdfPage page, NotesPageView view) {
        handles = null;
        segments = null;

        try {
            java.util.Vector shapes = page.getPaths();

            if (shapes == null || shapes.size() == 0)
                return;

            //e.g pageRect = 0, 0, 792, 612
            Rectangle2D pageRect = page.getMediaBox();

            //In java 2D, the y-axis is positive in the downward direction.
            double top = pageRect.getHeight() + pageRect.getY();

            //Build a transform from page space to screen space:
            //1. Translate to the NotesPageView location and past its insets
            //2. Apply the NotesPageView's page transform
            //3. Shift by the page's display offsets
            //4. Translate to the top of the page and flip the y-axis
            AffineTransform transform = AffineTransform.getTranslateInstance(view.getX(), view.getY()); //1
            view.getInsets(tempInsets); //1
            transform.translate(tempInsets.left, tempInsets.top); //1
            transform.concatenate(view.getPageTransform()); //2
            transform.translate(-page.getDisplayX(), -page.getDisplayY()); //3
            transform.concatenate(new AffineTransform(1, 0, 0, -1, 0, top)); //4

            float[] coords = new float[6];
            float[] single = new float[2];
            Vector points = new Vector();
            Vector lines = new Vector();

            for (int i=0; i < shapes.size(); i++) {
                GeneralPath path = (GeneralPath)shapes.get(i);
                PathIterator iterator = path.getPathIterator(null);
                while (!iterator.isDone()) {
                    int segmentType = iterator.currentSegment(coords);

                    if (segmentType == PathIterator.SEG_MOVETO || segmentType == PathIterator.SEG_LINETO ||
                            segmentType == PathIterator.SEG_CUBICTO || segmentType == PathIterator.SEG_QUADTO) {
                        // Only the first coordinate pair is transformed: for move-to and line-to
                        // steps this is the end point, and for quad and cubic steps it is the
                        // first control point. Close steps add nothing.
                        transform.transform(coords, 0, single, 0, 1);
                        Handle handle = new Handle(single[0], single[1], true);
                        points.add(handle);

                        //Also, add any line segments we encounter
                        if (segmentType == PathIterator.SEG_LINETO && points.size() > 1) {
                            Handle prev = (Handle)points.get(points.size() - 2);
                            lines.add(new Line2D.Double(prev.x, prev.y, handle.x, handle.y));
                        }
                    }

                    iterator.next();
                }
            }

            if (points != null && points.size() > 0) {
                this.handles = points;
                Collections.sort(handles);
            }

            if (lines != null) {
                this.segments = lines;
            }
        } catch (Throwable t) {
            DebugLog.logException(t);
        }
    }

    /**
     * Listeners must be removed while overlay is still set, because both removers do nothing once
     * it is null.
     */
    public void reset() {
        removeResizeListener();
        detachFromOverlay();

        overlay = null;
        handles = null;
        segments = null;
        hoverHandle = null;
    }

    /**
     * Ends a drawing: the listeners are removed first so no transform replay or resize reaches the
     * tool while the properties dialog is open. A tiny result is then enlarged, and the annotation
     * is added unless the dialog is cancelled. The finally block runs even after a cancel or a
     * PDFException, so the tool either chains on or returns to the hand tool.
     */
    protected void commitAnnotation() {
        removeResizeListener();
        detachFromOverlay();

        SelectableAnnotationComponent ac = (SelectableAnnotationComponent)tool;
        Rectangle r = ac.getBounds();
        //Enlarge annotations whose squared diagonal is below 50 to the default size
        if (r != null && Math.pow(r.getWidth(), 2) + Math.pow(r.getHeight(), 2) < 50) {
            Dimension size = tool.getMinimumAnnotSize();
            size = new Dimension((int)(size.getWidth() * JavaVersion.getScaleFactor()), (int)(size.getHeight() * JavaVersion.getScaleFactor()));

            r.setLocation(r.x - (int)(size.getWidth()/2.0), r.y - (int)(size.getHeight()/2.0));
            r.setSize((int)size.getWidth(), (int)size.getHeight());
            // getScale2D is taken as a percentage, so 150 gives a factor of 1.5.
            ac.setBoundsScaled(r.x, r.y, r.width, r.height, notesBean.getScale2D()/100.0d);
        }

        try {
            boolean canceled = false;

            // (No other kind of notes bean exists that would skip the properties dialog.)
            if (tool.isShowPropDialog()) {
                Window wnd = SwingUtilities.windowForComponent(notesBean);
                int option = tool.showProperties(wnd, false);
                annotationPane.requestFocus();

                if (option == JOptionPane.OK_OPTION) {
                    //Apply changes
                } else {
                    canceled = true;
                    if (creating) {
                        annotationPane.repaint();
                    }
                }
            }

            if (!canceled) {
                if (overlay != null) {
                    tool.adjustToParent(overlay);
                    IPDFPage page = overlay.getPage();

                    BaseAnnotation newAnnot = ac.getAnnotation();

                    //Annotation has already taken into account the display rectangle offsets. Shift by the display
                    //rectangle so that we can pass it to the add undoable
                    newAnnot.shiftRectangle(page.getDisplayX(), page.getDisplayY());
                    Vector newAnnots = new Vector();
                    newAnnots.add(newAnnot);

                    // The edit is performed through the undo manager, which records it so that the
                    // addition can be undone.
                    AddAnnotationEdit edit = new AddAnnotationEdit(newAnnots, notesBean, page.getPageIndex(), true);
                    edit.setPresentationName(MessageFormat.format(Resources.Messages.getString("AddAnnotation"), newAnnot.getDefaultSubject()));
                    notesBean.getUndoManager().performEdit(edit);
                    // Drawn while on no page, its appearance could not be stored in the document: built again now.
                    newAnnot.invalidateAppearance();
                    newAnnot.createAppearance();
                    // Nor could the actions its properties dialog gave it (a link's): written now.
                    newAnnot.writeActions((PdfDictionary) newAnnot.getDictionary().getObject("P"));

                    if (!creating) {
                        newAnnot.getComponent().requestFocus();
                    }
                }
            }
        } catch (PDFException e) {
            MessageDialog.showErrorWithException(notesBean,
                    MessageFormat.format(Resources.Messages.getString("AddAnnotation"), ac.getAnnotation().getDefaultSubject()), e.getMessage(), e);
        } finally {
            if (creating) {
                // When creating, a successor component for the same overlay is requested; if there
                // is one, the subclass wraps it in a new tool and attaches it so the user can draw
                // the next annotation at once.
                AnnotationView nextTool = tool.createFor(notesBean, overlay);
                if (nextTool != null) {
                    AnnotationTool action = createAction(nextTool);
                    if (action != null) {
                        action.attach(notesBean, annotationPane);
                    }
                } else {
                    restoreHandTool();
                }
            } else {
                restoreHandTool();
            }
        }
    }

    protected abstract AnnotationTool createAction(AnnotationView nextTool);

    /**
     * Hides the annotation pane later on the event thread, but clears the tool and selects the
     * hand button and menu item at once, then detaches the measurement dialog and hides it.
     */
    private void restoreHandTool() {
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    annotationPane.setVisible(false);
                }
            });
        } catch (Throwable t) {
            if (DebugLog.isDebugEnabled())
                t.printStackTrace();
        }

        annotationPane.setTool((AnnotationTool)null);
        notesBean.getSelectToolbar().getjbHand().doClick();
        notesBean.getPageViewPanel().getPageContextMenu().getHandToolMenuItem().setSelected(true);

        MeasurementController dimensionController = getDimensionController();
        if (dimensionController != null) {
            dimensionController.detachTool();
            dimensionController.setDialogVisible(false);
        }
    }

    @Override
    public void paint(Graphics2D g2d) {
        // startPoint is null until a drawing has begun, so nothing is painted before then.
        if (startPoint != null) {
            SelectableAnnotationComponent ac = (SelectableAnnotationComponent)tool;

            //Translate to annotation origin
            Rectangle bounds = ac.getBounds();
            Rectangle viewRect = notesBean.getScrollPane().getViewport().getViewRect();

            //Clip the painting to the visible part of the view
            int x = Math.max(bounds.x, 0);
            int y = Math.max(bounds.y, viewRect.y);
            int width = Math.min(bounds.width, (viewRect.width + viewRect.x) - bounds.x);
            int height = bounds.height;
            g2d.setClip(x, y, width, height);
            g2d.translate(bounds.x, bounds.y);
            ac.paint(g2d);
        }
    }

    protected void paintHandle(Graphics2D g2d) {
        if (hoverHandle != null) {
            // XOR mode means painting the same square twice restores the pixels beneath it; a
            // filled square marks a path vertex and an outline marks a point projected onto a
            // segment.
            g2d.setXORMode(Color.white);
            g2d.setColor(Color.black);
            if (hoverHandle.vertex) {
                g2d.fillRect((int)hoverHandle.x - HALF, (int)hoverHandle.y - HALF, HANDLE_MARGIN, HANDLE_MARGIN);
            } else {
                g2d.drawRect((int)hoverHandle.x - HALF, (int)hoverHandle.y - HALF, HANDLE_MARGIN, HANDLE_MARGIN);
            }
        }
    }

    @Override
    public void deactivate() {
        cancelAnnotation(true);
    }

    /**
     * Unlike reset, this also hides and empties the annotation pane and always clears the dialog's
     * labels; the hand tool is reselected and the dialog hidden only when doRestoreTool is true.
     */
    public void cancelAnnotation(boolean doRestoreTool) {
        removeResizeListener();
        detachFromOverlay();

        annotationPane.setVisible(false);
        annotationPane.setTool((AnnotationTool)null);

        if (doRestoreTool) {
            notesBean.getSelectToolbar().getjbHand().doClick();
            notesBean.getPageViewPanel().getPageContextMenu().getHandToolMenuItem().setSelected(true);
        }

        MeasurementController dimensionController = getDimensionController();
        if (dimensionController != null) {
            dimensionController.clearLabels();
            dimensionController.detachTool();
            if (doRestoreTool) {
                if (dimensionController.isDialogVisible())
                    dimensionController.setDialogVisible(false);
            }
        }
    }

    /**
     * Null when the bean has no such client property, which is why every caller checks for null
     * before using it.
     */
    protected MeasurementController getDimensionController() {
        return (MeasurementController)notesBean.getClientProperty("DimensionController");
    }

    //ESC key cancels the tool.
    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            deactivate();
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Returns the direction from (x1,y1) to (x2,y2) in [0, 2pi), measured with y growing downward.
     * atan covers only (-pi/2, pi/2), so pi is added when xDiff is negative and 2pi when only
     * yDiff is negative. Examples: (0,0) to (-1,-1) gives 5pi/4, and (0,0) to (1,-1) gives 7pi/4.
     * Equal points give 0.
     */
    protected double computeAngle(double x1, double y1, double x2, double y2) {
        double angle;
        double xDiff = x2 - x1;
        double yDiff = y2 - y1;
        if (xDiff == 0) {
            if (yDiff == 0)
                angle = 0.0;
            else if (yDiff > 0)
                angle = Math.PI/2;
            else
                angle = Math.PI * 3/2;
        } else if (yDiff == 0) {
            if (xDiff > 0)
                angle = 0.0d;
            else
                angle = Math.PI;
        } else {
            if (xDiff < 0.0)
                angle = Math.atan(yDiff/xDiff)+ Math.PI;
            else if (yDiff < 0.0)
                angle = Math.atan(yDiff/xDiff)+ (2.0* Math.PI);
            else
                angle = Math.atan(yDiff/xDiff);
        }
        return angle;
    }

    public AnnotationView getTool() {
        return tool;
    }

    protected abstract void onComponentResized(PageView pageView);

    /**
     * Returns the first visible content-pane child whose bounds contain the point, or null; each
     * child is cast to PageView.
     */
    public PageView findComponentAt(int x, int y) {
        for (int i=0; i < notesBean.getRootPane().getContentPane().getComponentCount(); i++) {
            PageView comp = (PageView)notesBean.getRootPane().getContentPane().getComponent(i);

            if (comp.isVisible() && comp.getBounds().contains(x, y))
                return comp;
        }

        return null;
    }

    private void removeResizeListener() {
        if (overlay != null)
            overlay.removeComponentListener(resizeListener);
    }


    private void detachFromOverlay() {
        if (overlay != null)
            overlay.removeTransformListener(this);
    }


    /**
     * Builds a synthetic drag event with no modifiers at the given point, so a drag can be
     * replayed without real pointer input.
     */
    private MouseEvent toMouseEvent(Point2D.Double pt) {
        return new MouseEvent(annotationPane, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), 0, (int)pt.x, (int)pt.y, 0, false);
    }

    @Override
    public void transformChanging(double newScale, AffineTransform newTransform) {
        scrolling = true;
    }

    /**
     * The drag is replayed at lastPoint after the transform has changed, so the shape in progress
     * is recomputed for the new scale and position.
     */
    @Override
    public void transformChanged(double newScale, AffineTransform newTransform) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                scrolling = false;
                MeasurementTool.this.mouseDragged(toMouseEvent(lastPoint));
            }
        });
    }

    /**
     * Editing is blocked unless drawing over existing annotations is enabled in the annotation
     * settings.
     */
    @Override
    public boolean isEditingBlocked() {
        return !AnnotationTools.isDrawOverlappingAnnotationsEnabled();
    }

    @Override
    public boolean containsPoint(int x, int y) {
        // Points outside the annotation pane are never claimed.
        if (x < 0 || x >= annotationPane.getWidth())
            return false;
        if (y < 0 || y >= annotationPane.getHeight())
            return false;

        if(isOverlayMode()) {
            return annotationPane.hitTest(x, y);
        }

        // Before drawing starts, a point over an existing annotation component is not claimed by
        // this tool; overlay mode skips this check.
        if (startPoint == null && isAnnotationComponent(this.getComponentAt(x, y)))
            return false;

        return annotationPane.hitTest(x, y);
    }

    protected abstract boolean isOverlayMode();
}
