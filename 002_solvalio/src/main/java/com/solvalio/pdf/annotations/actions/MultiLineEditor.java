/*
 * Multi-line text editor for a text form field. On first use it builds an EditableTextPane inside
 * a scroll pane that paints the field's cached appearance under the text, sits over the field
 * rectangle in page coordinates and insets by padding and border (swapped for rotated fields).
 * activateEditor loads the field's display value into the pane. beginEdit and endEdit attach and
 * detach a document listener that rebuilds rich-text runs on every change. Losing focus ends the
 * edit, commits through the annotation handler and fires blur actions. Tab and Shift+Tab move
 * focus instead of inserting a tab.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.XfaContext;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.annotations.appearance.RichFontDocument;
import com.solvalio.pdf.annotations.appearance.TextFieldWidget;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.form.field.FieldChangeListener;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.util.DebugLog;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;

/**
 * This is the multi-line form text editor
 *
 */
public class MultiLineEditor extends FormFieldEditor implements FieldChangeListener, DocumentListener {
	/**
	 * Set only by createEditorComponent, so it is null until getEditor first runs. getValue and
	 * activateEditor use it directly and need the editor built first.
	 */
	private EditableTextPane textField;

	public MultiLineEditor(FormWidget form, Point2D pt, IPDFActionHandler handler2) {
		super(form, pt, handler2);

		if (getWidget().isEditable()) {
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		}
	}

	public Cursor getCursor() {
		if (hasCustomCursor()) {
			return getCustomCursor();
		}
		if (getWidget().isEditable()) {
			return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
		}

		return super.getCursor();
	}

	/**
	 * The scroll pane is built and added once. Later calls only move it to the current editor
	 * bounds, which change with page transform and scroll-bar visibility.
	 */
	public JComponent getEditor() {
		if (fieldComponent == null) {
			JComponent pane = createEditorComponent();
			addEditor(pane);
			fieldComponent = pane;
		} else {
			Rectangle editorBounds = getEditorBounds();
			fieldComponent.setBounds(editorBounds);
		}
		textField.updateCursor();
		return fieldComponent;
	}

	public EditableTextPane getTextField() {
		return textField;
	}

