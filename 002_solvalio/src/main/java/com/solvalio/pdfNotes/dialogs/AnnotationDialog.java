package com.solvalio.pdfNotes.dialogs;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Properties dialog that lays out line width, style, colour, transparency, fill colour, options
 * and footer in one MigLayout grid.
 */
public class AnnotationDialog extends AnnotationPropertiesDialog {
	/**
	 * Main content panel
	 */
	private JPanel panel;

	/**
	 * Construct an AnnotationDialog dialog with the specified owner.
	 * 
	 * @param owner The Frame of this dialog's owner.
	 */
	private AnnotationDialog(Frame owner) {
		// The panel is cleared before initContents, so buildPanel builds it here.
		super(owner);

		// set up component defaults
		panel = null;

		// initialize UI components
		initContents();
	}

	/**
	 * Construct an AnnotationDialog dialog with the specified owner.
	 * @param owner The Dialog of this dialog's owner.
	 */
	private AnnotationDialog(Dialog owner) {
		super(owner);

		// set up component defaults
		panel = null;

		// initialize UI components
		initContents();
	}

	/**
	 * Creates a AnnotationDialog using the specified Window as its owner.
	 * 
	 * @param owner The owner of this dialog.
	 * 
	 * @return a AnnotationDialog
	 */
	public static BaseAnnotationDialog forWindow(Window owner) {
		AnnotationDialog dlg;

		// Any owner that is neither a Frame nor a Dialog, including null, gives a dialog with no
		// owner frame.
		if (owner instanceof Frame) {
			dlg = new AnnotationDialog((Frame) owner);
		} else if (owner instanceof Dialog) {
			dlg = new AnnotationDialog((Dialog) owner);
		} else {
			dlg = new AnnotationDialog((Frame) null);
		}

		return dlg;
	}

	/**
	 * The controllers open this dialog under these names too.
	 */
	public static BaseAnnotationDialog create(Window owner) {
		return forWindow(owner);
	}

	public static BaseAnnotationDialog getInstance(Window owner) {
		return forWindow(owner);
	}

	/**
	 * Initialize any UI components which need initialization for this panel.
	 */
	@Override
	protected void initContents() {
		setMainPanel(buildPanel());
	}

	private JPanel buildPanel() {
		// Built once; later calls return the same panel.
		if (panel == null) {
			// Five columns, with push before the last one so it sits at the right edge. Components
			// marked "sg" share one size group and "sg labels" another.
			panel = new JPanel(new MigLayout("fill, hidemode 2, ins 20 10 n 10", "[][]10[][]push[]")); //$NON-NLS-1$ //$NON-NLS-2$

			panel.add(getLineWidthLabel());
			panel.add(getLineWidthSpinner(), "sg"); //$NON-NLS-1$
			panel.add(getStyleLabel(), "align right"); //$NON-NLS-1$
			panel.add(getStyleCombo(), "sg, wrap");//$NON-NLS-1$

			panel.add(getColorLabel(), "right"); //$NON-NLS-1$
			panel.add(getColorButton());
			
			panel.add(getTransparencyLabel(), "sg labels"); //$NON-NLS-1$
			panel.add(getTransparencySpinner(), "sg, split 2"); //$NON-NLS-1$
			panel.add(getPercentLabel(), "wrap"); //$NON-NLS-1$
			
			panel.add(getFillColorLabel(), "align right"); //$NON-NLS-1$
			panel.add(getFillColorButton(), "wrap"); //$NON-NLS-1$
			
			panel.add(getOptionsPanel(), "span, grow, wrap"); //$NON-NLS-1$
			
			panel.add(getFooterPanel(), "span, gaptop 10"); //$NON-NLS-1$
		}

		return panel;
	}
}
