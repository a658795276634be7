package com.solvalio.pdfNotes.dialogs;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdfNotes.editors.ColorButton;
import com.solvalio.pdf.dialogs.Messages;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * <b>FreeTextPropertiesDialog</b> Provides a dialog interface to set the free
 * text properties. Extends AnnotationPropertiesDialog for obtaining the
 * standard fields and methods. Implements the necessary components and
 * functions of a properties dialog for free text annotations.
 */
public class FreeTextPropertiesDialog extends AnnotationPropertiesDialog implements PropertiesDialogControls {

	/**
	 * Main layout panel of the dialog with all the property component widgets.
	 */
	private JPanel contentPanel = null;

	/**
	 * Combo box allowing the selection of horizontal alignment for the text
	 * inside the rectangle
	 */
	private JComboBox horizontalAlignCombo = null;

	/**
	 * Combo box allowing the selection of vertical alignment for the text
	 * inside the rectangle
	 */
	private JComboBox verticalAlignCombo = null;

	/**
	 * Constructor is private. Use forWindow() to create this object. Sets the
	 * super class with the parent window and calls initContents() to set up
	 * the underlying components.
	 * 
	 */
	private FreeTextPropertiesDialog(Frame parent) {
		super(parent);
		initContents();
	}

	private FreeTextPropertiesDialog(Dialog parent) {
		super(parent);
		initContents();
	}

	/**
	 * A non-Frame, non-Dialog window yields an ownerless dialog.
	 */
	public static BaseAnnotationDialog forWindow(Window parent) {
		FreeTextPropertiesDialog dialog;

		if (parent instanceof Frame) {
			dialog = new FreeTextPropertiesDialog((Frame) parent);
		} else if (parent instanceof Dialog) {
			dialog = new FreeTextPropertiesDialog((Dialog) parent);
		} else {
			// The cast picks the Frame constructor for the null owner.
			dialog = new FreeTextPropertiesDialog((Frame) null);
		}

		return dialog;
	}

	/**
	 * @see com.solvalio.pdfNotes.dialogs.AnnotationPropertiesDialog#initContents()
	 */
	@Override
	protected void initContents() {
		setMainPanel(getContentPanel());
	}

	/**
	 * This method initializes contentPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			// Five columns: label, field, label, field, and a pushed spare column; "sg" gives the
			// width and style fields one size group.
			contentPanel = new JPanel(new MigLayout("fill, hidemode 2, ins 20 10 n 10", "[right][]10[right][]push[]"));
			contentPanel.add(getLineWidthLabel());
			contentPanel.add(getLineWidthSpinner(), "sg");
			contentPanel.add(new JLabel(Messages.getString("HorizontalAlign") + ":"));
			contentPanel.add(getHorizontalAlignCombo(), "wrap");
			contentPanel.add(getStyleLabel());
			contentPanel.add(getStyleCombo(), "sg");
			contentPanel.add(new JLabel(Messages.getString("VerticalAlign") + ":"));
			contentPanel.add(getVerticalAlignCombo(), "wrap");
			contentPanel.add(getColorLabel());
			contentPanel.add(getColorButton());
			contentPanel.add(getFontLabel());
			contentPanel.add(getFontCombo(), "wrap");
			contentPanel.add(getFillColorLabel());
			contentPanel.add(getFillColorButton());
			contentPanel.add(getSizeLabel());
			// The size combo shares its cell with the four style buttons, which share one size
			// group so they stay equal.
			contentPanel.add(getSizeCombo(), "split 5");
			contentPanel.add(getBoldButton(), "sg BI");
			contentPanel.add(getItalicButton(), "sg BI");
			contentPanel.add(getUnderlineButton(), "sg BI");
			contentPanel.add(getStrikeButton(), "sg BI, wrap");
			contentPanel.add(getTextColorLabel());
			contentPanel.add(getTextColorButton());
			contentPanel.add(getTransparencyLabel());
			contentPanel.add(getTransparencySpinner(), "split 2");
			contentPanel.add(getPercentLabel(), "wrap");
			// Spans the full row so the checkbox is not forced into a label column.
			contentPanel.add(getSetAsDefaultCheckBox(), "left, span, gaptop 10");
		}
		return contentPanel;
	}

	@Override
	public JLabel getColorLabel() {
		// The inherited color controls act as the border color here, hence the relabelling.
		if (colorLabel == null) {
			colorLabel = new JLabel(Messages.getString("BorderColor") + ":");
		}
		return colorLabel;
	}

	@Override
	public JLabel getLineWidthLabel() {
		if (lineWidthLabel == null) {
			lineWidthLabel = new JLabel(Messages.getString("BorderWidth") + ":");
		}
		return lineWidthLabel;
	}

	/**
	 * This method initializes horizontalAlignCombo
	 * 
	 * @return javax.swing.JComboBox
	 */
	@Override
	public JComboBox getHorizontalAlignCombo() {
		if (horizontalAlignCombo == null) {
			// Left empty; the editor fills the alignment items before showing the dialog.
			horizontalAlignCombo = new JComboBox();

		}
		return horizontalAlignCombo;
	}

	/**
	 * This method initializes verticalAlignCombo
	 * 
	 * @return javax.swing.JComboBox
	 */
	@Override
	public JComboBox getVerticalAlignCombo() {
		if (verticalAlignCombo == null) {
			verticalAlignCombo = new JComboBox();

		}
		return verticalAlignCombo;
	}

	// Additional accessors

	public JSpinner getBorderWidthSpinner() {
		// The border width reuses the inherited line width spinner, so both names refer to one
		// control.
		return super.getLineWidthSpinner();
	}

	public ColorButton getBorderColorPicker() {
		return super.getColorButton();

	}

}
