/*
 * Works out which editable properties a group of annotations has in common, for a property dialog
 * that edits them together. mergeProperties treats the first annotation as the reference and runs
 * every annotation, the first included, through the same checks. It narrows the caller's list of
 * property types to those all annotations support. It writes into the caller's table false for
 * each property whose values differ, the shared value for some properties, and sticky flags for
 * locked, uneditable and all-widget groups. getTextStyleDifferences and getListStyleDifferences do
 * the same for character styles in rich text, and the rest are small helpers used by these checks.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.appearance.AnnotationHost;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.CaretAnnotation;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.LineAnnotation;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.appearance.OverlayTextAnnotation;
import com.solvalio.pdf.annotations.appearance.PolyLineAnnotation;
import com.solvalio.pdf.annotations.appearance.RichFontDocument;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.annotations.appearance.SignatureWidget;
import com.solvalio.pdf.annotations.appearance.StyleHelper;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Compares annotations and discovers common properties
 * 
 */
public class AnnotationMerger {
	/**
	 * Keys that mergeProperties writes into the caller's props table; the style methods also add
	 * some of them to the vectors they return, which list properties that differ.
	 */
	public static final String PROP_LOCKED = "PropLocked";
	public static final String PROP_UNEDITABLE = "PropUneditable";
	public static final String ALL_WIDGETS = "AllWidgets";
	public static final String FONT_SIZE = "FontSize";
	public static final String FONT_BOLD = "FontBold";
	public static final String FONT_ITALIC = "FontItalic";
	public static final String CARET_SIZE = "CaretSize";
	public static final String MARKUP_TYPE = "MarkupType";
	public static final String ROTATION = "Rotation";
	public static final String ICON_NAME = "IconName";
	public static final String INIT_OPEN = "InitOpen";
	public static final String SHOW_NOTE = "ShowNote";
	public static final String NOTE = "Note";
	public static final String AUTHOR = "Author";
	public static final String SUBJECT =  "Subject";
	public static final String MEASURE_NOTE =  "MeasureNote";
	public static final String UNDERLINE =  "Underline";
	public static final String STRIKETHROUGH =  "Strikethrough";
	public static final String REDACTION_ANNOT_FILL =  "RedactionAnnotFill";
	public static final String REDACTION_REPEAT_TEXT =  "RedactionRepeatText";
	public static final String REDACTION_TEXT ="RedactionText";
	public static final String INCLUDES_TYPEWRITERS = "IncludesTypewriters";
	
	/**
	 * Localized text used in two ways: as a sentinel meaning the annotations hold different values
	 * for a text property, and as the value stored for that property so the dialog shows it as is.
	 */
	private static final String MULTIPLE_VALUES = com.solvalio.pdfNotes.resources.Resources.Messages.getString("MultipleResults"); 


