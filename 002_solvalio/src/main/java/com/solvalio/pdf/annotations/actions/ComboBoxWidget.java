/*
 * Edits a combo-box form field on a page through a Swing combo box whose model holds the field's
 * export options, while the custom editor and renderer show the matching display options. A
 * selection goes through itemStateChanged, which runs keystroke actions and writes the value at
 * once only when the field commits on selection change. Otherwise the value is written on focus
 * loss or through commitEdit. Field change callbacks resync the model, renderer, editor and fonts.
 * paint draws a drop arrow on the edge that matches the combined page and widget rotation.
 * mousePressed tests the same geometry to set arrowPressed, which grabFocus reads to decide on
 * focus and the popup.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.form.field.FieldChangeListener;
import com.solvalio.pdf.print.ViewerSwingUtils;
import com.solvalio.pdf.print.FontListCellRenderer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class ComboBoxWidget extends FormFieldEditor implements ItemListener, FieldChangeListener {
	/**
	 * Downward-pointing triangle 6 units wide and 4 tall in unscaled units; paint and
	 * isInsideArrow both scale it by getScale() before use.
	 */
	private static final GeneralPath dropArrow;
	static {
		dropArrow = new GeneralPath();
		dropArrow.moveTo(0, 0);
		dropArrow.lineTo(3, 4);
		dropArrow.lineTo(6, 0);
		dropArrow.lineTo(0, 0);
	}
	/**
	 * Set on every mouse press from isInsideArrow, and read by grabFocus and by the popup task
	 * that grabFocus defers.
	 */
	private boolean arrowPressed = false;
	
	public ComboBoxWidget(FormWidget formWidget, Point2D pageLocation, IPDFActionHandler annotationHandler) {
		super(formWidget, pageLocation, annotationHandler);
	}

	@Override
	@SuppressWarnings("unchecked")
	public JComponent createEditorComponent() {		
		com.solvalio.pdf.form.field.ComboBoxField choiceField = (com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField();
				
		// The model holds export values, so getSelectedItem and setSelectedItem work in export
		// values while ComboEditor and the renderer translate to display text.
		DefaultComboBoxModel cbmodel = new DefaultComboBoxModel(choiceField.getExportOptions());
		
		JComboBox combo = new CommitComboBox(cbmodel);
		if (choiceField.isEditable()) {			
			combo.setEditable(true);
		}
		
		// The custom editor is installed even when the field is not editable, so stored export
		// values still show as display text.
		combo.setEditor(new ComboEditor(choiceField.getExportOptions(), choiceField.getDisplayOptions()));
		
		// Spell checking needs both flags, because a non-editable combo has no text to check.
		if (choiceField.isSpellCheck() && choiceField.isEditable()){
			JavaVersion.enableSpellCheck((JTextComponent) ((ComboEditor) combo.getEditor()).getEditorComponent(), true, false, true);
		}
		
		combo.addItemListener(this);
		combo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		combo.setRenderer(new FontListCellRenderer(choiceField.getExportOptions(), choiceField.getDisplayOptions(), getAnnotation().getAppearanceFont()));
		combo.getEditor().getEditorComponent().addFocusListener(this);
		// Registering on the field makes later field changes call back into flagsChanged and
		// optionsChanged.
		choiceField.addListener(this);
		combo.getEditor().getEditorComponent().addKeyListener(this);
		// With traversal keys off, Tab reaches keyPressed, which moves focus itself.
		combo.getEditor().getEditorComponent().setFocusTraversalKeysEnabled(false);
		
		combo.setFont(ViewerSwingUtils.deriveDisplayFont(getAnnotation().getAppearanceFont(), (float) getAnnotation().getAppearanceFont().getSize(), combo.getFont()));

		return combo;
	}
	
	/**
	 * Re-applies the spell-check rule after the field's flags change. It does nothing until the
	 * editor component exists as a combo box.
	 */
	public void updateSpellCheck(){
		if (fieldComponent != null && fieldComponent instanceof JComboBox<?>){
			if (((com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField()).isSpellCheck() && ((com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField()).isEditable()){
				JavaVersion.enableSpellCheck((JTextComponent) ((ComboEditor) ((JComboBox<?>)fieldComponent).getEditor()).getEditorComponent(), true, false, true);
			} else {
				JavaVersion.disableSpellCheck((JTextComponent) ((ComboEditor) ((JComboBox<?>)fieldComponent).getEditor()).getEditorComponent());	
			}
		}
	}
	
	/**
	 * The active flag is not used. Each call writes the combo's current selection to the field.
	 */
	@Override
	public void setActive(boolean active) throws PDFException {
		((com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField()).setValue((String) getValue());	
	}

	@Override
	public Object getValue() {
		return ((JComboBox<?>) getEditor()).getSelectedItem();
	}
	
	/**
	 * Loads the field's stored value into the combo, the reverse of setActive.
	 */
	@Override
	public void activateEditor() {
		com.solvalio.pdf.form.field.ComboBoxField choiceField = (com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField();
		((JComboBox<?>) getEditor()).setSelectedItem(choiceField.getValue());
	}
	
	@Override
	public void itemStateChanged(ItemEvent ie) {
		// Only SELECTED events are handled, so the matching DESELECTED event for the previous item
		// does not run the actions a second time.
		if (ie.getStateChange() == ItemEvent.SELECTED){

			String currentValue;				
			//the current value might be a display value, or an export value
			//so just in case we were given an export value which is not the same as
			//the display value, convert it first to a display value for the a action
			currentValue = ie.getItem().toString();
			String newDisplayValue = ((com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField()).getDisplayValue(currentValue);
			String oldValue = ((com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField()).getValue();
			// A field with no value yet is treated as an empty string, so the action always
			// receives a non-null old value.
			if (oldValue == null) oldValue = ""; //$NON-NLS-1$
			//run the keystroke actions
			runKeystrokeActions(newDisplayValue, currentValue, oldValue.toString(), -1);
			
			// Only fields marked commit-on-selection-change are written here. Others wait for
			// focus loss or commitEdit.
			if (((com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField()).isCommitOnSelChange()){
				try {
					((com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField()).setValue(newDisplayValue);
					getAnnotationHandler().onFieldChanged(this);
				} catch (PDFException e) {
					if (DebugLog.isEnabled()){
						e.printStackTrace();
					}
				}					
			}
		}		
	}
	
	/**
	 * Commits the edit, notifies the handler, runs blur actions and fires the field's focus event,
	 * in that order. Temporary losses and focus events from components that are neither the editor
	 * nor its direct children are ignored.
	 */
	@Override
	public void focusLost(FocusEvent event) {
				
		//if this was a temporary focusLost, don't do anything.
		//Ignore focus events dispatching from elsewhere in the tree.
		if (event.isTemporary() || (getEditor() != null && event.getComponent() != getEditor() && event.getComponent().getParent() != getEditor()))
			return;
		
		if (getEditor() instanceof JComboBox<?>) {
			JComboBox<?> comboBox = (JComboBox<?>) getEditor();
			// In an editable combo, focus moving to another child of the same combo (for example
			// its arrow button) is not a real blur, so nothing is committed.
			if (comboBox.isEditable() && event.getOppositeComponent().getParent() == comboBox) {
				return;
			}
		}
		
		endEdit();
		try {
			getAnnotationHandler().onFieldChanged(this);
		} catch (PDFException e) {
			e.printStackTrace();
		}
		runBlurActions();		
		if (getFormField() != null) {
			getFormField().fireFocus(1);
		}
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
	
		Container cont = getParent();
		
		// The arrow is drawn only when the widget sits directly on a PageView, because the
		// rotation comes from that view.
		if (cont != null && cont instanceof PageView){
			Graphics2D g2 = 	(Graphics2D)g.create();			
			
			Shape arrow = AffineTransform.getScaleInstance(getScale(), getScale()).createTransformedShape(dropArrow);
			Rectangle2D ab = arrow.getBounds2D();
								
			// The inset from the edge grows with the border. Padding 1 with style 'B' and width 1
			// gives 6 + 4 = 10; style 'S' with the same width gives 6 + 2 = 8.
			double border = 6 * getBorderPadding();
			if (annotation.getBorderStyle() == 'D' || annotation.getBorderStyle() == 'S'){
				border += annotation.getBorderWidth() * 2;
			}
			if (annotation.getBorderStyle() == 'B' || annotation.getBorderStyle() == 'I'){
				border += annotation.getBorderWidth() * 4;
			}
			
			//Place the arrow for the combined page and widget rotation
			int rotation = (int)Math.round(Math.toDegrees(((PageView)cont).getRotation())) - (getAnnotation().getRotation() % 360);
		
			// 0 places the arrow at the right edge, 90 at the bottom, 180 at the left and 270 at
			// the top. Any other angle, such as 45, leaves the arrow at the origin.
			if (rotation == 0){
				g2.translate(getWidth() - ab.getWidth() - border, (getHeight() - ab.getHeight()) / 2.0);
			} else if (rotation == 90 || rotation == -270){
				g2.translate((getWidth() - ab.getHeight()) / 2.0, getHeight() - ab.getWidth() - border);
			} else if (rotation == 180 || rotation == -180){		
				g2.translate(border, (getHeight() - ab.getHeight()) / 2.0);
			} else if (rotation == -90 || rotation == 270){
				g2.translate((getWidth() - ab.getHeight()) / 2.0, border);
			} 
			
			// After translation, the arrow is turned by the same angle about its own bounds so
			// that it points along the rotated widget.
			g2.transform(PdfUtil.rotationTransform(Math.toRadians(rotation), ab.getWidth(), ab.getHeight()).transform);
			g2.setColor(Color.gray);
			g2.fill(arrow);
			g2.setColor(Color.darkGray);
			g2.draw(arrow);		
		}
	}
	
	/**
	 * Pushes the field's editable flag and appearance font into the combo, renderer and editor
	 * font, but only once an editor exists.
	 */
	@Override
	public void flagsChanged() {
		if (!hasNoEditor()) {
			((JComboBox<?>) getEditor()).setEditable(((com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField()).isEditable());
			((FontListCellRenderer) ((JComboBox<?>) getEditor()).getRenderer()).setFontInfo(getAnnotation().getAppearanceFont());
			getEditor().setFont(ViewerSwingUtils.deriveDisplayFont(getAnnotation().getAppearanceFont(), (float) getAnnotation().getAppearanceFont().getSize(), getEditor().getFont()));
		}
	}

	/**
	 * Rebuilds the model in the field's export-option order, then refreshes the renderer and
	 * editor so that their export-to-display mapping matches the new list.
	 */
	@Override
	public void optionsChanged() {
		@SuppressWarnings("unchecked")
		DefaultComboBoxModel<String> cbmodel = (DefaultComboBoxModel<String>)((JComboBox<?>) getEditor()).getModel();
		cbmodel.removeAllElements();
		
		Vector<String> opts = ((com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField()).getExportOptions();
		for (int i = 0; i < opts.size(); i++) {
			cbmodel.addElement(opts.get(i));
		}
		
		refreshRenderer();
		refreshComboEditor();
	}

	private void refreshRenderer() {
		com.solvalio.pdf.form.field.ComboBoxField field = (com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField();
		((FontListCellRenderer) ((JComboBox<?>) getEditor()).getRenderer()).setData(field.getExportOptions(), field.getDisplayOptions());
	}
	
	/**
	 * The options are set before the item because setItem looks the item up in those options to
	 * find its display text.
	 */
	@SuppressWarnings("unchecked")
	private void refreshComboEditor() {
		com.solvalio.pdf.form.field.ComboBoxField field = (com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField();
		ComboEditor editor = (ComboEditor)((JComboBox)getEditor()).getEditor();
		editor.setOptions(field.getExportOptions(), field.getDisplayOptions());
		editor.setItem(field.getValue());
	}
	
	/**
	 * Holds parallel export and display lists. Entries at the same index pair an export value with
	 * the text shown for it.
	 */
	private class ComboEditor extends BasicComboBoxEditor {

		private List<String> exportOptions;
		private List<String> displayOptions;
		
		public ComboEditor(List<String> exportOptions, List<String> displayOptions) {
			this.exportOptions = exportOptions;
			this.displayOptions = displayOptions;
			
			// Each inserted string is treated as display text and mapped to its export value, with
			// null becoming "". Keystroke actions run with the current text and offset, and the
			// string they return is what actually gets inserted.
			editor.setDocument(new PlainDocument() { 
		        @Override
		        public void insertString(int offs, String s, AttributeSet a) 
		        		throws BadLocationException { 
		          String display = s;
		          String export = ((com.solvalio.pdf.form.field.ComboBoxField) getAnnotation().getField()).getExportValue(display);
		          if (export == null) export = ""; //$NON-NLS-1$
		          export = runKeystrokeActions(display, export, getText(0, getLength()), offs);
		          super.insertString(offs, export, a);
		        };
		      });
		}
	
		public void setOptions(List<String> exportOptions, List<String> displayOptions) {
			this.exportOptions = exportOptions;
			this.displayOptions = displayOptions;
		}
		
		/**
		 * Shows display text for an export value. With exports [A, B] and displays [Alpha, Beta],
		 * item B is found at index 1 and shows Beta. An item not in the list, or an index past the
		 * display list, shows its own string.
		 */
		@Override
		public void setItem(Object item) {
			String option = PdfUtil.valueToString(item);
			if (exportOptions != null){
				int index = exportOptions.indexOf(item);
				if (index >= 0 && index < displayOptions.size()){
					option = PdfUtil.valueToString((Object) displayOptions.get(index));
				}
			}
			editor.setText(option);
		}
		
		@Override
		protected JTextField createEditorComponent() {
			JTextField field = new EditorField("", 9); //$NON-NLS-1$
			field.setBorder(null);
			return field;
		}
		
		private class EditorField extends JTextField implements CommitListener {

			public EditorField(String str, int col) {
				super(str, col);
			}

			/**
			 * Skipping equal text avoids the document remove and insert that setText performs,
			 * which would otherwise run the keystroke actions again.
			 */
			@Override
			public void setText(String s) {
				if (getText().equals(s)) {
					return;
				}
				super.setText(s);
			}

			@Override
			public void setBorder(Border border) {
				if (!(border instanceof BasicComboBoxEditor.UIResource)) {
					super.setBorder(border);
				}
			}
		
			/**
			 * Commits through the same path as focus loss. Any Throwable from the handler is
			 * logged instead of being passed to the caller.
			 */
			@Override
			public void commitEdit() {
				endEdit();
				try {
					getAnnotationHandler().onFieldChanged(ComboBoxWidget.this);
				} catch (Throwable t) {
					DebugLog.logThrowable(t);
				}
			}
		}
	}
	
	private class CommitComboBox extends JComboBox implements CommitListener {		
		
		public CommitComboBox(DefaultComboBoxModel model) {
			super(model);
		}
	
		@Override
		public void commitEdit() {
			endEdit();
			try {
				getAnnotationHandler().onFieldChanged(ComboBoxWidget.this);
			} catch (Throwable t) {
				DebugLog.logThrowable(t);
			}
		}
			
		/**
		 * When the arrow was pressed on an editable combo, focus is passed on instead of taken.
		 * The popup opens later on the event thread, once the current event is done, and only if
		 * arrowPressed is still set.
		 */
		@Override
		public void grabFocus() {
			if (!isEditable() || !arrowPressed)
				super.grabFocus();
						
			if (arrowPressed && isEditable()){
				super.transferFocus();
			}
			
			// Show the popup when the arrow was pressed. 
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (arrowPressed) {
						showPopup();
					}
				}
			});
		}		
	}
	
	/**
	 * Tab and Shift+Tab are consumed so that the editor does not insert a tab, then focus moves
	 * forward or backward explicitly.
	 */
	@Override
	public void keyPressed(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_TAB && event.isShiftDown()){
			event.consume();
			getEditor().transferFocusBackward();
		} else if (event.getKeyCode() == KeyEvent.VK_TAB)
		{
			event.consume();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		// The hit test runs before the inherited handling, so anything that handling triggers
		// already sees the new flag.
		arrowPressed = isInsideArrow(e.getPoint());
		super.mousePressed(e);
	}
	
	/**
	 * Uses the same rotation cases as paint with one extra unit of border, and it overwrites the
	 * coordinates of the point passed in. At rotation 0 with width 100, scale 1, padding 1 and
	 * style 'S' width 1, the border is 9. The zone covers 6 + 9 = 15 from the right edge, so x
	 * from 85 to 100 hits. Any other angle, or a parent that is not a PageView, gives false.
	 */
	private boolean isInsideArrow(Point p){
		Shape arrow = AffineTransform.getScaleInstance(getScale(), getScale()).createTransformedShape(dropArrow);
		Rectangle2D box = arrow.getBounds2D();
		Container cont = getParent();
		if (cont != null && cont instanceof PageView){
			double border = 6 * getBorderPadding() + 1;
			if (annotation.getBorderStyle() == 'D' || annotation.getBorderStyle() == 'S'){
				border += annotation.getBorderWidth() * 2;
			}
			if (annotation.getBorderStyle() == 'B' || annotation.getBorderStyle() == 'I'){
				border += annotation.getBorderWidth() * 4;
			}
			
			int rotation = (int)Math.round(Math.toDegrees(((PageView)cont).getRotation())) - (getAnnotation().getRotation() % 360);
		
			if (rotation == 0){
				p.setLocation(getWidth() - p.getX(), 1);
				if (p.getX() <= box.getWidth() + border) return true;
				return false;
			} else if (rotation == 90 || rotation == -270){
				p.setLocation(1, getHeight() - p.getY());
				if (p.getY() <= box.getHeight() + border) return true;
				return false;
			} else if (rotation == 180 || rotation == -180){
				if (p.getX() <= box.getWidth() + border) return true;
				return false;
			} else if (rotation == -90 || rotation == 270){
				if (p.getY() <= box.getHeight() + border) return true;
				return false;
			} 
		}
		
		return false;
	}
}
