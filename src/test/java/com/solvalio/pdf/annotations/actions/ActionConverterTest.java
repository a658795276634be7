/*
 * Loads a small document before each test and runs ActionConverter over its action dictionaries.
 * collectActions follows an /A dictionary and its /Next chain into a vector of action objects, and
 * createTriggerActions files an /AA dictionary by trigger. createActionDict turns an action back
 * into a dictionary, and pruneActions drops GoTos aimed at a given page. Reading takes the
 * FormOptions built from the catalog, without which createGotoAction gives a NullAction, and the
 * LayerManager loaded from the same catalog, whose layer objects the SetOCGState runs hold. The
 * nested tests write back what was read and compare it, or read it once more.
 */
package com.solvalio.pdf.annotations.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.actions.HideShowAction;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.actions.NamedAction;
import com.solvalio.pdf.actions.NullAction;
import com.solvalio.pdf.actions.SetOCGState;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.actions.URLAction;
import com.solvalio.pdf.objects.PDFNull;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.MiniPdf;

import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The actions of links and other annotations: read from their /A chains and /AA trigger
 * dictionaries into action objects, and written back as action dictionaries.
 */
public class ActionConverterTest {

	/**
	 * Pages 4 and 5 (792 high), layers 12 and 13. Objects 20.. are action dictionaries of links.
	 */
	private static final MiniPdf DOC = new MiniPdf()
			.obj(1, "<< /Type /Catalog /Pages 2 0 R /Dests << /intro [5 0 R /Fit] >>"
					+ " /OCProperties << /OCGs [12 0 R 13 0 R] /D << /Order [12 0 R 13 0 R] >> >> >>")
			.obj(2, "<< /Type /Pages /Kids [4 0 R 5 0 R] /Count 2 >>")
			.obj(4, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>")
			.obj(5, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>")
			.obj(12, "<< /Type /OCG /Name (Base) >>")
			.obj(13, "<< /Type /OCG /Name (Notes) >>")
			.obj(20, "<< /S /GoTo /D [5 0 R /XYZ 72 700 1.5] /Next << /S /URI /URI (http://example.com/) >> >>")
			.obj(21, "<< /S /JavaScript /JS 22 0 R /Next << /S /Named /N /Print >> >>")
			.obj(22, "<< /Length 13 >>\nstream\napp.alert(1);\nendstream")
			.obj(23, "<< /S /SetOCGState /State [/OFF 12 0 R 13 0 R /Toggle 13 0 R] >>")
			.obj(24, "<< /E << /S /URI /URI (http://a/) >> /X << /S /GoTo /D (intro) >> /D << /S /Launch >> >>")
			.obj(25, "<< /S /Hide /T [(name) (address)] /H false >>")
			.obj(26, "<< /S /GoTo /D [4 0 R /FitV 100] >>")
			.obj(27, "<< /S /GoTo /D [4 0 R /Fit] /Next 28 0 R >>")
			.obj(28, "<< /S /URI /URI (http://loop/) /Next 27 0 R >>")
			.obj(29, "<< /S /GoTo /D [4 0 R /Fit] /Next << /S /URI /URI (http://after/) >> >>");

	private PdfDictionary catalog;
	private FormOptions pages;
	private LayerManager layers;

	@BeforeEach
	void load() throws Exception {
		catalog = DOC.load();
		pages = new FormOptions(catalog);
		layers = new LayerManager();
		// After loading, object 12 is layer 0 and object 13 is layer 1, the indexes the layer
		// assertions use.
		layers.loadLayers(catalog);
	}

	private PdfDictionary object(int number) throws Exception {
		// Resolves object n, generation 0, in the document the catalog came from; assertSame
		// checks rely on getting the same dictionaries the converter sees.
		return (PdfDictionary) new PDFReference(catalog.getReference().getDocument(), number, 0).getObject();
	}

	private Vector<Action> read(PdfDictionary action) throws Exception {
		Vector<Action> actions = new Vector<Action>();
		// The returned JavaScript flag is dropped; tests that need it call collectActions
		// themselves.
		ActionConverter.collectActions(action, actions, pages, layers);
		return actions;
	}

	private PdfDictionary pageTree() throws Exception {
		return (PdfDictionary) catalog.get("Pages");
	}

	@Test
	void aLinkActionChainIsRead() throws Exception {
		Vector<Action> actions = new Vector<Action>();
		// The flag tells whether the chain held JavaScript: false here, and true for object 21.
		boolean javaScript = ActionConverter.collectActions(object(20), actions, pages, layers);

		assertFalse(javaScript);
		assertEquals(2, actions.size());
		GotoPageAction go = (GotoPageAction) actions.get(0);
		// Object 5 is the second kid of the page tree, hence page 2.
		assertEquals(2, go.getPageNumber());
		// Zoom mode 4 is what /XYZ reads as; other tests pair 3 with /FitV, 2 with /FitH and 1
		// with /Fit.
		assertEquals(4, go.getZoomMode());
		assertEquals(72, go.getX());
		// The top becomes a distance from the page's top edge: 792 - 700 = 92. Writing back undoes
		// this.
		assertEquals(92, go.getY());
		assertEquals(1.5, go.getScale(), 1e-9);
		assertEquals("http://example.com/", ((URLAction) actions.get(1)).getURL());
		// the first action also links the one after it
		assertSame(URLAction.class, go.getNextAction().getClass());
	}

	@Test
	void javaScriptAndNamedActionsAreRead() throws Exception {
		Vector<Action> actions = new Vector<Action>();
		// The script comes from stream object 22, reached through the /JS reference.
		assertTrue(ActionConverter.collectActions(object(21), actions, pages, layers));

		assertEquals("app.alert(1);", ((JSAction) actions.get(0)).getJavascript());
		assertEquals("Print", ((NamedAction) actions.get(1)).getActionName());
	}

	@Test
	void setOCGStateIsReadAsRunsOfLayers() throws Exception {
		SetOCGState state = (SetOCGState) read(object(23)).get(0);

		// /State [/OFF 12 0 R 13 0 R /Toggle 13 0 R] splits at each state name into one run, each
		// holding the layers that follow that name.
		assertEquals(2, state.getSequenceList().size());
		SetOCGState.Sequence off = state.getSequenceList().get(0);
		assertEquals(SetOCGState.OCG_ACTION_OFF, off.getOCGAction());
		assertEquals(2, off.getLayerList().size());
		assertSame(layers.getLayerAt(0), off.getLayerList().get(0));
		assertSame(layers.getLayerAt(1), off.getLayerList().get(1));
		SetOCGState.Sequence toggle = state.getSequenceList().get(1);
		assertEquals(SetOCGState.OCG_ACTION_TOGGLE, toggle.getOCGAction());
		assertSame(layers.getLayerAt(1), toggle.getLayerList().get(0));
	}

	@Test
	void additionalActionsAreFiledByTrigger() throws Exception {
		TriggerActions triggers = ActionConverter.createTriggerActions(object(24), null, pages, layers);

		assertEquals("http://a/", ((URLAction) triggers.getMouseEnteredActions().get(0)).getURL());
		// /X names its destination by a string, so the action keeps the name intro rather than a
		// page.
		assertEquals("intro", ((GotoPageAction) triggers.getMouseExitedActions().get(0)).getDestinationName());
		// /D holds a Launch action, which still yields one mouse-down entry.
		assertEquals(1, triggers.getMouseDownActions().size());
		// freshly read triggers are not a change to write back
		assertFalse(triggers.isModified());
		// With no /AA dictionary there is no table at all, not an empty one.
		assertNull(ActionConverter.createTriggerActions(null, null, pages, layers));
	}

	@Test
	void aNextChainThatLoopsBackEnds() throws Exception {
		// Object 27 points to 28, and 28 points back to 27; reading stops at the return to 27,
		// leaving each action once.
		Vector<Action> actions = read(object(27));

		assertEquals(2, actions.size());
		assertEquals(1, ((GotoPageAction) actions.get(0)).getPageNumber());
		assertEquals("http://loop/", ((URLAction) actions.get(1)).getURL());
	}

	@Test
	void aGoToWithoutPageContextOrUnknownPageIsNoAction() throws Exception {
		// Object 26 names page 4 by reference, but with no FormOptions to place it the GoTo
		// becomes a NullAction. A fresh dictionary that is no page of this document gives the same
		// result.
		assertTrue(ActionConverter.createGotoAction(object(26).get("D"), null) instanceof NullAction);
		PdfArray elsewhere = new PdfArray();
		elsewhere.add(new PdfDictionary());
		assertTrue(ActionConverter.createGotoAction(elsewhere, pages) instanceof NullAction);
	}

	@Nested
	class WritingBack {

		@Test
		void aGoToIsWrittenWithItsPageAndView() throws Exception {
			GotoPageAction go = (GotoPageAction) read(object(20)).get(0);

			// Given the page tree, page number 2 is written as a reference to object 5 again, and
			// Y 92 goes back to 700 through the page height of 792.
			PdfDictionary dict = ActionConverter.createActionDict(go, pageTree());

			assertTrue(dict.get("S").isName("GoTo"));
			PdfArray dest = (PdfArray) dict.get("D");
			assertTrue(dest.getRaw(0) instanceof PDFReference);
			assertSame(object(5), dest.get(0));
			assertTrue(dest.get(1).isName("XYZ"));
			assertEquals(72, dest.get(2).intValue());
			assertEquals(700, dest.get(3).intValue());
			assertEquals(1.5, dest.get(4).doubleValue(), 1e-9);
			// the chained URI is written under /Next
			assertEquals("http://example.com/", ((PDFString) ((PdfDictionary) dict.get("Next")).get("URI")).getText());
		}

		@Test
		void aFitVKeepsItsLeftEdge() throws Exception {
			GotoPageAction go = (GotoPageAction) read(object(26)).get(0);
			assertEquals(3, go.getZoomMode());

			PdfArray dest = (PdfArray) ActionConverter.createActionDict(go, pageTree()).get("D");

			assertTrue(dest.get(1).isName("FitV"));
			// 100 is the /FitV left edge from object 26, kept through both reading and writing.
			assertEquals(100, dest.get(2).intValue());
		}

		@Test
		void aRemoteGoToKeepsItsFit() throws Exception {
			PdfDictionary action = new PdfDictionary();
			action.put("S", new PdfName("GoToR"));
			action.put("F", new PDFString("other.pdf"));
			PdfArray view = new PdfArray();
			view.add(new PdfNumber(2));
			view.add(new PdfName("FitH"));
			view.add(new PdfNumber(500));
			action.put("D", view);

			// The GoToR destination comes back with its page as the plain number 2, not a
			// reference into this document.
			PdfArray dest = (PdfArray) ActionConverter.createActionDict(read(action).get(0), pageTree()).get("D");

			assertEquals(2, dest.get(0).intValue());
			assertTrue(dest.get(1).isName("FitH"));
		}

		@Test
		void aGoToWithoutPageTreeNamesThePageByIndex() throws Exception {
			GotoPageAction go = new GotoPageAction(2);
			go.setZoomMode(1);

			PdfArray dest = (PdfArray) ActionConverter.createActionDict(go, null).get("D");

			// Without a page tree the page is named by its zero-based index, so page 2 becomes 1.
			assertEquals(1, dest.get(0).intValue());
			assertTrue(dest.get(1).isName("Fit"));
		}

		@Test
		void aNamedGoToIsWrittenByName() throws Exception {
			PdfDictionary dict = ActionConverter.createActionDict(new GotoPageAction("intro"), pageTree());
			// A GoTo made from a destination name writes /D as that string, not as an array.
			assertEquals("intro", ((PDFString) dict.get("D")).getText());
		}

		@Test
		void javaScriptNamedHideAndLayerActionsRoundTrip() throws Exception {
			Vector<Action> actions = read(object(21));
			actions.addAll(read(object(25)));
			actions.addAll(read(object(23)));

			Vector<Action> back = new Vector<Action>();
			for (Action action : actions) {
				// Each action is written on its own and read back by collectActions, so any /Next
				// the writer adds shows up as extra entries.
				ActionConverter.collectActions(ActionConverter.createActionDict(action, pageTree()), back, pages, layers);
			}

			// the JavaScript action carries its Named action along as /Next, so it reads back twice
			assertEquals("app.alert(1);", ((JSAction) back.get(0)).getJavascript());
			assertEquals("Print", ((NamedAction) back.get(1)).getActionName());
			assertEquals("Print", ((NamedAction) back.get(2)).getActionName());
			// Object 25's two field names survive, and /H false reads back as show, not hide.
			HideShowAction hide = (HideShowAction) back.get(3);
			assertEquals(2, hide.getFieldNames().size());
			assertEquals("address", hide.getFieldNames().get(1));
			assertFalse(hide.isHide());
			SetOCGState state = (SetOCGState) back.get(4);
			assertEquals(SetOCGState.OCG_ACTION_OFF, state.getSequenceList().get(0).getOCGAction());
			assertSame(layers.getLayerAt(1), state.getSequenceList().get(1).getLayerList().get(0));
		}

		@Test
		void aSingleHiddenFieldIsWrittenAsAString() throws Exception {
			Vector<String> names = new Vector<String>();
			names.add("name");
			PdfObject t = ActionConverter.createActionDict(new HideShowAction(names, true), null).get("T");
			// A single field name is written as a lone string, not a one-element array.
			assertEquals("name", ((PDFString) t).getText());
		}

		@Test
		void goTosToADeletedPageArePrunedFromAList() throws Exception {
			PdfArray list = new PdfArray();
			list.add(object(29));
			list.add(object(20));

			// Object 29 goes to object 4, the page being removed, while object 20 goes to object
			// 5.
			ActionConverter.pruneActions(list, object(4));

			// the GoTo to page 1 gives its place to the rest of its chain
			assertEquals(2, list.size());
			assertEquals("http://after/", ((PDFString) ((PdfDictionary) list.get(0)).get("URI")).getText());
			// Object 20 is untouched and stays in place as the same dictionary.
			assertSame(object(20), list.get(1));
		}
	}

	@Test
	void aMissingTopIsWrittenAsNull() throws Exception {
		GotoPageAction go = new GotoPageAction(1);
		// Zoom mode 2 is FitH, and no top is set on this action.
		go.setZoomMode(2);
		PdfArray dest = (PdfArray) ActionConverter.createActionDict(go, pageTree()).get("D");
		assertTrue(dest.get(1).isName("FitH"));
		assertTrue(dest.get(2) instanceof PDFNull);
	}
}
