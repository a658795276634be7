/*
 * Builds a popup with two items, rotate clockwise and rotate counterclockwise, each created lazily
 * by its getter and tagged with a fixed action command. The menu handles no events itself: callers
 * add their own listener to the items and tell the commands apart by these strings.
 */
package com.solvalio.pdfNotes.contextmenus;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.print.PopupCursorListener;
import com.solvalio.pdfNotes.common.NoteStrings;
import com.solvalio.pdfViewer.icons.RotateIcon;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The popup over the thumbnails of the notes bean: rotate the selected pages clockwise or
 * counterclockwise. The items carry the same action commands as the thumbnail panel's rotate
 * buttons, so one handler serves both.
 */
public class ThumbnailContextMenu {
	/**
	 * Listeners compare the event's command against these constants, so a changed value must match
	 * on both sides.
	 */
	public static final String ROTATE_CW_COMMAND = "rotate cw90"; //$NON-NLS-1$
	public static final String ROTATE_CCW_COMMAND = "rotate ccw90"; //$NON-NLS-1$

	private JPopupMenu popupMenu;
	private JMenuItem rotateCWMenuItem, rotateCCWMenuItem;

	/**
	 * The menu is built once and reuses the items the getters return, so listeners added to the
	 * items before the menu exists still fire.
	 */
	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			// A PopupCursorListener is added only when JavaVersion reports that the running Java
			// needs one.
			if (JavaVersion.needsPopupListener()) {
				popupMenu.addPopupMenuListener(new PopupCursorListener());
			}
			popupMenu.add(getRotateCWMenuItem());
			popupMenu.add(getRotateCCWMenuItem());
		}
		return popupMenu;
	}

	public JMenuItem getRotateCWMenuItem() {
		if (rotateCWMenuItem == null) {
			// The two items differ only in their text, the icon's boolean and their command; both
			// icons use the same size, 16 scaled by FontSizeUtil.
			rotateCWMenuItem = new JMenuItem(NoteStrings.messages.getString("RotateClockwise"), new RotateIcon(FontSizeUtil.scale(16), true)); //$NON-NLS-1$
			rotateCWMenuItem.setActionCommand(ROTATE_CW_COMMAND);
		}
		return rotateCWMenuItem;
	}

	public JMenuItem getRotateCCWMenuItem() {
		if (rotateCCWMenuItem == null) {
			rotateCCWMenuItem = new JMenuItem(NoteStrings.messages.getString("RotateCounterclockwise"), new RotateIcon(FontSizeUtil.scale(16), false)); //$NON-NLS-1$
			rotateCCWMenuItem.setActionCommand(ROTATE_CCW_COMMAND);
		}
		return rotateCCWMenuItem;
	}
}
