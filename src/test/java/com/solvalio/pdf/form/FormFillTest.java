/*
 * Drives the form layer end to end on the PDF that FormPdf writes into a fresh temporary folder.
 * Fields of every type are set, saved and read back through a new PdfResources. The combo box goes
 * out as XML and XFDF and comes back from edited XFDF, and a check box with an /Opt list makes a
 * round trip through FDF. Reset restores the defaults, and SubmitHandler posts the form in each
 * format to a local HttpServer whose handler records what arrives. Each test opens its own
 * document, so changes made in one never reach another.
 */
package com.solvalio.pdf.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.SubmitFormAction;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.form.field.CheckBoxField2;
import com.solvalio.pdf.form.field.ComboBoxField;
import com.solvalio.pdf.form.field.ListBoxField;
import com.solvalio.pdf.form.field.PushButton;
import com.solvalio.pdf.form.field.RadioButtonGroup;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.form.field.SubmitHandler;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.util.SubmitController;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A form PDF filled through the API, saved and read again; its combo's value exported as XML and
 * imported from XFDF; reset; and a submit in each format to a server through the viewer's submit
 * controller.
 */
class FormFillTest {
	/**
	 * JUnit gives each test a new folder. This matters because FormPdf.write always names its file
	 * form.pdf and would otherwise overwrite a file another test uses.
	 */
	@TempDir
	File dir;

	private static String text(AcroFormImpl form, String name) {
		return ((TextField2) form.getField(name)).getValue();
	}

	@Test
	void eachFieldTypeKeepsItsValueThroughASave() throws Exception {
		PdfResources doc = new PdfResources(FormPdf.write(dir).getPath(), null);
		AcroFormImpl form = (AcroFormImpl) doc.getAcroForm();
		((TextField2) form.getField("name")).setValue("Bob");
		((CheckBoxField2) form.getField("agree")).setValue("Yes");
		((RadioButtonGroup) form.getField("size")).setValue("L");
		((ComboBoxField) form.getField("color")).setValue("Blue");
		((ListBoxField) form.getField("fruit")).setValue("Pear");
		((PushButton) form.getField("reset")).setWidgetCaption("Clear");
		// A bare signature dictionary with a name and a reason but no /Contents. It is added as a
		// new indirect object through the document's writer so the field can refer to it; the
		// round trip checks only that the name and reason survive.
		PdfDictionary sig = new PdfDictionary();
		sig.put("Type", new PdfName("Sig"));
		sig.put("Name", new PDFString("Ann Smith"));
		sig.put("Reason", new PDFString("approval"));
		((SignatureField2) form.getField("sig")).applySignature(doc.getObjectWriter().addObject(sig), null);
		File saved = new File(dir, "saved.pdf");
		// The form checked below is read from the saved file alone, so every value it shows must
		// have been written into the PDF.
		doc.saveToFile(saved.getPath());

		AcroFormImpl again = (AcroFormImpl) new PdfResources(saved.getPath(), null).getAcroForm();
		assertEquals("Bob", text(again, "name"));
		assertTrue(((CheckBoxField2) again.getField("agree")).isChecked());
		assertEquals("L", ((RadioButtonGroup) again.getField("size")).getValue());
		assertEquals("Blue", ((ComboBoxField) again.getField("color")).getValue());
		assertEquals("Pear", ((ListBoxField) again.getField("fruit")).getValue());
		// The push button's caption is stored in its /MK dictionary under /CA, so it is read from
		// the raw field dictionary.
		PdfDictionary mk = (PdfDictionary) ((PushButton) again.getField("reset")).getDict().get("MK");
		assertEquals("Clear", mk.get("CA").getStringValue());
		SignatureField2 signature = (SignatureField2) again.getField("sig");
		assertEquals("Ann Smith", signature.getSignName());
		assertEquals("approval", signature.getSignReason());
	}

