package com.solvalio.pdf.annotations.text;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.page.PageContext;
import com.solvalio.pdf.resources.fonts.FontDataSource;
import com.solvalio.pdf.font.layout.FontSpec;
import com.solvalio.pdf.font.layout.GlyphMetrics;
import com.solvalio.pdf.resources.fonts.PdfFont;
import com.solvalio.pdf.font.layout.TextRun;
import com.solvalio.pdf.content.ContentWriter;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.Bidi;
import java.util.Iterator;

import javax.swing.text.SimpleAttributeSet;

public class StyledTextPainter extends TextAppearance {
	public StyledTextPainter(SimpleAttributeSet attrSet) {
		super(attrSet);
	}

	@Override
	@SuppressWarnings("unchecked")
	void drawTextRuns(String text, Color foregroundColor, PageContext context, FontSpec fontSpec, TextView view, float x, float y) {
		GlyphMetrics gl = fontSpec.getGlyphMetrics();
		float fontSize = fontSpec.getSize2D();
		ContentWriter contents = context.getContentWriter();

		float[] tc = foregroundColor.getColorComponents(null);
		contents.writeOperator("rg", tc);

		int viewStartOffset = view.getStartOffset();
		int viewEndOffset = view.getEndOffset();
		int startOffset = viewStartOffset;
		int endOffset = startOffset + text.length();
		int offset = viewStartOffset;

		Iterator<TextRun> it = fontSpec.getTextRuns().iterator();
		TextRun run = null;
		// Runs are walked in order; startOffset is the document offset where the current run
		// begins, and the loop stops once the view's end is reached.
		while (it.hasNext() && offset < viewEndOffset) {
			run = it.next();
			int spanStartOffset = startOffset;
			int spanEndOffset = startOffset + run.getText().length();

			if (offset >= spanStartOffset && offset < spanEndOffset) {
				// The drawn span is clipped to this view's text. For example, with the view
				// starting at 10, five characters of text and a run covering 12 to 20, characters
				// 12 to 15 are drawn, which is substring(2, 5).
				int subEndOffset = Math.min(spanEndOffset, endOffset);
				String str = text.substring(offset - viewStartOffset, subEndOffset - viewStartOffset);
				// true while a text block is open, so that a failure within it still closes it
				boolean inTextBlock = false;

				try {
					// Newlines are dropped only from what is drawn; offset still advances over the
					// full span.
					str = str.replace("\n", "");

					// A non-empty string here is also what lets combOffset read chars[0].
					if (!str.isEmpty()) {
						FontDataSource source = run.getFontSource();
						PdfFont font = ((AnnotationDocument) view.getDocument()).resolveFont(source, context.getResources());
						if (font == null) {
							// The run is left undrawn, but the offsets still move past it.
							offset = subEndOffset;
							startOffset = spanEndOffset;
							continue;
						}

						context.addFont(font);

						// begin a text block
						contents.writeRaw("BT\n");
						inTextBlock = true;

						// set font and size
						boolean writeFont = false;
						String name = "";
						float size = -1f;
						if (context.getResourceName(font.getFontObject()) != null && context.getResourceName(font.getFontObject()).length() > 0) {
							name = context.getResourceName(font.getFontObject());
							if (fontName == null)
								fontName = name;
							writeFont = true;
						}

						if (fontSize > 0) {
							size = fontSize;
							writeFont = true;
						}

						if (writeFont) {
							contents.writeRaw("/" + name + " " + size + " " + "Tf" + "\n");
						}

						FormTextField combField = (FormTextField) ((AnnotationDocument) view.getDocument()).getField();

						if (combField.isCombFormat()) {
							char[] chars = str.toCharArray();
							double offsetX = combOffset(combField, gl, chars);

							for (int i = 0; i < chars.length; i++) {
								// A zero y for later cells means each move is taken from the
								// previous one, so each later character sits one cell to the
								// right.
								contents.setTextPosition(i == 0 ? offsetX : combField.getCombCellWidth(), i == 0 ? y : 0);
								showText(contents, chars[i] + "", source, font);
							}
						} else if (Bidi.requiresBidi(str.toCharArray(), 0, str.length())) {
							TextLayout layout = new TextLayout(str, fontSpec, new FontRenderContext(null, true, true));
							// The outline comes out as a path rather than text, so TextLayout's
							// bidi ordering is kept. Flipping y turns Java2D's downward y into
							// PDF's upward y, and the translate puts the origin at (x, y). A path
							// may not stand in a text block, so the block is closed around it.
							AffineTransform transform = AffineTransform.getScaleInstance(1, -1);
							transform.translate(x, -y);
							contents.writeRaw("ET\n");
							contents.writePath(layout.getOutline(transform));
							contents.writeRaw("BT\n");

						} else {
							contents.setTextPosition(x, y);

							showText(contents, str, source, font);
						}

						// close the text block
						contents.writeRaw("ET\n");
						inTextBlock = false;

						// get the offset that the next text run
						// should begin at
						Rectangle2D stringBounds = gl.getStringBounds(text, offset - viewStartOffset, subEndOffset - viewStartOffset, null);
						x += stringBounds.getWidth();
					}

					offset = subEndOffset;
				} catch (PDFException e) {
					DebugLog.logException(e);
					// The run is left as far as it was drawn, and the runs after it are still drawn.
					if (inTextBlock)
						contents.writeRaw("ET\n");
					offset = subEndOffset;
				}
			}
			startOffset = spanEndOffset;
		}
	}

	private double combOffset(FormTextField combField, GlyphMetrics gl, char[] chars) {
		double offset = 0;
		if (combField.getAlignHorizontal() == 1) {
			// Alignment 1 centers and 2 right-aligns by skipping empty cells. For example,
			// maxLength 10 with 4 characters centered skips (10-4)/2 = 3 cells.
			offset = combField.getCombCellWidth() * ((combField.getMaxLength() - chars.length) / 2);
		} else if (combField.getAlignHorizontal() == 2) {
			offset = combField.getCombCellWidth() * (combField.getMaxLength() - chars.length);
		}
		// center text within cell
		offset += (combField.getCombCellWidth() - gl.getStringBounds(chars[0] + "", null).getWidth()) / 2;
		return offset;
	}

	private void showText(ContentWriter contents, String str, FontDataSource source, PdfFont font) throws PDFException {
		// The font gives the codes, two bytes a character for a two-byte (composite) font.
		byte[] buff = font.encodeText(str, false);

		if (buff != null && buff.length != 0) {
			contents.writeString(PDFString.encode(buff, true, false));
			contents.writeRaw(" Tj\n");
		} else {
			contents.writeRaw("() Tj\n");
		}
	}
}
