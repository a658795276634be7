/*
 * Provides an abstract Swing editor for annotation text whose editor kit, document and font
 * metrics come from the PDF font layer. setup builds the kit from the annotation's document and
 * the given style, passes it the current alignment, and installs a highlighter that repaints the
 * pane on every highlight change. setText and getText pass text through TextCodec, and the
 * alignment chooses between the plain and the context-encoded forms. The document listener marks
 * the pane changed, rebuilds the document's runs and defers onTextChanged to the event thread.
 * setAlignment and setPopupMode must be called before setup, because setup reads both once.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.annotations.components.ActionTarget;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.font.PdfCustomFont;
import com.solvalio.pdf.font.SizedFont;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import javax.swing.text.DefaultHighlighter;
import com.solvalio.pdfViewer.icons.MeanderIcon;
import com.solvalio.pdf.dom.IPDFDocument;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.View;

public abstract class EditableTextPane  extends JEditorPane implements MouseListener, ActionListener, ActionTarget {
	/**
	 * The hotspot is scaled from a 24-unit grid to the icon size: if scaledSize(24) returns 48,
	 * vertCursor's hotspot is (20, 12) and horizCursor's is (12, 20); updateCursor picks between
	 * the two.
	 */
	protected static Cursor vertCursor = FontSizeUtil.createCursor(new MeanderIcon(FontSizeUtil.scaledSize(24), false, true), new Point((int)(10 * FontSizeUtil.scaledSize(24) / 24.0), (int)(6 * FontSizeUtil.scaledSize(24) / 24.0)));
	protected static Cursor horizCursor = FontSizeUtil.createCursor (new MeanderIcon(FontSizeUtil.scaledSize(24), false, false), new Point((int)(6 * FontSizeUtil.scaledSize(24) / 24.0), (int)(10 * FontSizeUtil.scaledSize(24) / 24.0)));

	/**
	 * Only read and written through setDirty and isDirty, and kept apart from changed.
	 */
	private boolean dirty;
	private SelectableAnnotationComponent annotation;
	/**
	 * Set by markChanged whenever the document listener fires and never cleared here, so
	 * subclasses must reset it themselves.
	 */
	protected boolean changed = false;
	/**
	 * Read by setup to configure the kit and by setText and getText to choose the codec; changing
	 * it after setup does not update the kit.
	 */
	private int alignment = ALIGN_LEFT;
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	/**
	 * Checked in setup, where it decides whether the mouse listener is added at all, and again in
	 * each mouse handler, which needs a value above zero.
	 */
	private int popupMode = POPUP_NONE;
	public static final int POPUP_NONE = 0;
	public static final int POPUP_READ_ONLY = 1;
	public static final int POPUP_EDITABLE = 2;

	private JPopupMenu popupMenu = null;
	private JMenuItem cutItem = null;
	private JMenuItem copyItem = null;
	private JMenuItem pasteItem = null;

	/**
	 * actionPerformed compares a menu item's action command with these same constants to choose
	 * cut, copy or paste.
	 */
	private static String CUT_COMMAND = "Cut";
	private static String COPY_COMMAND = "Copy";
	public static String PASTE_COMMAND = "Paste";
	private DocumentListener documentListener;

	/**
	 * Called on the event thread after each insert, remove or change event, once per event.
	 */
	public abstract void onTextChanged();
	public abstract void onSelectionChanged();

	public EditableTextPane(SelectableAnnotationComponent annotation) {
		this.annotation = annotation;
		this.setBorder(null);
	}

	public SelectableAnnotationComponent getAnnotation(){
		return annotation;
	}

	public void setup(SelectableAnnotationComponent annotation, SimpleAttributeSet style) {
		TextAnnotationBase base = this.createEditorKit(annotation.getAnnotation()
				.getDocumentContext().getDocument(), style);
		base.setAlignment(alignment);
		this.setEditorKit(base);

		// This is the only place the listener is added, so a popup mode set after setup while the
		// mode was POPUP_NONE never shows a menu.
		if(popupMode != POPUP_NONE)
			addMouseListener(this);

		setSelectionColor(FormFieldEditor.selectionBlue);

		setOpaque(false);

		setHighlighter(new DefaultHighlighter() {
			@Override
			public Object addHighlight(int p0, int p1, Highlighter.HighlightPainter p)
					throws BadLocationException {
				Object o = super.addHighlight(p0, p1, p);
				EditableTextPane.this.repaint();
				return o;
			}

			@Override
			public void removeHighlight(Object tag) {
				super.removeHighlight(tag);
				EditableTextPane.this.repaint();
			}

			@Override
			public void changeHighlight(Object tag, int p0, int p1)
					throws BadLocationException {
				super.changeHighlight(tag, p0, p1);
				EditableTextPane.this.repaint();
			}

			@Override
			public void removeAllHighlights() {
				super.removeAllHighlights();
				EditableTextPane.this.repaint();
			}
		});
	}

	TextAnnotationBase createEditorKit(IPDFDocument doc,
			SimpleAttributeSet style) {
		return new TextAnnotationBase(doc, style);
	}
	
	public void setModel(XfaContext modl) {
		((RichFontDocument) getDocument()).setContext(modl);
	}

	public XfaContext getModel() {
		return ((RichFontDocument) getDocument()).getContext();
	}

	/**
	 * A non-left alignment needs the document's context to be set, because its encoding is read
	 * here; runs are rebuilt after every replacement of the text.
	 */
	@Override
	public void setText(String t) {
		RichFontDocument doc = (RichFontDocument) getDocument();
		if (alignment == ALIGN_LEFT) {
			super.setText(TextCodec.encodeText(t));
		} else {
			super.setText(TextCodec.encodeTextWithContext(t, doc.getContext()
					.getEncoding()));
		}
		doc.buildRuns("XEP.setText()"); //$NON-NLS-1$
	}

	/**
	 * Reverses setText's encoding, and the alignment must still match the one used when the text
	 * was set.
	 */
	@Override
	public String getText() {
		String t = super.getText();

		if (alignment == ALIGN_LEFT) {
			return TextCodec.decodeText(t);
		} else {
			return TextCodec.decodeTextWithContext(t);
		}
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getPopupMode() {
		return popupMode;
	}

	public void setPopupMode(int popupMode) {
		this.popupMode = popupMode;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand() == COPY_COMMAND) {
			copy();
		} else if (e.getActionCommand() == CUT_COMMAND) {
			cut();
		} else if (e.getActionCommand() == PASTE_COMMAND) {
			paste();
		}
	}

	/**
	 * The menu is built once, but the Cut and Copy enabled state is recomputed on every call from
	 * the current selection; Paste stays enabled.
	 */
	private JPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			popupMenu.add(getCutItem());
			popupMenu.add(getCopyItem());
			popupMenu.add(getPasteItem());
		}

		if (PdfUtil.isEmpty((Object) getSelectedText())) {
			getCutItem().setEnabled(false);
			getCopyItem().setEnabled(false);
		} else {
			getCutItem().setEnabled(true);
			getCopyItem().setEnabled(true);
		}
		return popupMenu;
	}

	public JMenuItem getCutItem() {
		if (cutItem == null) {
			cutItem = new JMenuItem(LocalizedStrings.instance.getString("Cut")); //$NON-NLS-1$
			cutItem.addActionListener(this);
			cutItem.setActionCommand(CUT_COMMAND);
		}
		return cutItem;
	}

	public JMenuItem getCopyItem() {
		if (copyItem == null) {

			copyItem = new JMenuItem(LocalizedStrings.instance.getString("Copy")); //$NON-NLS-1$
			copyItem.addActionListener(this);
			copyItem.setActionCommand(COPY_COMMAND);
		}
		return copyItem;
	}

	public JMenuItem getPasteItem() {
		if (pasteItem == null) {
			pasteItem = new JMenuItem(LocalizedStrings.instance.getString("Paste")); //$NON-NLS-1$
			pasteItem.addActionListener(this);
			pasteItem.setActionCommand(PASTE_COMMAND);
		}
		return pasteItem;
	}

	@Override
	public void mouseEntered(MouseEvent evt) {

	}

	@Override
	public void mouseExited(MouseEvent evt) {

	}

	@Override
	public void mouseClicked(MouseEvent evt) {
		// The popup trigger fires on press on some platforms and on release on others, so all
		// three handlers test it.
		if (evt.isPopupTrigger() && popupMode > 0) {
			getPopupMenu().show(this, (int) evt.getPoint().getX(),
					(int) evt.getPoint().getY());
		}
	}

	@Override
	public void mouseReleased(MouseEvent evt) {
		if (evt.isPopupTrigger() && popupMode > 0) {
			getPopupMenu().show(this, (int) evt.getPoint().getX(),
					(int) evt.getPoint().getY());
		}
	}

	@Override
	public void mousePressed(MouseEvent evt) {
		if (evt.isPopupTrigger() && popupMode > 0) {
			getPopupMenu().show(this, (int) evt.getPoint().getX(),
					(int) evt.getPoint().getY());
		}
	}

	@Override
	public void processMouseEvent(MouseEvent e) {
		super.processMouseEvent(e);
	}

	/**
	 * Fonts from the PDF layer supply their own metrics so that layout measures glyphs the way the
	 * PDF fonts do; any other font falls back to Swing.
	 */
	@Override
	public FontMetrics getFontMetrics(Font font) {
		if(font instanceof SizedFont)
			return ((SizedFont)font).getFontMetrics();
		else if(font instanceof PdfCustomFont)
			return ((PdfCustomFont)font).createMetrics();
		else
			return super.getFontMetrics(font);
	}

	/**
	 * These listeners are attached to the current document only and are not moved to a document
	 * installed later by setEditorKit.
	 */
	public void addDocumentListener(DocumentListener documentListener) {
		getDocument().addDocumentListener(documentListener);
	}

	public void removeDocumentListener(DocumentListener documentListener) {
		getDocument().removeDocumentListener(documentListener);
	}

	/**
	 * Tells every leaf view that its preferred size has changed so the layout is recomputed.
	 */
	public void refreshViewLayout(){

		// Each leaf view reports a preference change to its direct parent, and refreshChildViews
		// recurses through the inner views until it reaches the leaves.
		View rootView = getUI().getRootView(this);
		for (int i = 0; i < rootView.getViewCount(); i++) {
			View view = rootView.getView(i);
			if(view.getViewCount() == 0) {
				rootView.preferenceChanged(view, true, true);
			} else {
				refreshChildViews(view);
			}
		}
	}

	private void refreshChildViews(View view) {
		for (int i = 0; i < view.getViewCount(); i++) {
			View childView = view.getView(i);
			if(childView.getViewCount() == 0) {
				view.preferenceChanged(childView, true, true);
			} else {
				refreshChildViews(childView);
			}
		}
	}

	/**
	 * Apply cursor based on the angle of the widget.
	 */
	public void updateCursor(){
		// Sums the annotation's rotation, the page rotation and the inverse of the model's
		// rotation; for example 90 + 0 + (360 − 0) = 450, which is not a multiple of 180, so the
		// vertical cursor is used.
		if (PdfUtil.normalizeAngle(getAnnotation().getAnnotation().getRotation() + getAnnotation().getPage().getPageRotation() + (360 - getModel().getRotation())) % 180 == 0){
			setCursor(horizCursor);
		} else {
			setCursor(vertCursor);
		}
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void markChanged(){
		changed = true;
	}
	
	/**
	 * A single listener instance is kept so that uninstallDocumentListener removes exactly the
	 * object that was added.
	 */
	public void installDocumentListener() {
		if (documentListener == null){
    		documentListener = new DocumentListener(){

				@Override
				public void changedUpdate(DocumentEvent e) {
					markChanged();
					((RichFontDocument)e.getDocument()).buildRuns("FTCE.docListen.changedUpdate()"); //$NON-NLS-1$
					scheduleUpdate();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					markChanged();
					((RichFontDocument)e.getDocument()).buildRuns("FTCE.docListen.insertUpdate()"); //$NON-NLS-1$
					scheduleUpdate();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					markChanged();
					((RichFontDocument)e.getDocument()).buildRuns("FTCE.docListen.removeUpdate()"); //$NON-NLS-1$
					scheduleUpdate();
				}
				
				// invokeLater runs onTextChanged after the current document notification has
				// finished, not from inside it.
				private void scheduleUpdate() {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							onTextChanged();
						}
					});
				}
			};
    	}
    	
		getDocument().addDocumentListener(documentListener);
	}
	
	public void uninstallDocumentListener() {
		getDocument().removeDocumentListener(documentListener);
	}
}
