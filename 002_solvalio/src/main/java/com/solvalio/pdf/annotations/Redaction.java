package com.solvalio.pdf.annotations;

/**
 * A redaction annotation (subtype /Redact).
 */
public interface Redaction extends Annotation {
}
