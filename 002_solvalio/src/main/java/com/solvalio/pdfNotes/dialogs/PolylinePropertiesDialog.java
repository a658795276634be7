/*
 * Properties dialog for polyline annotations that adds line-start and line-end combo boxes to the
 * inherited width, style, color, transparency and option controls, laid out in a MigLayout grid.
 * Instances come only from the static factories, which pick the constructor according to the owner
 * window's type.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdfNotes.resources.Resources;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PolylinePropertiesDialog extends AnnotationPropertiesDialog {
	private JPanel mainPanel = null;
	private JLabel lineStartLabel = null;
	private JComboBox lineStartCombo = null;
	private JLabel lineEndLabel = null;
	private JComboBox lineEndCombo = null;

	private PolylinePropertiesDialog(Frame parent) {
		super(parent);
		initContents();
	}

	private PolylinePropertiesDialog(Dialog parent) {
		super(parent);
		initContents();
	}

	/**
	 * A Frame or Dialog becomes the owner; any other window, or null, gives a dialog with no owner
	 * through the Frame constructor.
	 */
	public static BaseAnnotationDialog forWindow(Window wParent) {
		PolylinePropertiesDialog toRet;

		if (wParent instanceof Frame) {
			toRet = new PolylinePropertiesDialog((Frame) wParent);
		} else if (wParent instanceof Dialog) {
			toRet = new PolylinePropertiesDialog((Dialog) wParent);
		} else {
			toRet = new PolylinePropertiesDialog((Frame) null);
		}

		return toRet;
	}

	public static BaseAnnotationDialog create(Window owner) {
		return forWindow(owner);
	}

	/**
	 * Run by both constructors; builds the panel once and installs it as the dialog's content.
	 */
	@Override
	protected void initContents() {
		JPanel dialogContents = buildPanel();
		setContentPanel(dialogContents);
	}

	/**
	 * Rows hold width and line start, style and line end, then color and transparency with its
	 * percent label, followed by the options and button panels spanning all columns. The bare sg
	 * constraints put the width spinner, style combo and transparency field in one size group so
	 * they share a width.
	 */
	private JPanel buildPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel(new net.miginfocom.swing.MigLayout("fill, hidemode 2, ins 20 10 n 10", "[][]10[][]push[]"));

			mainPanel.add(getLineWidthLabel());
			mainPanel.add(getLineWidthSpinner(), "sg");
			mainPanel.add(getLineStartLabel());
			mainPanel.add(getLineStartCombo(), "wrap");

			mainPanel.add(getStyleLabel(), "align right");
			mainPanel.add(getStyleCombo(), "sg");
			mainPanel.add(getLineEndLabel());
			mainPanel.add(getLineEndCombo(), "wrap");

			mainPanel.add(getColorLabel(), "right");
			mainPanel.add(getColorButton());

			mainPanel.add(getTransparencyLabel(), "sg labels");
			mainPanel.add(getTransparencyField(), "sg, split 2");
			mainPanel.add(getPercentLabel(), "wrap");

			mainPanel.add(getOptionsPanel(), "span, grow, wrap");
			mainPanel.add(getButtonPanel(), "span, gaptop 10");
		}
		return mainPanel;
	}

	public JLabel getLineStartLabel() {
		if (lineStartLabel == null) {
			lineStartLabel = new JLabel(Resources.Strings.getString("LineStart") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return lineStartLabel;
	}

	/**
	 * Created lazily and empty, so every caller shares one instance; nothing in this class adds
	 * items to it.
	 */
	public JComboBox getLineStartCombo() {
		if (lineStartCombo == null) {
			lineStartCombo = new JComboBox();
		}
		return lineStartCombo;
	}

	public JLabel getLineEndLabel() {
		if (lineEndLabel == null) {
			lineEndLabel = new JLabel(Resources.Strings.getString("LineEnd") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return lineEndLabel;
	}

	public JComboBox getLineEndCombo() {
		if (lineEndCombo == null) {
			lineEndCombo = new JComboBox();
		}
		return lineEndCombo;
	}

	/**
	 * Alias for getLineStartCombo, as is getPolylineStartCombo, so all three return the same start
	 * combo box.
	 */
	public JComboBox getLineStartComboBox() {
		return getLineStartCombo();
	}

	public JComboBox getPolylineStartCombo() {
		return getLineStartCombo();
	}

	/**
	 * Alias for getLineEndCombo, as is getPolylineEndCombo, so all three return the same end combo
	 * box.
	 */
	public JComboBox getLineEndComboBox() {
		return getLineEndCombo();
	}

	public JComboBox getPolylineEndCombo() {
		return getLineEndCombo();
	}
}
