/*
 * Holds one page's thumbnail picture and renders it lazily off the event thread. getImage starts a
 * FutureTask on the executor, but only for an item whose list cell meets the viewport's view. When
 * the task ends, finished runs on the event thread, stores the picture and repaints just that
 * cell. setSize, refresh and cancel clear pending, so a render they replaced is ignored, because
 * finished accepts only the task still held there. The picture's size is the rotated page fitted
 * into the box, times the screen scale.
 */
package com.solvalio.pdfViewer.panels.comments;

import com.solvalio.pdf.dom.IPDFPage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * One page of the thumbnails list: the page, the box its picture is fitted into, and the
 * picture, rendered on the executor when it is first asked for and then kept until the page or
 * the size changes.
 */
public class ThumbnailItem {
	private final IPDFPage page;
	private int width;
	private int height;
	private final JList list;
	private final JViewport viewport;
	private final Executor executor;
	private final Component owner;

	/**
	 * Volatile so that any thread reading it sees the picture stored by finished on the event
	 * thread. Null means the picture is not rendered yet or was dropped.
	 */
	private volatile BufferedImage image;
	/**
	 * The render in flight, or null. getImage starts a new render only while this is null, so one
	 * item never has two renders running at once.
	 */
	private FutureTask<BufferedImage> pending;

	/**
	 * @param width the width of the box the picture is fitted into
	 * @param height the height of that box
	 * @param list the list that shows the item, repainted when the picture is ready
	 * @param viewport the viewport of the list; only items in its view are rendered
	 * @param executor runs the rendering
	 * @param owner the component whose screen scale the picture is rendered for
	 */
	public ThumbnailItem(IPDFPage page, int width, int height, JList list, JViewport viewport, Executor executor, Component owner) {
		this.page = page;
		this.width = width;
		this.height = height;
		this.list = list;
		this.viewport = viewport;
		this.executor = executor;
		this.owner = owner;
	}

	public IPDFPage getPage() {
		return page;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Fits the picture into a new box; it is rendered again at the new size.
	 */
	public synchronized void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		refresh();
	}

	/**
	 * Drops the picture (the page or the screen scale changed); it is rendered again when next
	 * shown.
	 */
	public synchronized void refresh() {
		cancel();
		image = null;
	}

	/**
	 * Stops a rendering that has not finished.
	 */
	public synchronized void cancel() {
		if (pending != null) {
			// Passing false lets a render that is already running finish. finished then throws its
			// result away, because pending no longer holds that task.
			pending.cancel(false);
			pending = null;
		}
	}

	public boolean isRendering() {
		return pending != null;
	}

	/**
	 * The picture of the page, or null while it is being rendered. Asking for a picture that is
	 * not there starts its rendering when the item is in the viewport's view.
	 */
	public synchronized BufferedImage getImage() {
		if (image == null && pending == null && isInView()) {
			// Width, height and scale are captured now, so the task renders the size that was
			// asked for even if setSize runs before the task starts.
			final int w = width;
			final int h = height;
			final double scale = screenScale();
			pending = new FutureTask<BufferedImage>(() -> render(w, h, scale));
			final Future<BufferedImage> task = pending;
			// The follow-up runs on the event thread after the task, whether it succeeded, threw
			// or was cancelled. finished sorts out those cases.
			executor.execute(() -> {
				((FutureTask<BufferedImage>) task).run();
				SwingUtilities.invokeLater(() -> finished(task));
			});
		}
		return image;
	}

	private synchronized void finished(Future<BufferedImage> task) {
		// A task that setSize, refresh or cancel replaced or cancelled leaves both image and
		// pending as they are.
		if (task != pending || task.isCancelled())
			return;
		pending = null;
		try {
			image = task.get();
		} catch (Exception e) {
			// A render that threw leaves no picture. Because pending is already cleared, the next
			// getImage tries again.
			image = null;
			return;
		}
		// Only this item's own cell is repainted. An item that is no longer in the model gets no
		// repaint.
		int index = indexInList();
		if (index >= 0) {
			Rectangle cell = list.getCellBounds(index, index);
			if (cell != null)
				list.repaint(cell);
		}
	}

