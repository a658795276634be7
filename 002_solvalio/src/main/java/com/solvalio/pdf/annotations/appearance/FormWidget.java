/*
 * Connects a form field to its widget annotation dictionary and keeps the Java-side settings and
 * the dictionary entries in step. createWidget picks a subclass by field type, gives it the
 * dictionary, and calls parseDictionary, which reaches parseSubclassFields to read highlight mode,
 * alignment, the MK colours, caption and rotation, the BS border and the DA appearance string.
 * Setters then write changes back through setMkEntry, setBsEntry or direct puts.
 * getFieldAppearance falls back to the field's own resources when this widget has no
 * FieldAppearance of its own. Other methods build background and border drawing commands for
 * appearance streams, move field-level keys into a separate field dictionary, copy a widget into a
 * new field of the same kind, and flatten through an IFlattener.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.IFlattener;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.actions.ActionConverter;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.actions.MultiLineEditor;
import com.solvalio.pdf.annotations.actions.SingleLineEditor;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.content.commands.DashArrayCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.content.commands.SetColorCommand;
import com.solvalio.pdf.content.commands.BeginMarkedContentCommand;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.EndMarkedContentCommand;
import com.solvalio.pdf.content.commands.SetFontCommand;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.font.PdfFontFactory;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.form.field.CheckBoxField2;
import com.solvalio.pdf.form.field.ComboBoxField;
import com.solvalio.pdf.form.field.FieldAppearance;
import com.solvalio.pdf.form.field.ListBoxField;
import com.solvalio.pdf.form.field.PushButton;
import com.solvalio.pdf.form.field.RadioButtonGroup;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdf.javascript.QJavaScriptHandler;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.encoding.CustomEncoder;
import com.solvalio.pdfViewer.encoding.FontEncoding;
import com.solvalio.xml.XmlElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public abstract class FormWidget extends BaseAnnotation implements Widget {
	/**
	 * Highlight codes and the H names written for them: 0 is N, 1 is I (the default, written by
	 * removing H), 2 is O, 3 is P and 4 is T.
	 */
	private int highlightMode = 0; // No highlight
	/**
	 * -1 makes getHorzTextAlign fall back to the field's alignment; any other value overrides it
	 * for this widget only.
	 */
	private int horzTextAlign = -1 /*none adopted yet*/;
	private Color background;
	/**
	 * Rotation is kept in degrees and is modifiable
	 */
	private int rotation = 0;
	
	/**
	 * Cached dash pattern and border color
	 */
	private float[] dashPattern = null;
	private Color borderColor;

	protected String caption;

	private FontBase appearanceFont;

	/**
	 * A DA string held only on this object: updateDefaultAppearance rebuilds it, and
	 * parseSubclassFields copies it from the field appearance. Neither step writes it into the
	 * dictionary.
	 */
	private String defaultAppearance;

	/*
	 * This will hold all the field settings for this annotation. 
	 * It will extend from the fields settings but
	 *  will be different since widget annotations
	 *   may have different appearances for each widget 
	 */
	private FieldAppearance fieldAppearance = null;
	/**
	 * Set during parsing when the DA in the dictionary differs from the string FieldAppearance
	 * produces; syncDefaultAppearance writes DA back only while this is true. setTextColor and
	 * applyAppearanceFont write DA themselves and clear it.
	 */
	private boolean defaultAppearanceDirty = false;
    /**
     * US symbols keep '.' as the decimal mark whatever the default locale is, and the pattern
     * gives at least one and at most seven fraction digits, so 12 becomes "12.0" and 9.25 stays
     * "9.25".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0######", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$

	protected AbstractFormField field;
	/**
	 * generation and objectNumber together identify this widget's indirect object, and
	 * findPageIndex matches page annotations against them.
	 */
	private int generation;
	private int objectNumber;
	/**
	 * Stays null until page annotation loading assigns it; flatten triggers that loading when
	 * needed.
	 */
	private IFlattener flattener;
	/**
	 * Auto font size is the rectangle height times this ratio, so a 20-point tall field gives
	 * 12.4, capped at 42 (12 for multi-line text).
	 */
	protected static final double FONT_SIZE_RATIO = .62;
	
	/**
	 * One static vector shared by every widget and returned as is by getTransferables, so a change
	 * to it affects all widgets.
	 */
	private static final Vector<AnnotationHost.LineEndingType> supportedTypes = new Vector<AnnotationHost.LineEndingType>();
	static{
		supportedTypes.add(AnnotationHost.WIDGET_TRANSFER_FIELD);
		supportedTypes.add(AnnotationHost.WIDGET_TRANSFER_APPEARANCE);
		supportedTypes.add(AnnotationHost.WIDGET_TRANSFER_BORDER);
		supportedTypes.add(AnnotationHost.WIDGET_TRANSFER_ACTIONS);
	}

	/**
	 * Widgets start with no border; parseSubclassFields raises the width to 1 when MK has a border
	 * colour, or to BS/W when that is positive.
	 */
	public FormWidget(double topOffset, AbstractFormField field, DocumentContext context) {
		super(topOffset, context);
		borderWidth = 0d;
		setField(field);
	}
	
	@Override
	public boolean canEdit() {
		// A widget with no document is editable; otherwise the document's fill-form-fields
		// permission decides.
		IPDFDocument document = field.getAcroForm().getDocument();
		if (document != null && !document.getPDFPermissions().isFillFormFieldsAllowed(true)) {
			return false;
		}
		return true;
	}
	@Override
	public int getRotation() {
		// The stored value is kept exactly as set or parsed, and only this getter normalises it
		// through PdfUtil.
		return PdfUtil.normalizeRotation(rotation);
	}
	public void setRotation(int rotation) {
		// The appearance is invalidated before MK/R is updated; a rotation of 0 removes R instead
		// of writing a zero.
		this.rotation = rotation;
		invalidateAppearance();
		if (this.rotation == 0) 
			setMkEntry("R", (PdfObject)null); //$NON-NLS-1$
		else
			setMkEntry("R", new PdfNumber(this.rotation)); //$NON-NLS-1$
	}
	
	@Override
	public Color getBackground() {
		return background;
	}
	@Override
	public String getCaption() {
		return caption;
	}
	@Override
	public Color getBorderColor() {
		return borderColor;
	}
	@Override
	public int getHighlightMode() {
		return highlightMode;
	}
	@Override
	public FormField getField() {
		return field;
	}
	@Override
	public String getSubtype() {
		return "Widget"; //$NON-NLS-1$
	}
	@Override
	public void setHighlightMode(int highlightMode) {
		// Values outside 0 to 4 change the field but leave the H entry as it was.
		this.highlightMode = highlightMode;
		if (this.highlightMode == 1) {
			dictionary.remove("H"); //$NON-NLS-1$
		} else if (this.highlightMode == 0) {
			dictionary.put("H", new PdfName("N")); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (this.highlightMode == 2) {
			dictionary.put("H", new PdfName("O")); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (this.highlightMode == 3) {
			dictionary.put("H", new PdfName("P")); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (this.highlightMode == 4) {
			dictionary.put("H", new PdfName("T")); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}
	@Override
	public void setBackground(Color background) {
		// A null colour removes BG from MK, so the widget falls back to having no background.
		this.background = background;
		if (background != null) {
			setMkEntry("BG", CommentExporter.colorToArray(background)); //$NON-NLS-1$
		} else {
			setMkEntry("BG", (PdfObject)null); //$NON-NLS-1$
		}
	}
	@Override
	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
		if (borderColor != null) {
			setMkEntry("BC", CommentExporter.colorToArray(borderColor)); //$NON-NLS-1$
		} else {
			setMkEntry("BC", (PdfObject)null); //$NON-NLS-1$
		}
	}
	@Override
	public void setBorderStyle(char borderStyle) {
		// The style character becomes a one-letter name, for example 'D' is written as /D in BS/S.
		super.setBorderStyle(borderStyle);
		setBsEntry("S", new PdfName(String.valueOf(borderStyle))); //$NON-NLS-1$
	}
	@Override
	public void setBorderWidth(double border) {
		super.setBorderWidth(border);
		setBsEntry("W", new PdfReal(border)); //$NON-NLS-1$
	}
	public void setDashPattern(float[] dashPattern) {
		// The array is kept as given, and each value is written into BS/D as a real; null removes
		// D.
		this.dashPattern = dashPattern;
		if (dashPattern != null) {
			PdfArray pattern = new PdfArray();
			for (int i = 0; i < dashPattern.length; i++) {
				pattern.add(new PdfReal(dashPattern[i]));
			}
			setBsEntry("D", pattern); //$NON-NLS-1$
		} else {
			setBsEntry("D", (PdfObject)null); //$NON-NLS-1$
		}
	}
	public float[] getDashPattern() {
		return dashPattern;
	}
	@Override
	public void setCaption(String caption) {
		this.caption = caption;
	}

	@Override
	abstract public void fieldValueChanged() throws PDFException;
	
	@Override
	public boolean isEditable() {
		// Read-only state belongs to the field, so every widget of the same field reports and
		// changes it together.
		return !isReadOnly();
	}
	@Override
	public boolean isReadOnly() {
		return field.isReadOnly();
	}

	@Override
	public void setReadOnly(boolean isReadOnly) {
		field.setReadOnly(isReadOnly);		
	}

	public int getGeneration() {
		return generation;
	}

	public void setGeneration(int generation) {
		this.generation = generation;
	}

	/*
	 * Find the indices of the begin and end marked content operators.
	 */
	public Hashtable<String, Integer> getMarkedContentIndices(List<ContentCommand> contentCommands){
		// Scans every command, so the last BMC and the last EMC win. For [BMC, a, b, EMC] the
		// result is bmc 0 and emc 3. A list with no EMC gives emcIndex = size, and a null list
		// gives -1 for both.
		int bmcIndex = -1;
		int emcIndex = -1;
		
		if (contentCommands != null){
			emcIndex = contentCommands.size();
			for (int i = 0; i < contentCommands.size(); i++){
				ContentCommand cmd = contentCommands.get(i);
				
				if (cmd instanceof BeginMarkedContentCommand)
					bmcIndex = i;
				
				if (cmd instanceof EndMarkedContentCommand)
					emcIndex = i;
			}
		}
		
		Hashtable<String, Integer> indices = new Hashtable<String, Integer>();		
		indices.put("bmcIndex", new Integer(bmcIndex));
		indices.put("emcIndex", new Integer(emcIndex));	
		
		return indices;
	}
	
	public int getObjectNumber() {
		return objectNumber;
	}

	public void setObjectNumber(int objectNumber) {
		this.objectNumber = objectNumber;
	}

	@Override
	public void setField(FormField field) {
		// Any other FormField type is ignored and the previous field stays attached.
		if (field instanceof AbstractFormField){
			this.field = (AbstractFormField) field;
		}
	}
	
	@Override
	public void drawContent(Graphics2D g2d) {
		if (getAppearance() != null){
			Object content = getAppearance().getNormal();
			AppearanceForm f = null;
			if (content instanceof AppearanceForm)
				f = (AppearanceForm) content;
			else if (content instanceof Hashtable && getAppearanceState() != null){
				@SuppressWarnings("unchecked")
				Hashtable < String,AppearanceForm> ht = (Hashtable<String, AppearanceForm>) content;
				f = ht.get(getAppearanceState());
			}
			if (f != null)
				f.draw(new GraphicsWrapper(g2d), rectangle);
		} 
	}

	@Override
	public void revalidate() {
		
	}

	public FontBase getAppearanceFont() {
		return appearanceFont;
	}

	@Override
	public JComponent getEditingComponent() {
		// A non-null component is cast to FormFieldEditor, so only such editors may be installed
		// as this widget's component.
		if (getComponent() != null)
			return ((FormFieldEditor) getComponent()).getEditor();
		else
			return null;
	}

	@Override
	public int getAlignHorizontal() {
		return getHorzTextAlign();
	}

	@Override
	public int getHorzTextAlign() {
		// -1 means no widget-level alignment was parsed or set.
		if (horzTextAlign == -1)
			return field.getHorzTextAlign();
		else
			return horzTextAlign;
	}
	
	@Override
	public void setAlignHorizontal(int alignHorizontal) {
		// Setting the same value again returns early and leaves Q untouched. The value is stored
		// even without a dictionary.
		if (horzTextAlign == alignHorizontal)
			return;
		
		horzTextAlign = alignHorizontal;
		
		if (dictionary != null){
			// Q mapping: SwingConstants.CENTER gives 1, RIGHT gives 2, and every other value gives
			// 0, which is left.
			int align = 0;
			if (alignHorizontal == SwingConstants.CENTER) align = 1;
			else if (alignHorizontal == SwingConstants.RIGHT) align = 2;
			dictionary.put("Q", new PdfNumber(align)); //$NON-NLS-1$
		}
	}

	public void setAppearanceFont(FontBase font) {
		// Changes only the editing component's text styling; DA and the appearance stream are left
		// alone.
		appearanceFont = font;
		applyFontToDocument();
	}
	
	@Override
	public Color getTextColor(){
		return getFieldAppearance().getColor();
	}

	@Override
	public void setTextColor(Color color) {
		
		// Builds a widget-level appearance from the field dictionary and the form's default
		// appearance on first use. A failure is swallowed, and getFieldAppearance then returns the
		// field's resources instead.
		if (fieldAppearance == null){
			try{
				fieldAppearance = new FieldAppearance(field.getDict(), field.getAcroForm().getAnnotationContext(), documentContext, field.getAcroForm().getDefaultAppearance());
			}catch(Exception e){

			}
		}
		
		// Set color in appearance string.
		float colorComps[] = color.getComponents(null);
		float comps[] = new float[colorComps.length - 1];
		for (int i = 0; i < comps.length; i++) {
			comps[i] = colorComps[i];
		}
		getFieldAppearance().setColorComponents(comps);
		getFieldAppearance().setColor(color);

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < comps.length; i++) {
			// Components use Float.toString, not decimalFormat, so pure red gives "1.0 0.0 0.0 rg"
			// and a gray gives "0.5 g".
			sb.append(comps[i] + " ");
		}
		if (comps.length == 4) {
			getFieldAppearance().setColorSpace(CmykColorSpace.getInstance());
			sb.append("k");
		} else if (comps.length == 1) {
			getFieldAppearance().setColorSpace(GrayColorSpace.getInstance());
			sb.append("g");
		} else {
			getFieldAppearance().setColorSpace(RgbColorSpace.getInstance());
			sb.append("rg");
		}
		// The DA is rebuilt from scratch, for example "/F1 12.0 Tf 1.0 0.0 0.0 rg"; any other
		// operators in the old string are dropped.
		String newStr = new StringBuilder("/").append(getFieldAppearance().getFontName()) //$NON-NLS-1$
				.append(" ") //$NON-NLS-1$
				.append(decimalFormat.format(getFieldAppearance().getFontSize()))
				.append(" Tf ").append(sb.toString()).toString(); //$NON-NLS-1$

		getDictionary().put("DA", new PDFString(newStr)); //$NON-NLS-1$

		defaultAppearanceDirty = false;
		getFieldAppearance().setAppearanceString(newStr);

	}
	
	/**
	 * Creates the widget-level FieldAppearance on first use just as setTextColor does, sets the
	 * font, then rewrites DA and the normal appearance stream's font resources.
	 */
	public void applyAppearanceFont(FontBase font) {
		if (fieldAppearance == null){
			try{
				fieldAppearance = new FieldAppearance(field.getDict(), field.getAcroForm().getAnnotationContext(), documentContext, field.getAcroForm().getDefaultAppearance());
			}catch(Exception e){

			}
		}
		getFieldAppearance().setFont(font);
		getFieldAppearance().setFontFamily(font.getFamilyName());
		getFieldAppearance().setBaseSize(font.getSize());

		// Only the font name and size are replaced; everything from " Tf" on is kept, so "/F1 10.0
		// Tf 0 g" with a 14-point font becomes "/F1 14.0 Tf 0 g". The existing string must
		// therefore contain " Tf".
		String newStr = getFieldAppearance().getAppearanceString();

		int ind = newStr.indexOf(" Tf");

		newStr = new StringBuilder("/").append(getFieldAppearance().getFontName()) //$NON-NLS-1$
				.append(" ") //$NON-NLS-1$
				.append(decimalFormat.format(getFieldAppearance().getFontSize()))
				.append(newStr.substring(ind)).toString();

		getDictionary().put("DA", new PDFString(newStr)); //$NON-NLS-1$
		defaultAppearanceDirty = false;
		getFieldAppearance().setAppearanceString(newStr);
		
		// Size 0 means auto size. For a 100 by 20 field with no rotation, 20 × 0.62 = 12.4 and
		// min(42, 12.4) = 12.4; a multi-line text field caps the result at 12.
		if (font.getSize() == 0.0f){
			// Figure out auto-size
			float size = (float) (getRectangle().getHeight() * FONT_SIZE_RATIO);
			// True only for 90 and 270 degrees, where the field's width becomes the text height.
			if (getRotation() % 90 == 0 && getRotation() % 180 != 0) {
				size = (float) (getRectangle().getWidth() * FONT_SIZE_RATIO);
			}
			float autoSize = 42;
			if (field instanceof TextField2 && ((TextField2)field).isMultiLine()) 
				autoSize = 12; 
			autoSize = Math.min(autoSize, size);
			appearanceFont = font.withSize(autoSize);
			updateDefaultAppearance(autoSize);
		} else {
			appearanceFont = font;
		}
			
		// The editor is restyled first, then the N stream's Font resources are rebuilt to point at
		// the new font.
		applyFontToDocument();
		updateNormalAppearance();
	}
	
	/**
	 * Restyles the whole text of a single-line or multi-line editor with appearanceFont; any other
	 * component, or none, leaves nothing to do.
	 */
	public void applyFontToDocument(){
		// Apply new font attributes
		FormFieldEditor fde = (FormFieldEditor) getComponent();
		EditableTextPane textPane = null;
		if (fde instanceof SingleLineEditor) {
			textPane = ((SingleLineEditor) fde).getTextPane();
		} else if (fde instanceof MultiLineEditor) {
			textPane = ((MultiLineEditor) fde).getTextField();
		}

		if (textPane == null)
			return;
		
		RichFontDocument doc = (RichFontDocument) textPane.getDocument();
		// One position past the end is included so that text typed after the last character takes
		// the same attributes.
		int off = 0, len = doc.getLength() + 1 - off;

		SimpleAttributeSet attrs = new SimpleAttributeSet();

		StyleConstants.setFontFamily(attrs, appearanceFont.getFamilyName());
		// The family is applied alone first; then the size is added to the same attribute set, so
		// the second call applies both.
		doc.setCharacterAttributes(off, len, attrs, false);

		StyleHelper.setFontSize(attrs, (float) appearanceFont.getSize());
		doc.setCharacterAttributes(off, len, attrs, false);
	}

	public String getDefaultAppearance() {
		return defaultAppearance;
	}

	public void setTopOffset(double topOffset){
		// Flips the y coordinate between top-down and bottom-up: with a height of 800, y 100 and
		// height 20, y becomes 800 − 120 = 680. Repeating a call with the same height changes
		// nothing.
		if (pageHeight != topOffset){
			rectangle.y = topOffset - (rectangle.y + rectangle.height);
			pageHeight = topOffset;
		}
	}

	@Override
	public void setWidgetHighlight(boolean highlight) {
		JComponent comp = getComponent();
		// Only FormFieldEditor components support highlighting; others are ignored.
		if (comp instanceof FormFieldEditor)
			((FormFieldEditor) comp).setHighlighted(highlight);
	}

	/**
	 * Order matters: the dictionary is assigned before parsing so setters can write to it, onInit
	 * runs after parsing, AP is loaded after onInit, and appearanceDirty is cleared so the loaded
	 * appearance is used as is. A field with no type name yields null.
	 */
	public static FormWidget createWidget(AbstractFormField field, PdfDictionary dict, DocumentContext docContext, FormOptions pageContext,
			PageResources resources, int objNum, int gen) throws PDFException {

		FormWidget annot = null;

		if (field.getTypeName() == null)
			return null;
		
		// The most specific field classes are tested first; anything unmatched gets a
		// SimpleWidget.
		if (field instanceof RadioButtonGroup){
			annot = new ButtonWidget(0d, field, docContext);
		}else if (field instanceof CheckBoxField2){
			annot = new CheckBoxAnnotation(0d, field, docContext);
		}else if (field instanceof PushButton){
			annot = new ButtonAnnotation(0d, field,docContext);
		}else if (field instanceof TextField2){
			annot = new TextFieldWidget(0d, field, docContext);
		}else if (field instanceof ComboBoxField){
			annot = new ListWidget(0d, field, docContext);
		}else if (field instanceof ListBoxField){
			annot = new ListBoxWidget(0d, field, docContext);
		}else if (field instanceof SignatureField2){
			annot = new SignatureWidget(0d, field, docContext);
		}else {
			annot = new SimpleWidget(0d, field, docContext);
		}
		
		if (annot == null)
			return null;
		
		annot.dictionary = dict;
		annot.parseDictionary(dict, resources, pageContext, 0);
		annot.setObjectNumber(objNum);
		annot.setGeneration(gen);
		annot.onInit();

		PdfDictionary ap = (PdfDictionary) dict.get("AP");
		if (ap != null)
			annot.appearance = CommentExporter.loadAppearanceOptional(ap, docContext, resources, false);

		annot.appearanceDirty = false;

		// Button defaults are set last, once the appearance they may depend on is loaded.
		if (annot instanceof ButtonWidget) {
			((ButtonWidget) annot).initDefaults();
		}

		return annot;

	}

	@Override
	protected void parseSubclassFields(PdfDictionary dict,
			PageResources resources, FormOptions pageContext,
			double topOffset) throws PDFException {

		// <HLightMode>
		PdfObject highlightType = dict.get("H"); //$NON-NLS-1$
		// H values that are missing or unrecognised give 1 (I), compared case-insensitively.
		int htm = 1; /* default value -> I */

		if (highlightType != null) {

			String h = highlightType.getString();

			if ("I".equalsIgnoreCase(h))
				htm = 1;
			else if ("O".equalsIgnoreCase(h))
				htm = 2;
			else if ("P".equalsIgnoreCase(h))
				htm = 3;
			else if ("T".equalsIgnoreCase(h))
				htm = 4;
			else if ("N".equalsIgnoreCase(h))
				htm = 0;

		}
		highlightMode = htm;
		/* </HLightMode> */

		horzTextAlign = AbstractFormField.parseAlignment(dict);

		// <BgColor> & <BrColor> & <Caption>
		PdfDictionary mk = (PdfDictionary) dict.get("MK"); //$NON-NLS-1$

		if (mk != null) {

			// A border colour forces a width of 1 so the border is drawn; a positive BS/W read
			// later overrides it.
			Color c = CommentExporter.parseColor((PdfArray) mk.get("BC"));//$NON-NLS-1$
			if (c != null) {
				this.borderColor = c;
				// Make sure border width > 0
				borderWidth = 1;
			}
			
			
			c = CommentExporter.parseColor((PdfArray) mk.get("BG")); //$NON-NLS-1$
			if (c != null) {
				this.background = c;
			}

			// caption
			if (mk.get("CA") != null) { //$NON-NLS-1$
				PDFString str = (PDFString) mk.get("CA"); //$NON-NLS-1$
				caption = str.getStringValue();
			}
			// The raw R value is stored; getRotation normalises it.
			if (mk.get("R") != null) { //$NON-NLS-1$
				PdfNumber r = (PdfNumber) mk.get("R"); //$NON-NLS-1$
				rotation = r.intValue();
			}

		}
		/* </BgColor> & </BrColor> & </Caption> */

		// <BorderStyle>
		PdfDictionary bs = (PdfDictionary) dict.get("BS"); //$NON-NLS-1$
		
		if (bs != null) {
			if (bs.get("W") != null){ //$NON-NLS-1$
				// A zero or negative W is ignored, which keeps 0, or 1 when MK has a border
				// colour.
				if(PdfUtil.getFloatValue(bs.get("W")) > 0.0f)  //$NON-NLS-1$
					borderWidth = PdfUtil.getFloatValue(bs.get("W")); //$NON-NLS-1$
			}
			
			// D may hold a nested array, so [[3 2]] gives {3, 2}; otherwise only its first number
			// is kept, so [3 2] gives {3}. An empty D leaves the pattern unchanged.
			PdfArray d = (PdfArray) bs.get("D"); //$NON-NLS-1$
			if (d != null && d.size() > 0) {
				PdfObject firstEntry = d.get(0);
				if (firstEntry instanceof PdfArray) {
					PdfArray patternArray = (PdfArray) firstEntry;
					dashPattern = new float[patternArray.size()];
					for (int i = 0; i < patternArray.size(); i++) {
						dashPattern[i] = (float) patternArray.get(i).doubleValue();
					}
				} else {
					dashPattern = new float[1];
					dashPattern[0] = (float) firstEntry.doubleValue();
				}
			}
		}

		// With a DA present, the widget gets its own FieldAppearance; without one,
		// getFieldAppearance keeps returning the field's resources.
		PDFString defaultStr = (PDFString) dict.get("DA"); //$NON-NLS-1$
		if (defaultStr != null) {
			// Prefer the resources of an appearance stream over the annotation resources
			PageResources fieldResources = null;
			
			// Resources of the first appearance stream that defines at least one font name are
			// preferred, so DA font names resolve against the fonts that stream actually uses.
			if (getAppearance() != null) {
				List<Object> forms = getAppearanceStreams();
				while (fieldResources == null && !forms.isEmpty()) {
					Object appObj = forms.remove(0);
					if (appObj != null && appObj instanceof AppearanceForm) {
						AppearanceForm thisForm = (AppearanceForm) appObj;
						if (thisForm.getContext().getFont() != null && thisForm.getContext().getFont().getNames().hasMoreElements())
							fieldResources = thisForm.getContext();
					}
				}
			}
			if (fieldResources == null) {
				fieldResources = resources;
			}
			// No default appearance is passed here, so the widget's own DA and the chosen
			// resources alone define the appearance.
			fieldAppearance = new FieldAppearance(dict, fieldResources,
					documentContext, null);
			// Marks DA for rewriting by syncDefaultAppearance when the parsed string and the
			// regenerated one differ according to PdfUtil.sameAppearance.
			defaultAppearanceDirty = !PdfUtil.sameAppearance(defaultStr.getStringValue(), fieldAppearance.getAppearanceString());
		}
		appearanceFont = getFieldAppearance().getFont();
		// A font size of 0 means auto size: a concrete size is computed and written into
		// defaultAppearance; otherwise the appearance string is used unchanged.
		if (appearanceFont.getSize() == 0) {
			initAutoFontSize();
			updateDefaultAppearance((float) appearanceFont.getSize());
		} else
			defaultAppearance = getFieldAppearance().getAppearanceString();
	}
	
	/**
	 * Same sizing rule as applyAppearanceFont: a field rotated 90 degrees that is 30 wide and 200
	 * tall gets 30 × 0.62 = 18.6, under the 42 cap.
	 */
	protected void initAutoFontSize(){
		// Figure out auto-size
		float size = (float) (getRectangle().getHeight() * FONT_SIZE_RATIO);
		if (getRotation() % 90 == 0 && getRotation() % 180 != 0) {
			size = (float) (getRectangle().getWidth() * FONT_SIZE_RATIO);
		}
		float autoSize = 42;
		if (field instanceof TextField2 && ((TextField2)field).isMultiLine()) 
			autoSize = 12; 
		autoSize = Math.min(autoSize, size);
		appearanceFont = getFieldAppearance().getFont().withSize(autoSize);
	}

	/**
	 * Hook called by createWidget after parsing and before the AP dictionary is loaded.
	 */
	protected void onInit() {
	}

	@Override
	protected XmlElement createXmlNode() throws PDFException {
		return null;
	}
	/**
	 * If P is not a reference, or the page cannot be found, no flattener gets assigned and nothing
	 * is flattened.
	 */
	public void flatten() throws PDFException{
		
		if (flattener == null) {
			// Loading the page's annotations assigns the flattener
			PdfObject objPage = dictionary.getValue("P");
			if (objPage instanceof PDFReference){
				PDFPage page = ((PDFDocumentImpl)field.getAcroForm().getDocument()).getPageByReference((PDFReference) objPage);
				
				if (page != null){
					page.getAnnotations();
				}
			}
		}
		if (flattener != null)
			flattener.flattenWidget(this);
	}
	public void setFlattener(IFlattener flattener) {
		this.flattener = flattener;
	}
	
	/**
	 * A null resources argument does nothing. Without form resources a clone is stored; otherwise
	 * the given entries are merged into the existing dictionary.
	 */
	protected void mergeResources(PDFStream flattenedAppearance, PdfDictionary resources) throws PDFException{
		if (resources != null){
			PdfDictionary formResources = (PdfDictionary) flattenedAppearance.get("Resources"); //$NON-NLS-1$
			if (formResources == null){
				flattenedAppearance.put("Resources", resources.cloneDict()); //$NON-NLS-1$
			} else {
				PdfDictionary.merge(formResources, resources);
			}
		}
	}
	
	/**
	 * For each Tf command, copies the named font from the source resources into the stream's Font
	 * resources, creating Resources and Font first if needed. Fonts missing from the source are
	 * skipped.
	 */
	protected void mergeFonts(PDFStream flattenedAppearance, PdfDictionary resources, Vector<ContentCommand> commands) throws PDFException{
		if (resources == null || resources.get("Font") == null)
			return;
		
		PdfDictionary sourceFontDict = (PdfDictionary) resources.get("Font"); //$NON-NLS-1$
		PdfDictionary targetResourcesDict = (PdfDictionary) flattenedAppearance.get("Resources"); //$NON-NLS-1$
		
		if (targetResourcesDict == null){
			targetResourcesDict = new PdfDictionary();
			flattenedAppearance.put("Resources", targetResourcesDict); //$NON-NLS-1$
		}
		
		PdfDictionary targetFontDict = (PdfDictionary) targetResourcesDict.get("Font"); //$NON-NLS-1$
		
		if (targetFontDict == null){
			targetFontDict = new PdfDictionary();
			targetResourcesDict.put("Font", targetFontDict); //$NON-NLS-1$
		}
		
		String OperatorFontName = ""; //$NON-NLS-1$

		for (int i = 0; i < commands.size(); i++) {
			if (commands.elementAt(i) instanceof SetFontCommand) {
				OperatorFontName = ((SetFontCommand) commands.elementAt(i)).getResourceName();
				
				PdfObject obj = sourceFontDict.getValue(OperatorFontName);
				// A reference is copied as is; a direct font dictionary is first added as a new
				// indirect object, and that reference is stored in both dictionaries.
				if (obj instanceof PDFReference){
					targetFontDict.put(OperatorFontName, obj);
				} else if (obj instanceof PdfDictionary){
					PDFReference ref = resources.getObjectWriter().addObject(obj);
					resources.put(OperatorFontName, ref);
					targetFontDict.put(OperatorFontName, ref);
				}
			}
		}
	}
	

	
	@Override
	public void setCreator(String creator) {
		//This cannot be modified for form widgets.
	}
	
	/**
	 * Form widgets must always be drawn.
	 */
	@Override
	public void drawFlags(boolean drawFlags){
		super.drawFlags(true);
	}
	
	@Override
	public void setSubject(String subject) {
		//This cannot be modified for form widgets.
	}
	
	/**
	 * Rewrites the size in defaultAppearance. For "0 g /F1 0 Tf" with font F1 and size 12.4, the
	 * prefix "0 g /" is kept, giving "0 g /F1 12.4 Tf". With no appearance string the result is
	 * just "/F1 12.4". The dictionary's DA is not touched.
	 */
	protected void updateDefaultAppearance(float autoSize) {
		FieldAppearance fa = getFieldAppearance();
		String newStr = fa.getAppearanceString();
		if (newStr == null)
			defaultAppearance = new StringBuilder("/").append(fa.getFontName()) //$NON-NLS-1$
				.append(" ") //$NON-NLS-1$
				.append(decimalFormat.format(autoSize)).toString(); 
		else {
			// If the font name is absent from the string, a new "/name size" head replaces
			// everything before " Tf".
			int fontIndex = newStr.indexOf(getFieldAppearance().getFontName());
			int startTf = newStr.indexOf(" Tf"); //$NON-NLS-1$
			if (fontIndex == -1)
				defaultAppearance = new StringBuilder("/").append(fa.getFontName()) //$NON-NLS-1$
				.append(" ") //$NON-NLS-1$
				.append(decimalFormat.format(autoSize)).append(newStr.substring(startTf)).toString(); 
			else
				defaultAppearance = new StringBuilder(newStr.substring(0, fontIndex)).append(getFieldAppearance().getFontName())
				.append(" ") //$NON-NLS-1$
				.append(decimalFormat.format(autoSize)).append(newStr.substring(startTf)).toString(); 
		}
			
		// appearanceFont must already be set, since its copy is made at the new size.
		appearanceFont = appearanceFont.withSize(autoSize);
	}
	
	/**
	 * Empty or null text gives an empty array. If encoding fails, an embedded font gets a
	 * CustomEncoder wrapped around its encoding and the raw characters are returned; a
	 * non-embedded font returns null.
	 */
	protected char[] encodeTextWithMetrics(String text, FontBase font){
		if (text == null || text.length() == 0)
			return new char[0];
		
		byte[] bytes = font.encodeString(text, font.isEmbedded());
		char[] chars = (char[]) null;
		
		if(bytes == null){
			if (font.isEmbedded()) {
				font.setEncoding(new CustomEncoder(font.getEncoding()));
				chars = text.toCharArray();
			}
		} else
			chars = PDFString.bytesToChars(bytes);
		
		return chars;
	}

	/**
	 * Returns null when the encoding cannot encode the text, so callers must handle null as well
	 * as an empty array.
	 */
	protected char[] encodeTextWithFont(String text, FontEncoding encoding) {

		if (text == null || text.length() == 0)
			return new char[0];

		byte[] bytes = null;

		bytes = encoding.encode(text, true);
		char[] chars = (char[]) null;

		if (bytes != null)
			chars = PDFString.bytesToChars(bytes);

		return chars;

	}
	
	/**
	 * Runs the field's format action through the document's JavaScript handler and returns the
	 * resulting value; without a handler or a format action, the text comes back unchanged.
	 */
	protected String applyFormatScript(String text) throws PDFException{
		QJavaScriptHandler jse = ((PDFDocumentImpl)field.getAcroForm().getDocument()).getJavaScriptHandler();
		JSAction act = field.getFormatAction();
		if (jse != null && act != null){
			text = PdfUtil.toJavaString(jse.formatFieldEvent(act, jse.createField(getField()), new Integer(0), getField().getFullFieldName(), Boolean.FALSE, text).jsGet_value());
		}
		return text;
	}

	@Override
	protected void parseActions(PdfDictionary dict, Vector<? super Action> actions, FormOptions pageContext, LayerManager actionContext) throws PDFException {
		// When any collected action holds JavaScript, both this annotation and its document are
		// flagged.
		if (ActionConverter.collectActions(dict, actions, pageContext, documentContext.getActionContext())){
			super.hasJavaScript = true;
			field.getAcroForm().getDocument().setHasJavaScript(true);
		}
	}
	

	@Override
	public boolean hasJavaScript(){
		// A scripted field counts even when this widget's own dictionary has no JavaScript
		// actions.
		return (hasJavaScript || field.isScripted());
	}
	
	/**
	 * A widget without its own DA uses the field's appearance, so changes made through this getter
	 * then reach the field's settings.
	 */
	public FieldAppearance getFieldAppearance(){
		return fieldAppearance != null ? fieldAppearance : field.getResources();
	}
		
	/**
	 * Creates MK on first use; a null value removes the key; with no dictionary nothing happens. A
	 * PDFException is printed and not rethrown.
	 */
	protected void setMkEntry(String key, PdfObject val){
		if (dictionary != null){
			PdfDictionary mk = null;
			try {
				mk = (PdfDictionary) dictionary.get("MK");
				
				if (mk == null){
					mk = new PdfDictionary();
					dictionary.put("MK", mk);
				}
				if (val != null)
					mk.put(key, val);
				else
					mk.removeEntry(key);
			
			} catch (PDFException e) {
				e.printStackTrace();
			}

		}
	}

	protected void setBsEntry(String key, PdfObject val){
		if (dictionary != null) {
			PdfDictionary bs = null;
			try {
				// If reading BS throws, bs stays null and a new empty BS replaces the entry.
				bs = (PdfDictionary) dictionary.get("BS"); //$NON-NLS-1$
			} catch (PDFException e) {
			
				e.printStackTrace();
			}

			if (bs == null) {
				bs = new PdfDictionary();
				dictionary.put("BS", bs); //$NON-NLS-1$
			}
			if (val != null)
				bs.put(key, val);
			else
				bs.removeEntry(key);
		}
	}
	/**
	 * When widget and field share one dictionary, the field-level keys are first moved into a
	 * fresh dictionary that becomes the field's own, so the new field can be attached without
	 * taking the old field's entries.
	 */
	public void setAppearance(AbstractFormField newField){
		try {
			if(getDictionary() == field.getDict())
				field.replaceDict(extractFieldDictionary(new PdfDictionary()));
			
			setField(newField);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Moves field-level keys from this widget's dictionary into fieldDict; a null fieldDict just
	 * strips them. DA and DS are copied but kept, so the widget still has its own appearance
	 * settings.
	 */
	public PdfDictionary extractFieldDictionary(PdfDictionary fieldDict) throws PDFException{
		PdfDictionary thisDict = getDictionary();
		PdfObject entry = thisDict.get("FT"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("FT"); //$NON-NLS-1$
			if (fieldDict != null)
				fieldDict.put("FT", entry); //$NON-NLS-1$
		}
		entry = thisDict.get("T"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("T"); //$NON-NLS-1$
			if (fieldDict != null)
				fieldDict.put("T", entry); //$NON-NLS-1$
		}
		entry = thisDict.get("Parent"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("Parent"); //$NON-NLS-1$
			// The parent is read as a dictionary and written back by its reference.
			if (fieldDict != null)
				fieldDict.put("Parent", ((PdfDictionary)entry).getReference()); //$NON-NLS-1$
		}
		entry = thisDict.get("TU"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("TU"); //$NON-NLS-1$
			if (fieldDict != null)
				fieldDict.put("TU", entry); //$NON-NLS-1$
		}
		entry = thisDict.get("TM"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("TM"); //$NON-NLS-1$
			if (fieldDict != null)
				fieldDict.put("TM", entry); //$NON-NLS-1$
		}
		entry = thisDict.get("Ff"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("Ff"); //$NON-NLS-1$
			if (fieldDict != null)
				fieldDict.put("Ff", entry); //$NON-NLS-1$
		}
		entry = thisDict.get("V"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("V"); //$NON-NLS-1$
			if (fieldDict != null)
				fieldDict.put("V", entry); //$NON-NLS-1$
		}
		entry = thisDict.get("DV"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("DV"); //$NON-NLS-1$
			if (fieldDict != null)
				fieldDict.put("DV", entry); //$NON-NLS-1$
		}
		entry = thisDict.get("DA"); //$NON-NLS-1$
		if (entry != null) {
			if (fieldDict != null)
				fieldDict.put("DA", entry); //$NON-NLS-1$
		}
		entry = thisDict.get("RV");
		if (entry != null) {
			thisDict.remove("RV"); //$NON-NLS-1$
			if (fieldDict != null)
				fieldDict.put("RV", entry); //$NON-NLS-1$
		}
		entry = thisDict.get("DS");
		if (entry != null) {
			if (fieldDict != null)
				fieldDict.put("DS", entry); //$NON-NLS-1$
		}
		entry = thisDict.get("MaxLen"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("MaxLen"); //$NON-NLS-1$
			if (fieldDict != null)
				fieldDict.put("MaxLen", entry); //$NON-NLS-1$
		}
		entry = thisDict.get("Opt"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("Opt"); //$NON-NLS-1$
			if (fieldDict != null){
				fieldDict.put("Opt", entry); //$NON-NLS-1$
			}
		}
		entry = thisDict.get("I"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("I"); //$NON-NLS-1$
			if (fieldDict != null){
				fieldDict.put("I", entry); //$NON-NLS-1$
			}
		}
		entry = thisDict.get("TI"); //$NON-NLS-1$
		if (entry != null) {
			thisDict.remove("TI"); //$NON-NLS-1$
			if (fieldDict != null){
				fieldDict.put("TI", entry); //$NON-NLS-1$
			}
		}
		// Only format, validate, calculate and keystroke actions move to the field; other triggers
		// stay on the widget. Each moved action has its reference cleared before it is added to
		// the new AA.
		entry = thisDict.get("AA"); //$NON-NLS-1$
		if (entry != null) {
			PdfDictionary aaDict = (PdfDictionary)entry;
			PdfDictionary annotAdditionalActionsDict = new PdfDictionary();
			boolean transferredActions = false;
			PdfObject action = aaDict.get(TriggerActions.FORMAT);
			if (action != null) {
				transferredActions = true;
				aaDict.remove(TriggerActions.FORMAT);
				((PdfDictionary) action).setReference(null);
				annotAdditionalActionsDict.put(TriggerActions.FORMAT, action);
			}
			action = aaDict.get(TriggerActions.VALIDATE);
			if (action != null) {
				transferredActions = true;
				aaDict.remove(TriggerActions.VALIDATE);
				((PdfDictionary) action).setReference(null);
				annotAdditionalActionsDict.put(TriggerActions.VALIDATE, action);
			}
			action = aaDict.get(TriggerActions.CALCULATE);
			if (action != null) {
				transferredActions = true;
				aaDict.remove(TriggerActions.CALCULATE);
				((PdfDictionary) action).setReference(null);
				annotAdditionalActionsDict.put(TriggerActions.CALCULATE, action);
			}
			action = aaDict.get(TriggerActions.KEYSTROKE);
			if (action != null) {
				transferredActions = true;
				aaDict.remove(TriggerActions.KEYSTROKE);
				((PdfDictionary) action).setReference(null);
				annotAdditionalActionsDict.put(TriggerActions.KEYSTROKE, action);
			}
			
			// AA is removed from the widget only when something was moved and nothing is left in
			// it.
			if(transferredActions){
				if (fieldDict != null){
					fieldDict.put("AA", annotAdditionalActionsDict); //$NON-NLS-1$
				}
				//If we are left with an empty dict then get rid of it
				if (aaDict.size() == 0)
					thisDict.remove("AA"); //$NON-NLS-1$
			}
		}
		return fieldDict;
	}
	
	/**
	 * Creates AP if it is missing, but only a single N stream gets its font resources rebuilt; a
	 * state-keyed N is left as is. Errors are printed, not thrown.
	 */
	protected void updateNormalAppearance(){
		PdfDictionary ap = null;
		try {
			ap = (PdfDictionary) getDictionary().get("AP"); //$NON-NLS-1$
			if (ap == null){
				ap = new PdfDictionary();
				getDictionary().put("AP", ap); //$NON-NLS-1$
			}
			
			PdfObject normalPdfObj = ap.get("N");
			if (normalPdfObj != null && normalPdfObj instanceof PDFStream) {
				buildAppearanceFont((PDFStream) normalPdfObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the stream's entire Font resource dictionary with a single entry for the current
	 * appearance font.
	 */
	protected void buildAppearanceFont(PDFStream normalPdfObj) throws PDFException{
		PdfDictionary resources = (PdfDictionary) normalPdfObj.get("Resources");
		
		if (resources == null){
			resources = new PdfDictionary();
			normalPdfObj.put("Resources", resources);
		}
		
		PdfDictionary fonts = new PdfDictionary();
		// A font with its own dictionary is used directly. A non-embedded font without one is
		// mapped to a WinAnsiEncoding standard font, whose reference is then cached on the font.
		// An embedded font without a dictionary adds no entry.
		if (getFieldAppearance().getFont().getFontDict() != null)
			fonts.put(getFieldAppearance().getFontName(), getFieldAppearance().getFont().getFontDict());
		else if (!getFieldAppearance().getFont().isEmbedded()){
			// The standard font of its name, as AppearanceBuilder takes it for a font with no dictionary.
			PDFReference fontRef = documentContext.getFonts().getStandardFont(PdfFontFactory.standardFontIndex(getFieldAppearance().getFont().getName()), "WinAnsiEncoding").getReference();
			fonts.put(getFieldAppearance().getFontName(), fontRef);
			getFieldAppearance().getFont().setFontDict(fontRef);
		}
		
		resources.put("Font", fonts);
	}

	/**
	 * Creates a new field of the same kind, with this widget's settings and a single widget, and
	 * returns that widget; unmatched kinds or creation failures return null.
	 */
	@Override
	public BaseAnnotation copy(){
		BaseAnnotation newField = null;
		// Copy the field dictionary as the base of the new field
		PdfDictionary d = (PdfDictionary) field.getDict().copy();
		
		// The field dictionary holds entries shared by several widgets, so the widget's own
		// dictionary, without Parent, is used as the base and receives the field's entries.
		if (getField().getWidgets().size() > 1){
			//The copy incorporated all the merged widgets so create a new field dictionary with just this annot.
			try{
				
				PdfDictionary annDict = (PdfDictionary) getDictionary().copy();
				annDict.remove("Parent");
				annDict.copyFrom(d, new Hashtable<PdfObject, PDFReference>());
				d = annDict;
			} catch (Exception ex){
				
			}

		}
		
		//Get rid of annotation stuff
		d.remove("P");
		d.remove("Kids");
		d.put("AP", new PdfDictionary());
		
		AcroFormImpl acroForm = field.getAcroForm();
		String fieldName = getField().getFieldName();
		d.put("T", new PDFString(fieldName)); // Keep the same name as this field
		try{
			if (this instanceof CheckBoxAnnotation){
				CheckBoxField2 chBxField = CheckBoxField2.create(acroForm, field.getParent(), d, fieldName, null, 0, 0);
				newField = (BaseAnnotation) chBxField.getWidgets().get(0);
				
				((CheckBoxAnnotation) newField).setOnValue(((CheckBoxAnnotation) this).getOnValue());
			} else if (this instanceof ButtonAnnotation){
				PushButton button = PushButton.createPushButton(acroForm, field.getParent(), d, fieldName, null, 0, 0);
				((FormWidget) button.getWidgets().get(0)).setAppearanceDirty(true);
				newField = (BaseAnnotation) button.getWidgets().get(0);
			} else if (this instanceof ButtonWidget){//RadioButtonAnnotation
				RadioButtonGroup radioGrp = RadioButtonGroup.createRadioGroup(acroForm, field.getParent(), d, fieldName, null, 0, 0);
				newField = (BaseAnnotation) radioGrp.getWidgets().get(0);
				((ButtonWidget) newField).setAltValue(((ButtonWidget) this).getAltValue());
				((ButtonWidget) newField).setOnValue(((ButtonWidget) this).getOnValue());
			} else if (this instanceof ListWidget){ //ComboBoxField
				ComboBoxField comboBox = ComboBoxField.create(acroForm, field.getParent(), d,fieldName, null, 0, 0);
				newField = (BaseAnnotation) comboBox.getWidgets().get(0);
			} else if (this instanceof ListBoxWidget){ //ListBoxField
				ListBoxField listBox = ListBoxField.create(acroForm, field.getParent(), d, fieldName, null, 0, 0);
				newField = (BaseAnnotation) listBox.getWidgets().get(0);
			} else if (this instanceof TextFieldWidget){
				TextField2 txField = TextField2.createField(acroForm, field.getParent(), d, fieldName, null, 0, 0);
				newField = (BaseAnnotation) txField.getWidgets().get(0);
			} else if (this instanceof SignatureWidget){
				SignatureField2 sfField = SignatureField2.createSignatureField(acroForm, field.getParent(), d, fieldName, null, 0, 0);
				newField = (BaseAnnotation) sfField.getWidgets().get(0);
			} 
		} catch (Exception e){
			e.printStackTrace();
		}
		
		if (newField != null) {
			// Actions are marked modified so the copy writes them out; the rectangle is cloned so
			// moving the copy leaves this widget in place.
			if (newField.actions != null)
				newField.actions.setModified(true);
			if (newField.triggerActions != null)
				newField.triggerActions.setModified(true);
			if (rectangle != null)
				newField.setRectangle((Rectangle2D)rectangle.clone());
			else
				newField.setRectangle(rectangle);
		}
		
		return newField;
	}
	
	@Override
	public Vector<AnnotationHost.LineEndingType> getTransferables() {
		return supportedTypes;
	}
	
	@Override
	public String toString() {
		return getField().getFullFieldName();
	}

	@Override
	protected boolean canRemoveAdditionalActions() {
		// Actions can be removed when the widget has its own dictionary, or when the shared field
		// has no trigger actions to lose.
		return (getDictionary() != field.getDict() || getField().getTriggerActions() == null || getField().getTriggerActions().isEmpty()); 
	}
	
	public QJavaScriptHandler getJavaScriptEngine(){
		return ((PDFDocumentImpl)field.getAcroForm().getDocument()).getJavaScriptHandler();
	}
	/**
	 * Left empty, so base-class appearance generation does not run by default; callSuperFlatten
	 * runs it on request.
	 */
	@Override
	public void createAppearance() throws PDFException {

	}
	public void callSuperFlatten() throws PDFException{
		super.createAppearance();
	}

	@Override
	public boolean isSelectable() {
		return false;
	}
	
	/**
	 * Writes the field appearance's string as DA only after parsing found that it differs from the
	 * stored DA.
	 */
	protected void syncDefaultAppearance(){
		if (defaultAppearanceDirty)
			getDictionary().put("DA", new PDFString(getFieldAppearance().getAppearanceString()));
	}

	/**
	 * Rect is read in the dictionary's order, written as "x1,y1,x2,y2"; the page number is 1-based
	 * and left out when the widget is on no page.
	 */
	public XmlElement toXml() throws PDFException {
		XmlElement node = new XmlElement("widget");
		PdfArray rect = (PdfArray) dictionary.get("Rect");
		String x1 = CommentExporter.DECIMAL_FORMAT.format(rect.get(0).doubleValue());
		String y1 = CommentExporter.DECIMAL_FORMAT.format(rect.get(1).doubleValue());
		String x2 = CommentExporter.DECIMAL_FORMAT.format(rect.get(2).doubleValue());
		String y2 = CommentExporter.DECIMAL_FORMAT.format(rect.get(3).doubleValue());
		node.setAttribute("rect", x1 + "," + y1 + "," + x2 + "," + y2);
		int pg = findPageIndex();
		if (pg >= 0)
			node.setAttribute("page", pg+1);
		node.setAttribute("name", this.getName());
		node.setAttribute("rotation", getRotation());
		return node;
	}
	
	/**
	 * Loads and scans each page's annotations in turn, matching object number and generation, so
	 * the cost grows with pages times annotations; -1 means no match.
	 */
	private int findPageIndex() throws PDFException {
		IPDFDocument doc = ((AbstractFormField) this.getField()).getAcroForm().getDocument();
		int ret = -1;
		for (int i=0; i<doc.getPageCount(); i++) {
			PDFPage pg = (PDFPage) doc.getIPage(i);
			List<?> annots = pg.getAnnotations();
			for (int j=0; j<annots.size(); j++) {
				PDFReference ref = ((BaseAnnotation) annots.get(j)).getDictionary().getReference();
				if (ref.getObjectNumber() == objectNumber && ref.getGeneration() == generation)
					return i;
			}
		}
		return ret;
	}

 	/**
	 * Creates standard appearance stream operations for a widget
	 */
	protected Vector<ContentCommand> createAppearanceOps(double width, double height) throws PDFException{
		return createAppearanceOps(width, height, false);
	}

	/**
	 * Creates the background and border operations of a widget appearance. A pressed widget (the
	 * down appearance of a button) is drawn pushed in: its background darker and a beveled
	 * border drawn as an inset one.
	 */
	protected Vector<ContentCommand> createAppearanceOps(double width, double height, boolean pressed) throws PDFException{
		Vector<ContentCommand> ops = new Vector<ContentCommand>();
		// A pressed widget uses a darker background; with no background, nothing is filled.
		Color background = pressed && getBackground() != null ? getBackground().darker() : getBackground();

		// draw background (widget interior color), if any
		if (background != null) {
			// 0 to 255 channels become 0 to 1 fractions, so (255, 128, 0) gives (1.0, 0.502, 0.0);
			// alpha is ignored.
			float[] fillColor = { (float) background.getRed() / 255f,
					(float) background.getGreen() / 255f,
					(float) background.getBlue() / 255f };

			// add color fill command for background color
			ops.add(new SetColorCommand(fillColor, null,
					false));

			// create the shape to be drawn
			GeneralPath pathShape = new GeneralPath(new Rectangle2D.Double(0,
					0, width, height));

			// add new shape command
			ops.add(new PathCommand(pathShape, "f", null));
		}

		// Both the bevel and the stroked border need a positive width; a width of 0 draws neither.
		if (getBorderWidth() > 0) {
			// 'B' = beveled, 'I' = inset
			if (getBorderStyle() == 'B'
					|| getBorderStyle() == 'I') {
				// Only an unpressed beveled border looks raised; a pressed beveled one is drawn
				// like an inset one.
				boolean bModeRaised = getBorderStyle() == 'B' && !pressed;

				// Raised: white top-left and a darker background (or light gray) bottom-right;
				// inset: gray top-left and light gray bottom-right.
				Color color1 = bModeRaised ? Color.white : Color.gray;
				Color color2 = bModeRaised ? background != null ? background
						.darker()
						: Color.gray.brighter()
						: Color.gray.brighter();

				float[] clrBrightEdge = { (float) color1.getRed() / 255f,
						(float) color1.getGreen() / 255f,
						(float) color1.getBlue() / 255f };
				float[] clrDarkEdge = { (float) color2.getRed() / 255f,
						(float) color2.getGreen() / 255f,
						(float) color2.getBlue() / 255f };

				// left and top edges
				GeneralPath pathShape = new GeneralPath();
				// A band one border width thick along the left and top edges. For 100 by 20 with
				// width 1, the points are (1,1), (1,19), (99,19), (98,18), (2,18), (2,2), with y
				// pointing up.
				pathShape.moveTo((float) getBorderWidth(),
						(float) getBorderWidth());
				pathShape.lineTo((float) getBorderWidth(), (float) (height
						- getBorderWidth()));
				pathShape.lineTo((float) (width - getBorderWidth()),
						(float) (height - getBorderWidth()));
				pathShape.lineTo((float) (width - 2 * getBorderWidth()),
						(float) (height - 2 * getBorderWidth()));
				pathShape.lineTo((float) getBorderWidth() * 2,
						(float) (height - 2 * getBorderWidth()));
				pathShape.lineTo((float) getBorderWidth() * 2,
						(float) getBorderWidth() * 2f);
				pathShape.closePath();

				// right and bottom edges
				GeneralPath pathShape2 = new GeneralPath();
				// The matching right and bottom band, with the same example giving (99,19),
				// (99,1), (1,1), (2,2), (98,2), (98,18).
				pathShape2.moveTo((float) (width - getBorderWidth()),
						(float) (height - getBorderWidth()));
				pathShape2.lineTo((float) (width - getBorderWidth()),
						(float) getBorderWidth());
				pathShape2.lineTo((float) getBorderWidth(),
						(float) getBorderWidth());
				pathShape2.lineTo((float) getBorderWidth() * 2,
						(float) getBorderWidth() * 2);
				pathShape2.lineTo((float) (width - 2 * getBorderWidth()),
						(float) getBorderWidth() * 2);
				pathShape2.lineTo((float) (width - 2 * getBorderWidth()),
						(float) (height - 2 * getBorderWidth()));
				pathShape2.closePath();

				// add brighter edge stream
				ops.add(new SetColorCommand(clrBrightEdge,
						null, false));

				// add brighter path fill ops
				ops.add(new PathCommand(pathShape, "f", null));

				// add darker edge stream
				ops.add(new SetColorCommand(clrDarkEdge, null,
						false));

				// add darker path fill ops
				ops.add(new PathCommand(pathShape2, "f", null));
			}

			// The bevel above is drawn even without a border colour; the stroked outline needs
			// one.
			if (getBorderColor() != null) {
				float[] clrStroke = { (float) getBorderColor().getRed() / 255f,
						(float) getBorderColor().getGreen() / 255f,
						(float) getBorderColor().getBlue() / 255f };

				// add stroke color
				ops.add(new SetColorCommand(clrStroke, null,
						true));

				// set border size, only set if not already set to default size
				if (getBorderWidth() != 1.0) {
					ops.add(new LineWidthCommand(
							(float) getBorderWidth()));
				}

				// 'D' = dashed
				if (getBorderStyle() == 'D') {
					// check if dash pattern set, if not use default
					if (getDashPattern() == null) {
						setDashPattern(new float[] { 3 });
					}
					ops.add(new DashArrayCommand(
							getDashPattern(), 0f));
				}

				GeneralPath pathShape = null;

				// 'U' = underline
				if (getBorderStyle() == 'U') {
					pathShape = new GeneralPath(new Line2D.Double(0,
							getBorderWidth() / 2, width,
							getBorderWidth() / 2));
				} else {
					// The rectangle is inset by half the border width so the stroke stays inside
					// the box: width 2 on 100 by 20 gives (1, 1, 98, 18).
					pathShape = new GeneralPath(new Rectangle2D.Double(
							getBorderWidth() / 2, getBorderWidth() / 2, width
									- getBorderWidth(), height
									- getBorderWidth()));
				}

				// add stroke path command
				ops.add(new PathCommand(pathShape, "s", null));
			}
		}
		

		return ops;
	}
}
