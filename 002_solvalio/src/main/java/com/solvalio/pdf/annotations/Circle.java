package com.solvalio.pdf.annotations;

/**
 * A circle annotation (subtype /Circle).
 */
public interface Circle extends ShapeAnnotation {
}
