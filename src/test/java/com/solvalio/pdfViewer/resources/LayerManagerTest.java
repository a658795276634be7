/*
 * Tests how LayerManager reads the optional content groups of a parsed file and keeps their
 * visibility. The layers helper builds one small document, and each test loads its own copy, so a
 * state change in one test never reaches another. The Layer objects the manager returns are the
 * same ones VisibilityGroup consults. Changes made through setVisible therefore show at once in
 * listeners, in radio groups and in membership dictionaries.
 */
package com.solvalio.pdfViewer.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.LayerListener;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The layers (optional content groups) of a document and what they make visible: the default
 * configuration's base state, ON and OFF lists, Order and radio-button groups, and optional
 * content membership dictionaries with their visibility policies.
 */
public class LayerManagerTest {

	/**
	 * Groups 3..6: base state OFF, 3 and 4 listed ON, 6 listed OFF; Order names 3, then a titled
	 * sub-list with 4 and 5; 3 and 4 are a radio-button group; 6 is in no Order. 5 asks never to
	 * be printed. Object 8 is a membership dictionary over 4 and 6.
	 */
	private static MiniPdf layers(String policy) {
		// Object 7 is never written, so MiniPdf lists it as a free entry. Object 8 is reached only
		// through /Extra, which is how the membership test finds it. A null policy leaves /P out,
		// and that case is expected to behave like AnyOn.
		return new MiniPdf()
				.obj(1, "<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [3 0 R 4 0 R 5 0 R 6 0 R]"
						+ " /D << /BaseState /OFF /ON [3 0 R 4 0 R] /OFF [6 0 R]"
						+ " /Order [3 0 R [(Notes) 4 0 R 5 0 R]] /RBGroups [[3 0 R 4 0 R]] >> >>"
						+ " /Extra 8 0 R >>")
				.obj(2, "<< /Type /Pages /Kids [] /Count 0 >>")
				.obj(3, "<< /Type /OCG /Name (Background) >>")
				.obj(4, "<< /Type /OCG /Name (Notes A) >>")
				.obj(5, "<< /Type /OCG /Name (Notes B) /Usage << /Print << /PrintState /OFF >> >> >>")
				.obj(6, "<< /Type /OCG /Name (Hidden) >>")
				.obj(8, "<< /Type /OCMD /OCGs [4 0 R 6 0 R]" + (policy != null ? " /P /" + policy : "") + " >>");
	}

	@Test
	void layersFollowTheDefaultConfiguration() throws Exception {
		// load writes the bytes and parses them again, so the catalog and every group come from a
		// real file.
		PdfDictionary catalog = layers(null).load();
		LayerManager manager = new LayerManager();
		manager.loadLayers(catalog);

		// only the groups named by Order are listed, in its order, sub-list title skipped
		assertEquals(3, manager.getLayerCount());
		assertEquals("Background", manager.getLayerAt(0).getName());
		assertEquals("Notes A", manager.getLayerAt(1).getName());
		assertEquals("Notes B", manager.getLayerAt(2).getName());
		// listed ON, listed ON, not listed under base state OFF
		assertTrue(manager.getLayerAt(0).isVisible());
		assertTrue(manager.getLayerAt(1).isVisible());
		assertFalse(manager.getLayerAt(2).isVisible());
		// A hidden default state reads as 0.
		assertEquals(0, manager.getLayerAt(2).getDefaultState());

		// a group outside Order is still known, and the same object each time it is asked for
		PdfDictionary config = (PdfDictionary) ((PdfDictionary) catalog.get("OCProperties")).get("D");
		// The OFF list holds only object 6, so index 0 is the Hidden group, which Order never
		// names.
		PdfDictionary hidden = (PdfDictionary) ((PdfArray) config.get("OFF")).get(0);
		// The assertSame below requires getLayer to return the very Layer that getOptionalContent
		// made, not a second one for the same dictionary.
		Layer hiddenLayer = manager.getOptionalContent(hidden);
		assertFalse(hiddenLayer.isVisible());
		assertSame(hiddenLayer, manager.getLayer(hidden));
	}

