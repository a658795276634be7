/*
 * Check box widget that turns its field's value into a named appearance state and falls back to
 * "Off" when no matching appearance exists. Its caption defaults to "4" and is written to the MK
 * dictionary only when it differs from that default. It supplies a CheckBoxAnnotationComponent for
 * display and tags its XML export with type checkbox and the on value.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.WidgetCheckBox;
import com.solvalio.pdf.annotations.actions.CheckBoxAnnotationComponent;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.CheckBoxField2;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.xml.XmlElement;

import java.awt.geom.Point2D;
import java.util.Hashtable;

import javax.swing.JComponent;

public class CheckBoxAnnotation extends ButtonWidget implements WidgetCheckBox{

	public CheckBoxAnnotation(double profileRequiredPercentageContrast, AbstractFormField formField, DocumentContext profile) {
		super(profileRequiredPercentageContrast, formField, profile);
	}

	@Override
	public JComponent createComponent(Point2D origin, IPDFActionHandler handler){
		return new CheckBoxAnnotationComponent(this, origin, handler);
	}
	
	@Override
	public void fieldValueChanged() {
		// A null field value switches the box off through the superclass directly, skipping the
		// appearance lookup.
		String val = ((CheckBoxField2)field).getValue();
		if (val != null)
			setAppearanceState(val);
		else
			super.setAppearanceState("Off");
	}
	
	@Override
	public void setAppearanceState(String state) {
		// When a normal appearance exists and is a Hashtable, a state without an entry falls back
		// to "Off"; for example "Yes" with only "On" and "Off" entries shows "Off". If the normal
		// appearance is some other object, no state is set. Without an appearance, the state
		// passes through unchanged.
		if (getAppearance() != null){
			Object o = getAppearance().getNormal();
			
			if (o instanceof Hashtable){
				if (((Hashtable) o).get(state) != null)
					super.setAppearanceState(state);
				else 
					super.setAppearanceState("Off");
			}
		} else {
			super.setAppearanceState(state);
		}
	}
	
	@Override
	public String getCaption() {
		// Lazily fills in the default caption, so this never returns null.
		if (caption == null)
			caption = "4"; //$NON-NLS-1$
		
		return caption;
	}

	@Override
	public void setCaption(String caption) {
		if (!PdfUtil.areEqual(caption, this.caption)){
			this.caption = caption;
			
			// Storing the default caption removes the CA entry instead of writing it.
			if (!PdfUtil.areEqual(this.caption, "4")) //$NON-NLS-1$
				setMkEntry("CA", new PDFString(caption)); //$NON-NLS-1$
			else
				setMkEntry("CA", (PdfObject)null); //$NON-NLS-1$
		}
	}
	
	@Override
	protected String getDefaultOnValue(){
		return "Yes"; //$NON-NLS-1$
	}
	
	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.bundle.getString("CheckBox"); //$NON-NLS-1$
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public XmlElement toXml() throws PDFException {
		XmlElement node = super.toXml();
		node.setAttribute("type", "checkbox"); //$NON-NLS-1$ //$NON-NLS-2$
		node.setAttribute("onvalue", getOnValue()); //$NON-NLS-1$

		return node;
	}
}
