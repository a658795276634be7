package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfNotes.PDFNotesBean;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.geom.Point2D;

/**
 * The editor's view of one annotation on a page: it shows the annotation's properties dialog, is
 * driven by handle drags while the annotation is drawn, and copies itself into another bean.
 */
public interface AnnotationView {

	/**
	 * Return values of showProperties.
	 */
	int RESULT_OK = 0;

	int RESULT_CANCEL = -1;
	
	/**
	 * State codes 0 to 4.
	 */
	public int STATE_NONE = 0, STATE_ACTIVE = 1, STATE_EXPANDED = 2,
			STATE_COLLAPSED = 3, STATE_HIDDEN = 4;

	String DIMENSION_CONTROLLER_KEY = "DimensionController"; //$NON-NLS-1$

	/**
	 * Shows the annotation's properties dialog.
	 * 
	 * @param owner
	 *            Window to use as dialog's owner
	 * @param move
	 * 
	 * @return value of the selected button on the dialog (RESULT_OK or RESULT_CANCEL)
	 */
	int showProperties(Window owner, boolean move);

	/**
	 * 
	 * @return <code>true</code> if the properties dialog is shown when the annotation is made
	 */
	boolean isShowPropDialog();
	/**
	 * Returns the current regular dimension.
	 * 
	 * @return the current regular dimension.
	 */
	Dimension getMinimumAnnotSize();

	/**
	 * Sets the regular dimension returned by getMinimumAnnotSize.
	 */
	void setSize(int width, int height);
	
	
	/**
	 * Moves the annotation into the page space of the page view it is put on (drawn on the layer
	 * over the pages, or copied from another page).
	 * 
	 * @param pageView
	 *            - PageView that is being used.
	 */
	void adjustToParent(PdfConstants pageView);

	/**
	 * Handles a drag of the handle with the specified index.
	 * 
	 * @param idx
	 *            Handle index
	 * @param p
	 *            Point where the drag started; src is the current position.
	 */
	boolean handleDrag(int idx, Point2D p, Point2D start, Point2D src);

	/**
	 * Creates a new AnnotationView for the specified bean and page view.
	 * 
	 * @param pdfBean
	 *            PDFNotesBean containing the measurement annotation to edit.
	 * @param page
	 *            pageview with annotation to edit.
	 * 
	 * @return the new AnnotationView to use to edit the measurement.
	 */
	AnnotationView createFor(PDFNotesBean pdfBean, PageView page);
}
