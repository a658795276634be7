/*
 * Declares what the viewer can ask of a form field and change on it: its names, its place in the
 * field tree, its widgets, flags, visibility and listeners. Field listeners hear of focus and
 * value changes, while mouse and key listeners are attached to the field's widgets.
 */
package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.Widget;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * A field of a PDF's interactive form (AcroForm): its names, its place in the field tree, its
 * widgets, flags and additional actions.
 */
public interface FormField {

	/**
	 * @return the partial name of the field (/T)
	 */
	public String getFieldName();

	/**
	 * @return the full name: the partial names of the field and its ancestors joined by '.'
	 */
	public String getFullFieldName();

	/**
	 * @return the alternate name shown to the user (/TU)
	 */
	public String getAltFieldName();

	public String getUserName();

	public void setUserName(String name);

	/**
	 * @return the fields below this one
	 */
	public Vector<FormField> getKids();

	/**
	 * @return the widget annotations of this field
	 */
	public Vector<Widget> getWidgets();

	public TriggerActions getTriggerActions();

	public void setTriggerActions(TriggerActions triggerActions);

	/**
	 * In the PDF standard, read-only, required and no-export are bits 1, 2 and 3 of /Ff, the value
	 * that setFieldFlags replaces as a whole.
	 */
	public boolean isReadOnly();

	public void setReadOnly(boolean readOnly);

	public boolean isRequired();

	/**
	 * Sets the field back to its default value.
	 */
	public void reset() throws PDFException;

	/**
	 * Renames the field (its partial name, /T).
	 */
	public void setFieldName(String name);

	public void setAltFieldName(String altName);

	/**
	 * @return the mapping name used when the field's data is exported (/TM)
	 */
	public String getMapFieldName();

	/**
	 * Sets the /TM name that export uses in place of the field's own name.
	 */
	public void setMapFieldName(String name);

	/**
	 * In the PDF standard, a no-export field is left out when the form's data is submitted.
	 */
	public boolean isNoExport();

	public void setNoExport(boolean noExport);

	public void setRequired(boolean required);

	/**
	 * Replaces the field flags (/Ff).
	 */
	public void setFieldFlags(int flags);

	/**
	 * Shows or hides the components of the field's widgets on screen.
	 */
	public void setComponentVisible(boolean visible);

	/**
	 * Sets whether the field's widgets are printed.
	 */
	public void setPrintable(boolean print);

	/**
	 * Hides or shows the field's widgets.
	 */
	public void setHidden(boolean hidden);

	/**
	 * Listeners hear when this field gains focus, loses focus or changes value.
	 */
	public void addFieldListener(FieldListener l);

	public void removeFieldListener(FieldListener l);

	/**
	 * Adds a listener to the mouse events of the field's widgets.
	 */
	public void addMouseListener(MouseListener ml);

	/**
	 * Adds a listener to the key events of the field's widgets.
	 */
	public void addKeyListener(KeyListener kl);

	/**
	 * Draws the widgets into the page content and removes the field's interactivity.
	 */
	public void flattenField() throws PDFException;
}