	@Test
	void showingOneLayerOfARadioGroupHidesTheOthers() throws Exception {
		LayerManager manager = new LayerManager();
		manager.loadLayers(layers(null).load());
		Layer background = manager.getLayerAt(0);
		Layer notes = manager.getLayerAt(1);
		final List<String> heard = new ArrayList<String>();
		// The listener sits on Notes A only, so Background's own changes never reach the list.
		// propertyChanged must not fire at all for the expected list to hold.
		notes.addLayerListener(new LayerListener() {
			public void stateChanged(Layer layer, boolean visible) {
				heard.add(layer.getName() + "=" + visible);
			}

			public void propertyChanged(Layer layer) {
				heard.add(layer.getName() + " changed");
			}
		});

		// Both groups start visible because the ON list names both, despite the radio group, so
		// hiding both first gives a known start. Hiding Background turns nothing else off, so
		// nothing is heard, and hiding Notes A is the first event.
		background.setVisible(false);
		notes.setVisible(false);
		// Notes A is already hidden, so showing Background has nothing to turn off and no event
		// follows.
		background.setVisible(true);
		assertTrue(background.isVisible());
		assertFalse(notes.isVisible());

		// Showing Notes A fires its one true event and hides Background, the other member of the
		// group.
		notes.setVisible(true);
		assertFalse(background.isVisible());
		// the same state again is no change
		notes.setVisible(true);
		assertEquals(List.of("Notes A=false", "Notes A=true"), heard);
	}

	@Test
	void membershipDictionaryAppliesItsPolicy() throws Exception {
		// 4 is on, 6 is off
		String[][] cases = { { null, "true" }, { "AnyOn", "true" }, { "AllOn", "false" }, { "AnyOff", "true" },
				{ "AllOff", "false" } };
		// Each case loads a fresh file so earlier changes can't leak. With 4 on and 6 off, AnyOn
		// and AnyOff each find one match, while AllOn and AllOff each find one miss.
		for (String[] c : cases) {
			PdfDictionary catalog = layers(c[0]).load();
			LayerManager manager = new LayerManager();
			manager.loadLayers(catalog);
			// The membership dictionary names groups 4 and 6, which are resolved to the manager's
			// Layer objects.
			VisibilityGroup group = new VisibilityGroup((PdfDictionary) catalog.get("Extra"), manager);
			assertEquals(Boolean.parseBoolean(c[1]), group.isVisible(), "policy " + c[0]);
		}

		PdfDictionary catalog = layers("AllOff").load();
		LayerManager manager = new LayerManager();
		manager.loadLayers(catalog);
		VisibilityGroup group = new VisibilityGroup((PdfDictionary) catalog.get("Extra"), manager);
		// Index 1 is Notes A, object 4. Hiding it leaves both members off, so AllOff turns true,
		// which shows that the group reads the layers' current state.
		manager.getLayerAt(1).setVisible(false);
		assertTrue(group.isVisible());
	}

	@Test
	void groupIsPrintedAsItsUsageAsks() throws Exception {
		LayerManager manager = new LayerManager();
		manager.loadLayers(layers(null).load());

		// Notes B: Print state OFF is never printed, even when shown
		VisibilityGroup notesB = new VisibilityGroup(manager.getLayerAt(2));
		// Notes B starts hidden because it is in no ON list under base state OFF.
		manager.getLayerAt(2).setVisible(true);
		assertTrue(notesB.isViewable());
		assertFalse(notesB.isPrintable());

		// without a usage, a group is printed when it is visible
		VisibilityGroup background = new VisibilityGroup(manager.getLayerAt(0));
		assertTrue(background.isPrintable());
		manager.getLayerAt(0).setVisible(false);
		assertFalse(background.isPrintable());
		assertFalse(background.isVisible());
	}

	@Test
	void subListWithoutATitleListsAllItsLayers() throws Exception {
		// 4 and 5 nested under 3, the sub-list with no title of its own
		MiniPdf doc = layers(null);
		// obj replaces the catalog body, so /Extra, group 6 and the ON and OFF lists drop out.
		// Objects 6 and 8 are still written but nothing refers to them. The sub-list starts with a
		// group, not a string, so it has no title to skip.
		doc.obj(1, "<< /Type /Catalog /Pages 2 0 R /OCProperties << /OCGs [3 0 R 4 0 R 5 0 R]"
				+ " /D << /Order [3 0 R [4 0 R 5 0 R]] >> >> >>");
		LayerManager manager = new LayerManager();
		manager.loadLayers(doc.load());

		assertEquals(3, manager.getLayerCount());
		assertEquals("Notes A", manager.getLayerAt(1).getName());
		assertEquals("Notes B", manager.getLayerAt(2).getName());
	}
}
