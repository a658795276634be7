/*
 * These tests write small PDFs by hand in memory. Objects 1 to 5 are the catalog, the pages, the
 * AcroForm, the template stream and the datasets stream, and any extra objects follow from 6. A
 * cross-reference table of byte offsets closes each file. The XFA is read either straight from the
 * parsed AcroForm dictionary or through PdfResources opened on a temporary file. The tests check
 * the packets read, reset and import of data, a save-and-reopen round trip, template defaults
 * carried into AcroForm fields, and no form when /XFA is absent.
 */
package com.solvalio.pdf.form.acroform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.form.field.CheckBoxField2;
import com.solvalio.pdf.form.field.ComboBoxField;
import com.solvalio.pdf.form.field.RadioButtonGroup;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.xml.XmlElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XFA form of a small PDF made here: its packets read from the AcroForm's /XFA array, and
 * its data put back by reset and replaced by an imported XDP, which a saved file then holds.
 */
class XfaFormTest {

	/**
	 * TEMPLATE opens xdp:xdp without closing it, and DATASETS ends with the closing tag. The XDP
	 * is only whole XML once both streams are joined in /XFA order.
	 */
	private static final String TEMPLATE = "<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">"
			+ "<template xmlns=\"http://www.xfa.org/schema/xfa-template/2.8/\">"
			+ "<subform name=\"form1\"><field name=\"name\"/>"
			+ "<subform name=\"item\"><occur max=\"-1\"/><field name=\"qty\"/></subform>"
			+ "<subform><field name=\"total\"/></subform>"
			+ "<field name=\"note\"><bind match=\"none\"/></field>"
			+ "</subform></template>";
	/**
	 * The data holds two item entries, one for each occurrence of the repeatable item subform.
	 */
	private static final String DATASETS = "<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data>"
			+ "<form1><name>Ann</name><item><qty>2</qty></item><item><qty>3</qty></item></form1>"
			+ "</xfa:data></xfa:datasets></xdp:xdp>";

	/** A PDF whose AcroForm carries the XDP split over two streams, as /XFA [name stream ...]. */
	private static byte[] pdf() {
		return pdf(TEMPLATE, "<< /Fields [] /XFA [(template) 4 0 R (datasets) 5 0 R] >>", "<< /Type /Pages /Kids [] /Count 0 >>");
	}

