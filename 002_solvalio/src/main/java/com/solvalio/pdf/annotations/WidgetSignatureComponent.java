/*
 * Declares the single refresh hook of a signature widget's page component.
 */
package com.solvalio.pdf.annotations;

/**
 * The component that shows a signature field on a page; its tooltip names the field and follows
 * a change of the field's name.
 */
public interface WidgetSignatureComponent {
	public void updateTooltip();
}
