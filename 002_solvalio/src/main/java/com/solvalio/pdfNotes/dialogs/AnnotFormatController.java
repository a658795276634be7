/*
 * Keeps the shape and text-format toolbars in step with the selected annotations, and turns
 * toolbar input into undoable property edits. Selection and annotation events go to
 * refreshSelection, which merges the selection's properties and enables, fills or hides each
 * control. Caret moves in a pane being edited go through notifyFormatListeners to applyAttributes,
 * which shows the style at the caret. Color buttons and spinners reach applyColorChange and
 * applyControlChange, and text-style buttons and shortcuts reach FormatAction subclasses. Each of
 * these batches AnnotationPropertiesEdits into one CompoundEdit. The updating flag stays false
 * while the controller writes to the toolbars itself, so those writes are not echoed back as
 * edits.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.IAnnotSelectionListener;
import com.solvalio.pdf.annotations.appearance.AnnotationHost;
import com.solvalio.pdf.annotations.appearance.AnnotationHost.LineEndingType;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.annotations.appearance.RichFontDocument;
import com.solvalio.pdf.annotations.appearance.StyleHelper;
import com.solvalio.pdf.annotations.actions.AnnotationSelectionManager;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdfNotes.AnnotPropsToolbarVisibilitySettings;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfNotes.editors.AnnotationEditor;
import com.solvalio.pdfNotes.editors.ColorButton;
import com.solvalio.pdfNotes.editors.EditorListener;
import com.solvalio.pdfNotes.editors.StyleToggleButton;
import com.solvalio.pdfNotes.editors.ValueSpinner;
import com.solvalio.pdfNotes.undo.AnnotationChangeListener;
import com.solvalio.pdfViewer.undo.CompoundEdit;
import com.solvalio.pdfViewer.undo.UndoRecord;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * The controller is its own first FormatListener, so every style report from a caret move or a
 * refresh also updates these toolbars.
 */
public class AnnotFormatController implements FormatListener {

	protected PDFNotesBean notesBean;
	/**
	 * Gate for every user-input handler here: the color, control and format handlers do nothing
	 * while it is false. It starts false and first becomes true when applyAttributes or a refresh
	 * with transferable properties finishes, so toolbar input before that is ignored.
	 */
	private boolean updating;
	/**
	 * Receivers of each style report, called in order. The constructor adds this controller first
	 * and the list is only ever appended to, so index 0 is always the controller itself.
	 */
	private Vector<FormatListener> listeners = new Vector<FormatListener>();

	/**
	 * Each action is created lazily by its accessor and then reused. A toolbar control and the
	 * keyboard shortcuts bound in every editor therefore share one instance, along with the state
	 * that instance keeps.
	 */
	private FormatAction boldAction, italicAction, underlineAction, fontUpAction, fontDownAction;
	private AlignmentAction alignLeftAction, alignRightAction, alignCenterAction;
	private FormatAction fontFamilyAction, fontSizeAction, strikethroughAction;
	private ColorAction foregroundAction;
	private AlignmentAction alignmentAction;
	/**
	 * Each key is used twice: as the Action's name and as the entry joining a keystroke to that
	 * action in an editor's input and action maps.
	 */
	private static final String boldKey = "qBold"; //$NON-NLS-1$
	private static final String underlineKey = "qUnderline"; //$NON-NLS-1$
	private static final String italicKey = "qItalic"; //$NON-NLS-1$
	private static final String alignRightKey = "qAlignRight"; //$NON-NLS-1$
	private static final String alignLeftKey = "qAlignLeft"; //$NON-NLS-1$
	private static final String alignCenterKey = "qAlignCenter"; //$NON-NLS-1$
	private static final String fontUpKey = "qFontUp"; //$NON-NLS-1$
	private static final String fontDownKey = "qFontDown"; //$NON-NLS-1$
	private static final String fontFamilyKey = "qFontFamily"; //$NON-NLS-1$
	private static final String fontSizeKey = "qFontSize"; //$NON-NLS-1$
	private static final String foregroundKey = "qForeground"; //$NON-NLS-1$
	private static final String strikethroughKey = "qStrikethrough"; //$NON-NLS-1$
	private static final String alignmentKey = "qAlignment"; //$NON-NLS-1$

	/**
	 * Receives changes from the fill, line and text color buttons. All three go to
	 * applyColorChange, which tells them apart by comparing the source button.
	 */
	private EditorListener colorListener = new EditorListener() {
		@Override
		public void onColorChanged(ColorButton cb) {
			applyColorChange(cb);
		}
	};

