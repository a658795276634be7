/*
 * Represents a PDF text form field. It keeps a plain value and an HTML-body rich-text value,
 * mirrors them into the field dictionary's V and RV entries, and exposes the Ff flag bits as
 * boolean properties. Value changes go through applyValue: for plain text it runs the keystroke
 * and validate scripts, then stores the result, pushes it to any bound XFA calc element, refreshes
 * the widgets and notifies the document and listeners. Once handleBinding has recorded XFA field,
 * calc and match elements, those elements drive insets, line spacing, alignment, date pictures,
 * picture formatting and barcode handling. Saved values pass through getValueForSave, which under
 * a CPU licence and a form-fill permission check keeps a count on the AcroForm and sometimes swaps
 * in demo text.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.actions.MultiLineEditor;
import com.solvalio.pdf.annotations.actions.SingleLineEditor;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.TextFieldWidget;
import com.solvalio.pdf.annotations.appearance.TextFormatter;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.form.TextField;
import com.solvalio.pdf.javascript.Event;
import com.solvalio.pdf.javascript.QJSUtil;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.encoding.StringCodecFactory;
import com.solvalio.xml.XmlElement;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class TextField2 extends AbstractFormField implements TextField {
	/**
	 * Bit masks tested against getFlags(). Each setter below sets or clears one mask with OR or
	 * AND-NOT and leaves the other bits as they are. All of them sit below the sign bit, so the ">
	 * 0" tests behave like "!= 0".
	 */
	private final static int FLAG_MULTILINE = (1 << 12);
	private final static int FLAG_PASSWORD = (1 << 13);
	private final static int FLAG_COMB = (1 << 24);
	private final static int FLAG_DO_NOT_SCROLL = (1 << 23);
	private final static int FLAG_DO_NOT_SPELL_CHECK = (1 << 22);
	private final static int FLAG_FILE_SELECT = (1 << 20);
	private final static int FLAG_RICH_TEXT = (1 << 25);

	/**
	 * Plain-text value. It has no initializer, so anything assigned to it while the superclass
	 * constructor runs is not overwritten afterwards.
	 */
	private String value;
	/**
	 * HTML body form of the value, used when the rich-text flag is set. applyValue sets it to null
	 * when a plain-text value is stored.
	 */
	private String richTextValue;
	/**
	 * Fallback style that getStyleString returns when getResources() yields null.
	 */
	public static String DEFAULT_STYLE = "font-family:Helvetica; font-size:12pt; font-weight:normal; "
			+ "font-style:normal; color:#000000; text-align:left; text-valign:top";

	/**
	 * Cached style. loadSubclassData fills it from the DS entry; otherwise getStyleString builds
	 * it on the first call and then returns it without rebuilding.
	 */
	private String styleString;

	/**
	 * Zero means no limit: setMaxLen skips truncation when the length is 0.
	 */
	private int maxLength;
	/**
	 * Set by handleBinding when the XFA ui element has a barcode child. While it is non-null,
	 * isCustomFormat and isBarcode report true.
	 */
	private RichTextValue barcodeHandler;

	/**
	 * Created by the first addChangeListener call. Both notify methods return at once while it is
	 * null.
	 */
	private Vector<FieldChangeListener> changeListeners;
	/**
	 * The display and bind formats are set only for dateTimeEdit ui elements; the keystroke format
	 * comes from an AFDate_Keystroke script.
	 */
	private SimpleDateFormat displayDateFormat;
	private SimpleDateFormat bindDateFormat;
	private SimpleDateFormat keystrokeDateFormat;
	/**
	 * Created only when the XFA field has a format child and no display date format was built.
	 */
	private PictureFormatter formatter;

	public static final String FIELD_TYPE_TX = "Tx";
	public static final String FIELD_TYPE_DESC_TEXT = "TextField";
	public static final String FIELD_TYPE_DESC_BARCODE = "Barcode";

	/**
	 * findFirstChild checks these names in array order, so when a ui element holds several of
	 * them, the earliest listed wins; for example, textEdit is chosen over barcode.
	 */
	private static final String[] UI_TYPES = new String[] { "textEdit", "numericEdit", "dateTimeEdit", "passwordEdit",
			"barcode", "button", "checkButton", "choiceList", "defaultUi", "imageEdit", "signature", };

	public TextField2(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dict, PageResources annotContext,
			int pageIndex, int index, FormOptions pageContext) throws PDFException {
		super(acroForm, parent, dict, annotContext, pageIndex, index, pageContext);
		// If no value was assigned during superclass construction, the value and rich text both
		// start as empty strings, so getValue does not return null.
		if (this.value == null) {
			this.value = "";
			richTextValue = "";
		}
	}

	/**
	 * Return a handler to encode text into a barcode.
	 */
	public RichTextValue getBarcodeHandler() {
		return barcodeHandler;
	}

	/**
	 * Whether the field's value is shown through its barcode handler (an XFA barcode field)
	 * rather than through the text appearance of its widgets.
	 */
	public boolean isCustomFormat() {
		return barcodeHandler != null;
	}

	@Override
	public String getTypeName() {
		return FIELD_TYPE_TX;
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * Returns the HTML body text for rich-text fields and the plain value otherwise. Saving, XFA
	 * export and applyFormat all read this method.
	 */
	public String getDisplayValue() {
		if (isRichText()) {
			return richTextValue;
		} else {
			return value;
		}
	}

	/**
	 * Return the css style of the text in the text form field.
	 */
	public String getStyleString() {
		if (this.styleString == null) {
			FieldAppearance rsrc = getResources();
			if (rsrc == null) {
				styleString = DEFAULT_STYLE;
			} else {
				// Pieces after the font family are appended with leading semicolons. Example:
				// Helvetica at 12 points, bold, red and centered gives
				// "font-family:Helvetica;font-size:12.0;font-weight:bold;color:#FF0000;text-align:center".
				styleString = "";
				if (rsrc.getFont() != null) {
					FontBase font = rsrc.getFont();
					styleString += (String.format("font-family:%s", font.getFamilyName()));
					// Locale.ROOT keeps a decimal point whatever the default locale is. No unit is
					// appended to the size.
					styleString += (String.format(Locale.ROOT, ";font-size:%.1f", font.getSize()));
					int style = font.getStyleFlags();
					if ((style & Font.BOLD) != 0) {
						styleString += (";font-weight:bold");
					}
					if ((style & Font.ITALIC) != 0) {
						styleString += (";font-style:italic");						
					}
				}
				Color textColor = rsrc.getColor();
				// Black text adds no color entry, and left alignment adds no text-align entry.
				if (textColor != null && !textColor.equals(Color.BLACK)) {
					styleString += String.format(";color:#%02X%02X%02X", textColor.getRed(), textColor.getGreen(),
							textColor.getBlue());
				}
				if (getHorzTextAlign() == SwingConstants.CENTER) {
					styleString += ";text-align:center";
				} else if (getHorzTextAlign() == SwingConstants.RIGHT) {
					styleString += ";text-align:right";
				}
			}
		}
		return styleString;
	}

	@Override
	protected void appendValue(StringBuffer sb, boolean force) throws UnsupportedEncodingException {
		// Appends one URL-encoded name=value pair, but only when force is set or hasValue() is
		// false. dVal is empty whenever hasValue() is true. Example: name "a b" with value "x&y"
		// gives "a+b=x%26y".
		if (force || !hasValue()) {
			String dVal = hasValue() ? "" : getDisplayValue();
			sb.append(URLEncoder.encode(getFullFieldName(), "UTF-8") + "=" + URLEncoder.encode(dVal, "UTF-8"));
		}
	}

	public double getLineSpacing(double defaultValue) {
		if (fieldElement != null) {
			XmlElement para = fieldElement.getChild("para");
			if (para != null) {
				String lineHeightStr = para.getAttribute("lineHeight");
				if (lineHeightStr != null) {
					// The parsed length is treated as millimetres and converted to points (72 per
					// 25.4 mm); a parsed 5 gives about 14.17.
					return NumberParser.parseLength(lineHeightStr) / 25.4 * 72.0;
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Reports whether getLineSpacing would use the lineHeight attribute rather than its default.
	 */
	public boolean hasLineSpacing() {
		if (fieldElement != null) {
			XmlElement para = fieldElement.getChild("para");
			if (para != null) {
				String lineHeightStr = para.getAttribute("lineHeight");
				if (lineHeightStr != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 0, 1 and 3 equal SwingConstants CENTER, TOP and BOTTOM. With an XFA field element, a missing
	 * para element or vAlign, or any other vAlign value, yields TOP. The default is returned only
	 * when no field element is bound.
	 */
	public int getVerticalAlignment(int defaultValue) {
		if (fieldElement != null) {
			XmlElement para = fieldElement.getChild("para");
			if (para != null) {
				String vAlign = para.getAttribute("vAlign");
				if (vAlign != null) {
					if (vAlign.equalsIgnoreCase("middle")) {
						return 0;
					}
					if (vAlign.equalsIgnoreCase("bottom")) {
						return 3;
					}
				}
			}
			return 1;
		}
		return defaultValue;
	}

	/**
	 * Returns the first child whose name matches, trying the names in array order, or null when
	 * none matches.
	 */
	private XmlElement findFirstChild(XmlElement parent, String[] matchNames) {
		XmlElement child = null;
		for (int i = 0; i < matchNames.length; i++) {
			String childName = matchNames[i];
			child = parent.getChild(childName);
			if (child != null) {
				break;
			}
		}
		return child;
	}

	private XmlElement getUiDict() {
		if (fieldElement != null) {
			XmlElement uiElement = fieldElement.getChild("ui");
			if (uiElement != null) {
				return findFirstChild(uiElement, UI_TYPES);
			}
		}
		return null;
	}

	/**
	 * Returns defaultValue only when no ui child is found. A ui child without a margin gives 0. An
	 * explicit margin attribute wins over the border. With no margin attribute, the border sets
	 * the inset: a hidden border, a hidden edge or a missing border element gives 0.
	 */
	private double computeInset(double defaultValue, String marginAttr, int edgeIndex) {
		XmlElement uiDict = getUiDict();
		if (uiDict != null) {
			XmlElement margin = uiDict.getChild("margin");
			if (margin != null) {
				String leftIns = margin.getAttribute(marginAttr);
				if (leftIns != null) {
					return NumberParser.parseLength(leftIns) / 25.4 * 72.0;
				} else {
					// Find the border
					XmlElement border = uiDict.getChild("border");
					// With no edge children, the starting thickness is used unchanged and goes
					// through the same conversion.
					if (border != null) {
						if (!PdfUtil.objectsEqual(border.getAttribute("presence"), "hidden")) {
							// Use twice the border thickness as the inset
							double thickness = 0.17638888888888887;
							Vector edges = border.getChildren("edge");
							if (edges != null && edges.size() > 0) {
								XmlElement edge;
								// With fewer edges than edgeIndex needs, the last edge is used, so
								// a single edge serves for every side.
								if (edgeIndex < edges.size()) {
									edge = (XmlElement) edges.get(edgeIndex);
								} else {
									edge = (XmlElement) edges.get(edges.size() - 1);
								}
								if (PdfUtil.objectsEqual(edge.getAttribute("presence"), "hidden")) {
									return 0;
								}
								thickness = NumberParser.parseLength(edge.getAttribute("thickness", "0.5pt"));
								String stroke = edge.getAttribute("stroke", "solid");
								if (stroke.equalsIgnoreCase("embossed") || stroke.equalsIgnoreCase("etched")
										|| stroke.equalsIgnoreCase("lowered") || stroke.equalsIgnoreCase("raised")) {
									// Embossed, etched, lowered and raised strokes count double.
									// For example, a parsed 0.5 with a raised stroke becomes 1.0.
									thickness *= 2;
								}
							}
							// Converts millimetres to points and doubles the result: 1.0 gives
							// 1.0/25.4*72*2, about 5.67 points.
							return thickness / 25.4 * 72.0 * 2;
						} else {
							return 0;
						}
					}
					// No border element - no inset.
					return 0;
				}
			}
		} else {
			return defaultValue;
		}
		return 0;
	}

	public double getLeftInset(double defaultValue) {
		// The left inset reads edge index 3 and the top inset reads edge index 0.
		return computeInset(defaultValue, "leftInset", 3);
	}

	public double getTopInset(double defaultValue) {
		return computeInset(defaultValue, "topInset", 0);
	}

	@Override
	protected boolean hasValue() {
		// Reports true when getValue() is empty by PdfUtil.isEmptyValue. isEmpty, appendValue and
		// applyDefault all rely on this reading.
		return PdfUtil.isEmptyValue(getValue());
	}

	@Override
	public boolean isMultiLine() {
		if ((getFlags() & FLAG_MULTILINE) > 0) {
			return true;
		}
		return false;
	}

	public void setMultiLine(boolean ml) {
		if (ml) {
			setFieldFlags(getFlags() | FLAG_MULTILINE);
		} else {
			setFieldFlags(getFlags() & ~FLAG_MULTILINE);
		}
	}

	public boolean isPassword() {
		if ((getFlags() & FLAG_PASSWORD) > 0) {
			return true;
		}
		return false;
	}

	public void setPassword(boolean password) {
		if (password) {
			setFieldFlags(getFlags() | FLAG_PASSWORD);
			// Turning the flag on removes V from the dictionary, and from each widget it removes
			// the stored AP appearance after invalidating it. Clearing the flag restores neither.
			if (dict != null) {
				dict.remove("V"); //$NON-NLS-1$
			}
		} else {
			setFieldFlags(getFlags() & ~FLAG_PASSWORD);
		}

		for (int i = 0; i < getWidgets().size(); i++) {
			((FormWidget) getWidgets().get(i)).invalidateAppearance();
			if (password) {
				PdfDictionary widgetDict = ((FormWidget) getWidgets().get(i)).getDictionary();
				if (widgetDict != null) {
					widgetDict.remove("AP"); //$NON-NLS-1$
				}
			}
		}
	}

	public boolean isComb() {
		if ((getFlags() & FLAG_COMB) > 0) {
			return true;
		}
		return false;
	}

	public void setComb(boolean comb) {
		if (comb) {
			setFieldFlags(getFlags() | FLAG_COMB);
		} else {
			setFieldFlags(getFlags() & ~FLAG_COMB);
		}
	}

	public boolean isDoNotScroll() {
		if ((getFlags() & FLAG_DO_NOT_SCROLL) > 0) {
			return true;
		}
		return false;
	}

	public void setDoNotScroll(boolean ds) {
		// Of the setters in this class, only this one and setMaxLen call notifyChangeListeners.
		if (ds) {
			setFieldFlags(getFlags() | FLAG_DO_NOT_SCROLL);
		} else {
			setFieldFlags(getFlags() & ~FLAG_DO_NOT_SCROLL);
		}
		notifyChangeListeners();
	}

	public boolean isDoNotSpellCheck() {
		if ((getFlags() & FLAG_DO_NOT_SPELL_CHECK) > 0) {
			return true;
		}
		return false;
	}

	public void setDoNotSpellCheck(boolean ds) {
		if (ds) {
			setFieldFlags(getFlags() | FLAG_DO_NOT_SPELL_CHECK);
		} else {
			setFieldFlags(getFlags() & ~FLAG_DO_NOT_SPELL_CHECK);
		}
	}

	public boolean isFileSelect() {
		if ((getFlags() & FLAG_FILE_SELECT) > 0) {
			return true;
		}
		return false;
	}

	public void setFileSelect(boolean fs) {
		if (fs) {
			setFieldFlags(getFlags() | FLAG_FILE_SELECT);
		} else {
			setFieldFlags(getFlags() & ~FLAG_FILE_SELECT);
		}
	}

	public boolean isRichText() {
		if ((getFlags() & FLAG_RICH_TEXT) > 0) {
			return true;
		}
		return false;
	}

	public void setRichText(boolean richText) {
		// Changes only the flag. The plain and rich values are not converted until the next
		// applyValue, although getDisplayValue switches at once.
		if (richText) {
			setFieldFlags(getFlags() | FLAG_RICH_TEXT);
		} else {
			setFieldFlags(getFlags() & ~FLAG_RICH_TEXT);
		}
	}

	@Override
	protected void loadSubclassData(AbstractFormField parent, PdfDictionary ftDict) throws PDFException {
		if (ftDict != null) {
			// Value
			PdfObject fldVal = ftDict.getObject("V"); //$NON-NLS-1$
			if (fldVal != null) {
				// Reads V first. A non-empty V is kept, and RV fills the value only when V is
				// missing or empty.
				value = fldVal.stringValue();
			}

			// Rich Text Value
			PdfObject rtValue = ftDict.getObject("RV"); //$NON-NLS-1$
			if (rtValue != null) {
				richTextValue = rtValue.stringValue();

				// An XFA-looking RV is flattened to plain text for the value; any other RV is
				// copied as it is.
				if (value == null || value.isEmpty())
					value = TextFormatter.looksLikeXfa(richTextValue) ? TextFormatter.toFlat(richTextValue)
							: richTextValue;
			}

			// Default style string.
			PdfObject ds = ftDict.getObject("DS");
			if (ds != null) {
				// DS must be stored before the next step, because getStyleString returns the
				// cached string and buildBodyHtml then uses the DS style.
				styleString = ds.stringValue();
			}

			// Only non-empty RV text that does not look like XFA is wrapped into an HTML body.
			if (!PdfUtil.isEmptyValue(richTextValue) && !TextFormatter.looksLikeXfa(richTextValue)) {
				richTextValue = TextFormatter.buildBodyHtml(richTextValue, getStyleString());
			}

			// Default value
			PdfObject defVal = ftDict.getObject("DV"); //$NON-NLS-1$
			if (defVal != null) {
				defaultValue = defVal.stringValue();
			}

			// Maximum length
			PdfObject maxLenO = ftDict.getObject("MaxLen"); //$NON-NLS-1$
			if (maxLenO != null) {
				maxLength = PdfUtil.toInt(maxLenO);
			}

		}
		// Runs even when ftDict is null, so the keystroke date format is always re-derived from
		// the current keystroke action.
		updateDateKeystroke();
	}

	/**
	 * Determine if a AFDate_Keystroke keystroke script exists and then determine it's date format.
	 */
	private void updateDateKeystroke() {
		// Derives a SimpleDateFormat only for AFDate_Keystroke scripts whose pattern has no hour
		// letters. Example: AFDate_Keystroke("mm/dd/yyyy") gives "MM/dd/yyyy". Any other script,
		// or a pattern with h or H, leaves the format null.
		SimpleDateFormat dateKeystroke = null;
		JSAction keyStroke = getKeystrokeAction();
		if (keyStroke != null) {
			String js = keyStroke.getJavascript();
			if (js.indexOf("AFDate_Keystroke") != -1) { //$NON-NLS-1$
				String datePattern = extractFormatPattern(js);
				if (datePattern.indexOf("h") == -1) { //$NON-NLS-1$
					if (extractFormatPattern(js).indexOf("H") == -1) { //$NON-NLS-1$
						// In these patterns m marks the month and t the AM/PM marker, so they are
						// mapped to SimpleDateFormat's M and a. Every m is replaced, so mmm
						// becomes MMM.
						datePattern = datePattern.replace("m", "M"); //$NON-NLS-1$ //$NON-NLS-2$
						datePattern = datePattern.replace("t", "a"); //$NON-NLS-1$ //$NON-NLS-2$
						dateKeystroke = new SimpleDateFormat(datePattern);
					}
				}
			}
		}
		keystrokeDateFormat = dateKeystroke;
	}

	private String extractFormatPattern(String js) {
		// Takes the text between the first "(" and the first ")". When the script contains a quote
		// anywhere, one character is trimmed at each end: the indices move inward past the quotes.
		// Example: f("ab") yields ab.
		int startPos = js.indexOf("("); //$NON-NLS-1$
		int endPos = js.indexOf(")"); //$NON-NLS-1$
		if (js.indexOf("\"") > -1) { //$NON-NLS-1$
			startPos++;
			endPos--;
		}
		return js.substring(startPos + 1, endPos);
	}

	/**
	 * Does not call endEdit on the editors, refreshes the widgets even when the value is
	 * unchanged, and reports the change to the document.
	 */
	public void commitValue(String newValue) throws PDFException {
		applyValue(newValue, false, true, true);
	}

	private void applyValue(String newVal, boolean endEdit, boolean fireChange, boolean async) throws PDFException {
		// XFA-looking input is compared with the display value, and other input with the plain
		// value. A match skips the permission check, the scripts and the notifications, and only
		// re-syncs the editors and dictionary.
		if ((TextFormatter.looksLikeXfa(newVal) ? PdfUtil.matchesText(newVal, getDisplayValue())
				: PdfUtil.matchesText(newVal, getValue()))) {
			if (endEdit) {
				for (int i = 0; i < widgets.size(); i++) {
					FormWidget w = (FormWidget) widgets.get(i);
					if (w.getComponent() != null) {
						((FormFieldEditor) w.getComponent()).endEdit();
					}
				}
			}
			if (async) {
				refreshWidgets();
			}

			if (isRichText()) {
				String rtVal = TextFormatter.looksLikeXfa(newVal) ? newVal
						: TextFormatter.wrapSpaceRuns(TextFormatter.buildBodyHtml(newVal, getStyleString()));
				// Rewrites V and RV only when they differ from the rich form, so an unchanged
				// value does not touch the dictionary. Password fields are never written.
				if (dict != null
						&& !isPassword()
						&& (!PdfUtil.sameValue(rtVal, dict.getObject("RV") == null ? null : dict.getObject("RV")
								.stringValue()))) {
					if (newVal != null) {
						dict.put("RV", new PDFString(rtVal)); //$NON-NLS-1$
						String tVal = TextFormatter.looksLikeXfa(newVal) ? TextFormatter.toFlat(newVal) : newVal;
						dict.put("V", new PDFString(tVal)); //$NON-NLS-1$
					} else {
						dict.remove("RV"); //$NON-NLS-1$
						dict.remove("V"); //$NON-NLS-1$
					}
				}
			} else {
				if (dict != null
						&& !isPassword()
						&& !PdfUtil.sameValue(newVal, dict.getObject("V") == null ? null : dict.getObject("V")
								.stringValue())) {
					dict.remove("RV"); //$NON-NLS-1$
					if (newVal != null) {
						dict.put("V", new PDFString(newVal)); //$NON-NLS-1$
					} else {
						dict.remove("V"); //$NON-NLS-1$
					}
				}
			}
			return;
		}

		// The permission check runs only on the path that changes the value.
		PermissionChecks.requireFormFilling(getAcroForm().getDocument());

		String value = newVal;
		//Don't process the keystroke and validate methods for rich text.
		if (!isRichText()) {
			// Keystroke runs before validate, and each may rewrite the value that the next step
			// receives. Rich-text fields skip both scripts.
			Event keyStrokeEvent = runKeystroke(value);
			if (keyStrokeEvent != null) {
				value = keyStrokeEvent.jsGet_value().toString();
			}
			Event validateEvent = runValidate(value);
			if (validateEvent != null) {
				value = validateEvent.jsGet_value().toString();
			}
			// If either script sets rc to false, nothing is stored. Focus is requested with the
			// caller's original text, not the script-rewritten value.
			if ((keyStrokeEvent != null && !keyStrokeEvent.jsGet_rc().booleanValue())
					|| (validateEvent != null && !validateEvent.jsGet_rc().booleanValue())) {
				requestFocus(newVal);
				return;
			}
		}

		if (endEdit) {
			for (int i = 0; i < widgets.size(); i++) {
				FormWidget w = (FormWidget) widgets.get(i);
				if (w.getComponent() != null) {
					((FormFieldEditor) w.getComponent()).endEdit();
				}
			}
		}
		// Captured before any field is overwritten, so listeners receive both the old and the new
		// display value.
		String oldWidgetValue = getDisplayValue();
		if (isRichText()) {
			richTextValue = TextFormatter.looksLikeXfa(value) ? value : TextFormatter.wrapSpaceRuns(
					TextFormatter.buildBodyHtml(value, getStyleString()));
			this.value = TextFormatter.looksLikeXfa(value) ? TextFormatter.toFlat(value) : value;
		} else {
			richTextValue = null;
			this.value = value;
		}
		// Password values stay only in memory: V and RV are neither written nor removed here.
		if (dict != null && !isPassword()) {
			if (isRichText()) {
				if (value != null) {
					dict.put("RV", new PDFString(richTextValue)); //$NON-NLS-1$
					dict.put("V", new PDFString(this.value)); //$NON-NLS-1$
				} else {
					dict.remove("RV"); //$NON-NLS-1$
					dict.remove("V"); //$NON-NLS-1$
				}
			} else {
				dict.remove("RV"); //$NON-NLS-1$
				if (value != null) {
					dict.put("V", new PDFString(value)); //$NON-NLS-1$
				} else {
					dict.remove("V"); //$NON-NLS-1$
				}
			}
		}

		if (!isPassword()) {
			// Pushes the new display value into the bound XFA calc element. This is skipped for
			// password fields.
			applyFormat(calcElement, matchName);
		}

		refreshWidgets();
		// The document hears of the change only when fireChange is set; value-change listeners are
		// notified in every case that reaches this point.
		if (fireChange) {
			((PDFDocumentImpl) getAcroForm().getDocument()).fieldChanged(this);
		}
		fireValueChanged(oldWidgetValue, getDisplayValue());
	}

	@Override
	public void setValue(String newValue) throws PDFException {
		// Ends editing in every editor and does not force a widget refresh on the unchanged path.
		applyValue(newValue, true, true, false);
	}

	@Override
	protected void applyFormat(XmlElement calc, String matchName) {
		// With a match name, the value goes into that attribute of the calc element; otherwise it
		// becomes the element text. Global bindings are then propagated form-wide.
		if (calc != null) {
			if (matchName != null) {
				calc.setAttribute(matchName, getDisplayValue());
			} else {
				calc.setText(getDisplayValue());
			}
			if (isGlobalBinding()) {
				acroForm.updateGlobalBindings();
			}
		}
	}

	@Override
	protected void applyBinding(XmlElement bind, XmlElement matchElement) throws PDFException {
		if (bind != null) {
			// Bound data is applied only when there is no barcode handler or the handler reports
			// valid. setValue runs only when the data differs, which avoids running scripts and
			// notifications again.
			if (barcodeHandler == null || barcodeHandler.isValid()) {
				String bindData = bind.getText();
				/**
				 * Check for rich text.
				 */
				if (TextFormatter.looksLikeXfa(bindData))
					DebugLog.logWarning("WARNING - rich text value from XFA import (1)."); //$NON-NLS-1$
				if (!PdfUtil.objectsEqual(value, bindData)) {
					setValue(bindData);
				}
			}
		}
	}

	@Override
	protected void applyBindingMatch(XmlElement bind, XmlElement matchElement, String matchName) throws PDFException {
		if (bind != null && matchName != null) {
			// Reads the matched property of the bound element instead of its text, and otherwise
			// follows applyBinding.
			String bindData = bind.getProperty(matchName).toString();
			/**
			 * Check for rich text.
			 */
			if (TextFormatter.looksLikeXfa(bindData))
				DebugLog.logWarning("WARNING - rich text value from XFA import (2)."); //$NON-NLS-1$
			if (!PdfUtil.objectsEqual(value, bindData)) {
				setValue(bindData);
			}
		}
	}

	@Override
	protected void handleBinding(FieldBinder bindings) {
		if (bindings != null) {

			// Binding lookup replaces the field, calc and match elements only when a result is
			// found. Otherwise, earlier elements stay and the ui checks below use them.
			BindingResult result = findBinding(this, bindings);
			if (result != null) {
				fieldElement =  result.getFieldElement();
				calcElement =  result.getCalcElement();
				matchName = result.getMatchName();
			}
		}
		if (fieldElement != null) {
			XmlElement ui = fieldElement.getChild("ui");
			if (ui != null) {
				if (ui.getChild("barcode") != null) {
					try {
						// Any Throwable from the barcode encoder falls back to a FormPainter, so a
						// barcode field always gets some handler.
						barcodeHandler = new BarcodeEncoder(ui.getChild("barcode"));
					} catch (Throwable t) {
						barcodeHandler = new FormPainter();
					}
				}
				if (ui.getChild("dateTimeEdit") != null) {
					// Both formats start as "MMM d, yyyy". The display format uses the first
					// picture by priority, and the bind format uses only the bind element's
					// picture.
					this.displayDateFormat = new SimpleDateFormat("MMM d, yyyy");
					this.bindDateFormat = new SimpleDateFormat("MMM d, yyyy");

					String picture = getPicturePattern();
					if (!PdfUtil.isEmptyValue(picture)) {
						// buildDateFormat returns null for time pictures, which leaves the display
						// format null and lets the check below create a PictureFormatter.
						displayDateFormat = buildDateFormat(displayDateFormat, picture);
					}

					picture = getPictureString(fieldElement.getChild("bind"));
					if (!PdfUtil.isEmptyValue(picture)) {
						bindDateFormat = buildDateFormat(bindDateFormat, picture);
					}
				}
			}
			if (fieldElement.getChild("format") != null) {
				if (displayDateFormat == null) {
					formatter = new PictureFormatter(getPicturePattern());
				}
			}
		}

	}

	/**
	 * Maps XFA date pictures to SimpleDateFormat. Example: "date{MM/DD/YYYY}" loses "date" and the
	 * braces, then Y and D are lowercased, giving "MM/dd/yyyy". "date.short{}|x" becomes
	 * "MM/dd/yy". Medium and default keep the passed format.
	 */
	private SimpleDateFormat buildDateFormat(SimpleDateFormat format, String pattern) {
		// Only the part before '|' is used as the picture (e.g., date.short{}|locale-dependent)
		String pictureString = pattern;
		if (pictureString.contains("|")) {
			pictureString = pictureString.substring(0, pictureString.indexOf('|'));
		}
		if (pictureString.equals("date.short{}")) {
			return new SimpleDateFormat("MM/dd/yy");
		}
		if (pictureString.equals("date.medium{}")) {
			return format;
		}
		if (pictureString.equals("date.default{}")) {
			return format;
		}
		if (pictureString.equals("date.long{}")) {
			return new SimpleDateFormat("MMMM dd, yyyy");
		}
		if (pictureString.equals("date.full{}")) {
			return new SimpleDateFormat("EEEE, MMMM dd, yyyy");
		}
		// Any picture containing "time" yields null rather than a format.
		if (pictureString.indexOf("time") != -1) {
			// Time pictures do not apply to the dateTimeEdit widget.
			return null;
		} else {
			// Fix the picture string
			String pString = pictureString.replaceAll("date", ""); // $NON-NLS-1$ //$NON-NLS-2$
			pString = pString.replaceAll("[{}]", ""); // $NON-NLS-1$ //$NON-NLS-2$
			pString = pString.replaceAll("Y", "y"); // $NON-NLS-1$ //$NON-NLS-2$
			pString = pString.replaceAll("D", "d"); // $NON-NLS-1$ //$NON-NLS-2$
			pString = pString.replaceAll("h.MM", "h.mm"); // $NON-NLS-1$ //$NON-NLS-2$
			pString = pString.replaceAll("A", "a"); // $NON-NLS-1$ //$NON-NLS-2$

			SimpleDateFormat df = null;
			try {
				df = new SimpleDateFormat(pString);
			} catch (Throwable e) {
				// If that fails, use the default
				df = new SimpleDateFormat("MMM d, yyyy"); // $NON-NLS-1$
				System.out.printf("Exception building date format from picture string: %s\n", pString); //$NON-NLS-1$
				e.printStackTrace();
			}
			return df;
		}
	}

	public PictureFormatter getFormatter() {
		return formatter;
	}

	/**
	 * The priority is format, then validate, then bind, then ui, and an empty string is returned
	 * when none of them has a picture. fieldElement must be non-null; the only caller,
	 * handleBinding, checks this.
	 */
	private String getPicturePattern() {
		String pattern = "";
		// Find which element to use for the picture string
		String formatPicture = getPictureString(fieldElement.getChild("format"));
		String validatePicture = getPictureString(fieldElement.getChild("validate"));
		String bindPicture = getPictureString(fieldElement.getChild("bind"));
		String uiPicture = getPictureString(fieldElement.getChild("ui"));
		if (formatPicture != null) {
			pattern = formatPicture;
		} else if (validatePicture != null) {
			pattern = validatePicture;
		} else if (bindPicture != null) {
			pattern = bindPicture;
		} else if (uiPicture != null) {
			pattern = uiPicture;
		}
		return pattern;
	}

	private String getPictureString(XmlElement elem) {
		if (elem != null) {
			XmlElement pictureElement;
			pictureElement = elem.getChild("picture");
			if (pictureElement != null) {
				return pictureElement.getText();
			}
		}
		return null;
	}

	/**
	 * Runs only when hasValue() reports true, and it takes the text of the first child of value.
	 */
	@Override
	protected void applyDefault() throws PDFException {
		if (fieldElement != null) {
			if (hasValue()) {
				XmlElement valElem = fieldElement.getChild("value");
				if (valElem != null) {
					if (valElem.childCount() > 0) {
						String val = valElem.getChildren().get(0).getText();
						/**
						 * Check for rich text.
						 */
						if (TextFormatter.looksLikeXfa(val))
							DebugLog.logWarning("WARNING - rich text value from XFA import (3)."); //$NON-NLS-1$
						// setValue is called only when the first child's text differs from the
						// current value.
						if (!PdfUtil.objectsEqual(value, val)) {
							setValue(val);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the maximum number of characters allowed for this field.
	 * 
	 * @return the maximum number of characters allowed for this field.
	 */
	@Override
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Sets the maximum number of characters allowed for this field.
	 * 
	 * @param len
	 *            the maximum number of characters allowed for this field.
	 */
	@Override
	public void setMaxLen(int len) {
		this.maxLength = len;
		// Truncates only for a non-zero limit. Example: limit 5 turns "abcdefgh" into "abcde", and
		// the rich body is rebuilt from the shortened text with the current style.
		if (this.value != null && this.maxLength != 0 && this.value.length() > this.maxLength) {
			this.value = value.substring(0, len);
			if (isRichText()) {
				this.richTextValue = TextFormatter.buildBodyHtml(this.value, getStyleString());
			}
		}

		if (dict != null) {
			// The dictionary and listeners are updated even when no truncation happened.
			dict.put("MaxLen", new PdfNumber(len));
		}

		notifyChangeListeners();
	}

	@Override
	protected void writeElement(XmlElement parent) {
		// Writes the value under getSafeName(). Because it goes through getValueForSave, each call
		// can advance the demo counter.
		XmlElement valElement = new XmlElement(getSafeName());
		valElement.setText(getValueForSave());
		parent.addChild(valElement);
	}

	@Override
	protected void populateElement(XmlElement child) {

		// A rich-text field whose body element is null adds no value element at all.
		if (isRichText()) {
			XmlElement richTextValElement = new XmlElement("value-richtext");
			XmlElement rtElement = TextFormatter.getBodyElement(richTextValue);
			if (rtElement != null) {
				richTextValElement.addChild(rtElement);
				child.addChild(richTextValElement);
			}
		} else {
			XmlElement valElement = new XmlElement("value");
			valElement.setText(getValueForSave());
			child.addChild(valElement);
		}
	}

	@Override
	protected void loadValue(XmlElement child, boolean isUnique) throws PDFException {
		XmlElement valElement = child.getChild("value");
		XmlElement rtValElement = child.getChild("value-richtext");
		// A value element alone sets the plain text. A value-richtext element alone is prefixed
		// with an XML declaration before it is set. When both are present, the rich-text flag
		// picks one, and when neither is present nothing changes.
		if (valElement != null && rtValElement == null) {
			setValue(PdfUtil.asText(valElement.getText()));
		} else if (valElement == null && rtValElement != null) {
			String xml = PdfUtil.asText("<?xml version=\"1.0\"?>" + rtValElement.getTextAt(0));
			if (TextFormatter.looksLikeXfa(xml)) {
				setValue(xml);
			} else {
				setValue(xml);
			}
		} else if (valElement != null && rtValElement != null) {
			if (isRichText()) {
				setValue(PdfUtil.asText(rtValElement.getText()));
			} else {
				setValue(PdfUtil.asText(valElement.getText()));
			}
		}
	}

	@Override
	protected void writeContent(PdfOutputWriter pdfOutputStream) throws IOException {
		// Writes the /RV key for rich-text fields and /V otherwise, followed by the encoded
		// string. A null save value writes neither.
		String vStr = getValueForSave();
		if (vStr == null) {
			return;
		}
		if (isRichText()) {
			pdfOutputStream.writeString("/RV"); //$NON-NLS-1$
		} else {
			pdfOutputStream.writeString("/V"); //$NON-NLS-1$
		}
		// If the default codec returns null, the value is encoded as UTF-16 bytes instead.
		byte[] strBytes = StringCodecFactory.getDefaultCodec().encode(vStr, true);
		if (strBytes == null) {
			strBytes = vStr.getBytes(Charset.forName("UTF-16")); //$NON-NLS-1$
		}
		pdfOutputStream.write(PDFString.encode(strBytes, true, false));
	}

	@Override
	public void reset() throws PDFException {
		// Applies the default value, or null when there is none, after the superclass reset. No
		// change is reported to the document.
		super.reset();
		if (getDefaultValue() != null) {
			applyValue(this.defaultValue, true, false, false);
		} else {
			applyValue(null, true, false, false);
		}
	}

	@Override
	public String getFieldTypeDesc() {
		if (isBarcode()) {
			return FIELD_TYPE_DESC_BARCODE;
		} else {
			return FIELD_TYPE_DESC_TEXT;
		}
	}

	@Override
	public boolean isEmpty() {
		return hasValue();
	}

	@Override
	protected void applyValue(Object value) throws PDFException {
		// Script-set values are converted to strings, end editing, refresh the widgets and are not
		// reported to the document.
		applyValue(QJSUtil.toString(value), true, false, true);
	}

	public boolean isBarcode() {
		if (getBarcodeHandler() != null || hasBarcodeMetadata()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reports true when any widget dictionary has a PMD entry. Exceptions are printed and the loop
	 * goes on to the next widget.
	 */
	private boolean hasBarcodeMetadata() {
		for (int i = 0; i < getWidgets().size(); i++) {
			PdfDictionary widgetDict = ((FormWidget) getWidgets().get(i)).getDictionary();
			try {
				if (widgetDict != null && widgetDict.getObject("PMD") != null) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Duplicates are not filtered, so a listener added twice is notified twice.
	 */
	public void addChangeListener(FieldChangeListener listener) {
		if (changeListeners == null) {
			changeListeners = new Vector<FieldChangeListener>();
		}
		changeListeners.add(listener);
	}

	/**
	 * The font of the field's widgets switched between auto size and a fixed size: the editors
	 * read again the settings that follow from it (text limits, scrolling), as after a change of
	 * the field's flags.
	 */
	public void fontSizeModeChanged() {
		if (changeListeners == null)
			return;
		for (int i = 0; i < changeListeners.size(); i++) {
			changeListeners.get(i).flagsChanged();
		}
	}

	public void notifyChangeListeners() {
		if (changeListeners == null)
			return;
		for (int i = 0; i < changeListeners.size(); i++) {
			changeListeners.get(i).onChange();
		}
	}

	public static TextField2 createField(AcroFormImpl acroForm, AbstractFormField parent, PdfDictionary dict, String name,
			Rectangle2D bounds, double lineWidth, int pageIndex) throws PDFException {
		// A dictionary is built only when none is passed. It gets a 12-point Helvetica black
		// appearance string, and its flags hold only the do-not-spell-check bit.
		if (dict == null) {
			dict = new PdfDictionary();

			AbstractFormField.initWidgetDict(dict, name, FIELD_TYPE_TX, bounds, lineWidth, new PdfDictionary(),
					pageIndex, "/Helvetica 12 Tf 0 g"); //$NON-NLS-1$

			// All-zero bounds get an explicit Rect entry.
			if (bounds.getX() == 0 && bounds.getY() == 0 && bounds.getWidth() == 0 && bounds.getHeight() == 0) {
				dict.put("Rect", RectUtil.toPdfArray(bounds));
			}
			dict.put("Ff", new PdfNumber(FLAG_DO_NOT_SPELL_CHECK));
		}
		// The constructor receives page index 0 and index 0; pageIndex is used only in the widget
		// dictionary.
		return new TextField2(acroForm, parent, dict, acroForm.getAnnotationContext(), 0, 0, acroForm.getPageContext());
	}

	public SimpleDateFormat getDateFormat() {
		return displayDateFormat;
	}

	public SimpleDateFormat getBindDateFormat() {
		return bindDateFormat;
	}

	public SimpleDateFormat getKeystrokeDateFormat() {
		return keystrokeDateFormat;
	}

	@Override
	public void updateScriptFlag() {
		super.updateScriptFlag();
		// Re-derives the keystroke date format first, then clears each single-line editor's active
		// component.
		updateDateKeystroke();
		refreshComponents();
	}

	private void refreshComponents() {
		Vector widgets = getWidgets();
		for (int i = 0; i < widgets.size(); i++) {
			// Every widget is cast to TextFieldWidget. Multi-line editors are left untouched here.
			JComponent cp = ((TextFieldWidget) widgets.get(i)).getComponent();
			if (cp instanceof SingleLineEditor) {
				((SingleLineEditor) cp).clearActiveComponent();
			}
		}
	}

	public void updateComponents() {
		Vector widgets = getWidgets();
		for (int i = 0; i < widgets.size(); i++) {
			// Single-line editors recompute their scroll bounds, and multi-line editors reapply
			// their formatting.
			JComponent cp = ((TextFieldWidget) widgets.get(i)).getComponent();
			if (cp instanceof SingleLineEditor) {
				((SingleLineEditor) cp).updateScrollBounds();
			} else if (cp instanceof MultiLineEditor) {
				((MultiLineEditor) cp).reapplyFormatting();
			}
		}
	}

	private String getValueForSave() {
		/**
		 * Replace a non-empty value with a demo watermark when the document is restricted.
		 */
		String saveVal = getDisplayValue();
		// The display value is changed only when isLicensedForCpu() and
		// isFillFormFieldsAllowed(true) are both true and the value is non-empty. The count lives
		// on the AcroForm, so every field shares it.
		if (LicenseValidator.isLicensedForCpu()) {
			boolean credReq = getAcroForm().getDocument().getPDFPermissions().isFillFormFieldsAllowed(true);
			if (!PdfUtil.isEmptyValue(saveVal) && credReq) {
				// Once the count is 5 or more and the field has no format action, values of 12 or
				// more characters become "Demo Version" and values of 4 to 11 become "Demo", and
				// the count is reset. Shorter values pass unchanged without a reset. Otherwise the
				// count rises by one per call.
				if (getAcroForm().getDemoCount() >= 5 && getFormatAction() == null) {
					if (saveVal.length() >= 12) {
						saveVal = "Demo Version";
						getAcroForm().setDemoCount(0);
					} else if (saveVal.length() >= 4) {
						saveVal = "Demo";
						getAcroForm().setDemoCount(0);
					}
				} else {
					getAcroForm().setDemoCount(getAcroForm().getDemoCount() + 1);
				}
			}
		}
		return saveVal;
	}

	void enforceDemoLimit() {
		/**
		 * Replace a non-empty bound value with a demo watermark when the document is restricted.
		 */
		String saveVal = getDisplayValue();
		// Follows the counting in getValueForSave, but writes the replacement into the calc
		// element and needs one to be bound.
		if (LicenseValidator.isLicensedForCpu() && calcElement != null) {
			boolean credReq = getAcroForm().getDocument().getPDFPermissions().isFillFormFieldsAllowed(true);
			if (!PdfUtil.isEmptyValue(saveVal) && credReq) {
				if (getAcroForm().getDemoCount() >= 5 && getFormatAction() == null) {
					if (saveVal.length() >= 12) {
						saveVal = "Demo Version";
						getAcroForm().setDemoCount(0);
					} else if (saveVal.length() >= 4) {
						saveVal = "Demo";
						getAcroForm().setDemoCount(0);
					} else {
						// Values under 4 characters leave both the calc element and the count
						// unchanged.
						return;
					}
					if (matchName != null) {
						calcElement.setAttribute(matchName, saveVal);
					} else {
						calcElement.setText(saveVal);
					}
					if (isGlobalBinding()) {
						acroForm.updateGlobalBindings();
					}
				} else {
					getAcroForm().setDemoCount(getAcroForm().getDemoCount() + 1);
				}
			}
		}
	}

	@Override
	public XmlElement toElement() throws PDFException {
		XmlElement fieldElem = super.toElement();
		XmlElement valElement = new XmlElement("value");
		// Uses the display value directly, so this export never touches the demo count.
		String saveValue = getDisplayValue();
		valElement.setText(saveValue);
		fieldElem.addChild(valElement);
		return fieldElem;
	}
}
