/*
 * Swaps a page's open and close action lists with the lists kept in a map, as an undoable edit.
 * Only triggers whose key is in the map take part. Redo and undo run the same swap, so each call
 * exchanges the page's lists with the saved ones.
 */
package com.solvalio.pdfNotes.edit;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.undo.BaseEdit;
import com.solvalio.util.DebugLog;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

public class PageActionsEdit extends BaseEdit {

	public static final String PAGE_OPEN_KEY = "PageOpen"; //$NON-NLS-1$
	public static final String PAGE_CLOSE_KEY = "PageClose"; //$NON-NLS-1$

	protected PDFNotesBean bean = null;
	protected int pageIndex = 0;
	/**
	 * Keyed by PAGE_OPEN_KEY and PAGE_CLOSE_KEY; a null value makes the swap remove the page's
	 * list for that trigger.
	 */
	protected HashMap savedActions = null;

	public PageActionsEdit(PDFNotesBean bean, int pageIndex, HashMap savedActions) {
		this.bean = bean;
		this.pageIndex = pageIndex;
		this.savedActions = savedActions;
	}

	@Override
	public String getEditName() {
		return MessageFormat.format(Messages.getString("ChangeAnnotation"), Messages.getString("PageProperties")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void redoEdit() {
		applyPageActions();
	}

	@Override
	public void undoEdit() {
		applyPageActions();
	}

	protected void applyPageActions() {

		PdfPage page = (PdfPage) bean.getDocument().getIPage(pageIndex);

		if (savedActions.containsKey(PAGE_OPEN_KEY)) {
			if (savedActions.get(PAGE_OPEN_KEY) == null) {
				// For example, with {PageOpen: null} and a page open list L, the page loses L and
				// the map becomes {PageOpen: L}, so the next call puts L back.
				savedActions.put(PAGE_OPEN_KEY, page.getPageActions().remove(TriggerActions.PAGE_OPEN));
			} else {
				// The page's current list is read before put replaces the map entry, and put
				// returns the saved list that goes onto the page.
				page.getPageActions().put(TriggerActions.PAGE_OPEN, (Vector) savedActions.put(PAGE_OPEN_KEY, page.getPageActions().getPageOpenActions()));
			}
		}

		if (savedActions.containsKey(PAGE_CLOSE_KEY)) {
			if (savedActions.get(PAGE_CLOSE_KEY) == null) {
				savedActions.put(PAGE_CLOSE_KEY, page.getPageActions().remove(TriggerActions.PAGE_CLOSE));
			} else {
				page.getPageActions().put(TriggerActions.PAGE_CLOSE, (Vector) savedActions.put(PAGE_CLOSE_KEY, page.getPageActions().getPageCloseActions()));
			}
		}

		// A failure here is printed only when debug logging is on and is not passed on.
		if (savedActions.containsKey(PAGE_OPEN_KEY) || savedActions.containsKey(PAGE_CLOSE_KEY)) {
			try {
				page.updatePageActions();
			} catch (Exception e) {
				if (DebugLog.isEnabled()) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Maps a trigger name to its map key, with Actions for any other trigger.
	 */
	public static String actionKey(String currentAction) {
		String key = "Actions"; //$NON-NLS-1$
		if (TriggerActions.PAGE_OPEN.equals(currentAction)) {
			key = PAGE_OPEN_KEY;
		} else if (TriggerActions.PAGE_CLOSE.equals(currentAction)) {
			key = PAGE_CLOSE_KEY;
		}
		return key;
	}
}
