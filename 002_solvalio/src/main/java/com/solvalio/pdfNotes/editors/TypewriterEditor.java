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
import com.solvalio.pdfNotes.undo.UndoManager;
import com.solvalio.pdfNotes.edit.AnnotationTextChange;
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
	public void refreshLayout() {
		// Runs twice because the first pass changes the bounds and thus the preferred size; the
		// second settles it.
		layoutEditor();
		layoutEditor();
	}

	private void layoutEditor() {
		if (getAnnotationComponent().getPage() == null) {
			return;
		}

		double zoom = getAnnotationComponent().getZoom();
		double width;
		double height;

		// Unlike the free text editor, the annotation's own rotation is left out of this test.
		if (PdfUtil.normalizeRotation(getAnnotationComponent().getPage().getPageRotation() + getAnnotationComponent().getViewer().getRotation()) % 180 == 0) {
			width = getPreferredSize().getWidth() / zoom;
			height = getPreferredSize().getHeight() / zoom;
		} else {
			width = getPreferredSize().getHeight() / zoom;
			height = getPreferredSize().getWidth() / zoom;
		}

		// Component state is added on both sides, matching the inset used in updateBounds.
		height += 2 * getAnnotation().getComponentState();
		width += 2 * getAnnotation().getComponentState();

		Rectangle2D location = getAnnotation().getRectangle();
		double x;
		double y;
		switch (PdfUtil.normalizeRotation(getAnnotation().getRotation())) {
			case 0:
				x = location.getX();
				y = location.getY();
				break;

			case 180:
				// At 180 the box grows left and down, keeping the top-right corner fixed.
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

		getAnnotation().setRectangle(x, y, width, height);
		((SelectableAnnotationComponent) getAnnotationComponent()).refreshBounds();
		updateBounds();
	}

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
		// With state 1.5 at zoom 2, ws is 3, the editor moves in 3 pixels and shrinks by 7.
		double ws = getAnnotation().getComponentState() * getAnnotationComponent().getZoom();
		int xo = (int) Math.round(ws);
		int adjust = (int) Math.floor(ws * 2) + 1;

		Dimension size = new Dimension(getAnnotationComponent().getWidth() - adjust, getAnnotationComponent().getHeight() - adjust);
		setLocation(getAnnotationComponent().getX() + xo, getAnnotationComponent().getY() + xo);
		setSize(size);
	}

	@Override
	public void commitText() {
		if (!canEdit()) {
			return;
		}

		setEditing(true);
		prepareEdit();

		String contents = getText();

		try {
			AnnotationTextChange textChange = new AnnotationTextChange(getAnnotation(), contents, originalText, originalIndex);
			textChange.setDescription(MessageFormat.format(Resources.instance.getString("ChangeAnnotation"), getAnnotation().getDisplayName()));
			// An annotation with no prior contents gets the text applied directly, without an undo
			// entry.
			if (PdfUtil.isEmpty((Object) getAnnotation().getContents())) {
				textChange.apply();
			} else if (contents != null && !contents.equals(originalText)) {
				((UndoManager) ((PDFNotesBean) getAnnotationComponent().getViewer()).getUndoManager()).performEdit(textChange);
			}
		} catch (PDFException e) {
			// A failed change is only logged; the editor still closes.
			e.printStackTrace();
		}

		((OverlayPanel) getAnnotationComponent().getViewer().getRootPane().getContentPane()).grabFocus();
		setVisible(false);
		getAnnotationComponent().setVisible(true);
		setEditMode(false);
		getAnnotationComponent().repaint();
	}

	@Override
	public SimpleAttributeSet getTextAttributes() {
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		FontInfo font = ((FreeTextAnnotation) ((SelectableAnnotationComponent) getAnnotationComponent()).getAnnotation()).getFont();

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

	@Override
	public void scrollRectToVisible(Rectangle rect) {
		// Hidden editors must not scroll the viewer.
		if (isVisible()) {
			super.scrollRectToVisible(rect);
		}
	}
}