	/**
	 * Receives line-width, transparency and alignment-spinner events. applyControlChange picks the
	 * property from the event source.
	 */
	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent a) {
			applyControlChange(a);
		}
	};

	private AnnotationChangeListener annotationListener = new AnnotationChangeListener() {

		// When the selection is locked, a deletion leaves the toolbars as they are.
		public void annotDeleted(PDFNotesBean pdfNotesBean, Annotation annot, int pageIndex) {
			if (!ViewerSettings.isSelectionLocked(notesBean))
				disableToolbars();
		}

		// A change to an annotation may change the values the toolbars show, so it is routed to
		// onAnnotationModified.
		public void annotModified(PDFNotesBean pdfNotesBean, Annotation annot, int pageIndex) {
			onAnnotationModified(pdfNotesBean, annot);
		}
	};

	private IAnnotSelectionListener selectionListener = new IAnnotSelectionListener() {

		// A new selection can change which properties apply, so the whole toolbar state is
		// rebuilt.
		public void componentSelected(AnnotationComponent c) {
			refresh();
		}

		public void componentsDeselected(Vector<AnnotationComponent> deselectedAnnots) {
			onComponentsDeselected(deselectedAnnots);
		}

	};

	/**
	 * Added to each selected markup pane by refreshSelection and removed again on deselection. It
	 * reports the style before a collapsed caret, so a button shows the style the last typed
	 * character has.
	 */
	private CaretListener caretListener = new CaretListener() {
		public void caretUpdate(CaretEvent evt) {
			EditableTextPane editor = (EditableTextPane) evt.getSource();
			notifyFormatListeners(editor, true);
		}
	};

	public AnnotFormatController(PDFNotesBean notesBean) {
		this.notesBean = notesBean;

		listeners.add(this);
		// attachListeners runs later on the event queue rather than in the constructor, so the
		// constructor never touches the toolbar components itself.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				attachListeners();
			}
		});
	}

	public void addListener(FormatListener fl) {
		listeners.add(fl);
	}

	/**
	 * Must run only once per controller: each call registers another full set of listeners, and
	 * duplicates would apply every change twice.
	 */
	protected void attachListeners() {
		((ColorButton) fillColorButton()).addListener(colorListener);
		((ColorButton) lineColorButton()).addListener(colorListener);
		// The text color button gets two listeners: colorListener, which changes form widgets'
		// text color through applyColorChange, and foregroundAction, which restyles markup text.
		textColorButton().addListener(colorListener);
		lineWidthButton().addActionListener(actionListener);
		transparencyButton().addActionListener(actionListener);
		boldButton().addActionListener(boldAction());
		italicButton().addActionListener(italicAction());
		underlineButton().addActionListener(underlineAction());
		strikethroughButton().addActionListener(strikethroughAction());
		// The font combo boxes and the alignment spinner use the lazily created actions, so their
		// events take the FormatAction path with its undo batching.
		fontComboBox().addActionListener(fontFamilyAction());
		fontSizeComboBox().addActionListener(fontSizeAction());
		alignmentButton().addActionListener(alignmentAction());
		textColorButton().addListener(foregroundAction());

		// Annotation changes and selection changes are the events that drive the refreshes.
		notesBean.addPDFListener(annotationListener);
		notesBean.getAnnotationManager().addSelectionListener(selectionListener);
	}

	public void setUpdating(boolean updating) {
		this.updating = updating;
	}

	/**
	 * Base for actions that set vertical text placement as a document property rather than as a
	 * character or paragraph attribute.
	 */
	public abstract class VerticalAlignAction extends FormatAction {

		public VerticalAlignAction(String name) {
			super(name);
		}

		/**
		 * Maps 0 to top, 1 to middle and 2 to bottom under "text-valign". Any other value puts
		 * nothing, so applyDocumentProperties writes the document properties back unchanged and
		 * repaints.
		 */
		void applyVerticalAlignment(AnnotationEditor editor, int alignment) {
			Dictionary<Object, Object> props = new Hashtable<Object, Object>();
			switch (alignment) {
			case 0:
				props.put("text-valign", "top");
				break;
			case 1:
				props.put("text-valign", "middle");
				break;
			case 2:
				props.put("text-valign", "bottom");
				break;
			default:
				break;
			}
			applyDocumentProperties(editor, props);
		}
	}

	/**
	 * Base for the three fixed alignment actions and the spinner-driven one; they share
	 * applyAlignment.
	 */
	public abstract class AlignmentAction extends FormatAction {

		public AlignmentAction(String name) {
			super(name);
		}

		/**
		 * Alignment is set through both helpers. applyAttributes covers the whole document outside
		 * edit mode and sets the caret's input attributes. applyParagraphAttributes makes sure the
		 * paragraphs in the current selection get it while editing.
		 */
		void applyAlignment(EditableTextPane editor, int alignment) {
			SimpleAttributeSet sas = new SimpleAttributeSet();
			StyleConstants.setAlignment(sas, alignment);
			applyAttributes(editor, sas);
			applyParagraphAttributes(editor, sas);
		}

	}

	/**
	 * Lazy accessor, as with all the action accessors below: the first call creates the action
	 * with this controller as owner and its key as name, and later calls return the same object.
	 */
	public FormatAction boldAction() {
		if (boldAction == null) {
			boldAction = new BoldFormatAction(this, boldKey);
		}
		return boldAction;
	}

	public FormatAction italicAction() {
		if (italicAction == null) {
			italicAction = new ItalicFormatAction(this, italicKey);
		}
		return italicAction;
	}

	public FormatAction underlineAction() {
		if (underlineAction == null) {
			underlineAction = new UnderlineFormatAction(this, underlineKey);
		}
		return underlineAction;
	}

	public FormatAction strikethroughAction() {
		if (strikethroughAction == null) {
			strikethroughAction = new StrikethroughFormatAction(this, strikethroughKey);
		}
		return strikethroughAction;
	}

	public FormatAction fontUpAction() {
		if (fontUpAction == null) {
			fontUpAction = new FontUpAction(this, fontUpKey);
		}
		return fontUpAction;
	}

	public FormatAction fontDownAction() {
		if (fontDownAction == null) {
			fontDownAction = new FontDownAction(this, fontDownKey);
		}
		return fontDownAction;
	}

	public FormatAction alignRightAction() {
		if (alignRightAction == null) {
			alignRightAction = new AlignRightAction(this, alignRightKey);
		}
		return alignRightAction;
	}

	public FormatAction alignLeftAction() {
		if (alignLeftAction == null) {
			alignLeftAction = new AlignLeftAction(this, alignLeftKey);
		}
		return alignLeftAction;
	}

	public FormatAction alignCenterAction() {
		if (alignCenterAction == null) {
			alignCenterAction = new AlignCenterAction(this, alignCenterKey);
		}
		return alignCenterAction;
	}

	public FormatAction alignmentAction() {
		if (alignmentAction == null) {
			alignmentAction = new AlignmentComboAction(this, alignmentKey);
		}
		return alignmentAction;
	}

	public FormatAction fontFamilyAction() {
		if (fontFamilyAction == null) {
			fontFamilyAction = new FontFamilyAction(this, fontFamilyKey);
		}
		return fontFamilyAction;
	}

	/**
	 * Queues one AnnotationPropertiesEdit holding a single property for the component's annotation
	 * and page. A MarkupComponent that is not an AnnotationComponent is skipped, so no edit is
	 * added for it.
	 */
	protected void addChange(String propName, Object propValue, MarkupComponent mc, List<UndoRecord> edits) {
		if (mc instanceof AnnotationComponent) {
			BaseAnnotation ba = ((AnnotationComponent) mc).getAnnotation();
			HashMap<String, Object> props = new HashMap<String, Object>();
			props.put(propName, propValue);
			edits.add(new AnnotationPropertiesEdit(ba, notesBean, ((AnnotationComponent) mc).getPageIndex(), true, props));
		}
	}

	public FormatAction fontSizeAction() {
		if (fontSizeAction == null) {
			fontSizeAction = new FontSizeAction(this, fontSizeKey);
		}
		return fontSizeAction;
	}

	public ColorAction foregroundAction() {
		if (foregroundAction == null) {
			foregroundAction = new ColorAction(foregroundKey);
		}
		return foregroundAction;
	}

	/**
	 * Gathers the style at the caret and the list of styles that vary in the pane, then hands both
	 * to every FormatListener.
	 */
	private void notifyFormatListeners(EditableTextPane editor, boolean charsBack) {

		// Only a pane in edit mode has a caret style worth reporting; outside edit mode
		// refreshFormatting supplies the style instead.
		if (editor.isDirty() == false) {
			return;
		}

		// Style keys whose values differ within the pane's text; listeners show those controls as
		// mixed.
		Vector<Object> styleChanges = AnnotationMerger.getTextStyleDifferences(editor);
		RichFontDocument doc = (RichFontDocument) editor.getDocument();
		int dot = editor.getCaret().getDot();
		int mark = editor.getCaret().getMark();
		AttributeSet attrs;
		// A collapsed caret with charsBack reads the character before it, clamped at zero. A caret
		// at offset 5 reads the element at 4, and one at 0 reads the element at 0. Without
		// charsBack, the kit's input attributes are used, which is the style the next typed text
		// would get.
		if (dot == mark) {
			if (charsBack) {
				attrs = doc.getCharacterElement(Math.max(0, dot - 1)).getAttributes();
			} else {
				attrs = ((StyledEditorKit) editor.getEditorKit()).getInputAttributes();
			}
		} else {
			// With a selection, the style comes from its first character, whichever of dot and
			// mark comes first.
			attrs = doc.getCharacterElement(Math.min(dot, mark)).getAttributes();
		}

		// Plain index loop over the listener vector; the controller itself is notified first.
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).applyAttributes(styleChanges, attrs, doc);
		}
	}

	/**
	 * For each text control, either shows it as mixed when its key is in styleChanges or shows the
	 * value from attrs. Updating is switched off meanwhile so the programmatic changes don't fire
	 * edits. On return it is true even if it was false on entry.
	 */
	@Override
	public void applyAttributes(List<Object> styleChanges, AttributeSet attrs, RichFontDocument doc) {
		setUpdating(false);

		// A null selection leaves the size box blank when sizes differ across the text.
		fontSizeComboBox().setSelectedItem(styleChanges.contains("FontSize") ? null : StyleHelper.getFontSize(attrs)); //$NON-NLS-1$

		if (styleChanges.contains("FontBold")) { //$NON-NLS-1$
			((StyleToggleButton) boldButton()).setHighlighted(true);
		} else {
			boldButton().setSelected(StyleConstants.isBold(attrs));
			((StyleToggleButton) boldButton()).setHighlighted(false);
		}

		if (styleChanges.contains("FontItalic")) { //$NON-NLS-1$
			((StyleToggleButton) italicButton()).setHighlighted(true);
		} else {
			italicButton().setSelected(StyleConstants.isItalic(attrs));
			((StyleToggleButton) italicButton()).setHighlighted(false);
		}

		if (styleChanges.contains(AnnotationHost.fontKey)) {
			fontComboBox().setSelectedItem(null);
		} else {
			// Family names may carry a font subset prefix, which is stripped before the name is
			// matched against the combo's items.
			selectFontFamily(FontInfo.stripSubsetPrefix(StyleConstants.getFontFamily(attrs)));
		}

		if (styleChanges.contains("Underline")) { //$NON-NLS-1$
			((StyleToggleButton) underlineButton()).setHighlighted(true);
		} else {
			underlineButton().setSelected(StyleConstants.isUnderline(attrs));
			((StyleToggleButton) underlineButton()).setHighlighted(false);

		}

		if (styleChanges.contains("Strikethrough")) { //$NON-NLS-1$
			((StyleToggleButton) strikethroughButton()).setHighlighted(true);
		} else {
			strikethroughButton().setSelected(StyleConstants.isStrikeThrough(attrs));
			((StyleToggleButton) strikethroughButton()).setHighlighted(false);
		}

		if (styleChanges.contains(AnnotationHost.textColorKey)) {
			textColorButton().setColorWhenDisabled(true);
		} else {
			textColorButton().setColor(StyleConstants.getForeground(attrs));
			textColorButton().setColorWhenDisabled(false);
		}

		// Mixed alignments reset the spinner instead of picking one value.
		if (styleChanges.contains(AnnotationHost.alignHorizontalKey)) {
			alignmentButton().reset();
		} else {
			// The Integer passed to the spinner is the StyleConstants alignment code, the same
			// form the alignment actions use.
			alignmentButton().setValue(new Integer(StyleConstants.getAlignment(attrs)));
		}

		underlineButton().repaint();
		strikethroughButton().repaint();
		textColorButton().repaint();
		boldButton().repaint();
		italicButton().repaint();
		alignmentButton().repaint();

		setUpdating(true);
	}

	/**
	 * Selects the family when the combo lists it exactly. Otherwise it clears the selection and
	 * then selects the display form of the name.
	 */
	private void selectFontFamily(String family) {
		ComboBoxModel model = fontComboBox().getModel();
		boolean found = false;
		for (int i = 0; i < model.getSize(); i++) {
			if (family.equals(model.getElementAt(i))) {
				found = true;
				break;
			}
		}

		if (!found) {
			fontComboBox().setSelectedItem(null);
			fontComboBox().setSelectedItem(toDisplayName(family));
		} else {
			fontComboBox().setSelectedItem(family);
		}
	}

	private Object toDisplayName(String family) {
		// Splits a camel-case family name at lower-to-upper changes, and before the last capital
		// of a run of capitals that is followed by a lower-case letter. "MyFontBold" becomes "My
		// Font Bold", and "ABCSans" splits only before "S", giving "ABC Sans". Parts are joined by
		// single spaces and the trailing space is trimmed.
		String[] parts = family.split("(?<=[a-z])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])");
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			sb.append(part).append(" ");
		}
		return sb.toString().trim();
	}

	// =========================================
	// Annotation listeners from pdfNotes bean
	// =========================================

	protected void onComponentsDeselected(Vector<AnnotationComponent> deselectedAnnots) {
		if (deselectedAnnots != null) {
			for (AnnotationComponent c : deselectedAnnots) {
				if (c instanceof MarkupComponent) {
					((MarkupComponent) c).getTextPane().removeCaretListener(caretListener);
				}
			}
		}

		// Toolbars are disabled only when neither selected components nor selected markup
		// components remain; otherwise the remaining selection is shown.
		if (notesBean.getAnnotationManager().getSelectedComponents().size() <= 0 && getSelectedTextComponents().size() <= 0) {
			disableToolbars();
		} else {
			refresh();
		}
	}

	/**
	 * Disables every control on both toolbars. When a toolbar is set to pack its window on
	 * selection, it also hides that window, if one can be found.
	 */
	private void disableToolbars() {
		fillColorButton().setEnabled(false);
		lineColorButton().setEnabled(false);
		textColorButton().setEnabled(false);
		lineWidthButton().setEnabled(false);
		transparencyButton().setEnabled(false);
		fontComboBox().setEnabled(false);
		fontSizeComboBox().setEnabled(false);
		alignmentButton().setEnabled(false);
		boldButton().setEnabled(false);
		italicButton().setEnabled(false);
		underlineButton().setEnabled(false);
		strikethroughButton().setEnabled(false);

		if (notesBean.getAnnotPropertiesToolBar().isPackWindowOnSelection()) {
			Window w = SwingUtilities.windowForComponent(notesBean.getAnnotPropertiesToolBar().getJbFillColor());
			if (w != null) {
				w.setVisible(false);
			}
		}
		if (notesBean.getTextAnnotPropertiesToolBar().isPackWindowOnSelection()) {
			Window w = SwingUtilities.windowForComponent(notesBean.getTextAnnotPropertiesToolBar().getJbTextColor());
			if (w != null) {
				w.setVisible(false);
			}
		}
	}

	/**
	 * Binds Ctrl+B/I/U to bold, italic and underline, Ctrl+Shift+comma and period to font size
	 * down and up, and Ctrl+L/E/R to left, centre and right alignment. These are the same shared
	 * action instances the toolbar uses.
	 */
	private void bindShortcuts(EditableTextPane editor) {
		bindKey(editor, KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK), boldKey, boldAction());
		bindKey(editor, KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK), italicKey, italicAction());
		bindKey(editor, KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_MASK), underlineKey, underlineAction());
		bindKey(editor, KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, InputEvent.CTRL_MASK | InputEvent.SHIFT_DOWN_MASK), fontDownKey, fontDownAction());
		bindKey(editor, KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, InputEvent.CTRL_MASK | InputEvent.SHIFT_DOWN_MASK), fontUpKey, fontUpAction());
		bindKey(editor, KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK), alignLeftKey, alignLeftAction());
		bindKey(editor, KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK), alignCenterKey, alignCenterAction());
		bindKey(editor, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), alignRightKey, alignRightAction());
	}

	/**
	 * The key string joins the keystroke entry in the input map to the action entry in the action
	 * map.
	 */
	private void bindKey(EditableTextPane editor, KeyStroke ks, String key, Action action) {
		editor.getInputMap().put(ks, key);
		editor.getActionMap().put(key, action);
	}

	// When the selection changes, or an annotation is modified, the toolbar should be refreshed
	// to reflect the current contents of the selection.
	protected void refresh() {
		refreshSelection(false);
	}

	/**
	 * With refreshValues false this is a first-time set-up of newly selected panes. With true, as
	 * called from onAnnotationModified, panes are reloaded from their annotations without adding
	 * listeners again. After the panes, it merges the selection's properties into the toolbars.
	 */
	protected void refreshSelection(boolean refreshValues) {

		// While the selection is locked, the toolbars are frozen and no pane is set up.
		if (ViewerSettings.isSelectionLocked(notesBean)) {
			return;
		}

		List<AnnotationComponent> selectedAnnots = getSelectedAnnotations();

		for (AnnotationComponent ba : selectedAnnots) {

			if (!(ba instanceof MarkupComponent)) {
				continue;
			}

			EditableTextPane editor = ((MarkupComponent) ba).getTextPane();
			// Whether caretListener is already attached serves as the marker that this pane was
			// set up before.
			boolean markerAdded = false;
			CaretListener[] listeners = editor.getCaretListeners();
			for (CaretListener listener : listeners) {
				if (listener.equals(caretListener)) {
					markerAdded = true;
					break;
				}
			}
			if (!markerAdded || refreshValues) {
				if (!refreshValues) {
					editor.addCaretListener(caretListener);
					// We should only bind the listeners and shortcuts once.
					bindShortcuts(editor);
				}
				// An editor that is not in edit mode is loaded again with its annotation's text. This
				// drops any changes that were not committed.
				if (!editor.isDirty()) {
					((MarkupComponent) ba).updateText();
				}
			}
		}

		// An empty selection leaves the toolbars untouched here.
		if (selectedAnnots.size() > 0) {
			Hashtable<Object, Object> properties = new Hashtable<Object, Object>();
			Vector<LineEndingType> transferables = new Vector<LineEndingType>();
			collectProperties(transferables, properties, selectedAnnots);

			// Do not enable properties for uneditable and locked annotations
			boolean enable = !PdfUtil.booleanOrDefault(properties.get("PropUneditable"), false); //$NON-NLS-1$
			enable = enable && !PdfUtil.booleanOrDefault(properties.get("PropLocked"), false); //$NON-NLS-1$

			// Transferable property keys come from the first selected annotation; none at all
			// means no control applies.
			if (transferables.size() == 0) {
				disableToolbars();
				return;
			} else {

				// Updating is off while the toolbars are filled, so their change events don't
				// become edits.
				setUpdating(false);
				updateToolbars(properties, transferables, selectedAnnots);
				setUpdating(true);

				// Disabling after the update leaves the merged values on the controls but stops
				// them from being changed.
				if (!enable) {
					disableToolbars();
				}
			}
		}
	}

	// =========================================
	// End Annotation listeners from pdfNotes bean
	// =========================================

	protected List<AnnotationComponent> getSelectedAnnotations() {
		// Copies the selection into a new list, so later changes to the manager's selection don't
		// affect the loop in refreshSelection.
		List<AnnotationComponent> out = new ArrayList<AnnotationComponent>();
		for (AnnotationComponent c : notesBean.getAnnotationManager().getSelectedComponents()) {
			if (c instanceof AnnotationComponent) {
				out.add(c);
			}
		}

		return out;
	}

	protected List<MarkupComponent> getSelectedTextComponents() {
		return ((AnnotationSelectionManager) notesBean.getAnnotationManager()).getSelectedMarkupComponents();
	}

	/**
	 * Precondition: selectedAnnots is not empty, as get(0) is read. Transferable keys are taken
	 * only from the first annotation. Property values are merged over the manager's full
	 * selection.
	 */
	protected void collectProperties(Vector<LineEndingType> transferables, Hashtable<Object, Object> properties, List<AnnotationComponent> selectedAnnots) {
		if (selectedAnnots.get(0) instanceof AnnotationComponent) {
			AnnotationComponent holder = selectedAnnots.get(0);
			transferables.addAll(holder.getAnnotation().getTransferables());
			AnnotationMerger.mergeProperties(transferables, properties, notesBean.getAnnotationManager().getSelectedComponents(), notesBean, false);
		}

	}

	/**
	 * Works through one control at a time. A control whose key is transferable and whose
	 * visibility setting is on is enabled, shown and given the merged value. Otherwise it is
	 * disabled and its visibility follows the setting. A Boolean.FALSE value leaves the control
	 * unset, and Boolean.TRUE shows a null color.
	 */
	private void updateToolbars(Hashtable<Object, Object> properties, Vector<LineEndingType> transferables, List<AnnotationComponent> selectedAnnots) {
		// A missing "AllWidgets" entry counts as true; the value only selects the line color
		// button's color mode.
		boolean showWindow = PdfUtil.booleanOrDefault(properties.get("AllWidgets"), true); //$NON-NLS-1$
		// Each flag becomes true when a control on its toolbar is enabled or visible, and decides
		// at the end whether that toolbar's window is shown.
		boolean packWindow = false;
		boolean packTextWindow = false;

		// view toolbar
		if (transferables.contains(AnnotationHost.colorKey) && AnnotPropsToolbarVisibilitySettings.isColorVisible()) {
			packWindow = true;
			lineColorButton().setEnabled(true);
			lineColorButton().setVisible(true);
			((ColorButton) lineColorButton()).setColorMode(showWindow);

			// Identity checks against Boolean.FALSE and Boolean.TRUE: any other value is taken to
			// be the Color itself.
			if (properties.get(AnnotationHost.colorKey) != Boolean.FALSE) {
				Object c = properties.get(AnnotationHost.colorKey);
				((ColorButton) lineColorButton()).setColor(c == Boolean.TRUE ? null : (Color) c);
				((ColorButton) lineColorButton()).setColorWhenDisabled(false);
			} else {
				((ColorButton) lineColorButton()).setColorWhenDisabled(true);
			}
		} else {
			lineColorButton().setVisible(AnnotPropsToolbarVisibilitySettings.isColorVisible());
			lineColorButton().setEnabled(false);
		}

		if (transferables.contains(AnnotationHost.textColorKey) && AnnotPropsToolbarVisibilitySettings.isTextColorVisible()) {
			packTextWindow = true;
			textColorButton().setEnabled(true);
			textColorButton().setVisible(true);
			if (properties.get(AnnotationHost.textColorKey) != Boolean.FALSE) {
				Object c = properties.get(AnnotationHost.textColorKey);
				textColorButton().setColor(c == Boolean.TRUE ? null : (Color) c);
				textColorButton().setColorWhenDisabled(false);
			} else {
				textColorButton().setColorWhenDisabled(true);
			}

		} else {
			textColorButton().setVisible(AnnotPropsToolbarVisibilitySettings.isTextColorVisible());
			textColorButton().setEnabled(false);
		}

		if (transferables.contains(AnnotationHost.lineWidthKey) && AnnotPropsToolbarVisibilitySettings.isLineWidthVisible()) {
			packWindow = true;
			lineWidthButton().setEnabled(true);
			lineWidthButton().setVisible(true);

			// A value other than Boolean.FALSE is cast to Double.
			if (properties.get(AnnotationHost.lineWidthKey) != Boolean.FALSE) {
				((ValueSpinner) lineWidthButton()).setValue((Double) properties.get(AnnotationHost.lineWidthKey));
			} else {
				((ValueSpinner) lineWidthButton()).reset();
			}

		} else {
			lineWidthButton().setVisible(AnnotPropsToolbarVisibilitySettings.isLineWidthVisible());
			lineWidthButton().setEnabled(false);
		}

		if (transferables.contains(AnnotationHost.internalColorKey) && AnnotPropsToolbarVisibilitySettings.isFillColorVisible()) {
			packWindow = true;
			fillColorButton().setEnabled(true);
			fillColorButton().setVisible(true);

			if (properties.get(AnnotationHost.internalColorKey) != Boolean.FALSE) {
				Object c = properties.get(AnnotationHost.internalColorKey);
				((ColorButton) fillColorButton()).setColor(c == Boolean.TRUE ? null : (Color) c);
				((ColorButton) fillColorButton()).setColorWhenDisabled(false);
			} else {
				((ColorButton) fillColorButton()).setColorWhenDisabled(true);
			}
		} else {
			fillColorButton().setVisible(AnnotPropsToolbarVisibilitySettings.isFillColorVisible());
			fillColorButton().setEnabled(false);
		}

		if (transferables.contains(AnnotationHost.opacityKey) && AnnotPropsToolbarVisibilitySettings.isTransparencyVisible()) {
			packWindow = true;
			transparencyButton().setEnabled(true);
			transparencyButton().setVisible(true);

			// Transparency is shown as a percentage, the inverse of opacity: an opacity of 0.75
			// gives 100 − 75 = 25.
			if (properties.get(AnnotationHost.opacityKey) != Boolean.FALSE) {
				((ValueSpinner) transparencyButton()).setValue(new Integer(Math.round(100f - ((Float) properties.get(AnnotationHost.opacityKey)).floatValue() * 100f)));
			} else {
				((ValueSpinner) transparencyButton()).reset();
			}
		} else {
			transparencyButton().setVisible(AnnotPropsToolbarVisibilitySettings.isTransparencyVisible());
			transparencyButton().setEnabled(false);
		}

		// Font controls are enabled only when the font key is transferable. The alignment spinner
		// also needs alignHorizontalKey; without it, the spinner keeps whatever enabled state it
		// had before.
		if (transferables.contains(AnnotationHost.fontKey)) {
			fontComboBox().setEnabled(true);
			fontComboBox().setVisible(AnnotPropsToolbarVisibilitySettings.isFontVisible());

			fontSizeComboBox().setEnabled(true);
			fontSizeComboBox().setVisible(AnnotPropsToolbarVisibilitySettings.isFontSizeVisible());

			boldButton().setEnabled(true);
			boldButton().setVisible(AnnotPropsToolbarVisibilitySettings.isBoldStyleVisible());

			italicButton().setEnabled(true);
			italicButton().setVisible(AnnotPropsToolbarVisibilitySettings.isItalicStyleVisible());

			if (transferables.contains(AnnotationHost.alignHorizontalKey)) {
				alignmentButton().setEnabled(true);
				alignmentButton().setVisible(AnnotPropsToolbarVisibilitySettings.isHorizontalAlignmentVisible());
			}

			// Underline and strikethrough visibility counts here even though those buttons are
			// handled after this block, so their state from the previous refresh is the one used.
			packTextWindow = packTextWindow || fontComboBox().isVisible() || fontSizeComboBox().isVisible() || boldButton().isVisible() || italicButton().isVisible()
					|| underlineButton().isVisible() || strikethroughButton().isVisible() || alignmentButton().isVisible();

			// Only markup components have text styling to show; other components are logged and
			// left out.
			List<MarkupComponent> editors = new ArrayList<MarkupComponent>();
			for (AnnotationComponent c : selectedAnnots) {
				if (c instanceof MarkupComponent) {
					editors.add((MarkupComponent) c);
				} else {
					DebugLog.debug("AnnotPropertiesToolbarManager.updateToolbars - IXfaComponent expected"); //$NON-NLS-1$
				}

			}
			if (!editors.isEmpty()) {
				refreshFormatting(editors);
			}
		} else {
			fontComboBox().setVisible(AnnotPropsToolbarVisibilitySettings.isFontVisible());
			fontSizeComboBox().setVisible(AnnotPropsToolbarVisibilitySettings.isFontSizeVisible());
			boldButton().setVisible(AnnotPropsToolbarVisibilitySettings.isBoldStyleVisible());
			italicButton().setVisible(AnnotPropsToolbarVisibilitySettings.isItalicStyleVisible());
			underlineButton().setVisible(AnnotPropsToolbarVisibilitySettings.isUnderlineStyleVisible());
			strikethroughButton().setVisible(AnnotPropsToolbarVisibilitySettings.isStrikethroughStyleVisible());
			alignmentButton().setVisible(AnnotPropsToolbarVisibilitySettings.isHorizontalAlignmentVisible());

			fontComboBox().setEnabled(false);
			fontSizeComboBox().setEnabled(false);
			boldButton().setEnabled(false);
			italicButton().setEnabled(false);
			alignmentButton().setEnabled(false);

		}

		// Underline and strikethrough are enabled independently of the font key, each by its own
		// transferable key.
		if (transferables.contains(AnnotationHost.underlineKey)) {
			underlineButton().setEnabled(true);
			underlineButton().setVisible(AnnotPropsToolbarVisibilitySettings.isUnderlineStyleVisible());
		} else {
			underlineButton().setEnabled(false);
		}

		if (transferables.contains(AnnotationHost.strikethroughKey)) {
			strikethroughButton().setEnabled(true);
			strikethroughButton().setVisible(AnnotPropsToolbarVisibilitySettings.isStrikethroughStyleVisible());
		} else {
			strikethroughButton().setEnabled(false);
		}

		// set the visibility of the properties toolbars window.
		if (notesBean.getAnnotPropertiesToolBar().isPackWindowOnSelection()) {
			Window w = SwingUtilities.windowForComponent(notesBean.getAnnotPropertiesToolBar().getJbFillColor());
			if (w != null) {
				w.pack();
				w.setVisible(packWindow);
			}

		}

		if (notesBean.getTextAnnotPropertiesToolBar().isPackWindowOnSelection()) {
			Window w = SwingUtilities.windowForComponent(notesBean.getTextAnnotPropertiesToolBar().getJbTextColor());
			if (w != null) {
				w.pack();
				w.setVisible(packTextWindow);
			}
		}

		notesBean.getAnnotPropertiesToolBar().repaint();
		notesBean.getTextAnnotPropertiesToolBar().repaint();
	}

	/**
	 * Shows the style of the first character of the first pane, with the mixed list built from
	 * every selected pane. A single pane in edit mode is skipped, because its caret listener
	 * already reports the style at the caret.
	 */
	protected void refreshFormatting(List<MarkupComponent> editors) {
		EditableTextPane firstEditor = editors.get(0).getTextPane();

		if (editors.size() == 1 && firstEditor.isDirty()) {
			return;
		}

		Vector<Object> styleChanges = AnnotationMerger.getListStyleDifferences(editors);

		RichFontDocument doc = (RichFontDocument) firstEditor.getDocument();
		AttributeSet attrs = doc.getCharacterElement(firstEditor.getDocument().getStartPosition().getOffset()).getAttributes();
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).applyAttributes(styleChanges, attrs, doc);
		}
	}

	/**
	 * Builds one property edit per selected component whose color differs from the button's,
	 * walking the selection from last to first. It applies them as one undoable batch. Nothing
	 * happens while updating is off or the selection is empty.
	 */
	private void applyColorChange(ColorButton btn) {
		if (!updating) {
			return;
		}

		if (notesBean.getAnnotationManager().getSelectedComponents().size() == 0) {
			return;
		}

		Vector<UndoRecord> edits = new Vector<UndoRecord>();

		for (int i = notesBean.getAnnotationManager().getSelectedComponents().size() - 1; i >= 0; i--) {
			AnnotationComponent c = notesBean.getAnnotationManager().getSelectedComponents().get(i);

			if (btn == lineColorButton()) {
				// Form widgets keep their border and background colors apart from other
				// annotations, so the color compared is read from the widget.
				Color annotBorderC = (c.getAnnotation() instanceof FormWidget) ? ((FormWidget) c.getAnnotation()).getBorderColor() : c.getAnnotation().getColor();
				if (PdfUtil.equalColors(btn.getColor(), annotBorderC)) {
					continue;
				}

				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("OuterColor", ((ColorButton) lineColorButton()).getColor()); //$NON-NLS-1$

				// When a line color is set, also set the line width if it is zero
				if (((ColorButton) lineColorButton()).getColor() != null && c.getAnnotation().getBorderWidth() == 0) {
					properties.put("Width", new Double(1.0)); //$NON-NLS-1$
				}

				edits.add(new AnnotationPropertiesEdit(c.getAnnotation(), notesBean, c.getPageIndex(), true, properties));
			} else if (btn == fillColorButton()) {
				Color annotBackC = (c.getAnnotation() instanceof FormWidget) ? ((FormWidget) c.getAnnotation()).getBackground() : c.getAnnotation().getInternalColor();
				if (PdfUtil.equalColors(btn.getColor(), annotBackC)) {
					continue;
				}
				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("InnerColor", ((ColorButton) fillColorButton()).getColor()); //$NON-NLS-1$
				edits.add(new AnnotationPropertiesEdit(c.getAnnotation(), notesBean, c.getPageIndex(), true, properties));
			} else if (btn == textColorButton() && c.getAnnotation() instanceof FormWidget) {
				if (PdfUtil.equalColors(btn.getColor(), c.getAnnotation().getTextColor())) {
					continue;
				}

				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("TextColor", textColorButton().getColor()); //$NON-NLS-1$
				edits.add(new AnnotationPropertiesEdit(c.getAnnotation(), notesBean, c.getPageIndex(), true, properties));
			}
		}

		if (edits.size() > 0) {
			// Updating is off while the batch runs, so the annotation-change events it fires don't
			// re-enter this handler. It is turned back on even when the batch throws.
			setUpdating(false);
			try {
				CompoundEdit batch = new CompoundEdit(edits);
				// The batch is applied with redo before it is registered with the undo manager.
				batch.redo();
				notesBean.getUndoManager().addEdit(batch);
			} catch (PDFException e) {
				e.printStackTrace();
			}

			setUpdating(true);
		}
	}

	/**
	 * Like applyColorChange, but for the line-width, transparency and alignment spinners. The
	 * property is chosen from the event source.
	 */
	private void applyControlChange(ActionEvent a) {
		if (!updating) {
			return;
		}

		if (notesBean.getAnnotationManager().getSelectedComponents().size() == 0) {
			return;
		}

		Vector<UndoRecord> edits = new Vector<UndoRecord>();

		for (int i = notesBean.getAnnotationManager().getSelectedComponents().size() - 1; i >= 0; i--) {
			AnnotationComponent c = notesBean.getAnnotationManager().getSelectedComponents().get(i);
			if (a.getSource() == lineWidthButton()) {
				double width = c.getAnnotation().getStrokeWidth();
				// The stored width is compared as a double, but the new value goes through a float
				// conversion before being wrapped in a Double.
				if (PdfUtil.getDoubleValue(((ValueSpinner) lineWidthButton()).getValue()) != width) {
					HashMap<String, Object> properties = new HashMap<String, Object>();
					properties.put("Width", new Double(PdfUtil.getFloatValue(((ValueSpinner) lineWidthButton()).getValue()))); //$NON-NLS-1$
					edits.add(new AnnotationPropertiesEdit(c.getAnnotation(), notesBean, c.getPageIndex(), true, properties));
				}
			} else if (a.getSource() == transparencyButton()) {
				float val = c.getAnnotation().getOpacity();
				// Converts the spinner percentage back to opacity: 25 gives (100 − 25) / 100 =
				// 0.75. Components already at that opacity get no edit.
				float trans = (100f - PdfUtil.getFloatValue(((ValueSpinner) transparencyButton()).getValue())) / 100f;

				if (val != trans) {
					HashMap<String, Object> properties = new HashMap<String, Object>();
					properties.put("Transparency", new Float(trans)); //$NON-NLS-1$
					edits.add(new AnnotationPropertiesEdit(c.getAnnotation(), notesBean, c.getPageIndex(), true, properties));
				}
			} else if (a.getSource() == alignmentButton()) {
				if (PdfUtil.getIntValue(alignmentButton().getValue()) == c.getAnnotation().getAlignHorizontal()) {
					continue;
				}
				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("AlignHoriz", alignmentButton().getValue()); //$NON-NLS-1$
				edits.add(new AnnotationPropertiesEdit(c.getAnnotation(), notesBean, c.getPageIndex(), true, properties));
			}
		}

		if (edits.size() > 0) {
			setUpdating(false);
			try {
				CompoundEdit batch = new CompoundEdit(edits);
				batch.redo();
				notesBean.getUndoManager().addEdit(batch);
			} catch (PDFException e) {
				e.printStackTrace();
			}

			setUpdating(true);
		}

	}

	/**
	 * Each accessor looks the control up on the notes bean at every call rather than keeping a
	 * reference.
	 */
	protected JButton lineColorButton() {
		return notesBean.getAnnotPropertiesToolBar().getJbColor();
	}

	protected JButton fillColorButton() {
		return notesBean.getAnnotPropertiesToolBar().getJbFillColor();
	}

	protected ColorButton textColorButton() {
		return (ColorButton) notesBean.getTextAnnotPropertiesToolBar().getJbTextColor();
	}

	protected AbstractButton lineWidthButton() {
		return notesBean.getAnnotPropertiesToolBar().getJbLineWidth();
	}

	protected AbstractButton transparencyButton() {
		return notesBean.getAnnotPropertiesToolBar().getJbTransparency();
	}

	protected JComboBox fontComboBox() {
		return notesBean.getTextAnnotPropertiesToolBar().getJcbTextFont();
	}

	protected JComboBox fontSizeComboBox() {
		return notesBean.getTextAnnotPropertiesToolBar().getJcbTextFontSize();
	}

	protected JToggleButton boldButton() {
		return notesBean.getTextAnnotPropertiesToolBar().getJbBold();
	}

	protected JToggleButton italicButton() {
		return notesBean.getTextAnnotPropertiesToolBar().getJbItalic();
	}

	protected JToggleButton underlineButton() {
		return notesBean.getTextAnnotPropertiesToolBar().getJbUnderline();
	}

	protected JToggleButton strikethroughButton() {
		return notesBean.getTextAnnotPropertiesToolBar().getJbStrike();
	}

	protected ValueSpinner alignmentButton() {
		return (ValueSpinner) notesBean.getTextAnnotPropertiesToolBar().getJbTextAlignment();
	}

	/**
	 * Only the first selected component is compared with the changed annotation. A match reloads
	 * that pane's values through refreshSelection(true).
	 */
	private void onAnnotationModified(PDFNotesBean bean, Annotation annot) {
		if (notesBean.getAnnotationManager().getSelectedComponents().size() == 0) {
			return;
		}
		AnnotationComponent c = notesBean.getAnnotationManager().getSelectedComponents().get(0);
		if (annot == c.getAnnotation()) {
			refreshSelection(true);
		}
		// Bounds are updated for the first selected component's pane whenever it is a markup
		// component, even when the annotation that changed was another one.
		if (c instanceof MarkupComponent) {
			((AnnotationEditor) ((MarkupComponent) c).getTextPane()).updateBounds();
		}
	}

	/**
	 * Text color action driven by color button events rather than action events.
	 */
	public class ColorAction extends FormatAction implements EditorListener {
		/**
		 * Color from the button's latest change; it is what applyToEditor and addPendingChange
		 * use.
		 */
		private Color color;

		public ColorAction(String name) {
			super(name);
		}

		// Color changes arrive through onColorChanged instead
		@Override
		public void actionPerformed(ActionEvent e) {
		}

		@Override
		public void onColorChanged(ColorButton btn) {
			color = btn.getColor();
			// The base flow runs with a null event, so syncToolbar is never called for this
			// action.
			super.actionPerformed(null);
		}

		@Override
		public void applyToEditor(EditableTextPane editor, ActionEvent e) {
			SimpleAttributeSet sas = new SimpleAttributeSet();
			StyleConstants.setForeground(sas, color);
			applyAttributes(editor, sas);
		}

		@Override
		public void syncToolbar() {
		}

		@Override
		public void addPendingChange(MarkupComponent mc, Vector<UndoRecord> pending, Vector<Object> styleChanges) {
			// Queues a "TextColor" edit when the selection has mixed text colors or this
			// component's text color is not the same object as the stored color.
			if (styleChanges.contains(AnnotationHost.textColorKey) || mc.getTextColor() != color) {
				addChange("TextColor", color, mc, pending); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Shared flow for every text-format action. actionPerformed applies the change to each
	 * selected markup pane and refreshes its layout. It queues property edits for panes not in
	 * edit mode, syncs the toolbar when a pane sent the event, and commits the queued edits as one
	 * batch.
	 */
	public abstract class FormatAction extends StyledEditorKit.StyledTextAction {

		public FormatAction(String name) {
			super(name);
		}

		public abstract void applyToEditor(EditableTextPane editor, ActionEvent e);

		public abstract void syncToolbar();

		public abstract void addPendingChange(MarkupComponent mc, Vector<UndoRecord> pending, Vector<Object> styleChanges);

		@Override
		public void actionPerformed(ActionEvent e) {
			// While updating is off, the event comes from the controller's own toolbar writes and
			// is ignored.
			if (updating) {
				Vector<UndoRecord> pending = new Vector<UndoRecord>();
				List<MarkupComponent> components = getSelectedTextComponents();
				for (MarkupComponent mc : components) {
					EditableTextPane editor = mc.getTextPane();
					applyToEditor(editor, e);
					editor.refreshViewLayout();
					// Panes in edit mode keep the change only in their text; the rest also get a
					// property edit, so the change reaches the annotation.
					if (!editor.isDirty()) {
						addPendingChange(mc, pending, AnnotationMerger.getTextStyleDifferences(editor));
					}
				}
				// Only an event sent by a text pane, as from a bound shortcut, needs the toolbar
				// synced; a toolbar control already shows its own value.
				if (e != null && e.getSource() instanceof EditableTextPane) {
					syncToolbar();
				}
				if (pending.size() > 0) {
					setUpdating(false);
					// The type of the first component decides how the whole batch is recorded. For
					// an AnnotationComponent, performEdit is used; otherwise the batch goes to
					// addEdit.
					if (components.get(0) instanceof AnnotationComponent) {
						try {
							notesBean.getUndoManager().performEdit(new CompoundEdit(pending));
						} catch (PDFException ex) {
							ex.printStackTrace();
						}
					} else {
						try {
							notesBean.getUndoManager().addEdit(new CompoundEdit(pending));
						} catch (PDFException ex) {
							ex.printStackTrace();
						}
					}
					setUpdating(true);
				}
			}
		}

		/**
		 * Merges the given entries into the document's existing properties, so keys not given keep
		 * their values. The merged dictionary is then set back on the document and the editor is
		 * repainted.
		 */
		protected final void applyDocumentProperties(AnnotationEditor editor, Dictionary<Object, Object> props) {
			RichFontDocument doc = (RichFontDocument) getStyledDocument(editor);
			Dictionary<Object, Object> docProps = doc.getDocumentProperties();
			Enumeration<Object> keys = props.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				docProps.put(key, props.get(key));
			}
			doc.setDocumentProperties(docProps);
			editor.repaint();
		}

		/**
		 * Outside edit mode, or when the selection covers the whole text, the change goes to every
		 * paragraph and character of the document. Otherwise it goes only to the selected
		 * characters. A collapsed caret in edit mode changes no text, only the input attributes.
		 */
		protected final void applyAttributes(EditableTextPane editor, AttributeSet attrs) {
			int start = editor.getSelectionStart();
			int end = editor.getSelectionEnd();
			StyledDocument doc = getStyledDocument(editor);
			// Outside edit mode, or with everything selected, style the whole document
			if (!editor.isDirty() || doc.getLength() == end - start) {
				start = doc.getStartPosition().getOffset();
				end = doc.getEndPosition().getOffset();
				doc.setParagraphAttributes(start, end - start, attrs, false);
			}
			// After the whole-document branch this is always true, as the end position lies past
			// the last character.
			if (start != end) {
				doc.setCharacterAttributes(start, end - start, attrs, false);
			}
			// Input attributes are updated in every case, so text typed next gets the new style.
			getStyledEditorKit(editor).getInputAttributes().addAttributes(attrs);
		}

		/**
		 * Outside edit mode the whole document is covered; in edit mode only the paragraphs
		 * touched by the selection, including the caret's paragraph when nothing is selected.
		 */
		public void applyParagraphAttributes(EditableTextPane editor, AttributeSet attrs) {
			int start = editor.getSelectionStart();
			int end = editor.getSelectionEnd();
			StyledDocument doc = getStyledDocument(editor);
			if (!editor.isDirty()) {
				start = doc.getStartPosition().getOffset();
				end = doc.getEndPosition().getOffset();
			}
			doc.setParagraphAttributes(start, end - start, attrs, false);
		}
	}

} // End Class Format Controller
