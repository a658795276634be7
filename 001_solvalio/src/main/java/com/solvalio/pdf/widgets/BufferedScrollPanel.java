package com.solvalio.pdf.widgets;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Performs double buffering but on a region of the panel instead of the whole
 * panel. The region painted to the offscreen buffer contains the area visible
 * in the parent viewport.
 */
public class BufferedScrollPanel extends JPanel implements ChangeListener, ContainerListener {
	
	/**
	 * The offscreen buffer.
	 */
	private BufferedImage buffer;
	
	/**
	 * Keeps track of the location of the offscreen buffer.
	 */
	private Rectangle bufferBounds = new Rectangle();
	
	/**
	 * Used to keep track of the visible area when not using the buffer.
	 */
	private Rectangle visibleBounds = new Rectangle();
	
	/**
	 * The viewport that contains the offscreen buffer
	 */
	private JViewport viewport;
	
	public BufferedScrollPanel() {
		super();
		
		addContainerListener(this);
		setFocusable(true);
	}

	/**
	 * Children of this panel do not overlap.
	 */
	@Override
	public boolean isOptimizedDrawingEnabled() {
		return true;
	}

	/**
	 * Not double buffered. We paint into the offscreen buffer.
	 */
	@Override
	public boolean isDoubleBuffered() {
		return false;
	}

	/**
	 * Paint this panel.
	 */
	@Override
	public void paint(Graphics g) {
		// ensureBuffer can return null when the viewport size is zero.
		BufferedImage buff = ensureBuffer();
		if (buff == null) {
			return;
		}
		paintRegion(buff, g.getClipBounds());

		g.drawImage(buff, bufferBounds.x, bufferBounds.y, null);
	}

	/**
	 * Paints the given region of the panel into the offscreen buffer.
	 * 
	 * @param bimg
	 * @param toPaint
	 */
	public synchronized void paintRegion(BufferedImage bimg, Rectangle toPaint) {
		// If the clip already lies inside the buffered region, only that clip is painted into the
		// buffer.
		if (bufferBounds.contains(toPaint)) {
			/*
			 * We can paint directly.
			 */
			Graphics2D g2d = bimg.createGraphics();
			g2d.translate(-bufferBounds.x, -bufferBounds.y);
			g2d.setClip(toPaint.x, toPaint.y, toPaint.width, toPaint.height);
			super.paint(g2d);
			return;
		} else {
			
			/*
			 * Attempt to keep painting to a minimum by only copying part of the
			 * image. Otherwise, copying the image that may be up to two times
			 * the viewport size every time the viewport changes becomes quite
			 * taxing to the CPU at high zoom levels.
			 * 
			 * Use the width and height of the viewport in case we are
			 * zooming out from the bottom right of the document. It allows
			 * us to paint objects on the left and top that may not otherwise
			 * be painted.
			 */
			visibleBounds.width = Math.min(bimg.getWidth(), getWidth());
			visibleBounds.height = Math.min(bimg.getHeight(), getHeight());
			visibleBounds.x = Math.max(0, toPaint.x - (visibleBounds.width - toPaint.width) / 2);
			visibleBounds.y = Math.max(0, toPaint.y - (visibleBounds.height - toPaint.height) / 2);

			/*
			 * If there is no overlapping area then our work gets easier. We
			 * skip front-copying and back-copying.
			 */
			if (!bufferBounds.intersects(visibleBounds)) {
				Graphics2D g2d = bimg.createGraphics();
				g2d.translate(-visibleBounds.x, -visibleBounds.y);
				g2d.setClip(visibleBounds.x, visibleBounds.y, visibleBounds.width, visibleBounds.height);
				super.paint(g2d);
			} else {
				/*
				 * Copy the part of the back buffer that is needed by the
				 * new offscreen buffer. Then paint the area of the new offscreen
				 * buffer that is not part of the back buffer.
				 */
				Graphics2D g2d = bimg.createGraphics();
				// The old pixels are shifted before the translate, so the copy works in buffer
				// coordinates.
				copyBufferedArea(bufferBounds, visibleBounds, g2d);
				g2d.translate(-visibleBounds.x, -visibleBounds.y);

				Area areaToDraw = new Area(bufferBounds);
				Area newViewport = new Area(visibleBounds);
				// Only the part of the new region that the old buffer did not cover needs
				// painting.
				newViewport.subtract(areaToDraw);

				if (newViewport.isRectangular()) {
					Rectangle newViewportRect = newViewport.getBounds();
					g2d.setClip(newViewportRect.x, newViewportRect.y, newViewportRect.width, newViewportRect.height);
				} else {
					g2d.setClip(newViewport);
				}
				super.paint(g2d);
			}
		}
		// The new region is recorded only after painting, so the next call compares against what
		// the buffer now holds.
		bufferBounds.setBounds(visibleBounds);
	}
	
