/*
 * Tests PageResources on a three-level page tree read from MiniPdf. Lookups are made through
 * chains of PageResources, each built from a parent and an optional resource dictionary. Names
 * added to a form go into resources seeded from the nearest ancestor. mergeResources returns
 * per-category renamings that renameResources then applies to content bytes. The loaded objects
 * are changed in place, so each test loads DOC afresh.
 */
package com.solvalio.pdfViewer.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The resources of pages and forms: names looked up through the parent resources, resources
 * inherited down the page tree, new names given to objects, and resources of one set merged
 * into another with the content renamed to match.
 */
public class PageResourcesTest {

	/**
	 * Root node resources: /F1 and /Img; middle node: /F2 only; page 6 has /F1 of its own.
	 * Object 9 is a form XObject without resources.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
			.obj(2, "<< /Type /Pages /Kids [3 0 R] /Count 1 /Resources << /Font << /F1 4 0 R >>"
					+ " /XObject << /Img 8 0 R >> /ProcSet [/PDF /Text] >> >>")
			.obj(3, "<< /Type /Pages /Parent 2 0 R /Kids [6 0 R] /Count 1 /Resources << /Font << /F2 5 0 R >> >> >>")
			.obj(4, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
			.obj(5, "<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>")
			.obj(6, "<< /Type /Page /Parent 3 0 R /Resources << /Font << /F1 7 0 R >> >> >>")
			.obj(7, "<< /Type /Font /Subtype /Type1 /BaseFont /Times-Roman >>")
			.obj(8, "<< /Type /XObject /Subtype /Image /Width 1 /Height 1 /Length 1 >>\nstream\nA\nendstream")
			.obj(9, "<< /Type /XObject /Subtype /Form /BBox [0 0 10 10] /Length 0 >>\nstream\n\nendstream");

	/**
	 * Builds a reference in the catalog's own document, so any object in the file can be reached
	 * by number. Generation 0 matches what MiniPdf writes.
	 */
	private static PdfDictionary node(PdfDictionary catalog, int objectNumber) throws Exception {
		PDFReference any = catalog.getReference();
		return (PdfDictionary) new PDFReference(any.getDocument(), objectNumber, 0).getObject();
	}

	@Test
	void namesAreFoundHereElseInTheParentResources() throws Exception {
		PdfDictionary catalog = DOC.load();
		// The parent comes first, then the node's own resource dictionary; the root has no parent.
		PageResources root = new PageResources(null, (PdfDictionary) node(catalog, 2).get("Resources"));
		PageResources page = new PageResources(root, (PdfDictionary) node(catalog, 6).get("Resources"));

		// Page 6's own F1 (object 7) shadows the root's F1 (object 4), while the root alone still
		// finds Helvetica.
		assertEquals("Times-Roman", page.findFont("F1").get("BaseFont").getStringValue());
		assertEquals("Helvetica", root.findFont("F1").get("BaseFont").getStringValue());
		// The page has no XObject category, so Img is found in the root. F9 is in neither and
		// gives null.
		assertTrue(page.findXObject("Img") instanceof PDFStream);
		assertNull(page.findFont("F9"));
		// a form without resources of its own sees those of its page
		PageResources form = new PageResources(page, null);
		assertEquals("Times-Roman", form.findFont("F1").get("BaseFont").getStringValue());
	}

	@Test
	void pageTakesOnTheCategoriesOfTheNodesAbove() throws Exception {
		PdfDictionary page = node(DOC.load(), 6);
		// Works on the page dictionary itself, filling its Resources from the nodes up its /Parent
		// chain.
		PageResources.inheritResources(page);

		PdfDictionary resources = (PdfDictionary) page.get("Resources");
		// the page's own Font category wins: the middle node's /F2 is not added to it
		PdfDictionary fonts = (PdfDictionary) resources.get("Font");
		assertEquals("Times-Roman", ((PdfDictionary) fonts.get("F1")).get("BaseFont").getStringValue());
		assertNull(fonts.get("F2"));
		// the root's XObject category comes down, its entry still a reference
		PdfDictionary xobjects = (PdfDictionary) resources.get("XObject");
		// Neither the page nor node 3 has an XObject category, so node 2's comes down. getEntry
		// gives the raw entry, while get, used above for F1, reaches the resolved font.
		assertTrue(xobjects.getEntry("Img") instanceof PDFReference);
	}

