/*
 * A Swing layout manager for the single-page mode: showPage picks the one visible page view, and
 * the size and layout methods measure and centre only that component, adding the gaps on both
 * sides. visibleIndex is state shared between them; each size or layout method clamps it down when
 * components have been removed, and all of them work under the AWT tree lock.
 */
package com.solvalio.pdfViewer.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Shows one page view at a time, centred in the parent; the other page views are set invisible.
 */
public class SinglePageLayoutManager implements LayoutManager, SpacedLayout {

	protected int horizontalGap, verticalGap;

	/* by default no page is visible */
	protected int visibleIndex = -1;

	public SinglePageLayoutManager(int horizontalGap, int verticalGap) {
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

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Show the page zpg (0-based). The page shown before is hidden, or every page when
	 * invisibleALL is set, so that at most one page is visible.
	 */
	public void showPage(Container parent, int zpg, boolean invisibleALL) {
		// Under the tree lock, so visibility and visibleIndex change together with any layout pass
		// running at the same time.
		synchronized (parent.getTreeLock()) {
			if (invisibleALL) {
				for (int i = 0; i < parent.getComponentCount(); i++) {
					parent.getComponent(i).setVisible(false);
				}
			} else if (visibleIndex >= 0 && visibleIndex < parent.getComponentCount()) {
				parent.getComponent(visibleIndex).setVisible(false);
			}
			visibleIndex = zpg;
			// zpg must be a valid component index; getComponent throws otherwise, with
			// visibleIndex already changed.
			parent.getComponent(visibleIndex).setVisible(true);
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Dimension dim = new Dimension(0, 0);
			if (visibleIndex != -1 && parent.getComponentCount() > 0) {
				// Components removed since showPage leave visibleIndex past the end: with 3
				// components an index of 5 becomes 2, and the field keeps the clamped value.
				visibleIndex = Math.min(visibleIndex, parent.getComponentCount() - 1);
				dim = new Dimension(parent.getComponent(visibleIndex).getPreferredSize());
			}
			return addMargins(parent, dim);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			Dimension dim = new Dimension(0, 0);
			if (visibleIndex != -1 && parent.getComponentCount() > 0) {
				visibleIndex = Math.min(visibleIndex, parent.getComponentCount() - 1);
				dim = new Dimension(parent.getComponent(visibleIndex).getMinimumSize());
			}
			return addMargins(parent, dim);
		}
	}

	private Dimension addMargins(Container parent, Dimension dim) {
		Insets insets = parent.getInsets();
		// The gap counts on both sides: a 600 by 800 page with gaps of 10 and no insets asks for
		// 620 by 820.
		dim.width += insets.left + insets.right + horizontalGap * 2;
		dim.height += insets.top + insets.bottom + verticalGap * 2;
		return dim;
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			if (visibleIndex != -1 && parent.getComponentCount() > 0) {
				visibleIndex = Math.min(visibleIndex, parent.getComponentCount() - 1);
				Insets insets = parent.getInsets();
				Component page = parent.getComponent(visibleIndex);
				Dimension dim = page.getPreferredSize();
				// Centres the page, but never nearer the left or top edge than one gap plus the
				// inset.
				int x = Math.max(horizontalGap + insets.left, parent.getWidth() / 2 - dim.width / 2);
				int y = Math.max(verticalGap + insets.top, parent.getHeight() / 2 - dim.height / 2);
				page.setBounds(x, y, dim.width, dim.height);
			}
		}
	}

	/**
	 * @return the 0-based index of the page shown, or -2 when none is showing
	 */
	public int getVisiblePageIndex(Container parent) {
		if (visibleIndex >= 0 && visibleIndex < parent.getComponentCount()) {
			// A page hidden by other means since showPage counts as none showing.
			if (parent.getComponent(visibleIndex).isVisible()) {
				return visibleIndex;
			}
		}
		return -2;
	}
}
