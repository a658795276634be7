/*
 * Shows the bean in a frame, loads a blank page and installs a MeasurementController at 10 ft per
 * 100 points, then draws shapes with MultiVertexTool by dispatching mouse and key events to the
 * glass-pane AnnotationLayer on the Swing thread. draw clicks CORNERS in view pixels and ends a
 * shape either with a double click on its last corner or with a press beside the first, and
 * assertCorners maps the same pixels through the view transform to check the stored vertices. All
 * shapes pile up on the one page, so each expected count includes those left by earlier steps and
 * by the undo.
 */
package com.solvalio.pdfNotes.measure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.dialogs.AnnotationView;
import com.solvalio.pdfNotes.dialogs.PolygonComponent;
import com.solvalio.pdfNotes.dialogs.PolygonShape;
import com.solvalio.pdfNotes.dialogs.VertexShapeEditor;
import com.solvalio.pdfNotes.settings.AreaTool;
import com.solvalio.pdfNotes.settings.PerimeterTool;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The perimeter and area tools of the editor, clicked vertex by vertex over a page zoomed to fit
 * its width, once the scale is calibrated (100 points are 10 feet): the shapes land where they were
 * clicked, labelled with their length and area in feet, each as one undoable edit; a double click
 * on the last corner ends either.
 */
public class MultiVertexToolTest {

	/** The corners of a square of 100 pixels of the page view, clicked in this order. */
	private static final int[][] CORNERS = { { 50, 40 }, { 150, 40 }, { 150, 140 }, { 50, 140 } };

