/*
 * Tokenises a decoded content stream with PdfObjectParser, gathering operands until an operator
 * keyword arrives. It then updates a TextState, which q and Q save and restore, and the text and
 * line matrices tm and tlm. Each shown string becomes a TextRun appended to the shared runs list.
 * Do recurses into forms with a copied state and fresh matrices, and inline image data is skipped
 * so that it is not taken for operators. Errors on single operators are logged and passed over.
 */
package com.solvalio.pdf.selection;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.ByteArrayPdfStream;
import com.solvalio.pdf.content.PdfObjectParser;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfEof;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.font.FontDescriptor;
import com.solvalio.pdfViewer.font.FontFactory;
import com.solvalio.pdf.text.GlyphRun;
import com.solvalio.pdfViewer.font.GlyphCodes;
import com.solvalio.pdfViewer.font.PDFFont;
import com.solvalio.pdfViewer.font.StdFontMetrics;
import com.solvalio.util.DebugLog;

import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

/**
 * Reads the text that a content stream shows into TextRuns, one run for each string shown, placed
 * by the text and graphics state of the stream. Forms drawn with Do are read with their own
 * resources. A run's transform takes its text space, in units of its font size, to the space of
 * the transform the collection starts from (for a page, its page space).
 */
public class TextRunCollector {
	/**
	 * Forms nested deeper than this are not read, so a form that draws itself ends.
	 */
	private static final int MAX_FORM_DEPTH = 16;

	/**
	 * The number of operands of the operators read; operands before them are left over from
	 * operators that were not read, and are dropped.
	 */
	private static final HashMap<String, Integer> operandCounts = new HashMap<String, Integer>();

	static {
		// Paired by index with counts: cm and Tm take 6 operands, the quote operator takes 3, Tf,
		// Td and TD take 2, and the rest take 1.
		String[] ops = { "cm", "Tf", "Tc", "Tw", "Tz", "TL", "Ts", "Tr", "Td", "TD", "Tm", "Tj", "'", "\"", "TJ", "Do" };
		int[] counts = { 6, 2, 1, 1, 1, 1, 1, 1, 2, 2, 6, 1, 1, 3, 1, 1 };
		for (int i = 0; i < ops.length; i++)
			operandCounts.put(ops[i], Integer.valueOf(counts[i]));
	}

	private FontFactory fontFactory;
	/**
	 * Filled by show through every nested process call; it is replaced at the start of each
	 * collect.
	 */
	private Vector runs;

	public TextRunCollector(FontFactory fontFactory) {
		this.fontFactory = fontFactory;
	}

	/**
	 * Collect the runs of a content stream.
	 * 
	 * @param content
	 *            the decoded content
	 * @param resources
	 *            the resources the content names its fonts and forms in (may be null)
	 * @param transform
	 *            the transform the content's user space is placed with
	 * @return the runs, in the order the content shows them
	 */
	public Vector collect(byte[] content, PdfDictionary resources, AffineTransform transform) throws PDFException {
		runs = new Vector();
		TextState state = new TextState();
		// A copy, so cm in the content cannot change the caller's transform.
		state.ctm = new AffineTransform(transform);
		process(content, resources, state, 0);
		return runs;
	}

	/**
	 * The part of the graphics state that places text.
	 */
	private static class TextState implements Cloneable {
		AffineTransform ctm;
		FontBase font;
		double fontSize;
		double charSpacing;
		double wordSpacing;
		double horizontalScale = 1;
		double leading;
		double rise;
		int renderMode;

