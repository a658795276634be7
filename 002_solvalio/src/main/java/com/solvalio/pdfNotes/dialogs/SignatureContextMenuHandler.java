/*
 * Context-menu handler for signature annotations. It shows the popup of the viewer's signature
 * panel at the mouse position, relative to the annotation component.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdfNotes.panels.SignaturePanelNotes;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.event.MouseEvent;

public class SignatureContextMenuHandler extends AnnotationHandles {

	public SignatureContextMenuHandler(SelectableAnnotationComponent annotComp, PDFViewerBean viewer) {
		super(annotComp, viewer);
	}
	
	/**
	 * The viewer's signature panel must be a SignaturePanelNotes; the cast fails otherwise.
	 */
	@Override
	protected void showContextMenu(MouseEvent e) {
		((SignaturePanelNotes)viewer.getSignaturePanel()).getSignatureContextMenuNotes().getPopupMenu().show(annotationComponent, e.getX(), e.getY());
	}
}