	/**
	 * Compares the applicable properties of all the annotations. Property types that are not
	 * supported by every annotation are removed from p. Properties whose values differ between
	 * the annotations are stored in props as false, some common values are stored in props too.
	 *
	 *	@param p 			The Vector containing the property types to compare
	 *	@param props		The Hashtable receiving the values of the properties
	 *	@param annots		The annotations to iterate through
	 *	@param dv			The document viewer
	 *	@param createMode	If true, notes, authors, subjects and type specific properties are compared too
	 */
	public static void mergeProperties(Vector<AnnotationHost.LineEndingType> p,
			Hashtable<Object, Object> props, Vector<AnnotationComponent> annots, PDFViewerBean dv,
			boolean createMode) {
		
		// With no annotations the method returns at once, leaving both p and props unchanged.
		if (annots.size() == 0) {
			return;
		}

		// The first annotation is the reference that every annotation is compared against, so each
		// flag measures agreement with it.
		BaseAnnotation annot = getAnnotationAt(annots, 0);

		// boolean fields
		// stays true while at least one property is still common to all annotations
		boolean compareProps = true;
		boolean transProp = true;
		boolean fontColorProp = true;
		boolean strokeProp = true;
		boolean strokeWidthProp = true;
		boolean fillProp = true;
		boolean opacityProp = true;
		boolean fontSizeProp = true;
		boolean fontBoldProp = true;
		boolean fontItalicProp = true;
		boolean fontFamilyProp = true;
		boolean lineStartStyleProp = true;
		boolean lineEndStyleProp = true;
		boolean alignProp = true;
		boolean vAlignProp = true;
		// Show-note starts false when the reference is a typewriter free text, so no note is
		// compared or stored for such a group.
		boolean showNoteProp = !(annot instanceof FreeTextAnnotation && ((FreeTextAnnotation)annot).isIntentTypeWriter());
		boolean underlProp = true;
		boolean strikeProp = true;

		// Object Fields
		Color color;
		// These text values start from the reference and turn into MULTIPLE_VALUES once any
		// annotation holds a different value. After that they stay fixed.
		String note = getNoteContents(annot);
		String creator = annot.getCreator();
		String subject = annot.getSubject();
		String measureNote = null;
		if (annot instanceof LineAnnotation)
			measureNote = ((LineAnnotation) annot).getCaptionText();
		else if (annot instanceof PolyLineAnnotation)
			measureNote = ((PolyLineAnnotation) annot).getLabelText();
		// Type-specific flags start false and are only set to true in create mode when the
		// reference has the matching type. If the reference lacks that type, the property is never
		// compared.
		boolean caretProp = false;
		boolean rotationProp = false;
		boolean markupProp = false;
		boolean initOpenProp = false;
		String iconName = null;
		boolean redactFillProp = false;
		String overlayText = null;
		boolean repeatTextVal = false;

		if (createMode) {
			caretProp = annot instanceof CaretAnnotation && !((CaretAnnotation)annot).isIRTGroup();

			rotationProp = annot instanceof RubberStampAnnotation;

			markupProp = annot instanceof TextMarkupAnnotation && !((TextMarkupAnnotation)annot).isIRTGroup();
			initOpenProp = annot instanceof NoteAnnotation;
			iconName = !(annot instanceof NoteAnnotation) ? null : ((NoteAnnotation) annot).getIconName();
			redactFillProp = annot instanceof OverlayTextAnnotation;
			overlayText = !(annot instanceof OverlayTextAnnotation) ? null : ((OverlayTextAnnotation) annot).getOverlayText();
			repeatTextVal = annot instanceof OverlayTextAnnotation;
		}

		// Starting at index 0 compares the reference with itself, which always matches, but it
		// also applies the supported-type filter and the locked, uneditable and widget flags to
		// the first annotation.
		for (int annotIndex = 0; annotIndex < annots.size(); ++annotIndex) {

			BaseAnnotation cmp = getAnnotationAt(annots, annotIndex);

			// attributes
			p.retainAll(cmp instanceof OverlayTextAnnotation && createMode?((OverlayTextAnnotation)cmp).getAllTypes():cmp.getTransferables());
			
			// Locked is sticky: once any annotation is locked, the stored true stops further
			// updates, so the result is true if at least one annotation is locked.
			if (!PdfUtil.getBoolean(props.get(PROP_LOCKED),false) && cmp.isLocked())
				props.put(PROP_LOCKED, new Boolean(cmp.isLocked()));

			boolean annotNoEditable = !isEditableIn(cmp, dv);

			// Uneditable follows the same rule: one annotation that isEditableIn rejects marks the
			// whole group uneditable.
			if (!PdfUtil.getBoolean(props.get(PROP_UNEDITABLE),false) && annotNoEditable)
				props.put(PROP_UNEDITABLE, new Boolean(annotNoEditable));

			// All-widgets stays true only while every annotation is a FormWidget; the first
			// non-widget stores false, and the getBoolean default of true no longer applies.
			if (PdfUtil.getBoolean(props.get(ALL_WIDGETS),true))
				props.put(ALL_WIDGETS, new Boolean(cmp instanceof FormWidget));

			// Once every comparison below has found a difference, this block is skipped for the
			// remaining annotations, but the filter and flags above still run.
			if (compareProps) {

				if (p.size() > 0) {
					// Free text annotations and form widgets are compared by border color, all
					// others by their main color. A null common color is stored as true, which
					// means the property is shared but has no color.
					if (transProp && p.contains(AnnotationHost.colorKey)) {
						if (annot instanceof FreeTextAnnotation || annot instanceof FormWidget)
							color = annot.getBorderColor();
						else
							color = annot.getColor();
						
						Color cmpColor; 
						if (cmp instanceof FreeTextAnnotation || cmp instanceof FormWidget)
							cmpColor = cmp.getBorderColor();
						else
							cmpColor = cmp.getColor();

						transProp = PdfUtil.isEqual(color, cmpColor);

						if (!transProp)
							props.put(AnnotationHost.colorKey, false);
						else
							props.put(AnnotationHost.colorKey, color == null ? true : color);
					}
					if (strokeProp && p.contains(AnnotationHost.borderStyleKey)) {
						// Border styles match only if the style, cloud intensity, border presence
						// and dashed-or-solid state all agree.
						strokeProp = annot.getBorderStyle() == cmp.getBorderStyle() && 
								annot.getCloudIntensity() == cmp.getCloudIntensity() &&
								annot.hasBorder() == cmp.hasBorder() &&
								(annot.getStroke().getDashArray() == null) == (cmp.getStroke().getDashArray() == null) ;
						
						// Dash arrays are then compared element by element. For example, [3,2] and
						// [3,2,1] differ by length, while [3,2] and [3,4] differ at index 1.
						// Nothing is stored for a match, only false for a difference.
						if (strokeProp && null != cmp.getStroke().getDashArray()) {
							float dash[] = annot.getStroke().getDashArray();
							float cmpDash[] = cmp.getStroke().getDashArray();
							if (dash.length == cmpDash.length) {
								for (int i = 0; i < dash.length; ++i) {
									if (dash[i] != cmpDash[i]) {
										strokeProp = false;
										break;
									}
								}
							} else
								strokeProp = false;
						}
						
						if (!strokeProp)
							props.put(AnnotationHost.borderStyleKey, false);
					}
					if (fontColorProp && p.contains(AnnotationHost.textColorKey)) {
						fontColorProp = PdfUtil.isEqual(annot.getTextColor(), cmp.getTextColor());

						if (!fontColorProp)
							props.put(AnnotationHost.textColorKey, false);
						else
							props.put(AnnotationHost.textColorKey, annot.getTextColor());
					}
					if (strokeWidthProp && p.contains(AnnotationHost.lineWidthKey)) {
						// Widgets are compared by border width and others by stroke width. The
						// width is compared as an exact double and stored boxed when it is shared.
						double strokeWidth = annot instanceof FormWidget ? annot.getBorderWidth() : annot.getStrokeWidth();
						double cmpWidth = cmp instanceof FormWidget ? cmp.getBorderWidth() : cmp.getStrokeWidth();
						strokeWidthProp = strokeWidth == cmpWidth;

						if (!strokeWidthProp)
							props.put(AnnotationHost.lineWidthKey, false);
						else
							props.put(AnnotationHost.lineWidthKey, strokeWidth);
					}
					if (fillProp && p.contains(AnnotationHost.internalColorKey)) {
						// Widgets are compared by background and others by interior color. As with
						// the main color, a null shared fill is stored as true.
						color = annot instanceof FormWidget ? ((FormWidget) annot).getBackground() : annot.getInternalColor();
						Color cmpColor = cmp instanceof FormWidget ? ((FormWidget) cmp).getBackground() : cmp.getInternalColor();
						fillProp = PdfUtil.isEqual(color, cmpColor);

						if (!fillProp)
							props.put(AnnotationHost.internalColorKey, false);
						else
							props.put(AnnotationHost.internalColorKey, color == null ? true : color);
					}
					if (opacityProp && p.contains(AnnotationHost.opacityKey)) {
						// Opacity must be exactly equal; a shared value is stored as the
						// reference's opacity.
						opacityProp = annot.getOpacity() == cmp.getOpacity();

						if (!opacityProp)
							props.put(AnnotationHost.opacityKey, false);
						else
							props.put(AnnotationHost.opacityKey, annot.getOpacity());
					}
					if (p.contains(AnnotationHost.fontKey)) {
						// Font family, size, bold, italic, underline and strikethrough are read
						// from both annotations as free text. Each has its own flag, so one
						// difference does not stop the other comparisons.
						FontInfo fi = ((FreeTextAnnotation) annot).getFont();
						FontInfo cmp_fi = ((FreeTextAnnotation) cmp).getFont();
						
						if (fontFamilyProp) {
							// The family flag is also used by the overlay text checks below, so a
							// family mismatch found here also stops the overlay family comparison.
							fontFamilyProp = PdfUtil.isEqual(fi.getFamilyName(), cmp_fi.getFamilyName());
							if (!fontFamilyProp)
								props.put(AnnotationHost.fontKey, false);
						}

						if (fontSizeProp) {
							// getPostScriptName2 is the point size, a float compared by value;
							// FONT_SIZE is stored as false when the sizes differ.
							fontSizeProp = fi.getPostScriptName2() == cmp_fi.getPostScriptName2();
							if (!fontSizeProp)
								props.put(FONT_SIZE, false);
						}

						if (fontBoldProp) {
							boolean fontBoldVal = ((FreeTextAnnotation) annot).getFont().getBold();
							fontBoldProp = fontBoldVal == ((FreeTextAnnotation) cmp).getFont().getBold();

							if (!fontBoldProp)
								props.put(FONT_BOLD, false);
						}

						if (fontItalicProp) {
							boolean fontItalicVal = ((FreeTextAnnotation)annot).getFont().getItalic();
							fontItalicProp = fontItalicVal == ((FreeTextAnnotation) cmp).getFont().getItalic();

							if (!fontItalicProp)
								props.put(FONT_ITALIC, false);
						}
						if (underlProp) {
							boolean _uvl = ((FreeTextAnnotation)annot).isUnderline();
							underlProp = _uvl == ((FreeTextAnnotation)cmp).isUnderline();
							
							if (!underlProp)
								props.put(AnnotationMerger.UNDERLINE, Boolean.FALSE);
						}
						if (strikeProp) {
							boolean _top = ((FreeTextAnnotation)annot).isStrikeThrough();
							strikeProp = _top == ((FreeTextAnnotation)cmp).isStrikeThrough();
							
							if (!strikeProp)
								props.put(AnnotationMerger.STRIKETHROUGH, Boolean.FALSE);
						}
					}
					if (lineStartStyleProp && p.contains(AnnotationHost.lineStartKey)) {
						// Line start style, line end style and alignment are compared with ==.
						// Only a difference is recorded, as false under the matching key.
						lineStartStyleProp = annot.getLineStartStyle() == cmp.getLineStartStyle();

						if (!lineStartStyleProp)
							props.put(AnnotationHost.lineStartKey, false);
					}
					if (lineEndStyleProp && p.contains(AnnotationHost.lineEndKey)) {
						lineEndStyleProp = annot.getLineEndStyle() == cmp.getLineEndStyle();

						if (!lineEndStyleProp)
							props.put(AnnotationHost.lineEndKey, false);
					}
					if (alignProp && p.contains(AnnotationHost.alignHorizontalKey)) {
						alignProp = annot.getAlignHorizontal() == cmp.getAlignHorizontal();
						if (!alignProp)
							props.put(AnnotationHost.alignHorizontalKey, false);
					}
					if (vAlignProp && p.contains(AnnotationHost.alignVerticalKey)) {
						vAlignProp = annot.getAlignVertical() == cmp.getAlignVertical();
						if (!vAlignProp)
							props.put(AnnotationHost.alignVerticalKey, false);
					}
				}

				// Notes, authors, subjects, measurement captions and the type-specific properties
				// are only merged in create mode.
				if (createMode) {

					// Any typewriter in the group turns off show-note for the whole group, not
					// only when the reference is one.
					if (showNoteProp && cmp instanceof FreeTextAnnotation && ((FreeTextAnnotation) cmp).isIntentTypeWriter())
						showNoteProp = false;
					
					if (showNoteProp && !PdfUtil.isEqual(note, MULTIPLE_VALUES)) {
						String cmpNote = getNoteContents(cmp);
						// Two blank notes count as equal, so a group with no notes keeps its note
						// instead of showing MULTIPLE_VALUES.
						note = areEqualOrBothEmpty(note, cmpNote) ? note : MULTIPLE_VALUES;
					}
					
					if (!PdfUtil.isEqual(creator, MULTIPLE_VALUES)) {
						String cmpCreator = cmp.getCreator();
						creator = areEqualOrBothEmpty(creator, cmpCreator) ? creator : MULTIPLE_VALUES;
					}
					
					if (!PdfUtil.isEqual(subject, MULTIPLE_VALUES)) {
						String cmpSubject = cmp.getSubject();
						subject = areEqualOrBothEmpty(subject, cmpSubject) ? subject : MULTIPLE_VALUES;
					}

					if (!PdfUtil.isEqual(measureNote, MULTIPLE_VALUES)) {
						// Only dimension lines and polylines take part in the measurement caption.
						// Any other annotation, the reference included when it lacks that intent,
						// sets the value to null. A later dimension with a non-empty caption then
						// compares non-equal to null and turns it into MULTIPLE_VALUES.
						if ((cmp instanceof LineAnnotation && ((LineAnnotation) cmp).isIntentDimension()) ||
								(cmp instanceof PolyLineAnnotation && ((PolyLineAnnotation) cmp).isIntentDimension())) {
							String cmpMeasureNote;
							if (cmp instanceof LineAnnotation)
								cmpMeasureNote = ((LineAnnotation) cmp).getCaptionText();
							else
								cmpMeasureNote = ((PolyLineAnnotation) cmp).getLabelText();
							
							measureNote = areEqualOrBothEmpty(measureNote, cmpMeasureNote) ? measureNote : MULTIPLE_VALUES;
						} else {
							measureNote = null;
						}
					}
					
					// Caret size is compared only while both annotations are non-grouped carets. A
					// caret of a different kind or another type turns the flag off without storing
					// false, so CARET_SIZE stays absent.
					if (caretProp && cmp instanceof CaretAnnotation && !((CaretAnnotation)cmp).isIRTGroup()) {
						caretProp = ((CaretAnnotation) annot).getWidth() == ((CaretAnnotation) cmp).getWidth();
						if (!caretProp)
							props.put(CARET_SIZE, false);
					} else {
						caretProp = false;
					}
					if (rotationProp && cmp instanceof RubberStampAnnotation) {					
						// Rotations are compared as negated remainders modulo 360, so 370 and 10
						// both give -10 and count as the same.
						rotationProp = ((RubberStampAnnotation) annot).getRotation() % 360 * -1 == ((RubberStampAnnotation) cmp).getRotation() % 360 * -1;
						if (!rotationProp)
							props.put(ROTATION, false);
					} else {
						rotationProp = false;
					}
					if (markupProp && cmp instanceof TextMarkupAnnotation && !((TextMarkupAnnotation)cmp).isIRTGroup()) {
						// Markup annotations match when their subtypes match, for example two
						// highlights. Mixing in another type turns the flag off without storing
						// false.
						markupProp = PdfUtil.objectsMatch((Object) annot.getSubtype(), (Object) cmp.getSubtype());
						if (!markupProp)
							props.put(MARKUP_TYPE, false);
					} else {
						markupProp = false;
					}
					// Initial-open state is compared only among note annotations. Any other type
					// stops the comparison without writing INIT_OPEN.
					if (initOpenProp && cmp instanceof NoteAnnotation) {
						initOpenProp = ((NoteAnnotation) annot).isInitialOpen() == ((NoteAnnotation) cmp).isInitialOpen();
						if (!initOpenProp)
							props.put(INIT_OPEN, false);
					} else {
						initOpenProp = false;
					}
					if (iconName != null) {
						// The icon name survives only while every annotation is a note with the
						// same icon; otherwise it becomes null and nothing is stored.
						iconName = cmp instanceof NoteAnnotation && PdfUtil.isEqual(iconName, ((NoteAnnotation) cmp).getIconName()) ? iconName : null;
					}
					
					// Overlay properties are compared only when both annotations are overlay text.
					// Any other pairing clears all three overlay values, so they are not reported.
					if (cmp instanceof OverlayTextAnnotation && annot instanceof OverlayTextAnnotation) {
						if (redactFillProp) {
							redactFillProp = PdfUtil.isEqual(((OverlayTextAnnotation)annot).getFillColor(), ((OverlayTextAnnotation)cmp).getFillColor());
							if (!redactFillProp)
								props.put(REDACTION_ANNOT_FILL, false);
						}
						if (!PdfUtil.isEqual(overlayText, MULTIPLE_VALUES)) {
							String cmpText = ((OverlayTextAnnotation)cmp).getOverlayText();
							overlayText = areEqualOrBothEmpty(overlayText, cmpText)?overlayText:MULTIPLE_VALUES;
						}
						if (repeatTextVal) {
							boolean repeat = ((OverlayTextAnnotation)annot).isOverlayTextRepeats();
							repeatTextVal = repeat == ((OverlayTextAnnotation)cmp).isOverlayTextRepeats();
							if (!repeatTextVal)
								props.put(REDACTION_REPEAT_TEXT, false);
						}
						// Overlay font family and overlay size reuse the shared font flags and
						// keys, so a group of overlay text annotations reports its font under the
						// same keys as free text.
						if (fontFamilyProp) {
							
							String family = ((OverlayTextAnnotation)annot).getFontResource().getFamilyName();
							fontFamilyProp = PdfUtil.isEqual(family, ((OverlayTextAnnotation)cmp).getFontResource().getFamilyName());
							if (!fontFamilyProp)
								props.put(AnnotationHost.fontKey, false);
						}
						if (fontSizeProp) {
							float size = ((OverlayTextAnnotation)annot).getOverlayFontSize();
							fontSizeProp = size == ((OverlayTextAnnotation)cmp).getOverlayFontSize();
							if (!fontSizeProp)
								props.put(FONT_SIZE, false);
						}	
					}else {
						redactFillProp = false;
						overlayText = null;
						repeatTextVal = false;
						
					}

				}
				
				// Comparison stops only once every flag is off and every text value is either
				// MULTIPLE_VALUES or null for the icon. Any property still in agreement keeps the
				// checks running.
				if (!transProp && !strokeProp && !fontColorProp && !strokeWidthProp && !fillProp && !opacityProp && !fontSizeProp && !fontBoldProp && 
						!fontItalicProp && !fontFamilyProp && !lineStartStyleProp && !lineEndStyleProp && !alignProp && !vAlignProp && !caretProp && !rotationProp && !markupProp && !initOpenProp &&
						!underlProp && !strikeProp && (!showNoteProp || PdfUtil.isEqual(note, MULTIPLE_VALUES)) && iconName == null && !redactFillProp && !repeatTextVal && PdfUtil.isEqual(overlayText, MULTIPLE_VALUES) &&
						PdfUtil.isEqual(creator, MULTIPLE_VALUES) &&
						PdfUtil.isEqual(subject, MULTIPLE_VALUES) &&
						PdfUtil.isEqual(measureNote, MULTIPLE_VALUES))
					compareProps = false;
			}
		}

		// Merged text values are written only after the loop. null means no common value, so that
		// key is left out, while MULTIPLE_VALUES is written as is.
		if (createMode) {
			if (!showNoteProp)
				props.put(SHOW_NOTE, false);
			else
				if (note != null)
					props.put(NOTE, note);
			
			if (creator != null) {
				props.put(AUTHOR, creator);
			}
			
			if (subject != null) {
				props.put(SUBJECT, subject);
			}
			
			if (measureNote != null) {
				props.put(MEASURE_NOTE, measureNote);
			}
			
			if (iconName != null) 
				props.put(ICON_NAME, iconName);
			
			if (overlayText != null) 
				props.put(REDACTION_TEXT, overlayText);
		}
	}

