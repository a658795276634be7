/*
 * Presents a FontRef as an AWT Font at a fractional size, taking bold, italic and metrics from the
 * FontRef.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.dialogs.FontUtil;

import java.awt.Font;
import java.awt.FontMetrics;

public class SizedFont extends Font {
	private FontRef fontInfo;


	public SizedFont(FontRef fontInfo, float size) {
		super(fontInfo.getDisplayName(), FontUtil.styleFlags(fontInfo.isBold(), fontInfo.isItalic()), (int)size);
		// The constructor takes an int size, so the float is stored afterward: 10.5 stays 10.5,
		// not 10.
		this.pointSize = size;
		this.fontInfo = fontInfo;
		
	}
	
	@Override
	public boolean isBold() {
		return fontInfo.isBold();
	}
	
	@Override
	public boolean isItalic() {
		return fontInfo.isItalic();
	}
	
	public FontMetrics getFontMetrics() {
		return fontInfo.getMetrics(getSize2D(), getTransform(), this);
	}

	
	public FontRef getFontInfo() {
		return fontInfo;
	}
}
