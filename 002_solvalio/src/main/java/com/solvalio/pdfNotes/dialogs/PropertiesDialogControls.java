package com.solvalio.pdfNotes.dialogs;

import javax.swing.JComboBox;

/**
 * Gives access to a dialog's horizontal and vertical alignment combo boxes.
 */
public interface PropertiesDialogControls {

	JComboBox getHorizontalAlignCombo();

	JComboBox getVerticalAlignCombo();

}
