/*
 * Represents shown text as a TJ-style array whatever the operator. getShownArray gives the TJ
 * array itself, or for the subclasses a one-string array built from their chars. layout,
 * getLayout, canRender and expand all work on that array with a TextState's font and spacing.
 * expand replaces the text with the state changes its operator makes (from collectOperators) plus
 * a TJ that moves as far as the text did. copy, setChars and showAs swap in other text, and write
 * emits the array and TJ while the subclasses write their own operators.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.content.commands.scene.TextState;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.text.GlyphLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Text shown in a text object. This class shows an array of strings and position adjustments
 * (TJ); its subclasses show one string with the other text-showing operators.
 */
public class TextFieldContext extends DrawingCommand {
	private PdfArray textArray;

	public TextFieldContext(PdfArray textArray, List<VisibilityGroup> optionalContent) {
		super(optionalContent);
		this.textArray = textArray;
	}

	protected TextFieldContext(List<VisibilityGroup> optionalContent) {
		super(optionalContent);
	}

	/**
	 * The strings and adjustments shown (TJ), or null for the subclasses that show one string.
	 */
	public PdfArray getTextArray() {
		return textArray;
	}

	/**
	 * The glyphs shown, as the strings and numbers of a TJ array.
	 */
	protected PdfArray getShownArray() {
		return textArray;
	}

	/**
	 * A TJ array of one string holding the bytes of the chars.
	 */
	protected static PdfArray toArray(char[] chars) {
		byte[] bytes = new byte[chars.length];
		// Each char is narrowed to its low eight bits, so a char above 255 loses its high byte:
		// 0x141 becomes 0x41.
		for (int i = 0; i < chars.length; i++)
			bytes[i] = (byte) chars[i];

		PdfArray array = new PdfArray();
		array.add(new PDFString(bytes));
		return array;
	}

	/**
	 * Shows the chars (one per byte) in place of the text shown so far.
	 */
	public void setChars(char[] chars) {
		textArray = toArray(chars);
	}

	/**
	 * Shows what the other text (a copy of this one) shows.
	 */
	public void showAs(TextFieldContext other) {
		// Shares the other command's array rather than copying it.
		textArray = other.textArray;
	}

	public TextFieldContext copy() {
		return new TextFieldContext((PdfArray) textArray.copy(), optionalContent);
	}

	/**
	 * Where the glyphs stand in the text state the text is shown in, in text space.
	 */
	public GlyphLayout layout(TextState state) {
		return GlyphLayout.create(getShownArray(), state.font, state.charSpacing, state.wordSpacing, 1);
	}

	/**
	 * As layout, in glyph space (text space divided by the font size).
	 */
	public GlyphLayout getLayout(TextState state) {
		double size = state.font != null ? state.font.getSize() : 0;
		// Scales glyph positions by one over the font size, giving 0.5 for size 2. With no font,
		// or a size of zero, the factor is 0 instead of a division by zero.
		return GlyphLayout.create(getShownArray(), state.font, state.charSpacing, state.wordSpacing, size == 0 ? 0 : 1 / size);
	}

	/**
	 * Whether the font has a glyph for every code the text shows (one code a byte, as the layout
	 * reads them).
	 */
	public boolean canRender(FontBase font) {
		PdfArray shown = getShownArray();
		for (int i = 0; i < shown.size(); i++) {
			if (shown.getEntry(i) instanceof PDFString) {
				// Numbers in the array only adjust positions, so only strings are checked. The
				// first missing code returns false, and an array with no strings gives true.
				for (char code : ((PDFString) shown.getEntry(i)).getChars()) {
					if (!font.containsChar(code))
						return false;
				}
			}
		}
		return true;
	}

	/**
	 * Adds the commands that stand for what this operator does to the text state besides showing
	 * the text: none for Tj and TJ; the subclasses that move to the next line add it.
	 */
	public void collectOperators(List<ContentCommand> ops) {
	}

	/**
	 * The commands that do what this operator does, the text left unshown: its other changes of
	 * the text state, then a TJ of one number that moves the text matrix as the text did, so that
	 * the text after it keeps its place.
	 */
	public List<ContentCommand> expand(TextState state) {
		List<ContentCommand> ops = new ArrayList<ContentCommand>();
		collectOperators(ops);

		// The advance comes from layout, with factor 1, and not from getLayout with its factor of
		// one over the size.
		double advance = layout(state).getAdvanceNumber();
		// Zero-width text adds no TJ, so a ' whose text has no advance expands to T* alone.
		if (advance != 0) {
			PdfArray move = new PdfArray();
			move.add(new PdfNumber(advance));
			ops.add(new TextFieldContext(move, optionalContent));
		}
		return ops;
	}

	@Override
	public void write(ContentStream out) {
		out.appendObject(textArray);
		out.appendOperator("TJ");
	}
}
