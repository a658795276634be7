/*
 * Immutable description of how to open a document, which the viewer reads from client properties.
 * find walks a list of stored names and returns the first stored location whose target page the
 * document has.
 */
package com.solvalio.pdf.util;

import javax.swing.JComponent;

import com.solvalio.pdf.actions.GotoPageAction;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;

/**
 * Where and how a document is to be shown when the viewer opens it: its page layout, page mode
 * (the side pane shown), rotation and the page (with position and zoom) to go to.
 * <p>
 * A host asks for a location by setting it as the viewer's client property
 * {@link #LOCATION_KEY} before loading a document; the viewer uses it once. A location can also
 * be stored as the viewer's client property under a name of its own; the names listed (as a
 * String[]) under {@link #ALTERNATES_KEY} are then looked up, in order, for the next document.
 */
public class ViewLocation {
	/**
	 * Plain String keys, so a host sets them with putClientProperty directly.
	 */
	public static final String LOCATION_KEY = "ViewLocation"; //$NON-NLS-1$
	public static final String ALTERNATES_KEY = "ViewLocationAlternates"; //$NON-NLS-1$

	private final String pageLayout;
	private final String pageMode;
	private final int rotation;
	private final GotoPageAction gotoAction;

	/**
	 * @param pageLayout the page layout (SinglePage, OneColumn, TwoColumnLeft, ...), or null
	 * @param pageMode the page mode (UseNone, UseOutlines, UseThumbs, ...), or null
	 * @param rotation the rotation of the view in degrees
	 * @param gotoAction the page to go to, or null
	 */
	public ViewLocation(String pageLayout, String pageMode, int rotation, GotoPageAction gotoAction) {
		this.pageLayout = pageLayout;
		this.pageMode = pageMode;
		// Stored as given; nothing here limits it to multiples of 90.
		this.rotation = rotation;
		this.gotoAction = gotoAction;
	}

	public String getPageLayout() {
		return pageLayout;
	}

	public String getPageMode() {
		return pageMode;
	}

	public int getRotation() {
		return rotation;
	}

	public GotoPageAction getGotoAction() {
		return gotoAction;
	}

	/**
	 * The first location stored in the viewer under one of the alternate names that fits the
	 * document: one without a page, or whose page lies within the document's pages. Null when
	 * there is no document, no name or no such location.
	 */
	public static ViewLocation find(JComponent viewer, IPDFDocument document, String[] alternates) {
		if (document == null || alternates == null) {
			return null;
		}

		for (int i = 0; i < alternates.length; i++) {
			// Null names and values that are not ViewLocations are passed over rather than treated
			// as errors.
			Object stored = alternates[i] == null ? null : viewer.getClientProperty(alternates[i]);
			// Order decides: with names {"a", "b"}, where "a" goes to page index 9 in a 4-page
			// document and "b" has no page, "b" is returned.
			if (stored instanceof ViewLocation && ((ViewLocation) stored).fits(document)) {
				return (ViewLocation) stored;
			}
		}
		return null;
	}

	private boolean fits(IPDFDocument document) {
		// A location without a page fits any document.
		if (gotoAction == null) {
			return true;
		}
		IPDFPage page = gotoAction.getPage();
		// A goto action whose page is null never fits; otherwise the page index must be below the
		// document's page count.
		return page != null && page.getPageIndex() < document.getPageCount();
	}
}
