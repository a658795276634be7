/*
 * Pairs the resolved colour space, used for painting, with the operand as read, used for writing.
 * A space given by a resource name is therefore written back under that name rather than expanded.
 * The stroke flag alone picks CS or cs.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.PdfColorSpace;

/**
 * Sets the colour space for stroking (CS) or for everything else (cs). The operand (a colour
 * space name or a resource name) is kept as read, to be written back.
 */
public class ColorSpaceCommand extends ContentCommand {
	private PdfColorSpace colorSpace;
	private PdfObject operand;
	private boolean stroke;

	public ColorSpaceCommand(PdfColorSpace colorSpace, PdfObject operand, boolean stroke) {
		this.colorSpace = colorSpace;
		this.operand = operand;
		this.stroke = stroke;
	}

	public PdfColorSpace getColorSpace() {
		return colorSpace;
	}

	public PdfObject getOperand() {
		return operand;
	}

	public boolean isStroke() {
		return stroke;
	}

	@Override
	public void write(ContentStream out) {
		out.appendObject(operand);
		out.appendOperator(stroke ? "CS" : "cs");
	}
}
