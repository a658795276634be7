/*
 * Edits a single-line PDF text form field in place, on top of the rendered page.
 * createEditorComponent picks one of two editors: a date chooser with a calendar popup when the
 * field has a date format, or a rich text editor wrapped in a scroll pane otherwise. Every editor
 * implements FieldEditorComponent, so the outer methods set text, colors, alignment and selection,
 * and forward mouse clicks, without knowing which editor is active. Focus loss, Tab and Enter end
 * or submit the edit through the annotation handler. The nested document, view and UI classes
 * filter typed text and map between caret offsets and page coordinates, using the page transform,
 * rotation, alignment, comb cells and scroll offset.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.calendar.CalendarComboBoxUI;
import com.solvalio.calendar.CalendarComboPopup;
import com.solvalio.calendar.CalendarPanel;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.MultilineTextField;
import com.solvalio.pdf.annotations.appearance.RichFontDocument;
import com.solvalio.pdf.annotations.appearance.TextFieldWidget;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.font.FontSource;
import com.solvalio.pdf.form.field.FieldChangeListener;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdf.print.ContextTextField;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.swing.date.DateChooser;
import com.solvalio.swing.date.DateTextField;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.FieldView;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * Text field editor that also receives field flag changes as a FieldChangeListener, which it uses
 * to keep document limits in step with the widget.
 */
public class SingleLineEditor extends FormFieldEditor implements FieldChangeListener {
	/**
	 * Rich text editor for the non-date case, assigned in createEditorComponent;
	 * MultilineScrollPane and getEditor read it through the outer instance, so it must be set
	 * before the scroll pane is built.
	 */
	private MultilineTextField editor;

	public SingleLineEditor(FormWidget annot, Point2D pt, IPDFActionHandler annotHandler) {
		super(annot, pt, annotHandler);

		// Read-only widgets keep the inherited cursor; getCursor applies the same rule again each
		// time it is asked.
		if (getWidget().isEditable()) {
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		}
	}

	/**
	 * Return the cursor to use for this component. If we have a custom cursor use that. If not and the text field is
	 * editable use a text cursor, if not, let our parent class handle it.
	 * 
	 * @return the cursor to use
	 */
	@Override
	public Cursor getCursor() {
		/*
		 * If we have a custom cursor specified for this component, return it.
		 */
		if (hasCustomCursor()) {
			// A custom cursor takes precedence over the editable-text cursor.
			return getCustomCursor();
		}

		/*
		 * Editable fields use a text cursor. Else let our parent handle it.
		 */
		if (getWidget().isEditable()) {
			return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
		}
		return super.getCursor();
	}

	/**
	 * Determine if the field needs to scroll: scrolling must be allowed and the field's text must be wider than the
	 * field.
	 */
	protected boolean needsScrolling() {
		// Returns true only when scrolling is allowed and the displayed text is wider than the
		// field, for example text 120 units wide in a field 100 wide.
		TextFieldWidget f = (TextFieldWidget) getWidget();

		if (!f.doNotScroll()) {
			String fv = f.getTextField().getValue();

			/*
			 * Prefer the formatted value. If formatting fails, keep the raw value.
			 */
			try {
				// The formatted display text can throw; any exception is swallowed and the raw
				// value measured instead.
				fv = f.getDisplayText();
			} catch (Exception e) {
			}
			
			double sw = f.stringWidth(fv);
			double rw = f.getRectangle().getWidth();
			
			// When the rotation of the text field is sideways, swap the
			// width and height for needsScrolling to work correctly.
			if (getWidget().getRotation() % 180 != 0) {
				// At rotation 90 or 270 the text runs along the rectangle's height, so the height
				// is the available length.
				rw = getWidget().getRectangle().getHeight();
			}
			
			if (sw > rw) {
				return true;
			}
			
			return false;
		}
		
		return false;
	}

	@Override
	public JComponent createEditorComponent() {
		// Registers this editor as a change listener on the field before choosing the editor type,
		// so that flag changes reach flagsChanged.
		TextFieldWidget f = (TextFieldWidget) getWidget();
		
		( (TextField2) f.getField()).addChangeListener(this);

		/*
		 * If the field is a date field handle it differently. Do not use the date field editor in debug mode.
		 */
		if (f.getTextField().getDateFormat() != null && !DebugLog.isDebugMode() ) {
			// The date pattern comes from the field's date format; the inner text field, not the
			// combo, carries the focus listener, so focusLost sees focus leaving the typed text.
			ComboFieldEditor editor = new ComboFieldEditor();
			editor.setDatePattern(f.getTextField()
					.getDateFormat().toPattern());
			editor.getTextField().addFocusListener (this);
			
			return editor;

		} else if (f.getTextField().getKeystrokeDateFormat() != null && f.getJavaScriptEngine() != null && !DebugLog.isDebugMode() ) {			
			// The keystroke date format is used only when a JavaScript engine is present, and
			// debug mode never gets the date editor.
			ComboFieldEditor editor = new ComboFieldEditor();
			editor.setDatePattern(f.getTextField().getKeystrokeDateFormat().toPattern());
			editor.getTextField().addFocusListener (this);
			
			return editor;		
		}

		/*
		 * If not a date field, use this normal text field processing.
		 */
		editor = new MultilineTextField(this);		
		// The document takes its fonts from the PDF document that owns the field's AcroForm.
		editor.setDocument(new RichFontDocument(new FontSource(f.getTextField().getAcroForm().getDocument())));
		editor.setPopupMode(1);
		
		// Rich text fields start left aligned and others centered; addEditor later applies the
		// widget's own horizontal alignment through applyAlignment.
		if ( ((TextField2) this.getFormField()).isRichText() ) {
			editor.setAlignment(StyleConstants.ALIGN_LEFT);
		} else {
			editor.setAlignment(StyleConstants.ALIGN_CENTER);
		}
		
		editor.setup(this, ((TextFieldWidget) getWidget()).createTextStyle());
		editor.setWidget(f);
		
		editor.addKeyListener(this);
		
		// Swing's focus traversal keys are cleared so that Tab reaches keyPressed, which moves
		// focus itself.
		editor.setFocusTraversalKeysEnabled(false);
		editor.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		editor.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		editor.addFocusListener (this);
		
		configureEditor(editor);

		// The scroll pane constructor reads the editor field, so it must be created after the
		// assignment above.
		return new MultilineScrollPane();
	}
	
	public EditableTextPane getTextPane () {
		return editor;
	}
	
	/**
	 * Re-applies spell-check configuration to the current scroll-pane editor; it does nothing
	 * while the date editor is active.
	 */
	public void updateScrollBounds() {
		if (fieldComponent != null && fieldComponent instanceof MultilineScrollPane) {
			configureEditor(((MultilineScrollPane) fieldComponent).getTextEditor());
		}
	}

	/**
	 * Installs or removes the spell checker according to the field's do-not-spell-check flag, so
	 * the same method both sets up and reverses it.
	 */
	private void configureEditor(MultilineTextField edit) {
		if (!((TextField2) this.getFormField()).isDoNotSpellCheck()) {
			/*
			 * Install spell checking
			 */
			JavaVersion.installSpellChecker(edit, true, false, true);

		} else {
			/*
			 * Remove spell checking
			 */
			JavaVersion.removeSpellChecker (edit);
		}
	}

