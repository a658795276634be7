/*
 * Extends the thumbnail sidebar with two rotate-page buttons in the toolbar's center and gates
 * them on document permissions, the editing state and an optional ThumbnailActionHandler. The
 * handler is set later through setActionListener. It receives the buttons' clicks, supplies the
 * context menu, and through canRotate decides whether rotation is possible.
 * getThumbnailContextMenu and enableEditing use the handler without a null check, so it must be
 * set before either is called.
 */
package com.solvalio.pdfNotes.panels.sidebar;

import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdfNotes.common.NoteStrings;
import com.solvalio.pdfNotes.common.ThumbnailActionHandler;
import com.solvalio.pdfNotes.contextmenus.ThumbnailContextMenu;
import com.solvalio.pdfNotes.panels.ThumbnailPanelNotes;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.icons.RotateIcon;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;
import com.solvalio.pdfViewer.panels.sidebar.ThumbnailsPanel;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Thumbnail panel with buttons to rotate pages clockwise and counter-clockwise.
 */
@SuppressWarnings("serial")
public class ThumbnailRotatePanel extends ThumbnailsPanel implements ThumbnailPanelNotes {
	private ThumbnailActionHandler actionListener;
	private HoverButton rotateCWButton;
	private HoverButton rotateCCWButton;

	public ThumbnailRotatePanel(PDFViewerBean parentPanel, SidePaneToolBar sidePaneToolBar, JPanel hostingPanel) {
		super(parentPanel, sidePaneToolBar, hostingPanel);

		toolbar.getCenterToolbar().add(getjbCW());
		toolbar.getCenterToolbar().add(getjbCCW());

		toolbar.getCenterToolbar().add(Box.createRigidArea(new Dimension()));
		toolbar.getCenterToolbar().add(Box.createRigidArea(new Dimension()));

		// Without a loaded document the buttons keep the enabled state they were created with;
		// with one, the document's assemble permission sets it.
		if (parentPanel.getDocument() != null)
			setRotationEnabled(parentPanel.getDocument().getPDFPermissions().isAssembleDocumentAllowed(true));

	}

	/**
	 * Both buttons always get the same state. They are enabled only when bEnable is true and the
	 * handler reports that it can rotate. The handler is only consulted when bEnable is true, and
	 * while no handler is set bEnable alone decides.
	 */
	public void setRotationEnabled(boolean bEnable) {
		getjbCW().setEnabled(bEnable && (actionListener == null || actionListener.canRotate()));
		getjbCCW().setEnabled(bEnable && (actionListener == null || actionListener.canRotate()));
	}

	public void setActionListener(ThumbnailActionHandler actionListener) {
		this.actionListener = actionListener;
		// Each call adds the handler to both buttons without removing an earlier one, and does not
		// recompute the enabled state; that waits for the next setRotationEnabled or enableEditing
		// call.
		if (this.actionListener != null) {
			getjbCW().addActionListener(this.actionListener);
			getjbCCW().addActionListener(this.actionListener);
		}
	}

	@Override
	public ThumbnailContextMenu getThumbnailContextMenu() {
		return actionListener.getThumbnailContextMenu();
	}

	@Override
	public void enableEditing(boolean bEnable) {
		// The handler receives the new editing state before setRotationEnabled asks it canRotate.
		actionListener.enableEditing(bEnable);
		setRotationEnabled(bEnable);
	}

	@Override
	public JButton getjbCW() {
		if (rotateCWButton == null) {
			rotateCWButton = new HoverButton(AttachmentToolbar.largeButtonSize);
			rotateCWButton.setToolTipText(NoteStrings.messages.getString("RotatePage"));
			rotateCWButton.setIcon(new RotateIcon(FontSizeUtil.scale(16), true));
			// The handler receives the ROTATE_CW_COMMAND constant defined by ThumbnailContextMenu;
			// the two buttons differ only in this command and the icon's boolean flag.
			rotateCWButton.setActionCommand(ThumbnailContextMenu.ROTATE_CW_COMMAND);
		}
		return rotateCWButton;
	}

	@Override
	public JButton getjbCCW() {
		if (rotateCCWButton == null) {
			rotateCCWButton = new HoverButton(AttachmentToolbar.largeButtonSize);
			rotateCCWButton.setToolTipText(NoteStrings.messages.getString("RotatePage"));
			rotateCCWButton.setIcon(new RotateIcon(FontSizeUtil.scale(16), false));
			rotateCCWButton.setActionCommand(ThumbnailContextMenu.ROTATE_CCW_COMMAND);
		}
		return rotateCCWButton;
	}

}
