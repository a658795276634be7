package com.solvalio.pdf.form;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.TriggerActions;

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
	@SuppressWarnings("rawtypes")
	public Vector getWidgets();

	public TriggerActions getTriggerActions();

	public void setTriggerActions(TriggerActions triggerActions);

	public boolean isReadOnly();

	public void setReadOnly(boolean readOnly);

	public boolean isRequired();

	/**
	 * Sets the field back to its default value.
	 */
	public void reset() throws PDFException;
}
