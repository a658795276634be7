/*
 * Sets the contract that every side-bar pane keeps: an activity flag for the pane and its tab
 * button, and whether the pane is the open one. It also holds a policy, chosen from the three
 * constants below, that settles activity when a document opens, plus the pane's toolbar and touch
 * sizing. setActivePolicy takes one of the constants and getActivePolicy gives it back.
 */
package com.solvalio.pdfViewer.panels;

/**
 * A pane of the viewer's side bar (thumbnails, bookmarks, attachments, layers, signatures,
 * destinations, tags, comments): whether it and its tab button are active, whether it is open,
 * and the policy that decides its activity when a document is opened.
 */
public interface PDFPanel {
	/** The panel is made active when the document has something to show in it. */
	public static final int DEFAULT_POLICY = 0;

	/** The panel is always active. */
	public static final int ALWAYS_ACTIVE = 1;

	/** The panel is never active. */
	public static final int NEVER_ACTIVE = 2;

	public void setActive(boolean active);

	public boolean isActive();

	/** Opens the side bar on this pane, or closes the side bar. */
	public void setPaneVisible(boolean visible);

	/** Whether this pane is the one shown in the open side bar. */
	public boolean isPaneSelected();

	public int getActivePolicy();

	/** One of DEFAULT_POLICY, ALWAYS_ACTIVE and NEVER_ACTIVE. */
	public void setActivePolicy(int policy);

	public PanelToolbar getToolbar();

	/** Enlarges the controls of the pane for touch screens. */
	public void setTouchEnabled(boolean touchEnabled);
}