	/** The same, with the template and AcroForm given and objects 6 and on added. */
	private static byte[] pdf(String template, String acroForm, String pages, String... more) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		// Index i becomes object i + 1. The fixed order is what makes 2 0 R, 3 0 R, 4 0 R and 5 0
		// R in the strings point at the right objects, and makes the extras start at 6.
		List<String> objs = new ArrayList<String>(List.of("<< /Type /Catalog /Pages 2 0 R /AcroForm 3 0 R >>", pages, acroForm,
				"<< /Length " + template.length() + " >>\nstream\n" + template + "\nendstream",
				"<< /Length " + DATASETS.length() + " >>\nstream\n" + DATASETS + "\nendstream"));
		objs.addAll(List.of(more));
		write(out, "%PDF-1.5\n");
		for (int i = 0; i < objs.size(); i++) {
			// The offset is taken before the object header is written, because an xref entry gives
			// the byte position of the "n 0 obj" line.
			offsets.add(out.size());
			write(out, (i + 1) + " 0 obj\n" + objs.get(i) + "\nendobj\n");
		}
		int xref = out.size();
		// Entry 0 is the free head with generation 65535, so the table has one more entry than
		// there are objects.
		StringBuilder sb = new StringBuilder("xref\n0 " + (objs.size() + 1) + "\n0000000000 65535 f \n");
		for (int off : offsets) {
			// Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a
			// space, n, a space and a newline.
			sb.append(String.format("%010d 00000 n \n", off));
		}
		sb.append("trailer\n<< /Size " + (objs.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		write(out, sb.toString());
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		// ISO-8859-1 writes one byte per char, so the char lengths used for /Length and the stream
		// sizes used as offsets agree for this ASCII text.
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}

	private static XfaForm load() throws Exception {
		XRefDocumentLoader loader = new XRefDocumentLoader(pdf(), null);
		// The AcroForm is reached from the trailer through Root, with no file and no PdfResources
		// involved.
		PdfDictionary root = (PdfDictionary) loader.getTrailer().get("Root");
		return XfaForm.fromDictionary((PdfDictionary) root.get("AcroForm"));
	}

	@Test
	void readsPacketsSplitOverStreams() throws Exception {
		XfaForm xfa = load();
		assertNotNull(xfa);
		// The XDP element is the datasets packet, and getData is its first data child, form1.
		assertEquals("xfa:datasets", xfa.getXdpElement().getName());
		assertEquals("form1", xfa.getData().getName());
		assertEquals("Ann", xfa.getData().getChild("name").getText());
		assertEquals(2, xfa.getData().getChildren("item").size());
		XmlElement form1 = xfa.getTemplate().getChild("subform");
		assertEquals("form1", form1.getAttribute("name"));
	}

	@Test
	void resetPutsBackTheFirstDataAndImportReplacesIt() throws Exception {
		XfaForm xfa = load();
		xfa.getData().getChild("name").setText("Bob");
		assertEquals("Bob", xfa.getData().getChild("name").getText());
		xfa.reset();
		assertEquals("Ann", xfa.getData().getChild("name").getText());

		XmlElement imported = new XmlElement();
		imported.parse("<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data>"
				+ "<form1><name>Cy</name></form1></xfa:data></xfa:datasets>");
		// The imported data has no item at all, and afterwards none is left. The import replaces
		// the data rather than merging into it.
		xfa.importDatasets(imported);
		assertEquals("Cy", xfa.getData().getChild("name").getText());
		assertEquals(0, xfa.getData().getChildren("item").size());
	}

	@Test
	void importedXdpIsWhatTheSavedFileHolds(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("xfa.pdf");
		Files.write(file, pdf());
		PdfResources doc = new PdfResources(file.toString(), null);
		((AcroFormImpl) doc.getAcroForm()).importXDP(new ByteArrayInputStream(("<xdp:xdp xmlns:xdp=\"http://ns.adobe.com/xdp/\">"
				+ DATASETS.replace("Ann", "Cy")).getBytes(StandardCharsets.UTF_8)));
		String saved = dir.resolve("saved.pdf").toString();
		doc.saveToFile(saved);

		// The saved file is read back from disk. The template's form1 subform still being there
		// shows that the template packet survives alongside the new data.
		XfaForm back = ((AcroFormImpl) new PdfResources(saved, null).getAcroForm()).getXfaForm();
		assertEquals("Cy", back.getData().getChild("name").getText());
		assertEquals("form1", back.getTemplate().getChild("subform").getAttribute("name"));
	}

	/**
	 * Fields with no /V whose template elements have no data node take the template's default,
	 * written as their value child: a radio group, a text field, a check box and a combo box.
	 */
	@Test
	void fieldsWithoutValueTakeTheTemplateDefault(@TempDir Path dir) throws Exception {
		// The four new elements have default values and no matching node in DATASETS.
		String template = TEMPLATE.replace("<field name=\"name\"/>", "<field name=\"name\"/>"
				+ "<exclGroup name=\"size\"><value><text>L</text></value></exclGroup>"
				+ "<field name=\"city\"><value><text>Oslo</text></value></field>"
				+ "<field name=\"agree\"><value><text>Yes</text></value></field>"
				+ "<field name=\"color\"><value><text>Blue</text></value></field>");
		String widget = "/Type /Annot /Subtype /Widget /P 10 0 R /DA (/Helv 10 Tf 0 g) /Rect [%s]";
		// The on-state given by %s and Off both use object 11, an empty 15-by-15 form XObject.
		String onOff = " /AS /Off /AP << /N << /%s 11 0 R /Off 11 0 R >> >>";
		Path file = dir.resolve("defaults.pdf");
		// The extras are 6 form1, 7 the size group with widgets 8 and 9 in states S and L, 10 the
		// page, 11 the appearance, and 12 to 14 city, agree and color. Ff 49152 is the Radio and
		// NoToggleToOff flags (32768 + 16384), and 131072 is Combo.
		Files.write(file, pdf(template, "<< /Fields [6 0 R] /XFA [(template) 4 0 R (datasets) 5 0 R] >>",
				"<< /Type /Pages /Kids [10 0 R] /Count 1 >>", "<< /T (form1) /Kids [7 0 R 12 0 R 13 0 R 14 0 R] >>",
				"<< /FT /Btn /Ff 49152 /T (size) /Parent 6 0 R /Kids [8 0 R 9 0 R] >>",
				"<< /Parent 7 0 R " + String.format(widget, "20 20 35 35") + String.format(onOff, "S") + " >>",
				"<< /Parent 7 0 R " + String.format(widget, "45 20 60 35") + String.format(onOff, "L") + " >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Annots [8 0 R 9 0 R 12 0 R 13 0 R 14 0 R] >>",
				"<< /Type /XObject /Subtype /Form /BBox [0 0 15 15] /Length 0 >>\nstream\n\nendstream",
				"<< /FT /Tx /T (city) /Parent 6 0 R " + String.format(widget, "20 50 120 65") + " >>",
				"<< /FT /Btn /T (agree) /Parent 6 0 R " + String.format(widget, "20 80 35 95") + String.format(onOff, "Yes") + " >>",
				"<< /FT /Ch /Ff 131072 /T (color) /Parent 6 0 R /Opt [(Red) (Blue)] " + String.format(widget, "20 110 120 125") + " >>"));

		AcroFormImpl form = (AcroFormImpl) new PdfResources(file.toString(), null).getAcroForm();
		// The default L matches the second widget's on-state, so the group takes L rather than S.
		assertEquals("L", ((RadioButtonGroup) form.getField("form1.size")).getValue());
		assertEquals("Oslo", ((TextField2) form.getField("form1.city")).getValue());
		// The agree widget's on-state is named Yes, so the default Yes checks the box.
		assertTrue(((CheckBoxField2) form.getField("form1.agree")).isChecked());
		assertEquals("Blue", ((ComboBoxField) form.getField("form1.color")).getValue());
	}

	@Test
	void noXfaEntryGivesNoForm() throws Exception {
		// A dictionary with no /XFA entry yields null, not an empty form.
		assertNull(XfaForm.fromDictionary(new PdfDictionary()));
	}
}
