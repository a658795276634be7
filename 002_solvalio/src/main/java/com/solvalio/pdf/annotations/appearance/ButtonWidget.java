/*
 * Links an on/off widget to its radio group through the group's value, its own appearance
 * dictionaries and the group's /Opt array. fieldValueChanged sets the shown state /AS from the
 * group's value. getOnValue takes the on-state name from the keys of /N. The export value is the
 * /Opt entry at the widget's index among the group's widgets. create builds a fresh widget
 * dictionary for an existing group. setOnValue renames the appearance entries and drops the cached
 * appearance before it moves /AS. setAltValue rewrites /Opt and makes the group read it again.
 * Several methods cast the field to RadioButtonGroup, so they need a widget attached to such a
 * group.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.WidgetButton;
import com.solvalio.pdf.annotations.actions.CheckBoxComponent;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.RadioButtonGroup;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.util.DebugLog;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A widget that is on or off (a radio button; check boxes extend it). Its on state has a name of
 * its own: the name of the appearance drawn when it is on, the key beside /Off in the /N (and /D)
 * appearance dictionaries; /AS holds the state shown. A radio button is on when the value of its
 * group is its on state.
 */
public class ButtonWidget extends FormWidget implements WidgetButton {

	public ButtonWidget(double pageHeight, AbstractFormField field, DocumentContext documentContext) {
		super(pageHeight, field, documentContext);
	}

	/**
	 * A new button of an existing radio group (PdfPage.createField for a group name already in
	 * the form): a widget dictionary of no name of its own (it takes the group's), drawn as the
	 * group's first button is (RadioButtonGroup.createRadioGroup: black border, white background,
	 * inset border of width 1, ZapfDingbats) and off, and the widget read from it. The caller
	 * attaches it to the group.
	 * 
	 * @param pageHeight
	 *            the top of the page, that the rectangle is flipped against
	 * @param rotation
	 *            the rotation of the page, that the widget is drawn in
	 */
	public static FormWidget create(AcroFormImpl form, AbstractFormField group, Rectangle2D bounds, double pageHeight,
			int rotation) throws PDFException {
		// A fresh widget dictionary, filled in below and then read back as a widget.
		PdfDictionary d = new PdfDictionary();

		PdfDictionary mk = new PdfDictionary();
		// One-component color arrays are gray values: BC 0 gives a black border and BG 1 gives a
		// white background.
		PdfArray bc = new PdfArray();
		bc.add(new PdfReal(0.0));
		mk.put("BC", bc); //$NON-NLS-1$
		PdfArray bg = new PdfArray();
		bg.add(new PdfReal(1.0));
		mk.put("BG", bg); //$NON-NLS-1$
		// The null name leaves the widget without a /T of its own. The default appearance string
		// selects ZapfDingbats at size 0, which in PDF means auto size, and black gray fill.
		AbstractFormField.initWidgetDict(d, null, "Btn", bounds, pageHeight, mk, rotation, "/ZapfDingbats 0 Tf 0 g"); //$NON-NLS-1$ //$NON-NLS-2$

		// The button starts Off, so adding it does not change the group's value.
		d.put("AS", new PdfName("Off")); //$NON-NLS-1$ //$NON-NLS-2$
		PdfDictionary bs = new PdfDictionary();
		// Inset border style (/S /I) of width 1.
		bs.put("S", new PdfName("I")); //$NON-NLS-1$ //$NON-NLS-2$
		bs.put("W", new PdfInteger(1)); //$NON-NLS-1$
		d.put("BS", bs); //$NON-NLS-1$

		// The dictionary goes through the same createWidget path that loaded widgets use.
		return FormWidget.createWidget(group, d, (DocumentContext) form.getDocumentContext(), form.getPageContext(),
				form.getAnnotationContext(), 0, 0);
	}

	/**
	 * The name of the on state when the widget has no appearance naming one: for a radio button,
	 * its place among the widgets of its group ("0", "1", ...), the state names a group with an
	 * /Opt array uses.
	 */
	protected String getDefaultOnValue() {
		// indexOf gives -1 when the widget has no field or is not among the group's widgets;
		// Math.max turns that into "0". The third widget of a group gives "2".
		int index = field != null ? field.getWidgets().indexOf(this) : -1;
		return Integer.toString(Math.max(index, 0));
	}

