/*
 * Builds the popup for selected text: a copy item and an open-link item, each followed by its own
 * separator, then the same three mutually exclusive tool choices used by the page view menu. Each
 * item and separator is created lazily once and returned by its getter, so the same instances stay
 * reachable after the menu has been built.
 */
package com.solvalio.pdfViewer.contextmenus;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.PopupCursorListener;
import com.solvalio.pdfViewer.icons.CloudIcon;
import com.solvalio.pdfViewer.icons.DotGridIcon;
import com.solvalio.pdfViewer.icons.OpenHandIcon;
import com.solvalio.pdfViewer.icons.ZoomIcon;

import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class TextSelectionContextMenu {
	private JMenuItem copyMenuItem;
	private JSeparator copySeparator;
	private JMenuItem openLinkMenuItem;
	private JSeparator linkSeparator;
	
	private JCheckBoxMenuItem handToolMenuItem;
	private JCheckBoxMenuItem textSelMenuItem;
	private JCheckBoxMenuItem zoomToolMenuItem;
	/**
	 * Groups the three tool items so that checking one unchecks the others; the constructor fills
	 * the group and also checks the hand tool.
	 */
	private ButtonGroup toolGroup;
	
	protected JPopupMenu popupMenu;
	
	/**
	 * Read by the overridden show on every call; false turns show into a no-op and keeps the built
	 * menu.
	 */
	protected boolean active = true;

	public TextSelectionContextMenu() {
		toolGroup = new ButtonGroup();
		toolGroup.add(getHandToolMenuItem());
		toolGroup.add(getTextSelMenuItem());
		toolGroup.add(getZoomToolMenuItem());
		
		getHandToolMenuItem().setSelected(true);
	}

	public JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu() {
				@Override
				public void show(Component invoker, int x, int y) {
					if (active) {
						super.show(invoker, x, y);
					}
				}
			};
			
			// The cursor listener is added only when JavaVersion.needsPopupListener() is true.
			if (JavaVersion.needsPopupListener()) {
				popupMenu.addPopupMenuListener(new PopupCursorListener());
			}
			
			// This order fixes the layout: copy, separator, open link, separator, then the tools.
			// Each separator is its own object, so it can be handled together with the item above
			// it.
			popupMenu.add(getCopyMenuItem());
			popupMenu.add(getCopySeparator());
			popupMenu.add(getOpenLinkMenuItem());
			popupMenu.add(getLinkSeparator());
			popupMenu.add(getHandToolMenuItem());
			popupMenu.add(getTextSelMenuItem());
			popupMenu.add(getZoomToolMenuItem());
		}

		return popupMenu;
	}

	/**
	 * @return the copySeparator
	 */
	public JSeparator getCopySeparator() {
		if (copySeparator == null) {
			// Uses JPopupMenu.Separator rather than a plain JSeparator so that it draws in the
			// popup menu's separator style.
			copySeparator = new JPopupMenu.Separator();
		}
		return copySeparator;
	}

	/**
	 * @return the linkSeparator
	 */
	public JSeparator getLinkSeparator() {
		if (linkSeparator == null) {
			linkSeparator = new JPopupMenu.Separator();
		}
		return linkSeparator;
	}
	/**
	 * @return the copyMenuItem
	 */
	public JMenuItem getCopyMenuItem() {
		if (copyMenuItem == null) {
			copyMenuItem = new JMenuItem(Messages.LocalizedStrings.getString("CopytoClipboard")); //$NON-NLS-1$
		}
		return copyMenuItem;
	}
	
	/**
	 * @return the openLinkMenuItem
	 */
	public JMenuItem getOpenLinkMenuItem() {
		if (openLinkMenuItem == null) {
			// Unlike the copy item, this item carries an icon, sized by FontSizeUtil.getIconSize
			// from a base of 16.
			openLinkMenuItem = new JMenuItem(Messages.LocalizedStrings.getString("OpenLink"), new CloudIcon(FontSizeUtil.getIconSize(16))); //$NON-NLS-1$
		}
		return openLinkMenuItem;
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
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isActive() {
		return active;
	}
}
