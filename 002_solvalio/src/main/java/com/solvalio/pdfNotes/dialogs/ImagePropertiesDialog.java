/*
 * Builds the property pane for image annotations: one MigLayout panel with text color, font,
 * transparency, size, the four text-style toggles and a save-as-default box. forWindow picks a
 * constructor that fits the owner window, and each constructor fills the pane through
 * initContents.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ImagePropertiesDialog extends AnnotationPropertiesDialog {

	/**
	 * formatted dialog pane
	 */
	private JPanel panel = null;

	/**
	 * Creates a new ImagePropertiesDialog
	 * 
	 */
	private ImagePropertiesDialog(Frame owner) {
		super(owner);
		initContents();
	}
	
	/**
	 * Creates a new ImagePropertiesDialog
	 * 
	 */
	private ImagePropertiesDialog(Dialog owner) {
		super(owner);
		initContents();
	}		
	
	/**
	 * A Frame or Dialog owner becomes the parent; any other window, or null, gives a dialog with
	 * no owner. Tool options are hidden before the dialog is returned.
	 */
	public static BaseAnnotationDialog forWindow(Window owner) {
		ImagePropertiesDialog dlg;
		if (owner instanceof Frame) {
			dlg = new ImagePropertiesDialog((Frame) owner);
		} else if (owner instanceof Dialog) {
			dlg = new ImagePropertiesDialog((Dialog) owner);
		} else {
			dlg = new ImagePropertiesDialog((Frame) null);
		}
		dlg.setToolOptionsVisible(false);
		return dlg;
	}	

	@Override
	protected void initContents() {
		setMainPanel(buildPanel());
	}

	private JPanel buildPanel() {
		// The panel is built only once, so a repeated initContents hands back the same controls
		// instead of adding them twice.
		if (panel == null) {
			// With five columns, the bare wrap starts a new row after every fifth cell; hidemode 2
			// gives hidden controls zero size and no gaps.
			panel = new JPanel(new MigLayout("wrap, hidemode 2, ins 20 10 n 10", "[right][]10[right][][]")); //$NON-NLS-1$
			panel.add(getTextColorLabel());
			panel.add(getTextColorButton());
			panel.add(getFontLabel());
			panel.add(getFontCombo(), "wrap"); //$NON-NLS-1$
			
			panel.add(getTransparencyLabel());
			// split 2 keeps the spinner and its percent label in one cell.
			panel.add(getTransparencySpinner(), "split 2"); //$NON-NLS-1$
			panel.add(getPercentLabel());
			panel.add(getSizeLabel());
			// split 5 puts the size combo and the four style buttons in one cell; sg BI gives the
			// four buttons one shared size.
			panel.add(getSizeCombo(), "split 5"); //$NON-NLS-1$
			panel.add(getBoldButton(), "sg BI"); //$NON-NLS-1$
			panel.add(getItalicButton(), "sg BI"); //$NON-NLS-1$
			panel.add(getUnderlineButton(), "sg BI"); //$NON-NLS-1$
			panel.add(getStrikeButton(), "sg BI, wrap"); //$NON-NLS-1$
						
			panel.add(getSaveAsDefaultCheckBox(), "left, span, gaptop 10"); //$NON-NLS-1$
		}
		return panel;
	}
}
