/*
 * Toggles strikethrough on annotation text through the controller's shared FormatAction flow.
 * applyToEditor flips the strikethrough state in the pane's input attributes, applies it, and
 * stores it in active. addPendingChange compares active with the annotation's own stored flag,
 * because the pane has just been restyled. It queues a "Strikethrough" edit when the two differ or
 * the selection is mixed.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import com.solvalio.pdf.annotations.AnnotationComponent;
import com.solvalio.pdf.annotations.appearance.EditableTextPane;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdfViewer.undo.UndoRecord;

final class StrikethroughFormatAction extends AnnotFormatController.FormatAction {
	/**
	 * Strikethrough state from the latest applyToEditor call; with several panes selected, the
	 * last one's value is kept.
	 */
	boolean active;
	final AnnotFormatController controller;

	StrikethroughFormatAction(AnnotFormatController fc, String name) {
		fc.super(name);
		controller = fc;
	}

	@Override
	public void applyToEditor(EditableTextPane editor, ActionEvent a) {
		AttributeSet attrs = getStyledEditorKit(editor).getInputAttributes();
		// The toggle goes by the caret's input attributes. Text without strikethrough gives active
		// = true.
		active = !StyleConstants.isStrikeThrough(attrs);
		SimpleAttributeSet sas = new SimpleAttributeSet();
		StyleConstants.setStrikeThrough(sas, active);
		applyAttributes(editor, sas);
	}

	@Override
	public void syncToolbar() {
		controller.strikethroughButton().setSelected(active);
	}

	@Override
	public void addPendingChange(MarkupComponent mc, Vector<UndoRecord> pending, Vector<Object> styleChanges) {
		// The comparison uses active, but the queued value is read from the strikethrough button.
		if (styleChanges.contains("Strikethrough") || isStruckThrough(mc) != active) { //$NON-NLS-1$
			controller.addChange("Strikethrough", controller.strikethroughButton().isSelected(), mc, pending); //$NON-NLS-1$
		}
	}

	/**
	 * Whether the annotation of the component (a free text or a callout) is struck through. The editor's
	 * text was just restyled by applyToEditor, so it cannot tell.
	 */
	private static boolean isStruckThrough(MarkupComponent mc) {
		// Only FreeTextAnnotation stores this flag; any other component counts as not struck
		// through. An edit is then queued for it whenever active is true.
		if (mc instanceof AnnotationComponent && ((AnnotationComponent) mc).getAnnotation() instanceof FreeTextAnnotation) {
			return ((FreeTextAnnotation) ((AnnotationComponent) mc).getAnnotation()).isStrikeThrough();
		}
		return false;
	}
}
