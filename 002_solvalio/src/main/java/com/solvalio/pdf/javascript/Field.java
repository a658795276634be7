/*
 * Exposes one PDF form field to Rhino JavaScript as the scriptable class "Field", whose
 * jsFunction_, jsGet_ and jsSet_ members become script methods and properties. Every call reads or
 * changes the shared m_Field, and the optional m_Widget narrows widget-level work to one
 * annotation; without it, reads use the field's first widget and writes loop over its widgets.
 * Most members branch on the runtime type of m_Field and fall back to a neutral result, or do
 * nothing, for types they don't handle. The nested Border, Display and Style classes hold the
 * constant tables that the border, display and style properties convert to and from. New Field and
 * SignatureInfo objects are built through the Rhino Context inside a balanced enter/exit pair.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.WidgetCheckBox;
import com.solvalio.pdf.annotations.WidgetText;
import com.solvalio.pdf.annotations.appearance.CheckBoxAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.ButtonWidget;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.actions.CheckBoxAnnotationComponent;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.actions.ImageFieldWidget;
import com.solvalio.pdf.annotations.actions.AnnotationSelectionManager;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.form.CheckBoxField;
import com.solvalio.pdf.form.ChoiceField;
import com.solvalio.pdf.form.ComboField;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.ListField;
import com.solvalio.pdf.form.PushButtonField;
import com.solvalio.pdf.form.RadioButtonGroupField;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.TextField;
import com.solvalio.pdf.form.field.ChoiceFieldBase;
import com.solvalio.pdf.form.field.ComboBoxField;
import com.solvalio.pdf.form.field.CheckBoxField2;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdf.form.field.ListBoxField;
import com.solvalio.pdf.form.field.RadioButtonGroup;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.PushButton;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Component;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Acrobat JavaScript Field object.
 */
public class Field extends ScriptableObject {

	/**
	 * Associated form field.
	 */
	private FormField m_Field;

	/**
	 * Rhino calls this when a script, createField or another newObject call builds a "Field". A
	 * FormField binds the whole field; a Widget binds that one annotation and its owning field, so
	 * later widget calls address it alone. Any other argument leaves both references null, so
	 * callers must pass one of these two types.
	 */
	@SuppressWarnings("unused")
	public void jsConstructor(Object object) {
		if (object instanceof FormField) {
			m_Field = (FormField) object;
		} else if (object instanceof Widget) {
			m_Widget = (Widget) object;
			m_Field = m_Widget.getField();
		}
	}

	/**
	 * Rhino registers the prototype under this name, and createField looks the constructor up by
	 * the same string, so the two must stay equal.
	 */
	public String getClassName() {
		return "Field"; //$NON-NLS-1$
	}

	/**
	 * Maps the trigger name case-insensitively to a TriggerActions key. Keystroke, Validate,
	 * Calculate and Format go to the field's map; the mouse and focus triggers go to the map of
	 * the bound or first widget. An unknown name returns before anything changes. For example,
	 * "mouseup" stores one JSAction under MOUSE_UP in the widget's map.
	 */
	public void jsFunction_setAction(String cTrigger, String cScript) {

		// get the proper collection of trigger actions depending on what type of action it is.
		boolean isField = true;
		String cTriggerMapping = null;
		TriggerActions triggerActions = null;

		if (cTrigger.equalsIgnoreCase("Keystroke")) { //$NON-NLS-1$
			cTriggerMapping = TriggerActions.KEYSTROKE;
			triggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("Validate")) { //$NON-NLS-1$
			cTriggerMapping = TriggerActions.VALIDATE;
			triggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("Calculate")) { //$NON-NLS-1$
			cTriggerMapping = TriggerActions.CALCULATE;
			triggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("Format")) { //$NON-NLS-1$
			cTriggerMapping = TriggerActions.FORMAT;
			triggerActions = getFieldTriggerActions();
		} else if (cTrigger.equalsIgnoreCase("MouseUp")) { //$NON-NLS-1$
			cTriggerMapping = TriggerActions.MOUSE_UP;
			triggerActions = getWidgetTriggerActions();
			isField = false;
		} else if (cTrigger.equalsIgnoreCase("MouseDown")) { //$NON-NLS-1$
			cTriggerMapping = TriggerActions.MOUSE_DOWN;
			triggerActions = getWidgetTriggerActions();
			isField = false;
		} else if (cTrigger.equalsIgnoreCase("MouseEnter")) { //$NON-NLS-1$
			cTriggerMapping = TriggerActions.MOUSE_ENTERED;
			triggerActions = getWidgetTriggerActions();
			isField = false;
		} else if (cTrigger.equalsIgnoreCase("MouseExit")) { //$NON-NLS-1$
			cTriggerMapping = TriggerActions.MOUSE_EXITED;
			triggerActions = getWidgetTriggerActions();
			isField = false;
		} else if (cTrigger.equalsIgnoreCase("OnFocus")) { //$NON-NLS-1$
			cTriggerMapping = TriggerActions.FOCUS;
			triggerActions = getWidgetTriggerActions();
			isField = false;
		} else if (cTrigger.equalsIgnoreCase("OnBlur")) { //$NON-NLS-1$
			cTriggerMapping = TriggerActions.BLUR;
			triggerActions = getWidgetTriggerActions();
			isField = false;
		} else {
			return;
		}

		// put replaces the whole list for that trigger, so any earlier actions under the same key
		// are dropped and only this script remains.
		Vector<JSAction> vActions = new Vector<JSAction>();
		vActions.add(new JSAction(cScript));
		triggerActions.put(cTriggerMapping, vActions);

		// The flag refresh runs after the map is updated so that it sees the new action. The casts
		// require the field to be an AbstractFormField and the widget to be a FormWidget.
		if (isField) {
			((AbstractFormField) m_Field).updateScriptFlag();
		} else {
			((FormWidget) getWidget()).updateJavaScriptFlag();
		}
	}

	/**
	 * Creates and attaches a TriggerActions map on first use, so the caller always has a map to
	 * put into; later calls get back the same attached instance.
	 */
	private TriggerActions getFieldTriggerActions() {
		TriggerActions triggerActions = m_Field.getTriggerActions();
		if (triggerActions == null) {
			triggerActions = new TriggerActions();
			m_Field.setTriggerActions(triggerActions);
		}
		return triggerActions;
	}

	/**
	 * Same lazy creation as for the field, on the widget from getWidget, so it needs the field to
	 * have at least one widget when none is bound.
	 */
	private TriggerActions getWidgetTriggerActions() {
		Widget w = getWidget();
		TriggerActions triggerActions = w.getTriggerActions();
		if (triggerActions == null) {
			triggerActions = new TriggerActions();
			w.setTriggerActions(triggerActions);
		}
		return triggerActions;
	}

