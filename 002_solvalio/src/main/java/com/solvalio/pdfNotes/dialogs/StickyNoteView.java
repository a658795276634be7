/*
 * An on-page view for a sticky note annotation that keeps its page-space rectangle, pageBounds, in
 * step with its on-screen component bounds. A drag with handle 0 or 1 moves the component and
 * converts the new position back into page space, while updateBounds maps page space onto the
 * screen. When the note's NoZoom flag is set and zoom is above 100%, position uses the full zoom
 * but size uses only baseScale, so the icon keeps its screen size. A handles helper built in the
 * constructor is shown or hidden as the selection changes.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.actions.PopupMenu;
import com.solvalio.pdf.annotations.actions.RotatedBoundsAnnotation;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.settings.StickyNoteTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.Point2D;

public class StickyNoteView extends RotatedBoundsAnnotation implements AnnotationView {
	private PDFViewerBean viewer;
	private AnnotationHandles helper;

	public StickyNoteView(NoteAnnotation note, Point2D p, PDFViewerBean viewer) {
		super(note, p, viewer);
		this.viewer = viewer;
		
		// The helper receives this view and the viewer, and its listeners are attached once here;
		// setSelected later only toggles whether its handles are shown.
		helper = new AnnotationHandles(this, viewer);
		helper.attachListeners();
	}
	
	@Override
	protected PopupMenu createPopupMenu() {
		return new PropertiesPopup(annotation, this, true, viewer);
	}
	
	@Override
	public boolean isShowPropDialog() {
		return StickyNoteTool.isShowPropDialog();
	}
	
	@Override
	public Dimension getMinimumAnnotSize() {
		return new Dimension(-1, -1);
	}
	
	@Override
	public int showProperties(Window owner, boolean editable) {
		StickyNotePropertiesController noteCont = new StickyNotePropertiesController();
		PdfPage pg = (PdfPage)getPage();
		// A view with no page falls back to page index 0 for the dialog.
		int pageIdx = 0;
		if (pg != null) {
			pageIdx = pg.getPageIndex();
		}
		return noteCont.showEditDialog(owner, viewer, pageIdx, editable, (NoteAnnotation) annotation, LocalizedStrings.instance.getString("StickyNote") + " - " + Messages.instance.getString("AnnotationProperties"));
	}
	
	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);
	}
	
	@Override
	public boolean handleDrag(int handleType, Point2D mouseDown, Point2D mouseOld, Point2D mouseNew) {
		// handle types 0 and 1 reposition the note
		if (handleType == 0 || handleType == 1) {
			int newX = (int)mouseNew.getX();
			int newY = (int)mouseNew.getY();
			int w = getWidth();
			int h = getHeight();
			setBounds(newX, newY, w, h);
			
			// Position is converted with the full zoom, but with NoZoom at 100% or more the size
			// uses only baseScale. For example, at 200% zoom with baseScale 1, x=100 becomes 50
			// while w=20 stays 20, so the icon keeps its screen size.
			double actualScale = viewer.getScale2D()/100 * baseScale;
			double scale = actualScale;
			if (annotation.isNoZoom() && viewer.getScale2D()/100 >= 1) {
				scale = baseScale;
			}
			pageBounds.setRect(newX/actualScale, newY/actualScale, w/scale, h/scale);
			syncAnnotationRect();
			
		}
		// True is returned for every handle type, including ones that move nothing.
		return true;
	}
	
	@Override
	public AnnotationView createFor(PDFNotesBean newViewer, PageView pv) {
		// The new view is built on a copy of the annotation; when copy returns null, no view is
		// created and null is returned.
		BaseAnnotation note = getAnnotation().copy();
		if (note != null) {
			StickyNoteView nv = new StickyNoteView((NoteAnnotation) note, new Point2D.Double(0, 0), newViewer);
			// The viewer's percentage scale becomes a factor, so 150 gives a zoom of 1.5.
			nv.setZoom(newViewer.getScale2D()/100);
			return nv;
		}
		return null;
	}
	
	@Override
	public void setSelected(boolean isSelected) {
		helper.setHandlesShown(isSelected);
		super.setSelected(isSelected);
	}
	
	@Override
	public void annotUpdated() {
		revalidateAnnotation();
		// Runs after revalidateAnnotation and before recomputeOffsets, so the component bounds are
		// rebuilt from the icon-sized annotation rectangle.
		updateAnnotationBounds();
		recomputeOffsets();
		repaint();
	}
	
	public void updateAnnotationBounds() {
		NoteAnnotation note = (NoteAnnotation) getAnnotation();
		note.resizeForIcon();
	}
	
	/**
	 * Overridden to account for the NoZoom flag.
	 */
	@Override
	public void updateBounds() {
		// A PdfConstants parent supplies the page transform; any other parent leaves the mapping
		// to this view's own transform.
		if (getParent() instanceof PdfConstants) {
			if (annotation.isNoZoom() && viewer.getScale2D()/100 > 1) {
				// For example, at 300% zoom with baseScale 1, pageBounds (10, 20, 24, 24) gives
				// bounds (30, 60, 24, 24).
				double currentScale = viewer.getScale2D()/100 * baseScale;
				double x = pageBounds.getX() * currentScale;
				double y = pageBounds.getY() * currentScale;
				double w =  pageBounds.getWidth() * baseScale;
				double h = pageBounds.getHeight() * baseScale;
				setBounds(new Rectangle((int) x, (int) y, (int) w, (int) h));
			} else {
				// Zoom at or below 100%, or a note without NoZoom, scales position and size
				// together.
				setBounds(((PdfConstants)getParent()).getPageTransform().createTransformedShape(pageBounds).getBounds());
			}
		} else {
			setBounds(transform.createTransformedShape(pageBounds).getBounds());
		}
	}
	
}
