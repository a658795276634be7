package com.solvalio.pdfNotes.icons;

/**
 * Same width, as on the alignment toolbar.
 */
public class AlignWidthIcon extends AlignSizeIcon {

	public AlignWidthIcon(int size) {
		super(size, true);
	}
}
