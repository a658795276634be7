package com.solvalio.pdf.form;

/**
 * A combo box choice field (the Combo flag set).
 */
public interface ComboField extends ChoiceField {
}
