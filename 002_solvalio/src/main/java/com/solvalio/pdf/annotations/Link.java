package com.solvalio.pdf.annotations;

/**
 * A link annotation (subtype /Link).
 */
public interface Link extends Annotation {
}
