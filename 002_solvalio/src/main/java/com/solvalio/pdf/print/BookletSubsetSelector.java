/*
 * A combo box of the booklet side subsets. getSubset reads the choice, and getSides turns the
 * choice and the page orientation into a print Sides attribute. setSupportedSides adds or removes
 * the both-sides entry to match what the printer reports, always keeping that entry at index 0
 * when present.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.dialogs.DuplexPageSequence;
import com.solvalio.pdf.dialogs.DuplexPageSequence.DuplexMode2;

import java.util.Arrays;
import java.util.List;

import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.Sides;
import javax.swing.JComboBox;

/**
 * Chooses which sides of the booklet sheets a job prints: both (on a printer that prints two
 * sided), or the fronts only or the backs only, to turn the stack over by hand in between.
 */
@SuppressWarnings("serial")
public class BookletSubsetSelector extends JComboBox {

	public BookletSubsetSelector() {
		addItem(DuplexPageSequence.BOTH_SIDES);
		addItem(DuplexPageSequence.FRONT_ONLY);
		addItem(DuplexPageSequence.BACK_ONLY);
	}

	/**
	 * The chosen sides; both sides when nothing is chosen.
	 */
	public DuplexMode2 getSubset() {
		Object selected = getSelectedItem();
		// A null selection falls back to both sides, even when that entry has been removed from
		// the list.
		return selected instanceof DuplexMode2 ? (DuplexMode2) selected : DuplexPageSequence.BOTH_SIDES;
	}

	/**
	 * The Sides attribute that prints the chosen subset. Two booklet pages sit side by side on a
	 * landscape sheet, so both sides are turned over on the short edge of the paper, or on the
	 * long edge when portrait is asked for; fronts or backs alone are one sided.
	 */
	public Sides getSides(OrientationRequested orientation) {
		// Example: fronts only with landscape gives ONE_SIDED; both sides with PORTRAIT gives
		// TWO_SIDED_LONG_EDGE; both sides with LANDSCAPE or a null orientation gives
		// TWO_SIDED_SHORT_EDGE.
		if (getSubset() != DuplexPageSequence.BOTH_SIDES)
			return Sides.ONE_SIDED;
		if (OrientationRequested.PORTRAIT.equals(orientation) || OrientationRequested.REVERSE_PORTRAIT.equals(orientation))
			return Sides.TWO_SIDED_LONG_EDGE;
		return Sides.TWO_SIDED_SHORT_EDGE;
	}

	/**
	 * Offers both sides only when the printer prints two sided; otherwise the fronts and the
	 * backs are printed in two runs.
	 */
	public void setSupportedSides(Sides[] sides) {
		List<Sides> supported = Arrays.asList(sides);
		boolean duplex = supported.contains(Sides.TWO_SIDED_LONG_EDGE) || supported.contains(Sides.TWO_SIDED_SHORT_EDGE);
		// The cast relies on the DefaultComboBoxModel that the no-argument JComboBox creates;
		// another model set later would fail it.
		boolean listed = ((javax.swing.DefaultComboBoxModel) getModel()).getIndexOf(DuplexPageSequence.BOTH_SIDES) >= 0;
		// Checking both conditions means a repeated call with the same sides changes nothing, and
		// the entry returns to the top when duplex comes back.
		if (duplex && !listed) {
			insertItemAt(DuplexPageSequence.BOTH_SIDES, 0);
		} else if (!duplex && listed) {
			removeItem(DuplexPageSequence.BOTH_SIDES);
		}
	}
}
