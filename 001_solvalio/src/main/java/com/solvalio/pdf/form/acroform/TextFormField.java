package com.solvalio.pdf.form.acroform;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.form.TextField;
import com.solvalio.pdf.form.acroform.XFAData.FormNode;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.io.IOException;

/**
 * A text field (/FT /Tx): its text value, the maximum length (/MaxLen) and the text flags.
 */
public class TextFormField extends FieldBase implements TextField {
	public static final String TYPE = "Tx";

	public static final int FLAG_MULTILINE = 0x1000;
	public static final int FLAG_PASSWORD = 0x2000;
	public static final int FLAG_FILE_SELECT = 0x100000;
	public static final int FLAG_DO_NOT_SPELL_CHECK = 0x400000;
	public static final int FLAG_DO_NOT_SCROLL = 0x800000;
	public static final int FLAG_COMB = 0x1000000;
	public static final int FLAG_RICH_TEXT = 0x2000000;

	private int maxLength;

	protected TextFormField(AcroFormImpl acroForm, FormFieldBase parent, PdfDictionary dict, PageResources resources,
			FormFieldContext fieldContext, int objectNumber, int generation, boolean nocookie, FormOptions options)
			throws PDFException {
		super(acroForm, parent, dict, resources, fieldContext, objectNumber, generation, nocookie, options);
	}


	@Override
	public String getFieldTypeDesc() {
		return "Text";
	}

	/**
	 * Reads /MaxLen (inherited from the parent text field) and cuts a longer value.
	 */
	@Override
	protected void setupWidget(FormFieldBase parent, PdfDictionary dictionary) throws PDFException {
		PdfObject max = dictionary.get("MaxLen");
		if (max != null) {
			maxLength = PdfUtil.toInt(max);
		} else if (parent instanceof TextFormField) {
			maxLength = ((TextFormField) parent).getMaxLength();
		}
		if (maxLength > 0 && value != null && value.length() > maxLength) {
			value = value.substring(0, maxLength);
		}
	}

	/**
	 * Sets the text; with a maximum length, a longer text is cut to it.
	 */
	@Override
	public void setValue(String newValue) throws PDFException {
		if (newValue != null && maxLength > 0 && newValue.length() > maxLength) {
			newValue = newValue.substring(0, maxLength);
		}
		super.setValue(newValue);
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Sets the maximum length (0 for none) and cuts the value to it; /MaxLen follows.
	 */
	@Override
	public void setMaxLen(int len) {
		maxLength = len;
		if (fieldDictionary != null) {
			fieldDictionary.put("MaxLen", new PdfInteger(len));
		}
		if (len > 0 && value != null && value.length() > len) {
			value = value.substring(0, len);
			if (fieldDictionary != null) {
				fieldDictionary.put("V", new PDFString(value));
			}
		}
	}

	@Override
	public boolean isMultiLine() {
		return (getFlags() & FLAG_MULTILINE) != 0;
	}

	public boolean isPassword() {
		return (getFlags() & FLAG_PASSWORD) != 0;
	}

	public boolean doNotScroll() {
		return (getFlags() & FLAG_DO_NOT_SCROLL) != 0;
	}

	public boolean isComb() {
		return (getFlags() & FLAG_COMB) != 0;
	}

	public boolean isRichText() {
		return (getFlags() & FLAG_RICH_TEXT) != 0;
	}

	/**
	 * The XFA data node takes the text.
	 */
	@Override
	protected void onValueChanged(FormNode xfaNode, boolean fromEvent) {
		xfaNode.setValue(value);
	}

	/**
	 * A data node without text takes the field's value.
	 */
	@Override
	protected void onInit(FormNode xfaNode) {
		if (xfaNode.getValue() == null && value != null) {
			xfaNode.setValue(value);
		}
	}

	/**
	 * The unbound data node is left with the last text.
	 */
	@Override
	protected void onRemove(FormNode xfaNode) {
		xfaNode.setValue(value);
	}

	@Override
	protected void setDefaults(PdfOutputWriter updater) throws IOException {
		if (defaultValue != null) {
			updater.writeString("/DV ");
			updater.write(PDFString.encode(new PDFString(defaultValue).getBytes(), true, false));
			updater.writeString("\n");
		}
	}

	@Override
	protected boolean isButton() {
		return false;
	}

	@Override
	protected boolean allowsToggle(boolean down) {
		return false;
	}

	/**
	 * A text field takes an image from the data only as its text.
	 */
	@Override
	protected void applyImageEdit(FormNode xfaNode, FormNode templateNode) throws PDFException {
		FormNode ui = templateNode.getChild("ui");
		if (ui != null && ui.getChild("imageEdit") != null) {
			setValue(xfaNode.getValue());
		}
	}

	/**
	 * Takes the text of the data node when it differs.
	 */
	@Override
	protected void onNodeUpdate(FormNode xfaNode) {
		if (!PdfUtil.objectsEqual(xfaNode.getValue(), value)) {
			value = xfaNode.getValue();
		}
	}

	/**
	 * After a reset the XFA data holds the default text.
	 */
	@Override
	protected void onReset() throws PDFException {
		if (xfaNode != null) {
			xfaNode.setValue(value);
		}
	}
}
