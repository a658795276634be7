/*
 * Provides the page view's popup menu with three mutually exclusive tools (hand, text selection
 * and zoom) held in one ButtonGroup. The constructor creates and groups the items before any menu
 * exists and selects the hand tool, so the selection state is valid even if the menu is never
 * shown. getPopupMenu builds the menu once and takes its contents from addMenuItems, which
 * subclasses can override. The active flag can block showing without discarding the menu.
 */
package com.solvalio.pdfViewer.contextmenus;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.PopupCursorListener;
import com.solvalio.pdfViewer.icons.DotGridIcon;
import com.solvalio.pdfViewer.icons.OpenHandIcon;
import com.solvalio.pdfViewer.icons.ZoomIcon;

import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

public class PageViewContextMenu {
	private JCheckBoxMenuItem handToolMenuItem;
	private JCheckBoxMenuItem textSelMenuItem;
	private JCheckBoxMenuItem zoomToolMenuItem;
	private ButtonGroup toolGroup;

	protected JPopupMenu popupMenu;

	/**
	 * Checked each time the menu is asked to show, not when it is built, so a change takes effect
	 * on the next show.
	 */
	protected boolean active = true;

	public PageViewContextMenu() {
		toolGroup = new ButtonGroup();
		toolGroup.add(getHandToolMenuItem());
		toolGroup.add(getTextSelMenuItem());
		toolGroup.add(getZoomToolMenuItem());

		getHandToolMenuItem().setSelected(true);
	}

	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			// The anonymous subclass overrides show so that any request to display the popup is
			// ignored while active is false.
			popupMenu = new JPopupMenu() {
				@Override
				public void show(Component invoker, int x, int y) {
					if (active) {
						super.show(invoker, x, y);
					}
				}
			};

			// PopupCursorListener is attached only when JavaVersion.needsPopupListener() reports
			// true.
			if (JavaVersion.needsPopupListener()) {
				popupMenu.addPopupMenuListener(new PopupCursorListener());
			}

			addMenuItems(popupMenu);
		}

		return popupMenu;
	}

	/**
	 * Adds the items of the menu: the hand, text selection and zoom tools.
	 */
	protected void addMenuItems(JPopupMenu menu) {
		menu.add(getHandToolMenuItem());
		menu.add(getTextSelMenuItem());
		menu.add(getZoomToolMenuItem());
	}

	/**
	 * @return the handToolMenuItem
	 */
	public JCheckBoxMenuItem getHandToolMenuItem() {
		if (handToolMenuItem == null) {
			handToolMenuItem = new JCheckBoxMenuItem(Messages.LocalizedStrings.getString("DragScrollPage"), new OpenHandIcon(FontSizeUtil.getIconSize(16))); //$NON-NLS-1$
		}
		return handToolMenuItem;
	}

	/**
	 * @return the textSelMenuItem
	 */
	public JCheckBoxMenuItem getTextSelMenuItem() {
		if (textSelMenuItem == null) {
			textSelMenuItem = new JCheckBoxMenuItem(Messages.LocalizedStrings.getString("SelectText"), new DotGridIcon(FontSizeUtil.getIconSize(16))); //$NON-NLS-1$
		}
		return textSelMenuItem;
	}

	/**
	 * @return the zoomToolMenuItem
	 */
	public JCheckBoxMenuItem getZoomToolMenuItem() {
		if (zoomToolMenuItem == null) {
			zoomToolMenuItem = new JCheckBoxMenuItem(Messages.LocalizedStrings.getString("ZoomTool"), new ZoomIcon(FontSizeUtil.getIconSize(16), true)); //$NON-NLS-1$
		}
		return zoomToolMenuItem;
	}

	/**
	 * Leaves no tool checked; ButtonGroup.clearSelection is the way to deselect all, because
	 * clicking an item that is already selected in a group does not uncheck it.
	 */
	public void clearSelection() {
		toolGroup.clearSelection();
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}
}
