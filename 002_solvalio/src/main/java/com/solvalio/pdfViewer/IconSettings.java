/*
 * Holds four base icon sizes and two display switches as private static fields; each size getter
 * runs its base value through FontSizeUtil.scaleForDpi on every call, while the two switches are
 * returned unscaled.
 */
package com.solvalio.pdfViewer;

import com.solvalio.pdf.dialogs.FontSizeUtil;

/**
 * The icon sizes of the viewer's toolbars and panels, for the mouse and for the touch interface.
 * Each size is given for a 96 dpi screen and returned scaled for the screen in use.
 */
public class IconSettings {
	/**
	 * No setters exist in this class, so these initial values are the values every getter works
	 * from.
	 */
	private static int standardIconSize = 24;
	private static int touchIconSize = 32;
	private static int commentsPanelStandardIconSize = 16;
	private static int commentsPanelTouchIconSize = 24;
	/**
	 * These are flags rather than sizes, so useTouchPageIcons and useIconsOnTabButtons return them
	 * as stored, with no scaling.
	 */
	private static boolean touchPageIcons = true;
	private static boolean iconsOnTabButtons = true;

	/**
	 * @return the size of the toolbar icons with the mouse interface
	 */
	public static int getStandardIconSize() {
		// Scaling is redone on each call and nothing is cached, so the result follows whatever
		// FontSizeUtil.scaleForDpi reports at that moment.
		return FontSizeUtil.scaleForDpi(standardIconSize);
	}

	/**
	 * @return the size of the toolbar icons with the touch interface
	 */
	public static int getTouchIconSize() {
		return FontSizeUtil.scaleForDpi(touchIconSize);
	}

	/**
	 * @return the size of the comment panel's icons with the mouse interface
	 */
	public static int getCommentsPanelStandardIconSize() {
		return FontSizeUtil.scaleForDpi(commentsPanelStandardIconSize);
	}

	/**
	 * @return the size of the comment panel's icons with the touch interface
	 */
	public static int getCommentsPanelTouchIconSize() {
		return FontSizeUtil.scaleForDpi(commentsPanelTouchIconSize);
	}

	/**
	 * @return whether the page navigation buttons use the large touch icons when touch is on
	 */
	public static boolean useTouchPageIcons() {
		return touchPageIcons;
	}

	/**
	 * @return whether the side bar's tab buttons show icons rather than their text
	 */
	public static boolean useIconsOnTabButtons() {
		return iconsOnTabButtons;
	}
}