	/**
	 * {@inheritDoc}. Adds editor to viewer components. Sets editor options.
	 */
	@Override
	public void addEditor(JComponent editor) {
		super.addEditor(editor);
		
		if (editor instanceof MultilineScrollPane) {
			((MultilineScrollPane) editor).getTextEditor().setBounds(getEditorBounds());
		}

		// Every component passed here must implement FieldEditorComponent; otherwise this cast
		// fails after the component has already been added by super.
		FieldEditorComponent zo = (FieldEditorComponent) editor;
		zo.applySelectionColor (FormFieldEditor.selectionBlue);
		zo.applySelectedTextColor (FormFieldEditor.whiteColor);		
		zo.applyAlignment(getWidget().getHorzTextAlign());
	}

	/**
	 * Set up for editing of the form field. Inserts its value into the text field.
	 * 
	 * @throws PDFException
	 */
	@Override
	public void activateEditor() throws PDFException {
		/*
		 * Display the value in the text field.
		 */
		String s = ((TextField2) getWidget().getField()).getDisplayValue();
		((FieldEditorComponent) getEditor()).setEditorText(s);
	}

	@Override
	public void setActive (boolean active) throws PDFException {
		// Passing true commits the edited text through commitValue; passing false only stores it
		// with setValue.
		if (active) {
			/*
			 * Commit the edited value to the field.
			 */
			((TextField2) getWidget().getField()).commitValue((String) getValue());
		} else {
			/*
			 * Set the edited value on the field.
			 */
			((TextField2) getWidget().getField()).setValue((String) getValue());
		}
	}

	/**
	 * Return the value in the text field.
	 */
	@Override
	public Object getValue() {
		// Reads whichever editor is active, so the value is always the raw typed text, never the
		// masked display text.
		return ((FieldEditorComponent) getEditor()).getEditorText();
	}
	
