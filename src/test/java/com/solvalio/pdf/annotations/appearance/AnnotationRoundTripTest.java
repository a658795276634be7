/*
 * document() lays out one annotation per TYPES row on page 1, and points() makes their point lists
 * absolute. The first test loads the page with PdfResources and checks each annotation against the
 * entries written. It keeps values() lists of them, pushes every annotation back through its
 * setters and createAppearance, saves, and compares those lists with the ones from a fresh load of
 * the saved file. The other two tests read the same kind of document and exercise copy and
 * createAppearance on a callout and a cloudy circle.
 */
package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every annotation type of a page read through the 002 model with its values (type, rectangle,
 * colour, contents, author, dates, popup), and the same values read again from the file saved.
 * A callout read without an inner rectangle is copied, and a cloudy circle read without an
 * intensity is drawn.
 */
public class AnnotationRoundTripTest {

	/**
	 * Subtype and the entries of its own, one annotation of each type; points between @ are
	 * relative to the lower left corner of the annotation's rectangle
	 */
	static final String[][] TYPES = {
			{ "Text", "/Name /Comment /Popup 40 0 R" },
			{ "FreeText", "/DA (/Helv 12 Tf 0 0 1 rg)" },
			{ "FreeText", "/DA (/Helv 12 Tf 0 0 1 rg) /IT /FreeTextCallout /CL [@10 10 30 30 40 30@]" },
			{ "Line", "/L [@10 10 90 60@] /LE [/OpenArrow /ClosedArrow]" },
			{ "Square", "/IC [1 1 0]" },
			{ "Circle", "" },
			{ "Polygon", "/Vertices [@10 10 80 10 40 60@]" },
			{ "PolyLine", "/Vertices [@10 10 80 10 40 60@]" },
			{ "Ink", "/InkList [[@10 10 30 30 50 45 90 60@]]" },
			{ "Highlight", "/QuadPoints [@10 60 90 60 10 40 90 40@]" },
			{ "Underline", "/QuadPoints [@10 60 90 60 10 40 90 40@]" },
			{ "StrikeOut", "/QuadPoints [@10 60 90 60 10 40 90 40@]" },
			{ "Squiggly", "/QuadPoints [@10 60 90 60 10 40 90 40@]" },
			{ "Caret", "" },
			{ "Stamp", "/Name /Approved" },
			{ "FileAttachment", "/Name /Paperclip /FS << /Type /Filespec /F (a.txt) /EF << /F 41 0 R >> >>" },
			{ "Sound", "/Name /Speaker /Sound 42 0 R" },
			{ "Link", "/Dest [4 0 R /Fit]" } };

	/** 2024-01-02 03:04:05 UTC */
	static final long MODIFIED = 1704164645000L;

