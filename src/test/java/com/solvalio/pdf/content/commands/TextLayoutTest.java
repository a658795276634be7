/*
 * Checks the editor's text operations on a known Helvetica setup at size 10, with hand-set widths.
 * ShowTextCommand and ShowTextAdjustedCommand are expanded and written back as operators. For a TJ
 * array, the checks cover glyph bounds, the index range met by an area, splitting into runs, and a
 * subset clipped to an area. The totals are checked in thousandths of the size.
 */
package com.solvalio.pdf.content.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.solvalio.font.metrics.FontMetrics;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.scene.TextState;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdfViewer.encoding.SimpleEncoding;
import com.solvalio.pdfViewer.encoding.WinAnsiEncoding;
import com.solvalio.pdfViewer.font.PDFFont;
import com.solvalio.pdfViewer.font.StandardFont;
import com.solvalio.pdfViewer.text.GlyphLayout;

import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The editor's text operations on a shown text: its glyphs' places, the text taken out with only
 * its advance kept, split into runs, and clipped to an area.
 */
public class TextLayoutTest {

	/**
	 * Helvetica at 10 with A and V 667 wide and the space 278 (of 1000).
	 */
	private static TextState state() {
		FontMetrics metrics = new FontMetrics();
		// Widths are indexed by character code; every code not set here stays 0.
		metrics.widths = new int[256];
		metrics.widths['A'] = 667;
		metrics.widths['V'] = 667;
		metrics.widths[' '] = 278;
		SimpleEncoding encoding = new SimpleEncoding(WinAnsiEncoding.getInstance(), null);
		StandardFont helvetica = new StandardFont("helvetica", "Helvetica", "/no/such/Helvetica.pfb", new Font(Font.SANS_SERIF, Font.PLAIN, 1), null);

		TextState state = new TextState();
		state.font = new PDFFont("Helvetica", helvetica.createRun(10, metrics, null, encoding), encoding, null, null);
		return state;
	}

	/**
	 * Writes every command into one content stream and reads its bytes back one character per
	 * byte.
	 */
	private static String write(List<ContentCommand> commands) throws PDFException {
		ContentStream out = new ContentStream();
		for (ContentCommand command : commands) {
			command.write(out);
		}
		return new String(out.toBytes(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * [(AV) -500 ( A)] TJ
	 */
	private static TextFieldContext array() {
		PdfArray array = new PdfArray();
		array.add(new PDFString("AV".getBytes(StandardCharsets.ISO_8859_1)));
		array.add(new PdfNumber(-500));
		array.add(new PDFString(" A".getBytes(StandardCharsets.ISO_8859_1)));
		return new TextFieldContext(array, null);
	}

	@Test
	public void textTakenOutLeavesItsStateChangesAndItsAdvance() throws PDFException {
		TextState state = state();
		// as SceneBase leaves it after reading 2 1 (A V) "
		state.wordSpacing = 2;
		state.charSpacing = 1;
		// The two numbers are the word and character spacing of the " operator, matching the state
		// set just above.
		ShowTextAdjustedCommand show = new ShowTextAdjustedCommand("A V".toCharArray(), null, 2, 1);

		// A 6.67 + 1, the space 2.78 + 1 + 2, V 6.67 + 1: 21.12 at size 10 is 2112 thousandths
		assertEquals("2 Tw\n1 Tc\nT*\n[-2112] TJ\n", write(show.expand(state)));
		// Tj and TJ change nothing else
		assertEquals("[-767] TJ\n", write(new ShowTextCommand("A".toCharArray(), null).expand(state)));
	}

	@Test
	public void runsShownOneAfterTheOtherStandWhereTheWholeDid() {
		GlyphLayout layout = array().layout(state());
		// The four glyphs are A, V, the space and A; the -500 is not a glyph.
		assertEquals(4, layout.length());
		// A 6.67, V 6.67, moved 5 right, the space 2.78, A 6.67
		assertEquals(new Rectangle2D.Double(0, layout.getBounds().getY(), 27.79, layout.getBounds().getHeight()), layout.getBounds());

		// the glyphs meeting x 7..8 (V only), as colorRegion asks
		int[] range = layout.getIndexRange(new Rectangle2D.Double(7, 0, 1, 1));
		// The result starts at V's index 1 and ends before the space at 2.
		assertArrayEquals(new int[] { 1, 2 }, range);

		GlyphLayout left = layout.range(0, 1);
		GlyphLayout middle = layout.range(1, 1);
		GlyphLayout right = layout.range(2, 2);
		// Splitting must keep the total advance, so runs shown one after the other end where the
		// whole did.
		assertEquals(layout.getAdvanceNumber(), left.getAdvanceNumber() + middle.getAdvanceNumber() + right.getAdvanceNumber(), 1e-9);
		// Spaces are stripped from the printed array so the check does not depend on how it is
		// formatted.
		assertEquals("[(V)]", middle.toArray().toString().replace(" ", ""));
		// the number between V and the space goes with the run that follows it
		assertEquals(-500, ((PdfNumber) right.toArray().getEntry(0)).doubleValue(), 1e-9);
	}

	@Test
	public void clippedTextKeepsTheGlyphsLeftWhereTheyStood() {
		GlyphLayout layout = array().layout(state());
		// Only glyphs meeting the area stay; the removed glyphs still count toward the advance.
		GlyphLayout kept = layout.subset(new Rectangle2D.Double(7, 0, 1, 1));

		PdfArray shown = kept.toArray();
		// the A before V becomes a move of its width; the rest, a move to the old end
		assertEquals(3, shown.size());
		assertEquals(-667, ((PdfNumber) shown.getEntry(0)).doubleValue(), 1e-9);
		assertEquals("V", new String(((PDFString) shown.getEntry(1)).getChars()));
		// After V, the kerning of -500, the space of 278 and the A of 667 merge into one move.
		assertEquals(-500 - 278 - 667, ((PdfNumber) shown.getEntry(2)).doubleValue(), 1e-9);
		// The advance is unchanged, so text after this still starts in the same place.
		assertEquals(layout.getAdvanceNumber(), kept.getAdvanceNumber(), 1e-9);
	}
}