	/**
	 * nWidget indexes the list from getWidgets: only the bound widget, or the widgets of all
	 * terminal descendants in depth-first order. For a field with two kids of one widget each,
	 * index 1 selects the second kid's widget. An index past the end, or a widget that is not a
	 * check box, changes nothing, and a null bCheckIt counts as true.
	 */
	public void jsFunction_checkThisBox(Integer nWidget, Boolean bCheckIt) {
		// Get the list of widgets this will be acting on
		Vector<Widget> vWidgets = getWidgets();

		// Look for the desired widget
		if (vWidgets.size() > nWidget) {
			Widget widget = vWidgets.get(nWidget);
			if (widget instanceof CheckBoxAnnotation) {
				((CheckBoxAnnotationComponent) ((CheckBoxAnnotation) widget).getComponent()).applyValue(bCheckIt == null ? true : bCheckIt);
			}
		}
	}

	/**
	 * A field with kids yields one new Field per terminal descendant, built through createField. A
	 * field without kids returns an array holding this same object rather than a new wrapper.
	 */
	public Field[] jsFunction_getArray() {

		// Return a Field for each terminal descendant, or only this field
		// when it has no kids.
		Vector<FormField> nonTerminalFields = m_Field.getKids();
		if (nonTerminalFields != null && nonTerminalFields.size() > 0) {
			Vector<FormField> kids = new Vector<FormField>();
			getTerminalFields(kids, m_Field);

			Field[] fields = new Field[kids.size()];

			for (int i = 0; i < kids.size(); i++) {
				fields[i] = createField(kids.get(i));
			}

			return fields;
		} else {
			return new Field[] { this };
		}
	}

	/**
	 * Traverse down the hierarchy until you find the field which has a widget directly associated with it,
	 * usually those are terminal fields
	 */
	private void getTerminalFields(Vector<FormField> kids, FormField field) {
		// Depth-first, in the order of each kids vector: a field with null or empty kids is
		// appended, and any other field only recurses. For A with kids B (kids C, D) and E, the
		// result is C, D, E.
		Vector<FormField> vKids = field.getKids();

		if (vKids == null || vKids.size() == 0) {
			kids.add(field);
		} else {
			for (int i = 0; i < vKids.size(); i++) {
				// Add it's kids
				getTerminalFields(kids, vKids.get(i));
			}
		}
	}

	/**
	 * A null index counts as 0 and a null export flag as false. -1 picks the last item, and any
	 * other index outside the list yields "". For display options Red and Green, index -1 returns
	 * "Green". Fields that are not ChoiceFields also return "".
	 */
	public String jsFunction_getItemAt(Integer nIdx, Boolean bExportValue) {
		String strItemObj = ""; //$NON-NLS-1$

		int index = 0;
		if (nIdx != null) {
			index = ((Number)nIdx).intValue();
		}

		boolean exportValue = false;
		if (bExportValue != null) {
			exportValue = bExportValue.booleanValue();
		}

		if (m_Field instanceof ChoiceField) {
			ChoiceField choiceField = (ChoiceField) m_Field;
			// The export list is used only when asked for and not empty; otherwise the lookup
			// falls back to the display list even when export values were requested.
			if (exportValue && choiceField.getExportOptions() != null && choiceField.getExportOptions().size() > 0) {
				if (index == -1 && choiceField.getExportOptions() != null) {
					strItemObj = choiceField.getExportOptions().get(choiceField.getExportOptions().size() - 1);
				} else if (index >= 0 && index < choiceField.getExportOptions().size()) {
					strItemObj = choiceField.getExportOptions().get(index);
				}
			} else if (choiceField.getDisplayOptions() != null && choiceField.getDisplayOptions().size() > 0) {
				if (index == -1) {
					strItemObj = choiceField.getDisplayOptions().get(choiceField.getDisplayOptions().size() - 1);
				} else if (index >= 0 && index < choiceField.getDisplayOptions().size()) {
					strItemObj = choiceField.getDisplayOptions().get(index);
				}
			}
		}
		return strItemObj;
	}

	/**
	 * Inserts into both the display and the export list at the same position so they stay
	 * parallel. A null or "undefined" export value takes the display name. A null index counts as
	 * 0, -1 appends, and an index from 0 to size inserts; any other index inserts nothing,
	 * although the options are still written back. For display a, b, inserting x at 1 gives a, x,
	 * b.
	 */
	public void jsFunction_insertItemAt(String cName, String cExport, Integer nIdx) {

		if (m_Field instanceof ChoiceField) {
			ChoiceField choiceField = (ChoiceField) m_Field;

			Vector<String> displayValues = choiceField.getDisplayOptions();
			if (displayValues == null) {
				displayValues = new Vector<String>();
			}

			Vector<String> exportValues = choiceField.getExportOptions();
			if (exportValues == null) {
				exportValues = new Vector<String>();
				// A missing export list is seeded with a copy of the display values before the
				// insert, so both lists have the same length and indices.
				exportValues.addAll(displayValues);
			}

			if (cExport == null || cExport.equals("undefined")) { //$NON-NLS-1$
				cExport = cName;
			}

			int index = 0;
			if (nIdx != null) {
				index = ((Number)nIdx).intValue();
			}

			if (index == -1) {
				displayValues.insertElementAt(cName, displayValues.size());
				exportValues.insertElementAt(cExport, exportValues.size());
			} else if (index >= 0 && index <= displayValues.size()) {
				displayValues.insertElementAt(cName, index);
				exportValues.insertElementAt(cExport, index);
			}

			// Writing both lists back matters when either list was a newly created vector that the
			// field did not yet hold.
			choiceField.setOptions(exportValues, displayValues);
		}
	}

