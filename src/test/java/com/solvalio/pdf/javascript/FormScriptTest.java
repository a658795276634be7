package com.solvalio.pdf.javascript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.form.FormPdf;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdf.util.DefaultJSEnabler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The field scripts of a form PDF run on Rhino as its fields are filled through the API: a
 * calculate script keeps a total, a validate script refuses a value with its own message; the
 * document's own script runs as the viewer opens it.
 */
class FormScriptTest {
	@TempDir
	File dir;
	private AcroFormImpl form;

	private PdfResources doc;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeEach
	void open() throws Exception {
		JavaScriptSettings.setJSEnabler(new DefaultJSEnabler());
		// alerts are printed rather than shown in a dialog
		JavaScriptSettings.setAllowPopups(false);
		doc = new PdfResources(FormPdf.write(dir).getPath(), null);
		form = (AcroFormImpl) doc.getAcroForm();
	}

	/** Runs the step with standard output going to printed. */
	private void printing(Step step) throws Exception {
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			step.run();
		} finally {
			System.setOut(out);
		}
	}

	interface Step {
		void run() throws Exception;
	}

	@AfterEach
	void restore() {
		JavaScriptSettings.setJSEnabler(null);
		JavaScriptSettings.setAllowPopups(true);
	}

	private TextField2 field(String name) {
		return (TextField2) form.getField(name);
	}

	@Test
	void totalFollowsItsParts() throws Exception {
		field("a").setValue("5");
		assertEquals(7.0, Double.parseDouble(field("total").getValue()), 1e-9);
		field("b").setValue("2.5");
		assertEquals(7.5, Double.parseDouble(field("total").getValue()), 1e-9);
	}

	@Test
	void documentScriptRunsAsTheDocumentOpens() throws Exception {
		printing(() -> doc.getJavaScriptHandler().runDocumentScripts(null));
		assertTrue(printed.toString().contains(FormPdf.OPEN_MESSAGE + form.getFieldList().size()), printed.toString());
	}

	@Test
	void scriptReadsTheInfoOfADocumentWithoutDates() throws Exception {
		// the form has no document information dictionary, so no creation or modification date
		printing(() -> doc.getJavaScriptHandler().onDocumentOpen(new JSAction("app.alert('Info: ' + typeof this.info);")));
		assertTrue(printed.toString().contains("Alert:Info: object"), printed.toString());
	}

	@Test
	void scriptHidesFieldsOfAPageNotShown() throws Exception {
		doc.getJavaScriptHandler().onDocumentOpen(new JSAction(
				"this.getField('name').display = display.hidden; this.getField('age').display = display.hidden;"));
		assertTrue(((Widget) field("name").getWidgets().get(0)).isHidden());
		assertTrue(((Widget) field("age").getWidgets().get(0)).isHidden());
	}

	@Test
	void scriptReadsTheValueAsStringOfAListWithNothingSelected() throws Exception {
		// the list box fruit has no value
		printing(() -> doc.getJavaScriptHandler().onDocumentOpen(
				new JSAction("app.alert('Fruit: [' + this.getField('fruit').valueAsString + ']');")));
		assertTrue(printed.toString().contains("Alert:Fruit: []"), printed.toString());
	}

	@Test
	void scriptReadsMinusOneAsTheIndexOfAListWithNothingSelected() throws Exception {
		printing(() -> doc.getJavaScriptHandler().onDocumentOpen(
				new JSAction("app.alert('Index: ' + this.getField('fruit').currentValueIndices);")));
		assertTrue(printed.toString().contains("Alert:Index: -1"), printed.toString());
	}

	@Test
	void validateScriptRefusesAValueWithItsMessage() throws Exception {
		printing(() -> field("age").setValue("150"));
		assertTrue(printed.toString().contains("Alert:" + FormPdf.AGE_MESSAGE), printed.toString());
		String age = field("age").getValue();
		assertTrue(age == null || age.isEmpty(), age);

		field("age").setValue("40");
		assertEquals("40", field("age").getValue());
	}
}