	/**
	 * The annotations are objects 10 + i in TYPES order, and popup 40 names object 10, the Text
	 * note at index 0, as its parent. Page object 3 is added last, once its /Annots list is
	 * complete.
	 */
	static MiniPdf document() {
		MiniPdf pdf = new MiniPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 600 800] >>")
				.obj(4, "<< /Type /Page /Parent 2 0 R >>")
				.obj(40, "<< /Type /Annot /Subtype /Popup /Rect [300 700 500 780] /Parent 10 0 R /Open false >>")
				.obj(41, "<< /Type /EmbeddedFile /Length 5 >>\nstream\nhello\nendstream")
				.obj(42, "<< /Type /Sound /R 8000 /C 1 /B 8 /E /Unsigned /Length 4 >>\nstream\nabcd\nendstream");
		StringBuilder annots = new StringBuilder("[");
		for (int i = 0; i < TYPES.length; i++) {
			// Four annotations per row, 140 apart, each 100 by 70: index 5 sits at x = 20 + 1 *
			// 140 = 160 and y = 40 + 1 * 140 = 180, giving /Rect [160 180 260 250].
			int x = 20 + (i % 4) * 140, y = 40 + (i / 4) * 140;
			pdf.obj(10 + i, "<< /Type /Annot /Subtype /" + TYPES[i][0] + " /Rect [" + x + " " + y + " " + (x + 100) + " " + (y + 70) + "]"
					+ " /C [1 0 " + (i % 2) + "] /Contents (Note " + i + ") /T (Ann " + i + ") /NM (n" + i + ")"
					+ " /M (D:20240102030405Z) /CreationDate (D:20240101000000Z) /F 4 " + points(TYPES[i][1], x, y) + " >>");
			annots.append(" ").append(10 + i).append(" 0 R");
		}
		// The popup is listed on the page as well, after the eighteen annotations.
		annots.append(" 40 0 R]");
		pdf.obj(3, "<< /Type /Page /Parent 2 0 R /Annots " + annots + " >>");
		return pdf;
	}

	/** The entries with their relative points (between @) made absolute */
	static String points(String entries, int x, int y) {
		// Each @...@ group is split on single spaces; even positions get x added and odd ones get
		// y. With x = 440 and y = 40, @10 10 90 60@ becomes 450 50 530 100.
		Matcher m = Pattern.compile("@([^@]*)@").matcher(entries);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String[] n = m.group(1).trim().split(" ");
			StringBuilder abs = new StringBuilder();
			for (int k = 0; k < n.length; k++)
				abs.append(k == 0 ? "" : " ").append(Integer.parseInt(n[k]) + (k % 2 == 0 ? x : y));
			m.appendReplacement(sb, abs.toString());
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The values of an annotation that are compared */
	static List<Object> values(Annotation a) {
		BaseAnnotation b = (BaseAnnotation) a;
		Rectangle2D r = a.getRectangle();
		List<Object> v = new ArrayList<Object>();
		v.add(a.getSubtype());
		// Rounded to whole points as text, so values that differ by less than half a point compare
		// equal after saving.
		v.add(Math.round(r.getX()) + "," + Math.round(r.getY()) + "," + Math.round(r.getWidth()) + "," + Math.round(r.getHeight()));
		v.add(a.getColor());
		v.add(a.getContents());
		v.add(a.getCreator());
		v.add(a.getName());
		v.add(a.getModifiedDate());
		v.add(b.getCreationDate());
		v.add(a.getFlags());
		// Only the popup's subtype is compared, or null for an annotation without a popup.
		v.add(b.getPopup() == null ? null : b.getPopup().getSubtype());
		return v;
	}

	@Test
	void everyAnnotationTypeIsReadWithItsValuesAndSavedBackEqual(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.pdf");
		Files.write(in, document().bytes());
		PdfResources doc = new PdfResources(in.toString(), null);
		Vector<Annotation> read = doc.getPdfPage(0).getAnnotations();
		// the popup is not listed apart: it belongs to the note
		assertEquals(TYPES.length, read.size());

		List<List<Object>> first = new ArrayList<List<Object>>();
		for (int i = 0; i < TYPES.length; i++) {
			Annotation a = read.get(i);
			String type = TYPES[i][0];
			assertEquals(type, a.getSubtype());
			// a note is as large as its icon; a line's and an ink's rectangles come from their points
			if (type.equals("Text"))
				assertEquals(24, a.getRectangle().getWidth(), 0.01);
			else if (!type.equals("Line") && !type.equals("Ink"))
				assertEquals(new Rectangle2D.Double(20 + (i % 4) * 140, 800 - 110 - (i / 4) * 140, 100, 70), a.getRectangle(), type);
			// a stamp takes the colour of its kind
			if (!type.equals("Stamp"))
				assertEquals(new Color(255, 0, (i % 2) * 255), a.getColor(), type);
			// an attachment shows its contents as the text of its popup; a link has none
			if (type.equals("FileAttachment"))
				assertEquals("Note " + i, ((FileAttachmentAnnotation) a).getPopupText());
			else if (!type.equals("Link"))
				assertEquals("Note " + i, a.getContents(), type);
			assertEquals("Ann " + i, a.getCreator(), type);
			assertEquals("n" + i, a.getName(), type);
			assertEquals(MODIFIED, a.getModifiedDate().getTime(), type);
			first.add(values(a));
		}
		// the sound plays its samples in the format of its stream
		SoundAnnotation sound = (SoundAnnotation) read.get(16);
		// The expected format is unsigned PCM at 8000 Hz, 8 bits, one channel, one-byte frames and
		// big-endian, matching /R, /B, /C and /E of object 42; the two are compared as strings.
		assertEquals(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 8000, 8, 1, 1, 8000, true).toString(), sound.getFormat().toString());
		// ISO-8859-1 maps each byte to one character, so the four stream bytes read back as the
		// text abcd.
		assertEquals("abcd", new String(sound.getContent(), "ISO-8859-1"));
		// a click on the link goes to its destination, page 2
		assertEquals(2, ((GotoPageAction) read.get(TYPES.length - 1).getActions().get(0)).getPageNumber());
		// the note's popup, with its own rectangle
		PopupAnnotation popup = ((BaseAnnotation) read.get(0)).getPopup();
		// Object 40's /Rect runs from 300 to 500 across, so it is 200 wide.
		assertEquals(200, popup.getRectangle().getWidth(), 0.01);
		assertTrue(first.get(0).contains("Popup"));

		// each is written back through the model: its values set anew, its appearance built from them
		for (Annotation a : read) {
			a.setColor(a.getColor());
			a.setModifiedDate(a.getModifiedDate());
			((BaseAnnotation) a).createAppearance();
		}
		Path out = dir.resolve("out.pdf");
		doc.saveToFile(out.toString());
		// A new PdfResources reads the saved file, so none of these objects come from the first
		// load.
		Vector<Annotation> again = new PdfResources(out.toString(), null).getPdfPage(0).getAnnotations();
		assertEquals(read.size(), again.size());
		for (int i = 0; i < TYPES.length; i++) {
			assertEquals(first.get(i), values(again.get(i)), TYPES[i][0]);
			// a stamp's appearance is rebuilt only when its image or kind changes, not its colour
			if (!TYPES[i][0].equals("Stamp"))
				assertNotNull(((BaseAnnotation) again.get(i)).getDictionary().get("AP"), TYPES[i][0]);
		}
	}

	@Test
	void aCalloutReadWithoutAnInnerRectangleIsCopied(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("in.pdf");
		Files.write(in, document().bytes());
		// the callout of the document has a /CL but no /RD; Copy takes a copy of it
		FreeTextCallout callout = (FreeTextCallout) new PdfResources(in.toString(), null).getPdfPage(0).getAnnotations().get(2);
		FreeTextCallout copy = (FreeTextCallout) callout.copy();
		assertArrayEquals(callout.getArrow(), copy.getArrow());
	}

	@Test
	void aCloudyCircleReadWithoutAnIntensityIsDrawn(@TempDir Path dir) throws Exception {
		Path in = dir.resolve("cloudy.pdf");
		// /BE asks for a cloudy border and leaves /I at its default, 0
		Files.write(in, new MiniPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 600 800] >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>")
				.obj(4, "<< /Type /Annot /Subtype /Circle /Rect [20 40 120 110] /C [1 0 0] /BE << /S /C >> >>").bytes());
		// Preemptive, so the drawing runs in another thread, and a drawing that never ends fails
		// after 20 seconds instead of hanging the run.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			BaseAnnotation circle = (BaseAnnotation) new PdfResources(in.toString(), null).getPdfPage(0).getAnnotations().get(0);
			circle.createAppearance();
			assertNotNull(circle.getAppearance());
		});
	}
}