	/**
	 * Gets the style differences between the characters in the selection of a text pane
	 * 
	 * @param p the text pane to iterate through
	 * @return A Vector containing the style properties that differ in the selected area
	 */
	public static Vector<Object> getTextStyleDifferences(EditableTextPane p) {

		// Dot and mark can be in either order, so they are sorted. For example, dot 10 and mark 4
		// give s=4, e=10.
		int start = p.getCaret().getDot();
		int end = p.getCaret().getMark();
		
		int s = start > end ? end : start;
		int e = start > end ? start : end;

		boolean colorChange = true;
		boolean fontSizeChange = true;
		boolean fontBoldChange = true;
		boolean fontItalicChange = true;
		boolean familyChange = true;
		boolean paragraphChange = true;
		boolean underlineChange = true;
		boolean strikeChange = true;

		RichFontDocument doc = (RichFontDocument) p.getDocument();

		// The character at s is the reference. The loop compares positions s+1 up to e-1 with it,
		// so for s=4, e=10 it checks 5 to 9.
		AttributeSet compare = (doc.getCharacterElement(s)).getAttributes();
		AttributeSet test; 

		Vector<Object> b = new Vector<Object>();
		
		// The pane of a typewriter annotation (its TypewriterEditor), told by the annotation's intent.
		if (p.getAnnotation() != null && p.getAnnotation().getAnnotation() instanceof FreeTextAnnotation
				&& ((FreeTextAnnotation) p.getAnnotation().getAnnotation()).isIntentTypeWriter())
			b.add(INCLUDES_TYPEWRITERS);
		
		// Each flag turns off at its first mismatch, so each key is added at most once. The loop
		// stops early once all eight have differed.
		for (int x = s + 1; x < e; ++x) {
			test = (doc.getCharacterElement(x)).getAttributes();
			if (colorChange) {
				colorChange = PdfUtil.isEqual(StyleConstants.getForeground(compare), StyleConstants.getForeground(test));
				if (!colorChange)
					b.add(AnnotationHost.textColorKey);
			}
			if (familyChange) {
				familyChange = PdfUtil.isEqual(StyleConstants.getFontFamily(compare), StyleConstants.getFontFamily(test));
				if (!familyChange)
					b.add(AnnotationHost.fontKey);
			}
			if (fontSizeChange) {
				fontSizeChange = PdfUtil.isEqual(StyleHelper.getFontSize(compare), StyleHelper.getFontSize(test));
				if (!fontSizeChange)
					b.add(FONT_SIZE);
			}
			if (fontBoldChange) {
				fontBoldChange = PdfUtil.isEqual(StyleConstants.isBold(compare), StyleConstants.isBold(test));
				if (!fontBoldChange)
					b.add(FONT_BOLD);
			}
			if (fontItalicChange) {
				fontItalicChange = PdfUtil.isEqual(StyleConstants.isItalic(compare), StyleConstants.isItalic(test));
				if (!fontItalicChange)
					b.add(FONT_ITALIC);
			}
			if (underlineChange) {
				underlineChange = PdfUtil.isEqual(StyleConstants.isUnderline(compare), StyleConstants.isUnderline(test));
				if (!underlineChange)
					b.add(AnnotationMerger.UNDERLINE);
			}			
			if (strikeChange) {
				strikeChange = PdfUtil.isEqual(StyleConstants.isStrikeThrough(compare), StyleConstants.isStrikeThrough(test));
				if (!strikeChange)
					b.add(AnnotationMerger.STRIKETHROUGH);
			}
			if (paragraphChange) {
				// Paragraph alignment is read from character attributes and reported under the
				// horizontal-alignment key.
				paragraphChange = PdfUtil.isEqual(StyleConstants.getAlignment(compare), StyleConstants.getAlignment(test));
				if (!paragraphChange)
					b.add(AnnotationHost.alignHorizontalKey);
			}
			if (!colorChange && !fontSizeChange && !fontBoldChange && !fontItalicChange && !familyChange && !paragraphChange && !underlineChange && !strikeChange)
				break;
		}
		return b;
	}
	
