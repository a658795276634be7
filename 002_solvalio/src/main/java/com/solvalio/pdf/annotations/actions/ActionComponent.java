package com.solvalio.pdf.annotations.actions;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.actions.SubmitFormAction;
import com.solvalio.pdf.actions.URLAction;
import com.solvalio.pdf.annotations.appearance.BorderAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.javascript.QJavaScriptHandler;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.net.URL;
import java.util.List;
import java.util.Vector;

/**
 * This widget can run actions attached to an annotation only when clicked
 * 
 * 
 */
public class ActionComponent extends SelectableAnnotationComponent {

	/**
	 * If true then this widget is inactive and cannot do anything
	 */
	protected boolean readOnly;

	/**
	 * Tooltip text
	 */
	private String tooltipText;

	/**
	 * Action Widget Constructor
	 * 
	 * @param pAnnot
	 *            , annotation holding the actions
	 * @param pSlug
	 *            , point representing the page slug
	 * @param pHandler
	 *            , action handler to run actions against
	 */
	public ActionComponent(BorderAnnotation pAnnot, Point2D pSlug, IPDFActionHandler pHandler) {
		super(pAnnot, pSlug, pHandler);
		this.readOnly = false;
		this.tooltipText = null;

		initComponent();

		// Set the cursor and add a mouse listener.
		setCursor(getComponentCursor());
		addMouseListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent#mouseReleased
	 * (java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased(MouseEvent pEvent) {
		// Only an unconsumed single left click without control or the menu shortcut runs the actions.
    	if (pEvent.isConsumed() ||
    			!((pEvent.getModifiers() & InputEvent.BUTTON1_MASK) > 0 && pEvent.getClickCount() == 1) || 
    			(pEvent.isControlDown() || pEvent.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) ||
    			isInactive())
    		return;
    	
		// Runs the annotation's own actions first, then any JavaScript actions through the
		// document's engine.
		runActions(((BorderAnnotation) annotation).getActions());
		
		//if they use the java script engine and trigger actions, then run those js actions
		runJavaScriptActions();
	}
	
	protected void runJavaScriptActions() {
		
		// The page's document must be a PdfDocument; without a script engine, no JavaScript runs.
		QJavaScriptHandler engine = ((PDFDocumentImpl)getPage().getIDocument()).getJavaScriptHandler();
		
		if (engine == null)
			return;
		
		// Use the annotation's actions, or else its mouse-up trigger actions.
		Vector<Action> actions = new Vector<Action>();
		if (getAnnotation().getActions() != null)
			actions.addAll(getAnnotation().getActions());
		else if (getAnnotation().getTriggerActions() != null && getAnnotation().getTriggerActions().getMouseUpActions() != null)
			actions.addAll(getAnnotation().getTriggerActions().getMouseUpActions());
		
		// Only JSAction entries run. A failing one is printed only when debug logging is on, and
		// the rest still run.
		for (int i=0; i<actions.size(); i++) {
			if (actions.get(i) instanceof JSAction) {
				try {
					engine.onLinkMouseUp((JSAction)actions.get(i));
				} catch (PDFException e) {
					if (DebugLog.isEnabled())
						e.printStackTrace();
				}
			}
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.swing.JComponent#getToolTipText()
	 */
	@Override
	public String getToolTipText() {
		// The first call only marks the text as set and shows no tooltip; later calls build it
		// from the actions.
		if (PdfUtil.isEmpty((Object) tooltipText)) {
			tooltipText = "abc"; //$NON-NLS-1$
			return null;
		}
		

		if (annotation != null) {
			List<Action> pAlist = ((BorderAnnotation)annotation).getActions();
			if (pAlist != null) {
				String sTT = ""; //$NON-NLS-1$
				for (int i = 0; i < pAlist.size(); i++) {
					Action action = pAlist.get(i);
					// In listing mode every action joins one HTML block, e.g. two actions give
					// "<html>A<br>B</html>". Otherwise the first URL or submit action decides and
					// others are skipped.
					if (ViewerSettings.isTooltipListing(getViewerBean()))
					{
						if (i == 0)
							sTT += "<html>"; //$NON-NLS-1$
						sTT += action;
						sTT += i == pAlist.size() - 1 ? "</html>" : "<br>"; //$NON-NLS-1$//$NON-NLS-2$
					} else if (action instanceof URLAction) {
						URLAction urlA = (URLAction) action;
						String sURL = urlA.getURL();
						putClientProperty("ToolTipText", sURL); //$NON-NLS-1$
						// An empty URL falls through to the next action.
						if (!PdfUtil.isEmpty((Object) sURL))
							return sURL;
					} else if (action instanceof SubmitFormAction) {
						SubmitFormAction sfA = (SubmitFormAction) action;
						String url = null;
						URL submitURL = sfA.getSubmitURL();
						// Without a parsed URL the raw string is shown. A mailto URL shows the
						// email label with its path instead of the full URL.
						if (submitURL == null)
							url = ((SubmitFormAction) action).getSubmitURLString();
						else {
							String protocol = submitURL.getProtocol();
							url = Messages.bundle.getString("SubmitData") + " (" + submitURL.toString() + ")";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
							if (protocol.equalsIgnoreCase("mailto")) //$NON-NLS-1$
								url = Messages.bundle.getString("EmailData") + " (" + submitURL.getPath() + ")";  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
						}
						putClientProperty("ToolTipText", url); //$NON-NLS-1$
						return url;
					}
				}
				// No gathered text means no tooltip.
				return PdfUtil.isEmpty((Object) sTT) ? null : sTT;
			}
		}
		return null;
	}

	/**
	 * The hand over a link whose actions a click runs, the default cursor while it is inactive.
	 */
	protected Cursor getComponentCursor() {
		return Cursor.getPredefinedCursor(isInactive() ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR);
	}

	/**
	 * A click selects the link only while it does not run its actions (see isInactive()); else the
	 * selection made by the click is dropped again.
	 */
	public boolean isSelectable() {
		return isInactive();
	}

	public boolean isInactive() {
		// mouseReleased runs nothing while this returns true.
		if (readOnly || ViewerSettings.isInteractive(getViewerBean()))
			return true;
		return false;
	}

}
