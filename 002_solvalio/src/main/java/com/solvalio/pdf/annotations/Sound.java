package com.solvalio.pdf.annotations;

/**
 * A sound annotation (subtype /Sound).
 */
public interface Sound extends Annotation {
}