	@Override
	public JComponent createComponent(Point2D origin, IPDFActionHandler handler) {
		return new CheckBoxComponent(this, origin, handler);
	}

	/**
	 * Shows the on state when the group's value is this button's on state, else Off.
	 */
	@Override
	public void fieldValueChanged() throws PDFException {
		String onValue = getOnValue();
		// A null group value never equals the on state, so the widget then shows Off.
		setAppearanceState(onValue.equals(((RadioButtonGroup) field).getValue()) ? onValue : "Off"); //$NON-NLS-1$
	}

	/**
	 * Called once the widget is loaded: a widget whose dictionary names no state shown (/AS)
	 * takes it from the value of its field.
	 */
	public void initDefaults() throws PDFException {
		// An /AS already in the dictionary is kept as it is, even when it disagrees with the
		// field's value.
		if (getAppearanceState() == null) {
			fieldValueChanged();
		}
	}

	/**
	 * The export value of the button: the entry of its group's /Opt array at the button's place
	 * among the group's widgets; the on state when the group has no such entry.
	 */
	public String getAltValue() {
		Vector<String> options = ((RadioButtonGroup) field).getOptions();
		// With options [a, b], the widget at index 2 has no entry and falls back to its on state.
		int index = field.getWidgets().indexOf(this);
		if (index >= 0 && index < options.size()) {
			return options.get(index);
		}
		return getOnValue();
	}

	/**
	 * Sets the export value: the button's entry of its group's /Opt array, which is made (from
	 * the on states of the widgets) when the group has none. A null value leaves the array as it
	 * is.
	 */
	public void setAltValue(String altValue) throws PDFException {
		int index = field.getWidgets().indexOf(this);
		// Nothing changes for a null value, for a widget outside the group's list, or for a value
		// equal to the current one.
		if (altValue == null || index < 0 || altValue.equals(getAltValue())) {
			return;
		}
		PdfDictionary fieldDict = field.getDict();
		PdfObject opt = fieldDict.get("Opt"); //$NON-NLS-1$
		// A missing /Opt, or one that is not an array, is started again as an empty array.
		PdfArray options = opt instanceof PdfArray ? (PdfArray) opt : new PdfArray();
		Vector<String> current = ((RadioButtonGroup) field).getOptions();
		// Pads the array to one entry per widget, using the group's current options where it has
		// them and the index otherwise. With three widgets and no options this gives "0", "1",
		// "2", and then this widget's entry is replaced.
		while (options.size() < field.getWidgets().size()) {
			int i = options.size();
			options.add(new PDFString(i < current.size() ? current.get(i) : Integer.toString(i)));
		}
		options.set(index, new PDFString(altValue));
		fieldDict.put("Opt", options); //$NON-NLS-1$
		// the group reads its options again from the dictionary
		field.loadFromDictionary(fieldDict);
	}

	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.bundle.getString("RadioButton"); //$NON-NLS-1$
	}

	/**
	 * The name of the on state: the first key of the normal appearances that is not Off, else
	 * the default.
	 */
	public String getOnValue() {
		try {
			PdfDictionary ap = getAppearanceDictionary();
			PdfObject normal = ap != null ? ap.getResolved("N") : null;
			if (normal instanceof PdfDictionary) {
				// The first key other than Off wins, in the order the dictionary enumerates its
				// keys.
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
		// Reached when there is no /AP, when /N is not a dictionary, when /N holds only Off, or
		// when a read fails.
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
			// Only the normal and down appearances are renamed; other appearance kinds keep the
			// old key.
			for (String kind : new String[] { "N", "D" }) {
				PdfObject states = ap.getResolved(kind);
				if (states instanceof PdfDictionary) {
					// The stored entry is moved as it is under the new key, so the same appearance
					// stream stays attached.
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
		// /AS moves to the new name only when the widget showed the old on state; a widget that
		// shows Off stays Off.
		if (old.equals(getAppearanceState())) {
			setAppearanceState(onValue);
		}
	}
}
