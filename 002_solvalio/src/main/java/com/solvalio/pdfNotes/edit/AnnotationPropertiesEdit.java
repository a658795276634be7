/*
 * Implements an undoable change to one annotation's properties, with the new values held in a map
 * of key constants to values. applyProperties swaps each mapped value with the annotation's
 * current one, so the same map holds the new values before the first apply and the old ones after
 * it, and every undo or redo is the same swap repeated. redoEdit and undoEdit both swap, then
 * revalidate the annotation and the caret it replies to, and then trade the modified date with
 * savedDate. When notifyViewer is set, each swap also tells the annotation's component and the
 * viewer that the annotation changed.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.util.DebugLog;
import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.actions.AnnotationSelectionManager;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.AbstractAnnotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.BorderAnnotation;
import com.solvalio.pdf.annotations.appearance.ButtonAnnotation;
import com.solvalio.pdf.annotations.appearance.CaretAnnotation;
import com.solvalio.pdf.annotations.appearance.CheckBoxAnnotation;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.InkAnnotation;
import com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation;
import com.solvalio.pdf.annotations.appearance.NoteAnnotation;
import com.solvalio.pdf.annotations.appearance.OverlayTextAnnotation;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdfNotes.dialogs.PencilAnnotationView;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Undoable edit that swaps the annotation's property values with the values stored in the property map.
 */
public class AnnotationPropertiesEdit extends BaseEdit
{

	/**
	 * Keys of the properties map; only keys present in the map are read, and a key whose branch
	 * does not match the annotation's type is left untouched. Values must match the casts in
	 * applyProperties, for example Color for the color keys and List or Vector for the action
	 * keys.
	 */
	public static final String KEY_WIDTH = "Width"; //$NON-NLS-1$
	public static final String KEY_OUTER_COLOR = "OuterColor"; //$NON-NLS-1$
	public static final String KEY_INNER_COLOR = "InnerColor"; //$NON-NLS-1$
	public static final String KEY_ROUNDED_CORNERS = "RoundedCorners"; //$NON-NLS-1$
	public static final String KEY_BE_INTENSITY = "BEIntensity"; //$NON-NLS-1$
	public static final String KEY_STROKE = "Stroke"; //$NON-NLS-1$
	public static final String KEY_CONTENTS = "Contens"; //$NON-NLS-1$
	public static final String KEY_ICON_NAME = "IconName"; //$NON-NLS-1$
	public static final String KEY_INITIAL_OPEN = "InitialOpen"; //$NON-NLS-1$
	public static final String KEY_CREATOR = "Creator"; //$NON-NLS-1$
	public static final String KEY_SUBJECT = "Subject"; //$NON-NLS-1$
	public static final String KEY_TRANSPARENCY = "Transparency"; //$NON-NLS-1$
	public static final String KEY_LINE_START = "LineStart"; //$NON-NLS-1$
	public static final String KEY_LINE_END = "LineEnd"; //$NON-NLS-1$
	public static final String KEY_SUBTYPE = "Subtype"; //$NON-NLS-1$
	public static final String KEY_ACTIONS = "Actions"; //$NON-NLS-1$
	public static final String KEY_MOUSE_DOWN_ACTIONS = "MouseDownActions"; //$NON-NLS-1$
	public static final String KEY_MOUSE_ENTER_ACTIONS = "MouseEnterActions"; //$NON-NLS-1$
	public static final String KEY_MOUSE_EXIT_ACTIONS = "MouseExitActions"; //$NON-NLS-1$
	public static final String KEY_BLUR_ACTIONS = "BlurActions"; //$NON-NLS-1$
	public static final String KEY_FOCUS_ACTIONS = "FocusActions"; //$NON-NLS-1$
	public static final String KEY_ROTATION = "Rotation"; //$NON-NLS-1$
	public static final String KEY_OVERLAY_TEXT = "OverlayText"; //$NON-NLS-1$
	public static final String KEY_OVERLAY_FONT = "OverlayFont"; //$NON-NLS-1$
	public static final String KEY_OVERLAY_SIZE = "OverlaySize"; //$NON-NLS-1$
	public static final String KEY_OVERLAY_REPEAT = "OverlayRepeat"; //$NON-NLS-1$
	public static final String KEY_FILL_COLOR = "FillColor"; //$NON-NLS-1$
	public static final String KEY_WIDGET_ORIENTATION = "WidgetOrientation"; //$NON-NLS-1$
	public static final String KEY_BORDER_STYLE = "BorderStyle"; //$NON-NLS-1$
	public static final String KEY_PRINTABLE = "Printable"; //$NON-NLS-1$
	public static final String KEY_HIDDEN = "Hidden"; //$NON-NLS-1$
	public static final String KEY_NO_VIEW = "NoView"; //$NON-NLS-1$
	public static final String KEY_CAPTION = "Caption"; //$NON-NLS-1$

