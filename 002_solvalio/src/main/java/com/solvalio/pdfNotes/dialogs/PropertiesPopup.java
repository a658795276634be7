/*
 * Extends the annotation popup with a Properties link in its button panel. Hovering the link shows
 * a hand cursor through the root pane's glass pane and underlines the text; leaving restores both.
 * Clicking it hides the popup and opens the annotation view's properties dialog. When the popup
 * closes, its size is stored, and a change to the text area's contents is applied as an annotation
 * edit and recorded for undo.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.actions.PopupMenu;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.AbstractAnnotation;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

public class PropertiesPopup extends PopupMenu {

	/**
	 * Passed to the properties edit, and used for undo only when it is a PDFNotesBean.
	 */
	private PDFViewerBean viewer = null;
	private JLabel propertiesLabel;

	PropertiesPopup(BaseAnnotation annot, SelectableAnnotationComponent annotView, boolean keepPopup, PDFViewerBean viewer) {
		super(annot, annotView, keepPopup);
		this.viewer = viewer;
	}

	@Override
	protected void initialize() {
		super.initialize();

	}

	public JLabel getPropertiesLabel() {
		// Created once and reused, so the mouse listener is added only once; the mouse handlers
		// identify the link by comparing event sources with this instance.
		if (propertiesLabel == null) {
			propertiesLabel = new JLabel("<html>" + Resources.Strings.getString("Properties") + "</html>"); //$NON-NLS-1$ //$NON-NLS-2$
			propertiesLabel.addMouseListener(this);
		}

		return propertiesLabel;
	}

	@Override
	protected JPanel createButtonPanel() {
		JPanel panel = super.createButtonPanel();
		
		// The label is added only when it has no parent yet; once placed, later calls leave it
		// where it is.
		if (getPropertiesLabel().getParent() == null) {
			panel.add(getPropertiesLabel(), BorderLayout.EAST);
		}
		
		return panel;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == getPropertiesLabel()) {
			// The hand cursor set on hover is cleared before the popup is hidden, so it does not
			// stay on the glass pane.
			getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			getRootPane().getGlassPane().setVisible(false);
			// Close this popup menu
			setVisible(false);
			// Show Default Properties
			if (annotComponent instanceof AnnotationView) {
				((AnnotationView)annotComponent).showProperties(SwingUtilities.windowForComponent(annotComponent), true);
			}
		} else {
			super.mouseClicked(e);
		}

	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (e.getSource() == getPropertiesLabel()) {
			getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			getRootPane().getGlassPane().setVisible(true);

			getPropertiesLabel().setText("<html><u>" + Resources.Strings.getString("Properties") + "</u></html>"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			super.mouseEntered(e);
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (e.getSource() == getPropertiesLabel()) {
			getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			getRootPane().getGlassPane().setVisible(false);

			getPropertiesLabel().setText("<html>" + Resources.Strings.getString("Properties") + "</html>");	 //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			super.mouseExited(e);
		}
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		// Remember popup size
		popupSizes.put(Integer.toHexString(annotation.hashCode()), this.getSize());

		if (annotation instanceof AbstractAnnotation) {
			HashMap properties = new HashMap();
			// Counts as a change only when the strings differ, and a difference where both sides
			// are empty per PdfUtil.isEmpty is ignored.
			if (!PdfUtil.stringsEqual(annotation.getContents(), getTextArea().getText()) &&
					!(PdfUtil.isEmpty((Object)annotation.getContents()) && PdfUtil.isEmpty((Object)getTextArea().getText()))) {
				properties.put("Contens", getTextArea().getText());
			}

			if (properties.size() != 0) {
				// Update annotation
				AnnotationPropertiesEdit annotEdit = new AnnotationPropertiesEdit(
						annotation, viewer, 
						annotComponent.getPageIndex(), 
						true,
						properties);
				// redoEdit applies the change right away; the same edit goes to the undo manager
				// only for a PDFNotesBean viewer.
				annotEdit.redoEdit();
				//Add edit to undo manager
				if(viewer instanceof PDFNotesBean){
					((PDFNotesBean)viewer).getUndoManager().addEdit(annotEdit);
				}
			}
			// The glass pane is reset only inside the AbstractAnnotation branch.
			getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			getRootPane().getGlassPane().setVisible(false);

		}
	}
}
