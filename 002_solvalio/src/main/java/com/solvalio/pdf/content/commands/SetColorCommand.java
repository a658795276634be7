/*
 * Holds colour components with an optional colour space and an optional operator, and derives
 * whichever of the two is missing from the other. getOperator picks the operator to write, and
 * getColorSpace picks the space a scene should switch to. SceneBase uses getColorSpace and
 * getComponents to update its fill or stroke colour. write emits the components and then the
 * operator.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;

/**
 * Sets the stroking or the other colour by its components. The operator is the one read (g, rg,
 * k, sc, scn and their stroking forms); a colour built without one is written with the device
 * operator that fits its colour space, or its number of components when it has none, and with scn
 * in any other colour space.
 */
public class SetColorCommand extends ContentCommand {
	private float[] components;
	private PdfColorSpace colorSpace;
	private boolean stroke;
	private String operator;

	public SetColorCommand(float[] components, PdfColorSpace colorSpace, boolean stroke, String operator) {
		this.components = components;
		this.colorSpace = colorSpace;
		this.stroke = stroke;
		this.operator = operator;
	}

	public SetColorCommand(float[] components, PdfColorSpace colorSpace, boolean stroke) {
		this(components, colorSpace, stroke, null);
	}

	/**
	 * Same as the constructor above with its first two arguments swapped; the operator is derived
	 * when the command is written.
	 */
	public SetColorCommand(PdfColorSpace colorSpace, float[] components, boolean stroke) {
		this(components, colorSpace, stroke, null);
	}

	public float[] getComponents() {
		return components;
	}

	public boolean isStroke() {
		return stroke;
	}

	/**
	 * The colour space this command selects: the one it was built with, or the device space of
	 * its operator (g, rg, k); null for sc and scn, which keep the current colour space.
	 */
	public PdfColorSpace getColorSpace() {
		if (colorSpace != null) {
			return colorSpace;
		}
		// Derives the operator when none was read. For example, three components with no space
		// give rg (or RG), which maps back to RgbColorSpace here.
		String op = getOperator();
		if (op.equalsIgnoreCase("g")) {
			return GrayColorSpace.getInstance();
		} else if (op.equalsIgnoreCase("rg")) {
			return RgbColorSpace.getInstance();
		} else if (op.equalsIgnoreCase("k")) {
			return CmykColorSpace.getInstance();
		}
		return null;
	}

	private String getOperator() {
		if (operator != null) {
			return operator;
		}
		String op;
		// The class of the colour space wins over the component count, and the count decides only
		// when there is no space. So two components with no space fall through to scn.
		if (colorSpace instanceof GrayColorSpace || (colorSpace == null && components.length == 1)) {
			op = "g";
		} else if (colorSpace instanceof RgbColorSpace || (colorSpace == null && components.length == 3)) {
			op = "rg";
		} else if (colorSpace instanceof CmykColorSpace || (colorSpace == null && components.length == 4)) {
			op = "k";
		} else {
			op = "scn";
		}
		return stroke ? op.toUpperCase() : op;
	}

	@Override
	public void write(ContentStream out) {
		for (int i = 0; i < components.length; i++) {
			out.appendNumber(components[i]);
		}
		out.appendOperator(getOperator());
	}
}