		/**
		 * clone copies the fields; ctm is copied apart because cm changes it in place, while the
		 * font is shared.
		 */
		TextState copy() {
			try {
				TextState s = (TextState) clone();
				s.ctm = new AffineTransform(ctm);
				return s;
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private void process(byte[] content, PdfDictionary resources, TextState state, int depth) throws PDFException {
		// The save stack belongs to one process call, so a form's Q can never pop the state of the
		// content that drew it. tm and tlm are not saved by q.
		Stack<TextState> saved = new Stack<TextState>();
		AffineTransform tm = new AffineTransform();
		AffineTransform tlm = new AffineTransform();

		ByteArrayPdfStream in = new ByteArrayPdfStream(content);
		// The same parser buffer is used for every token of this stream, including those
		// skipInlineImage reads.
		LinkedList buffer = new LinkedList();
		Vector<PdfObject> operands = new Vector<PdfObject>();

		while (true) {
			PdfObject token;
			try {
				token = PdfObjectParser.parseDirect(in, buffer);
			} catch (PDFException e) {
				// A content stream that cannot be read further gives the text read up to there.
				DebugLog.log(e);
				return;
			}
			if (token == null || token instanceof PdfEof)
				return;
			if (!(token instanceof PdfKeyword)) {
				operands.add(token);
				continue;
			}

			String op = ((PdfKeyword) token).getKeyword();
			Integer count = operandCounts.get(op);
			// Surplus operands are dropped from the front. For "/F1 5 /F2 12 Tf" only /F2 12
			// remain. Operators not in the table keep all their operands.
			while (count != null && operands.size() > count.intValue())
				operands.remove(0);
			try {
				if (op.equals("q")) {
					saved.push(state.copy());
				} else if (op.equals("Q")) {
					// An unbalanced Q leaves the state as it is.
					if (!saved.isEmpty())
						state = saved.pop();
				} else if (op.equals("cm")) {
					// Concatenation applies the new matrix before the existing CTM, as cm
					// requires.
					state.ctm.concatenate(toMatrix(operands, 0));
				} else if (op.equals("BT")) {
					// BT resets both text matrices; the TextState is left as it is.
					tm = new AffineTransform();
					tlm = new AffineTransform();
				} else if (op.equals("Tf")) {
					state.font = findFont(resources, operands.get(0));
					state.fontSize = number(operands.get(1));
				} else if (op.equals("Tc")) {
					state.charSpacing = number(operands.get(0));
				} else if (op.equals("Tw")) {
					state.wordSpacing = number(operands.get(0));
				} else if (op.equals("Tz")) {
					// Tz is a percentage, so 100 gives a horizontal scale of 1.
					state.horizontalScale = number(operands.get(0)) / 100;
				} else if (op.equals("TL")) {
					state.leading = number(operands.get(0));
				} else if (op.equals("Ts")) {
					state.rise = number(operands.get(0));
				} else if (op.equals("Tr")) {
					state.renderMode = (int) number(operands.get(0));
				} else if (op.equals("Td") || op.equals("TD")) {
					double tx = number(operands.get(0));
					double ty = number(operands.get(1));
					if (op.equals("TD"))
						state.leading = -ty;
					tlm.translate(tx, ty);
					// tm becomes a copy because show moves tm along the line while tlm keeps the
					// line start for the next line move.
					tm = new AffineTransform(tlm);
				} else if (op.equals("Tm")) {
					tlm = toMatrix(operands, 0);
					tm = new AffineTransform(tlm);
				} else if (op.equals("T*")) {
					tlm.translate(0, -state.leading);
					tm = new AffineTransform(tlm);
				} else if (op.equals("Tj")) {
					show(operands.get(0), state, tm);
				} else if (op.equals("'")) {
					tlm.translate(0, -state.leading);
					tm = new AffineTransform(tlm);
					show(operands.get(0), state, tm);
				} else if (op.equals("\"")) {
					state.wordSpacing = number(operands.get(0));
					state.charSpacing = number(operands.get(1));
					tlm.translate(0, -state.leading);
					tm = new AffineTransform(tlm);
					show(operands.get(2), state, tm);
				} else if (op.equals("TJ")) {
					// Text-space units are unscaled here; the run transform applies the font size
					// later.
					PdfArray array = (PdfArray) operands.get(0);
					for (int i = 0; i < array.size(); i++) {
						PdfObject item = array.get(i);
						if (item instanceof PdfNumber) {
							// Thousandths of text space, taken away from the position.
							double tx = -((PdfNumber) item).doubleValue() / 1000 * state.fontSize * state.horizontalScale;
							tm.translate(tx, 0);
						} else {
							show(item, state, tm);
						}
					}
				} else if (op.equals("Do")) {
					// A form is entered only at this depth; the limit check is in drawForm.
					drawForm(resources, operands.get(0), state, depth);
				} else if (op.equals("BI")) {
					skipInlineImage(in, buffer);
				}
			} catch (PDFException e) {
				DebugLog.log(e);
			} catch (RuntimeException e) {
				// An operator with missing or wrong operands is passed over.
				DebugLog.log(e);
			}
			// Cleared after every operator, known or not, so each operator sees only the operands
			// that follow the previous one.
			operands.clear();
		}
	}

	/**
	 * Place one shown string as a run and move the text matrix past it.
	 */
	private void show(PdfObject string, TextState state, AffineTransform tm) {
		// Text shown before any font is set, or with a font that was not found, makes no run and
		// does not move tm.
		if (!(string instanceof PDFString) || state.font == null)
			return;

		FontBase font = state.font;
		byte[] bytes = ((PDFString) string).getBytes();
		GlyphCodes codes = font.decodeCodes(bytes);
		// The advances of the glyphs at the font's size (1), without any spacing.
		GlyphRun glyphs = font.getGlyphBounds(PDFString.bytesToChars(bytes), null);
		// Measured advances are used only when they match the decoded codes one to one; otherwise
		// each code's width is looked up.
		boolean measured = glyphs != null && glyphs.getCharCount() == codes.size();
		double size = state.fontSize;

		StringBuffer text = new StringBuffer();
		Vector positions = new Vector();
		// x runs in units of the font size; advance in unscaled text space.
		double x = 0;
		double advance = 0;
		for (int i = 0; i < codes.size(); i++) {
			// Widths are per unit font size, because findFont makes fonts at size 1.
			double w0 = measured ? glyphs.getGlyphAdvance(i) : font.getCharWidth((char) codes.getCode(i));
			double spacing = state.charSpacing;
			if (codes.isWordSpace(i))
				spacing += state.wordSpacing;

			String glyphText = codes.getText(i);
			if (glyphText != null) {
				// The chars of one glyph (a ligature) share its width.
				for (int k = 0; k < glyphText.length(); k++) {
					// With x at 2 and width 0.6, the ligature "fi" places f at 2.0 and i at 2.3.
					positions.add(Double.valueOf(x + w0 * k / glyphText.length()));
					text.append(glyphText.charAt(k));
				}
			}

			// x and advance track the same distance in different units. With w0 0.5, size 10 and
			// char spacing 1, x grows by 0.6 font-size units and advance by 6 text-space units.
			x += w0 + (size != 0 ? spacing / size : 0);
			advance += w0 * size + spacing;
		}

		// Strings with no mapped text, or shown at size or horizontal scale zero, make no run, but
		// tm still advances.
		if (text.length() > 0 && size != 0 && state.horizontalScale != 0) {
			double ascent;
			double descent;
			FontDescriptor descriptor = font instanceof PDFFont ? ((PDFFont) font).getDescriptor() : null;
			StdFontMetrics std = FontFactory.getStandardMetrics(font.getName());
			// The metrics the document gives, else those of a standard font, else those of the
			// font that shows it.
			if (descriptor != null && descriptor.getAscent() - descriptor.getDescent() > 0) {
				ascent = descriptor.getAscent() / 1000.0;
				descent = Math.abs(descriptor.getDescent()) / 1000.0;
			} else if (std != null) {
				ascent = std.getAscent() / 1000.0;
				descent = Math.abs(std.getDescent()) / 1000.0;
			} else {
				ascent = font.getAscent();
				descent = Math.abs(font.getDescent());
			}
			if (ascent + descent <= 0) {
				// A font without line metrics is given the usual proportions of a text face.
				ascent = 0.75;
				descent = 0.25;
			}
			// The width is looked up by the font's own code for the space, ' ' if it has none.
			byte[] space = font.encodeString(" ", true);
			GlyphCodes spaceCodes = space != null ? font.decodeCodes(space) : null;
			double spaceWidth = font.getCharWidth(spaceCodes != null && spaceCodes.size() == 1 ? (char) spaceCodes.getCode(0) : ' ');
			if (spaceWidth <= 0)
				spaceWidth = 0.25;

			// x is passed as the run's width in font-size units, and positions gives each char's
			// start.
			TextRun run = new TextRun(text.toString(), x, positions, ascent, descent, spaceWidth);
			AffineTransform at = new AffineTransform(state.ctm);
			at.concatenate(tm);
			at.translate(0, state.rise);
			// The scale turns font-size units into text space: size times the horizontal scale
			// across, size alone up and down, after the rise shift.
			at.scale(size * state.horizontalScale, size);
			run.setTransform(at);
			// Modes 3 (neither fill nor stroke) and 7 (only add to the clip) paint no glyphs.
			run.setVisible(state.renderMode != 3 && state.renderMode != 7);
			runs.add(run);
		}

		// Horizontal scale applies to the whole advance, spacing included.
		tm.translate(advance * state.horizontalScale, 0);
	}

	private FontBase findFont(PdfDictionary resources, PdfObject name) throws PDFException {
		// A missing entry gives a null font, so later shows are passed over until a Tf finds one.
		PdfDictionary fontDict = (PdfDictionary) lookupResource(resources, "Font", name);
		if (fontDict == null)
			return null;
		// Fonts are made at size 1: widths and line metrics come in units of the font size.
		return fontFactory.createFont(fontDict, 1f);
	}

	private void drawForm(PdfDictionary resources, PdfObject name, TextState state, int depth) throws PDFException {
		PdfObject xobject = lookupResource(resources, "XObject", name);
		// Names that are not streams, and nesting deeper than MAX_FORM_DEPTH, are passed over
		// without an error.
		if (!(xobject instanceof PDFStream) || depth >= MAX_FORM_DEPTH)
			return;
		PDFStream form = (PDFStream) xobject;
		PdfObject subtype = form.get("Subtype");
		if (subtype == null || !subtype.isName("Form"))
			return;

		// A copy, so font, spacing or cm changes inside the form do not carry back to the content
		// that drew it.
		TextState formState = state.copy();
		PdfObject matrix = form.get("Matrix");
		if (matrix instanceof PdfArray && ((PdfArray) matrix).size() >= 6) {
			Vector<PdfObject> values = new Vector<PdfObject>();
			for (int i = 0; i < 6; i++)
				values.add(((PdfArray) matrix).get(i));
			// Only the first six entries are used; a Matrix with fewer is ignored.
			formState.ctm.concatenate(toMatrix(values, 0));
		}
		PdfObject formResources = form.get("Resources");
		// A form without resources of its own uses those of the content that draws it.
		PdfDictionary res = formResources instanceof PdfDictionary ? (PdfDictionary) formResources : resources;
		// process starts the form with fresh text matrices and its own save stack.
		process(form.getDecodedData(), res, formState, depth + 1);
	}

	private static PdfObject lookupResource(PdfDictionary resources, String category, PdfObject name) throws PDFException {
		// Both a missing resource dictionary and a name operand of the wrong type give null.
		if (resources == null || !(name instanceof PdfName))
			return null;
		PdfObject dict = resources.get(category);
		if (!(dict instanceof PdfDictionary))
			return null;
		return ((PdfDictionary) dict).get(((PdfName) name).getName());
	}

	/**
	 * Pass over an inline image: its parameters up to ID, then its data up to EI.
	 */
	private static void skipInlineImage(ByteArrayPdfStream in, LinkedList buffer) throws PDFException {
		while (true) {
			PdfObject token = PdfObjectParser.parseDirect(in, buffer);
			if (token == null || token instanceof PdfEof)
				return;
			if (token.isKeyword("ID"))
				break;
		}
		// The data ends at EI standing between white space and white space or the end.
		int prev2 = ' ', prev1 = in.read();
		while (prev1 != -1) {
			int c = in.read();
			// EI ends the data only with white space before it and white space or end of data
			// after it. In "…\nEI Q" the scan stops just after I, and parsing resumes at " Q".
			if (prev1 == 'E' && c == 'I' && isWhite(prev2)) {
				int next = in.peek();
				if (next == -1 || isWhite(next))
					return;
			}
			prev2 = prev1;
			prev1 = c;
		}
	}

	private static boolean isWhite(int c) {
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
	}

	private static double number(PdfObject obj) throws PDFException {
		return obj.doubleValue();
	}

	/**
	 * Six consecutive operands give a, b, c, d, e, f in the order AffineTransform's constructor
	 * takes them.
	 */
	private static AffineTransform toMatrix(Vector<PdfObject> operands, int offset) throws PDFException {
		return new AffineTransform(number(operands.get(offset)), number(operands.get(offset + 1)),
				number(operands.get(offset + 2)), number(operands.get(offset + 3)),
				number(operands.get(offset + 4)), number(operands.get(offset + 5)));
	}
}
