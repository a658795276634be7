/*
 * Adds annotations to a blank page in a loaded PDFNotesBean and performs the context menu's edits
 * through its UndoManager. Stacking order is checked by saving to a new file, reading it back with
 * PdfResources and joining the annotations' contents. Each letter's place is therefore its place
 * in the saved /Annots, where the last in the list is the one on top. The perimeter test checks
 * the page's list itself before and after undo.
 */
package com.solvalio.pdfNotes.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.annotations.appearance.PolygonAnnotation;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.undo.UndoManager;
import com.solvalio.pdfViewer.resources.MiniPdf;
import com.solvalio.swing.Edt;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Edits of the annotation context menu: bring to front / send to back of selected annotations
 * (ReorderAnnotationEdit), the page's /Annots order as saved and undo giving the former order
 * back; and an area measurement converted to a perimeter (PerimeterEdit).
 */
public class StackingOrderEditTest {

	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 300 200] >>")
			.obj(3, "<< /Type /Page /Parent 2 0 R >>");

	/** The contents of the page's annotations, in their saved order. */
	private static String saved(PDFNotesBean bean, Path dir, String name) throws Exception {
		// Each call saves to its own file name, so every order read comes from a fresh save.
		String file = dir.resolve(name).toString();
		bean.saveDocument(file);
		PdfPage page = new PdfResources(file, null).getPdfPage(0);
		StringBuilder order = new StringBuilder();
		for (Annotation a : page.getAnnotations())
			order.append(a.getContents());
		return order.toString();
	}

	private static SelectableAnnotationComponent component(PDFNotesBean bean, Annotation a) {
		// A fresh component is made at the origin for each call, and the edit is given these
		// components as the selection.
		return (SelectableAnnotationComponent) ((BaseAnnotation) a).createComponent(new Point2D.Double(0, 0), bean);
	}

	private static PDFNotesBean open(Path dir) throws Exception {
		Path file = dir.resolve("in.pdf");
		Files.write(file, DOC.bytes());
		PDFNotesBean bean = Edt.make(PDFNotesBean::new);
		bean.loadPDF(file.toString());
		return bean;
	}

	@Test
	void selectionGoesToFrontOrBackAndUndoRestoresTheOrder(@TempDir Path dir) throws Exception {
		PDFNotesBean bean = open(dir);
		PdfResources doc = (PdfResources) bean.getDocument();
		Vector<Annotation> added = new Vector<Annotation>();
		// Squares A to D, each 20 units further along x than the one before (0, 20, 40, 60), are
		// added to /Annots in that order.
		for (String name : new String[] { "A", "B", "C", "D" }) {
			Annotation square = doc.getAnnotationFactory().createSquare(name);
			square.setRectangle(new Rectangle2D.Double(20 * added.size(), 20, 100, 50));
			bean.addAnnotation((BaseAnnotation) square, 0, false);
			added.add(square);
		}
		UndoManager undo = bean.getUndoManager();
		assertEquals("ABCD", saved(bean, dir, "start.pdf"));

		// A and C selected, A last: both come above the rest, A on top.
		Vector<AnnotationComponent> others = new Vector<AnnotationComponent>();
		others.add((AnnotationComponent) component(bean, added.get(2)));
		// A is passed as the main component and C among the others. Both move to the end of the
		// list, C and then A.
		undo.performEdit(new ReorderAnnotationEdit(component(bean, added.get(0)), others, bean, null));
		assertEquals("BDCA", saved(bean, dir, "front.pdf"));
		undo.undo();
		assertEquals("ABCD", saved(bean, dir, "undone.pdf"));

		// Sent to the back, the last selected ends lowest.
		undo.performEdit(new ReorderAnnotationEdit(component(bean, added.get(3)), others, bean, null, true));
		assertEquals("DCAB", saved(bean, dir, "back.pdf"));
		undo.undo();
		assertEquals("ABCD", saved(bean, dir, "undone2.pdf"));
	}

	@Test
	void areaConvertedToPerimeterTakesItsPlaceAndUndoPutsItBack(@TempDir Path dir) throws Exception {
		PDFNotesBean bean = open(dir);
		PdfResources doc = (PdfResources) bean.getDocument();
		// Three vertices, two sides of a 100 by 50 box.
		Vertices square = new Vertices();
		square.addVertex(10, 10);
		square.addVertex(110, 10);
		square.addVertex(110, 60);
		PolygonAnnotation area = new PolygonAnnotation("Area", square, "PolygonDimension", //$NON-NLS-1$ //$NON-NLS-2$
				(DocumentContext) doc.getResourceManager());
		bean.addAnnotation(area, 0, false);

		// PerimeterEdit replaces the area on the page with a polyline dimension of the same
		// vertices, so the page still has one annotation.
		bean.getUndoManager().performEdit(new PerimeterEdit(area, true, bean));
		Vector<Annotation> annots = ((PdfResources) bean.getDocument()).getPdfPage(0).getAnnotations();
		assertEquals(1, annots.size());
		PolyLineAnnotation perimeter = (PolyLineAnnotation) annots.get(0);
		assertEquals("PolyLineDimension", perimeter.getIntent()); //$NON-NLS-1$
		assertEquals(3, perimeter.getVertices().getVertexCount());

		bean.getUndoManager().undo();
		annots = ((PdfResources) bean.getDocument()).getPdfPage(0).getAnnotations();
		assertEquals(1, annots.size());
		// Undo leaves one annotation again, equal to the area.
		assertEquals(area, annots.get(0));
	}
}
