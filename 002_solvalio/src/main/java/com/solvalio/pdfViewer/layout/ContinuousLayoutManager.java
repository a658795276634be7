package com.solvalio.pdfViewer.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays all visible page views out in one column, top to bottom, each centred horizontally, with
 * verticalGap between pages and around the column and at least horizontalGap at the sides.
 */
public class ContinuousLayoutManager implements LayoutManager, SpacedLayout {

	protected int horizontalGap, verticalGap;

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
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component c = parent.getComponent(i);
				if (c.isVisible()) {
					Dimension d = c.getPreferredSize();
					dim.width = Math.max(dim.width, d.width);
					dim.height += d.height + verticalGap;
				}
			}
			Insets insets = parent.getInsets();
			dim.width += insets.left + insets.right + horizontalGap * 2;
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
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component c = parent.getComponent(i);
				if (c.isVisible()) {
					Dimension d = c.getPreferredSize();
					int x = Math.max(horizontalGap + insets.left, parent.getWidth() / 2 - d.width / 2);
					c.setBounds(x, y, d.width, d.height);
					y += d.height + verticalGap;
				}
			}
		}
	}
}
