/*
 * Provides the editable view for square annotations and for area highlights; each method checks
 * isAreaHighlight to choose between AreaHighlightTool and SquareTool settings, and a dialog title.
 * Corner and edge handles are attached in the constructor, and setSelected shows them. contains()
 * limits hits to the border when there is no fill colour, widening the band with the scaled border
 * width and hitTolerance. Handle drags 0 and 1 resize in page units. createFor builds a fresh
 * editor on the source annotation for another bean.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.annotations.appearance.SquareAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.settings.AreaHighlightTool;
import com.solvalio.pdfNotes.settings.SquareTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.geom.Point2D;

/**
 * View for a square annotation, also used for area highlights, with corner and edge handles
 * attached when it is built.
 */
public class SquareEditor extends EditableShapeComponent implements AnnotationView {
	/**
	 * Read for the zoom percent in handleDrag and for the large-handles setting in contains.
	 */
	private PDFViewerBean viewer;
	/**
	 * Created once in the constructor; setSelected uses it to show the handles.
	 */
	private AnnotationHandles propertiesHelper;

	public SquareEditor(SquareAnnotation annotation, Point2D location, PDFViewerBean viewer) {
		super(annotation, location, viewer);
		this.viewer = viewer;

		propertiesHelper = new AnnotationHandles(this, viewer);
		propertiesHelper.attachListeners();
		propertiesHelper.addCornerHandles();
		propertiesHelper.addEdgeHandles();
	}

	@Override
	public boolean isShowPropDialog() {
		// The tool settings consulted depend on the area-highlight flag; getDimension makes the
		// same split for the minimum size.
		if (((SquareAnnotation) annotation).isAreaHighlight()) {
			return AreaHighlightTool.isShowPropDialog();
		} else {
			return SquareTool.isShowPropDialog();
		}
	}

	@Override
	public Dimension getMinimumAnnotSize() {
		if (((SquareAnnotation) annotation).isAreaHighlight()) {
			return AreaHighlightTool.getMinimumAnnotSize();
		} else {
			return SquareTool.getMinimumAnnotSize();
		}
	}

	@Override
	public boolean contains(int x, int y) {
		// Points outside this component's own bounds never count as a hit, whatever the fill.
		if (x < 0 || y < 0 || x >= this.getBounds().width || y >= this.getBounds().height) {
			return false;
		}
		// With a fill colour the whole shape counts as a hit, as decided by the superclass.
		if (((MeasuredLineAnnotation) annotation).getInternalColor() != null) {
			return super.contains(x, y);
		}

		// without a fill only the border area counts as a hit
		int borderWidthInPixels = (int) ((int) ((MeasuredLineAnnotation) annotation).getBorderWidth() * getScale());
		// The border width is truncated before scaling, e.g. 2.7 becomes 2, and at scale 1.5 gives
		// 3 px; the selection margin doubles with large handles.
		int offset = borderWidthInPixels + hitTolerance * (ViewerSettings.useLargeHandles(viewer) ? 2 : 1);
		// A hit needs a point within offset of some edge, e.g. width 100 and offset 5 hit at x
		// 0..4 or x 96..99.
		if (x < offset || x > this.getBounds().width - offset || y < offset || y > this.getBounds().height - offset) {
			// For example, with width 100, offset 5 and y 50, x 3 is a hit but x 50 is not.
			return true;
		}
		return false;

	}

	@Override
	public void paint(Graphics g) {
		// preserve the stroke set by the parent
		Stroke preStk = ((Graphics2D) g).getStroke();
		super.paint(g);

		// restore stroke
		((Graphics2D) g).setStroke(preStk);

		// Children are painted after the stroke is restored, so they never inherit the stroke this
		// paint left behind.
		paintChildren(g);
	}

	@Override
	public void setSize(int w, int h) {

		// Only delegates; resizing rules live in the superclass.
		super.setSize(w, h);

	}

	@Override
	public boolean handleDrag(int handleID, Point2D anchorPt, Point2D startDragPt, Point2D currentDragPt) {
		if (handleID == 0 || handleID == 1) {
			// Min and abs let a drag pass the anchor without a negative size; the viewer scale is
			// divided by 100, as in createFor, e.g. 150 gives 1.5.
			setBoundsScaled((int) Math.min(anchorPt.getX(), currentDragPt.getX()), (int) Math.min(anchorPt.getY(), currentDragPt.getY()), (int) Math.abs(currentDragPt.getX() - anchorPt.getX()),
					(int) Math.abs(currentDragPt.getY() - anchorPt.getY()), viewer.getScale2D() / 100.0);
		}

		// Handle IDs other than 0 and 1 change nothing but still report the drag as handled.
		return true;
	}

	@Override
	public int showProperties(Window parentWindow, boolean isRcpMode) {
		// A new controller is built for each call, and its result is returned unchanged.
		AnnotationPropertiesController dlgController = new AnnotationPropertiesController();
		String title = Messages.LocalizedStrings.getString("Square") + " - " + Resources.Strings.getString("AnnotationProperties"); //$NON-NLS-1$ //$NON-NLS-2$

		if (((SquareAnnotation) annotation).isAreaHighlight()) {
			// For area highlights this replaces the square title.
			title = Messages.LocalizedStrings.getString("AreaHighlighter") + " - " + Resources.Strings.getString("AnnotationProperties"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		PdfPage page = (PdfPage) this.getPage();
		int pageIndex = 0;
		// An annotation with no page opens the dialog with page index 0.
		if (page != null) {
			pageIndex = page.getPageIndex();
		}

		// The annotation is passed as a MeasuredLineAnnotation.
		return dlgController.showForAnnotation(parentWindow, viewer, pageIndex, isRcpMode, (MeasuredLineAnnotation) annotation, title);
	}

	@Override
	public AnnotationView createFor(PDFNotesBean viewer, PageView page) {
		BaseAnnotation src = this.getAnnotation().getSource();
		// With no source annotation no view is created and null is returned.
		if (src != null) {
			// Here viewer is the parameter, not the field, so the copy and its zoom belong to the
			// target bean; the copy wraps the source annotation itself.
			SquareEditor ret = new SquareEditor((SquareAnnotation) src, new Point2D.Double(0, 0), viewer);
			ret.setZoom(viewer.getScale2D() / 100.0);
			return ret;
		}
		return null;
	}

	@Override
	public void setSelected(boolean active) {
		// Handle visibility follows the active state and is set before the superclass reacts to
		// it.
		propertiesHelper.setHandlesShown(active);
		// The superclass reacts after the handles are already shown or hidden.
		super.setSelected(active);
	}
}
