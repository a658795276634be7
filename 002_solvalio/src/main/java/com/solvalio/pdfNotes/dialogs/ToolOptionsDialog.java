package com.solvalio.pdfNotes.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

public class ToolOptionsDialog extends AnnotationPropertiesDialog  {
    

    private javax.swing.JPanel optionsPanel = null;

    private javax.swing.JSpinner sizeSpinner = null;

    private javax.swing.JCheckBox showPropCheckBox = null;

    private ToolOptionsDialog(Frame owner) {
	super(owner);
	initContents();
    }

    private ToolOptionsDialog(Dialog owner) {
	super(owner);
	initContents();
    }

    /**
     * A Frame or Dialog owner keeps the dialog tied to its window; any other window type gives an
     * unowned dialog.
     */
    public static BaseAnnotationDialog forWindow(Window window) {
	ToolOptionsDialog dlg = null;
	if (window instanceof Frame) {
	    dlg = new ToolOptionsDialog((Frame) window);
	} else if (window instanceof Dialog) {
	    dlg = new ToolOptionsDialog((Dialog) window);
	} else {
	    dlg = new ToolOptionsDialog((Frame) null);
	}
	return dlg;
    }

    @Override
    protected void initContents() {
	setContentPanel(getToolOptionsPanel());
    }

    private javax.swing.JPanel getToolOptionsPanel() {
	if (optionsPanel == null) {
	    // Hidemode 3 leaves hidden components out of the layout, their size group too (a hidden
	    // transparency spinner would shrink the size spinner to nothing); the push column moves the
	    // last column to the right edge.
	    optionsPanel = new javax.swing.JPanel(new net.miginfocom.swing.MigLayout("fill, hidemode 3, ins 20 10 n 10", "[][]10[]push[]"));
	    optionsPanel.add(getColorLabel());
	    optionsPanel.add(getColorButton());
	    optionsPanel.add(new javax.swing.JLabel(com.solvalio.pdf.dialogs.Messages.localizedStrings.getString("Size") + " :"), "split 5");
	    // The same size group gives the size and transparency spinners equal widths.
	    optionsPanel.add(getSizeSpinner(), "sg");
	    optionsPanel.add(getTransparencyLabel(), "gapleft 10");
	    optionsPanel.add(getTransparencySpinner(), "sg");
	    optionsPanel.add(getPercentLabel(), "wrap");
	    // Its own row even when the percent label, which ends the row above, is hidden.
	    optionsPanel.add(getContentArea(), "newline, grow, span");

	    optionsPanel.add(getFooterPanel(), "span, wrap, gaptop 10");
	}
	return optionsPanel;
    }

    public javax.swing.JSpinner getSizeSpinner() {
	if (sizeSpinner == null) {
	    // Sizes run from 1 to 50 in steps of 1 and start at 10.
	    sizeSpinner = new javax.swing.JSpinner(new javax.swing.SpinnerNumberModel(10, 1, 50, 1));
	}
	return sizeSpinner;
    }

    @Override
    public javax.swing.JCheckBox getShowPropCheckBox() {
	if (showPropCheckBox == null) {
	    showPropCheckBox = new javax.swing.JCheckBox(com.solvalio.pdfNotes.resources.Resources.bundle.getString("ShowPropDialog"));
	    // The show-properties box is always checked and disabled here, so these options cannot
	    // turn the properties dialog off.
	    showPropCheckBox.setEnabled(false);
	    showPropCheckBox.setSelected(true);
	}
	return showPropCheckBox;
    }

}
