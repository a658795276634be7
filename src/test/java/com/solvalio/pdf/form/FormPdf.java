/*
 * Writes a small AcroForm PDF as text, object by object, and builds the cross-reference table from
 * the byte offsets it records. Object numbers are positions in the objects array plus one, and
 * every indirect reference in the strings depends on that order. The page is object 16, the shared
 * on and off appearance streams are 18 and 19, and the optional send button is 20.
 */
package com.solvalio.pdf.form;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A one-page form PDF written byte by byte: text fields name, a, b, total (the sum of a and b by
 * a calculate script), age (a validate script refuses more than 120), check box agree, radio
 * group size (S, L), combo box color, list box fruit, signature sig and push button reset (a
 * ResetForm action); with a submit URL also push button send (a SubmitForm action, HTML format).
 * A document script prints OPEN_MESSAGE and the number of fields on the console.
 */
public class FormPdf {
	public static final String AGE_MESSAGE = "Age must be 120 or less";
	/** Printed, with the number of fields, by the document's script as it opens. */
	public static final String OPEN_MESSAGE = "Form opened, fields: ";

	/**
	 * Keys every widget shares. /P 16 0 R names the page, which is objects[15].
	 */
	private static String widget(String rect) {
		return "/Type /Annot /Subtype /Widget /P 16 0 R /F 4 /DA (/Helv 10 Tf 0 g) /MK << /BC [0 0 0] >> /Rect [" + rect + "]";
	}

	private static String text(String name, String value, String rect, String extra) {
		// Without a value the field gets neither /V nor /DV, so it starts empty and reset leaves
		// it empty.
		String v = value == null ? "" : " /V (" + value + ") /DV (" + value + ")";
		return "<< /FT /Tx /T (" + name + ")" + v + " " + widget(rect) + extra + " >>";
	}

	public static File write(File dir) throws IOException {
		return write(dir, null);
	}

	public static File write(File dir, String submitUrl) throws IOException {
		// %s becomes the on state's name, so agree turns on as Yes and the radio kids as S and L.
		// All of them share appearance streams 18 and 19.
		String onOff = "/AP << /N << /%s 18 0 R /Off 19 0 R >> >> /AS /Off";
		// Parentheses inside the JavaScript strings are written as \( and \) so each PDF literal
		// string ends in the right place. /CO lists object 7, total, for calculation. The radio
		// group 10 is in /Fields, while its kids 11 and 12 are the page's annotations.
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 5 0 R 6 0 R 7 0 R 8 0 R 9 0 R 10 0 R 13 0 R 14 0 R 15 0 R 17 0 R]"
						+ " /CO [7 0 R] /NeedAppearances true /DA (/Helv 10 Tf 0 g) /DR << /Font << /Helv 3 0 R >> >> >>"
						+ " /Names << /JavaScript << /Names [(init) << /S /JavaScript /JS (console.println\\(\"" + OPEN_MESSAGE
						+ "\" + this.numFields\\);) >>] >> >> >>",
				"<< /Type /Pages /Kids [16 0 R] /Count 1 >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				text("name", "Ann", "20 360 220 380", ""),
				text("a", "1", "20 330 80 350", ""),
				text("b", "2", "90 330 150 350", ""),
				text("total", "3", "160 330 220 350",
						" /Ff 1 /AA << /C << /S /JavaScript /JS (AFSimple_Calculate\\(\"SUM\", new Array\\(\"a\", \"b\"\\)\\);) >> >>"),
				text("age", null, "20 300 80 320", " /AA << /V << /S /JavaScript /JS (if \\(event.value > 120\\) { app.alert\\(\""
						+ AGE_MESSAGE + "\"\\); event.rc = false; }) >> >>"),
				"<< /FT /Btn /T (agree) /V /Off " + widget("20 270 35 285") + " " + String.format(onOff, "Yes") + " >>",
				"<< /FT /Btn /Ff 49152 /T (size) /V /Off /Kids [11 0 R 12 0 R] >>",
				"<< /Parent 10 0 R " + widget("20 240 35 255") + " " + String.format(onOff, "S") + " >>",
				"<< /Parent 10 0 R " + widget("45 240 60 255") + " " + String.format(onOff, "L") + " >>",
				"<< /FT /Ch /Ff 131072 /T (color) /Opt [(Red) (Green) (Blue)] /V (Red) /DV (Red) " + widget("20 210 120 230") + " >>",
				"<< /FT /Ch /T (fruit) /Opt [(Apple) (Pear) (Plum)] " + widget("20 140 120 200") + " >>",
				"<< /FT /Sig /T (sig) " + widget("150 140 300 200") + " >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 320 400] /Annots [4 0 R 5 0 R 6 0 R 7 0 R 8 0 R 9 0 R 11 0 R 12 0 R 13 0 R 14 0 R 15 0 R 17 0 R]"
						+ " /Resources << /Font << /Helv 3 0 R >> >> >>",
				"<< /FT /Btn /Ff 65536 /T (reset) /A << /S /ResetForm >> " + widget("150 300 220 320") + " >>",
				stream("0 0 1 rg 2 2 11 11 re f"),
				stream(""),
				"<< /FT /Btn /Ff 65536 /T (send) /A << /S /SubmitForm /F (" + submitUrl + ") /Flags 4 >> " + widget("230 300 300 320") + " >>", };
		// Without a submit URL the last entry, the send button, is built but not written, which
		// leaves 19 objects.
		int count = submitUrl == null ? objects.length - 1 : objects.length;
		if (submitUrl != null) {
			// Both arrays end in "17 0 R]", so appending 20 0 R there adds the send button to the
			// form's fields and to the page's annotations.
			objects[0] = objects[0].replace("17 0 R]", "17 0 R 20 0 R]");
			objects[15] = objects[15].replace("17 0 R]", "17 0 R 20 0 R]");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("%PDF-1.6\n".getBytes(StandardCharsets.ISO_8859_1));
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++) {
			// Each char is one byte in ISO-8859-1, so out.size() before an object is that object's
			// byte offset for the xref. The stream /Length relies on content.length() for the same
			// reason.
			offsets[i] = out.size();
			out.write(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		int xref = out.size();
		// Entry 0 is the free-list head, hence count + 1 for both the subsection and /Size.
		StringBuilder sb = new StringBuilder("xref\n0 " + (count + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			// Each entry is exactly 20 bytes: a ten-digit offset, a space, the generation, a
			// space, n, a space and a newline.
			sb.append(String.format("%010d 00000 n \n", offset));
		}
		sb.append("trailer\n<< /Size " + (count + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		File file = new File(dir, "form.pdf");
		try (FileOutputStream fos = new FileOutputStream(file)) {
			out.writeTo(fos);
		}
		return file;
	}

	private static String stream(String content) {
		return "<< /Type /XObject /Subtype /Form /BBox [0 0 15 15] /Length " + content.length() + " >>\nstream\n" + content
				+ "\nendstream";
	}
}
