/*
 * Base for form field widget annotations. It holds formatting data (colors, caption, rotation,
 * font, default appearance string), the owning field and an optional flattener. `createWidget`
 * picks the concrete widget from the field's class and attaches or detaches the live dictionary.
 * It then runs `readFrom`, which reads highlight mode, alignment, MK characteristics and auto font
 * size, applies the caller's flags and border width, and runs the subclass `loadFromDict`. Last,
 * it loads the AP appearance and clears the dirty flag. Painting renders the cached form XObject
 * chosen by the appearance state.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.xml.XmlElement;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.annotations.IFlattener;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.ui.WidgetComponent;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.form.acroform.CheckBoxField;
import com.solvalio.pdf.form.acroform.ComboBoxField;
import com.solvalio.pdf.form.acroform.FormFieldBase;
import com.solvalio.pdf.form.acroform.ListBoxField;
import com.solvalio.pdf.form.acroform.PushButtonField;
import com.solvalio.pdf.form.acroform.RadioButtonField;
import com.solvalio.pdf.form.acroform.SignatureFormField;
import com.solvalio.pdf.form.acroform.TextFormField;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.content.BeginMarkedContent;
import com.solvalio.pdfViewer.content.ContentCommand;
import com.solvalio.pdfViewer.content.EndMarkedContent;
import com.solvalio.pdfViewer.content.GraphicsContext;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.FormXObject;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.resources.PdfState;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;

public abstract class WidgetAnnotation extends AbstractAnnotation implements Widget {

	/**
	 * US symbols keep the decimal point a dot, and the pattern always prints at least one decimal
	 * digit and up to seven, so 12 becomes "12.0" and 8.25 becomes "8.25".
	 */
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0######", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$

	private int highlightMode = 0;
	/**
	 * -1 means no per-widget value, so `getHorzTextAlign` falls back to the field's alignment.
	 */
	private int horzTextAlign = - 1;

	protected String appearanceState;

	// -- Formatting data ---------------------
	private Color background;
	private int rotation = 0;
	private Color borderColor;
	private String caption;
	private FontBase font;
	private String defaultAppearance;

	// Form field data
	private int fieldFlags;
	/**
	 * Set by `createWidget` from its width argument, not read from the dictionary.
	 */
	private int borderWidth2;
	protected FormFieldBase field;
	private IFlattener flattener;

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public WidgetAnnotation(double pageHeight, FormFieldBase field) {
		super(pageHeight);
		setField(field);
		setBackground(Color.white);
	}

	public boolean canEdit() {
		// Editing is refused only when a document exists and neither the owner password was
		// entered nor form filling is allowed. With no document the answer is always true.
		IPDFDocument document = getField().getAcroForm().getDocument();
		if (document != null) {
			PDFPermissions permissions = document.getPermissions();
			if (!permissions.ownerPasswordEntered() && !permissions.isFillFormFieldsAllowed()) {
				return false;
			}
		}
		return true;
	}

	public String getAppearanceState() {
		return appearanceState;
	}

	public Color getBackground() {
		return background;
	}

	public String getCaption() {
		return caption;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public int getHighlightMode() {
		return highlightMode;
	}

	public FormFieldBase getField() {
		return field;
	}

	public String getSubtype() {
		return "Widget";
	}

	public void setHighlightMode(int highlightMode) {
		this.highlightMode = highlightMode;
	}

	public void setAppearanceState(String appearanceState) {
		this.appearanceState = appearanceState;
		if (dictionary != null) {
			dictionary.put("AS", new PdfName(appearanceState));
		} 
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public abstract void fieldValueChanged() throws PDFException;

	/**
	 * Checks the field's flags, not this widget's `fieldFlags`: flags 3 gives false, flags 2 gives
	 * true.
	 */
	public boolean isEditable() {
		// Bit 1 of the field flags is the read-only flag
		if ((field.getFlags() & 1) == 0)
			return true;

		return false;
	}

	public int getBorderWidth2() {
		return borderWidth2;
	}

	public void setBorderWidth2(int borderWidth2) {
		this.borderWidth2 = borderWidth2;
	}

	/**
	 * Scans the commands and keeps the last `BeginMarkedContent` index with its state and the last
	 * `EndMarkedContent` index. Example: five commands with BMC at 1 and EMC at 4 give 1 and 4.
	 * With no EMC, `emcIndex` is the list size; with no BMC, `bmcIndex` is -1. A null list gives
	 * -1 for both and a fresh `PdfState`. The pdfState key is omitted when the marker's state is
	 * null.
	 */
	public Hashtable getStateMap(Vector operations) {
		int bmcIndex = - 1;
		int emcIndex = - 1;
		PdfState pdfState = new PdfState();

		if (operations != null) {
			emcIndex = operations.size();
			for (int offset = 0; offset < operations.size(); offset++) {
				ContentCommand command = (ContentCommand) operations.get(offset);

				if (command instanceof BeginMarkedContent) {
					bmcIndex = offset;
					pdfState = ((BeginMarkedContent) command).getState();
				}

				if (command instanceof EndMarkedContent) {
					emcIndex = offset;
				}
			}
		}

		Hashtable stateMap = new Hashtable();
		stateMap.put("bmcIndex", new Integer(bmcIndex)); //$NON-NLS-1$
		stateMap.put("emcIndex", new Integer(emcIndex)); //$NON-NLS-1$

		if (pdfState != null) {
			stateMap.put("pdfState", pdfState); //$NON-NLS-1$
		}

		return stateMap;
	}

	/**
	 * AP/N is either one stream or a dictionary of streams keyed by appearance state. Any other
	 * shape, or no matching state, yields null.
	 */
	public PDFStream getNormalAppearance() throws PDFException {
		if (dictionary != null) {
			PdfDictionary apDict = (PdfDictionary) dictionary.get("AP");
			if (apDict != null) {
				PdfObject normalApp = apDict.get("N");

				if (normalApp instanceof PDFStream) {
					return (PDFStream) normalApp;
				} else if (normalApp instanceof PdfDictionary) {
					normalApp = ((PdfDictionary) normalApp).get(getAppearanceState());
					if (normalApp instanceof PDFStream) {
						return (PDFStream) normalApp;
					}
				}
			}
		}
		return null;
	}

	public int getFieldFlags() {
		return fieldFlags;
	}

	public void setFieldFlags(int fieldFlags) {
		this.fieldFlags = fieldFlags;
	}

	public void setField(FormFieldBase field) {
		this.field = field;
	}
	
	@Override
	public void setHidden(boolean hidden) {
		super.setHidden(hidden);
		if (dictionary != null) {
			// F is rewritten after the base call so `getFlags` already includes the new hidden
			// bit; `setPrintable` below does the same.
			dictionary.put("F", new PdfInteger(getFlags()));
		}
	}

	@Override
	public void setPrintable(boolean printable) {
		super.setPrintable(printable);
		if (dictionary != null) {
			dictionary.put("F", new PdfInteger(getFlags()));
		}
	}

	@Override
	public void drawAnnotation(Graphics g, boolean forPrinting) {
		// Paint the cached appearance, picked by appearance state when there are several
		if (getAppearance() != null) {
			// The cache holds either one form XObject or a table from appearance state to XObject.
			// With a table but no state, nothing is drawn.
			Object cache = getAppearance().getCachedContent();
			FormXObject formResources = null;
			if (cache instanceof FormXObject) {
				formResources = (FormXObject) cache;
			} else if (cache instanceof Hashtable) {
				if (getAppearanceState() != null)
					formResources = (FormXObject) ((Hashtable) cache).get(getAppearanceState());
			}

			if (formResources != null) {
				formResources.render(new GraphicsContext((Graphics2D) g), bounds);
			}
		}
	}	

	@Override
	public void revalidate() {
	}

	public FontBase getFont() {
		return font;
	}

	public JComponent getEditingComponent() {
		if (getComponent() != null)
			return ((WidgetComponent) getComponent()).getEditor();

		return null;
	}

	public int getHorzTextAlign() {
		if (horzTextAlign == -1) {
			return field.getHorzTextAlign();
		}
		return horzTextAlign;
	}	
	
	public void setFont(FontBase font) {
		this.font = font;
	}

	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	public void setDefaultAppearance(String defaultAppearance) {
		this.defaultAppearance = defaultAppearance;
	}

	public void setY(double y) {
		// The y value becomes the given height minus the old top edge: with y 800, bounds.y 100
		// and height 20, bounds.y becomes 680. The given y is then kept as the page height.
		bounds.y = y - (bounds.y + bounds.height);
		pageHeight = y;
	}

	public void setWidgetHighlight(boolean h) {
		JComponent c = getComponent();
		if (c instanceof WidgetComponent) {
			((WidgetComponent) c).setHighlight(h);
		}
	}
	
	public static WidgetAnnotation createWidget(FormFieldBase formField, PdfDictionary widgetDict, boolean rebuiltOnly, FormFieldContext fieldContext,
			FormOptions formOptions, PageResources pageResources, int flags, int width) throws PDFException {
		
		WidgetAnnotation widget = null;
		String subtype = formField.getFieldType();
		// The subtype string is checked only for null; the widget class is chosen by the field's
		// class. A null type returns null, and an unmatched field class throws.
		if (subtype != null) {

			if (formField instanceof PushButtonField) {
				widget = new PushButtonWidget(0, formField);
			} else if (formField instanceof CheckBoxField) {
				widget = new CheckBoxWidget(0, formField);
			} else if (formField instanceof RadioButtonField) {
				widget = new RadioButtonWidget(0, formField);
			} else if (formField instanceof TextFormField) {
				widget = new TextFieldWidget(0, formField);
			} else if (formField instanceof ComboBoxField) {
				widget = new ComboBoxWidget(0, formField);
			} else if (formField instanceof ListBoxField) {
				widget = new ListBoxWidget(0, formField);
			} else if (formField instanceof SignatureFormField) {
				widget = new SignatureWidget(0, formField);
			} else {
				throw new PDFException("Unsupported widget type: " + subtype); //$NON-NLS-1$
			}
		}

		if (widget == null) {
			return null;
		}

		// With `rebuiltOnly`, the widget writes setter changes straight into `widgetDict`;
		// otherwise the dictionary is null and setters that check for it only update fields. This
		// replaces any dictionary a constructor set.
		if (rebuiltOnly) {
			widget.dictionary = widgetDict;
		} else {
			widget.dictionary = null;
		}

		// Loading passes page height 0, matching the 0 given to each constructor above.
		widget.readFrom(widgetDict, fieldContext, pageResources, formOptions, 0f);
		
		// Properties explicitly set
		widget.setFieldFlags(flags);
		widget.setBorderWidth2(width);
		
		widget.loadFromDict(widgetDict, fieldContext, pageResources, formOptions, 0);
		
		PdfDictionary apDict = (PdfDictionary) widgetDict.get("AP");

		if (apDict != null) {
			// Without an AP entry the appearance is left as loading left it.
			widget.appearance = AnnotationUtil.loadAppearance(apDict, fieldContext, pageResources);
		}

		// Cleared last so that setter calls made during loading do not leave the new widget marked
		// as changed.
		widget.appearanceDirty = false;
		
		return widget;
	}
	
	@Override
	void readFrom(PdfDictionary widgetDict, FormFieldContext presentationContext, PageResources pageResources, FormOptions formOptions,
			double pageHeight) throws PDFException {
		super.readFrom(widgetDict, presentationContext, pageResources, formOptions, pageHeight);
		
		// A missing or unrecognized H value gives 0, the same as I.
		int newHighlightMode = 0;
		PdfName value = (PdfName) widgetDict.get("H"); //$NON-NLS-1$
		if (value != null) {
			if (value.equalsName("I")) { //$NON-NLS-1$
				newHighlightMode = 0;
			} else if (value.equalsName("O")) { //$NON-NLS-1$
				newHighlightMode = 2;
			} else if (value.equalsName("P")) { //$NON-NLS-1$
				newHighlightMode = 3;
			} else if (value.equalsName("T")) { //$NON-NLS-1$
				newHighlightMode = 4;
			}
		}
		highlightMode = newHighlightMode;
		
		// Whatever `readTextAlign` returns replaces any earlier per-widget alignment.
		horzTextAlign = FormFieldBase.readTextAlign(widgetDict);  
		
		// Read appearance characteristics
		PdfDictionary mkDict = (PdfDictionary) widgetDict.lookup("MK");

		if (mkDict != null) {
			// A border color in MK also sets the border width to 1; a background color replaces
			// the white default.
			Color borderColor = AnnotationUtil.toColor((PdfArray) mkDict.lookup("BC")); //$NON-NLS-1$
			if (borderColor != null) {
				this.borderColor = borderColor;
				borderWidth = 1;
			}

			Color bgColor = AnnotationUtil.toColor((PdfArray) mkDict.lookup("BG")); //$NON-NLS-1$
			if (bgColor != null) {
				background = bgColor;
			}

			// CA must be a `PDFString`, and R a `PdfInteger`, or the casts throw.
			if (mkDict.lookup("CA") != null) { //$NON-NLS-1$
				caption = ((PDFString) mkDict.lookup("CA")).getText(); //$NON-NLS-1$
			}
			if (mkDict.lookup("R") != null) { //$NON-NLS-1$
				rotation = ((PdfInteger) mkDict.lookup("R")).intValue(); //$NON-NLS-1$
			}
		}

		FontBase fnt = field.getFontInfo().getFont();
		// A size of 0 means auto size: 75% of the rectangle height, or of the width when rotation
		// is 90 or 270. This is capped at 12 for multiline text fields and 42 otherwise. A height
		// of 20 gives 15; a height of 80 gives 60, capped to 42.
		if (fnt.getSize() == 0) {
			float size = (float) (getRectangle().getHeight() * 0.75);

			if (getRotation() % 90 == 0 && getRotation() % 180 != 0) {
				size = (float) (getRectangle().getWidth() * 0.75);
			}

			if (field instanceof TextFormField && ((TextFormField) field).isMultiLine()) {
				size = Math.min(12, size);
			} else {
				size = Math.min(42, size);
			}

			fnt = fnt.withSize(size);

			// The default appearance is rebuilt with the new size before its " Tf" tail. Example:
			// "/Helv 0 Tf 0 g" with font Helv and size 15 becomes "/Helv 15.0 Tf 0 g". If the name
			// is not found in the string, "/" and the name are prefixed instead.
			int fontNameIndex = field.getDefaultAppearance().indexOf(field.getFontInfo().getFontName());
			int tfIndex = field.getDefaultAppearance().indexOf(" Tf"); //$NON-NLS-1$

			if (fontNameIndex == -1)
				defaultAppearance = "/" + field.getFontInfo().getFontName() + " " + DECIMAL_FORMAT.format(size) + field.getDefaultAppearance().substring(tfIndex); //$NON-NLS-1$ //$NON-NLS-2$
			else
				defaultAppearance = field.getDefaultAppearance().substring(0, fontNameIndex) + field.getFontInfo().getFontName() + " " + DECIMAL_FORMAT.format(size) + field.getDefaultAppearance().substring(tfIndex); //$NON-NLS-1$
		} else {
			// With an explicit size, the field's default appearance string is used unchanged.
			defaultAppearance = field.getDefaultAppearance();
		}
		font = fnt;
	}

	protected XmlElement createElement() throws PDFException {
		return null;
	}

	public void flatten() throws PDFException {
		// Without a flattener, flattening does nothing.
		if (flattener != null) {
			flattener.flattenWidget(this);
		}
	}

	public void setFlattener(IFlattener flattener) {
		this.flattener = flattener;
	}

	protected void mergeResources(PDFStream resultAppearance, PdfDictionary mergeMe) throws PDFException {
		if (mergeMe != null) {
			PdfDictionary resDict = (PdfDictionary) resultAppearance.get("Resources");
			// A copy is stored when the appearance has no Resources, so later changes to it do not
			// touch `mergeMe`. Otherwise the entries are merged into the existing dictionary.
			if (resDict == null) {
				resultAppearance.put("Resources", mergeMe.copy());
			} else {
				PdfDictionary.merge(resDict, mergeMe);
			}
		}
	}

	@Override
	public void updateVisibility(boolean printable) {
		// The argument is ignored; the base always receives true.
		super.updateVisibility(true);
	}

	@Override
	public String getDisplayName() {
		// Widgets report an empty display name.
		return ""; //$NON-NLS-1$
	}
}