	@Test
	void comboValueGoesOutAsXmlAndComesInFromXfdf() throws Exception {
		AcroFormImpl form = (AcroFormImpl) new PdfResources(FormPdf.write(dir).getPath(), null).getAcroForm();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The combo starts as Red from its /V. Only the color field holds Red, so the single text
		// replace on the XFDF changes just that value before the import.
		form.exportAsXML(xml, false, false);
		assertTrue(xml.toString("UTF-8").contains("<color>Red</color>"), xml.toString("UTF-8"));
		assertEquals("Red", ((ComboBoxField) form.getField("color")).getValue());
		ByteArrayOutputStream xfdf = new ByteArrayOutputStream();
		form.exportAsXFDF(xfdf, null, false);
		String blue = xfdf.toString("UTF-8").replace("<value>Red</value>", "<value>Blue</value>");
		form.importXFDF(new ByteArrayInputStream(blue.getBytes("UTF-8")));
		assertEquals("Blue", ((ComboBoxField) form.getField("color")).getValue());
	}

	@Test
	void checkBoxWithExportValuesComesBackCheckedFromFdf() throws Exception {
		// a check box whose /Opt gives the export value "Yes" of its on state /0
		String onOff = "<< /Type /XObject /Subtype /Form /BBox [0 0 15 15] /Length 0 >>\nstream\n\nendstream";
		File pdf = new File(dir, "opt.pdf");
		// Object 4 is field and widget in one. Its on appearance is named /0, while /Opt gives
		// that state's export value as Yes, so the state name and the value in exported data
		// differ.
		Files.write(pdf.toPath(), new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R] >> >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Annots [4 0 R] >>")
				.obj(4, "<< /FT /Btn /T (agree) /Opt [(Yes)] /V /Off /Type /Annot /Subtype /Widget /P 3 0 R /F 4"
						+ " /Rect [10 10 25 25] /AP << /N << /0 5 0 R /Off 6 0 R >> >> /AS /Off >>")
				.obj(5, onOff).obj(6, onOff).bytes());
		AcroFormImpl form = (AcroFormImpl) new PdfResources(pdf.getPath(), null).getAcroForm();
		CheckBoxField2 agree = (CheckBoxField2) form.getField("agree");
		// Sets the box by its export value rather than by its state name.
		agree.setValueFromOptions("Yes");
		ByteArrayOutputStream fdf = new ByteArrayOutputStream();
		form.exportAsFDF(fdf, null, false);
		// the data carries the export value, as for radio buttons
		assertTrue(fdf.toString("ISO-8859-1").contains("/V /Yes"), fdf.toString("ISO-8859-1"));
		// The field has no /DV, and reset leaves it unchecked.
		form.resetFields();
		assertFalse(agree.isChecked());

