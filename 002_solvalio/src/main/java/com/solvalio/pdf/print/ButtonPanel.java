/*
 * Only the factory creates a panel, and buttons go through addButton, so each one joins the shared
 * cell and the size group.
 */
package com.solvalio.pdf.print;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The row of buttons at the bottom of a dialog, on the right. Each button is added with a
 * MigLayout tag ("tag ok", "tag cancel", "tag help", "tag other"...); the buttons share one cell,
 * so MigLayout puts them in the order the platform uses (OK left of Cancel on Windows, right of
 * it elsewhere), all of the same width.
 */
public class ButtonPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public static ButtonPanel create() {
		return new ButtonPanel();
	}

	private ButtonPanel() {
		// No insets, so the row lines up with the dialog's other content; the single growing
		// column lets the right alignment push the buttons to the edge.
		super(new MigLayout("insets 0, fillx", "[grow]")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @param constraints	MigLayout constraints of the button, its tag at least
	 */
	public void addButton(JButton button, String constraints) {
		// The first button opens the shared cell; the others flow into it.
		String cell = getComponentCount() == 0 ? "split, alignx right, sg button, " : "sg button, "; //$NON-NLS-1$ //$NON-NLS-2$
		add(button, cell + constraints);
	}
}
