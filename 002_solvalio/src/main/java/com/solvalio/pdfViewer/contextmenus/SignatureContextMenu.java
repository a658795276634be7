/*
 * Supplies a lazily built popup menu with a single details item, labelled with the localized
 * Details text followed by an ellipsis. Showing can be blocked through the active flag, which the
 * overridden show checks on every call. The viewer passed to the constructor is stored in a
 * protected field but is not read by the code here.
 */
package com.solvalio.pdfViewer.contextmenus;

import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.PopupCursorListener;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SignatureContextMenu {
	protected JPopupMenu popupMenu;
	
	protected boolean active = true;

	protected PDFViewerBean viewer;
	
	private JMenuItem detailsMenuItem;
	
	/**
	 * @param viewer
	 */
	public SignatureContextMenu(PDFViewerBean viewer) {
		this.viewer = viewer;
	}
	
	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			// show does nothing while active is false, and the built menu is kept for later.
			popupMenu = new JPopupMenu() {
				@Override
				public void show(Component invoker, int x, int y) {
					if (active) {
						super.show(invoker, x, y);
					}
				}
			};
			
			if (JavaVersion.needsPopupListener()) {
				popupMenu.addPopupMenuListener(new PopupCursorListener());
			}
			
			popupMenu.add(getDetailsMenuItem());
		}
		
		return popupMenu;
	}

	/**
	 * @return the detailsMenuItem
	 */
	public JMenuItem getDetailsMenuItem() {
		if (detailsMenuItem == null) {
			detailsMenuItem = new JMenuItem(Messages.LocalizedStrings.getString("Details") + "..."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return detailsMenuItem;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}
}
