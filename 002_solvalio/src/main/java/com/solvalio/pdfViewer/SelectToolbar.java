/*
 * Builds a non-floating, borderless toolbar of three toggle buttons, each made lazily by its
 * getter and returned as the same instance afterwards; nothing here groups them or adds listeners,
 * so which tool is active is left to the code that takes the buttons.
 */
package com.solvalio.pdfViewer;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.icons.DotGridIcon;
import com.solvalio.pdfViewer.icons.OpenHandIcon;

import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The viewer's tool choice: the hand that drags the page, text selection and the snapshot of an
 * area. The viewer puts the buttons in one group with its other tools and adds this toolbar to
 * its main toolbar.
 */
public class SelectToolbar extends JToolBar {
	private JToggleButton jbHand;
	private JToggleButton jbSelect;
	private JToggleButton jbSnapShot;

	public SelectToolbar() {
		setFloatable(false);
		// It has no border of its own, since it sits inside the main toolbar.
		setBorderPainted(false);
		add(getjbHand());
		add(getjbSelect());
		add(getJbSnapShot());
	}

	/**
	 * @return the hand tool button, selected at start
	 */
	public JToggleButton getjbHand() {
		if (jbHand == null) {
			jbHand = new JToggleButton(new OpenHandIcon(FontSizeUtil.getIconSize(16)));
			jbHand.setToolTipText(Messages.getString("DragScrollPage"));
			jbHand.setSelected(true);
		}
		return jbHand;
	}

	public JToggleButton getjbSelect() {
		if (jbSelect == null) {
			jbSelect = new JToggleButton(new DotGridIcon(FontSizeUtil.getIconSize(16)));
			jbSelect.setToolTipText(Messages.getString("SelectText"));
		}
		return jbSelect;
	}

	public JToggleButton getJbSnapShot() {
		if (jbSnapShot == null) {
			// Text-only, so the label doubles as the tooltip, and the button is marked so that
			// icon-based resizing keeps its text size.
			jbSnapShot = new JToggleButton(Messages.getString("Snapshot"));
			jbSnapShot.setToolTipText(Messages.getString("Snapshot"));
			jbSnapShot.putClientProperty(FontSizeUtil.DO_NOT_RESIZE_KEY, Boolean.TRUE);
		}
		return jbSnapShot;
	}
}
