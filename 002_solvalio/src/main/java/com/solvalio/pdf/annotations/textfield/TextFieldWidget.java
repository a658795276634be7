/*
 * Provides the on-page editor for a PDF text form field. createEditor picks either a date combo
 * editor or a scroll pane around a shared FieldTextPane, and the widget's methods reach both
 * through EditorComponent to set, read, select and forward mouse input. Editing starts in
 * mousePressed or activateEditor; focusLost or Enter sends the editor text back into the
 * TextFieldImpl through the edit controller. FieldTextView and FieldTextFieldUI take over layout,
 * hit-testing, caret shapes and painting for the combo's inner text field, so these follow the
 * annotation's rotation, alignment, comb cells, text inset and scroll offset. The FieldTextPane is
 * built once by getTextEditor and kept in the editor field.
 */
package com.solvalio.pdf.annotations.textfield;

import com.solvalio.n.b;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.text.FieldDocument;
import com.solvalio.pdf.annotations.text.FieldTextPane;
import com.solvalio.pdf.annotations.text.TextEditorHost;
import com.solvalio.pdf.annotations.text.TextFieldAnnotation;
import com.solvalio.pdf.annotations.text.WidgetAnnotation;
import com.solvalio.pdf.form.fields.TextFieldImpl;
import com.solvalio.pdf.form.fields.TextFieldListener;
import com.solvalio.pdf.render.RenderHints;
import com.solvalio.pdf.util.AngleUtils;
import com.solvalio.pdf.util.DisplayUtils;
import com.solvalio.pdf.util.FontSpec;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.util.RenderingSettings;
import com.solvalio.pdf.viewer.FieldHighlighter;
import com.solvalio.pdf.viewer.PageViewPanel;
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
import java.util.Locale;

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
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.FieldView;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Widget for a text field annotation.
 */
public class TextFieldWidget extends AnnotationWidget implements TextFieldListener, TextEditorHost {
	
	/**
	 * Editor used for the formatted text content
	 */
	private FieldTextPane editor = null;

	
	
	/**
	 * The text cursor is installed only for editable annotations; read-only fields keep whatever
	 * cursor the superclass set.
	 */
	public TextFieldWidget(WidgetAnnotation annot, Point2D location, IPDFActionHandler actionHandler) {
		super(annot, location, actionHandler);

		if (this.getWidgetAnnotation().isEditable()){
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		}
	}

	/**
	 * Selection mode is checked first, so even an editable field shows the default cursor while
	 * widgets are being selected.
	 */
	@Override
	public Cursor getCursor() {
		if (isSelectionMode()){
			return getDefaultCursor();
		} else if (getWidgetAnnotation().isEditable()){
			return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
		}
		return super.getCursor();
	}
	
	/**
	 * Measures the formatted value, or the raw value if formatting throws, against the length of
	 * the field along its text direction. For rotations that are not a multiple of 180 that length
	 * is the rectangle height: with rotation 90, a 40 by 200 rectangle and 150 units of text, 150
	 * is compared with 200 and the result is false.
	 */
	protected boolean isTextOverflowing(){
    	TextFieldAnnotation widget = (TextFieldAnnotation) getWidgetAnnotation();

    	String content =  widget.getFieldInfo().getValue();
    	// The empty catch keeps the raw value from the field info whenever formatting fails.
    	try{
    		content = widget.getFormattedValue(true);
    	}catch (Exception e){
    	}

    	// The width comes from the annotation's own font metrics, so it is in field units like the
    	// rectangle it is compared with.
    	double contentWidth = widget.stringWidth(content);
    	double fieldWidth = widget.getRectangle().getWidth();
    	if (this.getWidgetAnnotation().getRotation() % 180 != 0){
    		fieldWidth = this.getWidgetAnnotation().getRectangle().getHeight();
    	}
    	if (contentWidth > fieldWidth){
    		return true;
    	}
    	return false;
    }

	/**
	 * Registers this widget as the field's listener before choosing the editor. A date format, or
	 * an alternate date format together with a format action, gives a ComboEditor whose text field
	 * uses the English locale and the format's pattern. Simple mode and every other field get the
	 * ScrollableTextEditor.
	 */
	@Override
	public JComponent createEditor() {
		TextFieldAnnotation widget = (TextFieldAnnotation) getWidgetAnnotation();
		((TextFieldImpl) widget.getField()).setListener(this);

		if (widget.getFieldInfo().getDateFormat() != null && !DebugLog.isSimpleMode()){
			ComboEditor cmb = new ComboEditor();
			cmb.getTextField().setLocale(Locale.ENGLISH);
			cmb.b(widget.getFieldInfo().getDateFormat().toPattern());
			cmb.getTextField().addFocusListener(this);
			return cmb;
		} else if (widget.getFieldInfo().getAlternateDateFormat() != null && widget.getFormatAction() != null && !DebugLog.isSimpleMode()){
			ComboEditor cmb = new ComboEditor();
			cmb.getTextField().setLocale(Locale.ENGLISH);
			cmb.b(widget.getFieldInfo().getAlternateDateFormat().toPattern());
			cmb.getTextField().addFocusListener(this);
			return cmb;
		} else {
			return new ScrollableTextEditor();
		}
	}

	/**
	 * Reapplies the editor format settings
	 */
	public void refreshEditorFormat(){
		// Only the scrollable editor has a FieldTextPane to rebind; while the combo editor is
		// active this does nothing.
		if (editorComponent != null && editorComponent instanceof ScrollableTextEditor){
			applyEditorFormat(((ScrollableTextEditor)editorComponent).getTextPane());
		}
	}

	/**
	 * The field decides between the custom binding set and the default bindings, so switching a
	 * field's binding mode needs refreshEditorFormat to take effect on a live editor.
	 */
	private void applyEditorFormat(FieldTextPane tEditor){
		if (!((TextFieldImpl)getFormField()).usesDefaultBindings()){
			JavaVersion.installKeyBindings(tEditor, true, false, true);
		} else {
			JavaVersion.installDefaultKeyBindings(tEditor);
		}
	}
	
