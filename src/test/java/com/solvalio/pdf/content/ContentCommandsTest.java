package com.solvalio.pdf.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.AlphaCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.DrawingCommand;
import com.solvalio.pdf.content.commands.ExtGStateCommand;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.ImageElement;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.dialogs.CountingPushbackInputStream;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfEof;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.PageResources;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * A content stream read into content commands (ContentOperatorRecorder), changed, and written
 * back (ContentCommand.write into a ContentStream).
 */
public class ContentCommandsTest {

	private static Vector<ContentCommand> read(String content, PdfDictionary resources) throws PDFException {
		PageResources pageResources = new PageResources(null, resources);
		DocumentContext context = new DocumentContext(null, new LayerManager(), null);
		ContentOperatorRecorder recorder = new ContentOperatorRecorder(pageResources, context, resources);
		recorder.processContent(new CountingPushbackInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1))));
		return recorder.getOperations();
	}

	private static byte[] write(List<ContentCommand> commands) throws PDFException {
		ContentStream out = new ContentStream();
		for (ContentCommand command : commands) {
			command.write(out);
		}
		return out.toBytes();
	}

	/** The tokens of a content stream (operands and operators) as text, in order. */
	private static List<String> tokens(byte[] content) throws PDFException {
		List<String> tokens = new ArrayList<String>();
		CountingPushbackInputStream in = new CountingPushbackInputStream(new ByteArrayInputStream(content));
		PdfObject token = PdfObjectParser.readToken(in, null);
		while (!(token instanceof PdfEof)) {
			tokens.add(token instanceof PdfName ? "/" + token.getStringValue() : token.toString());
			token = PdfObjectParser.readToken(in, null);
		}
		return tokens;
	}

	private static final String PAGE = "q\n1 0 0 1 10 20 cm\n0.5 g\n1 0 0 RG\n2 w\n1 J\n2 j\n[3 1] 0 d\n"
			+ "0 0 m\n100 0 l\n100 50 l\n50 80 25 90 0 50 c\nh\nB\nQ\n"
			+ "0 0 m\n10 0 l\n10 10 l\nW*\nn\n"
			+ "/Tx BMC\nBT\n/F1 12 Tf\n2 Tc\n1 Tw\n50 Tz\n14 TL\n1 Tr\n3 Ts\n10 10 Td\n(Hi \\(x\\)) Tj\n0 -14 TD\nT*\n"
			+ "[(A) -120 (B)] TJ\n(next) '\n1 2 (both) \"\n1 0 0 1 5 5 Tm\nET\nEMC\n";

	@Test
	public void writtenBackGivesTheSameOperators() throws PDFException {
		byte[] original = PAGE.getBytes(StandardCharsets.ISO_8859_1);
		Vector<ContentCommand> commands = read(PAGE, new PdfDictionary());

		assertEquals(tokens(original), tokens(write(commands)));
	}

	@Test
	public void removedCommandIsGoneFromTheWrittenStream() throws PDFException {
		Vector<ContentCommand> commands = read("q 0 0 m 10 0 l 10 10 l h f Q 2 w 5 5 m 6 6 l S", new PdfDictionary());
		int filled = -1;
		for (int i = 0; i < commands.size(); i++) {
			if (commands.get(i) instanceof PathCommand && "f".equals(((PathCommand) commands.get(i)).getOperator())) {
				filled = i;
			}
		}
		assertTrue(filled >= 0);
		commands.remove(filled);

		List<String> written = tokens(write(commands));
		assertFalse(written.contains("f"));
		assertEquals(List.of("q", "Q", "2", "w", "5", "5", "m", "6", "6", "l", "S"), written);
	}

	@Test
	public void movedCommandIsWrittenAtItsNewPlace() throws PDFException {
		Vector<ContentCommand> commands = read("1 w 0 0 m 1 1 l S 3 w", new PdfDictionary());
		ContentCommand last = commands.remove(commands.size() - 1);
		commands.add(0, last);

		assertEquals(List.of("3", "w", "1", "w", "0", "0", "m", "1", "1", "l", "S"), tokens(write(commands)));
	}

	@Test
	public void inlineImageKeepsItsDictionaryAndData() throws PDFException {
		// 2x2 gray, 8 bits: 4 data bytes, one of them the bytes "EI"
		String content = "q 2 0 0 2 0 0 cm BI /W 2 /H 2 /CS /G /BPC 8 ID\nEI\u0000\u00ff\nEI Q";
		Vector<ContentCommand> commands = read(content, new PdfDictionary());

		ImageElement image = (ImageElement) commands.get(2);
		assertTrue(image.isInline());
		byte[] written = write(commands);
		String text = new String(written, StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("ID\nEI\u0000\u00ff\nEI"), text);

		// read again, the image is the same
		ImageElement again = (ImageElement) read(text, new PdfDictionary()).get(2);
		assertEquals(4, again.getImage().getDict().getRawData().length);
		assertEquals(2, again.getImage().getDict().get("Width").intValue());
	}

	@Test
	public void extGStateIsWrittenByNameWithItsEntriesKept() throws PDFException {
		PdfDictionary gs = new PdfDictionary();
		gs.put("LW", new PdfNumber(3));
		gs.put("ca", new PdfNumber(0.5));
		PdfDictionary states = new PdfDictionary();
		states.put("GS1", gs);
		PdfDictionary resources = new PdfDictionary();
		resources.put("ExtGState", states);

		Vector<ContentCommand> commands = read("/GS1 gs 0 0 m 1 1 l S", resources);

		ExtGStateCommand command = (ExtGStateCommand) commands.get(0);
		assertEquals(2, command.getParameters().size());
		assertTrue(command.getParameters().get(0) instanceof LineWidthCommand);
		assertEquals(0.5f, ((AlphaCommand) command.getParameters().get(1)).getAlpha());
		assertEquals(List.of("/GS1", "gs", "0", "0", "m", "1", "1", "l", "S"), tokens(write(commands)));
	}

	@Test
	public void missingExtGStateFailsAndUnknownOperatorIsSkipped() throws PDFException {
		assertThrows(PDFException.class, () -> read("/Nope gs", new PdfDictionary()));

		// the unknown operator goes with its operands; what follows is read as usual
		assertEquals(List.of("2", "w"), tokens(write(read("1 2 3 xyz 2 w", new PdfDictionary()))));
	}

	@Test
	public void drawnCommandsKeepTheirOptionalContent() throws PDFException {
		PdfDictionary ocg = new PdfDictionary();
		ocg.put("Type", new PdfName("OCG"));
		ocg.put("Name", new com.solvalio.pdf.objects.PDFString("Layer"));
		PdfDictionary properties = new PdfDictionary();
		properties.put("L1", ocg);
		PdfDictionary resources = new PdfDictionary();
		resources.put("Properties", properties);

		Vector<ContentCommand> commands = read("/OC /L1 BDC 0 0 m 1 1 l S EMC 0 0 m 2 2 l S", resources);

		assertEquals(1, ((DrawingCommand) commands.get(1)).getOptionalContent().size());
		assertEquals(0, ((DrawingCommand) commands.get(3)).getOptionalContent().size());
		assertEquals(List.of("/OC", "/L1", "BDC", "0", "0", "m", "1", "1", "l", "S", "EMC", "0", "0", "m", "2", "2", "l", "S"),
				tokens(write(commands)));
	}

	@Test
	public void fontsAndXObjectsAreWrittenByTheirResourceNames() throws PDFException {
		PdfDictionary font = new PdfDictionary();
		font.put("Type", new PdfName("Font"));
		font.put("Subtype", new PdfName("Type1"));
		font.put("BaseFont", new PdfName("Helvetica"));
		PdfDictionary fonts = new PdfDictionary();
		fonts.put("F1", font);

		PDFStream form = new PDFStream();
		form.put("Subtype", new PdfName("Form"));
		PdfArray bbox = new PdfArray();
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfNumber(10));
		bbox.add(new PdfNumber(10));
		form.put("BBox", bbox);
		form.setData("0 0 m 10 10 l S".getBytes(StandardCharsets.ISO_8859_1));
		PDFStream image = new PDFStream();
		image.put("Subtype", new PdfName("Image"));
		image.put("Width", new PdfNumber(1));
		image.put("Height", new PdfNumber(1));
		image.put("ColorSpace", new PdfName("DeviceGray"));
		image.put("BitsPerComponent", new PdfNumber(8));
		image.setData(new byte[] { 0 });
		PdfDictionary xobjects = new PdfDictionary();
		xobjects.put("Fm1", form);
		xobjects.put("Im1", image);

		PdfDictionary resources = new PdfDictionary();
		resources.put("Font", fonts);
		resources.put("XObject", xobjects);

		String content = "BT /F1 -10 Tf (a) Tj ET q /Fm1 Do Q /Im1 Do";
		Vector<ContentCommand> commands = read(content, resources);

		assertTrue(commands.get(5) instanceof FormElement);
		assertTrue(commands.get(7) instanceof ImageElement);
		assertFalse(((ImageElement) commands.get(7)).isInline());
		assertEquals(tokens(content.getBytes(StandardCharsets.ISO_8859_1)), tokens(write(commands)));
	}
}
