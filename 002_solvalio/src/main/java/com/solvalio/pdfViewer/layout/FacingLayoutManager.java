/*
 * Lays out the content pane so that one pair of page components is visible and positioned, centred
 * in the container. The shared field visibleIndex holds the zero-based index of that pair's first
 * component. showPage changes this field and the visibility flags, and the size and layout methods
 * read it, so showPage must run before anything is placed. showPage and the size and layout
 * methods clamp visibleIndex through alignToPair, so a shrinking component list never leaves it
 * past the last pair. Subclasses change the pairing by overriding alignToPair and showPage.
 */
package com.solvalio.pdfViewer.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;

/**
 * place two pages in a horizontal orientation
 * only one, or two pages show at a time the others are set to invisble
 * currently showing pages: {zpg/2*2, (zpg/2*2)+1}
 */
public class FacingLayoutManager implements LayoutManager, SpacedLayout {

	/**
	 * horizontalGap separates the two pages of a pair and adds a margin on each side; verticalGap
	 * adds a margin above and below.
	 */
	protected int horizontalGap, verticalGap;

	/* by default no pages are visible */
	protected int visibleIndex = -1;

	/**
	 * When true, the first page of the pair is placed to the right of the second.
	 */
	protected boolean rightToLeft = false;

	public FacingLayoutManager(int vgap, int hgap) {
		horizontalGap = vgap;
		verticalGap = hgap;
	}

	@Override
	public int getHorizontalGap() {
		return horizontalGap;
	}

	public void setHorizontalGap(int vgap) {
		horizontalGap = vgap;
	}

	@Override
	public int getVerticalGap() {
		return verticalGap;
	}

	public void setVerticalGap(int hgap) {
		verticalGap = hgap;
	}

