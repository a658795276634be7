package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.AnnotationSettings;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.CommentExporter;
import com.solvalio.pdf.annotations.appearance.GenericAnnotation;
import com.solvalio.pdf.annotations.appearance.PopupAnnotation;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.icons.MoveCursorIcon;
import com.solvalio.pdfViewer.icons.StepIcon;
import com.solvalio.pdfViewer.panels.attachments.BookmarkTreePanel;

import java.awt.BasicStroke;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.util.List;

/**
 * Base component for showing one annotation on a page view. Its page bounds are the annotation
 * rectangle minus the origin, padded by getBorderPadding() on every side, and the annotation is
 * painted offsetX/offsetY into that padded box.
 */
public abstract class SelectableAnnotationComponent extends PdfConstants implements MouseListener,
		MouseMotionListener, AnnotationComponent, AnnotationHost {
	/**
	 * Annotation
	 */
	protected BaseAnnotation annotation;

	/**
	 * Action Handler for running actions for annotation.
	 */
	protected IPDFActionHandler actionHandler;

	/**
	 * Offset from annotation rectangle
	 */
	protected double offsetX, offsetY;

	/**
	 * Flag indicating if the annotation is fully visible, meaning it does not extend past the displayed part
	 * of the page view.
	 */
	protected boolean fullyVisible = false;

	/**
	 * Origin offset subtracted from the annotation rectangle
	 */
	protected Point2D origin;

	/**
	 * A flag that enables or disables the popup menu.
	 */
	private boolean popupEnabled = true;

	/**
	 * Cursors are created lazily on first use and shared by every instance.
	 */
	private static Cursor resizeCursor;
	private static Cursor moveCursor;
	private static Cursor dragCursor;

	protected boolean selected = false;
	private static final int borderWidth = 1;

	private String lastContentText = "";
	private String lastTitleText = "";

	/**
	 * While true, the next getToolTipText() call returns null and clears this flag.
	 */
	protected boolean skipTooltip = true;

	protected void revalidateAnnotation() {
		annotation.revalidate();
	}

	/**
	 * Constructs a new component with the provided annotation, origin and action handler.
	 */
	protected SelectableAnnotationComponent(BaseAnnotation annotation, Point2D origin, IPDFActionHandler actionHandler) {
		this.annotation = annotation;
		this.actionHandler = actionHandler;

		setFocusable(false);

		setAutoscrolls(true);
		
		// Must be assigned before recomputeOffsets(), which subtracts the origin from the
		// annotation rectangle.
		this.origin = origin;

		setCursor(getMoveCursor());

		recomputeOffsets();
		
		// Hidden and NoView annotations still get a component, but it starts invisible, so
		// showPopupAt() does nothing for them.
		if (annotation.isHidden() || annotation.isNoView()) {
			setVisible(false);
		}

		addMouseMotionListener(this);
		
		// A non-null text enables tooltips; the shown text is built in getToolTipText().
		setToolTipText("");
	}

	/**
	 * Sets up what the component does beside showing its annotation, called by the constructors
	 * of the subclasses: here the platform's popup trigger (a right click) shows the popup of the
	 * annotation. Form field editors, which have no annotation popup, leave it out.
	 */
	protected void initComponent() {
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e.getX(), e.getY());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e.getX(), e.getY());
				}
			}
		});
	}

	/**
	 * Constructs the popup menu for this component.
	 */
	protected PopupMenu createPopupMenu() {
		return new PopupMenu(annotation, this, false);
	}

	/**
	 * Drags the annotation by the specified number of pixels. The method delegates to proper movement method in order
	 * to keep the annotation within the pageview's bounds.
	 */
	public void dragBy(int x, int y) {
		// check the range first
		int[] p = clampOffset(x, y);

		// moveBy must run before syncAnnotationRect(), which reads the moved page bounds back into
		// the annotation rectangle. It is the page view's own move: a component whose public moveBy
		// calls dragBy would otherwise call itself.
		super.moveBy(p[0], p[1]);

		// update the annotation rectangle from the new component bounds
		syncAnnotationRect();

		revalidateAnnotation();
	}

	/**
	 * Limits the given offsets so that the component stays within its parent's bounds.
	 */
	public int[] clampOffset(int x, int y) {
		// check the range first
		if (getBounds().x + x < 0)
			x = -getBounds().x;
		else if (getBounds().getMaxX() + x > getParent().getBounds().width)
			x = getParent().getBounds().width - (int) getBounds().getMaxX();

		if (getBounds().y + y < 0)
			y = -getBounds().y;
		else if (getBounds().getMaxY() + y > getParent().getBounds().height)
			y = getParent().getBounds().height - (int) getBounds().getMaxY();

		// Example: a left edge at x=5 and a request of -10 give -5, so the edge stops at 0. A
		// parent is required.
		return new int[] { x, y };
	}

	/**
	 * Moves the annotation to make sure it is not moved out of its parent
	 * 
	 * @param parent
	 */
	public void adjustToParent(PdfConstants parent) {
		boolean adjusted;
		// Parent position converted to unscaled units, e.g. parent x=100 at scale 2 gives
		// dif.x=-50.
		Point2D dif = new Point2D.Double(-parent.getX() / parent.getScale(), -parent.getY() / parent.getScale());
		Rectangle2D bnds = transformedRect(parent, dif);
		Rectangle outerBounds = toParentBounds(parent, bnds);

		adjusted = false;

		// If the component lies right of or below the computed bounds, the rectangle is recomputed
		// with a half-pixel shift on that axis.
		if (getBounds().x > outerBounds.x) {
			dif.setLocation((-parent.getX() + .5) / parent.getScale(), dif.getY());
			adjusted = true;
		}
		if (getBounds().y > outerBounds.y) {
			dif.setLocation(dif.getX(), (-parent.getY() + .5) / parent.getScale());
			adjusted = true;
		}

		if (adjusted)
			bnds = transformedRect(parent, dif);

		annotation.setRectangle(bnds);
	}

	/**
	 * Returns the padded annotation rectangle in parent pixels, offset by the parent's own
	 * location.
	 */
	private Rectangle toParentBounds(PdfConstants parent, Rectangle2D bnds) {
		// map into the space used for parent bounds computation
		Rectangle2D.Double mappedBnds = new Rectangle2D.Double(bnds.getX() - origin.getX(),
				bnds.getY() - origin.getY(), bnds.getWidth(), bnds.getHeight());
		double factor = getBorderPadding();
		mappedBnds.x -= factor;
		mappedBnds.y -= factor;
		mappedBnds.width += factor * 2;
		mappedBnds.height += factor * 2;

		Rectangle outerBounds = parent.getTransform().createTransformedShape(mappedBnds).getBounds();
		outerBounds.translate(parent.getX(), parent.getY());
		return outerBounds;
	}

	protected Rectangle2D transformedRect(PdfConstants parent, Point2D dif) {
		Rectangle2D bnds;
		// Works on a clone so the annotation's rectangle is changed only by the caller's
		// setRectangle.
		bnds = (Rectangle2D) annotation.getRectangle().clone();
		bnds.setRect(bnds.getX() + dif.getX(), bnds.getY() + dif.getY(), bnds.getWidth(), bnds.getHeight());

		// The page view's turn taken back, without its zoom, as the bounds are in page units already.
		AffineTransform vat = parent.getInverseTransform();
		vat.scale(parent.getScale(), parent.getScale());

		// An identity page transform leaves the bounds unchanged, so the transform is skipped.
		if (!vat.isIdentity()) {
			bnds = vat.createTransformedShape(bnds).getBounds2D();
		}
		return bnds;
	}

	/**
	 * Sets the bounds for this component and updates the annotation rectangle.
	 */
	@Override
	public void setBoundsScaled(int x, int y, int width, int height, double sf) {
		super.setBoundsScaled(x, y, width, height, sf);
		
		// update the annotation and the rectangle in the PDF document.
		syncAnnotationRect();

		revalidateAnnotation();
	}

	/**
	 * Applies new bounds to the component, considering current zoom, page rotation and annotation rotation.
	 * 
	 * @param r
	 *            - bounds
	 */
	public void applyBounds(Rectangle r) {
		// r is in pixels relative to the parent; the page bounds are derived from it in unzoomed,
		// unrotated units.
		setBounds(r);
		
		// take inverse transform of the pageview, because r is UI coord relatively to the viewer bean
		AffineTransform at = null; 
		if (getParent() != null && getParent() instanceof PdfConstants){
			at = ((PdfConstants)getParent()).getInverseTransform();
		}
	
		if (at != null && !at.isIdentity()){
			// transform to "unzoomed"/unrotated page coord
			Rectangle2D currBounds = at.createTransformedShape(r).getBounds2D();
			
			setPageBounds(currBounds);
			// update offset, transform, bounds from new Page Bounds
			updateTransform();
				
		} else {
			setPageBounds(r);
		}

		syncAnnotationRect();

		revalidateAnnotation();
	}

	/**
	 * Sets the origin offset
	 * 
	 * @param pt
	 *            - new origin
	 */
	public void setOrigin(Point2D pt) {
		origin = pt;
	}

	/**
	 * Returns the origin offset of the annotation
	 * 
	 * @return the origin offset
	 */
	public Point2D getOrigin() {
		return origin;
	}

	/**
	 * Computes the bounds of the component from the annotation rectangle, padded by the border padding. This
	 * method also computes the offsets that translate the annotation to its place within the component.
	 */
	public void recomputeOffsets() {
		Rectangle2D aRect = annotation.getRectangle();

		Rectangle2D.Double componentBounds = new Rectangle2D.Double(aRect.getX() - origin.getX(), aRect.getY()
				- origin.getY(), aRect.getWidth(), aRect.getHeight());

		// This padding must match the one removed in syncAnnotationRect(), or every round trip
		// would grow or shrink the rectangle.
		double factor = getBorderPadding();
		componentBounds.x -= factor;
		componentBounds.y -= factor;
		componentBounds.width += factor * 2;
		componentBounds.height += factor * 2;

		// precache normalization offset
		offsetX = aRect.getX() - origin.getX() - componentBounds.x;
		// Example: rect x=100, origin x=20 and padding 1 give component x=79, width +2 and
		// offsetX=1. The offset always equals the padding.
		offsetY = aRect.getY() - origin.getY() - componentBounds.y;

		setPageBounds(componentBounds);
		updateBounds();
	}

	/**
	 * Updates the annotation rectangle based on the current component rectangle and the origin.
	 */
	protected void syncAnnotationRect() {
		// Inverse of recomputeOffsets(): remove the padding, then add the origin back.
		Rectangle2D componentBounds = getPageBounds();

		// adjust position
		double factor = getBorderPadding();
		Rectangle2D.Double annotBounds = new Rectangle2D.Double();
		annotBounds.x = componentBounds.getX() + factor;
		annotBounds.y = componentBounds.getY() + factor;
		annotBounds.width = componentBounds.getWidth() - 2 * factor;
		annotBounds.height = componentBounds.getHeight() - 2 * factor;

		offsetX = annotBounds.getX() - componentBounds.getX();
		offsetY = annotBounds.getY() - componentBounds.getY();

		// move the annotation back into page coordinates
		annotBounds.x += origin.getX();
		annotBounds.y += origin.getY();
		// A component narrower than twice the padding would give a negative size, e.g. width 1 - 2
		// = -1, which is clamped to 0.
		annotBounds.width = Math.max(annotBounds.width, 0);
		annotBounds.height = Math.max(annotBounds.height, 0);

		setAnnotationRect(annotBounds);
	}

	/**
	 * Updates the annotation rectangle.
	 */
	protected void setAnnotationRect(Rectangle2D rect) {
		annotation.setRectangle(rect);
	}

	/**
	 * Lays the component out again from its page bounds; public so that an annotation can have its
	 * component follow a change of its rectangle.
	 */
	@Override
	public void updateBounds() {
		super.updateBounds();
	}

	/**
	 * Returns the underlying annotation of this component.
	 */
	@Override
	public BaseAnnotation getAnnotation() {
		return annotation;
	}

	/**
	 * Wraps title2 and contents with html code for rendering by a tooltip.
	 */
	private String buildTooltipHtml(String title2, String cmnts) {

		StringBuffer tiptext = new StringBuffer("<html>");
		if (!PdfUtil.isEmpty((Object) title2)) {
			tiptext.append(title2 + "<br>");
			tiptext.append("<HR NOSHADE  WIDTH=\"100%\" SIZE=\"2\">");
		}
		if (!PdfUtil.isEmpty((Object) cmnts)) {
			CommentExporter.appendHtmlLines(tiptext, cmnts);
		}

		tiptext.append("</html>");

		return tiptext.toString();
	}

	/**
	 * Tooltip text is the subject (only for popup annotations that are not generic ones), the
	 * creator and the short modified date, followed by the contents. It is rebuilt only when the
	 * title or contents change.
	 */
	@Override
	public String getToolTipText() {
		// the first tooltip request is skipped
		if (skipTooltip) {
			skipTooltip = false;
			return null;
		}

		if (annotation != null) {
			String title2 = (annotation instanceof PopupAnnotation && !(annotation instanceof GenericAnnotation)) ?
					BookmarkTreePanel.escapeHtml(annotation.getDefaultSubject()) : "";

			// The <br> separator is added only when both subject and creator are non-empty.
			if (PdfUtil.isEmpty((Object) title2) || PdfUtil.isEmpty((Object) annotation.getCreator())) {
				title2 += BookmarkTreePanel.escapeHtml(PdfUtil.nullToEmpty((Object) annotation.getCreator()));
			} else {
				title2 += "<br>" + BookmarkTreePanel.escapeHtml(PdfUtil.nullToEmpty((Object) annotation.getCreator()));
			}

			String contentText = getContentText();
        	
			if (annotation.getModifiedDate() != null) {
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
				title2 += " - " + df.format(annotation.getModifiedDate());
			}
			
			// Unchanged text returns the html cached in the client property instead of rebuilding
			// it.
			if (PdfUtil.areEqual(title2, lastTitleText) && PdfUtil.areEqual(contentText, lastContentText)) {
				return (String) getClientProperty("ToolTipText");
			}
			
			lastTitleText = title2;
			lastContentText = contentText;
			
			String html = buildTooltipHtml(title2, contentText);
			// Nothing to show: the cache is cleared and null is returned so no tooltip appears.
			if (html.equals("<html></html>")) {
				putClientProperty("ToolTipText", null);
				return null;
			} else {
				putClientProperty("ToolTipText", html);
			}
			return html;
		}

		return "";
	}

	protected String getContentText() {
		return annotation.getContents();
	}

	@Override
	protected boolean canRotate() {
		if (annotation.isNoRotate()) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean isZoomUnbounded() {
		if (annotation.isNoZoom()) {
			return false;
		}

		return true;
	}

	/**
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseEntered(MouseEvent me) {
		TriggerActions ta = getAnnotation().getTriggerActions();

		if (ta != null)
			runActions(ta.getMouseEnteredActions());
	}

	/**
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseExited(MouseEvent me) {
		TriggerActions ta = getAnnotation().getTriggerActions();

		if (ta != null)
			runActions(ta.getMouseExitedActions());
	}

	/**
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent me) {
		TriggerActions ta = getAnnotation().getTriggerActions();

		if (ta != null)
			runActions(ta.getMouseDownActions());

		// check if the annotation is fully visible
		Rectangle r = getBounds();
		// Captured at press time; mouseDragged only auto-scrolls when the annotation started fully
		// in view.
		r.translate(getParent().getX(), getParent().getY());
		// getViewerBean() casts the action handler, so that handler must be a PDFViewerBean here.
		fullyVisible = getViewerBean().getScrollPane().getViewport().getViewRect().contains(r);
	}

	/**
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(MouseEvent me) {
		// A consumed release runs no actions at all.
		if (me.isConsumed())
			return;
		TriggerActions ta = getAnnotation().getTriggerActions();

		if (ta != null)
			runActions(ta.getMouseUpActions());

		// run the annotation's own actions
		if (getAnnotation().getActions() != null) {
			runActions(getAnnotation().getActions());
		}

	}

	/**
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent me) {
		// Only a left-button double click opens the popup.
		if (((me.getModifiers() & InputEvent.BUTTON1_MASK) > 0) && me.getClickCount() == 2) {
			showPopup(me.getX(), me.getY());
		}
	}

	/**
	 * Run the specified actions using the current action handler.
	 */
	public void runActions(List<Action> actions) {
		// A null list or a missing handler runs nothing; otherwise actions run in list order.
		if (actions == null || actionHandler == null) {
			return;
		}

		for (int ix = 0; ix < actions.size(); ix++) {
			Action action = actions.get(ix);
			actionHandler.handleAction(action);
		}
	}

	@Override
	public PDFViewerBean getViewerBean() {
		return (PDFViewerBean) actionHandler;
	}

	/**
	 * The listener told of changes the component makes to the document: the viewer it is shown
	 * in.
	 */
	public IDocumentListener getDocumentListener() {
		return getViewerBean();
	}

	@Override
	protected PageView getPageContainer() {
		Container c = getParent();
		// Walks up to the nearest PageView ancestor; returns null when there is none.
		while (c != null && !(c instanceof PageView)) {
			c = c.getParent();
		}

		return (PageView) c;
	}

	@Override
	public IPDFPage getPage() {
		PageView pv = getPageContainer();
		if (pv != null) {
			return pv.getPage();
		}

		return null;
	}

	@Override
	public int getPageIndex() {
		IPDFPage page = getPage();
		if (page != null) {
			return page.getPageIndex();
		}

		// -1 when the component is not inside a page view.
		return -1;
	}

	@Override
	public void showPopup(int x, int y) {
		showPopupAt(this, x, y);
	}

	public void showPopupAt(SelectableAnnotationComponent ac, int x, int y) {
		// createPopupMenu() may return null in subclasses; then nothing is shown.
		if (popupEnabled && isVisible()) {
			PopupMenu popupMenu = createPopupMenu();
			if (popupMenu != null) {
				popupMenu.show(ac, x, y);
			}
		}
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		// add the togglable rendering hints to the graphics object.
		g2.addRenderingHints(PDFRenderHints.getRenderingHints());

		// translation to align with page's origin/crop-box.
		AffineTransform at = g2.getTransform();
		// Page transform plus offset puts the annotation at its place inside the padded component.
		g2.transform(getTransform());
		g2.translate(offsetX, offsetY);
		// A highlight is painted by the page view under the component (PageView.isPaintedByPage).
		if (!PageView.isPaintedByPage(annotation))
			annotation.paint(g2);

		// Restored before the selection frame, so the frame is drawn in plain component pixels.
		g2.setTransform(at);

		if (isSelected()) {
			paintSelection(g2);
		}
	}

	protected boolean hasSelectionStyle() {
		return !(AnnotationSettings.getSelectionStroke() == null || AnnotationSettings.getSelectionColor() == null);
	}

	public void paintSelection(Graphics2D g2) {
		if (hasSelectionStyle()) {
			// keep the selection frame inside the component
			g2.clipRect(0, 0, getWidth(), getHeight());
			Stroke stroke = g2.getStroke();
			BasicStroke sstroke = AnnotationSettings.getSelectionStroke();
			g2.setStroke(sstroke);
			g2.setColor(AnnotationSettings.getSelectionColor());
			// Inset by half the stroke width so the whole stroke stays inside. With a width of 2,
			// the frame runs from (1,1) with size width-2 by height-2.
			g2.draw(new Rectangle2D.Double(sstroke.getLineWidth() / 2f, sstroke.getLineWidth() / 2f, getWidth()
					- sstroke.getLineWidth(), getHeight() - sstroke.getLineWidth()));
			g2.setStroke(stroke);
		}
	}

	protected Cursor getResizeCursor() {
		if (resizeCursor == null) {
			// The hotspot is designed for a 16-pixel icon and scaled with it: (4,1) becomes (8,2)
			// if scaleForDpi(16) returns 32.
			resizeCursor = FontSizeUtil.createCursor(new StepIcon(FontSizeUtil.scaleForDpi(16)),
					new Point((int) (4 * FontSizeUtil.scaleForDpi(16) / (double) 16), (int) (FontSizeUtil.scaleForDpi(16)
							/ (double) 16)));
		}
		return resizeCursor;
	}

	protected Cursor getMoveCursor() {
		if (moveCursor == null) {
			moveCursor = FontSizeUtil.createCursor(new MoveCursorIcon(FontSizeUtil.scaleForDpi(32), false),
					new Point((int) (6 * FontSizeUtil.scaleForDpi(32) / (double) 32),
							(int) (5 * FontSizeUtil.scaleForDpi(32) / (double) 32)));
		}
		return moveCursor;
	}

	protected Cursor getDragCursor() {
		if (dragCursor == null) {
			dragCursor = FontSizeUtil.createCursor(new MoveCursorIcon(FontSizeUtil.scaleForDpi(32), true), new Point(
					(int) (6 * FontSizeUtil.scaleForDpi(32) / (double) 32),
					(int) (5 * FontSizeUtil.scaleForDpi(32) / (double) 32)));
		}
		return dragCursor;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// when the annotation is selected, being dragged and is in the visible
		// area, however, only a part of it is showing on the screen, scroll
		// until the selected annotation comes into full view
		if (isSelected() && getBounds().y >= 0 && getBounds().getMaxY() <= getParent().getBounds().height
				&& fullyVisible) {

			Rectangle r = getBounds();
			r.translate(getParent().getX(), getParent().getY());
			if (!getViewerBean().getScrollPane().getViewport().getViewRect().contains(r)) {
				// The rectangle is in this component's own coordinates, covering the whole
				// component.
				scrollRectToVisible(new Rectangle(0, 0, getBounds().width, getBounds().height));
				// Repaints the visible viewport at once instead of queuing a repaint.
				getViewerBean().getScrollPane().getViewport().paintImmediately(
						getViewerBean().getScrollPane().getViewport().getVisibleRect().getBounds());
			}
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * Returns the X offset of the annotation within the component.
	 */
	public double getOffsetX() {
		return offsetX;
	}

	/**
	 * Returns the Y offset of the annotation within the component.
	 */
	public double getOffsetY() {
		return offsetY;
	}

	public void setSelected(boolean sel) {
		selected = sel;

		repaint();
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Sets whether the popup menu is enabled.
	 */
	public void setPopupEnabled(boolean popupEnabled) {
		this.popupEnabled = popupEnabled;
	}

	/**
	 * Returns true if the popup menu is enabled.
	 */
	public boolean isPopupEnabled() {
		return popupEnabled;
	}

	@Override
	public void annotUpdated() {
		revalidateAnnotation();
		repaint();
	}
	
	/**
	 * Returns true if this annotation is not a popup annotation.
	 * @return true if this annotation is not a popup annotation.
	 */
	public boolean isNotPopupAnnotation() {
		return !(annotation instanceof PopupAnnotation);
	}

	/**
	 * How much space should be reserved along the border inside the visible area of the annotation
	 */
	public int getBorderPadding() {
		// The same value is used to pad in recomputeOffsets() and to unpad in
		// syncAnnotationRect(); overriding it changes both.
		return borderWidth;
	}

	/**
	 * Distance from the border used for the resize hit test
	 */
	public double getResizeThreshold() {
		return 10d;
	}

}
