/*
 * Loads a one-page AcroForm with four text widgets, removes calculated fields with
 * RemoveAnnotationsEdit through the bean's undo manager, and compares the calculation order
 * before, after and on undo. The order is read as the comma-joined full names of the fields in the
 * form's calculation order. The first test removes Total alone. The second also removes Extra,
 * which /CO does not list, and expects undo to give back "Half,Total" and nothing more.
 */
package com.solvalio.pdfNotes.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deleting form fields that have calculate scripts takes them out of the calculation order
 * (/CO), and undo puts them back where they were; a calculated field that the order does not
 * list stays out of it.
 */
class RemoveAnnotationsEditTest {

	// A is typed in; Half and Total are calculated from it, in that order; Extra is calculated
	// too, but not listed in /CO.
	private static final MiniPdf FORM = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 5 0 R 6 0 R 7 0 R] /CO [6 0 R 5 0 R] >> >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 400 400] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R 5 0 R 6 0 R 7 0 R] >>")
			.obj(4, "<< /Type /Annot /Subtype /Widget /FT /Tx /T (A) /V (2) /Rect [40 300 200 330] /P 3 0 R >>")
			.obj(5, "<< /Type /Annot /Subtype /Widget /FT /Tx /T (Total) /Rect [40 250 200 280] /P 3 0 R"
					+ " /AA << /C << /S /JavaScript /JS (event.value = this.getField\\(\"A\"\\).value * 2;) >> >> >>")
			.obj(6, "<< /Type /Annot /Subtype /Widget /FT /Tx /T (Half) /Rect [40 200 200 230] /P 3 0 R"
					+ " /AA << /C << /S /JavaScript /JS (event.value = this.getField\\(\"A\"\\).value / 2;) >> >> >>")
			.obj(7, "<< /Type /Annot /Subtype /Widget /FT /Tx /T (Extra) /Rect [40 150 200 180] /P 3 0 R"
					+ " /AA << /C << /S /JavaScript /JS (event.value = 1;) >> >> >>");

	/**
	 * Each call writes a fresh copy of FORM, so no test sees another's edits.
	 */
	private static PDFNotesBean open(Path dir) throws Exception {
		Path file = dir.resolve("form.pdf");
		Files.write(file, FORM.bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		bean.loadPDF(file.toString());
		return bean;
	}

	private static Annotation widget(PDFNotesBean bean, int index) throws Exception {
		// The index follows /Annots [4 5 6 7]: 0 is A, 1 Total, 2 Half, 3 Extra.
		return ((PdfResources) bean.getDocument()).getPdfPage(0).getAnnotations().get(index);
	}

	/** The names of the fields in the calculation order. */
	private static String order(Annotation widget) {
		// The tests call this on a widget that has just been removed, so they count on its field
		// still reaching the form; a widget that is not a FormWidget fails the cast.
		AcroFormImpl form = ((AbstractFormField) ((FormWidget) widget).getField()).getAcroForm();
		StringBuilder names = new StringBuilder();
		for (AbstractFormField field : form.getCalculationOrder())
			names.append(names.length() == 0 ? "" : ",").append(field.getFullFieldName());
		return names.toString();
	}

	@Test
	void undoOfDeletingACalculatedFieldPutsItBackInItsPlace(@TempDir Path dir) throws Exception {
		PDFNotesBean bean = open(dir);
		Annotation total = widget(bean, 1);
		// /CO is [6 0 R 5 0 R], so Half comes before Total although Total comes first in /Fields.
		assertEquals("Half,Total", order(total));

		Vector<Annotation> removed = new Vector<Annotation>();
		removed.add(total);
		bean.getUndoManager().performEdit(new RemoveAnnotationsEdit(removed, bean, 0));
		// The order changes right after performEdit, so performing the edit also applies it.
		assertEquals("Half", order(total));
		bean.getUndoManager().undo();
		assertEquals("Half,Total", order(total));
	}

	@Test
	void aCalculatedFieldMissingFromTheOrderTakesNoOtherFieldsPlaceOnUndo(@TempDir Path dir) throws Exception {
		PDFNotesBean bean = open(dir);
		Annotation extra = widget(bean, 3), total = widget(bean, 1);

		Vector<Annotation> removed = new Vector<Annotation>();
		// Extra is first in the list, so undo deals with it before Total; the order must still not
		// give it Total's place.
		removed.add(extra);
		removed.add(total);
		bean.getUndoManager().performEdit(new RemoveAnnotationsEdit(removed, bean, 0));
		assertEquals("Half", order(total));
		bean.getUndoManager().undo();
		assertEquals("Half,Total", order(total));
	}
}
