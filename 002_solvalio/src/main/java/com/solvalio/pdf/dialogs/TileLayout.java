package com.solvalio.pdf.dialogs;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;

/**
 * Class to handle drawing a page, potentially tiled, onto a single print sheet.
 *
 */
public class TileLayout {
	private final PageFormat pageFormat;
	private final int tilesPerSheet;
	private boolean autoRotate = false;
	private Orientation tileOrder = HORIZONTAL;
	private boolean swapAxes = false;
	private int margin;

	public static final class Orientation {
		private final String label;

		private Orientation(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public final static Orientation HORIZONTAL = new Orientation(Messages.LocalizedStrings.getString("Horizontal"));
	public final static Orientation VERTICAL = new Orientation(Messages.LocalizedStrings.getString("Vertical"));

	public TileLayout(PageFormat pageFormat, int tilesPerSheet) {
		this.pageFormat = pageFormat;
		this.tilesPerSheet = tilesPerSheet;
	}

	/**
	 * Get the affine transformation for the given page and tile index, the transformation is for the imageable area
	 * of the PageFormat and will fill a tile when there are multiple tiles per sheet.
	 */
	public AffineTransform tileTransform(int index, Rectangle2D pageSize) {
		Rectangle2D imageable = new Rectangle2D.Double(pageFormat.getImageableX(), pageFormat.getImageableY(), pageFormat.getImageableWidth(),
				pageFormat.getImageableHeight());
		// The tile index wraps by tilesPerSheet, so page indexes beyond one sheet map to the same
		// tile positions.
		Rectangle2D tileSize = tileBounds(imageable, tilesPerSheet, index);

		AffineTransform transform = new AffineTransform();
		transform.translate(tileSize.getX(), tileSize.getY());
		boolean rotate = needsRotation(tileSize, pageSize);
		if (rotate) {
			transform.rotate(-Math.PI / 2);
			// Rotating -90° around the tile origin moves the content above it; this shift brings
			// it back into the tile.
			transform.translate(-tileSize.getHeight(), 0);
			pageSize = new Rectangle2D.Double(0, 0, pageSize.getHeight(), pageSize.getWidth());
		}

		//Calculate a scale for the drawing, pages are never scaled up
		double scale = Math.min(tileSize.getWidth() / pageSize.getWidth(), tileSize.getHeight() / pageSize.getHeight());
		if (scale > 1)
			scale = 1;
		double scaledWidth = pageSize.getWidth() * scale;
		double scaledHeight = pageSize.getHeight() * scale;

		//Calculate the centered positions on scaled width/height.
		double centerX = (tileSize.getWidth() - scaledWidth) / 2;
		double centerY = (tileSize.getHeight() - scaledHeight) / 2;

		//transform is setup with tilesize translations and rotates if needed. So switch order of translation depending on if
		//needed to be rotated, to fit the rotated page correctly to the tiles bounding. Otherwise use the page size bounding directly.
		if (rotate) {
			// After rotation the axes are swapped, so the horizontal offset is applied along the
			// rotated y axis.
			transform.translate(centerY, centerX);
		} else {
			transform.translate(centerX, centerY);
		}
		transform.scale(scale, scale);
		return transform;
	}

	/**
	 * Get the bounds of a tile on this sheet.
	 */
	private Rectangle2D tileBounds(Rectangle2D imageable, int tilesPerSheet, int tileIndex) {
		int tileX, tileY;
		Dimension gridSize = bestGrid(tilesPerSheet);
		if (tileOrder == HORIZONTAL) {
			// Row-major: with a 3x2 grid, index 4 gives row 1, column 1.
			tileY = (tileIndex % tilesPerSheet) / (int) gridSize.getWidth();
			tileX = (tileIndex % tilesPerSheet) - (tileY * (int) gridSize.getWidth());
		} else {
			// Column-major, filling each column top to bottom before moving to the next.
			tileX = (tileIndex % tilesPerSheet) / (int) gridSize.getHeight();
			tileY = (tileIndex % tilesPerSheet) - (tileX * (int) gridSize.getHeight());
		}

		double tileWidth = imageable.getWidth() / gridSize.getWidth();
		double tileHeight = imageable.getHeight() / gridSize.getHeight();
		double tileLeft = imageable.getX() + (tileWidth * tileX);
		double tileTop = imageable.getY() + (tileHeight * tileY);
		// The margin is taken off every side, so a margin of half the tile size or more gives a
		// zero or negative size; setMargin prevents this.
		return new Rectangle2D.Double(tileLeft + margin, tileTop + margin, tileWidth - (margin * 2), tileHeight - (margin * 2));
	}

	/**
	 * Get a X by Y grid size that fit the given number of tiles, preserving portrait or landscape orientation.
	 */
	private Dimension bestGrid(int tilesPerSheet) {
		// The default is a single column; a prime tile count keeps this shape because any other
		// factor pair differs more.
		Dimension best = new Dimension(1, tilesPerSheet);
		int bestDiff = tilesPerSheet;
		for (int x = 2; x <= tilesPerSheet; x++) {
			if ((tilesPerSheet % x) == 0) {
				int y = tilesPerSheet / x;
				int diff = Math.abs(x - y);
				// Picks the factor pair closest to square, e.g. 6 gives 2x3 in portrait or 3x2 in
				// landscape or with swapped axes.
				if (diff < bestDiff) {
					int maxX;
					if (pageFormat.getOrientation() == PageFormat.PORTRAIT && !swapAxes) {
						maxX = Math.min(x, y);
					} else {
						maxX = Math.max(x, y);
					}
					int maxY = tilesPerSheet / maxX;
					best = new Dimension(maxX, maxY);
					bestDiff = diff;
				}
			}
		}
		return best;
	}

	/**
	 * Set the order in which to draw the tile pages, HORIZONTAL or VERTICAL.
	 */
	public void setTileOrder(Orientation orientation) {
		this.tileOrder = orientation;
	}

	/**
	 * Set whether pages should be automatically tilted to fit the tiles.
	 */
	public void setAutoRotate(boolean rotate) {
		this.autoRotate = rotate;
	}

	/**
	 * Check whether we should rotate the page to fit the tile better.
	 * When auto rotate is enabled, the page should rotate if the tile orientation differs from the page orientation.
	 */
	private boolean needsRotation(Rectangle2D tileRect, Rectangle2D pageRect) {
		if (autoRotate) {
			if (tileRect.getHeight() > tileRect.getWidth()) {
				//Tile is portrait
				if (pageRect.getWidth() > pageRect.getHeight()) {
					return true;
				}
			} else {
				//Tile is landscape
				if (pageRect.getHeight() > pageRect.getWidth()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Set a margin to apply around the tiles, in points.
	 */
	public void setMargin(int margin) {
		Rectangle2D imageable = new Rectangle2D.Double(pageFormat.getImageableX(), pageFormat.getImageableY(), pageFormat.getImageableWidth(),
				pageFormat.getImageableHeight());
		// Measured while the margin still holds its previous value, so the limit depends on the
		// margin set before.
		Rectangle2D tileRect = tileBounds(imageable, tilesPerSheet, 0);

		//The margin is at most half the smaller side of a tile, less one.
		int maxMargin = (int) Math.floor(Math.min(tileRect.getWidth(), tileRect.getHeight()) / 2) - 1;
		this.margin = Math.min(maxMargin, margin);
	}

	/**
	 * Swap the width and height of a tile when selecting best grid x by y layout.
	 */
	public void setSwapAxes(boolean swap) {
		this.swapAxes = swap;
	}
}
