package com.solvalio.pdf.annotations;

/**
 * A square annotation (subtype /Square).
 */
public interface Square extends ShapeAnnotation {
}
