/*
 * Puts fixed-size panels under the viewer's page layout managers and checks the result. In the
 * paged modes it checks which pages are visible; in the continuous modes it checks where each page
 * lands. Paged tests call showPage and then query the manager, while continuous tests set the
 * panel size and call doLayout before reading bounds.
 */
package com.solvalio.pdfViewer.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.solvalio.pdf.util.PageFlowLayout;

/**
 * The layout managers of the viewer's page modes, on stand-in page views of fixed size.
 */
class PageLayoutManagersTest {

	/**
	 * Builds a panel under the given layout with count child panels of preferred size width x
	 * height, which stand for page views; child index is the page index the tests use.
	 */
	private static JPanel pages(LayoutManager layout, int count, int width, int height) {
		JPanel panel = new JPanel(layout);
		for (int i = 0; i < count; i++) {
			JComponent page = new JPanel();
			page.setPreferredSize(new Dimension(width, height));
			panel.add(page);
		}
		return panel;
	}

	private static Rectangle bounds(Container panel, int index) {
		return panel.getComponent(index).getBounds();
	}

	@Nested
	class Paging {
		@Test
		void singlePageShowsOnlyThePageAskedFor() {
			SinglePageLayoutManager layout = new SinglePageLayoutManager(5, 5);
			JPanel panel = pages(layout, 3, 100, 200);
			// Page 0 is shown first and then page 2, so the test also checks that the second call
			// hides the page shown before.
			layout.showPage(panel, 0, true);
			layout.showPage(panel, 2, false);

			assertFalse(panel.getComponent(0).isVisible());
			assertFalse(panel.getComponent(1).isVisible());
			assertTrue(panel.getComponent(2).isVisible());
			assertEquals(2, layout.getVisiblePageIndex(panel));
			// The preferred size is the shown page plus 5 on each side: 100 + 2 * 5 = 110 and 200
			// + 2 * 5 = 210.
			assertEquals(new Dimension(110, 210), layout.preferredLayoutSize(panel));
		}

		@Test
		void facingPagesShowThePairThatHoldsThePage() {
			FacingLayoutManager layout = new FacingLayoutManager(5, 5);
			JPanel panel = pages(layout, 5, 100, 200);
			layout.showPage(panel, 0, true);
			// Page 3 belongs to the pair 2 and 3, so both become visible, and the visible index
			// reported is 2, the first page of the pair.
			layout.showPage(panel, 3, false);

			assertFalse(panel.getComponent(0).isVisible());
			assertTrue(panel.getComponent(2).isVisible());
			assertTrue(panel.getComponent(3).isVisible());
			assertEquals(2, layout.getVisiblePageIndex(panel));
		}

		@Test
		void noPageShownIsReported() {
			SinglePageLayoutManager layout = new SinglePageLayoutManager(5, 5);
			JPanel panel = pages(layout, 2, 100, 200);
			// When showPage has never been called, the manager reports -2.
			assertEquals(-2, layout.getVisiblePageIndex(panel));
		}
	}

	@Nested
	class Continuous {
		@Test
		void aColumnPutsTheGapBetweenPagesAndTheMarginAround() {
			JPanel panel = pages(new PageFlowLayout(0, 5, 7), 3, 100, 200);
			panel.setSize(300, 1000);
			// The panel is never shown on screen, so doLayout is called directly to place the
			// children.
			panel.doLayout();

			// Each page is centred across the 300 width, (300 - 100) / 2 = 100, and starts below
			// the top margin of 7; each following page is 200 + 5 lower: 7 + 205 = 212, then 212 +
			// 205 = 417.
			assertEquals(new Rectangle(100, 7, 100, 200), bounds(panel, 0));
			assertEquals(212, bounds(panel, 1).y);
			assertEquals(417, bounds(panel, 2).y);
			// The preferred width is the page plus the margin on both sides, 100 + 2 * 7 = 114.
			assertEquals(new Dimension(114, 7 + 600 + 10 + 7), panel.getLayout().preferredLayoutSize(panel));
		}

		@Test
		void facingRowsShareTheirTopAndSwapRightToLeft() {
			ContinuousLayoutManager layout = new ContinuousLayoutManager(10, 5);
			JPanel panel = pages(layout, 3, 100, 200);
			panel.setSize(400, 1000);
			panel.doLayout();

			// the row of pages 0 and 1 is 210 wide, centred in 400
			assertEquals(new Rectangle(95, 5, 100, 200), bounds(panel, 0));
			assertEquals(new Rectangle(205, 5, 100, 200), bounds(panel, 1));
			// The third page starts the next row at 5 + 200 + 5 = 210.
			assertEquals(210, bounds(panel, 2).y);

			// Right to left keeps the row where it is but swaps the x positions of its two pages.
			layout.setRightToLeft(true);
			panel.doLayout();
			assertEquals(205, bounds(panel, 0).x);
			assertEquals(95, bounds(panel, 1).x);
		}

		@Test
		void theCoverStandsAloneInTheFirstRow() {
			JPanel panel = pages(new CoverContinuousLayout(10, 5), 4, 100, 200);
			panel.setSize(400, 1000);
			panel.doLayout();

			// Page 0 is alone in the first row, pages 1 and 2 share the row at 210, and page 3
			// starts the third row at 210 + 200 + 5 = 415.
			assertEquals(5, bounds(panel, 0).y);
			assertEquals(210, bounds(panel, 1).y);
			assertEquals(bounds(panel, 1).y, bounds(panel, 2).y);
			assertEquals(415, bounds(panel, 3).y);
		}
	}
}
