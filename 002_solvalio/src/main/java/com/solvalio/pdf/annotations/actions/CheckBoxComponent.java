package com.solvalio.pdf.annotations.actions;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.ButtonWidget;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.form.field.RadioButtonGroup;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Component used to hold checkboxes in an AcroForm.
 */
public class CheckBoxComponent extends FieldAnnotationComponent {
	private static final long serialVersionUID = -5618806238146171321L;

	/**
	 * Constructs a new checkbox component.
	 */
	public CheckBoxComponent(FormWidget annotation, Point2D origin, IPDFActionHandler actionHandler) {
		// value2 is read by isChecked() and applyValue(), so it is set right after construction.
		super(annotation, origin, actionHandler);

		// set the value to be this widget's onValue
		setOnValue(((ButtonWidget) annotation).getOnValue());
	}

	/**
	 * Returns whether the checkbox embedded within this annotation component should be checked.
	 */
	@Override
	public boolean isChecked() {
		// Checked exactly when the widget's appearance state equals the on value held in value2.
		return PdfUtil.areEqual(getWidget().getAppearanceState(), getOnValue());
	}

	@Override
	public void applyValue(boolean b) {
		if (b) {
			// Only true has an effect; the field must be a RadioButtonGroup. Failures are printed
			// only when debug logging is enabled.
			try {
				((RadioButtonGroup) getWidget().getField()).setValue(getOnValue());
			} catch (PDFException e) {
				if (DebugLog.isEnabled()) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Checks the checkbox if it's not already checked.
	 */
	@Override
	public void activate() {
		// Activation only ever checks; activating a checked box leaves it checked.
		if (!isChecked()) {
			getAnnotationHandler().setChecked(this, true);
		}
	}

	@Override
	public JComponent createEditorComponent() {
		return null;
	}

	/**
	 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		// Space and Enter act like a click and are consumed.
		if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER) {
			activate();
			repaint();
			e.consume();
		}
	}

	/**
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void activateEditor() {
	}

	@Override
	public Object getValue() {
		return null;
	}

}
