/*
 * Builds and shows a modal details window for one signature field. showDialog fills a two-column
 * grid through addRow and, for a signed field, adds a verdict line and indented findings through
 * addValidity. Each helper takes the next free row and returns the one after its last, which keeps
 * the rows in order. Texts come from Messages, and the window is placed relative to the invoking
 * component.
 */
package com.solvalio.pdf.annotations.components;

import com.solvalio.pdf.SignatureValidity;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.form.field.SignatureField2;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows the details of a signature field: who signed it, when, why and where, and what the
 * verification of the signature found.
 */
public class SignatureDetailsDialog {

	/**
	 * Shows the details of the signature in a modal dialog whose top left corner is x, y pixels
	 * from the top left corner of the component.
	 */
	public void showDialog(JComponent invoker, int x, int y, SignatureField2 field) {
		// Null when the invoker is in no window; JDialog accepts a null owner and then has none.
		Window owner = SwingUtilities.getWindowAncestor(invoker);
		final JDialog dialog = new JDialog(owner, Messages.getString("Signature") + " - " + Messages.getString("Details")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Because the dialog is modal, setVisible at the end blocks until it closes, so showDialog
		// returns only then.
		dialog.setModal(true);

		JPanel details = new JPanel(new GridBagLayout());
		details.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		int row = 0;
		row = addRow(details, row, Messages.getString("Field"), field.getFieldName()); //$NON-NLS-1$
		// An unsigned field has only its name to show.
		if (field.getSignatureDictionary() != null) {
			row = addRow(details, row, Messages.getString("Name"), field.getSignerName()); //$NON-NLS-1$
			row = addRow(details, row, Messages.getString("Time"), PdfUtil.toDisplayString(field.getSignDateTime())); //$NON-NLS-1$
			row = addRow(details, row, Messages.getString("Reason"), field.getSignReason()); //$NON-NLS-1$
			row = addRow(details, row, Messages.getString("Location"), field.getSignLocation()); //$NON-NLS-1$
			row = addRow(details, row, Messages.getString("ContactInformation"), field.getSignContactInfo()); //$NON-NLS-1$
			row = addValidity(details, row, field.getSignatureValidity());
		} else {
			row = addRow(details, row, Messages.getString("Signature"), Messages.getString("EmptySignature")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		JButton close = new JButton(Messages.getString("Close")); //$NON-NLS-1$
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disposing also releases the window's resources, and the blocked setVisible call
				// then returns.
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(details, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(close);
		// Packed before it is placed, so the dialog has its final size when shown.
		dialog.pack();

		Point location = new Point(x, y);
		// x and y are relative to the invoker; converting them gives the screen point that
		// setLocation on a dialog expects.
		SwingUtilities.convertPointToScreen(location, invoker);
		dialog.setLocation(location);
		dialog.setVisible(true);
	}

	/**
	 * Adds one "label: value" line; a value the signature does not give shows as empty.
	 */
	private int addRow(JPanel panel, int row, String label, String value) {
		GridBagConstraints c = new GridBagConstraints();
		// gridx stays relative, so on a new row the label lands in column 0 and the value, with
		// gridx 1, sits beside it.
		c.gridy = row;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(2, 2, 2, 8);
		panel.add(new JLabel(label + ":"), c); //$NON-NLS-1$
		c.gridx = 1;
		// Only the value column takes spare width, so labels stay as wide as their text.
		c.weightx = 1;
		c.insets = new Insets(2, 2, 2, 2);
		panel.add(new JLabel(PdfUtil.toDisplayString(value)), c);
		return row + 1;
	}

	/**
	 * Adds the verdict of the verification with its icon, then what it found, in the words of the
	 * signature pane.
	 */
	private int addValidity(JPanel panel, int row, SignatureValidity sv) {
		// A field that has a signature dictionary but no validity result shows the same line as an
		// unsigned one.
		if (sv == null) {
			return addRow(panel, row, Messages.getString("Signature"), Messages.getString("EmptySignature")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		String verdict;
		// All valid is tested before not valid; a result that is neither counts as unknown.
		if (sv.isAllValid()) {
			verdict = Messages.getString("SignatureIsValid"); //$NON-NLS-1$
		} else if (sv.isNotValid()) {
			verdict = Messages.getString("SignatureIsNotValid"); //$NON-NLS-1$
		} else {
			verdict = Messages.getString("SignatureValidityIsUnknown"); //$NON-NLS-1$
		}
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row++;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(8, 2, 2, 2);
		panel.add(new JLabel(verdict, sv.getSmallIcon(), JLabel.LEADING), c);

		List<String> findings = new Vector<String>();
		// Exactly one branch applies: untested; a valid signature object, with its hash finding
		// and validation messages; a recorded exception; or an invalid object.
		if (!sv.isTested()) {
			findings.add(Messages.getString("SignatureNotTested")); //$NON-NLS-1$
		} else if (sv.isValidSignatureObject()) {
			if (sv.isValidSignatureHash()) {
				// A matching hash with appended content gives two findings: the signed part is
				// unchanged, and more content came after it.
				if (sv.isContentAppended()) {
					findings.add(Messages.getString("OriginalContentNotModified")); //$NON-NLS-1$
					findings.add(Messages.getString("ContentAddedAfterSignature")); //$NON-NLS-1$
				} else {
					findings.add(Messages.getString("DocumentNotModified")); //$NON-NLS-1$
				}
			} else {
				findings.add(Messages.getString("DocumentModified")); //$NON-NLS-1$
			}
			List messages = sv.getValidationMessages();
			for (int i = 0; i < messages.size(); i++) {
				findings.add(String.valueOf(messages.get(i)));
			}
		} else if (sv.getException() != null) {
			findings.add(sv.getExceptionMessage());
		} else {
			findings.add(Messages.getString("SignatureObjectIsInvalid")); //$NON-NLS-1$
		}

		for (int i = 0; i < findings.size(); i++) {
			c = new GridBagConstraints();
			c.gridy = row++;
			c.gridwidth = 2;
			c.anchor = GridBagConstraints.NORTHWEST;
			// The left inset of 20 indents the findings under the verdict.
			c.insets = new Insets(2, 20, 2, 2);
			panel.add(new JLabel(findings.get(i)), c);
		}
		return row;
	}
}
