package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.FormWidget;

import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Superclass for annotation components that are attached to form fields. This class handles standard form field
 * behaviors such as button states and events.
 */
public abstract class FieldAnnotationComponent extends FormFieldEditor {
	/**
	 * Hover and press state change only while the widget is editable and can be edited.
	 */
	private boolean hovered;
	private boolean pressed;
	
	// the value this button stands for
	private String val = null;

	/**
	 * Constructs a new field annotation component.
	 */
	protected FieldAnnotationComponent(FormWidget annot, Point2D origin, IPDFActionHandler actionHandler) {
		super(annot, origin, actionHandler);

		hovered = false;
		pressed = false;
	}

	/**
	 * Performs the standard action for this button.
	 */
	public abstract void activate();

	// clicks are handled on press and release
	@Override
	public void mouseClicked(MouseEvent me) {

	}

	/**
	 * Implementation of Button's default behaviour when its mouse hovers over it.
	 */
	@Override
	public void mouseEntered(MouseEvent me) {
		super.mouseEntered(me);

		if (getWidget().isEditable() && getWidget().canEdit()) {
			hovered = true;
			repaint();
		}
	}

	/**
	 * Implementation of Button's default behaviour when its mouse leaves its area.
	 */
	@Override
	public void mouseExited(MouseEvent me) {
		super.mouseExited(me);
		if (getWidget().isEditable() && getWidget().canEdit()) {
			hovered = false;
			repaint();
		}
	}

	/**
	 * Handles a mouse press by the user on this button and marks the button as pressed.
	 */
	@Override
	public void mousePressed(MouseEvent me) {
		super.mousePressed(me);

		// Popup triggers and non-left buttons are passed to super but never mark the button
		// pressed.
		if (me.isPopupTrigger() || me.getButton() != MouseEvent.BUTTON1) {
			return;
		}

		if (getWidget().isEditable() && getWidget().canEdit()) {
			pressed = true;
			repaint();
		}
	}

	/**
	 * Handles the mouse release behavior. Activates the button and runs the necessary actions.
	 */
	@Override
	public void mouseReleased(MouseEvent me) {
		// These releases also skip super, so no mouse-up or annotation actions run for them.
		if (me.isPopupTrigger() || me.getButton() != MouseEvent.BUTTON1) {
			return;
		}
		if (getWidget().isEditable() && getWidget().canEdit()) {
			pressed = false;
			Point pnt = me.getPoint();
			// Edges count as inside: x equal to getWidth() still activates.
			boolean isInside = !(pnt.x < 0 || pnt.x > getWidth() || pnt.y < 0 || pnt.y > getHeight());

			// activate only if the mouse was released inside the button
			if (isInside) {
				activate();
			}

			repaint();
		}

		// Runs after activate(), so activation happens before mouse-up actions. Super skips
		// everything if a subclass consumed the event.
		super.mouseReleased(me);
	}

	/**
	 * Sets whether this button is being hovered.
	 */
	public void setHovered(boolean hovered) {
		this.hovered = hovered;
	}

	/**
	 * Returns whether this button is hovered.
	 */
	public boolean isHovered() {
		return hovered;
	}

	/**
	 * Sets whether this button is being pressed.
	 */
	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	/**
	 * Returns whether this button is being pressed.
	 */
	public boolean isPressed() {
		return pressed;
	}

	/**
	 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
	 */
	@Override
	public void focusLost(FocusEvent fe) {
		// Temporary focus loss is ignored, and so is loss reported by a component other than an
		// existing editor.
		if (fe.isTemporary() || getEditor() != null && fe.getComponent() != getEditor()) {
			return;
		}

		// Editing ends before blur actions run and before the field is updated.
		endEdit();

		// run the blur actions of the annotation
		runBlurActions();

		// update the form field
		if (getFormField() != null) {
			getFormField().fireFocus(1);
		}
	}

	/**
	 * Returns whether this button is checked
	 * 
	 * @return true if it is, false otherwise
	 */
	public boolean isChecked() {
		// Default is unchecked; checkable subclasses override this.
		return false;
	}

	/**
	 * Apply the given value to this button
	 * 
	 * @param b
	 *            - the new value
	 */
	public void applyValue(boolean b) {
	}

	/**
	 * @see com.solvalio.pdf.annotations.actions.FormFieldEditor#setActive(boolean)
	 */
	@Override
	public void setActive(boolean activate) throws PDFException {
		// nothing to do.
	}

	public String getOnValue() {
		return val;
	}

	public void setOnValue(String val) {
		this.val = val;
	}
}
