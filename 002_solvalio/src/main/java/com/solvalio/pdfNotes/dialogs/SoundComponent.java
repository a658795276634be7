/*
 * Shows a sound annotation as a widget that can be moved but not resized in the editor. The
 * constructor attaches an AnnotationHandles listener but adds no corner or edge handles.
 * handleDrag and moveBy only change the position. Properties open in a SoundDialog, the settings
 * come from SoundTool, and createFor produces no copy.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.settings.SoundTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import com.solvalio.pdf.annotations.actions.SoundWidget;
import com.solvalio.pdf.annotations.appearance.SoundAnnotation;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.print.PageView;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.geom.Point2D;

public class SoundComponent extends SoundWidget implements AnnotationView, MovableAnnotationComponent {

	/**
	 * Read for the zoom percent in handleDrag and passed to the dialog.
	 */
	private PDFViewerBean viewer;
	/**
	 * Shows or hides the handles in setSelected.
	 */
	private AnnotationHandles handler;

	public SoundComponent (SoundAnnotation sa, Point2D page, PDFViewerBean viewer){
		super( sa, page, viewer);
		this.viewer= viewer;
		// Listeners are attached here, so every instance responds to handle input as soon as it is
		// built.
		handler= new AnnotationHandles(this, viewer);
		handler.attachListeners();

	}
	
	/**
	 * In the editor the popup trigger opens the annotation context menu (the handles' listener), as
	 * for every other annotation, so the widget's popup trigger, which plays the sound in a modal
	 * dialog, is left out; a double click or the menu's Open still plays it.
	 */
	@Override
	protected void initComponent() {
	}

	/**
	 * @return true if the sound tool is set to show the properties dialog
	 */
	@Override
	public boolean isShowPropDialog(){	
		// Reflects the sound tool setting, not whether this annotation changed.
		return SoundTool.isShowPropDialog();
	}

	@Override
	public Dimension getMinimumAnnotSize(){
		// Always reports -1 by -1 rather than a real size.
		return new Dimension(-1,-1);
	}

	/**
	 * Handles a drag operation.
	 */
	@Override
	public boolean handleDrag(int index, Point2D pagePressPoint, Point2D origCorner, Point2D newPageCorner){
		// Only handles 0 and 1 move the annotation, and width and height stay the same. Scale is
		// divided by 100, so 150 becomes 1.5.
		if (index==0 || index==1){
			// Coordinates are truncated, so a corner at (120.8, 45.7) places the widget at (120,
			// 45). The current width and height are passed on unchanged.
			setBoundsScaled((int)newPageCorner.getX(), (int)newPageCorner.getY(),getWidth(), getHeight(), viewer.getScale2D()/100.0);
		}
		// Reports every drag as handled, including indexes that move nothing.
		return true;
	}

	/**
	 * Moves the annotation by the given offsets.
	 */
	@Override
	public void moveBy(int dx, int dy){
		// The offsets are handed straight to dragBy, which does the move.
		dragBy(dx, dy);
	}

	/**
	 * Shows the sound properties dialog.
	 */
	@Override
	public int showProperties(Window owner, boolean asPopup) {
		// A new dialog is built for each call, and its result is returned unchanged.
		SoundDialog dlg = new SoundDialog();
		PdfPage p = (PdfPage) getPage();
		// If there is no page, index 0 is used.
		return dlg.show(owner, viewer, p != null ? p.getPageIndex() : 0, asPopup, 
				(SoundAnnotation)annotation,
				LocalizedStrings.getString("Sound") + 
				" - " + Messages.getString( "AnnotationProperties" ) ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * From AnnotationView interface
	 */
	@Override
	public AnnotationView createFor(PDFNotesBean notesBean, PageView pageView){
		// Always returns null.
		return null;
	}
	
	/**
	 * From AnnotationView interface
	 */
	@Override
	public void setSelected(boolean b){
		// Handle visibility and selection always follow the same flag.
		handler.setHandlesShown(b);
		super.setSelected(b);
	}

}
