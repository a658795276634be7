/*
 * Pairs a group index, kept in the inherited index, with the position inside that group;
 * AbstractShape builds these and compares them to order the ends of a range.
 */
package com.solvalio.pdf.shape.group;

/**
 * A position in a text made of items: the index of the item and the position inside it.
 */
public class IndexedPosition extends Item.Position {
	public final Item.Position inner;

	public IndexedPosition(int index, Item.Position inner) {
		super(index);
		this.inner = inner;
	}

	/**
	 * Orders two positions: by item, then by the position inside the item. A position that is
	 * not indexed counts as the start of the text.
	 */
	public static int compare(Item.Position a, Item.Position b) {
		// Plain positions get -1, so they sort before every indexed one, and any two plain
		// positions are equal whatever their index. (1, 3) comes before (1, 5); plain 7 comes
		// before (0, 0).
		int ia = a instanceof IndexedPosition ? a.index : -1;
		int ib = b instanceof IndexedPosition ? b.index : -1;
		if (ia != ib)
			return ia < ib ? -1 : 1;
		if (ia < 0)
			return 0;
		int pa = ((IndexedPosition) a).inner.index;
		int pb = ((IndexedPosition) b).inner.index;
		return pa < pb ? -1 : pa == pb ? 0 : 1;
	}

	@Override
	public String toString() {
		// Prints as item:inner, for example 2:5.
		return index + ":" + inner;
	}
}
