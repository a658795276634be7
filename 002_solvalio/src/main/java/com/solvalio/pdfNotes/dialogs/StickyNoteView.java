package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.views.AnnotationHandler;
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
		
		helper = new AnnotationHandles(this, viewer);
		helper.init();
	}
	
	@Override
	protected AnnotationHandler createHandler() {
		return new StickyNoteHandler(annotation, this, true, viewer);
	}
	
	@Override
	public boolean shouldShowPropDialog() {
		return StickyNoteTool.isShowPropDialog();
	}
	
	@Override
	public Dimension getDefaultSize() {
		return new Dimension(-1, -1);
	}
	
	@Override
	public int showProperties(Window owner, boolean editable) {
		StickyNotePropertiesController noteCont = new StickyNotePropertiesController();
		PdfPage pg = (PdfPage)getPage();
		// Falls back to page 0 when the view is not on a page.
		int pageIdx = 0;
		if (pg != null) {
			pageIdx = pg.getPageIndex();
		}
		return noteCont.showEditDialog(owner, viewer, pageIdx, editable, (NoteAnnotation) annotation, LocalizedStrings.instance.getString("StickyNote") + " - " + Messages.instance.getString("AnnotationProperties"));
	}
	
	@Override
	public void setSizeTo(int w, int h) {
		resizeTo(w, h);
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
			// uses only unitScale. For example, at 200% zoom with unitScale 1, x=100 becomes 50
			// while w=20 stays 20, so the icon keeps its screen size.
			double actualScale = viewer.getScale2D()/100 * unitScale;
			double scale = actualScale;
			if (annotation.isNoZoom() && viewer.getScale2D()/100 >= 1) {
				scale = unitScale;
			}
			pageBounds.setRect(newX/actualScale, newY/actualScale, w/scale, h/scale);
			pageBoundsChanged();
			
		}
		// Reports the drag as handled for every handle type, including ones that move nothing.
		return true;
	}
	
	@Override
	public AnnotationView copyFor(PDFNotesBean newViewer, PageView pv) {
		BaseAnnotation note = getAnnotation().createCopy();
		if (note != null) {
			StickyNoteView nv = new StickyNoteView((NoteAnnotation) note, new Point2D.Double(0, 0), newViewer);
			// Matches the copy to the new viewer's zoom, which is given as a percentage.
			nv.setScale(newViewer.getScale2D()/100);
			return nv;
		}
		// Returns null when the annotation could not be copied.
		return null;
	}
	
	@Override
	public void setSelected(boolean isSelected) {
		helper.setHandlesShown(isSelected);
		super.setSelected(isSelected);
	}
	
	@Override
	public void annotUpdated() {
		updateAppearance();
		// Runs after updateAppearance and before revalidateBounds, so the component bounds are
		// rebuilt from the icon-sized page bounds.
		updateAnnotationBounds();
		revalidateBounds();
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
	protected void updateBounds() {
		if (getParent() instanceof PdfConstants) {
			if (annotation.isNoZoom() && viewer.getScale2D()/100 > 1) {
				double currentScale = viewer.getScale2D()/100 * unitScale;
				double x = pageBounds.getX() * currentScale;
				double y = pageBounds.getY() * currentScale;
				// Width and height ignore the viewer zoom, so a NoZoom note stays the same
				// on-screen size while its position follows the zoom.
				double w =  pageBounds.getWidth() * unitScale;
				double h = pageBounds.getHeight() * unitScale;
				setBounds(new Rectangle((int) x, (int) y, (int) w, (int) h));
			} else {
				setBounds(((PdfConstants)getParent()).getPageTransform().createTransformedShape(pageBounds).getBounds());
			}
		} else {
			setBounds(transform.createTransformedShape(pageBounds).getBounds());
		}
	}
	
}
