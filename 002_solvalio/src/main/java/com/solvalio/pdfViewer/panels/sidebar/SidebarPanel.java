/*
 * Common base for the sidebar panes. Each pane has a tab button in a SidePaneToolBar and a card,
 * named by getPaneName, in a CardLayout panel shared by all panes. Showing a pane opens the
 * viewer's split, reactivates the pane if needed, selects its tab and flips the card; deactivating
 * hides the pane and its tab button. An integer active policy lets callers force a pane on or off
 * through resolveActive.
 */
package com.solvalio.pdfViewer.panels.sidebar;

import com.solvalio.pdf.print.SidePaneToolBar;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.PDFPanel;

import java.awt.CardLayout;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

public abstract class SidebarPanel extends JPanel implements PDFPanel {

	/**
	 * Card and pane names; a subclass returns one of these from getPaneName so CardLayout can find
	 * its card, as TagsPanel does with TAGS.
	 */
	public static final String PAGES =  "Pages"; //$NON-NLS-1$
	public static final String BOOKMARKS = "Bookmarks"; //$NON-NLS-1$
	public static final String ATTACHMENTS = "Attachments";	 //$NON-NLS-1$
	public static final String SIGNATURES = "Signatures"; //$NON-NLS-1$
	public static final String LAYERS = "Layers"; //$NON-NLS-1$
	public static final String TAGS = "Tags"; //$NON-NLS-1$;
	public static final String FIELDS = "Fields"; //$NON-NLS-1$;
	public static final String DESTINATIONS = "Destinations"; //$NON-NLS-1$;
	public static final String CONTENT = "Content"; //$NON-NLS-1$
	public static final String COMMENTS = "Comments"; //$NON-NLS-1$
	public static final String TOOL_CHEST = "ToolChest"; //$NON-NLS-1$

	/**
	 * The viewer bean
	 */
	protected final PDFViewerBean viewer;

	/**
	 * Selects and deselects the tab button of this pane.
	 */
	protected final SidePaneToolBar paneController;

	/**
	 * Panel whose CardLayout shows this pane by its name.
	 */
	protected final JPanel cardPanel;

	/**
	 * Whether this pane and its tab button are active.
	 */
	private boolean active = true;

	/**
	 * Active policy: 0 = DEFAULT_POLICY, 1 = ALWAYS_ACTIVE, 2 = NEVER_ACTIVE.
	 */
	private int activePolicy = 0;

	public SidebarPanel(PDFViewerBean aViewerBean, SidePaneToolBar aSidebarController, JPanel aCardsPanel) {
		viewer = aViewerBean;
		paneController = aSidebarController;
		cardPanel = aCardsPanel;
	}

	public abstract JToggleButton getTabButton();

	protected abstract String getPaneName();

	@Override
	public void setActive(boolean active) {
		// The pane is hidden before its button, and only if it is showing, so deactivating a
		// hidden pane leaves the split alone; the flag is stored last.
		if (!active) {
			if (isShowing()) {
				setPaneVisible(false);
			}
			paneController.setButtonVisible(getTabButton(), false);

		} else {
			paneController.setButtonVisible(getTabButton(), true);
		}

		this.active = active;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void setPaneVisible(boolean visible) {
		if (visible) {
			viewer.setSplitVisible(true);
			viewer.setSplitOpen(true);

			// Showing a pane reactivates it, so its tab button reappears before being selected.
			if (!isActive()) {
				setActive(true);
			}

			// The card panel must use a CardLayout with this pane added under getPaneName;
			// otherwise the cast fails or no card changes.
			paneController.selectButton(getTabButton());

			((CardLayout)cardPanel.getLayout()).show(cardPanel, getPaneName());
		} else {
			// Hiding only closes the split; the tab button and active flag stay as they were.
			viewer.setSplitOpen(false);
		}
	}

	@Override
	public boolean isPaneSelected() {
		// Showing alone is not enough: a pane can be showing at zero width, which counts as not
		// selected.
		if (isShowing() && getSize().width > 0) {
			return true;
		}

		return false;
	}

	@Override
	public void setTouchEnabled(boolean touchEnabled) {
	}

	@Override
	public int getActivePolicy() {
		return activePolicy;
	}

	@Override
	public void setActivePolicy(int policy) {
		// Only 0, 1 and 2 are accepted; anything else throws and keeps the old policy.
		if (policy != 0 && policy != 1 &&
				policy != 2) {
			throw new IllegalArgumentException("policy must be one of: " + //$NON-NLS-1$
					"DEFAULT_POLICY, " + //$NON-NLS-1$
					"ALWAYS_ACTIVE, " + //$NON-NLS-1$
					"or NEVER_ACTIVE"); //$NON-NLS-1$
		}

		this.activePolicy = policy;
	}

	/**
	 * Resolves the active status from the current active policy.
	 *
	 * @param defaultValue The value to return if the policy is DEFAULT_POLICY (0)
	 *
	 * @return <code>defaultValue</code> for DEFAULT_POLICY, <code>true</code> for ALWAYS_ACTIVE (1),
	 * <code>false</code> otherwise.
	 */
	public boolean resolveActive(boolean defaultValue) {
		// With policy 2, resolveActive(true) still returns false.
		if (getActivePolicy() == 0) {
			return defaultValue;
		} else if (getActivePolicy() == 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean checkDocumentOpen() {
		// Shows the localized no-document message over the viewer and returns false, so callers
		// can stop before touching the document.
		if (viewer.getDocument() == null) {
			MessageDialog.showMessage(viewer, Messages.bundle.getMessage("NoDocumentOpen")); //$NON-NLS-1$
			return false;
		}

		return true;
	}

}
