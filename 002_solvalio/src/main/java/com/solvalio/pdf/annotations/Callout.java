package com.solvalio.pdf.annotations;

/**
 * A free text annotation with a callout line (intent /FreeTextCallout).
 */
public interface Callout extends FreeText {
}