	@Test
	void formGetsResourcesSeededFromTheNearestOnes() throws Exception {
		PdfDictionary catalog = DOC.load();
		PageResources root = new PageResources(null, (PdfDictionary) node(catalog, 2).get("Resources"));
		// The page level has no resource dictionary, so the nearest resources are the root's.
		PageResources page = new PageResources(root, null);
		PdfDictionary formDict = node(catalog, 9);
		PageResources form = new PageResources(page, null);

		// With false nothing is made, and a form without Resources gives null.
		assertNull(form.ensureResources(formDict, false));
		PdfDictionary made = form.ensureResources(formDict, true);

		// The new dictionary is stored in the form under Resources, and a second call returns it
		// instead of making another.
		assertSame(made, formDict.get("Resources"));
		assertSame(made, form.ensureResources(formDict, true));
		// the categories of the root (the page has none), entries as references
		assertTrue(((PdfDictionary) made.get("Font")).getEntry("F1") instanceof PDFReference);
		assertTrue(((PdfDictionary) made.get("XObject")).getEntry("Img") instanceof PDFReference);
		assertNull(made.get("Shading"));
		// a copy of the root's ProcSet, not the same array
		PdfArray procSet = (PdfArray) made.get("ProcSet");
		assertEquals(2, procSet.size());
		// This compares identity: the ProcSet must be a separate array, so that editing the form's
		// copy leaves the root's untouched.
		assertTrue(procSet != ((PdfDictionary) node(catalog, 2).get("Resources")).get("ProcSet"));
	}

	@Test
	void objectsAreNamedInTheResourcesOfTheirContainer() throws Exception {
		PdfDictionary catalog = DOC.load();
		PageResources root = new PageResources(null, (PdfDictionary) node(catalog, 2).get("Resources"));
		PdfDictionary formDict = node(catalog, 9);
		// The form's parent is the root directly. The middle node with its F2 is not in this
		// chain, so F2 is free.
		PageResources form = new PageResources(root, null);
		PDFReference helvetica = new PDFReference(catalog.getReference().getDocument(), 4, 0);
		PDFReference courier = new PDFReference(catalog.getReference().getDocument(), 5, 0);
		PDFReference image = new PDFReference(catalog.getReference().getDocument(), 8, 0);

		// a font already named keeps its name; a new one gets the first free name
		assertEquals("F1", form.nameFont(formDict, helvetica));
		// Courier is in no Font category of the chain, so it gets F2. Asking again finds the entry
		// just added and returns the same name.
		assertEquals("F2", form.nameFont(formDict, courier));
		assertEquals("F2", form.nameFont(formDict, courier));
		// Object 8 already stands as Img in the root, so that name is kept.
		assertEquals("Img", form.nameImage(formDict, image));

		PdfDictionary fonts = (PdfDictionary) ((PdfDictionary) formDict.get("Resources")).get("Font");
		// The name was written into the form's own Resources, seeded from the root's categories.
		// The raw entry must equal the courier reference.
		assertEquals(courier, fonts.getEntry("F2"));
		assertEquals("Courier", form.findFont("F2").get("BaseFont").getStringValue());
		// the root's own Font category is left as it was
		assertNull(root.findFont("F2"));
	}

