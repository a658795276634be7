/*
 * Builds a modal, fixed-size calibration dialog where the user types a number and picks an entry
 * from a combo box. A factory picks the constructor that matches the owner window's type, and
 * construction builds the content panel at once. Each widget getter creates its component on first
 * call and then returns the same instance, so the panel and any caller share those components. The
 * combo box starts empty and the buttons get no listeners here; the public getters let callers
 * fill the choices, attach button actions and read the typed value.
 */
package com.solvalio.pdfNotes.measure;

import net.miginfocom.swing.MigLayout;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.ButtonPanel;
import com.solvalio.pdf.print.EscapeDialog;
import com.solvalio.pdfNotes.resources.Resources;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MeasurementDialog extends EscapeDialog {

	private static final long serialVersionUID = 1L;
	
	private JPanel contentPanel = null;
	private JFormattedTextField measurementField = null;
	private JComboBox pointChoice = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	
	private MeasurementDialog (Frame owner) {
		super (owner);
		initDialog();
	}
	
	private MeasurementDialog (Dialog owner) {
		super (owner);
		initDialog();
	}
	
	/**
	 * Any owner that is neither a Frame nor a Dialog, including null, gives an ownerless dialog;
	 * the cast to Frame only selects which constructor overload is called.
	 */
	public static MeasurementDialog create (Window owner) {
		MeasurementDialog dlg;
		if (owner instanceof Frame) {
			dlg = new MeasurementDialog ((Frame) owner);
		} else if (owner instanceof Dialog) {
			dlg = new MeasurementDialog ((Dialog) owner);
		} else {
			dlg = new MeasurementDialog ((Frame) null);
		}
		return dlg;
	}
	
	private void initDialog() {
		setTitle (Resources.Messages.getString("Calibrate"));
		setModal (true);
		setResizable (false);
		setDefaultCloseOperation (JDialog.DISPOSE_ON_CLOSE);
		setContentPane(buildContentPanel());
	}

	private JPanel buildContentPanel() {
		if (contentPanel == null) {
			// Insets are 20 top, 10 left, default bottom and 10 right, with three columns
			// separated by 10-pixel gaps.
			contentPanel = new JPanel (new MigLayout("ins 20 10 n 10", "[]10[]10[]"));
			contentPanel.add (new JLabel (Resources.Messages.getString("EnterMeasurementBetweenPoints")), "growx, span, wrap 10");
			contentPanel.add (getMeasurementField(), "gapleft 10");
			contentPanel.add (getPointChoice(), "wrap 20");
			ButtonPanel btnPanel = ButtonPanel.create();
			btnPanel.addButton(getOkButton(), "tag ok");
			btnPanel.addButton(getCancelButton(), "tag cancel");
			contentPanel.add (btnPanel, "span, growx");
		}
		
		return contentPanel;
	}

	public JFormattedTextField getMeasurementField() {
		if (measurementField == null) {
			// The default-locale number format parses the typed text, and the field's value stays
			// null until a valid number is committed.
			measurementField = new JFormattedTextField(NumberFormat.getNumberInstance());
			measurementField.setColumns(8);
		}
		
		return measurementField;
	}

	public JComboBox getPointChoice() {
		if (pointChoice == null) {
			pointChoice = new JComboBox<String>();
		}

		return pointChoice;
	}

	public JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton (Messages.LocalizedStrings.getString("OK"));
		}

		return okButton;
	}

	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton (Messages.LocalizedStrings.getString("Cancel"));
		}

		return cancelButton;
	}
}
