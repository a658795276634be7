/*
 * Adds no behaviour: it only hands the page height, document context and subtype name "Watermark"
 * to GenericAnnotation.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.font.DocumentContext;

/**
 * A watermark annotation (subtype /Watermark), drawn from its appearance stream.
 */
public class WatermarkAnnotation extends GenericAnnotation {

	public WatermarkAnnotation(double pageHeight, DocumentContext documentContext) {
		super(pageHeight, documentContext, "Watermark");
	}
}