	/**
	 * Keys for form widget and button settings; each is applied only when the annotation is a
	 * FormWidget, ButtonAnnotation or CheckBoxAnnotation, as each branch checks.
	 */
	public static final String KEY_EXPORT_VALUE = "ExportValue"; //$NON-NLS-1$
	public static final String KEY_BUTTON_LAYOUT = "ButtonLayout"; //$NON-NLS-1$
	public static final String KEY_HIGHLIGHT = "Highlight"; //$NON-NLS-1$
	public static final String KEY_ALTERNATE_CAPTION = "AlternateCaption"; //$NON-NLS-1$
	public static final String KEY_ROLLOVER_CAPTION = "RolloverCaption"; //$NON-NLS-1$
	public static final String KEY_IMAGE = "Image"; //$NON-NLS-1$
	public static final String KEY_ALTERNATE_IMAGE = "AlternateImage"; //$NON-NLS-1$
	public static final String KEY_ROLLOVER_IMAGE = "RolloverImage"; //$NON-NLS-1$
	public static final String KEY_LOCKED = "Locked"; //$NON-NLS-1$
	public static final String KEY_BORDER_SHAPE = "BorderShape"; //$NON-NLS-1$
	public static final String KEY_LAYER_VISIBILITY = "LayerVisibility"; //$NON-NLS-1$
	public static final String KEY_FONT = "Font"; //$NON-NLS-1$
	public static final String KEY_FONT_FAMILY = "FontFamily"; //$NON-NLS-1$
	public static final String KEY_FONT_SIZE = "FontSize"; //$NON-NLS-1$
	public static final String KEY_FONT_BOLD = "FontBold"; //$NON-NLS-1$
	public static final String KEY_FONT_ITALIC = "FontItalic"; //$NON-NLS-1$
	/**
	 * These keys are read only inside the FreeTextAnnotation block, except KEY_TEXT_COLOR and the
	 * alignment keys, which apply to any annotation.
	 */
	public static final String KEY_UNDERLINE = "Underline";
	public static final String KEY_STRIKETHROUGH = "Strikethrough";
	public static final String KEY_TEXT_COLOR = "TextColor";
	public static final String KEY_ALIGN_HORIZ = "AlignHoriz";
	public static final String KEY_ALIGN_VERT = "AlignVert";
	
	/**
	 * The annotation whose properties are swapped; it is also the source of the component,
	 * dictionary and reply-to annotation used during the swap.
	 */
	protected BaseAnnotation annotation = null;
	/**
	 * Viewer used to read rotation, the document and the annotation manager, and to receive change
	 * events.
	 */
	protected PDFViewerBean viewer = null;
	/**
	 * Page index used to look up the page rotation for overlay text and passed in the change
	 * event.
	 */
	protected int pageIndex = 0;
	/**
	 * When true, each swap calls annotUpdated on a selectable component and sends a document
	 * event.
	 */
	protected boolean notifyViewer = false;
	/**
	 * Mutated in place on every swap, so it must be a writable map that no other code changes
	 * between undo and redo.
	 */
	protected Map<String, Object> properties = null;
	/**
	 * Modified date traded with the annotation's date on each undo or redo; it starts null.
	 */
	protected Date savedDate = null;
	/**
	 * Set by many of the branches that change appearance-related values; applyProperties never
	 * clears it.
	 */
	protected boolean modified = false;

	/**
	 * Keeps references only; the map is not copied, so the caller hands ownership of props to this
	 * edit.
	 */
	public AnnotationPropertiesEdit (BaseAnnotation annot, PDFViewerBean viewer, int pageIndex, boolean notifyViewer, Map<String, Object> props) {
		super();

		this.annotation = annot;
		this.viewer = viewer;
		this.pageIndex = pageIndex;
		this.notifyViewer = notifyViewer;
		this.properties = props;
	}

	/**
	 * Traces with savedDate null: a first redo leaves the date applyProperties produced and stores
	 * the prior date, so a later undo can restore it.
	 */
	@Override
	public void redoEdit() {
		// Save the date.
		Date oldDate = annotation.getModifiedDate();

		// Apply the properties.
		applyProperties();
		// Revalidation runs after all values are swapped so the layout uses the final state.
		revalidateAnnotation();

		// Restore the saved date.
		if(savedDate!= null)
			annotation.setModifiedDate(savedDate);

		// Save the date for undoing the redo.
		savedDate = oldDate;
	}

	/**
	 * Unlike redoEdit, the saved date is set even when it is null.
	 */
	@Override
	public void undoEdit() {
		// Save the date.
		Date redoDate = annotation.getModifiedDate();
		// Apply the properties.
		applyProperties();
		// Revalidation must come before the date is reset, in case revalidation changes the
		// annotation's modified date.
		revalidateAnnotation();

		// Restore the saved date.
		annotation.setModifiedDate(savedDate);

		// Save it for redoing the undo.
		savedDate = redoDate;
	}

	/**
	 * The name is built from the ChangeAnnotation pattern; resizable annotations use the
	 * ReplaceText message as the argument, and others use the annotation's default subject.
	 */
	@Override
	public String getEditName() {
		// The same isResizable test marks annotations whose caret reply-to annotation is kept in
		// step in applyProperties.
		if (annotation.isResizable())
			return MessageFormat.format(Resources.messages.getString("ChangeAnnotation"), Resources.messages.getString("ReplaceText")); //$NON-NLS-1$ //$NON-NLS-2$

		// MessageFormat substitutes the argument into placeholder {0} of the pattern.
		return MessageFormat.format(Resources.messages.getString("ChangeAnnotation"), annotation.getDefaultSubject()); //$NON-NLS-1$
	}