	/**
	 * Gets the style differences between the characters of the markup components in a list.
	 * @param items the MarkupComponents 
	 * @return A Vector containing the style properties that differ between the characters of all items
	 */
	public static Vector<Object> getListStyleDifferences(List<MarkupComponent> items) {
		boolean colorChange = true;
		boolean fontSizeChange = true;
		boolean fontBoldChange = true;
		boolean fontItalicChange = true;
		boolean familyChange = true;
		boolean paragraphChange = true;
		boolean underlineChange = true;
		boolean strikeChange = true;
		
		// items must not be empty, because its first element supplies both the typewriter flag and
		// the reference character.
		boolean isTypewriter = isTypewriter(items.get(0));

		AttributeSet compare; 
		AttributeSet test; 
		Vector<Object> b = new Vector<Object>();
		EditableTextPane tcmp = items.get(0).getTextPane();
		// The reference is the first character of the first item's document. Every character of
		// every item, that first character included, is compared with it.
		compare = ((RichFontDocument)tcmp.getDocument()).getCharacterElement(tcmp.getDocument().getStartPosition().getOffset()).getAttributes();		
		
		for (MarkupComponent item : items) {
			tcmp = item.getTextPane();
			int s = tcmp.getDocument().getStartPosition().getOffset();
			// The end position's offset minus one bounds the scan, so the loop reads offsets from
			// the start up to e-1.
			int e = tcmp.getDocument().getEndPosition().getOffset()-1;
			RichFontDocument doc = (RichFontDocument) tcmp.getDocument();
			// Once any item is a typewriter, the flag stays true for the remaining items.
			isTypewriter = isTypewriter || isTypewriter(item);
			
			if (isTypewriter)
				b.add(INCLUDES_TYPEWRITERS);
			
			for (int x = s; x < e; ++x) {
				test = (doc.getCharacterElement(x)).getAttributes();
				if (colorChange) {
					colorChange = PdfUtil.isEqual(StyleConstants.getForeground(compare), StyleConstants.getForeground(test));
					if (!colorChange)
						b.add(AnnotationHost.textColorKey);
				}
				if (familyChange) {
					familyChange = PdfUtil.isEqual(StyleConstants.getFontFamily(compare), StyleConstants.getFontFamily(test));
					if (!familyChange)
						b.add(AnnotationHost.fontKey);
				}
				if (fontSizeChange) {
					fontSizeChange = PdfUtil.isEqual(StyleHelper.getFontSize(compare), StyleHelper.getFontSize(test));
					if (!fontSizeChange)
						b.add(FONT_SIZE);
				}
				if (fontBoldChange) {
					fontBoldChange = PdfUtil.isEqual(StyleConstants.isBold(compare), StyleConstants.isBold(test));
					if (!fontBoldChange)
						b.add(FONT_BOLD);
				}
				if (fontItalicChange) {
					fontItalicChange = PdfUtil.isEqual(StyleConstants.isItalic(compare), StyleConstants.isItalic(test));
					if (!fontItalicChange)
						b.add(FONT_ITALIC);
				}
				if (underlineChange) {
					underlineChange = PdfUtil.isEqual(StyleConstants.isUnderline(compare), StyleConstants.isUnderline(test));
					if (!underlineChange)
						b.add(AnnotationMerger.UNDERLINE);
				}	
				if (strikeChange) {
					strikeChange = PdfUtil.isEqual(StyleConstants.isStrikeThrough(compare), StyleConstants.isStrikeThrough(test));
					if (!strikeChange)
						b.add(AnnotationMerger.STRIKETHROUGH);
				}
				if (paragraphChange) {
					paragraphChange = PdfUtil.isEqual(StyleConstants.getAlignment(compare), StyleConstants.getAlignment(test));
					if (!paragraphChange)
						b.add(AnnotationHost.alignHorizontalKey);
				}
				// The early return requires a typewriter in the group as well as every style
				// differing; otherwise the scan goes on over all items.
				if (!colorChange && !fontSizeChange && !fontBoldChange && !fontItalicChange && !familyChange && !paragraphChange && !underlineChange && !strikeChange && isTypewriter)
					return b;
			}
		}

		return b;
	}

	
	/**
	 * Checks if the annotation is editable in a particular viewer
	 * 
	 * @param _orig The annotation to check editable status
	 * @param _dv The viewer to check for
	 * @return True if the annotation is editable in the viewer false otherwise
	 */
	public static boolean isEditableIn(BaseAnnotation _orig, PDFViewerBean _dv) {
		
		// A null viewer makes every annotation count as not editable.
		if (_dv == null)
			return false;

		// Signed signature widgets are rejected before the document permission check, so a signed
		// field is never editable.
		if (_orig instanceof SignatureWidget && ((SignatureField2)((SignatureWidget)_orig).getField()).hasBeenSigned())
			return false;
		
		// The document's permissions come next, then the component's own editable flag when it is
		// a CustomPropertiesComponent. Only an annotation that passes all checks is editable.
		if (!PermissionChecks.isAnnotationModifiable(_orig, _dv.getDocument()))
			return false;
			 
		if (_orig.getComponent() instanceof CustomPropertiesComponent && !((CustomPropertiesComponent) _orig.getComponent()).isEditable())
			return false;
		
		return true;
		
	}
	
