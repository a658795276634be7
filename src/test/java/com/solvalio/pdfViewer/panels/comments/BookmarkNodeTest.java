/*
 * Builds BookmarkNode trees from the outline of a small in-memory document and checks the actions
 * each item gets. It also writes actions to dictionaries with ActionUtil.buildActionDict and reads
 * them back with appendActions. Reading takes the catalog, FormOptions and a LayerManager loaded
 * from /OCProperties. Writing takes a page-tree node, or null, and the page height 792, which
 * flips y: a Y of 92 is written as 700. The nested tests cover a nested page tree, a destination
 * by index when there is no tree, an item with no action type, and taking GoTos to a deleted page
 * out of an action list.
 */
package com.solvalio.pdfViewer.panels.comments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.NamedAction;
import com.solvalio.pdf.actions.NullAction;
import com.solvalio.pdf.actions.SetOCGState;
import com.solvalio.pdf.actions.URLAction;
import com.solvalio.pdf.annotations.support.ActionUtil;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.util.Vector;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The outline of a document as the viewer reads it: each item's actions, from its /Dest or its
 * /A chain, resolved to the pages of the document; and actions written back as action
 * dictionaries.
 */
public class BookmarkNodeTest {

	/**
	 * Two pages (4 and 5, 792 high). Outline items: "Dest" jumps to page 2 by /Dest; "Chain" runs
	 * a GoTo to page 1, then a URI, then a named action, by /Next; "Named" goes to the named
	 * destination "intro" (page 2, from /Dests); "Lost" points at a page that is not in the
	 * document; "Layers" hides layer 12 and toggles 13.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /Outlines 3 0 R /Dests << /intro [5 0 R /Fit] >>"
					+ " /OCProperties << /OCGs [12 0 R 13 0 R] /D << /Order [12 0 R 13 0 R] >> >> >>")
			.obj(2, "<< /Type /Pages /Kids [4 0 R 5 0 R] /Count 2 >>")
			.obj(3, "<< /Type /Outlines /First 6 0 R /Last 10 0 R /Count 5 >>")
			.obj(4, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>")
			.obj(5, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>")
			.obj(6, "<< /Title (Dest) /Parent 3 0 R /Next 7 0 R /Dest [5 0 R /XYZ 72 700 null] >>")
			.obj(7, "<< /Title (Chain) /Parent 3 0 R /Prev 6 0 R /Next 8 0 R /A << /S /GoTo /D [4 0 R /FitH 500]"
					+ " /Next << /S /URI /URI (http://example.com/) /Next << /S /Named /N /NextPage >> >> >> >>")
			.obj(8, "<< /Title (Named) /Parent 3 0 R /Prev 7 0 R /Next 9 0 R /A << /S /GoTo /D (intro) >> >>")
			.obj(9, "<< /Title (Lost) /Parent 3 0 R /Prev 8 0 R /Next 10 0 R /Dest [11 0 R /Fit] >>")
			.obj(10, "<< /Title (Layers) /Parent 3 0 R /Prev 9 0 R /A << /S /SetOCGState /State [/OFF 12 0 R /Toggle 13 0 R] >> >>")
			.obj(11, "<< /Type /Page /MediaBox [0 0 612 792] >>")
			.obj(12, "<< /Type /OCG /Name (Base) >>")
			.obj(13, "<< /Type /OCG /Name (Notes) >>");

	/**
	 * Resolves object number, generation 0, in the catalog's own document, so assertSame can
	 * compare it with what a dictionary or destination yields; that needs resolving to give the
	 * same instance each time.
	 */
	private static PdfDictionary object(PdfDictionary catalog, int number) throws Exception {
		return (PdfDictionary) new PDFReference(catalog.getReference().getDocument(), number, 0).getObject();
	}

	/**
	 * Layers are loaded before the node is built, so an item's SetOCGState can be matched to them;
	 * the root is the /Outlines dictionary, and its five items become children 0 to 4 in /Next
	 * order.
	 */
	private static BookmarkNode outline(PdfDictionary catalog) throws Exception {
		LayerManager layers = new LayerManager();
		layers.loadLayers(catalog);
		return new BookmarkNode(null, (PdfDictionary) catalog.get("Outlines"), catalog, null, new FormOptions(catalog), layers, false);
	}

