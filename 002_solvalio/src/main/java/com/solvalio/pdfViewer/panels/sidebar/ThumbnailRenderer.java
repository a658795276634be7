/*
 * One panel is reused to stamp every cell: getListCellRendererComponent loads it with an item's
 * image and number and returns it. While doing so it records which items are still rendering, in a
 * list guarded by its own lock. stopRendering cancels those items and clearCache forgets them.
 */
package com.solvalio.pdfViewer.panels.sidebar;

import com.solvalio.pdfViewer.panels.comments.ThumbnailItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

/**
 * Draws one thumbnail of the list: the picture of the page in a frame, or an empty frame while
 * it is rendered, and the page number under it (after the renderer's text, when one is set).
 */
@SuppressWarnings("serial")
public class ThumbnailRenderer extends JPanel implements ListCellRenderer {
	private final PagePicture picture = new PagePicture();
	private final JLabel caption = new JLabel();
	private String text;

	/** The items whose rendering this renderer started and that have not finished yet. */
	private final List<ThumbnailItem> rendering = new ArrayList<ThumbnailItem>();

	public ThumbnailRenderer() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		caption.setHorizontalAlignment(SwingConstants.CENTER);
		add(picture, BorderLayout.CENTER);
		add(caption, BorderLayout.SOUTH);
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// The list must hold only ThumbnailItem values, or this cast fails.
		ThumbnailItem item = (ThumbnailItem) value;
		BufferedImage image = item.getImage();
		synchronized (rendering) {
			// Removing first keeps one entry per item however often it is drawn. An item is kept
			// only while it has no image and still reports that it is rendering, so a finished
			// item drops out the next time it is drawn.
			rendering.remove(item);
			if (image == null && item.isRendering())
				rendering.add(item);
		}
		// Gray marks an unselected cell. PagePicture checks for this exact colour object to tell
		// the two cases apart.
		picture.set(item, image, isSelected ? list.getSelectionBackground() : Color.GRAY);
		// Index 0 with the text "Page" gives "Page 1"; with no text it gives "1".
		caption.setText(text == null ? String.valueOf(index + 1) : text + ' ' + (index + 1));
		caption.setForeground(list.getForeground());
		setBackground(list.getBackground());
		return this;
	}

	/**
	 * The text put before the page number under each thumbnail; null for the number alone.
	 */
	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/**
	 * Forgets the items it started rendering (the list is being emptied).
	 */
	public void clearCache() {
		synchronized (rendering) {
			rendering.clear();
		}
	}

	/**
	 * Cancels the renderings it started that have not finished.
	 */
	public void stopRendering() {
		synchronized (rendering) {
			for (int i = 0; i < rendering.size(); i++)
				rendering.get(i).cancel();
			rendering.clear();
		}
	}

	/**
	 * The picture of a page, centred in the box of its item, with a frame that is drawn in the
	 * selection colour when the page is selected.
	 */
	private static class PagePicture extends JComponent {
		private ThumbnailItem item;
		private BufferedImage image;
		private Color frame;

		void set(ThumbnailItem item, BufferedImage image, Color frame) {
			this.item = item;
			this.image = image;
			this.frame = frame;
			// The six extra pixels leave three on each side for the frames drawn outside the
			// image. When the image bounds are the item's size, a 100-wide item sits at x = 3 in a
			// 106-wide component, and its outer frame starts at 0.
			setPreferredSize(new Dimension(item.getWidth() + 6, item.getHeight() + 6));
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Nothing is painted before set has been called.
			if (item == null)
				return;
			Rectangle r = item.getImageBounds();
			int x = (getWidth() - r.width) / 2;
			int y = (getHeight() - r.height) / 2;
			Graphics2D g2 = (Graphics2D) g;
			if (image != null) {
				g2.drawImage(image, x, y, r.width, r.height, null);
			} else {
				g2.setColor(Color.WHITE);
				g2.fillRect(x, y, r.width, r.height);
			}
			g2.setColor(frame);
			g2.drawRect(x - 1, y - 1, r.width + 1, r.height + 1);
			// The second, outer frame appears only for a selected cell, since only then is the
			// colour anything other than Color.GRAY.
			if (frame != Color.GRAY)
				g2.drawRect(x - 3, y - 3, r.width + 5, r.height + 5);
		}
	}
}
