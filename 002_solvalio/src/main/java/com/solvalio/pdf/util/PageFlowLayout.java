/*
 * Stacks a container's visible children in one centred column, using the same spacing rules in its
 * preferred size and in layoutContainer so the scroll area matches the placed pages.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdfViewer.layout.SpacedLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible page views out in one column, top to bottom, each centred horizontally:
 * pageGap between pages, margin above the first and below the last, and at least margin plus
 * sideGap at the sides.
 */
public class PageFlowLayout implements LayoutManager, SpacedLayout {

	private int sideGap;
	private int pageGap;
	private int margin;

	public PageFlowLayout(int sideGap, int pageGap, int margin) {
		this.sideGap = sideGap;
		this.pageGap = pageGap;
		this.margin = margin;
	}

	/**
	 * The space kept at each side of the column.
	 */
	@Override
	public int getHorizontalGap() {
		// The margin counts at the sides as well, so each side keeps sideGap plus margin.
		return sideGap + margin;
	}

	/**
	 * The space between two pages.
	 */
	@Override
	public int getVerticalGap() {
		return pageGap;
	}

	/**
	 * Nothing is tracked per component; every call reads the container's children afresh.
	 */
	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Dimension dim = new Dimension(0, 0);
			int pages = 0;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component c = parent.getComponent(i);
				if (c.isVisible()) {
					Dimension d = c.getPreferredSize();
					dim.width = Math.max(dim.width, d.width);
					dim.height += d.height;
					pages++;
				}
			}
			Insets insets = parent.getInsets();
			dim.width += insets.left + insets.right + getHorizontalGap() * 2;
			// Gaps fall only between visible pages: three 800-high pages with pageGap 10 and
			// margin 20 give 2400 + 40 + 20 = 2460 plus insets, and no pages give just the margins
			// and insets.
			dim.height += insets.top + insets.bottom + margin * 2 + Math.max(0, pages - 1) * pageGap;
			return dim;
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		// Pages are never shrunk, so the minimum is the full preferred size.
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets insets = parent.getInsets();
			int y = insets.top + margin;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component c = parent.getComponent(i);
				if (c.isVisible()) {
					Dimension d = c.getPreferredSize();
					// Centring uses the whole parent width and ignores insets; a page wider than
					// the space is pinned at the side gap and overflows to the right, e.g. parent
					// 500, page 600, gap 30: 250 - 300 = -50, so x is 30 plus the left inset.
					int x = Math.max(getHorizontalGap() + insets.left, parent.getWidth() / 2 - d.width / 2);
					c.setBounds(x, y, d.width, d.height);
					y += d.height + pageGap;
				}
			}
		}
	}
}
