/*
 * Declares the page side of a form field: the field it shows, which setField can rebind, its
 * colors, caption, highlight mode, rotation, text alignment, editability, and the Swing component
 * used while editing. fieldValueChanged is the hook through which a new field value reaches the
 * widget's appearance.
 */
package com.solvalio.pdf.annotations;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.FormField;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * A widget annotation (subtype /Widget): the appearance of a form field on a page.
 */
public interface Widget extends Annotation {

	/** The form field this widget shows. */
	public FormField getField();

	/** Called when the value of the field changed, to rebuild the appearance. */
	public void fieldValueChanged() throws PDFException;

	public Color getBackground();

	public void setBackground(Color c);

	public Color getBorderColor();

	public void setBorderColor(Color c);

	/** The normal caption (/MK /CA). */
	public String getCaption();

	public void setCaption(String caption);

	/** Shows the field highlight on this widget. */
	public void setWidgetHighlight(boolean highlight);

	public boolean canEdit();

	public int getRotation();

	public int getHighlightMode();

	public void setHighlightMode(int highlightMode);

	public boolean isEditable();

	public void setField(FormField field);

	public JComponent getEditingComponent();

	public int getHorzTextAlign();

	public void drawFlags(boolean drawFlags);
}
