/*
 * Editor for typewriter annotations that sets the annotation's rectangle to the editor's preferred
 * size on every text change, so the box both grows and shrinks with the text. When the selection
 * moves away, the edited text is committed as an undoable change, the editor hides and the
 * annotation shows again. setVisible only hides, so showing the editor needs setVisibleDirect.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.FontSizeUtil;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.print.OverlayPanel;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.edit.TextChangeEdit;
import com.solvalio.pdfNotes.settings.TypewriterTool;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class TypewriterEditor extends AnnotationEditor {

	public TypewriterEditor(SelectableAnnotationComponent annotationComponent) {
		super(annotationComponent);
		addFocusListener(this);
	}

	@Override
	public void onTextChanged() {
		refreshLayout();
	}

	/**
	 * Layout runs twice so the second pass works from the bounds and size set by the first.
	 */
	public void refreshLayout() {
		layoutEditor();
		layoutEditor();
	}

	private void layoutEditor() {
		// Without a page there is no page rotation or coordinate space, so layout is skipped.
		if (getAnnotation().getPage() == null) {
			return;
		}

		double zoom = getAnnotation().getScale();
		double width;
		double height;

		// Only page and viewer rotation decide the swap; when sideways, the preferred width
		// becomes the page height and vice versa.
		if (PdfUtil.normalizeRotation(getAnnotation().getPage().getPageRotation() + getAnnotation().getViewerBean().getRotation()) % 180 == 0) {
			width = getPreferredSize().getWidth() / zoom;
			height = getPreferredSize().getHeight() / zoom;
		} else {
			width = getPreferredSize().getHeight() / zoom;
			height = getPreferredSize().getWidth() / zoom;
		}

		height += 2 * getTextAnnotation().getComponentBorderWidth();
		width += 2 * getTextAnnotation().getComponentBorderWidth();

		Rectangle2D location = getTextAnnotation().getRectangle();
		double x;
		double y;
		// The rectangle takes the new size: at 180 both x and y drop so the far edges stay fixed,
		// at 270 only x drops, and at 90 only y drops.
		switch (PdfUtil.normalizeRotation(getTextAnnotation().getRotation())) {
			case 0:
				x = location.getX();
				y = location.getY();
				break;

			case 180:
				x = location.getX() - (width - location.getWidth());
				y = location.getY() - (height - location.getHeight());
				break;

			case 270:
				x = location.getX() - (width - location.getWidth());
				y = location.getY();
				break;

			default:
				x = location.getX();
				y = location.getY() - (height - location.getHeight());
				break;
		}

		getTextAnnotation().setRectangle(new Rectangle2D.Double(x, y, width, height));
		getAnnotation().recomputeOffsets();
		updateBounds();
	}

	/**
	 * Requests to show are ignored; only hiding passes through.
	 */
	@Override
	public void setVisible(boolean aFlag) {
		if (!aFlag) {
			setVisibleDirect(aFlag);
		}
	}

	/**
	 * Changes the visibility directly; {@link #setVisible(boolean)} only hides the editor.
	 */
	public void setVisibleDirect(boolean aFlag) {
		super.setVisible(aFlag);
	}

	@Override
	public void updateBounds() {
		// Border width in view pixels: the editor is inset by it and shrunk by about twice it.
		// Example: width 1 at scale 1.5 gives ws 1.5, offset 2 and adjust 4.
		double ws = getTextAnnotation().getComponentBorderWidth() * getAnnotation().getScale();
		int xo = (int) Math.round(ws);
		int adjust = (int) Math.floor(ws * 2) + 1;

		Dimension size = new Dimension(getAnnotation().getWidth() - adjust, getAnnotation().getHeight() - adjust);
		setLocation(getAnnotation().getX() + xo, getAnnotation().getY() + xo);
		setSize(size);
	}

	/**
	 * Runs only when the text was edited. If the annotation had no contents, redoEdit applies the
	 * change without the undo manager; otherwise the change is recorded only when the text differs
	 * from the original. A PDFException is printed and the editor still hides.
	 */
	@Override
	public void onSelectionChanged() {
		if (!isDirty()) {
			return;
		}

		setEditMode(true);
		uninstallDocumentListener();

		String contents = getText();

		try {
			TextChangeEdit textChange = createUndoEdit(getTextAnnotation(), contents, originalText, originalBounds);
			textChange.setEditName(MessageFormat.format(Resources.Messages.getString("ChangeAnnotation"), getTextAnnotation().getDisplayName()));
			if (PdfUtil.isEmpty((Object) getTextAnnotation().getContents())) {
				textChange.redoEdit();
			} else if (contents != null && !contents.equals(originalText)) {
				((PDFNotesBean) getAnnotation().getViewerBean()).getUndoManager().performEdit(textChange);
			}
		} catch (PDFException e) {
			e.printStackTrace();
		}

		((OverlayPanel) getAnnotation().getViewerBean().getRootPane().getContentPane()).grabFocus();
		// Focus moves to the overlay panel first, then the editor hides and the annotation is
		// shown and repainted with the new text.
		setVisible(false);
		getAnnotation().setVisible(true);
		setDirty(false);
		getAnnotation().repaint();
	}

	/**
	 * Like the free text editor's attributes, but with TypewriterTool defaults and no alignment
	 * set.
	 */
	@Override
	public SimpleAttributeSet getTextAttributes() {
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		FontInfo font = ((FreeTextAnnotation) getAnnotation().getAnnotation()).getFont();

		StyleConstants.setFontFamily(attrs, font.getFamilyName());
		FontSizeUtil.setFontSize(attrs, font.getPostScriptName2());
		StyleConstants.setBold(attrs, font.getBold());
		StyleConstants.setItalic(attrs, font.getItalic());
		StyleConstants.setStrikeThrough(attrs, TypewriterTool.getDefaultStrikethrough());
		StyleConstants.setUnderline(attrs, TypewriterTool.getDefaultUnderline());
		StyleConstants.setForeground(attrs, TypewriterTool.getDefaultColor());
		StyleConstants.setBidiLevel(attrs, 0);

		return attrs;
	}

	/**
	 * Skipped while hidden, so a hidden editor does not scroll the view.
	 */
	@Override
	public void scrollRectToVisible(Rectangle rect) {
		if (isVisible()) {
			super.scrollRectToVisible(rect);
		}
	}
}
