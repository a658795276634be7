package com.solvalio.markup.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.font.metrics.FontMetrics;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.BeginTextCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.EndTextCommand;
import com.solvalio.pdf.content.commands.SetFontCommand;
import com.solvalio.pdf.content.commands.ShowTextCommand;
import com.solvalio.pdf.content.commands.scene.SceneContext;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.actions.ActionCommand;
import com.solvalio.pdfViewer.encoding.FontEncoding;
import com.solvalio.pdfViewer.encoding.MacRomanEncoding;
import com.solvalio.pdfViewer.encoding.SimpleEncoding;
import com.solvalio.pdfViewer.encoding.WinAnsiEncoding;
import com.solvalio.pdfViewer.font.PDFFont;
import com.solvalio.pdfViewer.font.StandardFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A text of a content list edited as an element: set in another font, and recoloured over a
 * region of the page.
 */
public class AbstractTextEditorTest {

	/**
	 * A font at 10 drawn with Helvetica, every code 500 wide (of 1000), in an encoding.
	 */
	private static PDFFont font(String name, FontEncoding table) {
		FontMetrics metrics = new FontMetrics();
		metrics.widths = new int[256];
		Arrays.fill(metrics.widths, 500);
		SimpleEncoding encoding = new SimpleEncoding(table, null);
		StandardFont helvetica = new StandardFont("helvetica", "Helvetica", "/no/such/Helvetica.pfb", new Font(Font.SANS_SERIF, Font.PLAIN, 1), null);
		return new PDFFont(name, helvetica.createRun(10, metrics, null, encoding), encoding, null, null);
	}

	private static String write(List<ContentCommand> commands) throws PDFException {
		ContentStream out = new ContentStream();
		for (ContentCommand command : commands) {
			command.write(out);
		}
		return new String(out.toBytes(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * BT /F1 10 Tf (text) Tj ET in a WinAnsi font, as the only element of a 100 by 100 area,
	 * drawn as it stands (text space is the area's space).
	 */
	private static TextStringEditor editor(Vector<ContentCommand> contents, String text) {
		SetFontCommand fontOp = new SetFontCommand(font("Helvetica", WinAnsiEncoding.getInstance()), "F1");
		ShowTextCommand show = new ShowTextCommand(text.toCharArray(), null);
		contents.addAll(List.of(new BeginTextCommand(), fontOp, show, new EndTextCommand()));

		SceneContext scene = new SceneContext(new Rectangle2D.Double(0, 0, 100, 100));
		fontOp.applyTo(scene);
		ContentState page = (ContentState) Proxy.newProxyInstance(ContentState.class.getClassLoader(),
				new Class<?>[] { ContentState.class }, (proxy, method, args) -> null);
		Vector<GraphicElement> elements = new Vector<GraphicElement>();
		TextStringEditor editor = new TextStringEditor(show, scene, page, contents, elements, null);
		elements.add(editor);
		return editor;
	}

	@Test
	public void anotherFontShowsTheSameTextInItsOwnCodes() throws PDFException {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		// Café: é is E9 in WinAnsi, 8E in MacRoman
		TextStringEditor editor = editor(contents, "Caf\u00e9");

		editor.applyFont(new SetFontCommand(font("Times", MacRomanEncoding.getInstance()), "F2"), new Vector<ActionCommand>());

		assertEquals("BT\n/F2 10 Tf\n(Caf\u008e) Tj\n/F1 10 Tf\nET\n", write(contents));
	}

	@Test
	public void filledTextIsRecolouredByItsFillColour() throws PDFException {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		TextStringEditor editor = editor(contents, "AVA");

		// over the whole text
		editor.colorRegion(new Rectangle2D.Double(-10, -50, 200, 200), Color.red);

		assertEquals("BT\n/F1 10 Tf\n1 0 0 rg\n[(AVA)] TJ\nET\n", write(contents));
	}

	@Test
	public void aWordInsideFilledTextIsRecolouredByItsFillColour() throws PDFException {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		TextStringEditor editor = editor(contents, "AVA");

		// over the V alone: x 5 to 10 on the page
		editor.colorRegion(new Rectangle2D.Double(6, -50, 3, 200), Color.red);

		assertEquals("BT\n/F1 10 Tf\n[(A)] TJ\n1 0 0 rg\n[(V)] TJ\n0 g\n[(A)] TJ\nET\n", write(contents));
	}

	@Test
	public void eachLeadingEmptyLineMovesTheTextDownOneLine() throws PDFException {
		Vector<ContentCommand> contents = new Vector<ContentCommand>();
		TextStringEditor editor = editor(contents, "a");

		editor.setText("\n\nabc", new Vector<ActionCommand>(), null);

		// two lines down, a line being 11.64063 at size 10
		assertEquals("BT\n/F1 10 Tf\n0 -11.64063 Td\n0 -11.64063 Td\n(abc) Tj\nET\n", write(contents));
	}
}
