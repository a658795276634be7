/*
 * A list box choice field. Its script values may be a single text or an array, and an array
 * selects several options. It can be created with a fresh widget dictionary. An option can be
 * selected by its display text, which is mapped to the export value at the same index when there
 * is one.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.form.ListField;
import com.solvalio.pdf.javascript.QJSUtil;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.FormOptions;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * A list box: a choice field without the combo flag, with one or, with the multiple selection
 * flag, several selected options.
 */
public class ListBoxField extends ChoiceFieldBase implements ListField {
	public static final String FIELD_TYPE_DESC = "ListBox";

	public ListBoxField(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dict, PageResources annotContext,
			int pageOffset, int index, FormOptions pageContext) throws PDFException {
		super(acroForm, parent, dict, annotContext, pageOffset, index, pageContext);
	}

	/**
	 * Creates a new list box ready to be added to the form: a widget dictionary named name over
	 * bounds.
	 */
	public static ListBoxField create(AcroFormImpl a, AbstractFormField p, PdfDictionary d, String name, Rectangle2D bounds,
			double borderSize, int pageRotation) throws PDFException {
		// A given dictionary is used as it is; only a null one is built here as a new widget
		// dictionary with an empty extra dictionary and the default appearance string.
		if (d == null) {
			d = new PdfDictionary();
			AbstractFormField.initWidgetDict(d, name, FIELD_TYPE, bounds, borderSize, new PdfDictionary(), pageRotation,
					"/Helv 0 Tf 0 g");
		}
		// The new field always gets page offset 0 and index 0, and takes the form's annotation and
		// page contexts.
		return new ListBoxField(a, p, d, a.getAnnotationContext(), 0, 0, a.getPageContext());
	}

	@Override
	public String getFieldTypeDesc() {
		return FIELD_TYPE_DESC;
	}

	/**
	 * True when nothing is selected, the way hasValue reports it for every field.
	 */
	@Override
	protected boolean hasValue() {
		return isEmpty();
	}

	@Override
	public boolean isEmpty() {
		// Both a null list and an empty one count as empty.
		return getValues() == null || getValues().size() == 0;
	}

	/**
	 * A value set from script: an array selects each of its items, anything else its text.
	 */
	@Override
	protected void applyValue(Object value) throws PDFException {
		// Both Java arrays and Rhino NativeArray values are turned into a Vector of strings and
		// applied as a multiple selection.
		if (value instanceof Object[] || value instanceof org.mozilla.javascript.NativeArray) {
			Vector<String> v = QJSUtil.getVector(value);
			applyValues(v, true, false);
		} else {
			// A null value stays null rather than being converted to text.
			applyValue(value == null ? null : QJSUtil.toString(value), true, false);
		}
	}

	/**
	 * Selects the option with this display text.
	 */
	public void selectDisplayOption(String displayText) throws PDFException {
		// A missing display list gives -1, which falls through to setting the text itself.
		int i = getDisplayOptions() != null ? getDisplayOptions().indexOf(displayText) : -1;
		// For example, display ["Red", "Blue"] with export ["r", "b"]: "Blue" is at index 1 and
		// sets "b". "Green" is not found and sets "Green". An export list shorter than the index
		// also sets the display text.
		if (i >= 0 && getExportOptions() != null && i < getExportOptions().size()) {
			setValue(getExportOptions().get(i));
		} else {
			setValue(displayText);
		}
	}
}
