/*
 * Makes a check box form widget toggle in place instead of opening an editor. Space or Enter calls
 * activate, which asks the annotation handler to set the opposite of the current state. isChecked
 * compares the widget's appearance state with the on value read at construction, and applyValue
 * writes that on value or "Off" into the field.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.CheckBoxAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.form.field.CheckBoxField2;
import com.solvalio.util.DebugLog;

import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

public class CheckBoxAnnotationComponent extends FieldAnnotationComponent {

	private static final long serialVersionUID = -5618806238146171321L;

	public CheckBoxAnnotationComponent(FormWidget widget, Point2D pageToScale, IPDFActionHandler aHandler) {
		super(widget, pageToScale, aHandler);
		// The widget must be a CheckBoxAnnotation, or this cast fails.
		setOnValue(((CheckBoxAnnotation)widget).getOnValue());	
	}

	@Override
	public void activate() {
		getAnnotationHandler().setChecked(this, !isChecked());
	}

	@Override
	public Object getValue() {
		// A check box has no editor, so there is no editor value or component.
		return null;
	}

	@Override
	public void activateEditor() {
		// NA
	}

	@Override
	public JComponent createEditorComponent() {
		return null;
	}

	@Override
	public boolean isChecked() {
		return PdfUtil.areEqual(getWidget().getAppearanceState(), getOnValue());
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if(e.getKeyCode() ==  KeyEvent.VK_SPACE   ||  e.getKeyCode() == KeyEvent.VK_ENTER) {
			activate();
			repaint();
			// The event is consumed so the key is not handled again after toggling.
			e.consume();
		} 
	}

	@Override
	public void applyValue(boolean checked) {

		try {
			// The field must be a CheckBoxField2. A PDFException is logged and leaves the value
			// unchanged.
			if(checked) {
				((CheckBoxField2)getWidget().getField()).setValue(getOnValue());
			}else {
				((CheckBoxField2)getWidget().getField()).setValue("Off");
			}
		} catch (PDFException e) {
			DebugLog.log(e);
		}


	}
}
