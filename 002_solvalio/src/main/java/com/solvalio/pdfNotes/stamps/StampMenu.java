/*
 * Fills a popup menu with one preview item per standard stamp name, in array order; each preview
 * is a stamp annotation built in the open document's resource context, and choosing an item passes
 * only the stamp name to PlacementTool, which takes over the click on a page.
 */
package com.solvalio.pdfNotes.stamps;

import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.print.RubberStampMenuItem;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.dialogs.PlacementTool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

/**
 * The menu of the stamp tool: the standard stamps, each shown as it will look; choosing one
 * places it where the user then clicks on a page.
 */
public class StampMenu extends JPopupMenu {

	/**
	 * The icon names of the standard stamps (their labels and colours: RubberStampAnnotation).
	 */
	private static final String[] STANDARD_STAMPS = { "Approved", "NotApproved", "Draft", "Final", "Completed", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"Confidential", "ForPublicRelease", "NotForPublicRelease", "ForComment", "Void", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"PreliminaryResults", "InformationOnly", "AsIs", "Departmental", "Experimental", "Expired", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"Sold", "TopSecret" }; //$NON-NLS-1$ //$NON-NLS-2$

	public StampMenu(final PDFNotesBean bean) {
		// The document's resource manager is cast to DocumentContext, and every preview stamp is
		// built against it.
		DocumentContext context = (DocumentContext) bean.getDocument().getResourceManager();
		for (final String name : STANDARD_STAMPS) {
			RubberStampMenuItem item = new RubberStampMenuItem(new RubberStampAnnotation(name, context), null);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The preview annotation is not handed on; placement starts again from the
					// captured name, so each listener places its own stamp.
					PlacementTool.startStamp(bean, name);
				}
			});
			add(item);
		}
	}
}
