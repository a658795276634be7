/*
 * Menu item whose component name is its text, so it can be found by label; an icon also serves
 * when disabled.
 */
package com.solvalio.pdfNotes.editors;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class NamedMenuItem extends JMenuItem {

	public NamedMenuItem(String text, Icon icon) {
		super(text, icon);
		setName(text);
		setDisabledIcon(icon);
	}

	public NamedMenuItem(String text) {
		super(text);
		setName(text);
	}

	public NamedMenuItem() {
		super();
	}

}