	/**
	 * Copies the overlapping part of the previous image
	 * to the new offscreen buffer.
	 * 
	 * @param oldBounds
	 * @param newBounds
	 * @param g2d
	 */
	private void copyBufferedArea(Rectangle oldBounds, Rectangle newBounds, Graphics2D g2d) {
		
		// Determine the location of the top left corner of the old viewport
		// as seen in the new viewport. The drawn area will be used to both
		// copy the overlapping part of the old viewport into the new viewport
		// and to uncover the region that needs repainting.
		int dy = bufferBounds.y - visibleBounds.y;
		int copyY1 = Math.max(0, -dy);
		int dx = bufferBounds.x - visibleBounds.x;
		int copyX1 = Math.max(0, -dx);
		int copyWidth = bufferBounds.width - Math.abs(dx);
		int copyHeight = bufferBounds.height - Math.abs(dy);

		g2d.copyArea(copyX1, copyY1, copyWidth, copyHeight, dx, dy);
	}

	/**
	 * Makes sure the offscreen buffer has the dimensions of the scrollpane.
	 * 
	 * @return the offscreen buffer, or null if the size is empty.
	 */
	private BufferedImage ensureBuffer() {
		if (buffer == null) {
			int buffWidth = getViewportWidth();
			int buffHeight = getViewportHeight();

			if (buffWidth > 0 && buffHeight > 0) {
				buffer = new BufferedImage(buffWidth, buffHeight, BufferedImage.TYPE_INT_RGB);
			}
		}
		return buffer;
	}

	/**
	 * @return the width of the viewport.
	 */
	private int getViewportWidth() {
		if (viewport != null) {
			return viewport.getWidth();
		}
		return getWidth();
	}

	/**
	 * @return the height of the viewport.
	 */
	private int getViewportHeight() {
		if (viewport != null) {
			return viewport.getHeight();
		}
		return getHeight();
	}

	/**
	 * Set the viewport that contains this panel.
	 * 
	 * @param newViewport
	 */
	public void setViewport(JViewport newViewport) {
		if (viewport != null) {
			viewport.removeChangeListener(this);
		}
		viewport = newViewport;
		if (viewport != null) {
			viewport.addChangeListener(this);
		}
	}

	/**
	 * Check if the viewport size has changed.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		if (buffer != null && e.getSource() instanceof JViewport) {
			Dimension size = ((JViewport) e.getSource()).getExtentSize();
			// Only a change in extent size forces a new buffer; plain scrolling keeps it.
			if (size.width != buffer.getWidth() || size.height != buffer.getHeight()) {
				invalidateBuffer();
			}
		}
	}

	public void invalidateBuffer() {
		buffer = null;
		// A zero-size region contains no clip, so the next paint repaints everything.
		bufferBounds.height = bufferBounds.width = 0;
	}

	@Override
	public void componentAdded(ContainerEvent e) {
		invalidateBuffer();
	}

	@Override
	public void componentRemoved(ContainerEvent e) {
		invalidateBuffer();
	}
	
	/**
	 * Check if the size of this panel has changed. If true,
	 * then invalidate the offscreen buffer.
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		int oldX = getX();
		int oldY = getY();
		int oldWidth = getWidth();
		int oldHeight = getHeight();
		super.setBounds(x, y, width, height);
		// A change in either position or size drops the buffer.
		if (oldX != getX() || oldY != getY() || oldWidth != getWidth() || oldHeight != getHeight()) {
			invalidateBuffer();
		}
	}
	/**
	 * This method extracts a sub image of the backbuffer
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return BufferedImage
	 */
	public BufferedImage getSubImage(int x, int y, int width, int height) {
		// This reads the buffer field directly, which is null until the first successful paint.
		// Areas outside the buffer return null.
		if (buffer != null && x >= 0 && y >= 0 && (x + width) <= buffer.getWidth() && (y + height) <= buffer.getHeight()) {
			Rectangle rect = new Rectangle(x, y, width, height);
			WritableRaster newTile = ((WritableRaster) buffer.getData(rect)).createWritableTranslatedChild(0, 0);
			return new BufferedImage(buffer.getColorModel(), newTile, buffer.getColorModel().isAlphaPremultiplied(), null);
		}
		return null;
		
	}
}