	/**
	 * The superclass configures the component first. The scrollable editor's pane then gets the
	 * editor bounds, and the selection colours and horizontal alignment are applied through
	 * EditorComponent. The cast assumes the component came from createEditor.
	 */
	@Override
	public void configureEditor(JComponent editor){
		super.configureEditor(editor);
		if (editor instanceof ScrollableTextEditor){
			((ScrollableTextEditor)editor).getTextPane().setBounds(getEditorBounds());
		}
		EditorComponent tEditor = (EditorComponent) editor;
		tEditor.setSelectionColor(AnnotationWidget.SELECTION_COLOR);
		tEditor.setSelectedTextColor(AnnotationWidget.SELECTED_TEXT_COLOR);
		tEditor.setTextAlignment(getWidgetAnnotation().getHorzTextAlign());
	}
	
	
	@Override
	public void refreshEditorText(){
		// Loads the field's edit value rather than its displayed or formatted value.
		String s = ((TextFieldImpl) getWidgetAnnotation().getField()).getEditValue();
		((EditorComponent)getEditor()).setEditorText(s);
	}
	
	/**
	 * keepContent selects setRawValue; otherwise the text goes through setValue. Either way the
	 * editor text is read as a String through getEditorValue.
	 */
	@Override
	public void applyEditorValue(boolean keepContent) throws PDFException{
		if (keepContent){
			((TextFieldImpl) getWidgetAnnotation().getField()).setRawValue((String)getEditorValue());
		} else {
			((TextFieldImpl) getWidgetAnnotation().getField()).setValue((String)getEditorValue());	
		}
	}

	@Override
	public Object getEditorValue() {
		return ((EditorComponent)getEditor()).getEditorText();
	}
	
	/**
	 * Password fields are masked character for character, so "abc" becomes three bullets. The
	 * length stays the same, so caret indices still line up with the real text. modelToView and
	 * paint both measure this masked string, so caret positions match the bullets that are drawn.
	 */
	private String getDisplayText(){
		String content = ((EditorComponent)getEditor()).getEditorText();
		if (((TextFieldAnnotation)getWidgetAnnotation()).isPassword()){
			char[] chars = content.toCharArray();
			for (int i=0; i< chars.length; i++){
				chars[i] = '\u2022';// bullet
			}
			return new String(chars);
		}
		return content;
	}
  
	/**
	 * The combo editor gives focus to its inner text field. The text pane is put into edit mode
	 * before it takes focus. All text is then selected, so typing replaces the current value.
	 */
	@Override
	public void activateEditor(boolean checkOverlap) {
		super.activateEditor(checkOverlap);
		if (editorComponent instanceof ComboEditor){
			((ComboEditor)editorComponent).getTextField().requestFocus();
		} else if (editorComponent instanceof ScrollableTextEditor){
			((ScrollableTextEditor)editorComponent).getTextPane().beginEdit();
			((ScrollableTextEditor)editorComponent).getTextPane().requestFocus();
		}
		if (editorComponent != null){
			((EditorComponent)editorComponent).selectAll();
		}
	}
	
	@Override
	public void stopEditing(){
		super.stopEditing();
		// endEdit pairs with the beginEdit in activateEditor, so the pane leaves edit mode
		// whenever editing stops.
		if (editorComponent instanceof ScrollableTextEditor){
			((ScrollableTextEditor)editorComponent).getTextPane().endEdit();
		}
	}
	
	
	
