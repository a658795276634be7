/*
 * Describes a jump within this document, to a page, to a page with a view, or to a named
 * destination. When it holds a page object, getPageNumber reads the page's current index, so the
 * number follows page moves, and setPageNumber re-resolves the page in that page's document. The
 * description constant is read from Messages once, when the class loads.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;

/**
 * A go-to action (/S /GoTo): a page of this document and the view to show it in, or a named
 * destination that is resolved when the action runs.
 * <p>
 * The zoom mode picks the view: 1 fits the page, 2 fits the width at the top y, 3 fits the height
 * at the left x, 4 shows x and y at the scale; 0 is unset and keeps the current zoom. x and y are
 * page units from the top left of the shown page, -1 meaning unspecified; the scale is a fraction
 * (1.0 is 100%), 0 or less meaning unchanged.
 */
public class GotoPageAction extends Action {
	public static final String ACTION_TYPE = "GoTo";
	public static final String ACTION_TYPE_DESCRIPTION = Messages.getString("GoToPageAction");

	/**
	 * Preferred over pageNumber whenever set.
	 */
	private IPDFPage page;
	/**
	 * The 1-based page number, kept for actions made from a page number alone.
	 */
	private int pageNumber;
	private String destinationName;
	private int zoomMode;
	private int x = -1;
	private int y = -1;
	private double scale;

	/**
	 * @param pageNumber the 1-based number of the target page
	 */
	public GotoPageAction(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * @param destinationName the name of a destination of the document
	 */
	public GotoPageAction(String destinationName) {
		this.destinationName = destinationName;
	}

	public GotoPageAction(IPDFPage page) {
		this.page = page;
		if (page != null) {
			pageNumber = page.getPageIndex() + 1;
		}
	}

	public GotoPageAction(IPDFPage page, int zoomMode) {
		this(page);
		this.zoomMode = zoomMode;
	}

	public GotoPageAction(IPDFPage page, int x, int y, double scale) {
		this(page);
		this.x = x;
		this.y = y;
		this.scale = scale;
		// Supplying a position and a scale means mode 4, a view at x and y with that scale.
		this.zoomMode = 4;
	}

	public IPDFPage getPage() {
		return page;
	}

	/**
	 * @return the 1-based number of the target page, 0 when the action names a destination only
	 */
	public int getPageNumber() {
		if (page != null) {
			return page.getPageIndex() + 1;
		}
		return pageNumber;
	}

	/**
	 * Moves the action to another page of the same document.
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
		// Only an action holding a page re-resolves it; one made from a number alone just stores
		// the number.
		if (page != null) {
			IPDFDocument document = page.getIDocument();
			// Out of range or without a document, page becomes null and getPageNumber falls back
			// to the stored number; e.g. on a 5-page document setPageNumber(3) picks index 2,
			// while setPageNumber(9) leaves page null and getPageNumber returns 9.
			page = document != null && pageNumber > 0 && pageNumber <= document.getPageCount() ? document.getIPage(pageNumber - 1) : null;
		}
	}

	public String getDestinationName() {
		return destinationName;
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(int zoomMode) {
		this.zoomMode = zoomMode;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	@Override
	public String getActionType() {
		return ACTION_TYPE;
	}

	@Override
	public String getActionTypeDesc() {
		return ACTION_TYPE_DESCRIPTION;
	}

	@Override
	public String toString() {
		// A destination name takes precedence over the page number in the text.
		if (destinationName != null) {
			return ACTION_TYPE_DESCRIPTION + ": " + destinationName;
		}
		return ACTION_TYPE_DESCRIPTION + ": " + getPageNumber();
	}
}
