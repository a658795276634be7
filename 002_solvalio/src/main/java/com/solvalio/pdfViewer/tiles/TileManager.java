/*
 * Keeps a fixed pool of 96 rendered tile images and renders queued tiles on one daemon background
 * thread. Page views call renderTile to queue a tile and markUsed when they show it. The render
 * loop takes tiles oldest first and paints the page into an image outside the lock. It then stores
 * the image in the tile's own slot, a free one or an evicted one, and posts a repaint to the Swing
 * event thread. The slot arrays, the queue and the rendering field are all guarded by one lock,
 * which paintTile also holds while it draws.
 */
package com.solvalio.pdfViewer.tiles;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import com.solvalio.pdf.print.PageView;
import com.solvalio.util.DebugLog;

/**
 * Renders the tiles of the page views and keeps their images, a fixed number at most.
 * <p>
 * A tile is rendered on the manager's background thread; when its image is ready the tile's part
 * of the page view is repainted. When every image slot is taken, the slot least recently used is
 * given to the new tile, preferring one whose tile is no longer on screen. The manager's lock
 * guards the slots; page views hold it while they paint.
 */
public class TileManager {
	public static final int TILE_WIDTH = 256;
	public static final int TILE_HEIGHT = 256;

	/**
	 * The number of tile images kept: enough for a full screen of pages twice over.
	 */
	private static final int MAX_TILES = 96;

	/**
	 * Guards tiles, images, queue and rendering; the render thread waits on it for work, and
	 * renderTile notifies it.
	 */
	private final Object lock = new Object();
	/**
	 * Parallel arrays: slot i pairs tiles[i] with images[i], and a tile's imageId equals i exactly
	 * while tiles[i] is that tile.
	 */
	private final Tile[] tiles = new Tile[MAX_TILES];
	private final BufferedImage[] images = new BufferedImage[MAX_TILES];
	/**
	 * Tiles waiting to be rendered, oldest first; the contains checks in renderTile and in the
	 * render loop keep each tile in it at most once.
	 */
	private final LinkedList<Tile> queue = new LinkedList<Tile>();
	/**
	 * Started on first use by startThread, and replaced only after it has ended.
	 */
	private Thread renderThread;
	/**
	 * The tile being painted right now, or null; it is set and cleared under the lock so
	 * renderTile does not queue that tile again meanwhile.
	 */
	private Tile rendering;

	/**
	 * The lock page views hold while painting tiles, so no image changes under them.
	 */
	public Object getLock() {
		return lock;
	}

	/**
	 * The tiles holding an image, indexed by image number; a free slot is null. The array is the
	 * manager's own: read it under the lock.
	 */
	public Tile[] getTiles() {
		return tiles;
	}

	/**
	 * Whether tiles are being rendered or wait to be.
	 */
	public boolean isActive() {
		synchronized (lock) {
			return rendering != null || !queue.isEmpty();
		}
	}

	/**
	 * Drops the tiles waiting to be rendered, as after a change of scale their layout is gone.
	 * The images already rendered stay until their slots are needed.
	 */
	public void reset() {
		synchronized (lock) {
			queue.clear();
		}
	}

	/**
	 * Draws a tile's image at its place, its bounds multiplied by scale (the current display
	 * scale over the one the tile was rendered for).
	 */
	public void paintTile(Graphics2D g2, int imageId, double scale, int x, int y) {
		synchronized (lock) {
			// imageId must lie in 0..MAX_TILES-1; a slot emptied by eviction or clearing draws
			// nothing.
			BufferedImage image = images[imageId];
			Tile tile = tiles[imageId];
			if (image == null || tile == null) {
				return;
			}

			// The image may be finer than the screen (the tile's zoom); it is drawn at the
			// tile's size times scale.
			double factor = scale / tile.getZoom();
			AffineTransform at = new AffineTransform();
			// The origin is scaled too. Example: a tile at x=256 rendered at zoom 2 and drawn at
			// scale 1.5 lands at 384, and its 512-pixel image is drawn with factor 0.75, covering
			// 384 pixels.
			at.translate(x * scale, y * scale);
			at.scale(factor, factor);
			g2.drawImage(image, at, null);
		}
	}

	/**
	 * Queues a tile of the page view for rendering; a tile already waiting or being rendered is
	 * not queued twice.
	 */
	public void renderTile(Tile tile, PageView view) {
		synchronized (lock) {
			// A tile already on the render thread is not queued again; if its zoom changes
			// meanwhile, the render loop requeues it itself.
			if (tile == rendering || queue.contains(tile)) {
				return;
			}
			queue.addLast(tile);
			// Queuing counts as a use, so a tile just requested is not the oldest when a slot has
			// to be freed for it.
			markUsed(tile);
			startThread();
			// Wakes the render thread if it is waiting on an empty queue.
			lock.notifyAll();
		}
	}

	/**
	 * Notes that a tile was just shown, so its image is kept longer.
	 */
	public void markUsed(Tile tile) {
		tile.setLastUsed(System.nanoTime());
	}

	/**
	 * Frees a tile's image slot; the tile has no image afterwards.
	 */
	public void clearTile(Tile tile) {
		synchronized (lock) {
			int id = tile.getImageId();
			// The slot is emptied only if it still belongs to this tile, so a stale id cannot free
			// another tile's image.
			if (id >= 0 && tiles[id] == tile) {
				tiles[id] = null;
				images[id] = null;
			}
			tile.setImageId(-1);
			queue.remove(tile);
		}
	}

	/**
	 * Frees the images of every tile of a page view, e.g. as its tile layout is rebuilt.
	 */
	public void removeTiles(PageView view) {
		releaseTiles(view);
	}

