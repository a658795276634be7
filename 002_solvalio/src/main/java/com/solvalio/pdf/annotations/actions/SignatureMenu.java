/*
 * Builds a new one-item JPopupMenu on each call and shows it at once. The item's listener captures
 * the invoker and the field, so the dialog opens for the field that was current when the menu
 * appeared.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.annotations.components.SignatureDetailsDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.form.field.SignatureField2;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The popup menu of a signature field (its widget on the page or its row in the signatures
 * panel): its Details item shows the signature details dialog of the field, as the viewer's
 * signature context menu does.
 */
public class SignatureMenu {

	/**
	 * Shows the menu at x, y of the invoker.
	 */
	public void showMenu(final Component invoker, int x, int y, final SignatureField2 field) {
		JPopupMenu popupMenu = new JPopupMenu();

		JMenuItem detailsItem = new JMenuItem(Messages.LocalizedStrings.getString("Details") + "..."); //$NON-NLS-1$ //$NON-NLS-2$
		detailsItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog needs a component to place itself by; other invokers open nothing.
				if (invoker instanceof JComponent && field != null) {
					// A new details dialog is created each time the item is chosen.
					new SignatureDetailsDialog().showDialog((JComponent) invoker, 5, 5, field);
				}
			}
		});
		popupMenu.add(detailsItem);

		popupMenu.show(invoker, x, y);
	}
}
