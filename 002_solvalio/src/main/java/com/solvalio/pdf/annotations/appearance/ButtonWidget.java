package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.util.DebugLog;

import java.util.Enumeration;

/**
 * A widget that is on or off (a radio button; check boxes extend it). Its on state has a name of
 * its own: the name of the appearance drawn when it is on, the key beside /Off in the /N (and /D)
 * appearance dictionaries; /AS holds the state shown.
 */
public abstract class ButtonWidget extends FormWidget {

	public ButtonWidget(double pageHeight, AbstractFormField field, DocumentContext documentContext) {
		super(pageHeight, field, documentContext);
	}

	/**
	 * The name of the on state when the widget has no appearance naming one.
	 */
	protected abstract String getDefaultOnValue();

	/**
	 * The name of the on state: the first key of the normal appearances that is not Off, else
	 * the default.
	 */
	public String getOnValue() {
		try {
			PdfDictionary ap = getAppearanceDictionary();
			PdfObject normal = ap != null ? ap.getResolved("N") : null;
			if (normal instanceof PdfDictionary) {
				for (Enumeration<String> keys = ((PdfDictionary) normal).keys(); keys.hasMoreElements();) {
					String key = keys.nextElement();
					if (!key.equals("Off")) {
						return key;
					}
				}
			}
		} catch (PDFException e) {
			DebugLog.log(e);
		}
		return getDefaultOnValue();
	}

	/**
	 * Renames the on state: its entries in the normal and down appearances, and the state shown
	 * (/AS) when the widget is on.
	 */
	public void setOnValue(String onValue) throws PDFException {
		String old = getOnValue();
		if (old.equals(onValue)) {
			return;
		}
		PdfDictionary ap = getAppearanceDictionary();
		if (ap != null) {
			for (String kind : new String[] { "N", "D" }) {
				PdfObject states = ap.getResolved(kind);
				if (states instanceof PdfDictionary) {
					PdfObject on = ((PdfDictionary) states).getRaw(old);
					if (on != null) {
						((PdfDictionary) states).remove(old);
						((PdfDictionary) states).put(onValue, on);
					}
				}
			}
		}
		// the loaded appearance still names the old state: it is dropped first, so the state
		// shown can take the new name
		invalidateAppearance();
		if (old.equals(getAppearanceState())) {
			setAppearanceState(onValue);
		}
	}
}
