/*
 * A value object for one history position. LocationHistoryImpl compares entries with
 * isSameLocation so that the same view is not recorded twice. Every field except visiblePage is
 * protected and non-final, so a subclass can move the entry in place.
 */
package com.solvalio.pdfViewer.history.impl;

/**
 * One recorded view: the page (0-based), the point of it at the top left of the view, the scale
 * and zoom mode, and the page that was visible when it was recorded (1-based).
 */
public class HistoryEntry {
	protected int pageIndex;
	protected int x;
	protected int y;
	protected double scale;
	protected int zoomMode;
	/**
	 * Final, unlike the view fields, so it keeps the page from the moment of recording even after
	 * the entry is moved.
	 */
	protected final int visiblePage;

	public HistoryEntry(int pageIndex, int x, int y, double scale, int zoomMode, int visiblePage) {
		this.pageIndex = pageIndex;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.zoomMode = zoomMode;
		this.visiblePage = visiblePage;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public double getScale() {
		return scale;
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public int getVisiblePage() {
		return visiblePage;
	}

	/**
	 * Whether both entries show the same view: same page, point, scale and zoom mode.
	 */
	public boolean isSameLocation(HistoryEntry other) {
		// visiblePage is left out of the comparison, and scale is compared exactly, so 1.0 and
		// 1.0000001 count as different views.
		return other != null && pageIndex == other.pageIndex && x == other.x && y == other.y
				&& scale == other.scale && zoomMode == other.zoomMode;
	}

	@Override
	public String toString() {
		// Prints the page 1-based, so pageIndex 0 shows as page 1.
		return "page " + (pageIndex + 1) + " (" + x + ", " + y + ") scale " + scale + " zoom mode " + zoomMode;
	}
}
