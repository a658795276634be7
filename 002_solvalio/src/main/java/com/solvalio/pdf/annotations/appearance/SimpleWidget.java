/*
 * Widget for a field type that is not modelled. It gets a plain BaseAnnotationComponent and, on a
 * value change, only repaints that component, leaving the file's appearance as it is.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.field.AbstractFormField;

import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * The widget of a field of a type this library does not model. It is drawn from the appearance
 * the file gives it and cannot be edited on the page.
 */
public class SimpleWidget extends FormWidget {

	public SimpleWidget(double pageHeight, AbstractFormField field, DocumentContext documentContext) {
		super(pageHeight, field, documentContext);
	}

	@Override
	public JComponent createComponent(Point2D location, IPDFActionHandler actionHandler) {
		return new BaseAnnotationComponent(this, location, actionHandler);
	}

	/**
	 * The appearance stays the one of the file; the widget is only drawn again.
	 */
	@Override
	public void fieldValueChanged() {
		// There may be no component yet; in that case there is nothing to repaint.
		if (getComponent() != null) {
			getComponent().repaint();
		}
	}

	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.bundle.getString("Field"); //$NON-NLS-1$
	}
}
