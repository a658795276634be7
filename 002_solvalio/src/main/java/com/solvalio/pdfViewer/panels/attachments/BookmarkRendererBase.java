package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.dialogs.JavaVersion;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.tree.DefaultTreeCellRenderer;

public abstract class BookmarkRendererBase extends DefaultTreeCellRenderer {
	/**
	 * This value is computed once, when the class loads, from the default label font size and the
	 * display scale.
	 */
	public final static float TOUCH_FONT_SIZE = JavaVersion.getScaledSize(new JLabel().getFont().getSize(), 24);
	
	private float normalFontSize = 11;
	private boolean normalSizeSaved = false;
	
	/**
	 * Switch renderer to touch mode
	 * @param bTouchMode true to use the touch font size
	 */
	public void setTouchMode(boolean bTouchMode){
		if (getFont() != null){
			// The first font size seen that differs from the touch size is recorded once.
			// Switching touch mode off returns to that size, or to 11 if none was recorded.
			if (!normalSizeSaved && getFont().getSize2D() != TOUCH_FONT_SIZE){
				normalFontSize = getFont().getSize2D();
				normalSizeSaved = true;
			}
					
			setFont(fontFor(bTouchMode));
		}
	}

	/**
	 * Returns the font to use
	 * @param bTouchMode true if the font is for touch
	 * @return font to use
	 */
	public Font fontFor(boolean bTouchMode) {
		return getFont().deriveFont(bTouchMode ? TOUCH_FONT_SIZE : normalFontSize);
	}
}
