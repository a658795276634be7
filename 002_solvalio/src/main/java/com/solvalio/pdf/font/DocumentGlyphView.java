/*
 * Builds an AWT font from the family, bold, italic and size attributes of a Swing text element. It
 * then cuts the view's text range into fragments by intersecting it with each font run of the rich
 * document. The fractional point size is kept, and getDeviceFont joins the fragments into one
 * measuring font at that size.
 */
package com.solvalio.pdf.font;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.GlyphView;
import javax.swing.text.StyleConstants;

import com.solvalio.pdf.annotations.appearance.RichFontDocument;
import com.solvalio.pdf.annotations.appearance.StyleHelper;
import com.solvalio.pdf.dialogs.FontUtil;
import com.solvalio.pdf.fonts.core.DeviceFont;
import com.solvalio.pdf.fonts.core.FontFragment;

/**
 * The font of the text of one glyph view of a rich text document: the family, style and size of
 * its attributes, and the pieces of its text with the font the document chose for each (its
 * font runs).
 */
public class DocumentGlyphView extends Font {
	private final List<FontFragment> fragments = new ArrayList<FontFragment>();

	public DocumentGlyphView(RichFontDocument document, GlyphView view, AttributeSet attrs) {
		super(StyleConstants.getFontFamily(attrs), FontUtil.styleFlags(StyleConstants.isBold(attrs), StyleConstants.isItalic(attrs)),
				Math.round(StyleHelper.getFontSize(attrs)));
		// Font keeps whole points only; the size with its fraction is restored here
		this.pointSize = StyleHelper.getFontSize(attrs);

		// Each run is clipped to the view's range from start up to end; a view from 10 to 20 and a
		// run from 15 to 30 give the fragment 15 to 20, and a run that ends at 10 or before gives
		// none.
		int start = view.getStartOffset();
		int end = view.getEndOffset();
		for (RichFontDocument.FontRun run : document.getRuns()) {
			int from = Math.max(start, run.start);
			int to = Math.min(end, run.end);
			if (from < to) {
				try {
					fragments.add(new FontFragment(document.getText(from, to - from), run.resource));
				} catch (BadLocationException e) {
					// An offset the document rejects ends the scan, and the fragments already made
					// are kept.
					break;
				}
			}
		}
	}

	/**
	 * @return the pieces of the view's text, in order, each with its font
	 */
	public List<FontFragment> getFragments() {
		return fragments;
	}

	/**
	 * @return the fonts of the pieces at the size of the view, to measure its text
	 */
	public DeviceFont getDeviceFont() {
		return new DeviceFont(fragments, getSize2D());
	}
}
