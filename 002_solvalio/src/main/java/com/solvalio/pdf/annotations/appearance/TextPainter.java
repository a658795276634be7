package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.fonts.core.DeviceFont;
import com.solvalio.pdf.font.DocumentGlyphView;
import com.solvalio.pdf.font.EmbeddedFont;
import com.solvalio.pdf.fonts.core.FontFragment;
import com.solvalio.pdf.font.FontRef;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.Bidi;
import java.util.Iterator;

import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;

public class TextPainter extends AbstractTextPainter {

	public TextPainter(SimpleAttributeSet defaultAttributes) {
		super(defaultAttributes);
	}
	
	@Override
	void drawTextRun(String text, Color color, AppearanceBuilder bc, DocumentGlyphView dgv, final TextRunElement buf, float x, float y) {

		DeviceFont font = dgv.getDeviceFont();
		float size = dgv.getSize2D();

		ContentStream sb = bc.getContent();
		sb.writeOperator("rg", color.getColorComponents(null));

		int starti = buf.getStartOffset();
		int endi = buf.getEndOffset();

		int i = starti;
		int offset = i;
		int l = i + text.length();
		
		Iterator<FontFragment> iit = dgv.getFragments().iterator();
		while(iit.hasNext() && i < endi) {
			
			FontFragment fi = iit.next();
			
			int fstarti = offset;
			int fendi = fstarti + fi.getText().length();
			
			// Only the font fragment that holds the current offset is written; offsets are counted
			// over the fragments from the start of the run.
			if(i >= fstarti && i < fendi) {
				
				int nexti = Math.min(fendi, l);
				String ts = text.substring(i - starti, nexti - starti);
				// true while a text block is open, so that a failure within it still closes it
				boolean inText = false;

				try {

					String str = ts.replace("\n", "");
					if (!str.isEmpty()) {
						FontRef fs = fi.getFontSource();

						EmbeddedFont ef = ((RichFontDocument) buf.getDocument()).getFontResource(fs, bc.getFontContext().getFontManager());
						bc.addFont(ef);

						sb.append("BT\n");
						inText = true;
						
						boolean fontFound = false;
						String fontName = "";
						float fontSize = -1;
						// A font is set with Tf only if it has a name or the size is positive; the
						// first name found becomes the default font name.
						if (bc.getFontName(ef.getFontId()) != null			// if the glyph's font has a name
								&& bc.getFontName(ef.getFontId()).length() > 0) {	// and that name is not empty
							fontFound = true;
							fontName = bc.getFontName(ef.getFontId());
							if (defaultFontName == null)
								defaultFontName = fontName;
						}
						
						if (size > 0) {
							fontFound = true;
							fontSize = size;
						}
						
						if (fontFound)
							sb.append("/" + fontName + " " + fontSize + " Tf\n");

						// only a text field has comb cells (a free text's context is no TextFieldContext)
						XfaContext context = ((RichFontDocument)buf.getDocument()).getContext();
						TextFieldContext tfc = context instanceof TextFieldContext ? (TextFieldContext) context : null;
						if (tfc != null && tfc.isCombFormat()) {
							char[] chars = str.toCharArray();
							// In a comb field each character goes in its own cell: the first move
							// goes to the start cell, each later move advances one cell width.
							double combX = computeCombStart(tfc, font, chars);

							for (int ai = 0; ai < chars.length; ai++) {

								sb.moveText((float) (ai == 0 ? combX : tfc.getCombCellWidth()), ai == 0 ? y : 0f);
								writeString(sb, Character.toString(chars[ai]), fs, ef);
							}
						} else if (Bidi.requiresBidi(str.toCharArray(), 0, str.length())) {
							
							FontRenderContext fc = new FontRenderContext(null, true, true);
							TextLayout layout = new TextLayout(str, dgv, fc);

							AffineTransform at = AffineTransform.getScaleInstance(1, -1);
							at.translate(x, -y);
							
							Shape outline = layout.getOutline(at);
							if (outline instanceof GeneralPath) {
								
								GeneralPath odgp = (GeneralPath) outline;

								// a path may not stand in a text block: the block is closed around
								// the outline, which is filled in the text colour
								sb.append("ET\n");
								sb.fillPath(odgp);
								sb.append("BT\n");
							}
						} else {
							sb.moveText(x, y);
							writeString(sb, str, fs, ef);
						}

						sb.append("ET\n");
						inText = false;

						Rectangle2D bounds = font.getStringBounds(text, i - starti, nexti - starti, null);
						// x advances by the measured width so the next fragment starts after this
						// one.
						x += bounds.getWidth();

					}

					i = nexti;

				} catch (PDFException e) {
					DebugLog.log(e);
					if (inText)
						sb.append("ET\n");
					i = nexti;
				}
			}
			
			offset = fendi;
		}

	}

	private double computeCombStart(TextFieldContext tfc, DeviceFont font, char[] chars) {
		
		double startX = 0;
		// alignment 0 centers the characters in the comb, 4 aligns them to the right
		if (tfc.getAlignHorizontal() == SwingConstants.CENTER)
			startX =  tfc.getCombCellWidth() * ((tfc.getMaxLength() - chars.length)/2);
		else if (tfc.getAlignHorizontal() == SwingConstants.RIGHT)
			startX = tfc.getCombCellWidth() * (tfc.getMaxLength() - chars.length);

		double charWidth = font.getStringBounds(Character.toString(chars[0]), null).getWidth();
		// The character is centered within its cell using the width of the first character.
		double offset = (tfc.getCombCellWidth() - charWidth) / 2;
		return startX + offset;
	}

	/**
	 * Convert String to binary and write it as a PDF string.
	 * 
	 * @param sb
	 *            content stream
	 * @param str
	 *            String
	 * @param fontSource
	 *            FontRef
	 * @param ef
	 *            EmbeddedFont
	 */
	private void writeString(ContentStream sb, String str, FontRef fontSource, EmbeddedFont ef) throws PDFException {

		// The font gives the codes, two bytes a character for a two-byte (composite) font.
		byte[] b = ef.encode(str, false);

		if (b != null && b.length != 0) {
			sb.appendObject(new PDFString(b));
			sb.append(" Tj\n");
		} else
			sb.append("() Tj\n");
	}
	
	
	
	

}