		// Importing /V /Yes must map the export value back to state 0, both as the field's value
		// and as the widget's /AS appearance state.
		form.importFDF(new ByteArrayInputStream(fdf.toByteArray()));
		assertEquals("0", agree.getValue());
		assertEquals("0", ((FormWidget) agree.getWidgets().get(0)).getAppearanceState());
	}

	@Test
	void resetPutsTheDefaultsBack() throws Exception {
		AcroFormImpl form = (AcroFormImpl) new PdfResources(FormPdf.write(dir).getPath(), null).getAcroForm();
		((TextField2) form.getField("name")).setValue("Bob");
		((TextField2) form.getField("age")).setValue("40");
		((CheckBoxField2) form.getField("agree")).setValue("Yes");
		((ComboBoxField) form.getField("color")).setValue("Green");
		((RadioButtonGroup) form.getField("size")).setValue("S");
		form.resetFields();
		// Text fields return to their /DV, and age, which has neither /V nor /DV, returns to empty
		// or null. The check box and the radio group have no /DV and come back off and null. The
		// combo returns to its /DV, Red.
		assertEquals("Ann", text(form, "name"));
		assertTrue(text(form, "age") == null || text(form, "age").isEmpty());
		assertFalse(((CheckBoxField2) form.getField("agree")).isChecked());
		assertEquals("Red", ((ComboBoxField) form.getField("color")).getValue());
		assertNull(((RadioButtonGroup) form.getField("size")).getValue());
	}

	@Test
	void submitSendsTheDataInEachFormat() throws Exception {
		List<String> received = new ArrayList<String>();
		// Port 0 lets the system choose a free port, which getAddress reads back below to build
		// the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// Each request is kept as its Content-Type, a bar and the body decoded as ISO-8859-1.
			// That charset maps every byte to one char, so even the PDF body can be searched as
			// text. The entry is added before the response goes out.
			received.add(exchange.getRequestHeaders().getFirst("Content-Type") + "|" + new String(body, StandardCharsets.ISO_8859_1));
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			PdfResources doc = new PdfResources(FormPdf.write(dir).getPath(), null);
			AcroFormImpl form = (AcroFormImpl) doc.getAcroForm();
			((TextField2) form.getField("name")).setValue("Bob");
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/submit");
			// Order matters: received[0] to received[3] are checked against these flags in turn.
			// No flag gives FDF, FLAG_EXPORT_FORMAT gives the HTML form encoding, FLAG_XFDF gives
			// XFDF and FLAG_SUBMIT_PDF gives the whole PDF.
			int[] flags = { 0, SubmitHandler.FLAG_EXPORT_FORMAT, SubmitHandler.FLAG_XFDF, SubmitHandler.FLAG_SUBMIT_PDF };
			for (int f : flags) {
				SubmitHandler.submit(new SubmitFormAction(url, f), form, new SubmitController(null), null, "test");
			}
			// The third argument true makes this request received[4], which is sent as
			// application/xml.
			SubmitHandler.submit(new SubmitFormAction(url, 0, true), form, new SubmitController(null), null, "test");
			// a field list with the exclude flag leaves those fields out
			SubmitFormAction except = new SubmitFormAction(url, SubmitHandler.FLAG_EXPORT_FORMAT | SubmitHandler.FLAG_EXCLUDE);
			except.setFields(Arrays.asList("name", "a"));
			SubmitHandler.submit(except, form, new SubmitController(null), null, "test");
			// A mailto URL fails with PDFException and sends nothing, so six requests arrive in
			// all.
			PDFException noMail = assertThrows(PDFException.class, () -> SubmitHandler.submit(
					new SubmitFormAction(new URL("mailto:forms@example.com"), 0), form, new SubmitController(null), null, "test"));
			assertTrue(noMail.getMessage().contains("No e-mail handler"), noMail.getMessage());
		} finally {
			// The server stops even when a submit fails, and the recorded requests are checked
			// only afterwards.
			server.stop(0);
		}
		assertEquals(6, received.size());
		assertTrue(received.get(0).startsWith("application/vnd.fdf|%FDF"), received.get(0));
		assertTrue(received.get(0).contains("(Bob)"));
		assertTrue(received.get(1).startsWith("application/x-www-form-urlencoded|"));
		assertTrue(received.get(1).contains("name=Bob"), received.get(1));
		assertTrue(received.get(2).startsWith("application/vnd.adobe.xfdf|"));
		assertTrue(received.get(2).contains("<value>Bob</value>"), received.get(2));
		assertTrue(received.get(3).startsWith("application/pdf|%PDF-"));
		assertTrue(received.get(3).contains("(Bob)"));
		assertTrue(received.get(4).startsWith("application/xml|"));
		assertTrue(received.get(4).contains("<name>Bob</name>"), received.get(4));
		// b=2 shows that the fields not excluded are still sent.
		assertFalse(received.get(5).contains("name=") || received.get(5).contains("a="), received.get(5));
		assertTrue(received.get(5).contains("b=2"), received.get(5));
	}
}
