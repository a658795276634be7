/*
 * Checks BookletSubsetSelector, a chooser among DuplexPageSequence subsets that turns the chosen
 * subset and the page orientation into a Sides attribute for the job. It also trims its items to
 * what the printer's supported Sides allow and restores them when duplex returns.
 */
package com.solvalio.pdf.print;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solvalio.pdf.dialogs.DuplexPageSequence;

import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.Sides;

import org.junit.jupiter.api.Test;

/**
 * Which sides of the booklet sheets a print job asks the printer for.
 */
class BookletSubsetSelectorTest {

	@Test
	void bothSidesTurnOnTheEdgeThatKeepsTheBookletUpright() {
		BookletSubsetSelector selector = new BookletSubsetSelector();

		// Landscape, and a null orientation too, flips on the short edge; portrait and reverse
		// portrait flip on the long edge.
		assertEquals(Sides.TWO_SIDED_SHORT_EDGE, selector.getSides(OrientationRequested.LANDSCAPE));
		assertEquals(Sides.TWO_SIDED_SHORT_EDGE, selector.getSides(null));
		assertEquals(Sides.TWO_SIDED_LONG_EDGE, selector.getSides(OrientationRequested.PORTRAIT));
		assertEquals(Sides.TWO_SIDED_LONG_EDGE, selector.getSides(OrientationRequested.REVERSE_PORTRAIT));

		// Printing one side only needs a one-sided job whatever the orientation.
		selector.setSelectedItem(DuplexPageSequence.BACK_ONLY);
		assertEquals(Sides.ONE_SIDED, selector.getSides(OrientationRequested.LANDSCAPE));
	}

	@Test
	void aOneSidedPrinterIsOfferedFrontsAndBacksOnly() {
		BookletSubsetSelector selector = new BookletSubsetSelector();

		// With no two-sided entry, BOTH_SIDES is dropped and the selection falls back to
		// FRONT_ONLY.
		selector.setSupportedSides(new Sides[] { Sides.ONE_SIDED });
		assertEquals(2, selector.getItemCount());
		assertEquals(DuplexPageSequence.FRONT_ONLY, selector.getSubset());
		assertEquals(Sides.ONE_SIDED, selector.getSides(OrientationRequested.LANDSCAPE));

		// A two sided printer gets "both sides" back, first in the list, once.
		selector.setSupportedSides(new Sides[] { Sides.ONE_SIDED, Sides.TWO_SIDED_LONG_EDGE });
		// A second duplex-capable call in a row must leave three items, not add BOTH_SIDES a
		// second time.
		selector.setSupportedSides(new Sides[] { Sides.TWO_SIDED_SHORT_EDGE });
		assertEquals(3, selector.getItemCount());
		assertEquals(DuplexPageSequence.BOTH_SIDES, selector.getItemAt(0));
	}
}
