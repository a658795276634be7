/*
 * Holds one colour space and, for Pattern spaces, the operand that chose it. SceneBase replaces
 * the whole object on each change of colour space.
 */
package com.solvalio.pdf.content.commands.scene;

import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.PdfColorSpace;

/**
 * The colour space of the stroking or of the other colour in a scene.
 */
public class ColorState {
	public PdfColorSpace colorSpace;
	/**
	 * The cs or CS operand that selected a Pattern colour space (its name), or null when the space
	 * is not a Pattern space.
	 */
	public PdfObject pattern;

	public ColorState(PdfColorSpace colorSpace) {
		this.colorSpace = colorSpace;
	}
}