	public void focusGained(FocusEvent e) {
		super.focusGained(e);
		// Deferred with invokeLater so the caret scroll runs after focus handling and layout have
		// settled.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				JViewport v = ((JScrollPane) getEditor()).getViewport();
				DefaultCaret caret = (DefaultCaret) ((JTextComponent) v.getView()).getCaret();
				v.scrollRectToVisible(caret.getBounds());
			}
		});
	}

	/**
	 * Decides whether the wrapped text is taller than the field.
	 */
	protected boolean needsVerticalScroll() {
		TextFieldWidget fw = (TextFieldWidget) getWidget();
		if (fw.doNotScroll()) {
			return false;
		}

		double w = fw.getRectangle().getWidth();
		double h = fw.getRectangle().getHeight();

		// A rotation of 90 or 270 swaps the sides: a 100 by 40 rectangle rotated 90 wraps to width
		// 40 and compares against height 100.
		if (getWidget().getRotation() % 180 != 0) {
			w = fw.getRectangle().getHeight();
			h = fw.getRectangle().getWidth();
		}

		// Figure out the number of lines in our current display
		String txt = fw.getTextField().getValue();
		// The formatted display text is preferred. If it throws, the raw field value is used.
		try {
			txt = fw.getDisplayText();
		} catch (Exception ex) {
		}
		int lineCount = fw.wrapText(txt, w - fw.getPadding() * 2, null).size();

		// A trailing newline starts an empty last line, so it is counted as one more line.
		if (txt != null && txt.endsWith("\n")) {
			lineCount++;
		}

		double borderWidth = fw.getTextField().getTopInset(2.0);
		// With a first line of 14, line height 12 and 3 lines, the text needs 38. Adding a 2 top
		// inset gives 40, which needs scrolling in a field 36 high.
		if ((getTextHeight(lineCount)) + borderWidth > h) {
			return true;
		}

		return false;
	}

	public JComponent createEditorComponent() {
		EditableTextPane cmpt = new EditableTextPane(this) {

			// The pane re-bounds its scroll pane on every paint so the editor follows the field as
			// the page moves or zooms.
			public void paint(Graphics g) {
				JComponent editor = MultiLineEditor.this.getEditor();
				editor.setBounds(MultiLineEditor.this.getEditorBounds());
				super.paint(g);
			}

			@Override
			public void stopEditing() {
				((FormFieldEditor) getAnnotation()).endEdit();
				try {
					((FormFieldEditor) getAnnotation()).getAnnotationHandler().commitEditor((FormFieldEditor) getAnnotation());
				} catch (Throwable e) {
					DebugLog.log(e);
				}
			}

			@Override
			public void onTextChanged() {
			}

			@Override
			public void onSelectionChanged() {
				// Any selection change ends the edit.
				MultiLineEditor.this.endEdit();
			}

		};
		cmpt.setPopupMode(1);

		// Rich text is left-aligned and plain text is centred.
		if (((TextField2) getFormField()).isRichText()) {
			cmpt.setAlignment(StyleConstants.ALIGN_LEFT);
		} else {
			cmpt.setAlignment(StyleConstants.ALIGN_CENTER);
		}

		cmpt.setup(this, ((TextFieldWidget) getWidget()).createTextStyle());

		cmpt.addKeyListener(this);
		// The traversal keys are disabled and cleared so Tab reaches keyPressed below instead of
		// being consumed by the focus manager.
		cmpt.setFocusTraversalKeysEnabled(false);
		cmpt.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		cmpt.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		cmpt.addFocusListener(this);
		textField = cmpt;

		textField.setModel((XfaContext) getWidget());

		JScrollPane pnl = new JScrollPane() {

			public void paint(Graphics g) {
				try {
					// The field's cached appearance is drawn in page coordinates. The original
					// transform is restored before Swing paints the text on top. A PDFException is
					// printed and the pane still paints.
					Graphics2D g2d = (Graphics2D) g;
					AffineTransform saxf = g2d.getTransform();
					g2d.transform(getPageTransform());
					((TextFieldWidget) annotation).paintCached(g2d);
					g2d.setTransform(saxf);
				} catch (PDFException e) {
					e.printStackTrace();
				}
				super.paint(g);
			}

			public void revalidate() {
				super.revalidate();
				// Padding and border width are scaled to screen pixels. The empty border uses the
				// border width top and bottom and the padding left and right. With padding 2,
				// border 1 and scale 2, the insets are 2 top and 4 left. At a total rotation of 90
				// they become 4 top and 2 left.
				int p = (int) (((TextFieldWidget) getWidget()).getPadding() * getScale());
				int b = (int) (getWidget().getBorderWidth() * getScale());

				int rot = PdfUtil
						.normalizeAngle(((TextFieldWidget) getWidget()).getPageRotationAngle() + ((TextFieldWidget) getWidget()).getComponentRotation()
								+ ((TextFieldWidget) getWidget()).getRotation());
				if (rot % 180 != 0) {
					// Just swap them
					int tmp = p;
					p = b;
					b = tmp;
				}

				setBorder(BorderFactory.createEmptyBorder(b, p, b, p));
			}
		};
		// The custom viewport forwards scroll requests to the enclosing component, so the page
		// also scrolls to keep the caret visible.
		pnl.setViewport(new AdjustedViewport());
		pnl.setViewportView(cmpt);
		pnl.getViewport().setOpaque(false);
		pnl.getViewport().setFocusable(false);
		pnl.getVerticalScrollBar().setCursor(Cursor.getDefaultCursor());

		// Fields marked not to scroll never show a vertical scroll bar.
		if (((TextFieldWidget) getWidget()).doNotScroll()) {
			pnl.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		}

		((TextField2) getWidget().getField()).addChangeListener(this);

		// Spell checking follows the field's do-not-spell-check setting. reapplyFormatting repeats
		// this after the editor exists.
		applyTextStyle(cmpt);

		return pnl;
	}

	public void reapplyFormatting() {
		if (textField != null) {
			applyTextStyle(textField);
		}
	}

	/**
	 * Turns spell checking on or off for the text component.
	 */
	private void applyTextStyle(EditableTextPane textComponent) {
		if (!((TextField2) getFormField()).isDoNotSpellCheck()) {
			JavaVersion.enableSpellCheck(textComponent, true, false, true);
		} else {
			JavaVersion.disableSpellCheck(textComponent);
		}
	}

	/**
	 * Scrolls its own view first, then shifts the rectangle's y by how far the view moved and
	 * passes it to the parent. If the view moved 30 down, a rectangle at y 100 is forwarded at y
	 * 70.
	 */
	private class AdjustedViewport extends JViewport {
		public void scrollRectToVisible(Rectangle r) {
			Point2D p1 = getViewPosition();
			super.scrollRectToVisible(r);
			r.y = (int) (r.y - (getViewPosition().getY() - p1.getY()));
			((JComponent) getParent()).scrollRectToVisible(r);
		}
	}

	/**
	 * Writes the text without commitValue, then repaints the parent so the page shows the new
	 * value.
	 */
	public void saveValue(boolean bUndoable) throws PDFException {
		((TextField2) getWidget().getField()).setValue((String) getValue());
		getParent().repaint();
	}

	public Object getValue() {
		return textField.getText();
	}

	/**
	 * Activating commits the edited text to the field (formatting and validation run);
	 * deactivating only sets it as the field's value.
	 */
	@Override
	public void setActive(boolean active) throws PDFException {
		if (active) {
			((TextField2) getWidget().getField()).commitValue((String) getValue());
		} else {
			((TextField2) getWidget().getField()).setValue((String) getValue());
		}
	}

	/**
	 * Calling getEditor ensures the pane exists. The press is copied with the pane as source and
	 * the same coordinates, then replayed on the event queue after this event finishes, so the
	 * caret lands at the clicked point.
	 */
	public void mousePressed(MouseEvent e) {
		getEditor(); // Make sure its initialized
		super.mousePressed(e);
		final MouseEvent me2 = new MouseEvent(textField, e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(),
				e.getClickCount(), e.isPopupTrigger());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textField.processMouseEvent(me2);
			}
		});
	}

	public void keyPressed(KeyEvent e) {
		// Shift+Tab is tested first because the plain Tab branch would also match it.
		if (e.getKeyCode() == KeyEvent.VK_TAB && e.isShiftDown()) {
			// Special code to prevent the tab character
			e.consume();
			getEditor().transferFocusBackward();
		} else if (e.getKeyCode() == KeyEvent.VK_TAB) {
			// Special code to prevent the tab character
			e.consume();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}
	}

	public void activateEditor() throws PDFException {
		TextField2 field = (TextField2) getWidget().getField();
		// The display value, not the raw value, is what the user edits.
		String val = PdfUtil.asString((Object) field.getDisplayValue());

		if (!field.isRichText()) {
			// Plain text uses \n line endings only
			val = normalizeNewlines(val);
		}

		textField.setText(val);
	}

	/**
	 * Convert all \r, or \r\n to \n
	 */
	private String normalizeNewlines(String text) {
		// Example: "a\r\nb\rc" becomes "a\nb\nc". Replacing \r\n before \r keeps a CRLF pair from
		// turning into two newlines.
		if (text != null && text.length() != 0 && text.indexOf('\r') != -1) {
			return text.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
		}
		return text;
	}

	public void beginEdit(boolean comeFromMouseRelease) {
		super.beginEdit(comeFromMouseRelease);
		// The document listener is active only between beginEdit and endEdit. endEdit removes it.
		if (textField != null) {
			textField.addDocumentListener(this);
			textField.requestFocus();
		}
	}

	public void endEdit() {
		super.endEdit();
		if (textField != null) {
			textField.removeDocumentListener(this);
		}
	}

	/**
	 * Each change assumes the pane's document is a RichFontDocument and rebuilds its runs. The
	 * string only labels the caller.
	 */
	public void changedUpdate(DocumentEvent e) {
		((RichFontDocument) e.getDocument()).buildRuns("FTCE.docListen.changedUpdate()");
	}

	public void insertUpdate(DocumentEvent e) {
		((RichFontDocument) e.getDocument()).buildRuns("FTCE.docListen.insertUpdate()");
	}

	public void removeUpdate(DocumentEvent e) {
		((RichFontDocument) e.getDocument()).buildRuns("FTCE.docListen.removeUpdate()");
	}

	/**
	 * This is the rectangle the editor should be displayed in.
	 */
	public Rectangle getEditorBounds() {

		// The annotation rectangle is made relative to this component's origin. It is then mapped
		// by the parent's transform when the parent is a PdfConstants, or by the page transform
		// otherwise.
		Rectangle2D.Double nr = new Rectangle2D.Double();
		nr.setRect(annotation.getRectangle());
		nr.x -= origin.getX();
		nr.y -= origin.getY();

		Rectangle z;
		if (getParent() instanceof PdfConstants) {
			z = ((PdfConstants) getParent()).getTransform().createTransformedShape(nr).getBounds();
		} else {
			z = getPageTransform().createTransformedShape(nr).getBounds();
		}

		// A visible scroll bar widens the bounds by its width so the text area keeps the field's
		// width.
		if (fieldComponent != null && ((JScrollPane) fieldComponent).getVerticalScrollBar().isVisible()) {
			z.setSize(z.width + ((JScrollPane) fieldComponent).getVerticalScrollBar().getWidth(), z.height);

		}

		return z;
	}

	public void focusLost(FocusEvent e) {
		// Editing ends on a permanent focus loss from the pane (or before the pane exists) that
		// does not go to the scroll pane, or when the scroll pane loses focus to anything but the
		// pane. Moving focus between the pane and its scroll pane keeps the edit open. Evaluating
		// this calls getEditor, which builds the editor if it is missing.
		if (((!e.isTemporary() && (textField == null || e.getSource() == textField))
				&& e.getOppositeComponent() != getEditor())
						|| (e.getSource() == getEditor() && e.getOppositeComponent() != textField)) {
			endEdit();
			try {
				getAnnotationHandler().commitEditor(this);
			} catch (PDFException ex) {
				ex.printStackTrace();
			}
			// Blur actions run after the commit, so they see the saved value.
			runBlurActions();
			if (getFormField() != null) {
				getFormField().fireFocus(1);
			}
		}
	}

	public void resetColors() {
		hasNoEditor();
	}

	public void setColors() {
	}

	/**
	 * Height of the given number of text lines.
	 */
	private double getTextHeight(int lines) {
		// First-line height plus one line height for each further line. With 14, 12 and 3 lines
		// this gives 14 + 2 × 12 = 38.
		return ((TextFieldWidget) getWidget()).getLineMetrics().getFirstLineHeight() + (lines - 1) * ((TextFieldWidget) getWidget()).getLineHeight();
	}
}
