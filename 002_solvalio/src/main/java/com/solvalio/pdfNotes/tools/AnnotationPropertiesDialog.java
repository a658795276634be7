/*
 * Shows a note popup for an annotation, adds a clickable "Properties" link to its header, and
 * turns a contents edit into an undoable change when the window closes. Clicking the link disposes
 * the popup and, when the annotation component is an AnnotationTool, opens that tool's full
 * properties dialog. On closing a markup annotation, the text area is compared with the stored
 * contents. Any difference is applied through a PropertyChangeEdit, which is also handed to the
 * notes undo manager when the viewer is a PDFNotesBean.
 */
package com.solvalio.pdfNotes.tools;

import com.solvalio.pdf.annotations.impl.AnnotationImpl;
import com.solvalio.pdf.annotations.impl.MarkupAnnotationImpl;
import com.solvalio.pdf.annotations.ui.NotePopupDialog;
import com.solvalio.pdf.annotations.ui.PopupPreferences;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.common.NoteStrings;
import com.solvalio.pdfNotes.common.NotesUndoManager;
import com.solvalio.pdfNotes.undo.PropertyChangeEdit;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AnnotationPropertiesDialog extends NotePopupDialog {

	private JLabel propertiesLabel;
	/**
	 * Used both as the target viewer of the PropertyChangeEdit and, when it is a PDFNotesBean, as
	 * the source of the undo manager.
	 */
	private PDFViewerBean viewer = null;

	AnnotationPropertiesDialog(AnnotationImpl annot, PopupPreferences prefs, boolean bUseMin, PDFViewerBean viewer) {
		super(annot, prefs, bUseMin);
		this.viewer = viewer;
	}
	
	public JLabel getPropertiesLabel() {
		// The label and its listener are created once, so later calls never attach a second
		// listener.
		if (propertiesLabel == null) {
			propertiesLabel = new JLabel("<html>" + NoteStrings.bundle.getString("Properties") + "</html>");
			propertiesLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The glass pane cursor is reset before disposing, so the hand cursor set on
					// hover does not remain.
					getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					getRootPane().getGlassPane().setVisible(false);
					
					dispose();
					
					// The properties dialog is opened after dispose, with the window holding the
					// annotation component as its owner.
					if (annotationComponent instanceof AnnotationTool) {
						((AnnotationTool)annotationComponent).showPropertiesDialog(SwingUtilities.windowForComponent(annotationComponent), true);
					}
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					// While the glass pane is visible, its cursor covers the whole dialog, so the
					// hand cursor shows over the link.
					getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					getRootPane().getGlassPane().setVisible(true);
					
					getPropertiesLabel().setText("<html><u>" + NoteStrings.bundle.getString("Properties") + "</u></html>");
				}

				@Override
				public void mouseExited(MouseEvent e) {
					getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					getRootPane().getGlassPane().setVisible(false);
					
					getPropertiesLabel().setText("<html>" + NoteStrings.bundle.getString("Properties") + "</html>");
				}
			});
		}
		
		return propertiesLabel;
	}
	
	@Override
	protected JPanel getHeaderPanel() {
		JPanel contentPanel = super.getHeaderPanel();
		
		// The label is added only while it has no parent, so repeated header builds never add it
		// twice.
		if (getPropertiesLabel().getParent() == null) {
			contentPanel.add(getPropertiesLabel(), "East");
		}
		
		return contentPanel;
	}

	@Override
	protected void handleWindowClosing(WindowEvent we) {
		// prepareClose runs first and completeClose runs last, whether or not the annotation is a
		// markup annotation.
		prepareClose();
		
		if (annotation instanceof MarkupAnnotationImpl) {
			HashMap<String, Object> changedProps = new HashMap<String, Object>();
			String txt = getContentsArea().getText();
			// A change counts only when the strings differ and they are not both empty per
			// PdfUtil.isEmpty. For example, "a" against "a" adds nothing, while "a" against "b"
			// puts the new text in the map.
			if (!(PdfUtil.stringsEqual(annotation.getContentsText(), txt) || 
					(PdfUtil.isEmpty((Object) annotation.getContentsText()) &&
							PdfUtil.isEmpty((Object) txt))))
			{
				// The key is passed as written to PropertyChangeEdit, which receives the map.
				changedProps.put("Contens", txt);
			}
			
			if (changedProps.size() != 0) {
				// The edit is applied at once. For a viewer that is not a PDFNotesBean, the change
				// still takes effect but is never added to an undo manager.
				PropertyChangeEdit edit = new PropertyChangeEdit(annotation, viewer, annotationComponent.getPageIndex(), true, changedProps);
				edit.apply();
				if (viewer instanceof PDFNotesBean) {
					NotesUndoManager um = (NotesUndoManager) ((PDFNotesBean) viewer).getUndoManager();
					um.addAction(edit);
				}
			}
			
			// This glass pane reset happens only in the markup branch.
			getRootPane().getGlassPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			getRootPane().getGlassPane().setVisible(false);
		}
		
		completeClose();
	}
}
