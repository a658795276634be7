package com.solvalio.pdf.annotations;

/**
 * An ink annotation (subtype /Ink): a list of freehand strokes.
 */
public interface Ink extends ShapeAnnotation {
}
