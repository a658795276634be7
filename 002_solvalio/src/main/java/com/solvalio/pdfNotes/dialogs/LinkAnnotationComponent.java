/*
 * Shows a link annotation on a page as a Swing component that can paint a centred "Link" label and
 * carries resize handles managed by AnnotationHandles. The handles stay hidden until the link is
 * selected or hovered while link editing is enabled in ViewerSettings. The active flag records
 * whether they are shown, so mouse enter and exit toggle hover only when the link is not active. A
 * left double click opens LinkPropertiesDialog through showProperties. createFor builds a separate
 * component for the annotation's source, if it has one.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.actions.ActionComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.BorderAnnotation;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.settings.LinkTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class LinkAnnotationComponent extends ActionComponent implements AnnotationView {
	private PDFViewerBean viewer;

	private AnnotationHandles controller;

	/**
	 * Passed to LinkPropertiesDialog as the link text; setText replaces it.
	 */
	private String contents = ""; //$NON-NLS-1$

	/**
	 * Holds the last cursor set, so setCursor passes a cursor to Swing only when it changes.
	 */
	private Cursor currentCursor;

	private boolean hideLinkLabel = false;
	/**
	 * Whether the editing handles are shown (the link is being edited).
	 */
	private boolean active = false;

	public LinkAnnotationComponent(BorderAnnotation bAnnot, Point2D loc, PDFViewerBean aViewer) {
		super(bAnnot, loc, aViewer);

		this.viewer = aViewer;

		// Create the editing handles
		controller = new AnnotationHandles(this, aViewer);
		// Handles are created and wired once per component and start hidden; activate makes them
		// visible.
		controller.attachListeners();
		controller.setHandlesVisible(false);
	}

	@Override
	public boolean isShowPropDialog() {
		return LinkTool.isShowPropDialog();
	}

	@Override
	public Dimension getMinimumAnnotSize() {
		return LinkTool.getMinimumAnnotSize();
	}

	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);
	}

	@Override
	public boolean handleDrag(int anchor, Point2D preScaleDim, Point2D sizeInResObject, Point2D deltaPoint) {
		// Only anchors 0 and 1 resize the link. The corner becomes the smaller coordinate of the
		// two points and the size is their absolute difference, so points (10,20) and (4,50) give
		// x=4, y=20, w=6, h=30. Every anchor returns true.
		if (anchor == 0 || anchor == 1) {
			setBoundsScaled((int) Math.min(preScaleDim.getX(), deltaPoint.getX()), (int) Math.min(preScaleDim.getY(), deltaPoint.getY()),
					(int) Math.abs(deltaPoint.getX() - preScaleDim.getX()), (int) Math.abs(deltaPoint.getY() - preScaleDim.getY()),
					viewer.getScale2D() / 100);
		}

		return true;
	}

	@Override
	public int showProperties(Window parent, boolean edit) {
		LinkPropertiesDialog dlg = new LinkPropertiesDialog();
		PdfPage page = (PdfPage) getPage();
		// Falls back to page index 0 when the component has no page.
		int pageIndex = 0;
		if (page != null) {
			pageIndex = page.getPageIndex();
		}
		return dlg.showDialog(parent, viewer, pageIndex, edit, (BorderAnnotation) annotation, !edit,
				viewer.getDocument(), contents);
	}

	@Override
	public void paint(Graphics g) {
		// The stroke is saved before super.paint and restored before the children are painted, so
		// the label and selection drawing start from the same stroke.
		Stroke initialStroke = ((Graphics2D) g).getStroke();

		super.paint(g);

		if (ViewerSettings.isShowLinkLabels(viewer) && !hideLinkLabel) {
			g.setColor(Color.black);

			// A link with zero border width gets a black outline inset by 3 pixels so its area
			// stays visible.
			if (annotation.getBorderWidth() == 0) {
				g.drawRect(3, 3, getWidth() - 6, getHeight() - 6);
			}

			// Label font size is derived from the default JLabel font size through
			// PdfUtil.scaleSize.
			g.setFont(new Font("SansSerif", Font.BOLD, (int) PdfUtil.scaleSize(new JLabel().getFont().getSize(), 9))); //$NON-NLS-1$

			// The label box is centred and padded by 2 pixels on each side, filled black, and then
			// the label text is drawn over it in white.
			Rectangle2D sbnd = g.getFontMetrics().getStringBounds(" " + LocalizedStrings.getString("Link") + " ", g); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			((Graphics2D) g).fill(
					new Rectangle2D.Double((getWidth() - sbnd.getWidth()) / 2 - 2, (getHeight() - sbnd.getHeight()) / 2 - 2,
							sbnd.getWidth() + 4, sbnd.getHeight() + 4));
			g.setColor(Color.white);
			((Graphics2D) g).drawString(" " + LocalizedStrings.getString("Link") + " ", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					(float) (getWidth() - sbnd.getWidth()) / 2.0f,
					(float) ((getHeight() - sbnd.getHeight()) / 2 + sbnd.getHeight()) - 2);
		}

		((Graphics2D) g).setStroke(initialStroke);

		// Paint contained components
		this.paintChildren(g);

		// Selection is painted when the link is selected, or when link editing is on and the
		// border style is 'U' or the border width is 0.
		if (isSelected() || (ViewerSettings.isLinkEditingEnabled(viewer) && (this.getAnnotation().getBorderStyle() == 'U'
				|| annotation.getBorderWidth() == 0))) {
			paintSelection((Graphics2D) g);
		}
	}

	@Override
	public AnnotationView createFor(PDFNotesBean aViewer, PageView pv) {
		// Returns null when the annotation has no source.
		BaseAnnotation srcAnnot = this.getAnnotation().getSource();
		AnnotationView linkedAnnotView = null;

		if (srcAnnot != null) {
			LinkAnnotationComponent linkedAnnotComp = new LinkAnnotationComponent((BorderAnnotation) srcAnnot,
					new Point2D.Double(0, 0), aViewer);
			linkedAnnotComp.setZoom(aViewer.getScale2D() / 100);

			linkedAnnotView = linkedAnnotComp;
		}

		return linkedAnnotView;
	}

	/**
	 * Hovering true only marks the link selected. Hovering false also hides the handles and clears
	 * active.
	 */
	public void setHovered(boolean bHover) {
		if (!bHover) {
			controller.setHandlesVisible(bHover);
			active = bHover;
		}

		super.setSelected(bHover);
	}

	@Override
	public void setSelected(boolean bActiveState) {
		// Deselecting hides the handles and clears active. Selecting shows the handles only while
		// link editing is enabled.
		if (!bActiveState) {
			controller.setHandlesVisible(bActiveState);
			active = bActiveState;
		} else if (ViewerSettings.isLinkEditingEnabled(viewer)) {
			activate();
		}

		super.setSelected(bActiveState);
	}

	public void setText(String text) {
		contents = text;
	}

	public void activate() {
		addControlsIfNeeded();
		controller.setHandlesVisible(true);
		active = true;
	}

	/**
	 * Adds the editing / resizing / selection controls for the annotation if required.
	 */
	private void addControlsIfNeeded() {
		// Handles are added only while the component has no children, so activating it again does
		// not add them twice.
		if (getComponentCount() == 0) {
			controller.addCornerHandles();
			controller.addEdgeHandles();
		}
	}

	@Override
	public Cursor getCursor() {
		if (ViewerSettings.isLinkEditingEnabled(viewer)) {
			return getMoveCursor();
		} else {
			return getComponentCursor();
		}
	}

	@Override
	public void setCursor(Cursor cursor) {
		if (currentCursor != cursor) {
			currentCursor = cursor;
			super.setCursor(cursor);
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only a left-button double click opens the properties, in edit mode.
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) > 0 && e.getClickCount() == 2) {
			// Edit annotation
			showProperties(SwingUtilities.windowForComponent(this), true);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		setCursor(getCursor());

		super.mouseEntered(e);

		// Show link creation controls on mouse over
		if (ViewerSettings.isLinkEditingEnabled(viewer) && !active) {
			// Hover selection happens only in editing mode and only while the handles are not
			// already active.
			setHovered(true);
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		super.mouseExited(e);

		// Hide link creation controls when the mouse leaves
		if (ViewerSettings.isLinkEditingEnabled(viewer) && !active) {
			setHovered(false);
		}
	}

	public void deactivate() {
		// Both handle flags are cleared before setSelected(false), which also resets active.
		controller.setHandlesShown(false);

		controller.setHandlesVisible(false);
		setSelected(false);

		repaint();
	}

	/**
	 * Determine whether to show "Link" label
	 *
	 * @param b true to hide the link label, false to show it.
	 */
	public void setLabelHidden(boolean b) {
		hideLinkLabel = b;
	}
}
