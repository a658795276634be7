/*
 * Groups child components into rows of at most two: startsRow decides which index opens a row, and
 * rowEnd finds where that row stops. preferredLayoutSize and layoutContainer walk the same rows
 * under the tree lock. The first sums widths and heights to size the parent; the second centres
 * each row horizontally and stacks the rows downward. The gaps and the right-to-left flag are read
 * on each pass, so a change takes effect at the next layout.
 */
package com.solvalio.pdfViewer.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays all page views out in rows of two facing pages, top to bottom. Both pages of a row share
 * its top; the row is centred in the parent, with horizontalGap at its sides and between the two
 * pages and verticalGap between rows and around them.
 */
public class ContinuousLayoutManager implements LayoutManager, SpacedLayout {

	protected int horizontalGap, verticalGap;

	protected boolean rightToLeft = false;

	public ContinuousLayoutManager(int horizontalGap, int verticalGap) {
		this.horizontalGap = horizontalGap;
		this.verticalGap = verticalGap;
	}

	@Override
	public int getHorizontalGap() {
		return horizontalGap;
	}

	public void setHorizontalGap(int hgap) {
		horizontalGap = hgap;
	}

	@Override
	public int getVerticalGap() {
		return verticalGap;
	}

	public void setVerticalGap(int vgap) {
		verticalGap = vgap;
	}

	/**
	 * Right to left places the first page of each row to the right of the second.
	 */
	public void setRightToLeft(boolean b) {
		rightToLeft = b;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Whether the page view at index starts a row; pairs are 0 and 1, 2 and 3, and so on.
	 */
	protected boolean startsRow(int index) {
		// This method is protected, so a subclass can pair the pages differently.
		return index % 2 == 0;
	}

	/**
	 * @return the index after the last page of the row that starts at index
	 */
	private int rowEnd(Container parent, int index) {
		// The index is paired with index + 1 only when that component exists and does not open a
		// row of its own; otherwise it stands alone.
		if (index + 1 < parent.getComponentCount() && !startsRow(index + 1))
			return index + 2;
		return index + 1;
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Dimension dim = new Dimension(0, 0);
			// The loop steps by whole rows, so i always lands on the first component of a row.
			for (int i = 0; i < parent.getComponentCount(); i = rowEnd(parent, i)) {
				int width = 0;
				int height = 0;
				for (int j = i; j < rowEnd(parent, i); j++) {
					Dimension d = parent.getComponent(j).getPreferredSize();
					width += d.width;
					height = Math.max(height, d.height);
				}
				// A row of one page reserves room for two, so the column keeps its width.
				if (rowEnd(parent, i) == i + 1)
					width *= 2;
				// Two 600-wide pages with a gap of 10 give 1210; adding the two outer gaps below
				// makes 1230, plus the insets.
				dim.width = Math.max(dim.width, width + horizontalGap);
				dim.height += height + verticalGap;
			}
			Insets insets = parent.getInsets();
			dim.width += insets.left + insets.right + horizontalGap * 2;
			// Each row added the gap below itself; this adds the one above the first row.
			dim.height += insets.top + insets.bottom + verticalGap;
			return dim;
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int y = insets.top + verticalGap;
			for (int i = 0; i < parent.getComponentCount(); i = rowEnd(parent, i)) {
				Component first = parent.getComponent(i);
				Dimension d1 = first.getPreferredSize();
				Component second = rowEnd(parent, i) == i + 2 ? parent.getComponent(i + 1) : null;
				// A lone page acts as if a zero-height partner of its own width sat beside it,
				// which keeps it in the left slot, or the right slot when right to left.
				Dimension d2 = second != null ? second.getPreferredSize() : new Dimension(d1.width, 0);
				int width = d1.width + horizontalGap + d2.width;
				// For a parent 1400 wide, pages of 600 and a gap of 10: the width is 1210, x = 700
				// - 605 = 95, and the second page starts at 705. A narrow parent pins x to the
				// left gap.
				int x = Math.max(horizontalGap + insets.left, parent.getWidth() / 2 - width / 2);
				if (rightToLeft) {
					first.setBounds(x + d2.width + horizontalGap, y, d1.width, d1.height);
					if (second != null)
						second.setBounds(x, y, d2.width, d2.height);
				} else {
					first.setBounds(x, y, d1.width, d1.height);
					if (second != null)
						second.setBounds(x + d1.width + horizontalGap, y, d2.width, d2.height);
				}
				// Each row is as tall as its taller page.
				y += Math.max(d1.height, d2.height) + verticalGap;
			}
		}
	}
}