	/**
	 * Frees the images of every tile of a page view and drops its tiles waiting to be rendered,
	 * as the view goes away.
	 */
	public void releaseTiles(PageView view) {
		synchronized (lock) {
			// Slots are not indexed by view, so all of them are scanned; each tile's id is reset
			// before its slot is emptied, keeping the imageId rule.
			for (int i = 0; i < tiles.length; i++) {
				if (tiles[i] != null && tiles[i].getPageView() == view) {
					tiles[i].setImageId(-1);
					tiles[i] = null;
					images[i] = null;
				}
			}
			// An explicit iterator lets tiles be removed while the queue is walked.
			for (java.util.Iterator<Tile> it = queue.iterator(); it.hasNext();) {
				if (it.next().getPageView() == view) {
					it.remove();
				}
			}
		}
	}

	private void startThread() {
		// Reuses the running thread; once the loop has ended after an interrupt, the next call
		// starts a new thread.
		if (renderThread != null && renderThread.isAlive()) {
			return;
		}
		renderThread = new Thread(new Runnable() {
			public void run() {
				renderLoop();
			}
		}, "Tile renderer"); //$NON-NLS-1$
		renderThread.setDaemon(true);
		// One below normal priority, so rendering gives way to the event thread.
		renderThread.setPriority(Thread.NORM_PRIORITY - 1);
		renderThread.start();
	}

	private void renderLoop() {
		while (true) {
			Tile tile;
			synchronized (lock) {
				// Waits in a loop because wait can return without a notify.
				while (queue.isEmpty()) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				tile = queue.removeFirst();
				// Set before the lock is released, so renderTile sees the tile is in progress.
				rendering = tile;
			}

			// The zoom is read before painting so a change made by the UI while the lock is
			// released can be detected afterwards.
			double zoom = tile.getZoom();
			BufferedImage image = null;
			try {
				// Painted without the lock so page views can paint existing tiles meanwhile; any
				// error is logged, and the tile gets no image this round.
				image = renderImage(tile);
			} catch (Throwable t) {
				DebugLog.log(t);
			}

			synchronized (lock) {
				rendering = null;
				if (image != null && tile.getZoom() != zoom) {
					// The tile's zoom changed while it was rendered: render it again.
					image = null;
					// The tile goes to the end of the queue unless renderTile has already queued
					// it again.
					if (!queue.contains(tile)) {
						queue.addLast(tile);
					}
				}
				if (image != null) {
					store(tile, image);
				}
			}

			if (image != null) {
				final PageView view = tile.getPageView();
				// The view paints its tiles inside its 1 pixel border.
				final Rectangle area = new Rectangle(tile.getBounds());
				area.translate(1, 1);
				// The repaint is posted to the event thread because this runs on the render
				// thread. Example: bounds (256,0,256,256) repaint (257,1,256,256).
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						view.repaint(area);
					}
				});
			}
		}
	}

	/**
	 * Paints the page of the tile's view into an image of the tile's size (times its zoom), the
	 * way the view paints its page directly.
	 */
	private BufferedImage renderImage(Tile tile) {
		Rectangle bounds = tile.getBounds();
		double zoom = tile.getZoom();
		// Example: a 256x200 tile at zoom 1.5 gives 384x300 pixels. ceil rounds part pixels up,
		// and max keeps an empty tile at least 1x1, since BufferedImage refuses a zero size.
		int width = Math.max(1, (int) Math.ceil(bounds.width * zoom));
		int height = Math.max(1, (int) Math.ceil(bounds.height * zoom));

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			// Filled white first, since a TYPE_INT_RGB image has no alpha and starts black.
			g.setColor(Color.white);
			g.fillRect(0, 0, width, height);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			// Transforms apply to drawing in reverse order: page coordinates pass through the page
			// transform into view coordinates, are shifted so the tile's corner becomes the
			// origin, and are then magnified by zoom.
			g.scale(zoom, zoom);
			g.translate(-bounds.x, -bounds.y);
			g.transform(tile.getPageView().getPageTransform());
			tile.getPageView().getPage().paintPage(g);
		} finally {
			g.dispose();
		}
		return image;
	}

	/**
	 * Puts a rendered image in the tile's slot, or in a free one, or in the one least recently
	 * used (a tile off screen first).
	 */
	private void store(Tile tile, BufferedImage image) {
		int id = tile.getImageId();
		// A tile keeps its own slot when it is rendered again. Otherwise a slot is found, and its
		// previous tile, if any, loses its id so it no longer claims that image.
		if (id < 0 || tiles[id] != tile) {
			id = findSlot();
			if (tiles[id] != null) {
				tiles[id].setImageId(-1);
			}
		}
		tiles[id] = tile;
		images[id] = image;
		tile.setImageId(id);
		tile.setDirty(false);
	}

	/**
	 * Called from store under the lock. Returns the first empty slot. Failing that, it takes the
	 * least recently used tile whose view reports it hidden, and only when every tile is visible
	 * the least recently used overall. Example: stamps 5 (visible) and 7 (hidden) give the slot
	 * with 7.
	 */
	private int findSlot() {
		int oldest = -1;
		int oldestHidden = -1;
		for (int i = 0; i < tiles.length; i++) {
			Tile t = tiles[i];
			if (t == null) {
				return i;
			}
			if (oldest < 0 || t.getLastUsed() < tiles[oldest].getLastUsed()) {
				oldest = i;
			}
			if (!t.getPageView().isTileVisible(t)
					&& (oldestHidden < 0 || t.getLastUsed() < tiles[oldestHidden].getLastUsed())) {
				oldestHidden = i;
			}
		}
		return oldestHidden >= 0 ? oldestHidden : oldest;
	}
}
