/*
 * Specialises the choice field base for combo boxes. It adds a factory for a new combo widget, the
 * type description, and an emptiness test on the selected values. It also passes script values to
 * the base class's applyValue as text.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.form.ComboField;
import com.solvalio.pdf.javascript.QJSUtil;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.FormOptions;

import java.awt.geom.Rectangle2D;

/**
 * A combo box: a choice field with the combo flag, showing one value that may be typed in when
 * the field is editable.
 */
public class ComboBoxField extends ChoiceFieldBase implements ComboField {
	public static final String FIELD_TYPE_DESC = "ComboBox";

	public ComboBoxField(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dict, PageResources annotContext,
			int pageOffset, int index, FormOptions pageContext) throws PDFException {
		super(acroForm, parent, dict, annotContext, pageOffset, index, pageContext);
	}

	/**
	 * Creates a new combo box ready to be added to the form: a widget dictionary named name over
	 * bounds, with the combo flag set.
	 */
	public static ComboBoxField create(AcroFormImpl a, AbstractFormField p, PdfDictionary d, String name, Rectangle2D bounds,
			double borderSize, int pageRotation) throws PDFException {
		if (d == null) {
			d = new PdfDictionary();
			// A font size of 0 in the appearance string lets the size be worked out from the box,
			// and "0 g" gives black text.
			AbstractFormField.initWidgetDict(d, name, FIELD_TYPE, bounds, borderSize, new PdfDictionary(), pageRotation,
					"/Helv 0 Tf 0 g");
			// The flags are just FLAG_COMBO, which makes the new choice field a combo box.
			d.put("Ff", new com.solvalio.pdf.objects.PdfInteger(FLAG_COMBO));
		}
		return new ComboBoxField(a, p, d, a.getAnnotationContext(), 0, 0, a.getPageContext());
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
		// hasValue is true when no value is selected, mirroring isEmpty.
		return isEmpty();
	}

	@Override
	public boolean isEmpty() {
		// A null selection list counts as empty, just as an empty one does.
		return getValues() == null || getValues().size() == 0;
	}

	/**
	 * A value set from script: its text is selected; the document is told, the widgets are not
	 * repainted here.
	 */
	@Override
	protected void applyValue(Object value) throws PDFException {
		// Null is passed on as null; any other script value is turned into text by QJSUtil before
		// it is selected.
		applyValue(value == null ? null : QJSUtil.toString(value), true, false);
	}
}