	/**
	 * A typewriter is a free text annotation with the typewriter intent.
	 */
	private static boolean isTypewriter(MarkupComponent item) {
		// Only markup components that are annotation components can be typewriters; other
		// MarkupComponent types always give false.
		return item instanceof AnnotationComponent && ((AnnotationComponent) item).getAnnotation() instanceof FreeTextAnnotation
				&& ((FreeTextAnnotation) ((AnnotationComponent) item).getAnnotation()).isIntentTypeWriter();
	}

	private static boolean areEqualOrBothEmpty(String str1, String str2) {
		// True when PdfUtil.isEmpty says both strings are empty, or when PdfUtil.isEqual says they
		// are equal.
		if ((PdfUtil.isEmpty((Object) str1) && PdfUtil.isEmpty((Object) str2)) || PdfUtil.isEqual(str1, str2))
			return true;
		return false;
	}
	
	private static BaseAnnotation getAnnotationAt(Vector<AnnotationComponent> annotComps, int idx) {
		// Unwraps the component at idx to its annotation; an index out of range throws as in
		// Vector.get.
		return annotComps.get(idx).getAnnotation();
	}

	public static String getNoteContents(BaseAnnotation annot) {
		// For a dimension line or polyline, text holding a line break with something after the
		// last break is cut to that tail. For example, "12 mm\nCheck" gives "Check", while "12
		// mm\n" is returned whole.
		String contents = annot.getContents();
		
		if (contents != null && contents.indexOf('\n') != -1 && contents.length() > contents.lastIndexOf('\n') + 1 &&
				((annot instanceof LineAnnotation && ((LineAnnotation) annot).isIntentDimension()) ||
				(annot instanceof PolyLineAnnotation && ((PolyLineAnnotation) annot).isIntentDimension())))
			// for dimension annotations only the text after the last line break is the note
			contents = contents.substring(contents.lastIndexOf('\n') + 1);
		
		return contents;
	}


	
	/**
	 * Draws a gray bold *
	 *
	 * @param g the Graphics used to draw
	 */
	public static void drawAsterisk(Graphics g) {
		// Only the color and font are saved and restored around the drawing.
		Color restore = g.getColor();
		Font restoreFont = g.getFont();
		if (g instanceof Graphics2D) {
			((Graphics2D)g).setStroke(new BasicStroke(3f));
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		
		// The derived font is bold, with its size passed through JavaVersion.adjustFontSize using
		// the current size and 15.
		g.setFont(g.getFont().deriveFont(Font.BOLD, JavaVersion.adjustFontSize(g.getFont().getSize(), 15)));
		g.setColor(Color.GRAY);
		// The baseline is set to the font size, so the glyph is drawn downward from the top of the
		// area.
		g.drawString("*", 0, g.getFont().getSize());
		
		g.setColor(restore);
		g.setFont(restoreFont);
	}

	
}