	@Test
	void bookmarkActionsResolveToTheirPages() throws Exception {
		BookmarkNode root = outline(DOC.load());
		// /Count 5 and the /Next chain from object 6 to object 10 both give five items.
		assertEquals(5, root.getChildCount());

		BookmarkNode dest = (BookmarkNode) root.getChildAt(0);
		assertEquals("Dest", dest.getTitle());
		assertEquals(1, dest.getActions().size());
		GotoPageAction toPage2 = (GotoPageAction) dest.getActions().get(0);
		// /Dest names object 5, the second kid of the page tree, so the page number is 2 and
		// counts from 1.
		assertEquals(2, toPage2.getPageNumber());

		BookmarkNode named = (BookmarkNode) root.getChildAt(2);
		// "intro" is looked up in the catalog's /Dests, which sends it to object 5, page 2.
		assertEquals(2, ((GotoPageAction) named.getActions().get(0)).getPageNumber());
	}

	@Test
	void anActionChainIsReadInOrder() throws Exception {
		Vector<Action> actions = outline(DOC.load()).getChildBookmarkAt(1).getActions();

		// Each /Next nested inside an action becomes the next entry: GoTo, then URI, then the
		// named action.
		assertEquals(3, actions.size());
		GotoPageAction toPage1 = (GotoPageAction) actions.get(0);
		assertEquals(1, toPage1.getPageNumber());
		// /FitH reads as zoom mode 2.
		assertEquals(2, toPage1.getZoomMode());
		// /FitH 500 on a 792-high page: 792 - 500 = 292.
		assertEquals(292, toPage1.getY());
		assertEquals("http://example.com/", ((URLAction) actions.get(1)).getURL());
		assertEquals("NextPage", ((NamedAction) actions.get(2)).getActionName());
	}

	@Test
	void aDestinationOutsideTheDocumentGivesNoAction() throws Exception {
		BookmarkNode lost = (BookmarkNode) outline(DOC.load()).getChildAt(3);
		assertEquals("Lost", lost.getTitle());
		// Object 11 is not among the /Kids of the page tree, so it has no page number and the item
		// gets an empty list, not a GoTo.
		assertTrue(lost.getActions().isEmpty());
	}

	@Test
	void setOCGStateNamesTheLayersOfTheDocument() throws Exception {
		PdfDictionary catalog = DOC.load();
		LayerManager layers = new LayerManager();
		layers.loadLayers(catalog);
		BookmarkNode root = new BookmarkNode(null, (PdfDictionary) catalog.get("Outlines"), catalog, null, new FormOptions(catalog), layers, false);

		SetOCGState state = (SetOCGState) root.getChildBookmarkAt(4).getActions().get(0);
		// One sequence for /OFF 12 0 R and one for /Toggle 13 0 R.
		assertEquals(2, state.getSequenceList().size());
		SetOCGState.Sequence off = state.getSequenceList().get(0);
		assertEquals(SetOCGState.OCG_ACTION_OFF, off.getOCGAction());
		// The layer is the LayerManager's own object, matched by its place in /OCGs: object 12 is
		// layer 0 and object 13 is layer 1.
		assertSame(layers.getLayerAt(0), off.getLayerList().get(0));
		SetOCGState.Sequence toggle = state.getSequenceList().get(1);
		assertEquals(SetOCGState.OCG_ACTION_TOGGLE, toggle.getOCGAction());
		assertSame(layers.getLayerAt(1), toggle.getLayerList().get(0));
	}

	@Test
	void newActionsReplaceTheOldOnAnItemReadWithoutItsDictionary() throws Exception {
		BookmarkNode chain = (BookmarkNode) outline(DOC.load()).getChildAt(1);
		Vector<Action> actions = new Vector<Action>();
		actions.add(new URLAction("http://example.org/"));

		chain.setActions(actions);

		// The chain's three actions are gone; only the new one is left.
		assertEquals(1, chain.getActions().size());
		assertEquals("http://example.org/", ((URLAction) chain.getActions().get(0)).getURL());
	}

	@Nested
	class WritingActions {

		@Test
		void aGoToIsWrittenWithAReferenceToItsPage() throws Exception {
			PdfDictionary catalog = DOC.load();
			GotoPageAction action = new GotoPageAction(2);
			// Mode 4 is written as /XYZ, as the checks below show.
			action.setZoomMode(4);
			action.setX(72);
			action.setY(92);

			// The /Pages root is where page 2's dictionary is looked up; with height 792, Y 92
			// becomes 792 - 92 = 700.
			PdfDictionary dict = ActionUtil.buildActionDict(action, (PdfDictionary) catalog.get("Pages"), 792);

			assertTrue(((PdfName) dict.get("S")).nameEquals("GoTo"));
			PdfArray dest = (PdfArray) dict.get("D");
			// getRaw gives the entry as stored, before it is resolved: a reference to the page,
			// not a copy of its dictionary.
			assertTrue(dest.getRaw(0) instanceof PDFReference);
			assertSame(object(catalog, 5), dest.get(0));
			assertTrue(((PdfName) dest.get(1)).nameEquals("XYZ"));
			assertEquals(72, dest.get(2).intValue());
			assertEquals(700, dest.get(3).intValue());
			// no scale: the zoom is left as it is
			assertTrue(dest.get(4) instanceof PDFNull);

			// read back through the document's destinations, it is the same jump
			Vector<Action> read = new Vector<Action>();
			// An empty LayerManager is enough here, since the action names no layers.
			ActionUtil.appendActions(dict, read, new FormOptions(catalog), new LayerManager());
			GotoPageAction back = (GotoPageAction) read.get(0);
			assertEquals(2, back.getPageNumber());
			assertEquals(72, back.getX());
			// 792 - 700 gives back the Y of 92 that was set.
			assertEquals(92, back.getY());
		}

