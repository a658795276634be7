/*
 * Immutable pair of a split and a divider location that a host hands the viewer to apply later;
 * Split is what the viewer calls to put the divider back and expand the split.
 */
package com.solvalio.pdf.util;

/**
 * The saved state of a collapsible split of the viewer's window: the split and the divider
 * location to restore. A host sets one as the viewer's client property "ToolChestSplitKey"
 * before loading a document; the viewer restores and expands the split once the document is
 * shown.
 */
public class SplitState {

	/**
	 * A split whose divider can be put back at a saved location, and collapsed or expanded.
	 */
	public interface Split {
		/**
		 * Puts the divider back at a saved location.
		 */
		public void restore(int location);

		/**
		 * Shows (true) or collapses (false) the side of the split that can be collapsed.
		 */
		public void setExpanded(boolean expanded);
	}

	/**
	 * Both fields are final and set once in the constructor, with no check for null or for the
	 * range of the location.
	 */
	private final Split split;
	private final int location;

	public SplitState(Split split, int location) {
		this.split = split;
		this.location = location;
	}

	public Split getSplit() {
		return split;
	}

	/**
	 * The divider location to restore.
	 */
	public int getLocation() {
		return location;
	}
}
