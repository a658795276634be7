/*
 * Opens the form that FormPdf.write generates and checks the normal appearance streams built for
 * its two choice widgets. The combo box "color" must show "(Red) Tj". The list box "fruit" must
 * place its first row low enough that the text's ascent stays within the widget's height.
 * normalAppearance decodes the /N stream as ISO-8859-1 so that content operators can be matched as
 * plain text.
 */
package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.FormPdf;
import com.solvalio.pdf.objects.PDFStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A form that asks for its appearances (NeedAppearances) draws its choice fields as it opens: the
 * combo box shows its value, and the list box's first row sits inside the box.
 */
class ChoiceAppearanceTest {
	@TempDir
	File dir;

	private static String normalAppearance(FormWidget widget) throws Exception {
		// The cast assumes that /N resolves to a single stream, not to a dictionary of appearance
		// states.
		PDFStream n = (PDFStream) widget.getAppearanceDictionary().getResolved("N");
		return new String(n.getDecodedData(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void choiceFieldsAreDrawnWhenTheFormOpens() throws Exception {
		PdfResources doc = new PdfResources(FormPdf.write(dir).getPath(), null);

		FormWidget combo = (FormWidget) ((FormField) doc.getAcroForm().getField("color")).getWidgets().get(0);
		String comboOps = normalAppearance(combo);
		assertTrue(comboOps.contains("(Red) Tj"), comboOps);

		ListBoxWidget list = (ListBoxWidget) ((FormField) doc.getAcroForm().getField("fruit")).getWidgets().get(0);
		String listOps = normalAppearance(list);
		// the first row's baseline: the origin of the text matrix lowered by the first line
		Matcher origin = Pattern.compile("1 0 0 1 1 ([-\\d.]+) Tm").matcher(listOps);
		Matcher firstRow = Pattern.compile("0 -([\\d.]+) Td").matcher(listOps);
		assertTrue(origin.find() && firstRow.find(), listOps);
		// Td moves down by the captured number, so it is subtracted: a Tm origin y of 18 and "0
		// -12 Td" would give a baseline of 6.
		double baseline = Double.parseDouble(origin.group(1)) - Double.parseDouble(firstRow.group(1));
		assertTrue(baseline + list.getAppearanceFont().getAscent() <= list.getRectangle().getHeight(), listOps);
	}
}