	// Each property in the map is applied to the annotation and replaced by the annotation's previous value,
	// so applying the properties again reverts the change.
	protected void applyProperties() {
		// Set the locked property
		if (properties.containsKey(KEY_LOCKED)) {
			// Map.put returns the value to apply and stores the current state in one step; false
			// is the default passed to PdfUtil.asBoolean.
			annotation.setLocked(PdfUtil.asBoolean(properties.put(KEY_LOCKED, new Boolean(annotation.isLocked())), false));
		}

		// Set the stroke for measure lines.
		if ( properties.containsKey(KEY_STROKE) && annotation instanceof MeasuredLineAnnotation) {
			((MeasuredLineAnnotation) annotation).setStroke((BasicStroke) properties.put(KEY_STROKE, ((MeasuredLineAnnotation) annotation).getStroke()));
			// Only measured lines use this key; for other types the stroke entry stays in the map
			// as it was.
			modified = true;
		}

		// Set the width
		if ( properties.containsKey(KEY_WIDTH)) {
			// The width type depends on the annotation: an Integer for carets, a Double border
			// width for free text, border and widget annotations, and a Float stroke width for
			// measured lines. The old value is stored in the same boxed type.
			if ( annotation instanceof CaretAnnotation) {
				((CaretAnnotation) annotation).setWidth(PdfUtil.asInt(properties.put(KEY_WIDTH, new Integer(((CaretAnnotation) annotation).getWidth()))));
			}
			else if ( annotation instanceof FreeTextAnnotation ||
					annotation instanceof BorderAnnotation ||
					annotation instanceof FormWidget ) {
				// Free text, border and widget annotations keep the width as a border width rather
				// than as a stroke.
				annotation.setBorderWidth(PdfUtil.asDouble(properties.put(KEY_WIDTH, new Double(annotation.getBorderWidth()))));
			}
			else if ( annotation instanceof MeasuredLineAnnotation) {
				// BasicStroke is immutable, so a new stroke is built that copies cap, join, miter
				// limit and dash settings and changes only the width.
				BasicStroke oldStroke = ((MeasuredLineAnnotation) annotation).getStroke();
				// Example: a stroke of width 2 with the map holding 5 gives a width 5 stroke, and
				// the map then holds Float 2.0 for the undo.
				BasicStroke sw = new BasicStroke(PdfUtil.asFloat(properties.put(KEY_WIDTH, new Float(oldStroke.getLineWidth()))),
						oldStroke.getEndCap(), oldStroke.getLineJoin(),
						oldStroke.getMiterLimit(), oldStroke.getDashArray(),
						oldStroke.getDashPhase());

				((MeasuredLineAnnotation) annotation).setStroke(sw);

				// A pencil view caches the drawing bounds, so the rectangle and the component's
				// bounds are recomputed and the view is reset to match the new width.
				if (annotation instanceof InkAnnotation) {
					// This is needed only when the annotation's component is a
					// PencilAnnotationView.
					JComponent ctl = annotation.getComponent();
					if (ctl instanceof PencilAnnotationView) {
						((InkAnnotation) annotation).revalidateRectangle();
						// revalidate runs after revalidateRectangle so it uses the updated
						// rectangle.
						annotation.revalidate();
						((PencilAnnotationView) ctl).updateBounds();
						((PencilAnnotationView) ctl).reset();
					}
				}
			}
			// This is set even when the annotation matched none of the width branches and the
			// value was left in the map.
			modified = true;
		}

		// Set the color
		if ( properties.containsKey(KEY_OUTER_COLOR)) {
			// For free text and form widgets the outer color is the border color; the inner color
			// key uses the main color instead.
			if ( annotation instanceof FreeTextAnnotation ||
					annotation instanceof FormWidget ) {
				annotation.setBorderColor((Color) properties.put(KEY_OUTER_COLOR, annotation.getBorderColor()));
			}
			else {
				// The color is read into d so the same value goes to both the annotation and its
				// caret reply-to annotation.
				Color d = (Color) properties.put(KEY_OUTER_COLOR, annotation.getColor());
				annotation.setColor(d);
				// Also set the color of the caret annotation this one replies to.
				if (annotation.isResizable() && annotation.getIRTAnnotation() instanceof CaretAnnotation) {
					// The caret's old color is not saved; undo sets it again from the annotation's
					// restored color, so the two match only if they matched before the edit.
					annotation.getIRTAnnotation().setColor(d);
				}
			}
			modified = true;
		}
		// Set the inner color
		if ( properties.containsKey(KEY_INNER_COLOR)) {
			// This is the inner color for FreeTextAnnotation
			if ( annotation instanceof FreeTextAnnotation )
				annotation.setColor((Color) properties.put(KEY_INNER_COLOR, annotation.getColor()));
			else if ( annotation instanceof MeasuredLineAnnotation )
				annotation.setInternalColor((Color) properties.put(KEY_INNER_COLOR, annotation.getInternalColor()));
			else if (annotation instanceof FormWidget)
				((FormWidget) annotation).setBackground((Color) properties.put(KEY_INNER_COLOR, ((FormWidget) annotation).getBackground()));
			// This is set even when no branch above matched the annotation's type.
			modified = true;
		}

		// This block runs on every swap of an overlay text annotation, even when none of its keys
		// are present, because the rotation is always recomputed.
		if (annotation instanceof OverlayTextAnnotation) {
			// Each overlay key is swapped on its own, so a map may carry any subset of them.
			if (properties.containsKey(KEY_OVERLAY_TEXT)) {
				((OverlayTextAnnotation) annotation).setOverlayText((String) properties.put(KEY_OVERLAY_TEXT, ((OverlayTextAnnotation) annotation).getOverlayText()));
			}

			// A null font in the map is passed on to setFontResource as null.
			if (properties.containsKey(KEY_OVERLAY_FONT)) {
				((OverlayTextAnnotation) annotation).setFontResource((FontBase) properties.put(KEY_OVERLAY_FONT, ((OverlayTextAnnotation) annotation).getFontResource()));
			}

			// The value must be a Float, since it is cast directly and not through Number.
			if (properties.containsKey(KEY_OVERLAY_SIZE)) {
				((OverlayTextAnnotation) annotation).setFontSize(((Float) properties.put(KEY_OVERLAY_SIZE, new Float(((OverlayTextAnnotation) annotation).getFontSize()))).floatValue());
			}

			// The value must be a Boolean, and a Float for the size above, because the current
			// value is stored back in those boxed types.
			if (properties.containsKey(KEY_OVERLAY_REPEAT)) {
				((OverlayTextAnnotation) annotation).setOverlayTextRepeats((Boolean) properties.put(KEY_OVERLAY_REPEAT, new Boolean(((OverlayTextAnnotation) annotation).isOverlayTextRepeats())));
			}

			// Update the overlay text rotation from the page and viewer rotation and invalidate the appearance.
			int viewerRotation = viewer.getRotation();
			// Rotations are added without wrapping; page 270 and viewer 180 give 450.
			int pageRotation = ((PdfPage) viewer.getDocument().getIPage(pageIndex)).getPageRotation();
			((OverlayTextAnnotation) annotation).setRotation(pageRotation + viewerRotation);
			// Rotation and text changes affect the drawn appearance, so the cached appearance is
			// invalidated to force a redraw.
			annotation.invalidateAppearance();
		}

		// Fill color is only applied to overlay text; for other annotations the entry is ignored.
		if (properties.containsKey(KEY_FILL_COLOR)) {
			if (annotation instanceof OverlayTextAnnotation) {
				((OverlayTextAnnotation) annotation).setFillColor((Color) properties.put(KEY_FILL_COLOR, ((OverlayTextAnnotation) annotation).getFillColor()));
			}
		}

		// Set rounded corners
		if ( properties.containsKey(KEY_ROUNDED_CORNERS)) {
			// hasBorder() tells whether the corners are rounded, so that is the old value stored
			// for undo. A missing value defaults to true.
			annotation.setRoundedBorder(PdfUtil.asBoolean(properties.put(KEY_ROUNDED_CORNERS, new Boolean(annotation.hasBorder())), true));
			// Rounded corners change the border shape, so the annotation counts as modified.
			modified = true;
		}

		// Set the border effect intensity
		if ( properties.containsKey(KEY_BE_INTENSITY)) {
			// The intensity is an Integer in the map, and the old value is stored back as an
			// Integer.
			annotation.setCloudIntensity(PdfUtil.asInt(properties.put(KEY_BE_INTENSITY, new Integer(annotation.getCloudIntensity()))));
			modified = true;
		}

		if (properties.containsKey(KEY_BORDER_STYLE)) {
			// The old style is stored as a Character; on the next apply asString turns it into a
			// one-character string and charAt(0) recovers it. An empty string value would throw
			// StringIndexOutOfBoundsException.
			annotation.setBorderStyle(PdfUtil.asString(properties.put(KEY_BORDER_STYLE, new Character(annotation.getBorderStyle()))).charAt(0));
			modified = true;
		}

		// Widget orientation uses FormWidget.setRotation; the rubber stamp rotation key further
		// down is separate.
		if ( properties.containsKey(KEY_WIDGET_ORIENTATION) && annotation instanceof FormWidget) {
			((FormWidget) annotation).setRotation(PdfUtil.asInt(properties.put(KEY_WIDGET_ORIENTATION, new Integer(((FormWidget) annotation).getRotation()))));
			modified = true;
		}

		// Set the contents
		if ( properties.containsKey(KEY_CONTENTS) && annotation instanceof AbstractAnnotation) {
			((AbstractAnnotation) annotation).setContents(PdfUtil.asString(properties.put(KEY_CONTENTS, annotation.getContents())));
		}

		// Set the icon name
		if ( properties.containsKey(KEY_ICON_NAME)) {
			// Only file attachment and note annotations take an icon name; the key is ignored for
			// other types.
			if ( annotation instanceof FileAttachmentAnnotation) {
				((FileAttachmentAnnotation) annotation).setIconName(PdfUtil.asString(properties.put(KEY_ICON_NAME, ((FileAttachmentAnnotation) annotation).getIconName())));
			}
			else if ( annotation instanceof NoteAnnotation ) {
				((NoteAnnotation) annotation).setIconName(PdfUtil.asString(properties.put(KEY_ICON_NAME, ((NoteAnnotation) annotation).getIconName())));
			}
		}

		// Set the Note Annot initial open status
		if ( properties.containsKey(KEY_INITIAL_OPEN) && annotation instanceof NoteAnnotation) {
			((NoteAnnotation) annotation).setInitialOpen(PdfUtil.asBoolean(properties.put(KEY_INITIAL_OPEN, new Boolean(((NoteAnnotation) annotation).isInitialOpen())), false));
		}

		// Set the printable state
		if ( properties.containsKey(KEY_PRINTABLE)) {
			// true is the default passed to asBoolean here, unlike the hidden and no-view flags
			// below, which pass false.
			annotation.setPrintable(PdfUtil.asBoolean(properties.put(KEY_PRINTABLE, new Boolean(annotation.isPrintable())), true));
		}

		// Set the hidden state
		if ( properties.containsKey(KEY_HIDDEN)) {
			// The hidden and no-view blocks below share one hidden-components list on the
			// selection manager.
			annotation.setHidden(PdfUtil.asBoolean(properties.put(KEY_HIDDEN, new Boolean(annotation.isHidden())), false));
			// When the viewer shows hidden annotations, the component is made visible whatever the
			// new flag is.
			if (ViewerSettings.showsHiddenAnnotations(viewer)) {
				// This assumes the annotation has a component; getComponent is not null-checked
				// here.
				annotation.getComponent().setVisible(true);
			}
			
			// The contains checks keep the list free of duplicates: the component is added only
			// when hidden and absent, and removed only when visible and present.
			if ((viewer.getAnnotationManager() instanceof AnnotationSelectionManager)) {
				// If a map has both KEY_HIDDEN and KEY_NO_VIEW, the no-view block runs second and
				// can remove the component this block just added.
				if (annotation.isHidden() && !((AnnotationSelectionManager)viewer.getAnnotationManager()).getHiddenComponents().contains(annotation.getComponent())) {

					((AnnotationSelectionManager)viewer.getAnnotationManager()).getHiddenComponents().add(annotation.getComponent());
				}
				else if (!annotation.isHidden() && ((AnnotationSelectionManager)viewer.getAnnotationManager()).getHiddenComponents().contains(annotation.getComponent())) {
					((AnnotationSelectionManager)viewer.getAnnotationManager()).getHiddenComponents().remove(annotation.getComponent());
				}
			}
			
		}

		// Set the no-view state
		if ( properties.containsKey(KEY_NO_VIEW)) {
			// Same handling as the hidden flag, working on the same hidden-components list.
			annotation.setNoView(PdfUtil.asBoolean(properties.put(KEY_NO_VIEW, new Boolean(annotation.isNoView())), false));
			// The component is made visible here only when the viewer shows hidden annotations;
			// otherwise its visibility is left as it was.
			if (ViewerSettings.showsHiddenAnnotations(viewer)) {
				annotation.getComponent().setVisible(true);
			}
			
			if ((viewer.getAnnotationManager() instanceof AnnotationSelectionManager)) {
				// Membership follows isNoView alone, so the no-view flag, when its key is present,
				// decides the final list state.
				if (annotation.isNoView() && !((AnnotationSelectionManager)viewer.getAnnotationManager()).getHiddenComponents().contains(annotation.getComponent())) {
					((AnnotationSelectionManager)viewer.getAnnotationManager()).getHiddenComponents().add(annotation.getComponent());
				}
				else if (!annotation.isNoView() && ((AnnotationSelectionManager)viewer.getAnnotationManager()).getHiddenComponents().contains(annotation.getComponent())) {
					((AnnotationSelectionManager)viewer.getAnnotationManager()).getHiddenComponents().remove(annotation.getComponent());
				}
			}
			
		}

		// Set the creator
		if ( properties.containsKey(KEY_CREATOR)) {
			// The value is kept in c so the caret reply-to annotation gets the same creator.
			String c = PdfUtil.asString(properties.put(KEY_CREATOR, annotation.getCreator()));
			annotation.setCreator(c);
			// Also set the creator of the caret annotation this one replies to.
			if (annotation.isResizable() && annotation.getIRTAnnotation() instanceof CaretAnnotation) {
				// Only the value is propagated; the caret's own old creator is not stored.
				annotation.getIRTAnnotation().setCreator(c);
			}
		}

		// Set the subject
		if ( properties.containsKey(KEY_SUBJECT)) {
			// The subject is handled the same way as the creator.
			String s = PdfUtil.asString(properties.put(KEY_SUBJECT, annotation.getSubject()));
			annotation.setSubject(s);
			// Also set the subject of the caret annotation this one replies to.
			if (annotation.isResizable() && annotation.getIRTAnnotation() instanceof CaretAnnotation) {
				// The caret's subject is propagated but not stored, so undo resets it from the
				// annotation's restored value.
				annotation.getIRTAnnotation().setSubject(s);
			}
		}

		// Set the opacity 
		if ( properties.containsKey(KEY_TRANSPARENCY)) {
			// The value is kept in a local so the annotation and its caret get the same opacity.
			float oppacity = PdfUtil.asFloat(properties.put(KEY_TRANSPARENCY, new Float(annotation.getOpacity())));
			annotation.setOpacity(oppacity);
			// Also set the opacity of the caret annotation this one replies to.
			if (annotation.isResizable() && annotation.getIRTAnnotation() instanceof CaretAnnotation) {
				// As with color, the caret stays in step only through this propagation.
				annotation.getIRTAnnotation().setOpacity(oppacity);
			}
		}

		// Set the FormWidget's font
		if ( properties.containsKey(KEY_FONT)) {
			// The font key applies only to form widgets; free text uses the separate family, size
			// and style keys.
			if (annotation instanceof FormWidget) {
				((FormWidget) annotation).applyAppearanceFont((FontBase) properties.put(KEY_FONT,
						((FormWidget) annotation).getAppearanceFont()));
				// modified is set only inside the FormWidget branch, so a font key on another
				// annotation type leaves it unchanged.
				modified = true;
			}
		}
		
		// Free text old values are read from its current font, so the stored values reflect the
		// font that is actually set.
		if ( annotation instanceof FreeTextAnnotation ) {
			// The family must be a String.
			if ( properties.containsKey(KEY_FONT_FAMILY) ) {
				((FreeTextAnnotation) annotation).setFontFamily((String) properties.put(KEY_FONT_FAMILY, ((FreeTextAnnotation)annotation).getFont().getFamily()));
				// Each free text key is swapped and marks the edit modified on its own.
				modified = true;
			}
			// The size is read as a Number so any numeric box works; the old size is stored in
			// whatever box getSize returns.
			if ( properties.containsKey(KEY_FONT_SIZE) ) {
				((FreeTextAnnotation) annotation).setFontSize(((Number) properties.put(KEY_FONT_SIZE, ((FreeTextAnnotation)annotation).getFont().getSize())).floatValue());
				modified = true;
			}
			// Bold and italic must be Boolean values; a null value would throw when unboxed.
			if ( properties.containsKey(KEY_FONT_BOLD) ) {
				((FreeTextAnnotation) annotation).setBold(((Boolean) properties.put(KEY_FONT_BOLD, ((FreeTextAnnotation) annotation).getFont().isBold())).booleanValue());
				modified = true;
			}
			// The italic flag is read from the current font, like bold.
			if ( properties.containsKey(KEY_FONT_ITALIC) ) {
				((FreeTextAnnotation) annotation).setItalic(((Boolean) properties.put(KEY_FONT_ITALIC, ((FreeTextAnnotation) annotation).getFont().isItalic())).booleanValue());
				modified = true;
			}
			// Underline and strikethrough are read from the annotation itself rather than from its
			// font.
			if ( properties.containsKey(KEY_UNDERLINE)) {
				((FreeTextAnnotation) annotation).setUnderline(((Boolean) properties.put(KEY_UNDERLINE, ((FreeTextAnnotation) annotation).isUnderline())).booleanValue());
				modified = true;
			}
			// The strikethrough value is cast to Boolean and passed on without booleanValue.
			if ( properties.containsKey(KEY_STRIKETHROUGH)) {
				((FreeTextAnnotation) annotation).setStrikeThrough((Boolean) properties.put(KEY_STRIKETHROUGH, ((FreeTextAnnotation) annotation).isStrikeThrough()));
				modified = true;
			}
		}
		
		// Set the annotation text color
		if ( properties.containsKey(KEY_TEXT_COLOR)) {
			// The text color is applied to any annotation type, not only free text.
			annotation.setTextColor((Color) properties.put(KEY_TEXT_COLOR, annotation.getTextColor()));
			modified = true;
		}
		
		// Set the horizontal alignment
		if ( properties.containsKey(KEY_ALIGN_HORIZ)) {
			// The alignment values are ints; their meaning depends on setAlignHorizontal and
			// setAlignVertical.
			annotation.setAlignHorizontal(PdfUtil.asInt(properties.put(KEY_ALIGN_HORIZ, new Integer(annotation.getAlignHorizontal()))));
			modified = true;
		}

		// Set the vertical alignment
		if ( properties.containsKey(KEY_ALIGN_VERT)) {
			// Vertical alignment is handled the same way as horizontal.
			annotation.setAlignVertical(PdfUtil.asInt(properties.put(KEY_ALIGN_VERT, new Integer(annotation.getAlignVertical()))));
			modified = true;

		}
		
		//Set Line Start/End Style
		if( properties.containsKey(KEY_LINE_START)) {
			// Line end styles are stored as Integers and read back through asInt.
			annotation.setLineStartStyle(PdfUtil.asInt(properties.put(KEY_LINE_START, new Integer(annotation.getLineStartStyle()))));
		}

		// The end style is swapped on its own, so a map may hold either end.
		if( properties.containsKey(KEY_LINE_END)) {
			annotation.setLineEndStyle(PdfUtil.asInt(properties.put(KEY_LINE_END, new Integer(annotation.getLineEndStyle()))));
		}

		// Set the subtype
		if ( properties.containsKey(KEY_SUBTYPE)) {
			// The subtype is swapped as a string and applied to any annotation type.
			annotation.setSubtype(PdfUtil.asString(properties.put(KEY_SUBTYPE, annotation.getSubtype())));
		}

		// Set the annotation actions
		if ( properties.containsKey(KEY_ACTIONS)) {
			// The whole action list is replaced; the old list object is stored for undo.
			annotation.setActions((List) properties.put(KEY_ACTIONS, annotation.getActions()));
		}
		// For trigger keys, a null value means the trigger has no actions. When the value is null,
		// the trigger entry is removed and whatever was removed is stored. When it is not null,
		// the vector is put in and the old one is stored. If that old value is null, the next swap
		// takes the removal path, so the swap keeps reverting.
		if (properties.containsKey(KEY_MOUSE_DOWN_ACTIONS)) {
			if (properties.get(KEY_MOUSE_DOWN_ACTIONS) == null) {
				// Example: a map holding null for a trigger that had vector V removes V and stores
				// it, and undo then takes the other branch and puts V back.
				properties.put(KEY_MOUSE_DOWN_ACTIONS, annotation.getTriggerActions().remove(TriggerActions.MOUSE_DOWN));
			} else {
				// The getter runs before put, so the map receives the previous vector and not the
				// new one.
				annotation.getTriggerActions().put(TriggerActions.MOUSE_DOWN,
						(Vector) properties.put(KEY_MOUSE_DOWN_ACTIONS, annotation.getTriggerActions().getMouseDownActions()));
			}
		}
		// Mouse-enter actions use the same null and non-null swap as mouse-down.
		if (properties.containsKey(KEY_MOUSE_ENTER_ACTIONS)) {
			if (properties.get(KEY_MOUSE_ENTER_ACTIONS) == null) {
				properties.put(KEY_MOUSE_ENTER_ACTIONS, annotation.getTriggerActions().remove(TriggerActions.MOUSE_ENTERED));
			} else {
				annotation.getTriggerActions().put(TriggerActions.MOUSE_ENTERED,
						(Vector) properties.put(KEY_MOUSE_ENTER_ACTIONS, annotation.getTriggerActions().getMouseEnteredActions()));
			}
		}
		// Mouse-exit actions use the same swap.
		if (properties.containsKey(KEY_MOUSE_EXIT_ACTIONS)) {
			if (properties.get(KEY_MOUSE_EXIT_ACTIONS) == null) {
				properties.put(KEY_MOUSE_EXIT_ACTIONS, annotation.getTriggerActions().remove(TriggerActions.MOUSE_EXITED));
			} else {
				annotation.getTriggerActions().put(TriggerActions.MOUSE_EXITED,
						(Vector) properties.put(KEY_MOUSE_EXIT_ACTIONS, annotation.getTriggerActions().getMouseExitedActions()));
			}
		}
		// Blur actions use the same swap.
		if (properties.containsKey(KEY_BLUR_ACTIONS)) {
			if (properties.get(KEY_BLUR_ACTIONS) == null) {
				properties.put(KEY_BLUR_ACTIONS, annotation.getTriggerActions().remove(TriggerActions.BLUR));
			} else {
				annotation.getTriggerActions().put(TriggerActions.BLUR,
						(Vector) properties.put(KEY_BLUR_ACTIONS, annotation.getTriggerActions().getBlurActions()));
			}
		}
		// Focus actions use the same swap.
		if (properties.containsKey(KEY_FOCUS_ACTIONS)) {
			if (properties.get(KEY_FOCUS_ACTIONS) == null) {
				properties.put(KEY_FOCUS_ACTIONS, annotation.getTriggerActions().remove(TriggerActions.FOCUS));
			} else {
				annotation.getTriggerActions().put(TriggerActions.FOCUS,
						(Vector) properties.put(KEY_FOCUS_ACTIONS, annotation.getTriggerActions().getFocusActions()));
			}
		}
		// After any action change, the actions are written back to the annotation dictionary and
		// the JavaScript flag is refreshed.
		if (properties.containsKey(KEY_ACTIONS) || properties.containsKey(KEY_MOUSE_DOWN_ACTIONS)
				|| properties.containsKey(KEY_MOUSE_ENTER_ACTIONS) || properties.containsKey(KEY_MOUSE_EXIT_ACTIONS)
				|| properties.containsKey(KEY_BLUR_ACTIONS) || properties.containsKey(KEY_FOCUS_ACTIONS)) {
			// Failures while writing are printed only in debug mode and do not stop the rest of
			// the swap.
			try {
				PdfDictionary pageDict = null;
				// The page dictionary is taken from the annotation's P entry. If that entry is not
				// a dictionary, the cast throws, the outer catch handles it, and writeActions is
				// skipped.
				PdfDictionary dict = (PdfDictionary) annotation.getDictionary().getObject("P");
				try {
					if (dict != null)
						pageDict = dict;
				} catch (Exception e) {
					if (DebugLog.isDebugMode())
						e.printStackTrace();
				}
				// pageDict stays null when the annotation has no P entry.
				annotation.writeActions(pageDict);
			} catch (Exception e) {
				if (DebugLog.isDebugMode())
					e.printStackTrace();
			}
			// This runs even if writing the actions failed.
			annotation.updateJavaScriptFlag();
		}
		
		
		// The caption applies to any form widget; alternate and rollover captions below are
		// button-only.
		if ( properties.containsKey(KEY_CAPTION) && annotation instanceof FormWidget) {
			((FormWidget) annotation).setCaption(PdfUtil.asString(properties.put(KEY_CAPTION, ((FormWidget) annotation).getCaption())));
			modified = true;
		}

		// Alternate and rollover captions are swapped like the main caption.
		if ( properties.containsKey(KEY_ALTERNATE_CAPTION) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation).setAlternateCaption(PdfUtil.asString(properties.put(KEY_ALTERNATE_CAPTION, ((ButtonAnnotation) annotation).getAlternateCaption())));
			modified = true;
		}

