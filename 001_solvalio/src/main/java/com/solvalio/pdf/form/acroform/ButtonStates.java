package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads the on states of check box and radio button widgets: the names of their normal
 * appearances (/AP /N) other than Off.
 */
final class ButtonStates {
	static final String OFF = "Off";

	private ButtonStates() {
	}

	/**
	 * @return the on state of one widget dictionary, or null when it has none
	 */
	static String onState(PdfDictionary widget) throws PDFException {
		PdfObject ap = widget.get("AP");
		if (!(ap instanceof PdfDictionary)) {
			return null;
		}
		PdfObject n = ((PdfDictionary) ap).get("N");
		if (!(n instanceof PdfDictionary)) {
			return null;
		}
		Enumeration<String> keys = ((PdfDictionary) n).keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (!OFF.equals(key)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * @return the on states of the field's widgets: its kids without a name, or the field
	 *         itself when it is its own widget; in order, each once
	 */
	static Vector<String> onStates(PdfDictionary field) throws PDFException {
		Vector<String> states = new Vector<String>();
		PdfObject kids = field.get("Kids");
		if (kids instanceof PdfArray) {
			PdfArray arr = (PdfArray) kids;
			for (int i = 0; i < arr.size(); i++) {
				PdfObject kid = arr.get(i);
				if (kid instanceof PdfDictionary && ((PdfDictionary) kid).get("T") == null) {
					String state = onState((PdfDictionary) kid);
					if (state != null && !states.contains(state)) {
						states.add(state);
					}
				}
			}
		} else {
			String state = onState(field);
			if (state != null) {
				states.add(state);
			}
		}
		return states;
	}
}
