/*
 * Shows the document's pages two at a time as a side-by-side spread and positions them in the
 * parent container. showPages picks the spread, hides the previous pages and makes the new pair
 * visible. The size and layout methods then measure and place only that pair, so they add nothing
 * but gaps and insets until showPages has run once. currentIndex, the left page of the visible
 * spread, is the state all of them share, and each method works under the container's tree lock.
 */
package com.solvalio.pdfViewer.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class PageSpreadLayout implements LayoutManager, SpacedLayout {
	private int horizontalGap;
	private int verticalGap;
	/**
	 * Index of the left page of the visible spread. While it is -1, the size methods return only
	 * insets and gaps, and layoutContainer returns at once.
	 */
	private int currentIndex = -1;

	public PageSpreadLayout(int horizontalGap, int verticalGap) {
		this.horizontalGap = horizontalGap;
		this.verticalGap = verticalGap;
	}

	public int getHorizontalGap() {
		return horizontalGap;
	}
	
	public void setHorizontalGap(int hg) {
		horizontalGap = hg;
	}

	public int getVerticalGap() {
		return verticalGap;
	}
	
	public void setVerticalGap(int vg) {
		verticalGap = vg;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void reset(Container parent) {
	}
	
	public void removeLayoutComponent(Component comp) {
	}
	
	/**
	 * With clearFirst false, only the previous pair is hidden, so this relies on no other page
	 * having been made visible in the meantime.
	 */
	public void showPages(Container parent, int pageIndex, boolean clearFirst) {
		synchronized (parent.getTreeLock()) {
			if (clearFirst) {
				// Hide all the pages
				for (int i = 0; i < parent.getComponentCount(); i++)
					parent.getComponent(i).setVisible(false);
			} else if (currentIndex != -1) {
				// Hide the current page and the next page
				parent.getComponent(currentIndex).setVisible(false);
				if (currentIndex + 1 < parent.getComponentCount())
					parent.getComponent(currentIndex+1).setVisible(false);
			}
			
			// Show the page and the next page
			currentIndex = (pageIndex / 2) * 2;
			// currentIndex was just rounded down to an even index, so page 5 shows the spread of
			// pages 4 and 5, and page 4 shows the same spread.
			parent.getComponent(currentIndex).setVisible(true);
			if (currentIndex + 1 < parent.getComponentCount())
				parent.getComponent(currentIndex+1).setVisible(true);
		}
	}

	/**
	 * The spread's width is left page plus gap plus right page, and its height is the taller page.
	 * A gap on each outer side and the insets come on top, so pages 300 and 320 wide with gap 10
	 * and zero insets give 300+10+320+20 = 650.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Dimension pref = new Dimension(0, 0);
			
			if (currentIndex != -1 && parent.getComponentCount() > 0) {
				pref = new Dimension(parent.getComponent(currentIndex).getPreferredSize());
				if (currentIndex + 1 < parent.getComponentCount()) {
					Dimension d = parent.getComponent(currentIndex+1).getPreferredSize();
					pref.width += horizontalGap + d.width;
					pref.height = Math.max(pref.height, d.height);
				} else {
					// Just add the width again to make space for the next page
					pref.width += horizontalGap + pref.width;
				}
			}
			
			Insets in = parent.getInsets();
			pref.width += in.left + in.right + horizontalGap*2;
			pref.height += in.top + in.bottom + verticalGap * 2;
			
			return pref;
		}
	}

	/**
	 * Same arithmetic as preferredLayoutSize, applied to the pages' minimum sizes.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Dimension minSize = new Dimension(0, 0);
			
			if (currentIndex != -1 && parent.getComponentCount() > 0) {
				minSize = new Dimension(parent.getComponent(currentIndex).getMinimumSize());
				if (currentIndex + 1 < parent.getComponentCount()) {
					Dimension d = parent.getComponent(currentIndex+1).getMinimumSize();
					minSize.width += horizontalGap + d.width;
					minSize.height = Math.max(minSize.height, d.height);
				} else {
					minSize.width += horizontalGap + minSize.width;
				}
			}
			
			Insets in = parent.getInsets();
			minSize.width += in.left + in.right + horizontalGap * 2;
			minSize.height += in.top + in.bottom + verticalGap * 2;
			
			return minSize;
		}
	}

	/**
	 * Only locations are set here; each page keeps whatever size it already has.
	 */
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			if (currentIndex == -1 || parent.getComponentCount() <= 0)
				return;
			Insets in = parent.getInsets();
			
			Dimension d = parent.getComponent(currentIndex).getPreferredSize();
			Dimension total = new Dimension(d);
			if (currentIndex + 1 < parent.getComponentCount()) {
				Dimension d2 = parent.getComponent(currentIndex+1).getPreferredSize();
				total.width = d.width + horizontalGap + d2.width;
				total.height = Math.max(d.height, d2.height);
			} else {
				total.width = d.width + horizontalGap + d.width;
			}
				
			// Centres the spread but never puts it closer to the edge than gap plus inset. A
			// parent 1000 wide, a spread 600 wide, gap 10 and zero insets give x = max(10, 200) =
			// 200, while a 1200-wide spread is clamped to 10.
			int x = Math.max(horizontalGap + in.left, parent.getWidth()/2 - total.width/2);
			int y = Math.max(verticalGap + in.top, parent.getHeight()/2 - total.height/2);
			
			parent.getComponent(currentIndex).setLocation(x, y);
			if (currentIndex + 1 < parent.getComponentCount()) {
				// The right page starts one gap after the left page's preferred width, on the same
				// top line.
				parent.getComponent(currentIndex+1).setLocation(x + horizontalGap + d.width, y);
			}
		}
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
}
