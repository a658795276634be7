package com.solvalio.pdfNotes.editors;

import java.awt.Dimension;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * While the popup is showing, getSize reports the preferred size so the popup can be sized to the
 * content rather than the field.
 */
public class PopupAwareComboBox extends ComboPopupBase implements PopupMenuListener {
	boolean popupVisible = false;

	public PopupAwareComboBox() {
		addPopupMenuListener(this);
	}

	@Override
	public synchronized Dimension getSize() {
		if (popupVisible) {
			Dimension d = null;

			if (ui != null) {
				d = ui.getPreferredSize(this);
			}

			return (d != null ? d : super.getPreferredSize());
		} else {
			return super.getSize();
		}
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent event) {
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
		popupVisible = false;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		// The flag is reset when the popup closes, so getSize returns the preferred size only
		// while the popup is open.
		popupVisible = true;
	}

}
