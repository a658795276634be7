package com.solvalio.pdf.annotations.appearance;

/**
 * Marks the widget annotations that the annotation selection may select like other annotations
 * (other widgets are edited as form fields, not selected).
 */
public interface ISelectableAnnotation {
}
