package com.solvalio.pdf.annotations;

/**
 * A text markup annotation: highlight, underline, squiggly or strike out over QuadPoints.
 */
public interface TextMarkup extends Annotation {
}