		@Test
		void thePageIsFoundInANestedPageTreeFromAnyOfItsNodes() throws Exception {
			// root: [middle node (pages 1, 2), page 3]
			PdfDictionary catalog = new MiniPdf()
					.obj(1, "<< /Type /Catalog /Pages 2 0 R >>")
					.obj(2, "<< /Type /Pages /Kids [3 0 R 6 0 R] /Count 3 >>")
					.obj(3, "<< /Type /Pages /Parent 2 0 R /Kids [4 0 R 5 0 R] /Count 2 >>")
					.obj(4, "<< /Type /Page /Parent 3 0 R /MediaBox [0 0 612 792] >>")
					.obj(5, "<< /Type /Page /Parent 3 0 R /MediaBox [0 0 612 792] >>")
					.obj(6, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>")
					.load();
			// Page 3 is object 6, right under the root; page 2 is object 5, the second kid of the
			// middle node.
			GotoPageAction toPage3 = new GotoPageAction(3);
			toPage3.setZoomMode(1);
			GotoPageAction toPage2 = new GotoPageAction(2);
			toPage2.setZoomMode(1);

			PdfArray dest3 = (PdfArray) ActionUtil.buildActionDict(toPage3, (PdfDictionary) catalog.get("Pages"), 792).get("D");
			// starting from a page of the tree instead of its root
			PdfArray dest2 = (PdfArray) ActionUtil.buildActionDict(toPage2, object(catalog, 4), 792).get("D");

			assertSame(object(catalog, 6), dest3.get(0));
			assertSame(object(catalog, 5), dest2.get(0));
		}

		@Test
		void aGoToWithoutAPageTreeNamesThePageByIndex() throws Exception {
			GotoPageAction action = new GotoPageAction(3);
			action.setZoomMode(1);

			// With no tree the first entry is the page's index from 0, so page 3 gives 2; mode 1
			// writes /Fit, which takes no more entries, so the array has two.
			PdfArray dest = (PdfArray) ActionUtil.buildActionDict(action, null, 792).get("D");

			assertEquals(2, dest.get(0).intValue());
			assertTrue(((PdfName) dest.get(1)).nameEquals("Fit"));
			assertEquals(2, dest.size());
		}

		@Test
		void anUnresolvableGoToIsReadAsNoAction() throws Exception {
			PdfDictionary catalog = DOC.load();
			Vector<Action> read = new Vector<Action>();
			// Object 9 is the outline item "Lost" itself, not an action dictionary; appendActions
			// still adds one entry for it.
			ActionUtil.appendActions(object(catalog, 9), read, new FormOptions(catalog), new LayerManager());
			// the item itself has no /S: a null action
			assertTrue(read.get(0) instanceof NullAction);
		}

		@Test
		void goTosToADeletedPageAreTakenOutOfAnActionList() throws Exception {
			PdfDictionary catalog = DOC.load();
			PdfDictionary page1 = object(catalog, 4);
			PdfDictionary chain = (PdfDictionary) object(catalog, 7).get("A");
			PdfDictionary other = (PdfDictionary) object(catalog, 8).get("A");
			PdfArray list = new PdfArray();
			list.add(chain);
			list.add(other);

			// Takes out of the list each action that goes to object 4, page 1.
			ActionUtil.removeMatchingDests(list, page1);

			// the GoTo to page 1 gives its place to the rest of its chain; the named GoTo stays
			assertEquals(2, list.size());
			PdfObject first = list.get(0);
			// The chain's head was the GoTo to page 1; its /Next, the URI action, now takes its
			// place at index 0.
			assertTrue(((PdfName) ((PdfDictionary) first).get("S")).nameEquals("URI"));
			assertSame(other, list.get(1));
			// The named GoTo had no /Next and stays the very same dictionary.
			assertNull(((PdfDictionary) list.get(1)).get("Next"));
			// The URI action keeps its own /Next, the named action.
			assertFalse(((PdfDictionary) first).get("Next") == null);
		}
	}
}
