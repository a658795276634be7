package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.actions.CommitListener;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.RichFontDocument;
import com.solvalio.pdf.annotations.appearance.TextFormatter;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.OverlayPanel;
import com.solvalio.pdf.print.TransformListener;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.TextChangeEdit;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.util.DebugLog;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.MessageFormat;

import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;

/**
 * In-place editor for a free-text annotation. It snapshots text and bounds when editing begins,
 * and commits an undo edit plus the new text on permanent focus loss, Escape or stopEditing.
 */
public abstract class AnnotationEditor extends EditableTextPane implements FocusListener, KeyListener, TransformListener, CommitListener {
	/** The glass pane's client property that holds the editor being edited in, if any. */
	public static final String ACTIVE_EDITOR = "ActiveEditor"; //$NON-NLS-1$

	protected String originalText;
	protected Rectangle2D originalBounds;

	public AnnotationEditor(SelectableAnnotationComponent comp) {
		super(comp);

		setAlignment(0);

		setup(comp, getTextAttributes());
		// The text pane's document reads the annotation's rotation and typing rules from it.
		setModel(getTextAnnotation());

		addFocusListener(this);
		addKeyListener(this);		
	}

	public abstract SimpleAttributeSet getTextAttributes();

	/**
	 * Rich text (XFA, as the annotation's /RC holds it) is read into the pane with its styles;
	 * plain text as the pane reads it.
	 */
	@Override
	public void setText(String text) {
		if (!TextFormatter.looksLikeXfa(text)) {
			super.setText(text);
			return;
		}
		RichFontDocument doc = (RichFontDocument) getDocument();
		try {
			doc.remove(0, doc.getLength());
			TextFormatter.parseXfaInto(new ByteArrayInputStream(text.getBytes("UTF-8")), doc, 0); //$NON-NLS-1$
		} catch (IOException e) {
			DebugLog.log(e);
		} catch (BadLocationException e) {
			DebugLog.log(e);
		}
		doc.buildRuns("AnnotationEditor.setText()"); //$NON-NLS-1$
	}

	/**
	 * The text of the pane as rich text (XFA, as the annotation's /RC holds it), with the styles
	 * given to it while editing.
	 */
	@Override
	public String getText() {
		StringWriter out = new StringWriter();
		try {
			TextFormatter.writeXfa(out, getDocument(), 0, getDocument().getLength());
		} catch (IOException e) {
			DebugLog.log(e);
			return super.getText();
		} catch (BadLocationException e) {
			DebugLog.log(e);
			return super.getText();
		}
		return out.toString();
	}
	
	@Override
	public abstract void onTextChanged();


	public FreeTextAnnotation getTextAnnotation() {
		return (FreeTextAnnotation) getAnnotation().getAnnotation();
	}

	protected AffineTransform getScaleTransform() {
		double ratio = getAnnotation().getScale();
		return AffineTransform.getScaleInstance(ratio, ratio);
	}
	
	public void updateBounds() {
		FreeTextAnnotation ann = getTextAnnotation();
		// Example: state 1, border 2 and margin 1 give 1+2+2+4 = 9. At scale 1.5 that is 13.5, so
		// the editor sits at (14, 14) and is floor(27)+1 = 28 px smaller each way.
		double padding = ann.getComponentBorderWidth() + ann.getBorderWidth() + ann.getBorderWidth() + ann.getCloudIntensity() * 4;
		
		padding = padding * getAnnotation().getScale();
		
		int sx = (int)Math.round(padding);
		int sy = sx;

		int newWidth = (int)(Math.floor(padding * 2)) + 1;
		int newHeight = (int)Math.floor(padding * 2) + 1;
		Dimension preferred = new Dimension(getAnnotation().getWidth() - newWidth, getAnnotation().getHeight() - newHeight);
		
		setLocation (sx, sy);
		setSize(preferred);
	}
	
	public void beginEditing() {
		// Passing false registers this pane as the layer's active editor and makes the font-size
		// combo non-focusable; true undoes both.
		setEditMode(false);
		
		// Snapshot compared against the final text to decide whether an undo edit is recorded:
		// the text as the pane writes it, so that a session that changes nothing leaves the
		// annotation (its /DA and appearance) as it was.
		originalText = getText();
		originalBounds = getParentBounds();
		updateCursor();
		setVisible(true);
		
		updateBounds();

		grabFocus();
		// The dirty flag makes the commit in onSelectionChanged run once per editing session.
		setDirty (true);
		// Typing lays the box out again (onTextChanged) until editing ends.
		installDocumentListener();

		
		getAnnotation().repaint();
		requestFocus();
	}

