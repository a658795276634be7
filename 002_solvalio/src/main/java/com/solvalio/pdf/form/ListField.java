package com.solvalio.pdf.form;

/**
 * A list box choice field (the Combo flag clear).
 */
public interface ListField extends ChoiceField {
}
