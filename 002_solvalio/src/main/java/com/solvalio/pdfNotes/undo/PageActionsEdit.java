package com.solvalio.pdfNotes.undo;

import com.solvalio.document.DocumentPage;
import com.solvalio.util.DebugLog;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.strings.NotesStringResources;
import com.solvalio.pdfViewer.undo.UndoRecord;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

/** 
 * Undo/Redo record that captures page action changes and supports undo and redo
 * operations.
 *
 */
public class PageActionsEdit extends UndoRecord {
	protected PDFNotesBean notesBean = null;
	protected int pageIndex = 0;
	
	public static final String PAGE_OPEN_KEY = "PageOpen";
	public static final String PAGE_CLOSE_KEY = "PageClose";
	/**
	 * A key is present only when this edit changes that trigger. A null value means the page has
	 * no actions for it at that point.
	 */
	protected HashMap savedActions = null;
	
	/**
	 * Initializes the PDF Notes bean, pageIndex and savedActions. The savedActions
	 * HashMap should contain only the action(s) that change in this Edit.
	 * Valid values for keys to the savedActions Hashmap as follows :
	 *   PAGE_OPEN_KEY and PAGE_CLOSE_KEY
	 */
	public PageActionsEdit(PDFNotesBean notesBean, int pageIndex, HashMap savedActions){
		this.notesBean = notesBean;
		this.pageIndex = pageIndex;
		this.savedActions = savedActions;
	}
	
	/**
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#getPresentationName()
	 */
	@Override
	public String getPresentationName(){
		return MessageFormat.format(NotesStringResources.getString("ChangeAnnotation"), NotesStringResources.getString("PageProperties"));
	}

	/**
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#redo()
	 */
	@Override
	public void redo() {
		applyPageActions();
	}

	/**
	 * @see com.solvalio.pdfViewer.undo.UndoRecord#undo()
	 */
	@Override
	public void undo() {
		applyPageActions();
	}
	
	/**
	 ** Swaps the values in the actions dictionary with the current values that exist in the document
	 **/
	protected void applyPageActions() {
		// grab current page
		DocumentPage page = (DocumentPage)notesBean.getDocument().getIPage(pageIndex);
		
		// swap out the actions dictionary with the ones stored
		if (savedActions.containsKey(PAGE_OPEN_KEY)) {
			// Each call swaps the saved actions with the page's actions. If the page has actions A
			// and the map holds PageOpen null, the page's actions are removed and the map becomes
			// PageOpen A. The next call puts A back and stores null.
			if (savedActions.get(PAGE_OPEN_KEY)==null)
				savedActions.put(PAGE_OPEN_KEY, page.getPageActions().remove(TriggerActions.PAGE_OPEN));
			else
				page.getPageActions().put(TriggerActions.PAGE_OPEN, (Vector)savedActions.put(PAGE_OPEN_KEY, page.getPageActions().getPageOpenActions()));
		}
		if (savedActions.containsKey(PAGE_CLOSE_KEY)) {
			if (savedActions.get(PAGE_CLOSE_KEY)==null)
				savedActions.put(PAGE_CLOSE_KEY, page.getPageActions().remove(TriggerActions.PAGE_CLOSE));
			else
				page.getPageActions().put(TriggerActions.PAGE_CLOSE, (Vector)savedActions.put(PAGE_CLOSE_KEY, page.getPageActions().getPageCloseActions()));
		}
		
		// The page is updated only if one of the two keys is present. A failure is printed only
		// when debug logging is on and is otherwise ignored.
		if (savedActions.containsKey(PAGE_OPEN_KEY) || savedActions.containsKey(PAGE_CLOSE_KEY)) {
			try {
				page.updateActions();
			} catch (Exception e) {
				if (DebugLog.isDebugEnabled())
					e.printStackTrace();
			}
		}
	}
	
	/**
	 * Any type other than page open or page close maps to "Actions", which applyPageActions never
	 * reads.
	 */
	public static String keyForAction(String actionType) {
		String key = "Actions";
		if (TriggerActions.PAGE_OPEN.equals(actionType))
			key = PageActionsEdit.PAGE_OPEN_KEY;
		else if (TriggerActions.PAGE_CLOSE.equals(actionType))
			key = PageActionsEdit.PAGE_CLOSE_KEY;
		
		return key;
	}
}
