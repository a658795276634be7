package com.solvalio.pdf.content.commands.scene;

import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.ColorSpace2;

/**
 * The colour space of the stroking or of the other colour in a scene.
 */
public class ColorState {
	public ColorSpace2 colorSpace;
	/**
	 * The cs or CS operand that selected a Pattern colour space (its name), or null when the space
	 * is not a Pattern space.
	 */
	public PdfObject pattern;

	public ColorState(ColorSpace2 colorSpace) {
		this.colorSpace = colorSpace;
	}
}
