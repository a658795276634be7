/*
 * Adds no behaviour: it only hands the page height, document context and subtype name "3D" to
 * GenericAnnotation.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.font.DocumentContext;

/**
 * A 3D annotation (subtype /3D), shown by its appearance stream (the poster of its 3D artwork).
 */
public class ThreeDAnnotation extends GenericAnnotation {

	public ThreeDAnnotation(double pageHeight, DocumentContext documentContext) {
		super(pageHeight, documentContext, "3D");
	}
}