	@Override
	public void mousePressed(final MouseEvent e){
		// Outside selection mode, a press in the popup area opens the popup and never reaches the
		// editor.
		if (!isSelectionMode() && isOverPopupArea(e)) {
			showPopup(e.getX(), e.getY());
		} else {
			super.mousePressed(e);
			// The event is rebuilt with the editor as its source and the same coordinates and
			// modifiers. It is delivered later on the event queue, so it reaches the editor after
			// the current event and super.mousePressed have finished.
			final EditorComponent editorComp = (EditorComponent) getEditor();
			final MouseEvent event = new MouseEvent(getEditor(), e.getID(),
					e.getWhen(), e.getModifiers(),
					e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger());
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					editorComp.forwardMouseEvent(event);
				}
			});
		}
	}

	/**
	 * The cursor is adjusted only when the text overflows; over the popup area it switches to the
	 * default cursor.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		//update cursor if text is overflowing
		if (!isSelectionMode() && isTextOverflowing()){
			setCursor(isOverPopupArea(e)?getDefaultCursor():getCursor());
		}
		super.mouseMoved(e);
	}
	
	@Override
	public void onEditorShown() {
	}
	
	@Override
	public void onEditorHidden() {
		
	}
	
	@Override
	public void focusLost(FocusEvent e) {
		// Temporary focus losses, such as a popup or another window taking focus for a moment,
		// never commit the edit.
		if (e.isTemporary()){
			return;
		}
		boolean commit = false;
		// Focus that moves between the combo and its own text field does not commit. Only focus
		// that leaves the pair does.
		if (this.getEditor() instanceof ComboEditor){
			JTextField txtComp = ((ComboEditor)getEditor()).getTextField();
			commit  = (e.getComponent() == getEditor() && e.getOppositeComponent() != txtComp);
			commit = commit || (e.getComponent() == txtComp && e.getOppositeComponent() != getEditor());
		} else if (e.getSource() == ((ScrollableTextEditor)getEditor()).getTextPane() && e.getOppositeComponent() != getEditor()
				|| e.getSource() == getEditor() && e.getOppositeComponent() != ((ScrollableTextEditor)getEditor()).getTextPane()){
			// For the scrollable editor, commit also requires the event to come from the text pane
			// itself.
			commit = (getEditor() == null || e.getComponent() == ((ScrollableTextEditor)getEditor()).getTextPane());
		}
		// The order is stop editing, commit, close the editor, then set the field's mode to 1. A
		// failed commit is printed, and the editor is still closed.
		if (commit){
			stopEditing();
			try {
				getEditController().commitWidget(this);
			} catch (PDFException e1) {
				e1.printStackTrace();
			}
			closeEditor();
			if (getFormField() != null){
				getFormField().setMode(1);
			}
		}
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		// The text pane's focus traversal keys are disabled in getTextEditor, so Tab arrives here
		// and focus is moved by hand. Shift-Tab goes backward from the editor; plain Tab goes to
		// the next component.
		if (e.getKeyCode() == KeyEvent.VK_TAB && e.isShiftDown()){
			e.consume();
			this.getEditor().transferFocusBackward();
		} else if (e.getKeyCode() == KeyEvent.VK_TAB ) {
			e.consume();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		} else if (e.getKeyCode() == KeyEvent.VK_ENTER && commitsOnEnter()){
			//commit on return
			try {
				getEditController().commitWidgetValue(this, true);
			} catch (PDFException e1) {
				e1.printStackTrace();
			}
		}
		super.keyPressed(e);
	}

	/**
	 * Drops the current editor component.
	 */
	public void clearEditor() {
		// Only drops the reference. It neither stops editing nor commits, so callers must do that
		// first if the value matters.
		editorComponent = null;
	}

	/**
	 * Each call on a scrollable editor also refreshes the text pane's layout, so the pane is laid
	 * out whenever the editor is fetched.
	 */
	@Override
	public JComponent getEditor() {
		JComponent com= super.getEditor();
		if (com instanceof ScrollableTextEditor){
			getTextEditor().updateLayout();
		}
		return com;
	}

	@Override
	public FieldTextPane getTextEditor() {
		// Built on first use and then reused. Its document takes its resources from the page's PDF
		// document, and rich-text fields get text mode 0 where others get mode 1. Focus traversal
		// keys are cleared so Tab and Shift-Tab reach keyPressed, and this widget listens for both
		// keys and focus.
		if (editor == null){
			editor = new FieldTextPane(this);
			editor.setDocument(new FieldDocument(getWidgetAnnotation().getPage().getDocument().getResources()));
			editor.setLineMode(1);
			if (((TextFieldImpl) getFormField()).isRichText()){
				editor.setTextMode(0);
			} else {
				editor.setTextMode(1);
			}
			editor.setHost(this, (((TextFieldAnnotation) getWidgetAnnotation()).getTextStyle()));
			editor.setAnnotation((TextFieldAnnotation) getWidgetAnnotation());
			editor.addKeyListener(this);
			editor.setFocusTraversalKeysEnabled(false);
			editor.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
			editor.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
			editor.addFocusListener(this);
			applyEditorFormat(editor);
		}
		return editor;
	}
	
	@Override
	public String getDefaultText(){
		return null;
	}
	
	@Override
	public Color getEditorTextColor() {
		return ((TextFieldAnnotation)getWidgetAnnotation()).getTextColor();
	}

	@Override
	public FontSpec getEditorFont() {
		return ((TextFieldAnnotation)getWidgetAnnotation()).getTextFont();
	}

	@Override
	public boolean isMultiline() {
		// The host reports a single-line editor with scrolling off, which the pane uses when
		// laying out the text.
		return false;
	}

	@Override
	public boolean isScrollingEnabled() {
		return false;
	}

	@Override
	public int getEditorAlignment() {
		return ((TextFieldAnnotation)getWidgetAnnotation()).getAlignHorizontal();
	}
	
	
	/**
	 * Date-editing combo. Its inner text field uses FieldTextFieldUI, and a custom popup menu
	 * stays open while the inner combo list is showing or while a date step is in progress. The
	 * arrow keys move the date through stepBy.
	 */
	public class ComboEditor extends com.solvalio.l.d.e implements EditorComponent, KeyListener{
		
		/**
		 * popupVisible is true while the inner JComboBox popup shows; adjusting is true only
		 * inside stepBy. Both stop the outer popup from closing.
		 */
		private boolean popupVisible, adjusting;
		private ChangeListener selectionListener;
		
		public ComboEditor(){
			super(new com.solvalio.n.e(false), null, null, new InnerTextField());
			((InnerTextField)h()).setOpaque(false);
			
			
			// The container is not focusable, so focus always lands on its text field. Focus
			// traversal is disabled on d so Tab reaches this class's keyPressed.
			this.setFocusable(false);
			
			d.setFocusTraversalKeysEnabled(false);
			d.addKeyListener(this);
			((InnerTextField)h()).addKeyListener(new KeyListener() {
				
				@Override
				public void keyTyped(KeyEvent paramKeyEvent) {
				}
				
				@Override
				public void keyReleased(KeyEvent paramKeyEvent) {
				}
				
				@Override
				public void keyPressed(KeyEvent paramKeyEvent) {
					// Down in the text field clicks j and consumes the key, so it does not also
					// move the caret.
					if (paramKeyEvent.getKeyCode() == KeyEvent.VK_DOWN){
						j.doClick();
						paramKeyEvent.consume();
					}
				}
			});
			i();
			
			((JComboBox)d.j().c()).setPrototypeDisplayValue("XXXXXXXXXXXXXXX");
			((JComboBox)d.j().c()).setUI(new b());

			// Keeps the outer popup the owner of the menu selection. If the path becomes empty, b
			// is reselected so it stays open. If the path starts with a ComboPopup that is not a
			// com.solvalio.n.d, b is hidden and that path is restored, so the inner list takes
			// over.
			selectionListener = new ChangeListener(){
				@Override
				public void stateChanged(ChangeEvent e) {
			    	MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			    	if (path.length == 0){
			    		MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[]{b});
			    		return;
			    	}
			    	if (path[0] instanceof ComboPopup && !(path[0] instanceof com.solvalio.n.d)){
			    		b.setVisible(false);
			    		MenuSelectionManager.defaultManager().setSelectedPath(path);
			    	}
				}
			};
			
			
			// Showing attaches the selection listener. A hide request succeeds only when no step
			// is in progress and no inner popup is showing, or when the cancel client property is
			// true. popupVisible is cleared after every call, so one hide request while the inner
			// list is open is swallowed and the next one closes the menu.
			b = new JPopupMenu(){
				private static final long serialVersionUID = -6078272560337577761L;

				@Override
				public void setVisible(boolean b) {
					Boolean canceled = (Boolean) getClientProperty( "JPopupMenu.firePopupMenuCanceled" );
					if (b) {
						super.setVisible(b);
						MenuSelectionManager.defaultManager().addChangeListener(selectionListener);
					} else if ((!adjusting && !popupVisible) || (canceled != null && canceled)) {
						MenuSelectionManager.defaultManager().removeChangeListener(selectionListener);
						super.setVisible(b);
					}
					popupVisible = false;
				}
				
			}; 
			b.setLightWeightPopupEnabled(true);
			// d is the only content of the popup menu.
			b.add(d);
			((JComboBox)d.j().c()).addPopupMenuListener(new PopupMenuListener() {
				
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					popupVisible = true;
				}
				
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					popupVisible = false;
				}
				
				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
					popupVisible = false;
				}
			});
			
			// The look and feel is matched by its reported name. Nimbus gets 6-pixel content
			// margins on j and on the buttons of d.f(). Mac OS X gets raised bevel borders and the
			// basic button UI. Substance gets its no-minimum-size flag.
			if ("Nimbus".equalsIgnoreCase(UIManager.getLookAndFeel().getName())){
				UIDefaults sd = new UIDefaults();
				sd.put( "Button.contentMargins", new java.awt.Insets(6,6,6,6));
				j.putClientProperty("Nimbus.Overrides", sd);
				JButton[] buttons = ((com.solvalio.n.c)d.f()).t();
				for (int i=0; i< buttons.length; i++){
					buttons[i].putClientProperty("Nimbus.Overrides", sd);
				}
				
			}else if ("Mac OS X".equals(UIManager.getLookAndFeel().getName())){
                JButton[] buttons = ((com.solvalio.n.c)d.f()).t();
                for (int i = 0; i < buttons.length; i++) {
                    Border b = BorderFactory.createBevelBorder(BevelBorder.RAISED);
                    buttons[i].setBorder(b);
                    buttons[i].setUI(new BasicButtonUI());
                }
			}
			else if (UIManager.getLookAndFeel().getName().indexOf("Substance") >-1){
				JButton[] buttons = ((com.solvalio.n.c)d.f()).t();
                for (int i = 0; i < buttons.length; i++) {
                	buttons[i].putClientProperty("substancelaf.buttonnominsize", Boolean.TRUE);
                }

			}
			
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// After the superclass handles the action, focus returns to d.
			super.actionPerformed(e);
			d.requestFocus();
		}
		
		@Override
		public void keyPressed(KeyEvent e) {
			// Enter and Tab run the same call on d.f(). Up and Down move the date by seven days,
			// Left and Right by one day.
			if (e.getKeyCode() == KeyEvent.VK_ENTER){
				d.f().e(d.f().i());
			} else if (e.getKeyCode() == KeyEvent.VK_TAB){
				d.f().e(d.f().i());
			} else if (e.getKeyCode() == KeyEvent.VK_UP){
				stepBy(-7);
			} else if (e.getKeyCode() == KeyEvent.VK_DOWN){
				stepBy(7);
			} else if (e.getKeyCode() == KeyEvent.VK_LEFT){
				stepBy(-1);
			} else if (e.getKeyCode() == KeyEvent.VK_RIGHT){
				stepBy(1);
			}
			
		}
		
		/**
		 * Calendar.add carries into the month, so stepping 7 from the 28th of a 30-day month gives
		 * the 5th of the next month. adjusting stays true while d is updated, so a hide request on
		 * the outer popup in that window is ignored. g is reset afterwards.
		 */
		private void stepBy(int i) {
			adjusting = true;
			d.o().add(Calendar.DAY_OF_MONTH, i); 
			d.b(d.o());
			adjusting = false;
			this.g = false;
		}

		@Override
		public void keyTyped(KeyEvent arg0) {
		}
		
		@Override
		public void keyReleased(KeyEvent arg0) {
		}
		
		
		@Override
		public void setFont(Font fnt) {
			if (DisplayUtils.isLargeFontContext(TextFieldWidget.this.getDisplayContext())){
				// The font size is passed through JavaVersion.limitFontSize with 18 in large
				// font contexts and 12 otherwise.
				super.setFont(fnt.deriveFont(JavaVersion.limitFontSize(fnt.getSize(), 18)));
			} else {
				super.setFont(fnt.deriveFont(JavaVersion.limitFontSize(fnt.getSize(), 12)));
			}
		}

		public JTextField getTextField() {
			return (JTextField)this.h();
		}
		
		@Override
		public void forwardMouseEvent(MouseEvent e){
			super.processMouseEvent(e);
		}

		@Override
		public void setSelectionColor(Color c) {
			getTextField().setSelectionColor(c);
		}

		@Override
		public void setSelectedTextColor(Color c) {
			getTextField().setSelectedTextColor(c);
		}

		@Override
		public void setTextAlignment(int align) {
			int alignment = JTextField.LEFT;
			if (align == 1){
				alignment = JTextField.CENTER;
			} else if (align == 2){
				alignment = JTextField.RIGHT;
			} 
			
			getTextField().setHorizontalAlignment(alignment);
		}

		@Override
		public void setEditorText(String content) {
			getTextField().setText(content);
		}

		@Override
		public String getEditorText() {
			return getTextField().getText();
		}

		@Override
		public Highlighter getHighlighter() {
			return getTextField().getHighlighter();
		}

		
		@Override
		public void selectAll() {
			getTextField().selectAll();
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Handled only while the popup is visible. It sets g, hides the popup, then passes
			// d.o()'s date to d(...) when the new day value is positive, or null when it is zero
			// or less. Other properties go to the superclass.
			if (evt.getPropertyName().equals("day")){
				if (b.isVisible()){
					this.g = true;
					b.setVisible(false);
					if (((Integer)evt.getNewValue()).intValue() > 0){
						d(d.o().getTime());
					} else{
						d(null);
					}
				}
			} else {
				super.propertyChange(evt);
			}
		}
		
	}
	
	
	/**
	 * Borderless text field with zero margins. FieldTextFieldUI gives it a FieldTextView, so its
	 * layout and painting follow the annotation geometry.
	 */
	class InnerTextField extends com.solvalio.l.d.c {
		
		public InnerTextField(){
			this.setUI(new FieldTextFieldUI());
			this.setBorder(null);
			this.setMargin(new Insets(0, 0, 0, 0));
		}
		
		
		@Override
		public void processMouseEvent(MouseEvent e) {
			super.processMouseEvent(e);
		}
		
		@Override
		public void scrollRectToVisible(Rectangle rectToVisible) {
			// Maps the requested rectangle and the visible extent into unrotated field
			// coordinates, then moves the horizontal scroll value just enough to show it, with 2
			// units of slack on the left and 4 extra on the width. Example: value 0, extent mapped
			// to 100, rectangle at 120 with width 6 and left inset 0 gives left 118 and right 128,
			// so the value becomes 28.
			BoundedRangeModel scrollModel = getHorizontalVisibility();
			
			Rectangle trs = getInverseTransform().createTransformedShape(rectToVisible).getBounds();
			Point2D p = new Point2D.Double(scrollModel.getExtent(), 0);
			getInverseTransform().transform(p, p);

			Insets i = getInsets();
			int left = trs.x + scrollModel.getValue() - i.left -2;
			int right = left + trs.width + 4;
			if (left < scrollModel.getValue() ) {
				scrollModel.setValue(left);
			} else if (right > (scrollModel.getValue() + p.getX())) {
				scrollModel.setValue((int) (right - p.getX()));
			}
		}

		/**
		 * Stops editing and commits this widget. Any Throwable from the commit is logged, not
		 * rethrown.
		 */
		public void commitEditorValue(){
			stopEditing();
			try {
				getEditController().commitWidget(TextFieldWidget.this);
			} catch (Throwable e) {
				DebugLog.log(e);
			}
		}
	}
	
	/**
	 * Scroll pane around the shared FieldTextPane. Scroll bars are never shown, and the viewport
	 * is transparent so the background painted in paint shows through. Resizing the pane scrolls
	 * the caret back into view.
	 */
	class ScrollableTextEditor extends JScrollPane implements EditorComponent, ComponentListener {
		
		public ScrollableTextEditor(){
			super();
			
			getTextEditor().addComponentListener(this);
			
			this.getViewport().setOpaque(false);
			this.setViewportView(getTextEditor());
			this.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			this.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		}
		
		public FieldTextPane getTextPane() {
			return getTextEditor();
		}

		@Override
		public void setSelectionColor(Color c) {
			getTextEditor().setSelectionColor(c);
		}

		@Override
		public void setSelectedTextColor(Color c) {
			getTextEditor().setSelectedTextColor(c);
		}

		@Override
		public void setTextAlignment(int align) {
			// The alignment code is passed straight through as the pane's alignmentX.
			this.setAlignmentX(align);
		}

		@Override
		public void setEditorText(String content) {
			getTextEditor().setText(content);
		}

		@Override
		public String getEditorText() {
			return getTextEditor().getText();
		}

		@Override
		public void forwardMouseEvent(MouseEvent e){
			// The source is moved to the text pane before dispatch, so the pane's listeners see
			// the pane, not the widget, as the origin.
			e.setSource(getTextEditor());
			getTextEditor().processMouseEvent(e);
		}
		
		@Override
		public Highlighter getHighlighter() {
			return getTextEditor().getHighlighter();
		}
		
		@Override
		public void selectAll() {
			getTextEditor().selectAll();
		}
		
		@Override
		public void componentHidden(ComponentEvent arg0) {
			
		}

		@Override
		public void componentMoved(ComponentEvent arg0) {
			
		}

		@Override
		public void componentResized(final ComponentEvent event) {
			// Deferred so it runs after the resize is laid out. The caret rectangle, moved 2
			// pixels right, is scrolled into view, and any failure is ignored.
			SwingUtilities.invokeLater(new Runnable() {
				public void run(){
					try {
						JTextComponent text = (JTextComponent) event.getSource();
						Rectangle endRect = text.modelToView(text.getCaretPosition());
						endRect.x+=2;
						text.scrollRectToVisible(endRect);
					} catch (Exception e) {
					}
				}
			});
		}
		
		@Override
		public void componentShown(ComponentEvent arg0) {
			
		}
		
		@Override
		public void setBounds(Rectangle r){
			super.setBounds(r);
			// The text inset becomes the left and right margins after passing through the page
			// transform when the parent is a PageViewPanel, or the widget transform otherwise.
			// With an inset of 2 under a 1.5 scale, both margins are 3. Top and bottom margins
			// stay 0.
			Point2D margin = new Point2D.Double(((TextFieldAnnotation)getWidgetAnnotation()).getTextInset(), ((TextFieldAnnotation)getWidgetAnnotation()).getTextInset());
			if (getParent() instanceof PageViewPanel){
				((PageViewPanel)getParent()).getPageTransform().transform(margin, margin);
			} else {
				getWidgetTransform().transform(margin, margin);
			}
			getTextEditor().setMargin(new Insets(0, (int)margin.getX(), 0, (int)margin.getY()));
			
		}
		
		/**
		 * The annotation background is drawn under the widget transform, and the transform is
		 * restored before super.paint draws the pane's text on top.
		 */
		@Override
		public void paint(Graphics g) {
			try{
				Graphics2D g2d = (Graphics2D)g;
				AffineTransform af = g2d.getTransform();
				g2d.transform(getWidgetTransform());
				if (RenderingSettings.isHintEnabled()){
					g2d.setRenderingHint(RenderHints.TEXT_HINT_KEY, RenderHints.TEXT_HINT_VALUE);
				}
				((TextFieldAnnotation)annot).paintBackground(g2d);
				g2d.setTransform(af);
			}catch(PDFException e){
				e.printStackTrace();
			}
			super.paint(g);
		}
		
		/**
		 * The horizontal margin is the text inset times the scale. When page, appearance and
		 * widget rotation add up to something other than a multiple of 180, it moves to the top
		 * and bottom. With inset 2, scale 2 and rotation 90, the border is 4 above and below and 0
		 * at the sides.
		 */
		@Override
        public void revalidate() {
			super.revalidate();
			int xother = 0;
			int xmargin = (int)(((TextFieldAnnotation)getWidgetAnnotation()).getTextInset() * getScale());
			if (AngleUtils.normalize(((TextFieldAnnotation)getWidgetAnnotation()).getPageRotation()+ ((TextFieldAnnotation)getWidgetAnnotation()).getAppearanceRotation() + ((TextFieldAnnotation)getWidgetAnnotation()).getRotation()) % 180 != 0){
				int tmp = xother;
				xother = xmargin;
				xmargin = tmp;
			}
			
			setBorder(BorderFactory.createEmptyBorder(xother, xmargin, xother, xmargin));
        }
	}
	
	
	/**
	 * View that computes caret positions and paints text in the annotation's own coordinates
	 * instead of Swing's unrotated field metrics.
	 */
	private class FieldTextView extends FieldView{
		public FieldTextView(Element elem) {
			super(elem);
		}

		@Override
		public int viewToModel(float fx, float fy, Shape a, Position.Bias[] bias) {
			// Empty text always maps to index 0.
			String text = getEditorValue().toString();
			if (text == null || text.length() == 0){
				return 0;
			}

			//convert the jtextfield coordinates to model coordinates
			Point2D.Double p = new Point2D.Double(fx - a.getBounds2D().getX(), fy);
			// Mouse coordinates are moved back into unrotated field space before any text width is
			// compared.
			getInverseTransform().transform(p, p);
			
			
			JTextField container = (JTextField) getContainer();
			
			double in = p.x;
			double actualWidth = getInverseTransform().createTransformedShape(a.getBounds2D()).getBounds2D().getWidth();
			// in becomes the distance along the text. At 90 it is measured back from the far end
			// of the height; at 180 it is mirrored across the width; at 270 it is the y
			// coordinate.
			if (getWidgetAnnotation().getRotation() == 90){
				actualWidth = getInverseTransform().createTransformedShape(a.getBounds2D()).getBounds2D().getHeight();
				in = Math.abs(p.y - actualWidth);
			} else if (getWidgetAnnotation().getRotation() == 180){
				in = Math.abs(p.x - actualWidth);
			} else if (getWidgetAnnotation().getRotation() == 270){
				in = p.y;
				actualWidth = getInverseTransform().createTransformedShape(a.getBounds2D()).getBounds2D().getHeight();
			}
			
			//calculate start location for string
			double startX = padding + getAnnotation().getBorderWidth();

			TextFieldAnnotation widget = (TextFieldAnnotation)getWidgetAnnotation();
			// Centring applies only when the text fits. Comb fields are centred in whole cells:
			// maxLength 10 with 4 characters starts 3 cells in.
			if ((getWidgetAnnotation()).getHorzTextAlign() == 1 && actualWidth > widget.stringWidth(text)){
				startX = (actualWidth - widget.stringWidth(text))/2.0; //center
				if (widget.isCombFormat()){
					//center					 
					startX = widget.getCombCellWidth() * ((widget.getMaxLength()-text.length())/2);
				}
				
			} else if ((getWidgetAnnotation()).getHorzTextAlign() == 2 && actualWidth > widget.stringWidth(text)){
				startX = (actualWidth - widget.stringWidth(text)) - widget.getTextInset(); //right 
				if (widget.isCombFormat()){
					startX = actualWidth - widget.getCombCellWidth()*(text.length()) - widget.getTextInset();
				}
			} else {
				if (getWidgetAnnotation().getRotation() == 90 || getWidgetAnnotation().getRotation() == 180){
					in-=container.getScrollOffset();
				} else {
					in+=container.getScrollOffset();
				}
			}
			
			if (widget.isCombFormat()){
				// Comb hit-test: pick the cell, then the position before the character if the
				// point is at or left of the glyph's right edge with the glyph centred in the
				// cell. With cell 20, glyph 8 and a point 25 from the start, the index is 1 and
				// the offset 5 is at most 14, so the result is 1.
				int index = Math.max((int)((in-startX)/widget.getCombCellWidth()), 0);
				if (index >= 0 && index < text.length()){
					double textWidth = widget.stringWidth(text.substring(index, index+1));
					if (in - startX - index*widget.getCombCellWidth() <= (widget.getCombCellWidth() - textWidth)/2.0 + textWidth){
						return index;
					}
					return index +1;
				}
				return text.length();
			} else {
				double size = 0;
				// A point maps to the first character whose midpoint lies to its right. With three
				// 10-wide characters and a point at 14, i=1 tests 5 and i=2 tests 15, so the
				// result is 1.
				for (int i=1; i<=text.length(); i++){
					double currentWidth = widget.stringWidth(text.substring(0, i));
					if (in-startX < currentWidth-(currentWidth-size)/2){
						return i-1;
					}
					size = currentWidth;
				}
				//if the location comes after the string length, we're at the end
				return text.length();
			}
		}
		
		
		/**
		 * @see javax.swing.text.FieldView#modelToView(int, java.awt.Shape, javax.swing.text.Position.Bias)
		 */
		@Override
		public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
			// Builds a caret or character rectangle in field units for the masked display text and
			// returns it through the widget transform. Rotations 90 and 270 swap width and height
			// first.
			adjustAllocation(a);
			JTextField container = (JTextField) getContainer();
    	
	    	TextFieldAnnotation widget = (TextFieldAnnotation)getWidgetAnnotation();
			TextFieldImpl field = (TextFieldImpl)getWidgetAnnotation().getField();
	    	String text = getDisplayText();

	    	double actualWidth = widget.getRectangle().getWidth();
	    	double actualHeight = widget.getRectangle().getHeight();
	    	if (getWidgetAnnotation().getRotation() == 90 || getWidgetAnnotation().getRotation() == 270){
	    		actualWidth = widget.getRectangle().getHeight();
	    		actualHeight = widget.getRectangle().getWidth();
			}
	    	
	    	double startX = 0;
			// Right-aligned text that fits is anchored at the right edge minus the inset, and
			// offsets are then measured backwards from there. The scroll offset is added at 180
			// and subtracted at 0.
			if ((getWidgetAnnotation()).getHorzTextAlign() == 2 && actualWidth > widget.stringWidth(text)){
				//initial scroll to the right
				startX = actualWidth - widget.getTextInset(); //right
				if (getWidgetAnnotation().getRotation() == 180){
					startX +=container.getScrollOffset();
				} else if (getWidgetAnnotation().getRotation() == 0){
					startX -=container.getScrollOffset();
				}
				
			} else if ((getWidgetAnnotation()).getHorzTextAlign() == 1 && actualWidth > widget.stringWidth(text)){
				startX = (actualWidth - widget.stringWidth(text))/2.0; //center
				if (widget.isCombFormat()){
					//center					 
					startX = widget.getCombCellWidth() * ((widget.getMaxLength()-text.length())/2) + widget.getTextInset();
				}
				if (getWidgetAnnotation().getRotation() == 180){
					startX +=container.getScrollOffset();
				} 
			}else {
				
				if (getWidgetAnnotation().getRotation() == 90){
					startX =widget.getTextInset();
				} else if (getWidgetAnnotation().getRotation() == 180){
					startX =widget.getTextInset() + container.getScrollOffset();
				} else {
					startX = widget.getTextInset() - container.getScrollOffset();
				}
				
			} 
			
			
			// Centres the line vertically: a height of 20 and a line height of 12 give 4.
			double startY = (actualHeight - getWidgetAnnotation().getTextMetrics().getLineHeight())/2;
			
			// For empty text, a zero-width caret is placed at the start. At startX 0 it moves
			// right by 1/getScale(): 0.5 field units at scale 2.
			if (text == null || text.length() == 0){
				if (startX == 0){
					startX+=1.0/getScale();
				}
				Rectangle2D.Double r = new Rectangle2D.Double(startX, startY, 0, getWidgetAnnotation().getTextMetrics().getLineHeight());
				
				if (getWidgetAnnotation().getRotation() == 90){
					r = new Rectangle2D.Double(startY, Math.abs(startX-actualWidth), getWidgetAnnotation().getTextMetrics().getLineHeight(),0);
				} else if (getWidgetAnnotation().getRotation() == 180){
					r = new Rectangle2D.Double(Math.abs(startX-actualWidth), startY,  0, getWidgetAnnotation().getTextMetrics().getLineHeight());
				} else if (getWidgetAnnotation().getRotation() == 270){
					r = new Rectangle2D.Double(startY, startX,  getWidgetAnnotation().getTextMetrics().getLineHeight(), 0);
				}
				
				return getWidgetTransform().createTransformedShape(r);
			}
			
				
			double offsetX = 0;
			double width = 0;
			
			
			// Comb positions are whole cells. For right alignment they are counted back from the
			// end: 4 characters, position 1 and cell 10 give an offset of -30. Positions at or
			// past the end give 0.
			if (field.isComb() && field.getMaxLength() > 0){
				offsetX = pos * widget.getCombCellWidth();
				if (getWidgetAnnotation().getHorzTextAlign() == 2){
					if (pos >= text.length()){
						offsetX = 0;
					} else {
						offsetX = -((text.length()-pos) * widget.getCombCellWidth());
					}
				}
				width =  widget.getCombCellWidth();
			} else {
				// A position at or past the end gives a zero-width caret after the last character,
				// or at the right anchor when right-aligned text fits. Otherwise the width is that
				// character's width.
				if (pos >= text.length()){
					
					//pos was at the end, 
					if ((getWidgetAnnotation()).getHorzTextAlign() == 2 && actualWidth > widget.stringWidth(text)){
						offsetX = 0;
					} else {
						offsetX = widget.stringWidth(text);
					}					
				} else {
					if ((getWidgetAnnotation()).getHorzTextAlign() == 2 && actualWidth > widget.stringWidth(text)){
						offsetX = -(widget.stringWidth(text.substring(pos, text.length())));
					} else {
						offsetX = widget.stringWidth(text.substring(0, pos));
					}
					width =  widget.getCharWidth(text.charAt(pos));
				}
			}
			
			Rectangle2D.Double r = new Rectangle2D.Double(offsetX + startX, startY, width, getWidgetAnnotation().getTextMetrics().getLineHeight());
			// Rotated rectangles swap their axes. At 90 and 180 the position is mirrored along the
			// run with abs(offsetX - actualWidth).
			if (getWidgetAnnotation().getRotation() == 90){
				 r = new Rectangle2D.Double(startY, Math.abs(offsetX-actualWidth)-startX-width,  getWidgetAnnotation().getTextMetrics().getLineHeight(), width);
			} else if (getWidgetAnnotation().getRotation() == 180){
				 r = new Rectangle2D.Double(Math.abs(offsetX-actualWidth)-startX-width, startY,  width, getWidgetAnnotation().getTextMetrics().getLineHeight());
			} else if (getWidgetAnnotation().getRotation() == 270){
				 r = new Rectangle2D.Double(startY, offsetX + startX,  getWidgetAnnotation().getTextMetrics().getLineHeight(), width);
			}
			return getWidgetTransform().createTransformedShape(r);
	    }	
	
		
		/**
		 * @see javax.swing.text.FieldView#modelToView(int, javax.swing.text.Position.Bias, int, javax.swing.text.Position.Bias, java.awt.Shape)
		 */
		@Override
		public Shape modelToView(int p0, Position.Bias b0, int p1, Position.Bias b1, Shape a) {
			adjustAllocation(a);
    	
	    	
	    	JTextField container = (JTextField) getContainer();
	    	
	    	
	    	TextFieldAnnotation widget = (TextFieldAnnotation)getWidgetAnnotation();
	    	String text = getDisplayText();

	    	double startX = 0;
			if ((getWidgetAnnotation()).getHorzTextAlign() == 2 && widget.getRectangle().getWidth() > widget.stringWidth(text)){
				startX = widget.getRectangle().getWidth() - widget.stringWidth(text) - widget.getTextInset(); //right
			} else if ((getWidgetAnnotation()).getHorzTextAlign() == 1 && widget.getRectangle().getWidth() > widget.stringWidth(text)){
				startX = (widget.getRectangle().getWidth() - widget.stringWidth(text))/2.0; //center
			}else {
				startX = widget.getTextInset() - container.getScrollOffset();
			} 
			
			
			double startY = (annot.getRectangle().getHeight() - getWidgetAnnotation().getTextMetrics().getLineHeight())/2;
			
			double endX = 0, beginX = 0, width = 0;
			if (text == null || text.length() == 0){
				Rectangle2D.Double r = new Rectangle2D.Double(startX, startY, 0, getWidgetAnnotation().getTextMetrics().getLineHeight());
				return getWidgetTransform().createTransformedShape(r);
			} else {
				// Comb ranges are whole cells; otherwise the ends are prefix widths, and a start
				// at or past the end gives an empty range at the end of the text.
				if (widget.isCombFormat()){
					beginX = p0 * widget.getCombCellWidth();
					endX = p1 * widget.getCombCellWidth();
				} else {
					if (p0 >= text.length()){
						beginX = widget.stringWidth(text);
						endX = beginX;
					} else {
						beginX =  widget.stringWidth(text.substring(0, p0));
						if (p1 >= text.length()){
							endX =  widget.stringWidth(text);
						} else {
							endX =  widget.stringWidth(text.substring(0, p1));
						}
					}
				}
				width = endX-beginX;
			}
			Rectangle2D.Double r = new Rectangle2D.Double(startX + beginX, startY, width,getWidgetAnnotation().getTextMetrics().getLineHeight());
			return getWidgetTransform().createTransformedShape(r);
		}
		
	
		/**
		 * @see javax.swing.text.FieldView#paint(java.awt.Graphics, java.awt.Shape)
		 */
		@Override
	    public void	paint(Graphics g, Shape a) {
			
			TextFieldAnnotation widget = (TextFieldAnnotation)getWidgetAnnotation();
	    	Rectangle2D rec = a.getBounds2D();
	
	    	Graphics2D g2d = (Graphics2D) g;
	    	g2d.clip(rec);

	    	//paint the appearance
	    	g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	    	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    	g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	    	AffineTransform af = g2d.getTransform();
	    	g2d.transform(getWidgetTransform());
	    	((TextFieldAnnotation)annot).paintAppearance(g2d);
	    	g2d.setTransform(af);
	    	
	    	// Negative so that scrolling forward moves the text left.
	    	int xOffset = -((JTextField)getContainer()).getScrollOffset();
	    	
	    	//paint the selection
	    	rec.setFrame(rec.getX()+widget.getTextInset(), rec.getY(), rec.getWidth(), rec.getHeight());
	    	
	    	g2d.clip(rec);
	    	
	    	if (((EditorComponent)editorComponent).getHighlighter() != null){
	    		((EditorComponent)editorComponent).getHighlighter().paint(g2d);
	    	}
	    	
	    	//paint the text
	    	g2d.transform(getWidgetTransform());
	    	
	    	g2d.translate(xOffset, 0);
	    	((TextFieldAnnotation)TextFieldWidget.this.annot).paintText(g2d, getDisplayText());
	    	g2d.setTransform(af);
	    }
		
		
		/**
		 * @see javax.swing.text.FieldView#getPreferredSpan(int)
		 */
		@Override
		public float getPreferredSpan(int axis) {
			TextFieldAnnotation widget = (TextFieldAnnotation)getWidgetAnnotation();
			switch (axis) {
			case X_AXIS:
				// Comb fields span maxLength cells in field units. Otherwise the text width plus 2
				// is delta-transformed into view units, and empty text gives 0.
				if (widget.isCombFormat()){
					return (float)widget.getCombCellWidth() * widget.getMaxLength();
				} else {
					String text = ((JTextField)getContainer()).getText();
					if (text == null || text.length() == 0){
						return 0;
					}
					Point2D.Double size = new Point2D.Double(widget.stringWidth(text)+2, 0);
					getWidgetTransform().deltaTransform(size, size);
					return (float) size.x;
				}
			case Y_AXIS:
				// Only the line height is transformed, so the height scales with the widget
				// transform but does not move with it.
				Point2D.Double heightTransf = new Point2D.Double(0, widget.getTextMetrics().getLineHeight());
				getWidgetTransform().deltaTransform(heightTransf, heightTransf);
				return (float) heightTransf.y;
			}
			return super.getPreferredSpan(axis);
		}
	}
	
	protected class FieldTextFieldUI extends BasicTextFieldUI{
		public FieldTextFieldUI(){
		}
		
		@Override
		public View create(Element elem) {
			// Every element gets a FieldTextView, so the whole field uses the annotation-aware
			// layout.
			return new FieldTextView((Element)elem);
		}
		
		@Override
		public View create(Element paramElement, int paramInt1, int paramInt2) {
			return null;
		}
		
		@Override
		protected Highlighter createHighlighter() {
			return new FieldHighlighter();
		}
		
		@Override
		protected Caret createCaret() {
			// The caret uses FieldHighlighter's default painter for selections. It draws a
			// one-pixel vertical line at the left edge of the combo text field's modelToView
			// rectangle, and draws nothing when that rectangle is null or empty.
			return new BasicCaret(){
				
				@Override
				protected Highlighter.HighlightPainter getSelectionPainter() {
					return FieldHighlighter.DefaultPainter;
				}
				
				@Override
				public void paint(Graphics g)
				{
					if(isVisible())
					{
						try
						{
							JTextComponent comp = null;
							if (editorComponent instanceof ComboEditor){
								comp = ((ComboEditor)editorComponent).getTextField();
							}
							Rectangle r = comp.getUI().modelToView(comp, getDot(), Position.Bias.Forward);
							if(r == null)
								return;
							if((r.width == 0) && (r.height == 0))
								return;
							g.setColor(comp.getCaretColor());
							g.drawLine(r.x, r.y, r.x, (r.y + r.height) - 1);
						}
						catch(BadLocationException e)
						{ }
					}
				}
			};
		}
		
	}

}
