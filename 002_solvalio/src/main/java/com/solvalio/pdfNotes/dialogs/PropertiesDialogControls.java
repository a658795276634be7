package com.solvalio.pdfNotes.dialogs;

import javax.swing.JComboBox;

/**
 * Gives access to a dialog's start and end combo boxes.
 */
public interface PropertiesDialogControls {

	JComboBox getStartCombo();

	JComboBox getEndCombo();

}