	public void setRightToLeft(boolean b) {
		rightToLeft = b;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	public void invalidateLayout(Container target) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Show the pair of pages that contains zpg
	 */
	public void showPage(Container parent, int zpg, boolean invisibleALL) {
		synchronized (parent.getTreeLock()) {
			if (invisibleALL) {
				for (int i = 0; i < parent.getComponentCount(); i++) {
					Component c = parent.getComponent(i);
					c.setVisible(false);
				}
			} else if (visibleIndex != -1) {
				// Clamp first, since components removed after the last call could leave the stored
				// index past the end.
				visibleIndex = Math.min(visibleIndex, alignToPair(parent.getComponentCount() - 1));
				Component c = parent.getComponent(visibleIndex);
				c.setVisible(false);
				if (visibleIndex + 1 < parent.getComponentCount()) {
					c = parent.getComponent(visibleIndex + 1);
					c.setVisible(false);
				}
			}
			// Integer division picks the even index of the pair: zpg 5 gives 4, so components 4
			// and 5 are shown. Because the old pair was hidden just before, showing the same pair
			// again hides it and then shows it.
			visibleIndex = zpg / 2 * 2;
			Component c = parent.getComponent(visibleIndex);
			c.setVisible(true);
			if (visibleIndex + 1 < parent.getComponentCount()) {
				c = parent.getComponent(visibleIndex + 1);
				c.setVisible(true);
			}
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			// With no visible pair, the size reduces to insets plus gaps.
			Dimension dim = new Dimension(0, 0);
			Dimension componentDim = null;

			if (visibleIndex != -1 && parent.getComponentCount() > 0) {
				visibleIndex = Math.min(visibleIndex, alignToPair(parent.getComponentCount() - 1));
				componentDim = parent.getComponent(visibleIndex).getPreferredSize();
				dim = new Dimension(componentDim);

				if (visibleIndex + 1 < parent.getComponentCount()) {
					componentDim = parent.getComponent(visibleIndex + 1).getPreferredSize();
					dim.width = dim.width + horizontalGap + componentDim.width;
					dim.height = Math.max(dim.height, componentDim.height);
				} else {
					// A lone last page is counted twice, so the pane keeps the width of a full
					// pair.
					dim.width = dim.width + horizontalGap + dim.width;
				}
			}

			Insets insets = parent.getInsets();
			// Example: pages 600x800 and 600x700 with gap 10 and no insets give 600+10+600+20 =
			// 1230 wide and 800+20 = 820 high.
			dim.width += insets.left + insets.right + horizontalGap * 2;
			dim.height += insets.top + insets.bottom + verticalGap * 2;

			return dim;
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Dimension dim = new Dimension(0, 0);
			Dimension componentDim = null;
			if (visibleIndex != -1 && parent.getComponentCount() > 0) {
				visibleIndex = Math.min(visibleIndex, alignToPair(parent.getComponentCount() - 1));
				// Same formula as preferredLayoutSize, built from minimum sizes.
				componentDim = parent.getComponent(visibleIndex).getMinimumSize();
				dim = new Dimension(componentDim);

				if (visibleIndex + 1 < parent.getComponentCount()) {
					componentDim = parent.getComponent(visibleIndex + 1).getMinimumSize();
					dim.width = dim.width + horizontalGap + componentDim.width;
					dim.height = Math.max(dim.height, componentDim.height);
				} else {
					dim.width = dim.width + horizontalGap + dim.width;
				}
			}

			Insets insets = parent.getInsets();
			dim.width += insets.left + insets.right + horizontalGap * 2;
			dim.height += insets.top + insets.bottom + verticalGap * 2;

			return dim;
		}
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			if (visibleIndex != -1 && parent.getComponentCount() > 0) {
				visibleIndex = Math.min(visibleIndex, alignToPair(parent.getComponentCount() - 1));
				Insets insets = parent.getInsets();
	
				Dimension pageDim = parent.getComponent(visibleIndex).getPreferredSize();
				Dimension dim = new Dimension(pageDim);
				Dimension twoDim = new Dimension();
				if (visibleIndex + 1 < parent.getComponentCount()) {
					twoDim = parent.getComponent(visibleIndex + 1).getPreferredSize();
					dim.width = pageDim.width + horizontalGap + twoDim.width;
					dim.height = Math.max(pageDim.height, twoDim.height);
				} else {
					dim.width = pageDim.width + horizontalGap + pageDim.width;
				}
	
				// Centre the pair, but never closer to the edge than gap plus inset; a pair wider
				// than the container starts at that margin and extends past the right edge.
				int x = Math.max(horizontalGap + insets.left, parent.getWidth() / 2 - dim.width / 2);
				int y = Math.max(verticalGap + insets.top, parent.getHeight() / 2 - dim.height / 2);
	
				Point p1 = null;
				Point p2 = null;
				if (rightToLeft) {
					// In right-to-left order the first page goes after the second. With no second
					// page, twoDim stays 0x0, so the lone page sits one gap to the right of x.
					int w2 = x + horizontalGap + twoDim.width;
					p1 = new Point(w2, y);
					p2 = new Point(x, y);
				} else {
					int w1 = x + horizontalGap + pageDim.width;
					p1 = new Point(x, y);
					p2 = new Point(w1, y);
				}
				parent.getComponent(visibleIndex).setLocation(p1);
				if (visibleIndex + 1 < parent.getComponentCount()) {
					parent.getComponent(visibleIndex + 1).setLocation(p2);
				}
			}
		}
	}

	public int getVisiblePageIndex(Container parent) {
		if (visibleIndex >= 0 && visibleIndex < parent.getComponentCount()) {
			Component c = parent.getComponent(visibleIndex);
			if (c.isVisible()) {
				return visibleIndex;
			}
		}
		// Returns -2 when nothing is visible, so callers that add 1 get -1 rather than a page
		// number.
		return -2;
	}

	protected int alignToPair(int index) {
		// Even indexes stay, and odd ones drop to their even partner: 5 gives 4.
		return index % 2 == 0? index:index-1;
	}
}
