/*
 * Opens a two-page file with seven links on page 1, one per action kind, in a visible viewer bean.
 * It then sends each link a left-button release and checks what the action changed: the page
 * number, a field's visibility, a layer's state, a field's value, the URI handed to handleAction,
 * or the file loaded. The bean and frame are made inside Edt.run and passed out through
 * one-element arrays. Each click first goes back to page 1, so every check starts from the same
 * page, and the frame is disposed in finally even when a check fails.
 */
package com.solvalio.pdf.annotations.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.SetOCGState;
import com.solvalio.pdf.actions.URLAction;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.form.TextField;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A click on a link in the viewer bean runs its action: go to a page, a named action, hide a
 * field, toggle a layer, JavaScript, a URI handed to the bean's handler, go to another file.
 */
public class ActionComponentTest {

	/**
	 * Each entry is the body of one /A dictionary; links() puts entry i into a link annotation
	 * numbered 20 + i.
	 */
	private static final String[] ACTIONS = { "/S /GoTo /D [4 0 R /Fit]", "/S /Named /N /NextPage",
			"/S /Hide /T (name) /H true", "/S /SetOCGState /State [/Toggle 7 0 R]",
			"/S /JavaScript /JS (this.getField\\(\"name\"\\).value = \"js ran\";)", "/S /URI /URI (http://example.com/x)",
			"/S /GoToR /F (other.pdf) /D [1 /Fit]" };

	private static byte[] links() {
		MiniPdf pdf = new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [8 0 R] /DA (/Helv 12 Tf 0 g) /DR << /Font << /Helv 6 0 R >> >> >>"
						+ " /OCProperties << /OCGs [7 0 R] /D << /ON [7 0 R] >> >> >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 400 400] >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R /Contents 5 0 R /Annots [8 0 R 20 0 R 21 0 R 22 0 R 23 0 R 24 0 R 25 0 R 26 0 R] >>")
				.obj(4, "<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>")
				.obj(5, "<< /Length 0 >>\nstream\n\nendstream")
				.obj(6, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
				.obj(7, "<< /Type /OCG /Name (Layer) >>")
				.obj(8, "<< /FT /Tx /T (name) /V (hello) /Type /Annot /Subtype /Widget /Rect [250 300 380 325] /P 3 0 R /F 4 >>");
		// Links are stacked 40 points apart down the page, so none overlap: entry 0 gets [20 360
		// 200 380] and entry 6 gets [20 120 200 140]. Object 8 is the text field widget that the
		// Hide and JavaScript actions name.
		for (int i = 0; i < ACTIONS.length; i++)
			pdf.obj(20 + i, "<< /Type /Annot /Subtype /Link /Rect [20 " + (360 - 40 * i) + " 200 " + (380 - 40 * i) + "] /A << " + ACTIONS[i] + " >> >>");
		return pdf.bytes();
	}

	/** Releases the left button, clicked once, on the link of page 1 whose action is of the type. */
	private static Action click(PDFViewerBean bean, Class<? extends Action> type) throws Exception {
		// A one-element array, because the lambda can only write into an effectively final local.
		Action[] clicked = new Action[1];
		Edt.run(() -> {
			bean.setPage(1);
			for (Component c : bean.getPageView(1).getComponents()) {
				List<Action> actions = c instanceof AnnotationComponent ? ((BaseAnnotation) ((AnnotationComponent) c).getAnnotation()).getActions() : null;
				// Only the first component whose first action matches is clicked. The release
				// carries the left button, a click count of 1 and the point 5,5 inside the
				// component.
				if (clicked[0] == null && actions != null && type.isInstance(actions.get(0))) {
					clicked[0] = actions.get(0);
					c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
				}
			}
		});
		return clicked[0];
	}

	@Test
	void clickingALinkRunsItsAction(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("links.pdf");
		Files.write(file, links());
		Files.write(dir.resolve("other.pdf"), new MiniPdf().obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R 4 0 R 5 0 R] /Count 3 /MediaBox [0 0 400 400] >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R >>").obj(4, "<< /Type /Page /Parent 2 0 R >>").obj(5, "<< /Type /Page /Parent 2 0 R >>").bytes());

		Vector<Action> handed = new Vector<Action>();
		PDFViewerBean[] bean = new PDFViewerBean[1];
		JFrame[] frame = new JFrame[1];
		Edt.run(() -> {
			// the URI is only recorded: the bean itself would ask before opening a browser
			bean[0] = new PDFViewerBean() {
				@Override
				public void handleAction(Action action) {
					handed.add(action);
					if (!(action instanceof URLAction))
						super.handleAction(action);
				}
			};
			frame[0] = new JFrame();
			frame[0].getContentPane().add(bean[0]);
			frame[0].setSize(800, 700);
			frame[0].setVisible(true);
			bean[0].loadPDF(file.toString());
		});
		try {
			PDFViewerBean b = bean[0];
			// The GoTo names object 4, the second kid of the page tree, so the bean lands on page
			// 2.
			click(b, com.solvalio.pdf.actions.GotoPageAction.class);
			Edt.run(() -> assertEquals(2, b.getPageNumber()));
			// click sets page 1 again, so landing on 2 shows that NextPage ran, not that a page
			// was left over from the GoTo.
			click(b, com.solvalio.pdf.actions.NamedAction.class);
			Edt.run(() -> assertEquals(2, b.getPageNumber()));

			click(b, com.solvalio.pdf.actions.HideShowAction.class);
			Edt.run(() -> assertTrue(((Widget) b.getAcroForm().getField("name").getWidgets().get(0)).isHidden()));

			SetOCGState ocg = (SetOCGState) click(b, SetOCGState.class);
			// The layer starts on through /D /ON in the catalog, so the Toggle must leave it off.
			Edt.run(() -> assertFalse(((Layer) ocg.getSequenceList().get(0).getLayerList().get(0)).isVisible()));

			click(b, com.solvalio.pdf.actions.JSAction.class);
			Edt.run(() -> assertEquals("js ran", ((TextField) b.getAcroForm().getField("name")).getValue()));

			click(b, URLAction.class);
			// handed keeps every action the bean was given; the last one is the URI, which the
			// override did not pass on.
			assertEquals("http://example.com/x", ((URLAction) handed.lastElement()).getURL());

			// The remote GoTo opens other.pdf beside links.pdf, and its /D page 1 counts from
			// zero, so the bean shows page 2 of 3.
			click(b, com.solvalio.pdf.actions.GotoPageRemoteAction.class);
			Edt.run(() -> {
				assertEquals(3, b.getPageCount());
				assertEquals(2, b.getPageNumber());
			});
		} finally {
			Edt.run(() -> frame[0].dispose());
		}
	}
}
