/*
 * Base for side-pane panels that each live as a card in a shared CardLayout panel and have a
 * toggle button on a side-pane toolbar. setActive shows or hides that button, closing the pane
 * first if it is on screen. setPaneVisible(true) opens the viewer's split, reactivates the panel
 * if needed, selects its button and flips the card panel to the card named by getTitle. Subclasses
 * supply the button and title; a stored policy lets resolveActive override a requested active
 * state.
 */
package com.solvalio.pdfViewer.panels.attachments;

import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.PDFPanel;

import java.awt.CardLayout;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

@SuppressWarnings("serial")
public abstract class AbstractAttachmentPanel extends JPanel implements PDFPanel {
	public static final String PAGES_PANE = "Pages"; //$NON-NLS-1$
	public static final String BOOKMARKS_PANE = "Bookmarks"; //$NON-NLS-1$
	public static final String ATTACHMENTS_PANE = "Attachments"; //$NON-NLS-1$
	public static final String SIGNATURES_PANE = "Signatures"; //$NON-NLS-1$
	public static final String LAYERS_PANE = "Layers"; //$NON-NLS-1$ 
	public static final String FIELDS_PANE = "Fields"; //$NON-NLS-1$
	public static final String DESTINATIONS_PANE = "Destinations"; //$NON-NLS-1$ 	
	
	protected final PDFViewerBean viewer;
	protected final SidePaneToolBar toggleManager;
	protected final JPanel cardPanel;

	/**
	 * Starts true, so a new panel counts as active before setActive is ever called.
	 */
	private boolean active = true;
	private int activePolicy = DEFAULT_POLICY;	
	
	public AbstractAttachmentPanel(PDFViewerBean viewer, SidePaneToolBar toggleManager, JPanel cardPanel) {
		this.viewer = viewer;
		this.toggleManager = toggleManager;
		this.cardPanel = cardPanel;
	}

	public abstract JToggleButton getToggleButton();
	protected abstract String getTitle();
	
	@Override
	public void setActive(boolean active){
		// The isShowing check matters because setPaneVisible(false) closes the viewer's whole
		// split, which another card may be using.
		if (!active){
			if (isShowing()){
				setPaneVisible(false);
			}
			toggleManager.setButtonVisible(getToggleButton(), false);
		} else {
			toggleManager.setButtonVisible(getToggleButton(), true);
		}
		
		this.active = active;
	}
	
	@Override
	public boolean isActive(){
		return active;
	}
	
	@Override
	public void setPaneVisible(boolean visible) {
		if (visible) {
			viewer.setSplitVisible(true);
			viewer.setSplitOpen(true);
			// Showing an inactive pane reactivates it first so its toggle button is visible before
			// it is selected; setActive(true) never calls back here, so there is no loop.
			if (!isActive()){
				setActive(true);
			}
			// The card shown is the one registered under getTitle, and the cast requires cardPanel
			// to use a CardLayout.
			toggleManager.selectButton(getToggleButton());
			((CardLayout) cardPanel.getLayout()).show(cardPanel, getTitle());
		} else {
			// Hiding only closes the split; the active flag and the toggle button are left as they
			// are.
			viewer.setSplitOpen(false);
		}
	}

	@Override
	public boolean isPaneSelected() {
		// A panel that is showing but collapsed to zero width in the split counts as not selected.
		if (isShowing() && getSize().width > 0){
			return true;
		} else {
			return false;
		}
	}
	
	public void setTouchEnabled(boolean touchEnabled) {
		// to be overridden by subclasses as needed...
	}
	
	@Override
	public int getActivePolicy() {
		return activePolicy;
	}
	
	@Override
	public void setActivePolicy(int activePolicy) {
		// Any value other than the three PDFPanel policies is rejected, which lets resolveActive
		// treat its last branch as NEVER_ACTIVE.
		if (activePolicy != PDFPanel.DEFAULT_POLICY && activePolicy != PDFPanel.ALWAYS_ACTIVE && activePolicy != PDFPanel.NEVER_ACTIVE){
			throw new IllegalArgumentException("policy must be one of: DEFAULT_POLICY, ALWAYS_ACTIVE, or NEVER_ACTIVE"); //$NON-NLS-1$
		}
		this.activePolicy = activePolicy;
	}
	
	/**
	 * Maps a requested state through the policy without applying it: DEFAULT_POLICY passes it
	 * through, ALWAYS_ACTIVE forces true, the rest force false; e.g. resolveActive(false) under
	 * ALWAYS_ACTIVE returns true.
	 */
	public boolean resolveActive(boolean desiredActive){
		if (getActivePolicy() == PDFPanel.DEFAULT_POLICY){
			return desiredActive;
		} else if (getActivePolicy() == PDFPanel.ALWAYS_ACTIVE){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false after showing a localized warning when the viewer has no document, so callers
	 * can stop early.
	 */
	public boolean checkDocumentOpen() {
		if (viewer.getDocument() == null) { 
			MessageDialog.showWarning(viewer, Messages.LocalizedStrings.getString("NoDocumentOpen"));  
			return false;
		}
		return true;
	}
}
