/*
 * Contract for an annotation properties dialog: a show call that takes an owner, an editable flag
 * and settings and returns an int, plus an editability query.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.Window;
import java.util.Vector;

/**
 * Dialog contract for editing annotation properties and reporting whether editing is allowed.
 */
public interface CustomPropertiesComponent {
	/**
	 * Shows the dialog for modifying annotation properties.
	 */
	int showPropertiesDialog(Window owner, boolean isEditable, Vector settings);	

	boolean isEditable();

}
