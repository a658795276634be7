package com.solvalio.pdf.annotations;

/**
 * A rubber stamp annotation (subtype /Stamp).
 */
public interface RubberStamp extends Annotation {
}
