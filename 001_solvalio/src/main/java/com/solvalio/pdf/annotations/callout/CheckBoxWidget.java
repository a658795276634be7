/*
 * Links a check-box form field to its on-screen widget. createComponent passes this widget, the
 * click point and the action handler to a CheckBoxComponent, and fieldValueChanged copies the
 * field's current value into the appearance state.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.annotations.WidgetCheckBox;
import com.solvalio.pdf.annotations.support.CheckBoxComponent;
import com.solvalio.pdf.form.acroform.CheckBoxField;
import com.solvalio.pdf.form.acroform.FormFieldBase;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;

import java.awt.geom.Point2D;

import javax.swing.JComponent;

public class CheckBoxWidget extends ButtonWidget implements WidgetCheckBox {

	public CheckBoxWidget(double pageHeight, FormFieldBase field) {
		super(pageHeight, field);
	}

	@Override
	public JComponent createComponent(Point2D relativePoint, IPDFActionHandler actionHandler) {
		return new CheckBoxComponent(this, relativePoint, actionHandler);
	}

	@Override
	public void fieldValueChanged() {
		// The cast requires formField to be a CheckBoxField. A null value selects the appearance
		// state "Off", so a field with no value never leaves a stale state in place.
		String v = ((CheckBoxField) formField).getValue();
		if (v != null) {
			setAppearanceState(v);
		} else {
			setAppearanceState("Off");
		}
	}

}
