/*
 * Holds one tile's fixed layout (page view, bounds, layout scale) and the changing state the tile
 * manager keeps for it: which image slot it owns, whether that image is out of date, the zoom it
 * is rendered at and when it was last shown.
 */
package com.solvalio.pdfViewer.tiles;

import java.awt.Rectangle;

import com.solvalio.pdf.print.PageView;

/**
 * A rectangle of a page view, painted from an image that the {@link TileManager} renders and
 * keeps. The bounds are in the page view's coordinates at the scale the tile was laid out for.
 */
public class Tile {
	private final PageView pageView;
	private final Rectangle bounds;
	private final double scale;
	private double zoom = 1;
	/**
	 * Stays -1 until the manager stores an image for the tile, and goes back to -1 when the slot
	 * is freed or handed to another tile.
	 */
	private int imageId = -1;
	private boolean dirty = false;
	/**
	 * A System.nanoTime stamp set by the manager's markUsed; it is only compared with other tiles'
	 * stamps to pick the least recently used slot.
	 */
	private long lastUsed;

	/**
	 * @param pageView the page view the tile belongs to
	 * @param bounds the tile's rectangle in the page view
	 * @param scale the display scale of the page view when the tile was laid out
	 */
	public Tile(PageView pageView, Rectangle bounds, double scale) {
		this.pageView = pageView;
		this.bounds = bounds;
		this.scale = scale;
	}

	public PageView getPageView() {
		return pageView;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	/**
	 * The display scale the tile was laid out and rendered for.
	 */
	public double getScale() {
		return scale;
	}

	/**
	 * The number of the image the manager rendered for the tile; -1 while it has none.
	 */
	public int getImageId() {
		return imageId;
	}

	/**
	 * Package-private so that only the manager can change which slot a tile owns, which keeps the
	 * tile and its slot in step.
	 */
	void setImageId(int imageId) {
		this.imageId = imageId;
	}

	/**
	 * Whether the tile's image is out of date and must be rendered again.
	 */
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/**
	 * The factor by which the tile's image is rendered finer than the screen, for views that
	 * magnify the page (1 renders one image pixel for each screen pixel). A change makes the
	 * tile dirty.
	 */
	public void setZoom(double zoom) {
		// Exact comparison: setting the same zoom again leaves the dirty flag as it is.
		if (zoom != this.zoom) {
			this.zoom = zoom;
			dirty = true;
		}
	}

	/**
	 * The manager reads this before and after rendering to notice a change made meanwhile, and
	 * again to size and draw the image.
	 */
	double getZoom() {
		return zoom;
	}

	long getLastUsed() {
		return lastUsed;
	}

	void setLastUsed(long lastUsed) {
		this.lastUsed = lastUsed;
	}
}
