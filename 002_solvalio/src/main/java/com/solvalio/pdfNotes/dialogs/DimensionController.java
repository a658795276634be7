package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfNotes.PDFNotesBean;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.geom.Point2D;

/**
 * Controller for editing a measurement annotation's dimension, shown as a dialog and driven by
 * handle drags.
 */
public interface DimensionController {

	/**
	 * Return values of showDialog.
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
	 * Shows the dimension controller as a dialog.
	 * 
	 * @param owner
	 *            Window to use as dialog's owner
	 * @param move
	 * 
	 * @return value of the selected button on the dialog (RESULT_OK or RESULT_CANCEL)
	 */
	int showDialog(Window owner, boolean move);

	/**
	 * 
	 * @return <code>true</code> if changes where made to the dimension, otherwise <code>false</code>
	 */
	boolean isModified();
	/**
	 * Returns the current regular dimension.
	 * 
	 * @return the current regular dimension.
	 */
	Dimension getDimension();

	/**
	 * Sets the regular dimension returned by getDimension.
	 */
	void setSize(int width, int height);
	
	
	/**
	 * Configures the controller for the specified page view.
	 * 
	 * @param pageView
	 *            - PageView that is being used.
	 */
	void configurePage(PdfConstants pageView);

	/**
	 * Handles a drag of the handle with the specified index.
	 * 
	 * @param idx
	 *            Handle index
	 * @param p
	 *            Current position.
	 */
	boolean handleDrag(int idx, Point2D p, Point2D start, Point2D src);

	/**
	 * Creates a new DimensionController for the specified bean and page view.
	 * 
	 * @param pdfBean
	 *            PDFNotesBean containing the measurement annotation to edit.
	 * @param page
	 *            pageview with annotation to edit.
	 * 
	 * @return the new DimensionController to use to edit the measurement.
	 */
	DimensionController createFor(PDFNotesBean pdfBean, PageView page);
}