		if ( properties.containsKey(KEY_ROLLOVER_CAPTION) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation).setRolloverCaption(PdfUtil.asString(properties.put(KEY_ROLLOVER_CAPTION, ((ButtonAnnotation) annotation).getRolloverCaption())));
			modified = true;
		}

		// The old value saved is the checkbox's on value, which is what setOnValue changes.
		if ( properties.containsKey(KEY_EXPORT_VALUE) && annotation instanceof CheckBoxAnnotation) {
			// put runs as the argument, before setOnValue. If setOnValue throws, the map already
			// holds the old on value while the checkbox is unchanged, and the next swap sets that
			// same value again.
			try {
				((CheckBoxAnnotation) annotation).setOnValue(PdfUtil.asString(properties.put(KEY_EXPORT_VALUE, ((CheckBoxAnnotation) annotation).getOnValue())));
			} catch (PDFException e) {
				if (DebugLog.isDebugMode())
					e.printStackTrace();
			}
		}

		// The highlight mode is stored as an Integer and read back through asInt.
		if ( properties.containsKey(KEY_HIGHLIGHT) && annotation instanceof FormWidget) {
			((FormWidget) annotation).setHighlightMode(PdfUtil.asInt(properties.put(KEY_HIGHLIGHT, new Integer(((FormWidget) annotation).getHighlightMode()))));
			modified = true;
		}

		// The button layout mode is swapped the same way.
		if ( properties.containsKey(KEY_BUTTON_LAYOUT) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation).setLayoutMode(PdfUtil.asInt(properties.put(KEY_BUTTON_LAYOUT, new Integer(((ButtonAnnotation) annotation).getLayoutMode()))));
			modified = true;
		}

		// The icons are appearance forms swapped by reference; a null value is passed to the
		// setter as is.
		if ( properties.containsKey(KEY_IMAGE) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation).setIcon((AppearanceForm) properties.put(KEY_IMAGE, ((ButtonAnnotation) annotation).getIcon()));
			modified = true;
		}

		// The rollover icon is swapped like the normal icon.
		if ( properties.containsKey(KEY_ROLLOVER_IMAGE) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation).setRolloverIcon((AppearanceForm) properties.put(KEY_ROLLOVER_IMAGE, ((ButtonAnnotation) annotation).getRolloverIcon()));
			modified = true;
		}

		// The alternate image maps to the button's down icon.
		if ( properties.containsKey(KEY_ALTERNATE_IMAGE) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation).setDownIcon((AppearanceForm) properties.put(KEY_ALTERNATE_IMAGE, ((ButtonAnnotation) annotation).getDownIcon()));
			modified = true;
		}

		// Rubber stamp rotation is unboxed directly, so a null value would throw
		// NullPointerException.
		if ( properties.containsKey(KEY_ROTATION) && annotation instanceof RubberStampAnnotation) {
			int rotation = (Integer) properties.put(KEY_ROTATION, new Integer(((RubberStampAnnotation) annotation).getRotation()));
			((RubberStampAnnotation) annotation).setRotation(rotation);
		}

		if ( properties.containsKey(KEY_LAYER_VISIBILITY)) {
			// The layer is passed to any reply-to annotation, not only a caret.
			VisibilityGroup ls = (VisibilityGroup) properties.put(KEY_LAYER_VISIBILITY, annotation.getOptionalContent());
			annotation.setOptionalContent(ls);
			// Also apply the layer state to the annotation this one replies to.
			if (annotation.isResizable() && annotation.getIRTAnnotation() != null) {
				annotation.getIRTAnnotation().setOptionalContent(ls);
			}
		}

		// This only ever turns the document's JavaScript flag on; removing actions never turns it
		// off here. It assumes the document is a PDFDocumentImpl.
		if ((!viewer.getDocument().containsJavaScript() && annotation.hasJavaScript())) {
			((PDFDocumentImpl) viewer.getDocument()).setHasJavaScript(true);
		}

		// Notify the viewer's components of the change, if needed
		if ( notifyViewer ) {
			// The component is told first so it can update before the viewer-wide event is sent.
			JComponent comp = annotation.getComponent();
			if ( comp instanceof SelectableAnnotationComponent )
				((SelectableAnnotationComponent) comp).annotUpdated();

			// The event carries the page index and the annotation; its type is the numeric code
			// 12.
			viewer.documentChanged(new DocumentEvent(null, 12, pageIndex, annotation));
		}
	}

	/**
	 * The caret reply-to annotation is revalidated too, because color, creator, subject and
	 * opacity were pushed to it.
	 */
	protected void revalidateAnnotation() {
		annotation.revalidate();

		// This uses the same condition as the caret propagation in applyProperties.
		if (annotation.isResizable() && annotation.getIRTAnnotation() instanceof CaretAnnotation) {
			annotation.getIRTAnnotation().revalidate();
		}
	}
	
	/**
	 * Maps a trigger name to the map key that applyProperties swaps for that trigger. Unknown or
	 * null names fall back to KEY_ACTIONS, because each test calls equals on the constant and not
	 * on the argument.
	 */
	public static String getTriggerActionKey(String triggerButton) {
		String key = KEY_ACTIONS;
		if (TriggerActions.MOUSE_DOWN.equals(triggerButton))
			key = KEY_MOUSE_DOWN_ACTIONS;
		else if (TriggerActions.MOUSE_ENTERED.equals(triggerButton))
			key = KEY_MOUSE_ENTER_ACTIONS;
		else if (TriggerActions.MOUSE_EXITED.equals(triggerButton))
			key = KEY_MOUSE_EXIT_ACTIONS;
		else if (TriggerActions.BLUR.equals(triggerButton))
			key = KEY_BLUR_ACTIONS;
		else if (TriggerActions.FOCUS.equals(triggerButton))
			key = KEY_FOCUS_ACTIONS;
		// Example: a trigger equal to TriggerActions.BLUR returns KEY_BLUR_ACTIONS.
		return key;
	}
}