	@Test
	void clickedPerimeterAndAreaAreLabelledInTheCalibratedUnits(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
				.obj(3, "<< /Type /Page /Parent 2 0 R >>").bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		JFrame frame = new JFrame();
		try {
			SwingUtilities.invokeAndWait(() -> {
				frame.add(bean);
				frame.setSize(800, 600);
				frame.setVisible(true);
			});
			bean.loadPDF(file.toString());
			PdfPage page = (PdfPage) bean.getDocument().getIPage(0);
			PageView view = (PageView) bean.getPageView(1);
			SwingUtilities.invokeAndWait(() -> {
				MeasurementController controller = new MeasurementController(bean);
				bean.putClientProperty(AnnotationView.DIMENSION_CONTROLLER_KEY, controller);
				controller.setScale(10, "ft", 100, true);
			});
			// A side of 100 pixels in points, and in feet.
			double side = view.getViewTransform().transform(new Point2D.Double(150, 40), null).getX()
					- view.getViewTransform().transform(new Point2D.Double(50, 40), null).getX();
			// side is the page length of 100 view pixels and feet its length at this scale; if 100
			// pixels came to 120 points, feet would be 12.
			double feet = side / 10;
			DocumentContext context = (DocumentContext) bean.getDocument().getResourceManager();

			// A perimeter of three corners, finished by a double click on the last.
			PolyLineAnnotation polyline = new PolyLineAnnotation((String) null, "PolyLineDimension", context);
			PerimeterTool.setDefaultProperties(polyline);
			// Three corners ended by a double click give two sides of length side, hence a label
			// of 2 * feet.
			draw(bean, view, new PolygonShape(polyline, new Point2D.Double(0, 0), bean), 3, true);
			assertEquals(1, page.getAnnotations().size());
			assertCorners(view, polyline.getVertices(), 3);
			assertEquals(String.format("%.2f ft", 2 * feet), polyline.getContents());

			// An area of four corners, closed by a click on the first.
			PolygonAnnotation polygon = new PolygonAnnotation((String) null, "PolygonDimension", context);
			AreaTool.setDefaultProperties(polygon);
			// Four corners closed by the extra press on the first make the full square, whose
			// label is feet squared, for example 12 times 12 gives "144.00 sq ft".
			draw(bean, view, new PolygonComponent(polygon, new Point2D.Double(0, 0), bean), 4, false);
			assertEquals(2, page.getAnnotations().size());
			assertCorners(view, polygon.getVertices(), 4);
			assertEquals(String.format("%.2f sq ft", feet * feet), polygon.getContents());
			// Each shows on the page with a view of its own.
			assertEquals(2, view.getComponentCount());

			// One undo takes off the last edit, the area, leaving the perimeter as the only
			// annotation.
			bean.getUndoManager().undo();
			assertEquals(1, page.getAnnotations().size());
			assertEquals(polyline, page.getAnnotations().get(0));

			// An area ends on a double click on its last corner, as a polygon does.
			PolygonAnnotation area = new PolygonAnnotation((String) null, "PolygonDimension", context);
			AreaTool.setDefaultProperties(area);
			draw(bean, view, new PolygonComponent(area, new Point2D.Double(0, 0), bean), 4, true);
			// Two again: the perimeter and this area.
			assertEquals(2, page.getAnnotations().size());
			assertCorners(view, area.getVertices(), 4);

			// In acres, with 100 points at 1000 feet shown in feet and inches: an acre is 43560 sq ft.
			AreaTool.setDefaultUnitsStringType(2);
			// The controller stored earlier is fetched again through the client property to change
			// its scale.
			SwingUtilities.invokeAndWait(() -> ((MeasurementController) bean.getClientProperty(AnnotationView.DIMENSION_CONTROLLER_KEY))
					.setScale(1000, "ft' in\"", 100, true));
			PolygonAnnotation acres = new PolygonAnnotation((String) null, "PolygonDimension", context);
			AreaTool.setDefaultProperties(acres);
			draw(bean, view, new PolygonComponent(acres, new Point2D.Double(0, 0), bean), 4, false);
			// At 1000 ft per 100 points each side is 100 * feet feet; for example feet of 10 gives
			// 1000 ft sides, 1,000,000 sq ft, and 22.96 after dividing by 43560, which must equal
			// the first word of the label.
			assertEquals(String.format("%.2f", 100 * feet * 100 * feet / 43560), acres.getContents().split(" ")[0]);

			// Enter adds no area while the edge to the pointer crosses the first edge, and adds it
			// where none crosses.
			PolygonAnnotation crossed = new PolygonAnnotation((String) null, "PolygonDimension", context);
			AreaTool.setDefaultProperties(crossed);
			AnnotationLayer layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
			SwingUtilities.invokeAndWait(() -> {
				new MultiVertexTool(new PolygonComponent(crossed, new Point2D.Double(0, 0), bean), true).attach(bean, layer);
				// Corners 0, 2 and 1 in that order: the first edge is the diagonal from top left
				// to bottom right, then the right side goes up.
				for (int[] corner : new int[][] { CORNERS[0], CORNERS[2], CORNERS[1] }) {
					Point p = SwingUtilities.convertPoint(view, corner[0], corner[1], layer);
					post(layer, MouseEvent.MOUSE_MOVED, p, 0, 0);
					post(layer, MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK, 1);
					post(layer, MouseEvent.MOUSE_RELEASED, p, 0, 1);
				}
				// An edge from corner 1 at 150, 40 to corner 3 at 50, 140 crosses the diagonal at
				// 100, 90, so Enter adds nothing and the count stays at 3.
				enterAt(view, layer, CORNERS[3]);
			});
			assertEquals(3, page.getAnnotations().size());
			// From 150, 40 to 100, 20 and back to 50, 40 no edge crosses another, so Enter adds
			// the area as the fourth annotation.
			SwingUtilities.invokeAndWait(() -> enterAt(view, layer, new int[] { 100, 20 }));
			assertEquals(4, page.getAnnotations().size());
		} finally {
			AreaTool.setDefaultUnitsStringType(0);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * Attaches a new tool, then for each corner sends a move, a press and a release; with
	 * doubleClick the closing press is skipped and a click with count 2 on the last corner ends
	 * the shape, otherwise a press one pixel right and down of corner 0 closes it.
	 */
	private static void draw(PDFNotesBean bean, PageView view, VertexShapeEditor editor, int corners, boolean doubleClick) throws Exception {
		AnnotationLayer layer = (AnnotationLayer) bean.getRootPane().getGlassPane();
		SwingUtilities.invokeAndWait(() -> {
			new MultiVertexTool(editor, true).attach(bean, layer);
			for (int i = 0; i <= corners; i++) {
				// The last press closes the area on its first corner.
				int[] corner = i < corners ? CORNERS[i] : new int[] { CORNERS[0][0] + 1, CORNERS[0][1] + 1 };
				if (i == corners && doubleClick)
					break;
				Point p = SwingUtilities.convertPoint(view, corner[0], corner[1], layer);
				post(layer, MouseEvent.MOUSE_MOVED, p, 0, 0);
				post(layer, MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK, 1);
				post(layer, MouseEvent.MOUSE_RELEASED, p, 0, 1);
			}
			if (doubleClick) {
				Point p = SwingUtilities.convertPoint(view, CORNERS[corners - 1][0], CORNERS[corners - 1][1], layer);
				// Only a MOUSE_CLICKED with count 2 is sent, with no press or release, at the
				// corner that was already placed last.
				post(layer, MouseEvent.MOUSE_CLICKED, p, 0, 2);
			}
		});
	}

	/** Moves the pointer there, twice as a move checks the shape before its last vertex follows, and presses Enter. */
	private static void enterAt(PageView view, AnnotationLayer layer, int[] at) {
		Point p = SwingUtilities.convertPoint(view, at[0], at[1], layer);
		post(layer, MouseEvent.MOUSE_MOVED, p, 0, 0);
		post(layer, MouseEvent.MOUSE_MOVED, p, 0, 0);
		// dispatchEvent hands Enter straight to the layer, so it does not depend on which
		// component has focus.
		layer.dispatchEvent(new KeyEvent(layer, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
	}

	private static void post(AnnotationLayer layer, int id, Point p, int modifiers, int clicks) {
		// Moves carry NOBUTTON and every other event BUTTON1; none is a popup trigger.
		layer.dispatchEvent(new MouseEvent(layer, id, System.currentTimeMillis(), modifiers, p.x, p.y, clicks, false,
				id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
	}

	/**
	 * Checks the first corners vertices against the clicked pixels mapped to page points, x and y
	 * each within 1.0.
	 */
	private static void assertCorners(PageView view, Vertices vertices, int corners) {
		for (int i = 0; i < corners; i++) {
			Point2D expected = view.getViewTransform().transform(new Point2D.Double(CORNERS[i][0], CORNERS[i][1]), null);
			assertEquals(expected.getX(), vertices.getVertex(i).getX(), 1.0);
			assertEquals(expected.getY(), vertices.getVertex(i).getY(), 1.0);
		}
	}
}