	/**
	 * A page names what its content draws by the kind of object: fonts, images and forms in
	 * their categories; a form may be given the name it is to have; a name taken out is gone.
	 */
	@Test
	void objectsAreNamedByTheirKind() throws Exception {
		PdfDictionary catalog = DOC.load();
		PdfDictionary page = node(catalog, 6);
		// With no parent, names are looked up and added only in page 6's own resources.
		PageResources resources = new PageResources(null, (PdfDictionary) page.get("Resources"));
		com.solvalio.pdf.content.XRefDocumentLoader doc = (com.solvalio.pdf.content.XRefDocumentLoader) catalog.getReference().getDocument();
		PDFReference courier = new PDFReference(doc, 5, 0);
		PDFReference image = new PDFReference(doc, 8, 0);
		PDFReference form = new PDFReference(doc, 9, 0);
		// The graphics state is added to the document as an indirect object so it can be named by
		// reference. Its /Type is the only thing that marks its kind.
		PdfDictionary gs = new PdfDictionary();
		gs.put("Type", new com.solvalio.pdf.objects.PdfName("ExtGState"));
		PDFReference gsRef = doc.addIndirectObject(gs);

		// F1 is taken by object 7, so Courier gets F2. Images, forms and graphics states each have
		// their own prefix, counted from 1.
		assertEquals("F2", resources.nameObject(page, courier));
		assertEquals("Img1", resources.nameObject(page, image));
		assertEquals("Frm1", resources.nameObject(page, form));
		assertEquals("GS1", resources.nameObject(page, gsRef));
		// findExtGState returns the very dictionary that was added.
		assertSame(gs, resources.findExtGState("GS1"));

		// an explicit name replaces what it stood for
		assertEquals("Logo", resources.nameForm(page, form, "Logo"));
		assertEquals(9, resources.findXObject("Logo").getObjectNumber());

		// Removing Img1 drops only that name. Frm1 still names object 9 even after Logo was given
		// to the same form.
		resources.removeXObject("Img1");
		assertNull(resources.findXObject("Img1"));
		assertTrue(resources.findXObject("Frm1") != null);
	}

	@Test
	void mergedNamesThatClashAreRenamedInTheContent() throws Exception {
		PdfDictionary catalog = DOC.load();
		PdfDictionary target = (PdfDictionary) node(catalog, 2).get("Resources");
		PdfDictionary source = (PdfDictionary) node(catalog, 6).get("Resources");

		// Both are the file's own dictionaries, and the merge writes into the root's resources.
		// The result maps each category to a Hashtable from old name to new name.
		Hashtable renamings = PageResources.mergeResources(target, source);

		Hashtable fonts = (Hashtable) renamings.get("Font");
		// F1 clashes (Helvetica in the target, Times-Roman in the source), so the source's font is
		// added under F1_1 and the target keeps its F1.
		assertEquals("F1_1", fonts.get("F1"));
		PdfDictionary targetFonts = (PdfDictionary) target.get("Font");
		assertEquals("Helvetica", ((PdfDictionary) targetFonts.get("F1")).get("BaseFont").getStringValue());
		assertEquals("Times-Roman", ((PdfDictionary) targetFonts.get("F1_1")).get("BaseFont").getStringValue());

		PDFStream content = new PDFStream();
		content.setData("BT /F1 12 Tf (a) Tj /F10 9 Tf ET /Img Do".getBytes(StandardCharsets.ISO_8859_1));
		// The source has no XObject category, so the merge gives no XObject renaming. One is added
		// by hand to check a second category.
		Hashtable xobjects = new Hashtable();
		xobjects.put("Img", "Img_1");
		renamings.put("XObject", xobjects);
		// Only whole name tokens are replaced: /F10 is untouched although it starts with F1, and
		// the string (a) is left as it is.
		byte[] renamed = PageResources.renameResources(renamings, content);
		assertEquals("BT /F1_1 12 Tf (a) Tj /F10 9 Tf ET /Img_1 Do", new String(renamed, StandardCharsets.ISO_8859_1));
	}
}