	/**
	 * For a check box, the widget at nWidget in the field's own widget list is checked when its
	 * appearance state is anything other than "Off", ignoring case. For a radio group, the widget
	 * is checked when the group's value equals that widget's on value. Every other field type
	 * reads as false.
	 */
	public Boolean jsFunction_isBoxChecked(Integer nWidget) {
		if (m_Field instanceof CheckBoxField) {
			CheckBoxAnnotation cba = (CheckBoxAnnotation) m_Field.getWidgets().get(nWidget.intValue());
			return cba.getAppearanceState().equalsIgnoreCase("Off") ? Boolean.FALSE : Boolean.TRUE; //$NON-NLS-1$
		} else if (m_Field instanceof RadioButtonGroupField) {
			RadioButtonGroupField rbgf = (RadioButtonGroupField) m_Field;
			ButtonWidget rbtn = (ButtonWidget) rbgf.getWidgets().get(nWidget);
			return rbgf.getValue() != null && rbgf.getValue().equals(rbtn.getOnValue()) ? Boolean.TRUE : Boolean.FALSE;
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * Set the caption of a form field.
	 * 
	 * @param cCaption
	 *            text to place on the button.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void jsFunction_buttonSetCaption(String cCaption, Integer nFace) {
		Vector vWidgets = m_Field.getWidgets();

		// The caption changes only when the field is a PushButton and nFace is 0; in that case
		// every widget of the field gets the same text. Any other face leaves the captions as they
		// are.
		for (int i = 0; i < vWidgets.size(); i++) {
			if (m_Field instanceof PushButton && nFace == 0) {
				Widget widget = (Widget) vWidgets.get(i);
				widget.setCaption(cCaption);
			}
		}
	}

	public String jsFunction_buttonGetCaption() {
		// Reads from the bound widget, or from the field's first widget when none is bound.
		Widget w = getWidget();
		return w.getCaption();
	}

	public void jsFunction_buttonImportIcon(Object oDeprecated, Object nPage) {
		// Returns at once when JavaScriptSettings disallow popups. Otherwise it acts only for a
		// PushButton called with both arguments absent (null or Undefined), and hands the load to
		// the widget's component, which must be an ImageFieldWidget.
		if (!JavaScriptSettings.isAllowPopups()) {
			return;
		}

		if (m_Field instanceof PushButton) {
			if ((oDeprecated == null || oDeprecated instanceof Undefined) && (nPage == null || nPage instanceof Undefined)) {
				Component c = getWidget().getComponent();
				ImageFieldWidget ap = (ImageFieldWidget) c;

				ap.loadImage(null, -1);
			}
		}
	}

	public void jsFunction_clearItems() {
		// Setting both option lists to null empties the choice list; any exception is printed and
		// swallowed, so the calling script keeps running.
		try {
			if (m_Field instanceof ChoiceField) {
				ChoiceField choiceField = (ChoiceField) m_Field;
				choiceField.setOptions(null, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the entry at nIdx from the display list and, when present, from the export list,
	 * each only when the index is within that list. The two lists are then written back together.
	 */
	public void jsFunction_deleteItemAt(Integer nIdx) {
		if (m_Field instanceof ChoiceFieldBase) {
			ChoiceField choiceField = (ChoiceField) m_Field;

			int index = nIdx;

			Vector<String> displayValues = choiceField.getDisplayOptions();
			if ((index > -1) && (index < displayValues.size())) {
				displayValues.remove(index);
			}
			Vector<String> exportValues = choiceField.getExportOptions();
			if (exportValues != null && (index > -1) && (index < exportValues.size())) {
				exportValues.remove(index);
			}

			choiceField.setOptions(exportValues, displayValues);
		}
	}

	/**
	 * Accepts a NativeArray or a Java Object[]. Each item is either a two-element pair, display
	 * then export, or a single value used for both. For [["One","1"],"Two"] the display list is
	 * One, Two, the export list is 1, Two, and the field's value becomes "One". An empty array
	 * leaves the value unchanged.
	 */
	public void jsFunction_setItems(Object oArray) throws PDFException {

		if (!(m_Field instanceof ChoiceField)) {
			return;
		}

		ChoiceField field = (ChoiceField) m_Field;

		Vector<String> vDisplay = new Vector<String>();
		Vector<String> vExport = new Vector<String>();

		Object[] oItems = (Object[]) null;

		// If array is a numeric array then it is typically passed in as a
		// NativeArray
		if (oArray instanceof NativeArray) {
			oItems = ((NativeArray) oArray).toArray();
		} else if (oArray instanceof Object[]) {
			// Otherwise, if it is a literal array it is passed in as an
			// Object[]
			oItems = (Object[]) oArray;
		}

		for (int i = 0; i < oItems.length; i++) {
			if (oItems[i] instanceof NativeArray) {
				Object[] oDispExp = ((NativeArray) oItems[i]).toArray();
				vDisplay.add(oDispExp[0].toString());
				vExport.add(oDispExp[1].toString());
			} else if (oItems[i] instanceof Object[]) {
				Object[] oDispExp = (Object[]) oItems[i];
				vDisplay.add(oDispExp[0].toString());
				vExport.add(oDispExp[1].toString());
			} else {
				vDisplay.add(oItems[i].toString());
				vExport.add(oItems[i].toString());
			}
		}

		field.setOptions(vExport, vDisplay);

		if (vDisplay.size() > 0) {
			field.setValue(vDisplay.get(0).toString());
		}
	}

	public Object jsFunction_signatureInfo() {
		// Only SignatureField2 fields produce a SignatureInfo; every other type returns null.
		if (m_Field instanceof SignatureField2) {
			return createSignatureInfo();
		} else {
			return null;
		}
	}
	
	public SignatureInfo createSignatureInfo() {
		// Context.enter and the exit in finally keep Rhino's per-thread entry count balanced even
		// when construction throws. The object is built as the script class "SignatureInfo" in
		// this object's parent scope, with m_Field as its constructor argument.
		Context contxt = Context.enter();
		try {
			// Construct SignatureInfo object and
			// get the associated field properties
			Object[] objs = new Object[] { m_Field };
			return (SignatureInfo) contxt.newObject(getParentScope(), "SignatureInfo", objs); //$NON-NLS-1$
		} finally {
			Context.exit();
		}
	}

	/**
	 * Property getter for "borderColor" property.
	 * 
	 */
	public Object[] jsGet_borderColor() {
		// borderColor and strokeColor share one getter and setter, so both names read and write
		// the widget border color.
		return jsGet_strokeColor();
	}

	/**
	 * Property setter for "borderColor" property.
	 */
	public void jsSet_borderColor(Object obj) {
		jsSet_strokeColor(obj);
	}

	/**
	 * Maps the five border style names to the single-letter codes that widgets store, and back.
	 * Scripts read the names through the one-letter properties s, d, b, i and u.
	 */
	public static class Border extends ScriptableObject {
		public static final String s = "solid"; //$NON-NLS-1$
		public static final String d = "dashed"; //$NON-NLS-1$
		public static final String b = "beveled"; //$NON-NLS-1$
		public static final String i = "inset"; //$NON-NLS-1$
		public static final String u = "underline"; //$NON-NLS-1$

		public String jsGet_s() {
			return s;
		}

		public String jsGet_d() {
			return d;
		}

		public String jsGet_b() {
			return b;
		}

		public String jsGet_i() {
			return i;
		}

		public String jsGet_u() {
			return u;
		}

		public static char getBorderStyleChar(String cBorderStyle) {
			// The comparison is exact and case-sensitive, and any unmatched name, "solid"
			// included, maps to 'S'. jsSet_borderStyle validates first, so only the five names
			// reach this method from there.
			if (cBorderStyle.equals(d))
				return 'D';
			if (cBorderStyle.equals(b))
				return 'B';
			if (cBorderStyle.equals(i))
				return 'I';
			if (cBorderStyle.equals(u))
				return 'U';
			return 'S';
		}

		public static boolean validate(String cBorderStyle) {
			// Only the five exact names pass; null, other case or any other text fails.
			if (cBorderStyle == null)
				return false;

			if (cBorderStyle.equals(b) ||
					cBorderStyle.equals(d) ||
					cBorderStyle.equals(i) ||
					cBorderStyle.equals(s) ||
					cBorderStyle.equals(u))
				return true;
			else
				return false;
		}

		public String getClassName() {
			return "Field.Border"; //$NON-NLS-1$
		}
	}

	/**
	 * Display codes 0 to 3 used by jsGet_display and jsSet_display. The setter compares with
	 * equals, so any Integer of the same value matches.
	 */
	public static class Display extends ScriptableObject {
		public static final Integer visible = new Integer(0);
		public static final Integer hidden = new Integer(1);
		public static final Integer noView = new Integer(2);
		public static final Integer noPrint = new Integer(3);

		public String getClassName() {
			return "Field.Display"; //$NON-NLS-1$
		}

		public Integer jsGet_visible() {
			return visible;
		}

		public Integer jsGet_hidden() {
			return hidden;
		}

		public Integer jsGet_noView() {
			return noView;
		}

		public Integer jsGet_noPrint() {
			return noPrint;
		}
	}

	/**
	 * The getters expose these string constants to scripts under two-letter names; jsSet_style
	 * stores such a string as the widget caption.
	 */
	public static class Style extends ScriptableObject {
		public static final String CHECK = "4"; //$NON-NLS-1$
		public static final String CROSS = "8"; //$NON-NLS-1$
		public static final String DIAMOND = "u"; //$NON-NLS-1$
		public static final String CIRCLE = "l"; //$NON-NLS-1$
		public static final String SQUARE = "n"; //$NON-NLS-1$
		public static final String STAR = "H"; //$NON-NLS-1$

		public String getClassName() {
			return "Field.Style"; //$NON-NLS-1$
		}

		public String jsGet_ch() {
			return CHECK;
		}

		public String jsGet_cr() {
			return CROSS;
		}

		public String jsGet_di() {
			return DIAMOND;
		}

		public String jsGet_ci() {
			return CIRCLE;
		}

		public String jsGet_sq() {
			return SQUARE;
		}

		public String jsGet_st() {
			return STAR;
		}
	}

	public String jsGet_borderStyle() {
		// Reverse of Border.getBorderStyleChar on the bound or first widget. It returns null when
		// the field has no widget, and "solid" for 'S' or any unmatched code.
		Widget w = getWidget();
		if (w == null)
			return null;

		switch (w.getBorderStyle()) {
		case 'B':
			return Border.b;
		case 'D':
			return Border.d;
		case 'I':
			return Border.i;
		case 'U':
			return Border.u;
		default:
			return Border.s;
		}
	}

	public void jsSet_borderStyle(String cBorderStyle) {
		// Invalid names are ignored. A valid name is applied to every widget of m_Field itself,
		// not only to a bound widget, and each widget is revalidated.
		Vector<Widget> vWidgets = m_Field.getWidgets();
		if (!Border.validate(cBorderStyle)) {
			return;
		}

		for (int i = 0; i < vWidgets.size(); i++) {
			vWidgets.get(i).setBorderStyle(Border.getBorderStyleChar(cBorderStyle));
			vWidgets.get(i).revalidate();
		}
	}

	public Integer jsGet_borderWidth() {
		// borderWidth is an alias of lineWidth in both directions.
		return jsGet_lineWidth();
	}

	public void jsSet_borderWidth(Integer strokeWidth) {
		jsSet_lineWidth(strokeWidth);
	}

	public Integer jsGet_calcOrderIndex() {
		// Position of this field in the AcroForm calculation order, found by comparing full field
		// names. It returns null when the form has no order list or the field is not in it.
		Vector<AbstractFormField> vCalcOrder = ((AbstractFormField) m_Field).getAcroForm().getCalculationOrder();
		if (vCalcOrder != null) {
			for (int i = 0; i < vCalcOrder.size(); i++) {
				if (vCalcOrder.get(i).getFullFieldName().equals(m_Field.getFullFieldName())) {
					return new Integer(i);
				}
			}
			return null;
		} else {
			return null;
		}
	}

	public Integer jsGet_charLimit() {
		// Only TextField2 has a character limit; every other type returns null.
		if (m_Field instanceof TextField2) {
			return new Integer(((TextField2) m_Field).getMaxLength());
		} else {
			return null;
		}
	}

	public void jsSet_charLimit(Integer nLimit) {

		// Apply the limit to the field input
		if (m_Field instanceof TextField2) {
			((TextField2) m_Field).setMaxLen(nLimit.intValue());

			// Also apply to the UI elements of the field.
			Vector<Widget> vWidgets = m_Field.getWidgets();
			for (int i = 0; i < vWidgets.size(); i++) {
				if (vWidgets.get(i) instanceof WidgetText) {
					((WidgetText) vWidgets.get(i)).setMaxLength(nLimit.intValue());
				}
			}
		} else {
			return;
		}
	}

	public Boolean jsGet_comb() {
		// Fields that are not TextField2 read as false.
		if (m_Field instanceof TextField2) {
			if (((TextField2) m_Field).isComb()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else {
			return Boolean.FALSE;
		}
	}

	public void jsSet_comb(Boolean bComb) {
		if (m_Field instanceof TextField2) {
			// A null argument leaves the comb setting unchanged.
			if (bComb != null) {
				((TextField2) m_Field).setComb(bComb.booleanValue());
			}
		}
	}

	public Boolean jsGet_commitOnSelChange() {
		// Fields that are not ChoiceFieldBase read as false.
		if (m_Field instanceof ChoiceFieldBase) {
			return ((ChoiceFieldBase) m_Field).isCommitOnSelChange();
		} else {
			return Boolean.FALSE;
		}
	}

	public void jsSet_commitOnSelChange(Boolean bCommit) {
		// Applies only to ChoiceFieldBase fields; other types are ignored.
		if (m_Field instanceof ChoiceFieldBase) {
			((ChoiceFieldBase) m_Field).setCommitOnSelChange(bCommit);
		}
	}

	public Object jsGet_currentValueIndices() {
		// Returns -1 for no selection or for a field that is not a choice field, and a single
		// Integer for exactly one selected index. Otherwise it returns an Integer[]: selections at
		// 0 and 2 give [0, 2], and an empty index array from getSelectedIndices gives an empty
		// Integer[].
		if (m_Field instanceof ChoiceFieldBase) {
			Vector<String> vValues = ((ChoiceFieldBase) m_Field).getValues();
			if (vValues == null || vValues.size() == 0) {
				return new Integer(-1);
			} else {
				int[] nIndices = ((ChoiceFieldBase) m_Field).getSelectedIndices(vValues);

				if (nIndices.length == 1) {
					return new Integer(nIndices[0]);
				} else {
					Integer[] iObjs = new Integer[nIndices.length];
					for (int i = 0; i < nIndices.length; i++) {
						iObjs[i] = new Integer(nIndices[i]);
					}
					return iObjs;
				}
			}
		} else {
			return new Integer(-1);
		}
	}

	public void jsSet_currentValueIndices(Object nIndices) throws PDFException {
		if (m_Field instanceof ChoiceFieldBase) {
			ChoiceFieldBase choiceField = (ChoiceFieldBase) m_Field;

			// could be a single or multiselect, could pass either
			int[] indices = null;
			// Accepts a single Number, a Number[] or a NativeArray of numbers; any other type
			// returns without change. The indices become export values through getExportValuesAt,
			// and those values become the selection, so 1 selects the value at export position 1.
			if (nIndices instanceof Number) {
				indices = new int[1];
				indices[0] = ((Number)nIndices).intValue();
			} else if (nIndices instanceof Number[]) {
				Number[] nArray = (Number[]) nIndices;
				indices = new int[nArray.length];
				for (int i = 0; i < nArray.length; i++) {
					indices[i] = nArray[i].intValue();
				}
			} else if (nIndices instanceof NativeArray) {
				// If array is a numeric array then it is typically passed in as
				// a NativeArray
				Object[] oArray = ((NativeArray) nIndices).toArray();

				indices = new int[oArray.length];
				for (int i = 0; i < oArray.length; i++) {
					indices[i] = ((Number) oArray[i]).intValue();
				}
			} else {
				return;
			}

			Vector<String> values = choiceField.getExportValuesAt(indices);
			choiceField.setValues(values);
		}
	}

	public String jsGet_defaultValue() {
		// Dispatches on the concrete field class; types not listed return null.
		if (m_Field instanceof CheckBoxField2) {
			return ((CheckBoxField2) m_Field).getDefaultValue();
		} else if (m_Field instanceof RadioButtonGroup) {
			return ((RadioButtonGroup) m_Field).getDefaultValue();
		} else if (m_Field instanceof ChoiceFieldBase) {
			return ((ChoiceFieldBase) m_Field).getDefaultValue();
		} else if (m_Field instanceof TextField2) {
			return ((TextField2) m_Field).getDefaultValue();
		} else {
			return null;
		}
	}

	public void jsSet_defaultValue(String val) {
		// Same dispatch as the getter; types not listed are ignored.
		if (m_Field instanceof CheckBoxField2) {
			((CheckBoxField2) m_Field).setDefaultValue(val);
		} else if (m_Field instanceof RadioButtonGroup) {
			((RadioButtonGroup) m_Field).setDefaultValue(val);
		} else if (m_Field instanceof ChoiceFieldBase) {
			((ChoiceFieldBase) m_Field).setDefaultValue(val);
		} else if (m_Field instanceof TextField2) {
			((TextField2) m_Field).setDefaultValue(val);
		}
	}

	public Boolean jsGet_doNotScroll() {
		// Fields that are not TextField2 read as false.
		if (m_Field instanceof TextField2) {
			if (((TextField2) m_Field).isDoNotScroll()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else {
			return Boolean.FALSE;
		}
	}

	public void jsSet_doNotScroll(Boolean bDoNotScroll) {
		// A null argument leaves the flag unchanged.
		if (m_Field instanceof TextField2) {
			if (bDoNotScroll != null) {
				((TextField2) m_Field).setDoNotScroll(bDoNotScroll.booleanValue());
			}
		}
	}

	public Boolean jsGet_doNotSpellCheck() {
		// For a combo box the property is the inverse of its spell-check flag; any type other than
		// text or combo box reads as false.
		if (m_Field instanceof TextField2) {
			return ((TextField2) m_Field).isDoNotSpellCheck();
		} else if (m_Field instanceof ComboBoxField) {
			return !((ComboBoxField) m_Field).isSpellCheck();
		} else
			return Boolean.FALSE;
	}

	public void jsSet_doNotSpellCheck(Boolean spellCheck) {
		// A null argument is ignored. For a combo box the value is inverted before it is stored,
		// to match the getter.
		if (m_Field instanceof TextField2) {
			if (spellCheck != null) {
				((TextField2) m_Field).setDoNotSpellCheck(spellCheck.booleanValue());
			}
		} else if (m_Field instanceof ComboBoxField) {
			if (spellCheck != null) {
				((ComboBoxField) m_Field).setSpellCheck(!spellCheck.booleanValue());
			}
		}
	}

	public Boolean jsGet_delay() {
		return Boolean.FALSE;
	}

	public void jsSet_delay(Boolean delay) {
	}

	public Integer jsGet_display() {
		// Decided from the bound or first widget in this order: the hidden flag wins, then a
		// printable widget is noView or visible, and a widget that cannot be printed is noPrint. A
		// widget with printable false reads as noPrint even when its noView flag is set.
		Widget w = getWidget();

		if (w.isHidden()) {
			return Display.hidden;
		} else if (w.isPrintable()) {
			if (w.isNoView()) {
				return Display.noView;
			} else {
				return Display.visible;
			}
		} else {
			return Display.noPrint;
		}
	}

	public void jsSet_display(Integer display) {
		// Each widget from getWidgets gets three flags: hidden only for hidden, noView for noView
		// or hidden, printable for visible or noView. noPrint (3) clears all three except that
		// printable is also false, and a value outside 0 to 3 acts the same as noPrint.
		Vector<Widget> vWidgets = getWidgets();

		for (int i = 0; i < vWidgets.size(); i++) {
			vWidgets.get(i).setHidden(Display.hidden.equals(display));

			boolean bVisible = (Display.noView.equals(display) || Display.hidden.equals(display));
			vWidgets.get(i).setNoView(bVisible);

			bVisible = (Display.visible.equals(display) || Display.noView.equals(display));
			vWidgets.get(i).setPrintable(bVisible);

			Component compField = vWidgets.get(i).getComponent();

			// The on-screen steps apply only to components placed on a PageView; other widgets
			// keep just the flags set above.
			if (compField == null || !(compField.getParent() instanceof PageView)) {
				continue;
			}

			PDFViewerBean viewer = ((PageView) compField.getParent()).getViewerBean();

			// When the viewer shows hidden fields, the component stays visible whatever the
			// display value.
			if (ViewerSettings.isShowHiddenFields(viewer)) {
				compField.setVisible(true);
			}

			// The contains checks keep the manager's hidden set free of duplicates: it holds the
			// component exactly when the display is noView or hidden.
			if (viewer.getAnnotationManager() instanceof AnnotationSelectionManager) {
				if ((Display.noView.equals(display) || Display.hidden.equals(display))
						&& !((AnnotationSelectionManager) viewer.getAnnotationManager()).getHiddenComponents().contains(compField)) {
					((AnnotationSelectionManager) viewer.getAnnotationManager()).getHiddenComponents().add(compField);
				} else if ((!Display.noView.equals(display) && !Display.hidden.equals(display))
						&& ((AnnotationSelectionManager) viewer.getAnnotationManager()).getHiddenComponents().contains(compField)) {
					((AnnotationSelectionManager) viewer.getAnnotationManager()).getHiddenComponents().remove(compField);
				}
			}
		}
	}

	public Object jsGet_doc() {
		return null;
	}

	public Boolean jsGet_editable() {
		// Only combo boxes can be editable; every other type reads as false.
		if (m_Field instanceof ComboBoxField) {
			if (((ComboBoxField) m_Field).isEditable()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else {
			return Boolean.FALSE;
		}
	}

	public void jsSet_editable(Boolean editable) {
		if (m_Field instanceof ComboBoxField) {
			// A null argument, or a field that is not a combo box, changes nothing.
			if (editable != null) {
				((ComboBoxField) m_Field).setEditable(editable.booleanValue());
			}
		}
	}

	public String[] jsGet_exportValues() {
		// For a check box, returns each widget's on value in widget order; for a radio group, its
		// option list. Every other type returns an empty array.
		String[] values = null;

		if (m_Field instanceof CheckBoxField2) {
			Vector<Widget> vWidgets = ((CheckBoxField2) m_Field).getWidgets();
			values = new String[vWidgets.size()];
			for (int i = 0; i < vWidgets.size(); i++) {
				values[i] = ((CheckBoxAnnotation) vWidgets.get(i)).getOnValue();
			}
		} else if (m_Field instanceof RadioButtonGroup) {
			Vector<String> vOptions = ((RadioButtonGroup) m_Field).getOptions();
			values = new String[vOptions.size()];
			for (int i = 0; i < vOptions.size(); i++) {
				values[i] = vOptions.get(i).toString();
			}
		} else {
			values = new String[0];
		}
		return values;
	}

	public void jsSet_exportValues(Object oArray) {
		Object[] oValues;

		// If array is a numeric array then it is typically passed in as a
		// NativeArray
		if (oArray instanceof NativeArray) {
			oValues = ((NativeArray) oArray).toArray();
		} else {
			// Otherwise, if it is a literal array it is passed in as an
			// Object[]
			oValues = (Object[]) oArray;
		}

		if (m_Field instanceof CheckBoxField) {
			Vector<Widget> vWidgets = ((CheckBoxField) m_Field).getWidgets();
			for (int i = 0, max = Math.max(oValues.length, vWidgets.size()); i < max; i++) {
			}
		} else if (m_Field instanceof RadioButtonGroupField) {
			// The option vector returned by the field is cleared and refilled in place, so the new
			// values show through the field without a setter call. Each element is cast to String.
			Vector<String> vOptions = ((RadioButtonGroupField) m_Field).getOptions();

			vOptions.removeAllElements();
			for (int i = 0; i < oValues.length; i++) {
				vOptions.add((String) oValues[i]);

			}
		}
	}

	public Boolean jsGet_fileSelect() {
		// Fields that are not TextField2 read as false.
		if (m_Field instanceof TextField2) {
			if (((TextField2) m_Field).isFileSelect()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else {
			return Boolean.FALSE;
		}
	}

	public void jsSet_fileSelect(Boolean fileSelect) {
		if (m_Field instanceof TextField2) {
			// A null argument leaves the flag unchanged.
			if (fileSelect != null) {
				((TextField2) m_Field).setFileSelect(fileSelect.booleanValue());
			}
		}
	}

	public Object[] jsGet_fillColor() {
		// Background color of the bound or first widget, converted to a script color array by
		// Color.getColorArray.
		Widget w = getWidget();

		java.awt.Color color = w.getBackground();
		return Color.getColorArray(color);
	}

	public void jsSet_fillColor(Object value) {

		// Applies to every widget of m_Field itself, converting the script value once for each
		// widget, and revalidates each one.
		Vector<Widget> vWidgets = m_Field.getWidgets();

		for (int i = 0; i < vWidgets.size(); i++) {
			vWidgets.get(i).setBackground(Color.getJavaColor(QJSUtil.getArray(value)));
			vWidgets.get(i).revalidate();
		}
	}

	public Boolean jsGet_hidden() {
		// A bound widget reports its own flag. An unbound field is hidden when any of its widgets
		// is hidden: with three widgets and only the second hidden, the result is true.
		if (m_Widget != null) {
			return m_Widget.isHidden();
		} else {
			boolean hidden = false;
			for (int i = 0; i < m_Field.getWidgets().size(); i++) {
				if (m_Field.getWidgets().get(i).isHidden()) {
					hidden = true;
				}
			}
			return hidden;
		}
	}

	public void jsSet_hidden(Boolean bHidden) {
		// Sets the flag on each widget from getWidgets and keeps the viewer state in step, as
		// jsSet_display does. The manager's hidden set gains the component when bHidden is true
		// and loses it when false, and the contains checks prevent duplicates.
		Vector<Widget> vWidgets = getWidgets();

		for (int i = 0; i < vWidgets.size(); i++) {
			vWidgets.get(i).setHidden(bHidden.booleanValue());

			Component c = vWidgets.get(i).getComponent();
			if (c != null && c.getParent() instanceof PageView) {
				PDFViewerBean viewer = ((PageView) c.getParent()).getViewerBean();

				if (ViewerSettings.isShowHiddenFields(viewer)) {
					c.setVisible(true);
				}

				if (viewer.getAnnotationManager() instanceof AnnotationSelectionManager) {
					if (bHidden && !((AnnotationSelectionManager) viewer.getAnnotationManager()).getHiddenComponents().contains(c)) {
						((AnnotationSelectionManager) viewer.getAnnotationManager()).getHiddenComponents().add(c);
					} else if (!bHidden && ((AnnotationSelectionManager) viewer.getAnnotationManager()).getHiddenComponents().contains(c)) {
						((AnnotationSelectionManager) viewer.getAnnotationManager()).getHiddenComponents().remove(c);
					}
				}

			}
		}
	}

	public Integer jsGet_lineWidth() {
		// The border width is truncated to an int, so 1.5 reads as 1.
		Widget w = getWidget();
		return new Integer((int) w.getBorderWidth());
	}

	public void jsSet_lineWidth(Integer nWidth) {
		// Applies the width to every widget of m_Field and revalidates each one.
		Vector<Widget> vWidgets = m_Field.getWidgets();

		for (int i = 0; i < vWidgets.size(); i++) {
			vWidgets.get(i).setBorderWidth(nWidth.doubleValue());
			vWidgets.get(i).revalidate();
		}
	}

	public Boolean jsGet_multiline() {
		// Fields that are not TextField2 read as false.
		if (m_Field instanceof TextField2) {
			if (((TextField2) m_Field).isMultiLine()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else {
			return Boolean.FALSE;
		}
	}

	public Boolean jsGet_multipleSelection() {
		// Only list boxes allow multiple selection; every other type reads as false.
		if (m_Field instanceof ListBoxField) {
			if (((ListBoxField) m_Field).isMultiSelect()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else {
			return Boolean.FALSE;
		}
	}

	public void jsSet_multipleSelection(Boolean multiSelect) {
		if (m_Field instanceof ListBoxField) {
			// A null argument, or a field that is not a list box, changes nothing.
			if (multiSelect != null) {
				((ListBoxField) m_Field).setMultiSelect(multiSelect.booleanValue());
			}
		}
	}

	/**
	 * Full field name, with the widget index appended when this object stands
	 * for one of several widgets of the field.
	 */
	public String jsGet_name() {
		// The suffix is the bound widget's position in the field's widget list, found by equals. A
		// field "addr" with two widgets, bound to the second, gives "addr.1". A widget that is not
		// found falls through to the plain name.
		if (m_Widget != null && m_Field.getWidgets().size() > 1) {
			Vector<Widget> vWidgets = m_Field.getWidgets();

			for (int i = 0; i < vWidgets.size(); i++) {
				if (vWidgets.get(i).equals(m_Widget)) {
					return m_Field.getFullFieldName() + "." + i; //$NON-NLS-1$
				}
			}
		}
		return m_Field.getFullFieldName();
	}

	public Integer jsGet_numItems() {
		// Counts the display options; a null list or a field that is not a choice field gives 0.
		if (m_Field instanceof ChoiceFieldBase) {
			ChoiceFieldBase choiceField = (ChoiceFieldBase) m_Field;
			Vector<String> vValues = choiceField.getDisplayOptions();
			if (vValues != null) {
				return new Integer(vValues.size());
			} else {
				return new Integer(0);
			}
		} else {
			return new Integer(0);
		}
	}

	public Object jsGet_page() throws PDFException {
		// One widget yields its page index, several yield an array of indices in widget order, and
		// no widgets, or a null list, yield -1. getCurrentContext relies on a Rhino context
		// already being entered on this thread, as it is while a script runs.
		Vector<Widget> vWidgets = m_Field.getWidgets();

		if (vWidgets != null && vWidgets.size() == 1) {
			int pageIndex = getWidgetPageNumber(vWidgets.get(0));
			
			Context contxt = Context.getCurrentContext();
			return contxt.javaToJS(new Integer(pageIndex), getParentScope());
		} else if (vWidgets != null && vWidgets.size() > 1) {
			Integer[] pageIndices = new Integer[vWidgets.size()];

			for (int i = 0; i < vWidgets.size(); i++) {
				int pageIndex = getWidgetPageNumber(vWidgets.get(i));
				pageIndices[i] = new Integer(pageIndex);
			}

			Context contxt = Context.getCurrentContext();
			return contxt.javaToJS(pageIndices, getParentScope());
		} else
			return Context.getCurrentContext().javaToJS(new Integer(-1), getParentScope());
	}

	private int getWidgetPageNumber(Widget w) {
		// The editor component's page is used first. A widget without a component is found by
		// scanning each page's annotations; if no page holds it, or a page lookup throws (the
		// trace is printed), the result is -1.
		FormFieldEditor editor = (FormFieldEditor) w.getComponent();
		if (editor != null) {
			return editor.getPage().getPageIndex();
		} else {
			IPDFDocument doc = ((AbstractFormField) m_Field).getAcroForm().getDocument();
			int nPages = doc.getPageCount();

			try {
				for (int i = 0; i < nPages; i++) {
					if (doc.getIPage(i).getAnnotations().contains(w)) {
						return i;
					}
				}
			} catch (PDFException ex) {
				ex.printStackTrace();
			}
		}
		return -1;
	}

	public Boolean jsGet_password() {
		// Fields that are not TextField2 read as false.
		if (m_Field instanceof TextField2) {
			if (((TextField2) m_Field).isPassword()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else {
			return Boolean.FALSE;
		}
	}

	public void jsSet_password(Boolean password) {
		if (m_Field instanceof TextField2) {
			// A null argument leaves the flag unchanged.
			if (password != null) {
				((TextField2) m_Field).setPassword(password.booleanValue());
			}
		}
	}

	public Boolean jsGet_readonly() {
		return m_Field.isReadOnly() ? Boolean.TRUE : Boolean.FALSE;
	}

	public void jsSet_readonly(Boolean readonly) {
		// A null argument leaves the read-only flag unchanged.
		if (readonly != null) {
			m_Field.setReadOnly(readonly.booleanValue());
		}
	}

	public Boolean jsGet_required() {
		if (m_Field.isRequired()) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public Double[] jsGet_rect() {
		// Returns minX, minY, maxX, maxY of the bound or first widget. A rectangle at x 10, y 20
		// with width 100 and height 30 gives [10, 20, 110, 50].
		Widget w = getWidget();
		Rectangle2D rect = w.getRectangle();

		Double[] dimensions = new Double[4];
		dimensions[0] = rect.getMinX();
		dimensions[1] = rect.getMinY();
		dimensions[2] = rect.getMaxX();
		dimensions[3] = rect.getMaxY();

		return dimensions;
	}

	public void jsSet_required(Boolean required) {
		// A null argument leaves the required flag unchanged.
		if (required != null) {
			((AbstractFormField) m_Field).setRequired(required.booleanValue());
		}
	}

	public Object[] jsGet_strokeColor() {
		// Border color of the bound or first widget, converted to a script color array.
		Widget w = getWidget();
		java.awt.Color color = w.getBorderColor();

		return Color.getColorArray(color);
	}

	public void jsSet_strokeColor(Object value) {

		// Each widget of m_Field gets the new border color and is revalidated, and updateComponent
		// then tells a selectable component to refresh.
		Vector<Widget> vWidgets = m_Field.getWidgets();

		for (int i = 0; i < vWidgets.size(); i++) {
			Widget w = vWidgets.get(i);
			w.setBorderColor(Color.getJavaColor(QJSUtil.getArray(value)));
			w.revalidate();
			
			updateComponent(w);
		}

	}

	public String jsGet_style() {

		// Only check box and button widgets have a style; it is read from the widget caption, and
		// any other widget type gives null.
		Widget widget = getWidget();
		if (!(widget instanceof CheckBoxAnnotation || widget instanceof ButtonWidget)) {
			return null;
		}

		return widget.getCaption();
	}

	public void jsSet_style(String cStyle) {

		// Other widget types are ignored; the style string is stored as the caption and the widget
		// is revalidated.
		Widget widget = getWidget();
		if (!(widget instanceof CheckBoxAnnotation || widget instanceof ButtonWidget)) {
			return;
		}

		widget.setCaption(cStyle);
		widget.revalidate();
	}

	/**
	 * @return an empty string. this feature is not implemented
	 */
	public String jsGet_submitName() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * This feature is not implemented
	 */
	public void jsSet_submitName(String submitName) {
	}

	public Object[] jsGet_textColor() {

		// The bound or first widget is cast to FormWidget to read its text color.
		FormWidget fw = (FormWidget) getWidget();
		java.awt.Color color = fw.getTextColor();

		return Color.getColorArray(color);
	}

	public void jsSet_textColor(Object value) {

		Vector<Widget> vWidgets = m_Field.getWidgets();

		// Every widget of m_Field is cast to FormWidget and given the converted color.
		// Revalidation is skipped when the value passed in is already a java.awt.Color.
		for (int i = 0; i < vWidgets.size(); i++) {
			FormWidget fw = (FormWidget) vWidgets.get(i);
			fw.setTextColor(Color.getJavaColor(QJSUtil.getArray(value)));
			if (!(value instanceof java.awt.Color)) {
				fw.revalidate();
			}
		}
	}

	public String jsGet_type() {
		// Interface checks run in this fixed order and the first match wins, so a class that
		// matched two of them would report the earlier name. Anything unmatched is "unknown".
		if (m_Field instanceof TextField) {
			return "text"; //$NON-NLS-1$
		}

		if (m_Field instanceof CheckBoxField) {
			return "checkbox"; //$NON-NLS-1$
		}

		if (m_Field instanceof RadioButtonGroupField) {
			return "radiobutton"; //$NON-NLS-1$
		}

		if (m_Field instanceof SignatureField) {
			return "signature"; //$NON-NLS-1$
		}

		if (m_Field instanceof ComboField) {
			return "combobox"; //$NON-NLS-1$
		}

		if (m_Field instanceof ListField) {
			return "listbox"; //$NON-NLS-1$
		}

		if (m_Field instanceof PushButtonField) {
			return "button"; //$NON-NLS-1$
		}

		return "unknown"; //$NON-NLS-1$
	}

	 public String jsGet_userName() {
		 // Passes straight through to the field's user name.
		 return m_Field.getUserName();
	 }
	 
	 public void jsSet_userName(String userName) {
		 m_Field.setUserName(userName);
	 }
	
	/**
	 * Property getter for the "value" property. This is sometimes a single
	 * value and sometimes an array.
	 */
	public Object jsGet_value() {
		// Text, check box and radio values go through QJSUtil.parse. A signature field gives
		// "signature" once signed and "" before. A choice field with more than one selected value
		// returns a new script array in this object's scope, one value is parsed alone, and no
		// selection gives null.
		if (m_Field instanceof TextField) {
			return QJSUtil.parse(((TextField) m_Field).getValue());
		} else if (m_Field instanceof CheckBoxField) {
			return QJSUtil.parse(((CheckBoxField) m_Field).getValue());
		} else if (m_Field instanceof RadioButtonGroupField) {
			return QJSUtil.parse(((RadioButtonGroupField) m_Field).getValue());
		} else if (m_Field instanceof SignatureField) {
			if (((SignatureField) m_Field).hasBeenSigned()) {
				return "signature"; //$NON-NLS-1$
			} else {
				return ""; //$NON-NLS-1$
			}
		} else if (m_Field instanceof ChoiceField) {
			Vector<String> vValues = ((ChoiceField) m_Field).getValues();

			// List need to return an array
			if (vValues != null && vValues.size() > 1) {
				Context cntxt = Context.getCurrentContext();
				return cntxt.newArray(this, vValues.toArray());
			} else {
				if (vValues != null && vValues.size() > 0) {

					return QJSUtil.parse(vValues.get(0));
				} else {
					return null;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Property setter for the "value" property. This is sometimes a single
	 * value and sometimes an array.
	 */
	public void jsSet_value(Object oValue) throws PDFException {
		// cValue is the plain toString form used by the check box, radio and single-choice
		// branches; the text branch converts the original object with QJSUtil.toString instead.
		String cValue = oValue == null ? null : oValue.toString();

		if (m_Field instanceof TextField) {
			((TextField2) m_Field).setValue(oValue == null ? null : QJSUtil.toString(oValue));
		} else if (m_Field instanceof CheckBoxField) {
			((CheckBoxField2) m_Field).setValue(cValue);
		} else if (m_Field instanceof RadioButtonGroupField) {
			((RadioButtonGroup) m_Field).setValue(cValue);
		} else if (m_Field instanceof ChoiceField) {
			// could be a single or multiselect, could pass either
			if (oValue instanceof Object[]) {
				Vector<String> vValues = new Vector<String>();
				// Elements of a Java array are cast to String, while NativeArray elements below
				// are converted with QJSUtil.toString. Any other value sets a single selection.
				for (Object o : (Object[]) oValue) {
					vValues.add((String) o);
				}
				((ChoiceFieldBase) m_Field).setValues(vValues);
			} else if (oValue instanceof NativeArray) {
				// If array is a numeric array then it is typically passed in as
				// a NativeArray
				Vector<String> vValues = new Vector<String>();
				NativeArray na = (NativeArray) oValue;
				for (int i = 0; i < na.size(); i++) {
					vValues.add(QJSUtil.toString(na.get(i)));
				}
				((ChoiceFieldBase) m_Field).setValues(vValues);
			} else {
				((ChoiceFieldBase) m_Field).setValue(cValue);
			}
		}
	}

	public String jsGet_valueAsString() {
		// Choice values are joined with QJSUtil.arrayToString, and an empty or null selection
		// gives "". Signature fields always give "signature", and unknown types give "".
		if (m_Field instanceof TextField) {
			return PdfUtil.valueToString((Object) ((TextField) m_Field).getValue());
		} else if (m_Field instanceof CheckBoxField) {
			return PdfUtil.valueToString((Object) ((CheckBoxField) m_Field).getValue());
		} else if (m_Field instanceof RadioButtonGroupField) {
			return PdfUtil.valueToString((Object) ((RadioButtonGroupField) m_Field).getValue());
		} else if (m_Field instanceof SignatureField) {
			return "signature"; //$NON-NLS-1$
		} else if (m_Field instanceof ChoiceField) {
			Vector<String> vValues = ((ChoiceField) m_Field).getValues();
			// No selection reads as an empty string, as for the other fields.
			if (vValues == null || vValues.size() == 0) {
				return ""; //$NON-NLS-1$
			}
			return QJSUtil.arrayToString(vValues.toArray());
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	public void jsFunction_setFocus() {

		// The edit is started later on the Swing event thread through invokeLater, because Swing
		// components should only be changed there. A field without any widget does nothing.
		Widget w = getWidget();
		if (w != null) {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					((FormFieldEditor) w.getComponent()).beginEdit(true);
				}
			});

		}
	}

	/**
	 * Set only by jsConstructor when it is given a Widget. When it is non-null, getWidget,
	 * getWidgets, hidden and name work on this widget alone; null means the whole field.
	 */
	private Widget m_Widget;

	private Widget getWidget() {
		// A bound widget wins; otherwise the field's first widget, or null when the field has
		// none.
		if (m_Widget != null) {
			return m_Widget;
		} else {
			// Without a specific widget, use the field's first one
			Vector<Widget> vAnnots = m_Field.getWidgets();
			if (vAnnots != null && vAnnots.size() > 0) {
				return vAnnots.get(0);
			} else {
				return null;
			}
		}
	}

	/**
	 * Get an associated field object for the input FormField.
	 */
	private Field createField(FormField field) {
		// The enter/exit pair keeps the Rhino context count balanced even on failure. The object
		// is built through the script class "Field", so jsConstructor runs with the given
		// FormField as its argument.
		Context contxt = Context.enter();
		try {
			Object[] objs = new Object[] { field };
			return (Field) contxt.newObject(getParentScope(), "Field", objs); //$NON-NLS-1$
		} finally {
			Context.exit();
		}
	}

	private Vector<Widget> getWidgets() {
		// Either the bound widget alone, or the widgets of all terminal descendants collected by
		// addWidgets. This differs from m_Field.getWidgets, which several setters use and which
		// sees only the field's own widgets.
		Vector<Widget> widgets = new Vector<Widget>();

		if (m_Widget != null) {
			widgets.add(m_Widget);
		} else {
			addWidgets(widgets, m_Field);
		}

		return widgets;
	}

	private void addWidgets(Vector<Widget> widgets, FormField field) {
		// A field with kids contributes only its kids' widgets, recursively and in kids order; a
		// terminal field contributes all of its own widgets.
		if (field.getKids() != null && field.getKids().size() > 0) {
			Vector<FormField> kids = field.getKids();
			for (int j = 0; j < kids.size(); j++) {
				FormField kid = kids.get(j);
				addWidgets(widgets, kid);
			}
		} else {
			widgets.addAll(field.getWidgets());
		}
	}

    private void updateComponent(Widget w) {
		// Only SelectableAnnotationComponent components are told about the change; other types, or
		// a null component, fail the instanceof test and are left alone.
		JComponent c = w.getComponent();
		if (c instanceof SelectableAnnotationComponent) {
			((SelectableAnnotationComponent) c).annotUpdated();
		}
	}
}
