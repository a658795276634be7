package com.solvalio.pdfNotes.icons;

/**
 * Same height, as on the alignment toolbar.
 */
public class AlignHeightIcon extends AlignSizeIcon {

	public AlignHeightIcon(int size) {
		super(size, false);
	}
}