	/**
	 * Password fields show one bullet per character, so "abc" becomes three bullets of the same
	 * length; other fields show the typed text unchanged.
	 */
	private String getDisplayText(){
		String sample = ((FieldEditorComponent) getEditor()).getEditorText();
	
		if (((TextFieldWidget)getWidget()).isPassword()) {
			char chars[] = sample.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = '\u2022';
			}
			return new String (chars);
		}
		return sample;
	}
	
	@Override
	public void beginEdit(boolean setCaretToClickedLocation) {
		// The inherited setup runs first; focus is then given to the date editor's text field or
		// to the prepared rich text editor, and all text is selected so that typing replaces it.
		super.beginEdit(setCaretToClickedLocation);
		
		if (fieldComponent instanceof ComboFieldEditor) {
			((ComboFieldEditor) fieldComponent).getTextField().requestFocus();
		} else if( fieldComponent instanceof MultilineScrollPane ) {
			((MultilineScrollPane) fieldComponent).getTextEditor().prepareForEditing();
			((MultilineScrollPane) fieldComponent).getTextEditor().requestFocus();
		}
		
		if (fieldComponent != null) {
			((FieldEditorComponent) fieldComponent).selectAllText();
		}
	}
	
	@Override
	public void endEdit() {
		super.endEdit();
		
		// Only the rich text editor has a document listener to remove; the date editor needs no
		// cleanup here.
		if (fieldComponent instanceof MultilineScrollPane) {
			((MultilineScrollPane)fieldComponent).getTextEditor().uninstallDocumentListener();
		}
	}
	
	@Override
	public void mousePressed (MouseEvent e) {
		super.mousePressed(e);
		
		/*
		 * Forward the click to the editor component.
		 */
		final FieldEditorComponent t = (FieldEditorComponent) getEditor();
		// Copies the press with the editor as source and the same coordinates, then delivers it on
		// a later event-queue turn, after the current press handling has finished.
		final MouseEvent pe = new MouseEvent (getEditor(), e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger());
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				t.forwardMouseEvent(pe);
			}
		});		
	}

	@Override
	public void flagsChanged() {
		/*
		 * Set the maximum length of text on the field and whether the text can scroll if it overflows.
		 */
		if (!hasNoEditor() && getEditor() instanceof PasswordField) {
			// Only a PasswordField editor carries a LimitedDocument; each limit is copied from the
			// widget only when it differs, with doNotScroll becoming the width limit.
			LimitedDocument d = (LimitedDocument) ((PasswordField) getEditor()).getDocument();
			
			if (d.getMaxLength() != ((TextFieldWidget)getWidget()).getMaxLength()) { 
				d.setMaxLength(((TextFieldWidget)getWidget()).getMaxLength());
			}
			if (d.isWidthLimited() != ((TextFieldWidget)getWidget()).doNotScroll()) {
				d.setWidthLimited(((TextFieldWidget)getWidget()).doNotScroll());
			}
			if (d.isCombFormat() != ((TextFieldWidget)getWidget()).isCombFormat()) {
				d.setCombFormat(((TextFieldWidget)getWidget()).isCombFormat());
			}
		}
	}
	

	@Override
	public void refreshEditor () {
	}
	
	@Override
	public void focusLost(FocusEvent e) {
		// Temporary focus losses, such as switching windows or opening a popup, leave editing
		// active.
		if (e.isTemporary()) {
			return;
		}
		
		boolean editingStopped = false;
		
		// For the date editor, editing stops when focus leaves the combo for anything other than
		// its text field, or leaves the text field for anything other than the combo.
		if (getEditor() instanceof ComboFieldEditor) {
			JTextField textField = ((ComboFieldEditor) getEditor()).getTextField();
			
			boolean focusToTextField = e.getComponent() == getEditor() && e.getOppositeComponent() != textField;
			boolean focusToMainComponent = e.getComponent() == textField && e.getOppositeComponent() != getEditor();
			editingStopped = focusToTextField || focusToMainComponent;
		} else {
			// For the rich text editor, both tests are computed, but editing stops only when the
			// losing component is the text editor itself and focus goes somewhere other than its
			// scroll pane.
			boolean focusToTextField = (e.getSource() == ((MultilineScrollPane) getEditor()).getTextEditor() && e.getOppositeComponent() != getEditor());
			boolean focusToMainComponent = (e.getSource() == getEditor() && e.getOppositeComponent() != ((MultilineScrollPane) getEditor()).getTextEditor());
			
			if (focusToTextField || focusToMainComponent) {
				editingStopped = getEditor() == null || e.getComponent() == ((MultilineScrollPane) getEditor()).getTextEditor();
			}
		}

		
		// Order matters here: end the local edit, tell the handler, run the field's blur actions,
		// then fire the field's focus event with code 1.
		if (editingStopped) {
			endEdit();
			
			try {
				getAnnotationHandler().editingStopped(this);
			} catch (PDFException pdfTk) {
				pdfTk.printStackTrace();
			}
			
			runBlurActions();

			if (getFormField() != null) {
				getFormField().fireFocus(1);
			}
		}
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		// Shift+Tab moves focus back from the editor component, while Tab asks the focus manager
		// for the next component, which is why the traversal keys were disabled.
		if (e.getKeyCode() == KeyEvent.VK_TAB && e.isShiftDown()) {
			e.consume();
			getEditor().transferFocusBackward();
		} else if (e.getKeyCode() == KeyEvent.VK_TAB) {
			e.consume();			
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		} else if (e.getKeyCode() == KeyEvent.VK_ENTER && isEditing()) {
			// Enter submits only while editing; the inherited handler still runs afterwards for
			// every key.
			try {
				getAnnotationHandler().editingSubmitted(this, true);
			} catch (PDFException pdfTk) {
				pdfTk.printStackTrace();
			}
		}

		super.keyPressed(e);
	}
	
	public void clearActiveComponent () {
		// Drops the reference to the active editor without ending the edit; later calls that cast
		// getEditor will see null.
		this.fieldComponent = null;
	}
	
	@Override
	public JComponent getEditor() {
		// Each call in rich text mode also refreshes the text editor's cursor, so the cursor
		// follows the editor as it is fetched.
		JComponent c = super.getEditor();
		
		if (c instanceof MultilineScrollPane) {
			editor.updateCursor();
		}

		return c;
	}

	/**
	 * Date field editor built on DateChooser with a ScrollableTextField as the typed editor and a
	 * calendar in a popup; it keeps the popup open while the month combo's own popup or keyboard
	 * navigation is changing the calendar.
	 */
	public class ComboFieldEditor extends DateChooser implements FieldEditorComponent, KeyListener {
		/**
		 * True while the month combo's popup is showing; the calendar popup ignores hide requests
		 * while it is set.
		 */
		private boolean popupVisible;
		/**
		 * Set only during moveSelection, so calendar changes caused by arrow keys cannot close the
		 * popup.
		 */
		private boolean adjusting;
		
		/**
		 * Keeps the calendar popup in the menu selection path while it is visible; it is added
		 * when the popup shows and removed when it really hides.
		 */
		private ChangeListener selectionListener;

		public ComboFieldEditor() {
			// The combo itself is not focusable, so keyboard focus lands on the text field or the
			// calendar.
			super(new CalendarPanel(false), null, null, new ScrollableTextField());
			setFocusable(false);
			calendar.setFocusTraversalKeysEnabled(false);
			
			// The calendar forwards its keys to keyPressed below for arrow navigation and
			// Enter/Tab confirmation.
			calendar.addKeyListener(this);
			
			((ScrollableTextField) getDateEditor()).addKeyListener(new KeyListener() {

				@Override
				public void keyTyped(KeyEvent e) {
				}

				@Override
				public void keyPressed(KeyEvent e) {
					// Down arrow in the typed field opens the calendar popup, the same as clicking
					// the button.
					if (e.getKeyCode() == KeyEvent.VK_DOWN) {
						calendarButton.doClick();
						e.consume();
					}
				}

				@Override
				public void keyReleased(KeyEvent e) {
				}
				
			});
			
			initialize();

			((JComboBox)calendar.getMonthChooser().getComboBox()).setPrototypeDisplayValue("XXXXXXXXXXXXXXX"); //$NON-NLS-1$
			((JComboBox)calendar.getMonthChooser().getComboBox()).setUI(new CalendarComboBoxUI());
			
			// An empty selection path is reset to the calendar popup so it stays open; a path led
			// by some other combo's popup hides this one and restores that path.
			selectionListener = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					MenuElement[] selectedPath = MenuSelectionManager.defaultManager().getSelectedPath();
					if (selectedPath.length == 0) {
						MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] {popup});
					} else if (selectedPath[0] instanceof ComboPopup && !(selectedPath[0] instanceof CalendarComboPopup)) {
						popup.setVisible(false);
						MenuSelectionManager.defaultManager().setSelectedPath(selectedPath);
					}
				}
			};
			
			popup = new JPopupMenu() {

				private static final long versionId = -6078272560337577761L;

				@Override
				public void setVisible (boolean visible) {
					// Showing always succeeds; hiding happens only when neither arrow navigation
					// nor the month popup is active, or when the popup reports that it was
					// canceled.
					Boolean canceled = (Boolean) getClientProperty("JPopupMenu.firePopupMenuCanceled"); //$NON-NLS-1$
					
					if (visible) {
						super.setVisible(visible);
						MenuSelectionManager.defaultManager().addChangeListener(selectionListener);
					} else { 
						if ((!adjusting && !popupVisible) || canceled != null && canceled) {
							MenuSelectionManager.defaultManager().removeChangeListener(selectionListener);
							super.setVisible(visible);
						}
					}

					// The month-popup flag is cleared after every call, so a blocked hide is
					// honored on the next request.
					popupVisible = false;
				}
			};
			// A lightweight popup is drawn inside the window's layered pane rather than in a
			// separate heavyweight window.
			popup.setLightWeightPopupEnabled(true);
			popup.add(calendar);

			((JComboBox)calendar.getMonthChooser().getComboBox()).addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(
						PopupMenuEvent e) {
					// These callbacks keep popupVisible matching the month combo's popup state for
					// setVisible above.
					popupVisible = true;
				}

				@Override
				public void popupMenuWillBecomeInvisible(
						PopupMenuEvent e) {
					popupVisible = false;
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
					popupVisible = false;
				}
			});
			
			// Use smaller button margins in Nimbus
			if ("Nimbus".equalsIgnoreCase(UIManager.getLookAndFeel().getName())) { //$NON-NLS-1$
			    // Nimbus gets 6-pixel content margins on the calendar button and on every day
			    // button, through per-component overrides.
			    UIDefaults nimbusOverrides = new UIDefaults();
			    nimbusOverrides.put("Button.contentMargins", new Insets(6,6,6,6)); //$NON-NLS-1$
			    calendarButton.putClientProperty("Nimbus.Overrides", nimbusOverrides); //$NON-NLS-1$
			    
			    JButton[] scrollBtn = calendar.getDayChooser().getDayButtons();
			    
			    for (int i = 0; i < scrollBtn.length; i++) {
			    	scrollBtn[i].putClientProperty("Nimbus.Overrides", nimbusOverrides); //$NON-NLS-1$
			    }
			} else if ("Mac OS X".equals(UIManager.getLookAndFeel().getName())) { //$NON-NLS-1$
				// The Mac look and feel gets raised bevel borders with the basic button UI on each
				// day button.
				JButton[] scrollBtn = calendar.getDayChooser().getDayButtons();
				
				for (int i = 0; i < scrollBtn.length; i++) {
					Border border = BorderFactory.createBevelBorder(BevelBorder.RAISED);
					scrollBtn[i].setBorder(border);
					
					scrollBtn[i].setUI(new BasicButtonUI());
				}
			} else if (UIManager.getLookAndFeel().getName().indexOf("Substance") > -1) {
				// Substance look and feels are matched by name substring, and each day button gets
				// its no-minimum-size property.
				JButton[] scrollBtn = calendar.getDayChooser().getDayButtons();
				
				for (int i = 0; i < scrollBtn.length; i++) {
					scrollBtn[i].putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
				}
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			super.actionPerformed(e);
			
			// Moves focus into the calendar so that its key listener receives the navigation keys.
			calendar.requestFocus();
		}

		@Override
		public void keyReleased(KeyEvent ke) {	
		}

		@Override
		public void keyPressed(KeyEvent ke) {
			// Enter and Tab re-set the current day to confirm it; propertyChange reacts to "day"
			// changes while the popup is visible.
			if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
				calendar.getDayChooser().setDay(calendar.getDayChooser().getDay());
			} else if (ke.getKeyCode() == KeyEvent.VK_TAB) {
				calendar.getDayChooser().setDay(calendar.getDayChooser().getDay());
			} else if (ke.getKeyCode() == KeyEvent.VK_UP) {
				// Up and Down move by a week and Left and Right by a day, through moveSelection.
				moveSelection(-7);
			} else if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
				moveSelection(7);
			} else if (ke.getKeyCode() == KeyEvent.VK_LEFT) {
				moveSelection(-1);
			} else if (ke.getKeyCode() == KeyEvent.VK_RIGHT) {
				moveSelection(1);
			}
		}
		
		@Override
		public void keyTyped(KeyEvent ke) {
		}
		
		/**
		 * Calendar.add rolls across months, so 30 January plus 7 becomes 6 February; clearing
		 * dateSelected marks the date as only highlighted, not yet chosen.
		 */
		private void moveSelection(int days) {
			adjusting = true;
			calendar.getCalendar().add(Calendar.DAY_OF_MONTH, days);
			calendar.setCalendar(calendar.getCalendar());
			adjusting = false;
			
			dateSelected = false;
		}

		@Override
		public void setFont(Font font) {
			// The font is re-derived from base size 18 when large fonts are enabled for the
			// viewer, and from 12 otherwise, through JavaVersion.adjustFontSize.
			if (ViewerSettings.useLargeFont(SingleLineEditor.this.getViewerBean())) {
				super.setFont(font.deriveFont(JavaVersion.adjustFontSize(font.getSize(), 18)));
			} else {
				super.setFont(font.deriveFont(JavaVersion.adjustFontSize(font.getSize(), 12)));				
			}
		}
		
		public JTextField getTextField () {
			return (JTextField) getDateEditor();
		}

		@Override
		public void forwardMouseEvent (MouseEvent e) {
			super.processMouseEvent(e);
		}

		@Override
		public void applySelectionColor (Color c) {
			getTextField().setSelectionColor(c);
		}
		
		@Override
		public void applySelectedTextColor (Color c) {
			getTextField().setSelectedTextColor(c);
		}
		
		@Override
		public void applyAlignment (int a) {
			getTextField().setHorizontalAlignment(a);
		}
		
		@Override
		public void setEditorText (String txt) {
			getTextField().setText(txt);
		}
		
		@Override
		public String getEditorText () {
			return getTextField().getText();
		}
		
		@Override
		public Highlighter getEditorHighlighter () {
			return getTextField().getHighlighter();
		}
		
		@Override
		public void selectAllText () {
			getTextField().selectAll();
		}
		
		@Override
		public void propertyChange (PropertyChangeEvent evt) {
			// Day changes count only while the popup is open: they mark a date as selected and
			// close the popup, then a positive day sets the calendar's date and a day of 0 or less
			// clears it.
			if (evt.getPropertyName().equals("day")) { //$NON-NLS-1$
				
				if (popup.isVisible()) {
					dateSelected = true;
					
					popup.setVisible(false);
					
					if (((Integer) evt.getNewValue()).intValue() > 0) {
						setDate((calendar.getCalendar().getTime()));
					} else {
						setDate(null);
					}					
				}
			} else {
				super.propertyChange(evt);
			}
		}		
	}

	/**
	 * Typed date editor that draws through FieldTextUI, with no border and zero margin, so the
	 * page appearance and view geometry decide the layout.
	 */
	class ScrollableTextField extends DateTextField {
		
		public ScrollableTextField() {
			super();
			
			setUI(new FieldTextUI());
			setBorder(null);
			setMargin(new Insets(0,0,0,0));
		}
		
		@Override
		public void processMouseEvent (MouseEvent e) {
			super.processMouseEvent(e);
		}
		
		@Override
		public void scrollRectToVisible (Rectangle rect) {
			// Horizontal scrolling is driven by the field's visibility model, measured in page
			// units.
			BoundedRangeModel model = getHorizontalVisibility();

			// The target rectangle and the visible extent are both mapped back into page space
			// with the inverse page transform before they are compared.
			Rectangle r = getInversePageTransform().createTransformedShape(rect).getBounds();
			
			Point2D p = new Point2D.Double(model.getExtent(), 0);
			getInversePageTransform().transform(p, p);
			
			// Take into account the margins of the text component. 
			Insets margin = getInsets();
			// Leaves 2 units of slack on the left and 4 in total; with an identity transform,
			// value 0, extent 100, no insets and a rectangle at x 95 width 10, nloc is 93 and nhi
			// is 107, so the value becomes 7.
			int nloc = r.x + model.getValue() - margin.left - 2;
			int nhi = nloc + r.width + 4;
			
			if (nloc < model.getValue()) {
				model.setValue(nloc);
			} else if (nhi > model.getValue() + p.getX()) {
				model.setValue((int) (nhi - p.getX()));
			}
		}

		/**
		 * Ends the edit and notifies the handler, like focusLost but without blur actions; handler
		 * errors are logged, not thrown.
		 */
		public void stopEditing () {
			SingleLineEditor.this.endEdit();
			
			try {
				SingleLineEditor.this.getAnnotationHandler().editingStopped(SingleLineEditor.this);
			} catch (Throwable t) {
				DebugLog.logError(t);
			}			
		}

	}
	
	/**
	 * Wraps the outer rich text editor with both scrollbars disabled; it paints the widget
	 * appearance underneath and keeps the caret visible when the editor is resized.
	 */
	class MultilineScrollPane extends JScrollPane implements FieldEditorComponent, ComponentListener {		
		public MultilineScrollPane() {			
			SingleLineEditor.this.editor.addComponentListener(this);

			// A transparent viewport lets the widget appearance drawn in paint show behind the
			// text.
			getViewport().setOpaque(false);
			setViewportView(SingleLineEditor.this.editor);			
			setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		}

		public MultilineTextField getTextEditor() {
			return SingleLineEditor.this.editor;
		}

		@Override
		public void applySelectionColor(Color c) {
			SingleLineEditor.this.editor.setSelectionColor(c);
		}		
		
		@Override
		public void applySelectedTextColor(Color c) {
			SingleLineEditor.this.editor.setSelectedTextColor(c);
		}
		
		/**
		 * Only the scroll pane's alignmentX is set; the text editor's own alignment comes from
		 * createEditorComponent.
		 */
		@Override
		public void applyAlignment(int a) {
			setAlignmentX(a);
		}

		@Override
		public void setEditorText(String txt) {
			SingleLineEditor.this.editor.setText(txt);
		}
		
		@Override
		public String getEditorText() {
			return SingleLineEditor.this.editor.getText();
		}
		
		/**
		 * The event is re-sourced to the text editor so that its listeners see it as their own.
		 */
		@Override
		public void forwardMouseEvent(MouseEvent e) {
			e.setSource(SingleLineEditor.this.editor);
			SingleLineEditor.this.editor.processMouseEvent(e);
		}
		
		@Override
		public Highlighter getEditorHighlighter () {
			return SingleLineEditor.this.editor.getHighlighter();
		}

		@Override
		public void selectAllText() {
			SingleLineEditor.this.editor.selectAll();				
		}

		@Override
		public void componentMoved(ComponentEvent e) {
			
		}

		@Override
		public void componentHidden(ComponentEvent e) {
			
		}
		
		@Override
		public void componentShown(ComponentEvent e) {
			
		}

		/**
		 * After a resize, the caret rectangle is shifted 2 pixels right and scrolled into view on
		 * a later event-queue turn; any exception, including a null caret rectangle, is ignored.
		 */
		@Override
		public void componentResized(final ComponentEvent e) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					try {
						JTextComponent editor = (JTextComponent)e.getSource();

						Rectangle caret = editor.modelToView(editor.getCaretPosition());

						caret.x += 2;
						editor.scrollRectToVisible(caret);
					} catch (Exception ee) {
						// ignore
					}
				}
			});
		}
		
		@Override
		public void setBounds(Rectangle rect) {
			super.setBounds(rect);

			
			// Padding is in page units; a delta transform scales it without translation, and the
			// absolute values keep margins positive under flipped or rotated transforms, so
			// padding 2 at scale 1.5 gives 3 pixels.
			Point2D.Double p = new Point2D.Double(((TextFieldWidget) getWidget()).getPadding(), 
					((TextFieldWidget) getWidget()).getPadding());
			
			// A parent that supplies its own transform is preferred over the page transform.
			if (getParent() instanceof PdfConstants) {
				((PdfConstants) getParent()).getTransform().deltaTransform(p, p);
			} else {
				getPageTransform().deltaTransform(p, p);
			}
			
			// The horizontal padding becomes the left inset and the vertical padding the right
			// inset.
			SingleLineEditor.this.editor.setMargin(new Insets (0, (int)Math.abs(p.getX()), 0, (int)Math.abs(p.getY())));			
		}
		
		@Override
		public void paint(Graphics graphics) {
			try {
				Graphics2D g2d = (Graphics2D) graphics;
				AffineTransform oldTransform = g2d.getTransform();

				// The cached widget appearance is drawn in page space first, then the transform is
				// restored so that Swing's own painting lands on top.
				g2d.transform(getPageTransform());

				((TextFieldWidget) annotation).paintCached(g2d);

				g2d.setTransform(oldTransform);
			} catch (PDFException e) {
				e.printStackTrace();
			}
			
			// This still runs after a PDFException, so the text is drawn even if the appearance
			// fails.
			super.paint(graphics);
		}
		
		@Override
		public void revalidate() {		
			super.revalidate();
			
			// Padding is scaled to pixels; padding 2 at scale 2 gives 4.
			int m = (int) (((TextFieldWidget) getWidget()).getPadding() * getScale());
			int top = 0;
			
			// The page, component and widget rotations are summed and normalized; when the total
			// is sideways, the padding moves from the left and right sides to the top and bottom.
			if (PdfUtil.normalizeRotation(((TextFieldWidget) getWidget()).getPageRotationAngle() + ((TextFieldWidget) getWidget()).getComponentRotation() + ((TextFieldWidget) getWidget()).getRotation()) % 180 != 0) {
				int tmp = m;
				m = top;
				top = tmp;
			}
			
			setBorder(BorderFactory.createEmptyBorder(top, m, top, m));
		}
	}

	/**
	 * Plain document that cleans and limits inserted text; maxWidth is fixed when the document is
	 * built, while the setters change only the length, width and comb flags.
	 */
	private class LimitedDocument extends PlainDocument {
		private int maxLength;
		private boolean widthLimited;
		private boolean combFormat;
		private double maxWidth;
		
		public LimitedDocument(int maxLength, boolean widthLimited, boolean combFormat) {
			super();
			this.maxLength = maxLength;
			this.widthLimited = widthLimited;
			this.combFormat = combFormat;
			
			// Rotation 90 or 270 uses the height as the text length, and both borders are
			// subtracted, so width 100 with border 1 gives 98.
			double w = getWidget().getRectangle().getWidth();
			
			// When the rotation of the text field is sideways, use the height as the width.
			if (getWidget().getRotation() % 180 != 0) {
				w = getWidget().getRectangle().getHeight();
			}
			
			this.maxWidth = w - getWidget().getBorderWidth()*2d;
		}
		
		@Override
		public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
			// A null insertion is ignored without error.
			if (str == null) {
				return;
			}
			
			char[] value = str.toCharArray();
			StringBuffer temp = new StringBuffer();

			// Characters below 32 are dropped except CR, LF and tab, which become spaces, so
			// "a\tb\n" becomes "a b ".
			for (int i = 0; i < value.length; i++) {
				if (value[i] >= 32) {
					temp.append(value[i]);
				} else if (value[i] == '\r' || value[i] == '\n' || value[i] == '\t') {
					temp.append (' ');
				}
			}
			
			str = temp.toString();

			// The width check applies only to scroll-limited fields that are not comb fields, and
			// it measures the text as it would look after the insertion.
			if (widthLimited && !combFormat) {
				StringBuffer txt = new StringBuffer(getText(0, getLength()));
				txt.insert(offset, str);
				
				// Text plus padding on both sides must stay below maxWidth; on overflow the user
				// hears a beep and a non-empty document rejects the whole insertion.
				if ( ((TextFieldWidget)getWidget()).stringWidth(txt.toString()) + 2*((TextFieldWidget)annotation).getPadding() >= maxWidth) {
					Toolkit.getDefaultToolkit().beep();
					
					if (getLength() != 0) {		
						return;
					}
					
					// In an empty document the insertion is cut from the end until it fits; the
					// loop stops at one character, so that character is kept even if it is still
					// too wide.
					for (int i = str.length()-1; i > 0; i--) {
						str = str.substring(0, i);
						
						if ( ((TextFieldWidget)getWidget()).stringWidth(str) + 2*((TextFieldWidget)annotation).getPadding() < maxWidth) {
							break;
						}
					}
				}
			}

			// A positive maxLength caps the total; a non-empty document rejects the whole
			// insertion, while an empty one with maxLength 5 keeps "abcde" from "abcdefg".
			if (maxLength > 0 && (getLength() + str.length()) > maxLength) {
				Toolkit.getDefaultToolkit().beep();
				
				if (getLength() != 0) {		
					return;
				}

				str = str.substring(0, maxLength);
			}

			// The cleaned text passes through the field's keystroke actions, with the current text
			// and the offset, and their result is what is inserted.
			super.insertString(offset, SingleLineEditor.this.runKeystrokeActions(str, getText(0, getLength()), offset), a);
		}	
		
		@Override
		public void remove (int off, int len) throws BadLocationException {
			super.remove (off, len);
		}

		public int getMaxLength() {
			return maxLength;
		}
		
		public boolean isWidthLimited() {
			return widthLimited;
		}
		
		public boolean isCombFormat() {
			return combFormat;
		}
		
		public void setMaxLength(int maxLength) {
			this.maxLength = maxLength;
		}
		
		public void setWidthLimited(boolean widthLimited) {
			this.widthLimited = widthLimited;
		}
		
		public void setCombFormat(boolean combFormat) {
			this.combFormat = combFormat;
		}
		
	}

	/**
	 * Text field editor with a LimitedDocument that blocks cut and copy on password fields unless
	 * JPasswordField's cutCopyAllowed client property is TRUE; committing the edit ends editing.
	 */
	private class PasswordField extends ContextTextField implements CommitListener, FieldEditorComponent {
		
		public PasswordField() {
			super();
			
			setUI(new FieldTextUI());
			setBorder(null);
			setMargin(new Insets(0, 0, 0, 0));
		}
		
		/**
		 * Same page-space scrolling as ScrollableTextField: 2 units of slack on the left and 4 in
		 * total.
		 */
		@Override
		public void scrollRectToVisible(Rectangle rect) {
			BoundedRangeModel model = getHorizontalVisibility();

			Rectangle r = getInversePageTransform().createTransformedShape(rect).getBounds();

			Point2D p = new Point2D.Double(model.getExtent(), 0);
			getInversePageTransform().transform(p, p);

			// Take into account the margins of the text component.
			Insets margin = getInsets();
			int nloc = r.x + model.getValue() - margin.left - 2;
			int nhi = nloc + r.width + 4;

			if (nloc < model.getValue()) {
				model.setValue(nloc);
			} else if (nhi > model.getValue() + p.getX()) {
				model.setValue((int) (nhi - p.getX()));
			}
		}
		
		@Override
		public void cut() {
			// A blocked cut or copy gives the look and feel's error feedback and leaves the text
			// and the clipboard unchanged.
			if (((TextField2) getWidget().getField()).isPassword() 
					&& (getClientProperty("JPasswordField.cutCopyAllowed") != Boolean.TRUE)) {  //$NON-NLS-1$
				UIManager.getLookAndFeel().provideErrorFeedback(this);
			} else {
				super.cut();
			}
		}
		
		@Override
		public void copy() {
			if (((TextField2) getWidget().getField()).isPassword() 
					&& (getClientProperty("JPasswordField.cutCopyAllowed") != Boolean.TRUE)) {  //$NON-NLS-1$
				UIManager.getLookAndFeel().provideErrorFeedback(this);
			} else {
				super.copy();
			}
		}
		
		/**
		 * Commit ends the edit and notifies the handler; any Throwable is logged rather than
		 * propagated.
		 */
		@Override
		public void commitEdit() {
			SingleLineEditor.this.endEdit();

			try {
				SingleLineEditor.this.getAnnotationHandler().editingStopped(SingleLineEditor.this);
			} catch (Throwable t) {
				DebugLog.logError(t);
			}
		}
		
		@Override
		public void applySelectionColor (Color c) {
			super.setSelectionColor(c);
		}
		
		@Override
		public void applySelectedTextColor (Color c) {
			super.setSelectedTextColor(c);
		}
		
		@Override
		public void applyAlignment (int a) {
			super.setHorizontalAlignment(a);
		}
		
		@Override
		public void setEditorText (String txt) {
			super.setText(txt);
		}
		
		@Override
		public String getEditorText () {
			return super.getText();
		}
		
		@Override
		public Highlighter getEditorHighlighter () {
			return super.getHighlighter();
		}
		
		@Override
		public void selectAllText () {
			super.selectAll();
		}		
		
		@Override
		public void forwardMouseEvent (MouseEvent e) {
			super.processMouseEvent(e);
		}
	}

	/**
	 * View that places the caret and paints text in page coordinates, so the editor lines up with
	 * the PDF rendering at any scale and rotation.
	 */
	private class FieldTextView extends FieldView {
		public FieldTextView(Element elem) {
			super(elem);
		}
		
		// Cursor position..
		@Override
		public int viewToModel(float fx, float fy, Shape a, Position.Bias[] bias) {
			// getValue here is the outer editor's, so offsets are computed against the raw editor
			// text, and an empty text always maps to offset 0.
			String text = getValue().toString();
		     
			if (text == null || text.length() == 0){
			  return 0;
			}
			 
			//assign a point to find on the format text
			Point2D.Double p = new Point2D.Double(fx - a.getBounds2D().getX(), fy);
			getInversePageTransform().transform(p, p);			
			
			JTextField container = (JTextField) getContainer();		
			double x = p.x;		
			double w = getInversePageTransform().createTransformedShape(a.getBounds2D()).getBounds2D().getWidth();
			
			// For sideways or upside down fields, measure x along the text direction.
			if (getWidget().getRotation() == 90) {
				// At 90 degrees the text runs along the height and x is measured back from the far
				// end; 180 mirrors x, and 270 uses y directly.
				w = getInversePageTransform().createTransformedShape(a.getBounds2D()).getBounds2D().getHeight();
				x = Math.abs(p.y - w);
			} else if (getWidget().getRotation() == 180) {
				x = Math.abs(p.x - w);
			} else if (getWidget().getRotation() == 270) {
				x = p.y;
				w = getInversePageTransform().createTransformedShape(a.getBounds2D()).getBounds2D().getHeight();
			}

			//getting the starting position of the text
			double xParsingHostPoint = TextFieldWidget.defaultInset + getAnnotation().getBorderWidth();
			// Left-aligned text starts at the default inset plus the border width; the branches
			// below replace this for centered or right-aligned text that fits.
			TextFieldWidget t = (TextFieldWidget)SingleLineEditor.this.getWidget();
			
			// If the text should be centered or align to right then we will have to reset the x position.
			if (SingleLineEditor.this.getWidget().getHorzTextAlign() == SwingConstants.CENTER &&
					w > t.stringWidth(text)) {
				// Centered text starts at half the free space; comb fields instead skip half the
				// empty cells with integer division, so maxLength 10 and 3 characters skip 3
				// cells.
				xParsingHostPoint = ((w - t.stringWidth(text)) / 2d);

				if (t.isCombFormat()) {
					xParsingHostPoint = t.getCombCellWidth() * ((t.getMaxLength() - text.length()) / 2); 
				}
			} else if (SingleLineEditor.this.getWidget().getHorzTextAlign() == SwingConstants.RIGHT &&
					w > t.stringWidth(text)) {
				// Right-aligned text starts after the free space, minus padding; comb fields use
				// cell count times cell width.
				xParsingHostPoint = (w - t.stringWidth(text)) - t.getPadding();

				if (t.isCombFormat()) {
					xParsingHostPoint = w - (t.getCombCellWidth() * text.length()) - t.getPadding();
				}
			} else if (getWidget().getRotation() == 90 || getWidget().getRotation() == 180) {
				// Scroll offset matters only for text that does not fit or is left aligned; it is
				// subtracted at 90 and 180 degrees and added otherwise.
				x -= container.getScrollOffset();
			} else {
				x += container.getScrollOffset();
			}
			 
			// Proportional text: find the character boundary nearest to x.
			if (!t.isCombFormat()){
				// Finds the first prefix whose last character's midpoint lies past x; with "ab",
				// prefix widths 10 and 20 and x 12, the loop stops at i 2 (12 < 15) and returns 1.
				double oldWidth = 0, strWidth = 0;
				int i = 1;

				for (; i <= text.length(); i++) {
					strWidth = t.stringWidth(text.substring(0, i));

					if (x - xParsingHostPoint < strWidth - ((strWidth - oldWidth) / 2d)) {
						break;
					}

					oldWidth = strWidth;
				}

				return i - 1;
			}

			// Comb fields locate a cell by division, clamped at 0; inside the text, a click up to
			// (cell + glyph width) / 2 into the cell stays before it, so with cell 10 and glyph 6,
			// 7 gives the offset and 9 the next one.
			int offset = Math.max((int)((x - xParsingHostPoint) /t.getCombCellWidth()), 0);
			
			if (offset >= 0 && offset < text.length()) {
				double strWidth = t.stringWidth(text.substring(offset, offset + 1));
				
				if ((x - xParsingHostPoint) - (offset * t.getCombCellWidth()) <= strWidth + ((t.getCombCellWidth() - strWidth) / 2d)) {
					return offset;
				}
				
				return offset + 1;
			}
			
			// Clicks beyond the last character place the caret at the end.
			return text.length();
		}
		
		@Override
		public Shape modelToView(int p0, Position.Bias b0, int p1, Position.Bias b1, Shape a) {
			// Range version: returns the page-transformed rectangle from p0 to p1 of the display
			// text, using the unrotated rectangle width.
			a = adjustAllocation(a);	 
			
	    	JTextField container = (JTextField) getContainer();
	    	TextFieldWidget t = (TextFieldWidget) getWidget();
	 
	    	String val = getDisplayText();
      	
	    	double x;
	    	
	    	// Right alignment puts the text's start at width minus text width minus padding;
	    	// centered text starts at half the free space; otherwise padding minus scroll offset.
	    	if (SingleLineEditor.this.getWidget().getHorzTextAlign() == SwingConstants.RIGHT &&
	    			t.getRectangle().getWidth() > t.stringWidth(val)) {
	    		x = t.getRectangle().getWidth() - t.stringWidth(val) - t.getPadding();
	    	} else if (SingleLineEditor.this.getWidget().getHorzTextAlign() == SwingConstants.CENTER &&
	    			t.getRectangle().getWidth() > t.stringWidth(val)) {
				x = (t.getRectangle().getWidth() - t.stringWidth(val)) / 2d;
			} else {
	    		x = t.getPadding() - container.getScrollOffset();
	    	}

	    	// Font leading is the line height, and the line is centered vertically in the
	    	// annotation rectangle.
	    	double fontH = getWidget().getAppearanceFont().getLeading();
			double y = (annotation.getRectangle().getHeight() - fontH) / 2d;
	 
			// Empty text yields a zero-width rectangle at the start position.
			if (val == null || val.length() == 0){					
				Rectangle2D.Double r = new Rectangle2D.Double(x, y, 0, fontH);
				
				return getPageTransform().createTransformedShape(r);
			}else {
				double left = 0d;
				double right = 0d;

				// Proportional text measures prefix widths, clamping offsets at or past the end to
				// the full width; comb text multiplies offsets by the cell width.
				if (!t.isCombFormat()){							
					if (p0 >= val.length()){							
						left = t.stringWidth(val);
						right = left;
					} else {
						left = t.stringWidth(val.substring(0, p0));
						if (p1 >= val.length()){
							right = t.stringWidth(val);
						}
						else
							right = t.stringWidth(val.substring(0, p1));						
					}
				} else {
					left = p0 * t.getCombCellWidth();
					right = p1 * t.getCombCellWidth();
				}
				
				Rectangle2D.Double r = new Rectangle2D.Double(x+left, y, right-left, fontH);
				return getPageTransform().createTransformedShape(r);
			}
		}

		/**
		 * Caret version: returns the rectangle covering the character at pos, or a zero-width bar
		 * at the end or in empty text, in view coordinates.
		 */
		@Override
		public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
			a = adjustAllocation(a);
	    	Rectangle2D.Double r = new Rectangle2D.Double();
	    	
	    	JTextField container = (JTextField) getContainer();
	    	TextFieldWidget t = (TextFieldWidget) getWidget();
			TextField2 f = (TextField2) getWidget().getField();
			 
	    	String val = getDisplayText();

	    	double x, w = t.getRectangle().getWidth();
	    	double h = t.getRectangle().getHeight();
	    	
	    	// For sideways rotations, width and height swap so that w is always the length along
	    	// the text.
	    	if (getWidget().getRotation() == 90 || getWidget().getRotation() == 270) {
	    		w = t.getRectangle().getHeight();
	    		h = t.getRectangle().getWidth();
	    	}
	    	
	    	if (SingleLineEditor.this.getWidget().getHorzTextAlign() == SwingConstants.RIGHT && w > t.stringWidth(val)) {
	    		// Right-aligned carets are anchored at the right edge minus padding and offset
	    		// leftwards; with w 100 and padding 2, x is 98, and pos 1 in "abc" with "bc" 20
	    		// wide gives 78.
	    		x = w - t.getPadding();
	    		
	    		if (getWidget().getRotation() == 180) {
	    			x += container.getScrollOffset();
	    		} else if (getWidget().getRotation() == 0) {
	    			x -= container.getScrollOffset();
	    		}
	    	} else if (SingleLineEditor.this.getWidget().getHorzTextAlign() == SwingConstants.CENTER &&
	    			w > t.stringWidth(val)) {
				x = (w - t.stringWidth(val)) / 2d;

				if (t.isCombFormat()) {
					// Centered comb text starts after half the empty cells, by integer division,
					// plus padding.
					x = t.getCombCellWidth() * ((t.getMaxLength() - val.length()) / 2) + t.getPadding(); 
				}				
				
				if (getWidget().getRotation() == 180) {
					x += container.getScrollOffset();
				}
			} else if (getWidget().getRotation() == 90) {
	    		// Left-aligned text at 90 degrees ignores the scroll offset; 180 adds it and other
	    		// rotations subtract it.
	    		x = t.getPadding();
	    	} else if (getWidget().getRotation() == 180) {
		    	x = t.getPadding() + container.getScrollOffset();
			} else {
	    		x = t.getPadding() - container.getScrollOffset();
			}
			
			double fontH = getWidget().getAppearanceFont().getLeading();
			double y = (h - fontH) / 2d;
	 
			if (val != null && val.length() != 0) {
				double left = 0d;
				double duck = 0d;
				
				// The comb layout here depends on the field's comb flag and a positive max length;
				// the caret box is one cell wide.
				if (f.isComb() && f.getMaxLength() > 0) {
					left = pos * t.getCombCellWidth();
					
					if (SingleLineEditor.this.getWidget().getHorzTextAlign() == SwingConstants.RIGHT) {
						if (pos >= val.length()) {
							left = 0;
						} else {
							// Right-aligned comb offsets count cells back from the right anchor,
							// so pos 1 of 3 characters is two cells left of it.
							left = -((val.length() - pos) * t.getCombCellWidth());
						}
					}

					duck = t.getCombCellWidth();
				} else if (pos >= val.length()){
					if (SingleLineEditor.this.getWidget().getHorzTextAlign() == SwingConstants.RIGHT &&
							w > t.stringWidth(val)) {
						left = 0;
					} else {
						left = t.stringWidth(val);
					}

					duck = 0d;
				} else {							
					if (SingleLineEditor.this.getWidget().getHorzTextAlign() == SwingConstants.RIGHT &&
							w > t.stringWidth(val)) {
						left = -t.stringWidth(val.substring(pos, val.length()));
					} else {
						left = t.stringWidth(val.substring(0, pos));
					}

					// Inside the text, the caret box is as wide as the character under it.
					duck = t.charWidth(val.charAt(pos));
				}

				r.setRect(left + x, y, duck, fontH);
				
				// Rotations remap the box: 90 swaps the axes and mirrors along w, 180 mirrors x,
				// and 270 swaps the axes only.
				if (getWidget().getRotation() == 90) {
					r.setRect(y, Math.abs(left - w) - x - duck, fontH, duck);
				} else if (getWidget().getRotation() == 180) {
					r.setRect(Math.abs(left - w) - x - duck, y, duck, fontH);					
				} else if (getWidget().getRotation() == 270) {
					r.setRect(y, left + x, fontH, duck);
				}
				
				return getPageTransform().createTransformedShape(r);
			}
			
			// Adjust the caret for position to 0
			if (x == 0) {
				// 1/scale is one view pixel in page units, 0.5 at scale 2, so a caret at x 0 moves
				// one pixel in.
				x += 1d / getScale();
			}
			
			r.setRect(x, y, 0, fontH);
		
			if (getWidget().getRotation() == 90) {
				r.setRect(y, Math.abs(x - w), fontH, 0);
			} else if (getWidget().getRotation() == 180) {
				r.setRect(Math.abs(x - w), y, 0, fontH);					
			} else if (getWidget().getRotation() == 270) {
				r.setRect(y, x, fontH, 0);
			}
			
			return getPageTransform().createTransformedShape(r);
		}
		
		@Override
		public void paint(Graphics g, Shape shape) {
			TextFieldWidget f = (TextFieldWidget) getWidget();
						
			Rectangle2D rec = shape.getBounds2D();
			
			Graphics2D g2d = (Graphics2D) g;
			// The allocation clip keeps appearance and text inside the field bounds.
			g2d.clip(rec);

			// Antialiasing and fractional metrics are switched on so that widths match stringWidth
			// measurements.
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			
			AffineTransform oldTransform = g2d.getTransform();
			// The marked-content appearance is drawn in page space, then the transform is restored
			// for the highlight pass.
			g2d.transform(getPageTransform());

			((TextFieldWidget) annotation).drawBmcContent(g2d);

			g2d.setTransform(oldTransform);
			
			JTextField container = (JTextField) getContainer();
			int scroll = - container.getScrollOffset();
			
			// The clip's left edge moves in by the padding, which keeps highlights and text out of
			// the left padding.
			rec.setFrame(rec.getX() + f.getPadding(), rec.getY(), rec.getWidth(), rec.getHeight());
			
			g2d.clip(rec);
			
			// Selection highlights are painted in view space, before the text, so the text draws
			// over them.
			if (((FieldEditorComponent) fieldComponent).getEditorHighlighter() != null) {
				((FieldEditorComponent) fieldComponent).getEditorHighlighter().paint(g2d);
			}

			g2d.transform(getPageTransform());
			// The translate comes after the page transform, so the negative scroll offset is
			// applied in page units.
			g2d.translate(scroll, 0);
			
			((TextFieldWidget)annotation).drawTextValue(g2d, getDisplayText());

			g2d.setTransform(oldTransform);
		}
		
		@Override
	    public float getPreferredSpan (int axis) {
	    	TextFieldWidget f = (TextFieldWidget) getWidget();

	    	switch (axis){
	    	case View.X_AXIS:
	    		// Comb fields prefer the full comb width, cell width times max length, in page
	    		// units; other text prefers its width plus 2, converted to view units, and empty
	    		// text prefers 0.
	    		if (f.isCombFormat()) {
	    			return (float) f.getCombCellWidth() * f.getMaxLength();
	    		}

				final String text = ((JTextField) this.getContainer()).getText();

				if ((text != null) && (text.length() != 0)) {
					Point2D.Double p = new Point2D.Double(f.stringWidth(text) + 2, 0);
					getPageTransform().deltaTransform(p, p);

					return (float) p.x;
				}
				
				return 0f;
			case View.Y_AXIS:
				// Preferred height is the font leading converted to view units.
				double h = f.getAppearanceFont().getLeading();
		    	Point2D.Double p = new Point2D.Double(0, h);
		    	
				getPageTransform().deltaTransform(p, p);

				return (float) p.y;
			default:
	    		return super.getPreferredSpan(axis);
	    	}
	    }	
	}
	
	/**
	 * Text UI that installs FieldTextView for the whole element, the default highlighter, and a
	 * caret drawn from this view's geometry.
	 */
	protected class FieldTextUI extends BasicTextFieldUI {
		@Override
		public View create(Element elem) {
			return new FieldTextView(elem);
		}
		
		@Override
		public View create (Element elem, int start, int end) {
			// Null is returned for sub-range views; the single FieldTextView from create(Element)
			// covers the whole field.
			return null;
		}
		
		@Override
		protected Highlighter createHighlighter() {
			return new DefaultHighlighter();
		}
		
		@Override
		protected Caret createCaret() {
			return new BasicTextUI.BasicCaret() {
				@Override
				protected Highlighter.HighlightPainter getSelectionPainter() {
					// Selections use the default painter with the component's selection color.
					return DefaultHighlighter.DefaultPainter;
				}
				
				@Override
				public void paint(Graphics g) {
					// The caret is placed through the component's UI modelToView, which reaches
					// FieldTextView, so it follows rotation, alignment and comb layout.
					if (isVisible()) {
						try {
							JTextComponent c = null;
							
							if (fieldComponent instanceof PasswordField) {
								c = (PasswordField) fieldComponent;
							} else if (fieldComponent instanceof ComboFieldEditor) {
								c = ((ComboFieldEditor) fieldComponent).getTextField();
							}
							
							// The component is the PasswordField, or the date editor's text field.
							Rectangle r = c.getUI().modelToView(c, getDot(), Position.Bias.Forward);
							
							// A zero-size rectangle draws nothing; otherwise a one-pixel vertical
							// line spans the rectangle's height in the caret color.
							if (r != null && !((r.width == 0) && (r.height == 0))) {
								g.setColor(c.getCaretColor());
								g.drawLine(r.x, r.y, r.x, r.y + r.height - 1);
							}
						} catch (BadLocationException e) {
							
						}
					}
				}
			};
		}
	}
}