	protected void setEditMode(boolean mode) {
		PDFNotesBean bean = (PDFNotesBean) getAnnotation().getViewerBean();
		bean.getTextAnnotPropertiesToolBar().getJcbTextFontSize().setFocusable(mode);

		if (!mode) {
			AnnotationLayer alayer = (AnnotationLayer) getAnnotation().getViewerBean().getRootPane().getGlassPane();
			alayer.putClientProperty(ACTIVE_EDITOR, this);
		} else {
			AnnotationLayer alayer = (AnnotationLayer) getAnnotation().getViewerBean().getRootPane().getGlassPane();
			alayer.putClientProperty(ACTIVE_EDITOR, null);
		}
	}

	
	protected Rectangle2D getParentBounds() {
		return getParent().getBounds();
	}

	
	protected TextChangeEdit createUndoEdit(FreeTextAnnotation textAnnotation, String newText, String oldText, Rectangle2D originalBounds) {
		return new TextChangeEdit(textAnnotation, newText, oldText, originalBounds);
	}

	@Override
	public void onSelectionChanged() {
		// Later triggers, such as focus loss following Escape, return here once the first has
		// committed.
		if (!isDirty())	return;

		setEditMode(true);
		uninstallDocumentListener();
		String text = getText();

		// Null or unchanged text records no undo edit and applies nothing.
		if (text != null && !text.equals(originalText)) {

			try {
				// done editing, place an undo action in the stack

				TextChangeEdit undo = createUndoEdit(getTextAnnotation(), text, originalText, originalBounds);
				undo.setEditName(MessageFormat.format(Messages.getString("ChangeAnnotation"), getTextAnnotation().getDisplayName()));

				((PDFNotesBean) getAnnotation().getViewerBean()).getUndoManager().addEdit(undo);

			} catch (RuntimeException pdfe) {
				pdfe.printStackTrace();
			}
		}

		/**
		 * Transfer Focus to the Next Component
		 */
		if (this != null) {
			// Focus is transferred from the editor onto the layer
			OverlayPanel gpane = (OverlayPanel) getAnnotation().getViewerBean().getRootPane().getContentPane();
			gpane.grabFocus();
			setVisible(false);

			if (text != null && !text.equals(originalText)) {
				try {
					applyText();
				} catch (PDFException pdfe) {
					// Apply failures are printed only when debug logging is on.
					if (DebugLog.isDebug()) {
						pdfe.printStackTrace();
					}
				}
			}
		}

		setDirty(false);

		getAnnotation().repaint();
	}

	protected void setAnnotationContents(String text) {
		getTextAnnotation().setContents(text);
	}

	public void focusGained(FocusEvent arg0) {
		// Ignore
	}

	public void focusLost(FocusEvent arg0) {
		// Only permanent focus loss to another component commits; temporary loss, such as
		// switching windows, keeps the editor open.
		if (!arg0.isTemporary() && (this == null || arg0.getSource() == this) && arg0.getOppositeComponent() != this) {
			// selection is changing, 'commit' the text editing
			onSelectionChanged();
		}
	}

	/**
	 * Apply the current text to the annotation and repaint it.
	 */
	public void applyText() throws PDFException {
		setAnnotationContents(getText());
		
		getAnnotation().repaint();
	}
	
	public void stopEditing() {
		onSelectionChanged();
	}

	/**
	 * The viewer commits the edit of its focus owner (before the document is saved): the text
	 * being edited goes into the annotation.
	 */
	@Override
	public void commitEdit() {
		stopEditing();
	}
	
	/**
	 * @see java.awt.event.KeyListener#keyPressed(KeyEvent)
	 */
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// Commits first, then returns focus to the page and reselects the annotation
			// component.
			onSelectionChanged();
			OverlayPanel gpane = (OverlayPanel) getAnnotation().getViewerBean().getRootPane().getContentPane();
			gpane.grabFocus();
			
			getAnnotation().getViewerBean().getAnnotationManager().selectAnnotationComponent((AnnotationComponent) getAnnotation());
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {}

	@Override
	public void keyTyped(KeyEvent e) {}

	@Override
	public void transformChanging(double oldViewScale, AffineTransform oldViewTransform) {
	}

	@Override
	public void transformChanged(double newViewScale, AffineTransform newViewTransform) {
		refreshViewLayout();
	}
}
