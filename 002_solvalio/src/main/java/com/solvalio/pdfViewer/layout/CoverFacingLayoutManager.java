/*
 * Variant of FacingLayoutManager in which component 0 forms a row of its own and the following
 * components pair as 1 with 2, 3 with 4 and so on. It overrides only alignToPair, showPage and
 * layoutContainer. The size methods and the visibleIndex state are inherited, so the pairing rule
 * reaches them through alignToPair.
 */
package com.solvalio.pdfViewer.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

/**
 * place two pages in a horizontal orientation
 * only one, or two pages show at a time the others are set to invisble; the first page is shown alone
 */
public class CoverFacingLayoutManager extends FacingLayoutManager {

	public CoverFacingLayoutManager(int vgap, int hgap) {
		super(vgap, hgap);
	}

	/**
	 * Show the pair of pages that contains zpg, or the first page alone
	 */
	@Override
	public void showPage(Container parent, int zpg, boolean invisibleALL) {
		synchronized (parent.getTreeLock()) {
			if (invisibleALL) {
				for (int i = 0; i < parent.getComponentCount(); i++) {
					Component c = parent.getComponent(i);
					c.setVisible(false);
				}
			} else if (visibleIndex != -1) {
				visibleIndex = Math.min(visibleIndex, alignToPair(parent.getComponentCount() - 1));
				Component c = parent.getComponent(visibleIndex);
				c.setVisible(false);
				if (visibleIndex + 1 < parent.getComponentCount()) {
					c = parent.getComponent(visibleIndex + 1);
					c.setVisible(false);
				}
			}
			// alignToPair maps zpg 0 to 0 and zpg 4 to 3, so either the cover alone or the pair 3
			// and 4 becomes visible.
			visibleIndex = alignToPair(zpg);
			Component c = parent.getComponent(visibleIndex);
			c.setVisible(true);

			// Index 0 is the cover, so its neighbour stays hidden.
			if (visibleIndex != 0 && visibleIndex + 1 < parent.getComponentCount()) {
				c = parent.getComponent(visibleIndex + 1);
				c.setVisible(true);
			}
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
				if (visibleIndex + 1 < parent.getComponentCount() && visibleIndex != 0) {
					twoDim = parent.getComponent(visibleIndex + 1).getPreferredSize();
					dim.width = pageDim.width + horizontalGap + twoDim.width;
					dim.height = Math.max(pageDim.height, twoDim.height);
				} else {
					// The cover or a lone last page doubles its own width; in the cover case only
					// the y position below uses dim.
					dim.width = pageDim.width + horizontalGap + pageDim.width;
				}

				int x = Math.max(horizontalGap + insets.left, parent.getWidth() / 2 - dim.width / 2);
				int y = Math.max(verticalGap + insets.top, parent.getHeight() / 2 - dim.height / 2);
				if (visibleIndex == 0)
				{
					// The cover is centred on its own width and, unlike a pair, has no margin
					// clamp, so a cover wider than the container gets a negative x.
					parent.getComponent(visibleIndex).setLocation(parent.getWidth() / 2 - pageDim.width / 2, y);
				}
				else
				{

					Point p1 = null;
					Point p2 = null;
					if (rightToLeft) {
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
	}

	/**
	 * Maps a page index to the one that is first in the corresponding pair.
	 * 1 stays the same, 2 -> 1, 3 -> 3, 4 -> 3, 5 -> 5
	 */
	@Override
	protected int alignToPair(int index) {
		// Index 0 also maps to itself, which keeps the cover in a row of its own.
		return index % 2 == 1 || index == 0 ? index : index - 1;
	}
}
