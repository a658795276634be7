package com.solvalio.pdf.dialogs;

import java.awt.BasicStroke;

/**
 * BasicStroke with an integer tag and a flag attached; the stroke itself is defined only by its
 * width.
 */
public class IndexedStroke extends BasicStroke {
	private int tag = 0;
	private boolean flagged = false;
	
	public IndexedStroke(float _w, int _tag){
		super(_w);
		tag = _tag;
	}

	/**
	 * @return Returns the flagged.
	 */
	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * @param flagged The flagged to set.
	 */
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * @return Returns the tag.
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * @param tag The tag to set.
	 */
	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * Whether the stroke stands for a solid border style (the flag, with tag 0).
	 */
	public boolean isSolid() {
		return isFlagged();
	}

	public void setSolid(boolean solid) {
		setFlagged(solid);
	}
}
