package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.AbstractAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.editors.AnnotationEditor;
import com.solvalio.pdfNotes.editors.CalloutView;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.settings.CalloutTool;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.util.DebugLog;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

/**
 * Component that displays and edits a callout annotation.
 */
public class CalloutComponent extends AbstractAnnotationComponent implements AnnotationView, MarkupComponent {
	/**
	 * The default width of the rectangle
	 */
	private int width = 110;

	/**
	 * The default height of the rectangle
	 */
	private int height = 25;

	/**
	 * The default gap between the long leader line and the foot and shoulder
	 * lines.
	 */
	private int gap = 15;

	/** Hit tolerance for the small handles */
	protected static final int smallHitTolerance = (int) (10.0 * JavaVersion.getScaleFactor());
	/** Hit tolerance for the large handles */
	protected static final int largeHitTolerance = (int) (20.0 * JavaVersion.getScaleFactor());

	private AnnotationEditor textEditor;
	private AnnotationHandles handles;

	/**
	 * A Callout comprises a text box that manages an arrow and leader lines.
	 */
	public CalloutComponent(FreeTextCallout fta, Point2D origin, PDFViewerBean bean) {
		super(fta, origin, bean);
		this.viewerBean = bean;
		handles = new AnnotationHandles(this, viewerBean);
		handles.attachListeners();

		// Create handles for editing the rectangle and arrow
		if (getCalloutAnnotation().getArrow() != null && getCalloutAnnotation().getArrow().length >= 4 && getCalloutAnnotation().getInnerRect() != null) {
			createHandles();
		}

		// A component already in a container opens its editor at once.
		if (getParent() != null)
			showEditor();
	}

