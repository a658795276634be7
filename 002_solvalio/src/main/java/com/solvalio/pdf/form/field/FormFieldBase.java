/*
 * Gives button fields their type name "Btn" and decides whether a click may switch a button, from
 * its current state and the NoToggleToOff bit of the field flags. Subclasses build on the shared
 * field constructor.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.FormOptions;

/**
 * A button field (/FT /Btn): a push button, a group of radio buttons or a check box.
 */
public abstract class FormFieldBase extends AbstractFormField {
	public static final String FIELD_TYPE_BTN = "Btn";

	/** Button flag: a button that is on cannot be turned off by clicking it. */
	public static final int FLAG_NO_TOGGLE_TO_OFF = 0x4000;

	protected FormFieldBase(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dict, PageResources context,
			int objID, int objGen, FormOptions pageContext) throws PDFException {
		super(acroForm, parent, dict, context, objID, objGen, pageContext);
	}

	@Override
	public String getTypeName() {
		return FIELD_TYPE_BTN;
	}

	/**
	 * Whether a click may switch the button: one that is off always may, one that is on only
	 * when the NoToggleToOff flag is clear.
	 * 
	 * @param off whether the button is off now
	 */
	protected boolean isToggleable(boolean off) {
		// For example, a button that is on (off false) with flags 0x4000 gives 0x4000 & 0x4000 !=
		// 0, so it is not toggleable; the same button with flags 0 is.
		return off || (getFlags() & FLAG_NO_TOGGLE_TO_OFF) == 0;
	}
}
