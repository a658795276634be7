/*
 * Edits a file attachment icon annotation. Handle listeners are attached, but no edge or corner
 * handles are added. Dragging handle 0 or 1 moves the icon without resizing it and writes the new
 * page-space rectangle back to the annotation. updateBounds maps that rectangle onto the
 * component, keeping a no-zoom icon at a fixed size when zoomed in. annotUpdated resets the
 * default size before the offsets are recomputed.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.actions.FileAttachmentComponent;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.settings.FileAttachmentTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.Point2D;

/**
 * 
 * File attachment annotation editor.
 *
 */
public class FileAttachmentEditor extends FileAttachmentComponent implements AnnotationView {

	private PDFViewerBean viewer;
	private AnnotationHandles support;

	/**
	 * Create a file attachment annotation editor
	 * @param faAnnot
	 * @param pagePt
	 * @param viewer
	 */
	public FileAttachmentEditor(FileAttachmentAnnotation faAnnot, Point2D pagePt, PDFViewerBean viewer) {
		super(faAnnot, pagePt, viewer);
		this.viewer = viewer;

		support = new AnnotationHandles(this, viewer);
		support.attachListeners();
	}
	
	/**
	 * Return true if properties dialog will be shown.
	 */
	@Override
	public boolean isShowPropDialog() {
		return FileAttachmentTool.isShowPropDialog();
	}

	@Override
	public Dimension getMinimumAnnotSize() {
		// Unlike the dialog flag, the minimum size is not read from FileAttachmentTool; a fixed -1
		// by -1 dimension is returned.
		return new Dimension(-1, -1);
	}
	
	/**
	 * Override default properties dialog.
	 */
	@Override
	public int showProperties(Window  modelParent, boolean DIALOGMODELESS) {
		FileAttachmentPropertiesController editor = new FileAttachmentPropertiesController();
		PdfPage page = (PdfPage)getPage();
		int pageIndex = 0;
		if (page != null) {
			// Page index stays 0 when there is no page.
			pageIndex = page.getPageIndex();
		}
		
		return editor.show(modelParent, viewer, pageIndex, DIALOGMODELESS, (FileAttachmentAnnotation)annotation, Messages.LocalizedStrings.getString("FileAttachment") + " - " + Resources.Strings.getString("AnnotationProperties")); //$NON-NLS-1$ //$NON-NLS-2$
	}	
	
	public void dragTo(int newX, int newY) {
		dragBy(newX - getX(), newY - getY());
	}

	@Override
	public boolean handleDrag(int handleIndex, Point2D originInPage, Point2D prevLocationInPage, Point2D currentLocationInPage) {
		if (handleIndex == 0 ||
				handleIndex == 1) {
			// The dragged location becomes the new top-left and the current width and height are
			// kept, so the handle only moves the icon.
			int boundsX = (int)currentLocationInPage.getX();
			int boundsY = (int)currentLocationInPage.getY();
			int width = getWidth();
			int height = getHeight();

		    setBounds(boundsX, boundsY, width, height);
		    double zoomLevel = viewer.getScale2D() / 100d;
		    double scale = zoomLevel * baseScale;
		    // a no-zoom annotation keeps its size when zoomed in
		    double sizeScale = scale;
		    if (annotation.isNoZoom() && viewer.getScale2D()/100d >= 1d) {
		    	sizeScale = baseScale;
		    }
		    // Position is divided by the full scale and size by sizeScale. At 200% with baseScale
		    // 1 and no-zoom set, component bounds (100,60,20,20) become page bounds (50,30,20,20);
		    // without no-zoom the size would be 10 by 10.
		    pageBounds.setRect(boundsX / scale, boundsY / scale, width / sizeScale, height / sizeScale);
		    syncAnnotationRect();
		}
		
		return true;
	}
	

	@Override
	public AnnotationView createFor(PDFNotesBean aviewerBean2, PageView  thePage) {		
		// No copy view is produced for this annotation type.
		return null;
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);
		
		support.setHandlesShown(b);
	}
	
	/**
	 * Refreshes the view after the annotation's properties change.
	 */
	@Override
	public void annotUpdated() {
		// The annotation is revalidated and the default size reset before the offsets are recomputed,
		// so the new bounds use the updated size.
		revalidateAnnotation();
		refreshAnnotation();
		recomputeOffsets();
		repaint();
	}


	public void refreshAnnotation(){		
		FileAttachmentAnnotation fileAttachmentAnnotation = (FileAttachmentAnnotation) getAnnotation();
		// Called from annotUpdated after revalidation and before recomputeOffsets.
		fileAttachmentAnnotation.setDefaultSize();
		
	}


	@Override
	public void updateBounds() {
		if (getParent() instanceof PdfConstants) {
			double zoomLevel = viewer.getScale2D() / 100d;
			// Above 100%, a no-zoom icon has its position scaled by zoom times baseScale but its
			// size by baseScale only. At 300% with baseScale 1, page bounds (10,20,24,24) become
			// (30,60,24,24). Fractions are truncated by the int casts.
			if (annotation.isNoZoom() && zoomLevel > 1d) {
				zoomLevel = zoomLevel * baseScale;
				double xx = pageBounds.getX() * zoomLevel;
				double yy = pageBounds.getY() * zoomLevel;
				double ww = pageBounds.getWidth() * baseScale;
				double hh = pageBounds.getHeight() * baseScale;
				
				setBounds(new Rectangle((int)xx, (int)yy, (int)ww, (int)hh));
			} else {
				// Otherwise the parent's page transform maps the whole rectangle.
				setBounds(((PdfConstants)getParent()).getPageTransform().createTransformedShape(pageBounds).getBounds());
			}
		} else {
			// A parent that is not a PdfConstants falls back to the component's own transform.
			setBounds(transform.createTransformedShape(pageBounds).getBounds());
		}
	}
}