	private int indexInList() {
		if (list == null)
			return -1;
		// The item is found by identity, not by equals, by a linear scan of the model.
		for (int i = 0; i < list.getModel().getSize(); i++)
			if (list.getModel().getElementAt(i) == this)
				return i;
		return -1;
	}

	/**
	 * Set while the list measures its cells: getCellBounds lays the list out, which asks the
	 * renderer for every cell and so this item's picture again. Those nested asks start nothing;
	 * the cells in view ask again when they are painted.
	 */
	private static boolean measuring;

	private boolean isInView() {
		// With no viewport or no list, every ask counts as in view and starts a render. An item
		// not found in the model counts as in view too.
		if (viewport == null || list == null)
			return true;
		if (measuring)
			return false;
		int index = indexInList();
		if (index < 0)
			return true;
		Rectangle cell;
		measuring = true;
		try {
			cell = list.getCellBounds(index, index);
		} finally {
			measuring = false;
		}
		// A cell with no bounds counts as in view.
		return cell == null || cell.intersects(viewport.getViewRect());
	}

	private double screenScale() {
		GraphicsConfiguration gc = owner != null ? owner.getGraphicsConfiguration() : null;
		// A scale below 1 is raised to 1, so the picture never has fewer pixels than the fitted
		// box. A display transform with x scale 2 doubles both sides of the picture.
		return gc != null ? Math.max(1.0, gc.getDefaultTransform().getScaleX()) : 1.0;
	}

	/**
	 * The size of the picture: the page, turned by its rotation, fitted into the box.
	 */
	public synchronized Rectangle getImageBounds() {
		return fit(width, height);
	}

	private Rectangle fit(int width, int height) {
		double pw = turnedWidth();
		double ph = turnedHeight();
		// Example: a 612x792 page in a 100x100 box gives s = min(0.163, 0.126) = 0.126, so the
		// result is 77x100. A page of zero size gives s = 0 and the 1x1 minimum.
		double s = pw > 0 && ph > 0 ? Math.min(width / pw, height / ph) : 0;
		return new Rectangle(0, 0, Math.max(1, (int) Math.round(pw * s)), Math.max(1, (int) Math.round(ph * s)));
	}

	private boolean isTurned() {
		// Negative rotations are normalised first: -90 becomes 270, which counts as turned, while
		// 180 does not.
		return (((page.getPageRotation() % 360) + 360) % 360) % 180 != 0;
	}

	/** The width of the page as shown, after its rotation. */
	private double turnedWidth() {
		return isTurned() ? page.getDisplayHeight() : page.getDisplayWidth();
	}

	private double turnedHeight() {
		return isTurned() ? page.getDisplayWidth() : page.getDisplayHeight();
	}

	/**
	 * Paints the page on white into an image of the fitted size times the screen scale.
	 */
	BufferedImage render(int w, int h, double screenScale) {
		Rectangle bounds = fit(w, h);
		// Rounding up makes the pixels cover the scaled box. For example, a width of 77 at scale
		// 1.5 gives 116.
		int iw = (int) Math.ceil(bounds.width * screenScale);
		int ih = (int) Math.ceil(bounds.height * screenScale);
		BufferedImage picture = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, iw, ih);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// One uniform scale from page units to pixels, taken from the width. The height agrees
			// within rounding because fit kept the page's proportions.
			double s = iw / turnedWidth();
			g.scale(s, s);

			// paintPage draws the unrotated page with its crop box at the origin; turn it
			// clockwise by its rotation so that it shows as in the viewer.
			double cw = page.getDisplayWidth();
			double ch = page.getDisplayHeight();
			// Java's rotate by a quarter turn puts the page's height on negative x, so translating
			// by ch first brings it back to start at 0. 180 and 270 likewise shift the turned page
			// back into positive coordinates.
			switch (((page.getPageRotation() % 360) + 360) % 360) {
			case 90:
				g.translate(ch, 0);
				g.rotate(Math.PI / 2);
				break;
			case 180:
				g.translate(cw, ch);
				g.rotate(Math.PI);
				break;
			case 270:
				g.translate(0, cw);
				g.rotate(-Math.PI / 2);
				break;
			default:
				break;
			}
			page.paintPage(g);
		} finally {
			g.dispose();
		}
		return picture;
	}
}