	private void createHandles() {
		// Set the callout handles
		handles.addCursorHandle(new CalloutEndHandle((FreeTextCallout) annotation, 0, this), getHandleCursor());
		handles.addCursorHandle(new CalloutEndHandle((FreeTextCallout) annotation, 2, this), getHandleCursor());
		handles.addCursorHandle(new ArrowHandle((FreeTextCallout) annotation, this), getHandleCursor());
		handles.addCursorHandle(new CalloutCornerHandle((FreeTextCallout) annotation, this, CalloutCornerHandle.TOP_RIGHT), Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
		handles.addCursorHandle(new CalloutCornerHandle((FreeTextCallout) annotation, this, CalloutCornerHandle.TOP_LEFT), Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
		handles.addCursorHandle(new CalloutCornerHandle((FreeTextCallout) annotation, this, CalloutCornerHandle.BOTTOM_LEFT), Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
		handles.addCursorHandle(new CalloutCornerHandle((FreeTextCallout) annotation, this, CalloutCornerHandle.BOTTOM_RIGHT), Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
		handles.addCursorHandle(new CalloutEditor((FreeTextCallout) annotation, this), Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
	}

	/**
	 * The cursor over the handles of the callout line's points.
	 */
	private Cursor getHandleCursor() {
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}

	/**
	 * Pass-thru selected, we want to setup and lay out our handles when the
	 * user selects it.
	 */
	@Override
	public void setSelected(boolean selected) {
		// every time this is selected, we adjust the handles
		handles.setHandlesShown(selected);
		super.setSelected(selected);
	}

	private FreeTextCallout getCalloutAnnotation() {
		return (FreeTextCallout) annotation;
	}

	@Override
	public AnnotationEditor getTextEditor() {
		if (textEditor == null) {
			// The callout's editor lies over its text box.
			textEditor = new CalloutView(this);
			textEditor.addMouseListener(this);
			installEditor(textEditor);
			JavaVersion.configureEditor(textEditor, true, false, true);
		}
		return textEditor;
	}

	@Override
	public AnnotationView createFor(PDFNotesBean ned, PageView pw) {
		BaseAnnotation source = getAnnotation().getSource();
		if (source != null) {
			CalloutComponent annotComp = new CalloutComponent((FreeTextCallout) source, new Point2D.Double(0, 0), viewerBean);
			annotComp.setZoom(ned.getScale2D() / 100.0);
			return annotComp;
		}

		return null;
	}

	@Override
	public boolean isShowPropDialog() {
		return CalloutTool.isShowPropDialog();
	}

	@Override
	public Dimension getMinimumAnnotSize() {
		return CalloutTool.getMinimumAnnotSize();
	}

	@Override
	public boolean handleDrag(int segment, Point2D pp, Point2D cp, Point2D r) {
		// Segments 0 and 1 place the callout, segment 3 opens the editor
		if (segment == 0 || segment == 1) {
			Point2D top_left;
			Point2D arrow_end;

			// Mouse points are taken into page space, since the rectangle, inner rectangle and
			// arrow are stored in page units.
			top_left = getInverseTransform().transform(pp, null);
			arrow_end = getInverseTransform().transform(r, null);

			double bw = getCalloutAnnotation().getBorderWidth() / 2.0;

			// Only create it if it doesn't exist
			Rectangle2D bb = annotation.getRectangle();
			// An all-zero rectangle counts as unset, just like null, and gets a default box at the
			// press point.
			if (bb == null || (bb.getX() == 0 && bb.getY() == 0 && bb.getWidth() == 0 && bb.getHeight() == 0)) {
				// The box is inset by half the border width, and the border is taken off the
				// default size, so the border's outer edge lands on the press point.
				bb = new Rectangle2D.Double(top_left.getX() + bw, top_left.getY() + bw, width - getCalloutAnnotation().getBorderWidth(), height - getCalloutAnnotation().getBorderWidth());
				annotation.setRectangle(bb);
			}

			// Create our inner rectangle
			double x = arrow_end.getX() - annotation.getRectangle().getX();
			double y = arrow_end.getY() - annotation.getRectangle().getY();

			double w = width;
			double h = height;

			((FreeTextCallout) annotation).setInnerRect(new Rectangle2D.Double(x, y, w, h));

			Rectangle2D ir = ((FreeTextCallout) annotation).getInnerRect();

			// Determine our arrow's end point based on where the user set the
			// mouse down.
			boolean toRight = false;
			boolean toTop = false;
			boolean toBottom = false;
			boolean toLeft = false;

			// The press point chooses the side the arrow leaves from: left or right if it lies
			// more than the gap beyond that edge, else top if above, else bottom.
			if (top_left.getX() <= bb.getX() + ir.getX() - gap) {
				toLeft = true;
			} else if (top_left.getX() >= bb.getX() + ir.getX() + ir.getWidth() + gap) {
				toRight = true;
			} else if (top_left.getY() < bb.getY() + ir.getY()) {
				toTop = true;
			} else {
				toBottom = true;
			}

			// Create our arrow
			// [0]=arrow's edge relative x
			// [1]=ditto y
			// [2]=middle point relative x
			// [3]=ditto y
			// [4]=long line end point relative x
			// [5]=ditto y

			// This is where the pointer mouse down was clicked
			double x1 = top_left.getX() - bb.getX();
			double y1 = top_left.getY() - bb.getY();

			double x2 = 0;
			double y2 = 0;

			double x3 = 0;
			double y3 = 0;

			if (toLeft) {
				// The third point is the middle of the chosen side, and the second lies the gap
				// outside it. With the inner rectangle at x=40 and a gap of 15, the points are
				// (40, mid) and (25, mid).
				x3 = ir.getX();
				y3 = ir.getY() + ir.getHeight() / 2;

				x2 = x3 - gap;
				y2 = y3;
			} else if (toRight) {
				x3 = ir.getX() + ir.getWidth();
				y3 = ir.getY() + ir.getHeight() / 2;

				x2 = x3 + gap;
				y2 = y3;
			} else if (toTop)
			{
				x3 = ir.getX() + ir.getWidth() / 2;
				y3 = ir.getY();

				x2 = x3;

				y2 = y3 - gap;
			} else if (toBottom)
			{
				x3 = ir.getX() + ir.getWidth() / 2;
				y3 = ir.getY() + ir.getHeight();

				x2 = x3;

				y2 = y3 + gap;
			}

			((FreeTextCallout) annotation).setArrow(new double[] { x1, y1, x2, y2, x3, y3 });

			// The component bounds are refit to the new arrow and box.
			updateLayout();
		} else if (segment == 3) {
			viewerBean.getAnnotationManager().selectAnnotationComponent(this);
			showEditor();
		}

		return true;
	}

	@Override
	public int showProperties(Window parent, boolean supportUndo) {
		if (getTextEditor().isDirty()) {
			getTextEditor().stopEditing();
		}

		CalloutDialog dlg = new CalloutDialog();
		PdfPage aw = (PdfPage) getPage();
		int pnum = 0;
		if (aw != null) {
			pnum = aw.getPageIndex();
		}
		return dlg.showForEdit(parent, viewerBean, pnum, supportUndo, (FreeTextCallout) annotation, getTextEditor(), Messages.LocalizedStrings.getString("Callout") + " - " + Resources.Messages.getString("AnnotationProperties")); //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public void adjustToPage(int pageHeight, int viewportWidth) {
		constrainToPage(pageHeight, viewportWidth);

		((FreeTextCallout) annotation).updateGeometry();
	}

	@Override
	public void paint(Graphics g) {
		// Update the handles before painting.
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i) instanceof CalloutHandleComponent) {
				((CalloutHandleComponent) getComponent(i)).updateLocation();
			}
		}

		// This draws on the passed graphics directly, so the stroke is saved and restored around
		// the painting.
		Stroke oldStroke = ((Graphics2D) g).getStroke();
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		AffineTransform saveTx = g2d.getTransform();
		g2d.transform(getTransform());
		g2d.translate(offsetX, offsetY);
		if (!getTextEditor().isDirty())
		{
			annotation.paint(g2d);
		} else {
			paintCallout(g2d);
		}
		g2d.setTransform(saveTx);

		if (isSelected()) {
			paintSelection((Graphics2D) g);
		}

		((Graphics2D) g).setStroke(oldStroke);

		paintChildren(g);
	}

	/**
	 * Paint the callout
	 */
	public void paintCallout(Graphics2D g2d) {
		try {
			getCalloutAnnotation().paintAppearance(g2d);
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	public void handleDoubleClick(MouseEvent ev) {
		// The caret is placed even when the callout cannot be edited; only opening the editor
		// depends on the permission.
		if (PermissionChecks.isAnnotationEditable(annotation, viewerBean.getDocument()))
			showEditor();

		Point pnt = SwingUtilities.convertPoint(this, ev.getPoint(), getTextEditor());
		int position = getTextEditor().viewToModel(pnt);

		if (position == -1) {
			position = 0;
		}

		getTextEditor().setCaretPosition(position);
	}

	protected void showEditor() {
		// Editor bounds are set before it is added and shown, so it appears over the current box.
		getTextEditor().updateBounds();
		if (getTextEditor().getParent() == null) {
			add(getTextEditor());
		}

		loadEditorText();
		// beginEditing shows the editor, takes the focus and snapshots the text for undo.
		getTextEditor().beginEditing();
	}

	@Override
	public void loadEditorText() {
		FreeTextAnnotation ft = (FreeTextAnnotation) getAnnotation();
		String rc = PdfUtil.toText((Object) ft.getRichContents());
		if (rc != null && rc.length() > 0) {
			rc = rc.replaceAll("\r\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			rc = null;
		}

		// The editor reads the annotation through this component, so only the text is set.
		getTextEditor().setText(rc);
	}

	@Override
	protected void layoutEditor() {
		// The editor covers the bounds of the whole callout outline, arrow included, and the
		// layout is then refit around it.
		getTextEditor().setBounds(getArrowBounds());
		super.layoutEditor();

		// Have the callout area be adjusted to fit around the arrow and the
		// rectangle.
		updateLayout();
	}

	/**
	 * Calculate the region described by the callout (rect and arrow together)
	 * in view coordinates.
	 */
	protected Rectangle getArrowBounds() {
		Rectangle arrB;
		Shape outline = ((FreeTextCallout) annotation).getInnerRect() != null ? ((FreeTextCallout) annotation).createBorderShape() : null;
		if (outline != null) {
			Shape transArrow = getTransform().createTransformedShape(outline.getBounds());
			arrB = transArrow.getBounds();
		} else {
			// With no outline the bounds are empty, at the origin.
			arrB = new Rectangle(0, 0, 0, 0);
		}

		return arrB;
	}

	@Override
	public void updateLayout() {
		super.updateLayout();

		refreshView();
		if (textEditor != null && textEditor.isDirty())
			textEditor.updateBounds();
	}

	@Override
	public void setZoom(double scale) {
		super.setZoom(scale);
		// setZoom also runs from the superclass constructor, before any editor exists.
		if (textEditor != null) {
			textEditor.updateBounds();
		}
	}

	/**
	 * A left double-click outside the editor opens the editor at the clicked
	 * position when the callout is editable and not locked.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && e.getSource() != getTextEditor()) {

			if (PermissionChecks.isAnnotationEditable(annotation, viewerBean.getDocument()) && !annotation.isLocked()) {
				handleDoubleClick(e);
			}
		} else {
			super.mouseClicked(e);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.getSource() == getTextEditor() && e.isPopupTrigger()) {
			if (JavaVersion.ignorePopupTrigger(getTextEditor()))
				return;
			getTextEditor().stopEditing();
			handles.mousePressed(e);
		} else if (getTextEditor().isDirty()) {
			e.consume();
		} else {
			super.mousePressed(e);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.getSource() == getTextEditor() && e.isPopupTrigger()) {
			if (JavaVersion.ignorePopupTrigger(getTextEditor()))
				return;
			getTextEditor().stopEditing();
			handles.mouseReleased(e);
		} else {
			super.mouseReleased(e);
		}
	}

	/**
	 * Hit test over the entire callout object, not just the little rectangle.
	 */
	@Override
	public boolean contains(int x, int y) {
		// Points outside the component's own bounds are rejected before the inverse transform is
		// done.
		if (x < 0 || y < 0 || x >= getBounds().width || y >= getBounds().height) {
			return false;
		}

		try {
			// The point is mapped back through the page transform and the paint offset, the
			// reverse of paint, into page units.
			AffineTransform transform = new AffineTransform(getTransform());
			transform.translate(offsetX, offsetY);
			AffineTransform inverse = transform.createInverse();

			Point2D pnt = new Point(x, y);
			Point2D ppnt = inverse.transform(pnt, null);
			if (hitsBody(ppnt) || hitsArrow(ppnt))
				return true;
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return false;
	}

	private boolean hitsBody(Point2D ppnt) {
		// The inner rectangle's edges are inclusive.
		Rectangle2D innerRect = getCalloutAnnotation().getInnerRect();
		if (ppnt.getX() >= innerRect.getX() && ppnt.getX() <= innerRect.getX() + innerRect.getWidth()) {
			if (ppnt.getY() >= innerRect.getY() && ppnt.getY() <= innerRect.getY() + innerRect.getHeight()) {
				return true;
			}
		}

		return false;
	}

	private boolean hitsArrow(Point2D ppnt) {
		double[] arrowCoords = getCalloutAnnotation().getArrow();

		// Each pair of consecutive points forms a segment, so a six-value arrow gives two
		// segments.
		for (int i = 0; i < arrowCoords.length - 2; i += 2) {
			Point2D apnt1 = new Point2D.Double(arrowCoords[i], arrowCoords[i + 1]);
			Point2D apnt2 = new Point2D.Double(arrowCoords[i + 2], arrowCoords[i + 3]);

			// Tolerance widens by half the border width so thick leader lines stay clickable; with
			// small handles at scale 1 and a border of 2, the limit is 11.
			if (Line2D.ptSegDist(apnt1.getX(), apnt1.getY(), apnt2.getX(), apnt2.getY(), ppnt.getX(), ppnt.getY()) < (ViewerSettings.useLargeHandles(viewerBean) ? largeHitTolerance : smallHitTolerance) + ((MeasuredLineAnnotation) annotation).getBorderWidth() / 2.0) {
				return true;
			}
		}

		return false;
	}
}
