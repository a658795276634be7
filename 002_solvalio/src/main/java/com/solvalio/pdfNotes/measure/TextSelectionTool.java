package com.solvalio.pdfNotes.measure;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.annotations.actions.IconMetrics;
import com.solvalio.pdf.annotations.appearance.BorderAnnotation;
import com.solvalio.pdf.annotations.appearance.CaretAnnotation;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.dialogs.EmailPatterns;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.UrlValidator;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.print.AbstractTool;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.undo.UndoManager;
import com.solvalio.pdfNotes.contextmenus.TextSelectionContextMenuNotes;
import com.solvalio.pdfNotes.dialogs.CaretPropertiesDialog;
import com.solvalio.pdfNotes.dialogs.LinkAnnotationComponent;
import com.solvalio.pdfNotes.dialogs.TextMarkupPropertiesDialog;
import com.solvalio.pdfNotes.edit.AddAnnotationEdit;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfNotes.settings.CaretTool;
import com.solvalio.pdfNotes.settings.LinkTool;
import com.solvalio.pdfNotes.settings.TextMarkupTools;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.undo.UndoRecord;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Annotation tool that turns a text selection into highlight, underline, strike-out, squiggly,
 * replace-text, insert-text or link annotations, started from the context menu or from a markup
 * tool chosen beforehand.
 */
public class TextSelectionTool extends AbstractTool {
	/**
	 * Highlight markup event.
	 */
	public static final String HIGHLIGHT = "Highlight"; //$NON-NLS-1$

	/**
	 * Underline markup event.
	 */
	public static final String UNDERLINE = "Underline"; //$NON-NLS-1$

	/**
	 * Strike through markup event.
	 */
	public static final String STRIKE_OUT = "StrikeOut"; //$NON-NLS-1$

	/**
	 * Squiggly markup event.
	 */
	public static final String SQUIGGLY = "Squiggly"; //$NON-NLS-1$

	
	/**
	 * Replace text markup event.
	 */
	public static final String STRIKE_OUT_TEXT_EDIT = "StrikeOutTextEdit"; //$NON-NLS-1$
	
	/**
	 * Insert text markup event.
	 */
	public static final String CARET = "Caret"; //$NON-NLS-1$
	
	
	/**
	 * Link markup event.
	 */
	public static final String LINK = "Link"; //$NON-NLS-1$

	/**
	 * Action for pasting annotations.
	 */
	private static final String PASTE_COMMAND = "Paste"; //$NON-NLS-1$

	/**
	 * The currently selected tool.
	 */
	private String activeTool;
	
	/**
	 * The listener notified when the tool is dismissed.
	 */
	private DismissListener dismissListener;
	
	/**
	 * The style to apply for text markup annotation.
	 */
	private TextMarkupAnnotation styleAnnotation;

	/**
	 * This action will be invoked when the paste shortcut (menu shortcut key
	 * + V) is pressed and performs a paste operation.
	 */
	private AbstractAction pasteAction;
	
	/**
	 * Creates a new instance of <code>TextSelectionTool</code>.
	 * 
	 * @param viewerBean
	 *            the <code>PDFNotesBean</code> with which the tool instance is
	 *            associated.
	 */
	public TextSelectionTool(PDFNotesBean viewerBean) {
		super(viewerBean);

		activeTool = null;
		dismissListener = null;
		styleAnnotation = null;
		pasteAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((PDFNotesBean) TextSelectionTool.this.viewerBean).paste();
			}
		};

		// The menu items carry these exact constant instances as action commands, which
		// actionPerformed depends on because it compares commands by reference.
		TextSelectionContextMenuNotes tsContextMenu = viewerBean.getPageViewPanel().getTextSelectionContextMenuNotes();
		tsContextMenu.getHighlightMenuItem().setActionCommand(HIGHLIGHT);
		tsContextMenu.getUnderlineMenuItem().setActionCommand(UNDERLINE);
		tsContextMenu.getCrossoutMenuItem().setActionCommand(STRIKE_OUT);
		tsContextMenu.getSquigglyMenuItem().setActionCommand(SQUIGGLY);
		tsContextMenu.getReplaceTextMenuItem().setActionCommand(STRIKE_OUT_TEXT_EDIT);
		tsContextMenu.getInsertMenuItem().setActionCommand(CARET);
		tsContextMenu.getCreateLinkMenuItem().setActionCommand(LINK);

		tsContextMenu.getHighlightMenuItem().addActionListener(this);
		tsContextMenu.getUnderlineMenuItem().addActionListener(this);
		tsContextMenu.getCrossoutMenuItem().addActionListener(this);
		tsContextMenu.getSquigglyMenuItem().addActionListener(this);
		tsContextMenu.getReplaceTextMenuItem().addActionListener(this);
		tsContextMenu.getInsertMenuItem().addActionListener(this);
		tsContextMenu.getCreateLinkMenuItem().addActionListener(this);
	}

	/**
	 * Overridden to register the paste keyboard shortcut on the page
	 * component.
	 * 
	 * @see com.solvalio.pdf.print.AbstractTool#attach(com.solvalio.pdfViewer.PDFViewerBean,
	 *      com.solvalio.pdf.print.AnnotationLayer)
	 */
	@Override
	public void attach(PDFViewerBean viewerBean, AnnotationLayer pageComponent) {
		super.attach(viewerBean, pageComponent);

		// WHEN_IN_FOCUSED_WINDOW lets the paste shortcut fire while any component in the window
		// has focus, not only the page layer.
		InputMap inputMap = pageComponent.getInputMap(AnnotationLayer.WHEN_IN_FOCUSED_WINDOW);
		// The menu shortcut mask is Ctrl on Windows and Linux and Command on macOS, so paste
		// follows the platform convention.
		menuShortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		KeyStroke ksCopy = KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortcutMask);
		inputMap.put(ksCopy, PASTE_COMMAND);

		pageComponent.getActionMap().put(PASTE_COMMAND, pasteAction);
	}

	
	/**
	 * Sets the currently active text selection tool.
	 */
	public void setActiveTool(String activeTool) {
		this.activeTool = activeTool;
	}
	
	/**
	 * Sets the annotation whose style should be applied to newly created
	 * annotations.
	 */
	public void setStyleAnnotation(TextMarkupAnnotation styleAnnotation) {
		this.styleAnnotation = styleAnnotation;
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Commands are matched by reference, so only the String instances set on the menu items in
		// the constructor take this path; an equal but separate string falls through to the
		// superclass.
		if (ae.getActionCommand() == STRIKE_OUT || ae.getActionCommand() == HIGHLIGHT || 
				ae.getActionCommand() == UNDERLINE || ae.getActionCommand() == SQUIGGLY ||
				ae.getActionCommand() == STRIKE_OUT_TEXT_EDIT ||
				ae.getActionCommand() == CARET  || ae.getActionCommand() == LINK){
			// Markup is created only when a selection object exists and it holds selected text;
			// otherwise the command is ignored.
			if (!(getSelection() == null || !hasSelection())){
				if (ae.getActionCommand() == STRIKE_OUT_TEXT_EDIT){
					addReplaceText();
				}else if (ae.getActionCommand() == CARET){
					addInsertText();
				}else if (ae.getActionCommand() == LINK){
					addLink();
				}else{
					addMarkup(ae.getActionCommand());
				}
			}
			
		} else if (ae.getActionCommand() == PASTE_COMMAND) {
			((PDFNotesBean) viewerBean).paste();
		} else {
			super.actionPerformed(ae);
		}
	}

	/**
	 * Builds one text markup annotation over the current selection, optionally shows its
	 * properties dialog, and adds it through an undoable edit. The tool is cancelled afterwards
	 * unless that markup type is sticky, even on error or when the dialog is dismissed.
	 */
	private void addMarkup(String type) {
		// Underline defaults are the starting values; UNDERLINE has no branch below, so it keeps
		// them.
		Color color = TextMarkupTools.getDefaultUnderlineColor();
		int transparency = TextMarkupTools.getDefaultUnderlineTransparency();
		String author = null;
		int retVal = 0;
		String errTitle = ""; //$NON-NLS-1$
		boolean markupContents = TextMarkupTools.isSetContentsFromTextUnderline();
			
		// If no style annotation is set, then read tool configuration.
		if (styleAnnotation == null){
			author = AnnotationTools.getDefaultAuthor();
			if (type == HIGHLIGHT) {
				color = TextMarkupTools.getDefaultHighlightColor();
				transparency = TextMarkupTools.getDefaultHighlightTransparency();
				markupContents = TextMarkupTools.isSetContentsFromTextHighlight();
			} else if (type == STRIKE_OUT) {
				color = TextMarkupTools.getDefaultCrossoutColor();
				transparency = TextMarkupTools.getDefaultCrossoutTransparency();
				markupContents = TextMarkupTools.isSetContentsFromTextCrossout();
			} else if (type == SQUIGGLY) {
				color = TextMarkupTools.getDefaultSquigglyColor();
				transparency = TextMarkupTools.getDefaultSquigglyTransparency();
				markupContents = TextMarkupTools.isSetContentsFromTextSquiggly();
			} 
		}else{	
			// Use styles from the currently selected annotation.
			color = styleAnnotation.getColor();
			// Opacity is turned into a whole percent of transparency, e.g. opacity 0.75 gives 25.
			// The cast truncates, so fractional percents are dropped before the value is converted
			// back further down.
			transparency = (int)((1.0f - styleAnnotation.getOpacity())*100);
			// With a style annotation the creator is the system user name, not the configured
			// default author.
			author = JavaVersion.getUserName();
			if (type == HIGHLIGHT) {
				markupContents = TextMarkupTools.isSetContentsFromTextHighlight();
			} else if (type == STRIKE_OUT) {
				markupContents = TextMarkupTools.isSetContentsFromTextCrossout();
			} else if (type == SQUIGGLY) {
				markupContents = TextMarkupTools.isSetContentsFromTextSquiggly();
			} 
		}
		
		try {
			IPDFPage page = viewerBean.getDocument().getIPage(pageIndex);
			// Page views are numbered from 1, while document page indexes start at 0.
			PageView pageView = (PageView) viewerBean.getPageView(pageIndex + 1);
			// Compute location of page on display
			Point2D.Double pageLocation = new Point2D.Double(page.getDisplayX(), page.getDisplayY());
			List<Point2D[]> pdfQuadrilaterals = getSelection().getPDFQuadrilaterals();

			TextMarkupAnnotation markupAnnotation = new TextMarkupAnnotation(null, pdfQuadrilaterals, type, "", (DocumentContext)viewerBean.getDocument().getResourceManager());//$NON-NLS-1$
			if (markupContents) {
				try {
					// Contents are filled from the page text under the quadrilaterals, before the
					// dialog, so the dialog can show and edit them.
					markupAnnotation.setContents(markupAnnotation.getText(page));
				} catch (PDFPermissionException e) {
					// Strange that we don't have access to the document, but
					// just ignore it
				}
			}
			markupAnnotation.setColor(color);
			// Converts back to opacity, e.g. transparency 25 gives 0.75.
			markupAnnotation.setOpacity(1.0f - transparency / 100.0f);
			markupAnnotation.setCreator(author);

			// && binds tighter than ||, so each type is paired only with its own show-dialog
			// setting.
			if (type == HIGHLIGHT && TextMarkupTools.isShowPropDialogHighlight() || type == STRIKE_OUT
					&& TextMarkupTools.isShowPropDialogCrossout() || type == UNDERLINE
					&& TextMarkupTools.isShowPropDialogUnderline() || type == SQUIGGLY
					&& TextMarkupTools.isShowPropDialogSquiggly() || type == STRIKE_OUT_TEXT_EDIT
					&& TextMarkupTools.isShowPropDialogReplacement()) {
				TextMarkupPropertiesDialog annDialog = new TextMarkupPropertiesDialog(markupAnnotation, pageLocation, viewerBean);
				retVal = annDialog.openPropertiesDialog(SwingUtilities.windowForComponent(viewerBean), false);
			}

			// retVal stays 0 when no dialog is shown; with a dialog, only a return of 0 adds the
			// annotation.
			if (retVal == 0) {
				Vector annotations = new Vector();
				annotations.add(markupAnnotation);

				UndoRecord e = new AddAnnotationEdit(annotations, (PDFNotesBean) viewerBean, pageIndex, true);
				e.setPresentationName(markupAnnotation.getDefaultSubject());

				((UndoManager) ((PDFNotesBean) viewerBean).getUndoManager()).performEdit(e);
				viewerBean.getAnnotationManager().clearSelection();
				// Clear the text selection in the page
				pageView.clearTextSelection();
				finishAction();
			}
		} catch (PDFException ex) {
			if (type == HIGHLIGHT) {
				errTitle = TextMarkupAnnotation.HIGHLIGHT_NAME;
			} else if (type == STRIKE_OUT) {
				errTitle = TextMarkupAnnotation.STRIKEOUT_NAME;
			} else if (type == UNDERLINE) {
				errTitle = TextMarkupAnnotation.UNDERLINE_NAME;
			} else {
				errTitle = TextMarkupAnnotation.SQUIGGLY_NAME;
			}
			MessageDialog.showErrorWithException(viewerBean, errTitle, ex.getMessage(), ex);
		} finally {
			if (!isSticky(type)) {
				cancel();
			}
		}
	}
	
	/**
	 * Returns <code>true</code> if the tool corresponding to the specified
	 * annotation type is supposed to be sticky.
	 * 
	 * @param type
	 *            the type of annotation
	 */
	private boolean isSticky(String type){
		// Unlike actionPerformed, this compares by value, so any string equal to a constant
		// matches.
		if (type.equals(HIGHLIGHT)){
			return TextMarkupTools.isHighlightSticky();
		}else {
			if (type.equals(STRIKE_OUT)){
				return TextMarkupTools.isCrossoutSticky();
			}else if (type.equals(UNDERLINE)){
				return TextMarkupTools.isUnderlineSticky();
			} else if (type.equals(SQUIGGLY)){
				return TextMarkupTools.isSquigglySticky();
			} else if (type.equals(STRIKE_OUT_TEXT_EDIT)){
				return TextMarkupTools.isReplacementSticky();
			} else {
				// By default, the annotation is not sticky
				return false;
			}
		}
	}
	
	
	/**
	 * Creates a replace-text pair: a strike-out over the selection plus a replacement caret after
	 * its last line, linked to each other. Needs at least one selection quadrilateral with four
	 * points.
	 */
	private void addReplaceText() {
		Color color = null;
		int transparency = 0;
		String author = null;
		int retVal = 0;
		String errTitle = ""; //$NON-NLS-1$
		
		// If no style annotation is set, then read tool configuration.
		if (styleAnnotation == null){
			color = TextMarkupTools.getDefaultReplacementColor();
			transparency = TextMarkupTools.getDefaultReplacementTransparency();
			author = AnnotationTools.getDefaultAuthor();
		}else{
			// Use styles from the currently selected annotation.
			color = styleAnnotation.getColor();
			transparency = (int)((1.0f - styleAnnotation.getOpacity())*100);
			author = JavaVersion.getUserName();
		}
		
		try {
			IPDFPage page = viewerBean.getDocument().getIPage(pageIndex);
			PageView pageView = (PageView) viewerBean.getPageView(pageIndex + 1);
			// Compute location of page on display
			Point2D.Double pageLocation = new Point2D.Double(page.getDisplayX(), page.getDisplayY());
			List<Point2D[]> pdfQuadrilaterals = getSelection().getPDFQuadrilaterals();
			// add a text markup annotation as a strikeout
			TextMarkupAnnotation markupAnnotation = new TextMarkupAnnotation(null, pdfQuadrilaterals, STRIKE_OUT, 
					STRIKE_OUT_TEXT_EDIT, (DocumentContext)viewerBean.getDocument().getResourceManager());
			
			if (TextMarkupTools.isSetContentsFromTextReplacement()) {
				try {
					markupAnnotation.setContents(markupAnnotation.getText(page));
				} catch (PDFPermissionException e) {
					e.printStackTrace();
				}
			}
			
			// The caret is placed on the last quadrilateral, so for a multi-line selection it
			// marks the end of the text.
			Point2D[] quadrilateral = pdfQuadrilaterals.get(pdfQuadrilaterals.size() - 1);
			
			double quadHeight = quadrilateral[1].distance(quadrilateral[3]);
			// Caret size is two thirds of the line height, e.g. a height of 12 gives a size of 8.
			int caretSize = (int)(quadHeight/1.5);
			// add the insert caret (replacement caret)
			CaretAnnotation caretAnnotation = new CaretAnnotation(
					"", "Replace", caretSize, (DocumentContext)viewerBean.getDocument().getResourceManager()); //$NON-NLS-1$ //$NON-NLS-2$
			
			IconMetrics im = IconMetrics.forSize(caretSize);
			// Centres the caret icon horizontally on point 3 and sets it half a line height (plus
			// one) above point 1's y.
			caretAnnotation.setBounds(quadrilateral[3].getX()-im.getWidth()/2 + 1.0, quadrilateral[1].getY()+quadHeight/2+1,
					im.getWidth(), im.getHeight());
			markupAnnotation.setColor(color);
			caretAnnotation.setColor(color);
			markupAnnotation.setOpacity(1.0f - transparency / 100.0f);
			caretAnnotation.setOpacity(1.0f - transparency / 100.0f);
			markupAnnotation.setCreator(author);
			caretAnnotation.setCreator(author);
			
			if (TextMarkupTools.isShowPropDialogReplacement()) {
				TextMarkupPropertiesDialog annDialog = new TextMarkupPropertiesDialog(markupAnnotation, pageLocation, viewerBean);
				retVal = annDialog.openPropertiesDialog(SwingUtilities.windowForComponent(viewerBean), false);
			}

			if (retVal == 0) {
				// The caret is added before the markup so attachTo can link both added
				// annotations.
				caretAnnotation.setReplacement(true);
				((PDFNotesBean)viewerBean).addAnnotation(caretAnnotation, pageIndex);
				caretAnnotation.setContents(markupAnnotation.getContents());
				caretAnnotation.setSubject(Resources.bundle.getString("ReplaceText")); //$NON-NLS-1$
				((PDFNotesBean)viewerBean).addAnnotation(markupAnnotation, pageIndex);
				markupAnnotation.attachTo(caretAnnotation, false);
				caretAnnotation.attachTo(markupAnnotation);
				// Style is copied again from the markup because the properties dialog edits only
				// the markup annotation.
				caretAnnotation.setColor(markupAnnotation.getColor());
				caretAnnotation.setOpacity(markupAnnotation.getOpacity());
				
				
				Vector annotations = new Vector();
				annotations.add(caretAnnotation);
				annotations.add(markupAnnotation);
				
				UndoRecord e = new AddAnnotationEdit(annotations, (PDFNotesBean) viewerBean, pageIndex, true);
				e.setPresentationName(Resources.bundle.getString("ReplaceText")); //$NON-NLS-1$

				// The annotations were already added above, so the edit is only recorded
				((UndoManager) ((PDFNotesBean) viewerBean).getUndoManager()).addEdit(e);
				viewerBean.getAnnotationManager().clearSelection();
				// Clear the text selection in the page
				pageView.clearTextSelection();
				finishAction();
			}
		} catch (PDFException ex) {
			errTitle = Resources.bundle.getString("ReplaceText"); //$NON-NLS-1$
			MessageDialog.showErrorWithException(viewerBean, errTitle, ex.getMessage(), ex);
		} finally {
			if (!isSticky(STRIKE_OUT_TEXT_EDIT)) {
				cancel();
			}
		}
	}
	
	
	/**
	 * Adds an insert-text caret at the end of the selection. The strike-out annotation built here
	 * only supplies the selection rectangle and is never added.
	 */
	private void addInsertText(){
		Color color = null;
		int transparency = 0;
		String author = null;
		int retVal = 0;
		String errTitle = ""; //$NON-NLS-1$
		double width = 0;
		
		// If no style annotation is set, then read tool configuration.
		if (styleAnnotation == null){
			color = CaretTool.getDefaultColor();
			transparency = CaretTool.getDefaultTransparency();
			width = CaretTool.getDefaultSize();
			author = AnnotationTools.getDefaultAuthor();
		}else{
			// Use styles from the currently selected annotation.
			color = styleAnnotation.getColor();
			transparency = (int)((1.0f - styleAnnotation.getOpacity())*100);
			width = CaretTool.getDefaultSize();
			author = JavaVersion.getUserName();
		}
		
		try {
			IPDFPage page = viewerBean.getDocument().getIPage(pageIndex);
			PageView pageView = (PageView) viewerBean.getPageView(pageIndex + 1);
			// Compute location of page on display
			Point2D.Double pageLocation = new Point2D.Double(page.getDisplayX(), page.getDisplayY());
			List<Point2D[]> pdfQuadrilaterals = getSelection().getPDFQuadrilaterals();
			// Stops when there is no quadrilateral or the first one is not four Point2D.Double
			// corners. This return happens before anything is added and, with no finally block,
			// does not cancel the tool.
			if (pdfQuadrilaterals.size() < 1 || !(pdfQuadrilaterals.get(0) instanceof Point2D.Double[]) || 
					((Point2D.Double[]) pdfQuadrilaterals.get(0)).length < 4) {
				return;
			}
			
			CaretAnnotation caretAnnotation = new CaretAnnotation(0.0, "", 10, (DocumentContext)viewerBean.getDocument().getResourceManager()); //$NON-NLS-1$
			TextMarkupAnnotation markupAnnotation = new TextMarkupAnnotation(null, pdfQuadrilaterals, STRIKE_OUT, 
					STRIKE_OUT_TEXT_EDIT, (DocumentContext)viewerBean.getDocument().getResourceManager());
			
			if (TextMarkupTools.isSetContentsFromTextCrossout()) {
				try {
					markupAnnotation.setContents(markupAnnotation.getText(page));
				} catch (PDFPermissionException e) {
					e.printStackTrace();
				}
			}
			
			Rectangle2D r = markupAnnotation.getRectangle();
			// Places the caret 5 units inside the right edge of the selection, at half its height,
			// sized as a 10-unit icon.
			caretAnnotation.setBounds(r.getX() + r.getWidth() - 5, r.getY() + r.getHeight() / 2,
					IconMetrics.forSize(10.0).getWidth(), IconMetrics.forSize(10.0).getHeight());
			caretAnnotation.setColor(color);
			caretAnnotation.setOpacity(1.0f - transparency / 100.0f);
			// The configured size is rounded to the nearest whole width, e.g. 7.5 becomes 8.
			caretAnnotation.setWidth((int)Math.round(width));
			caretAnnotation.setCreator(author);

			if (CaretTool.isShowPropDialog()) {
				CaretPropertiesDialog annDialog = new CaretPropertiesDialog(caretAnnotation, pageLocation, viewerBean);
				retVal = annDialog.openPropertiesDialog(SwingUtilities.windowForComponent(viewerBean), false);
			}

			if (retVal == 0) {
				Vector annotations = new Vector();
				annotations.add(caretAnnotation);

				UndoRecord e = new AddAnnotationEdit(annotations, (PDFNotesBean) viewerBean, pageIndex, true);
				e.setPresentationName(Messages.bundle.getString("InsertText")); //$NON-NLS-1$

				((UndoManager) ((PDFNotesBean) viewerBean).getUndoManager()).performEdit(e);
				// Clear the text selection in the page
				pageView.clearTextSelection();
				finishAction();
			}
		} catch (PDFException ex) {
			errTitle = Messages.bundle.getString("InsertText"); //$NON-NLS-1$
			MessageDialog.showErrorWithException(viewerBean, errTitle, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Adds a link to a selected text.
	 */
	private void addLink(){
		// Stays 0 when no dialog is shown, so the link is then added directly.
		int result = 0;
		IPDFPage page = viewerBean.getDocument().getIPage(pageIndex);
		PageView pageView = (PageView) viewerBean.getPageView(pageIndex + 1);
		// Compute location of page on display
		Point2D.Double pageLocation = new Point2D.Double(page.getDisplayX(), page.getDisplayY());
		List<Point2D[]> pdfQuadrilaterals = getSelection().getPDFQuadrilaterals();


		if (pdfQuadrilaterals.isEmpty()) {
			// The page does not contain any text selection
			return;
		}
		double borderWidth = LinkTool.getDefaultBorderWidth2D();
		
		// Create the annotation to be used as a link
		BorderAnnotation dummyAnnotation = new BorderAnnotation(0.0, (DocumentContext)viewerBean.getDocument().getResourceManager());
		dummyAnnotation.setColor(LinkTool.getDefaultBorderColor());
		dummyAnnotation.setBorderStyle(LinkTool.getDefaultBorderStyle());
		dummyAnnotation.setBorderWidth(borderWidth);

		
		// Set the rectangle bounds.
		// Expand the selection bounds by the border width.
		Rectangle2D selectedRect = getSelection().getPDFSelectionShape().getBounds2D();
		double selX = selectedRect.getX();
		double selY = selectedRect.getY();
		double selW = selectedRect.getWidth();
		double selH = selectedRect.getHeight();
		// Grows the selection bounds by the border width on every side, e.g. selection (50, 700,
		// 100, 12) with width 1 gives (49, 699, 102, 14).
		Rectangle2D linkRect =new Rectangle2D.Double(selX - borderWidth, 
				selY - borderWidth, 
				selW + 2*borderWidth, 
				selH + 2*borderWidth); 
		dummyAnnotation.setRectangle(linkRect);

		if (LinkTool.isShowPropDialog()) {
			LinkAnnotationComponent linkAnnotationComponent = new LinkAnnotationComponent(dummyAnnotation, pageLocation, viewerBean);
			// Selected text that is an e-mail address is prefilled with a mailto: prefix; a URL is
			// prefilled as is; other text leaves the target empty.
			if (EmailPatterns.isValidEmail(getSelection().getText())) {
				linkAnnotationComponent.setText("mailto:"+getSelection().getText()); //$NON-NLS-1$
			} else if (UrlValidator.isValidUrl(getSelection().getText())){
				linkAnnotationComponent.setText(getSelection().getText());
			}
			result =linkAnnotationComponent.openPropertiesDialog(SwingUtilities.windowForComponent(viewerBean), false);
		}

		if (result == 0) {
			try {
				Vector annotations = new Vector();
				annotations.add(dummyAnnotation); // add the link
				UndoRecord e = new AddAnnotationEdit(annotations, (PDFNotesBean) viewerBean, pageIndex, true);
				e.setPresentationName(dummyAnnotation.getDefaultSubject());

				((UndoManager) ((PDFNotesBean) viewerBean).getUndoManager()).performEdit(e);
			} catch (PDFException ex) {
				MessageDialog.showErrorWithException(viewerBean, dummyAnnotation.getDefaultSubject(), ex.getMessage(), ex);
			}
			// The selection is cleared and the action finished even when adding the link failed.
			pageView.clearTextSelection();
			finishAction();
		}
	}
	
	// ////////////////////////////
	// / Mouse Listener Methods ///
	// ////////////////////////////

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
			super.mousePressed(e);
		} else {
			// Ignore triple clicks while a markup tool is active
			if (activeTool != null && e.getClickCount() >= 3) {
				return;
			}
			super.mousePressed(e);		
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// A popup trigger on release takes the same path as a popup trigger on press.
		if (e.isPopupTrigger()) {
			super.mousePressed(e);
		} else {
			super.mouseReleased(e);
			// Applies the markup tool chosen beforehand as soon as a left-button drag leaves a
			// selection.
			if (!e.isPopupTrigger() && e.getButton() == MouseEvent.BUTTON1 && hasSelection()) {
				// See if a markup option was set previously to this selection event
				if (activeTool != null){
					if (activeTool == STRIKE_OUT_TEXT_EDIT){
						addReplaceText();
					}else if (activeTool == CARET){
						addInsertText();
					}else{
						addMarkup(activeTool);
					}
				}
			}
			// The dismiss listener is told after every non-popup release, whether or not markup
			// was added.
			fireDismiss();
		}
	}

	@Override
	protected void showPopupMenu(MouseEvent e) {
		TextSelectionContextMenuNotes tsContextMenu = ((PDFNotesBean) viewerBean).getPageViewPanel().getTextSelectionContextMenuNotes();

		// Hide if there is no selection
		boolean enableMarkup = hasSelection();
		tsContextMenu.getCopyMenuItem().setVisible(enableMarkup);
		tsContextMenu.getCopySeparator().setVisible(enableMarkup);
		tsContextMenu.getHighlightMenuItem().setVisible(enableMarkup);
		tsContextMenu.getUnderlineMenuItem().setVisible(enableMarkup);
		tsContextMenu.getCrossoutMenuItem().setVisible(enableMarkup);
		tsContextMenu.getSquigglyMenuItem().setVisible(enableMarkup);
		tsContextMenu.getReplaceTextMenuItem().setVisible(enableMarkup);
		tsContextMenu.getInsertMenuItem().setVisible(enableMarkup);
		tsContextMenu.getInsertSeparator().setVisible(enableMarkup);
		// Open Link is offered only when the selected text is an e-mail address or a URL.
		tsContextMenu.getOpenLinkMenuItem().setVisible(enableMarkup && 
				(EmailPatterns.isValidEmail(lastSelection.getText())
				|| UrlValidator.isValidUrl(lastSelection.getText())));
		tsContextMenu.getCreateLinkMenuItem().setVisible(enableMarkup);
		tsContextMenu.getLinkSeparator().setVisible(enableMarkup);
		tsContextMenu.getPopupMenu().show(pageComponent, e.getX(), e.getY());
	}

	@Override
	public void keyPressed(KeyEvent keyEvent) {
		super.keyPressed(keyEvent);
		if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
			fireDismiss();
		}
	}

	/**
	 * Notifies the dismiss listener, if one is set; does nothing otherwise.
	 */
	private void fireDismiss() {
		if (dismissListener != null) {
			dismissListener.dismiss();
		}
	}

	public void setDismissListener(DismissListener dl) {
		dismissListener = dl;
	}

	/**
	 * Returns true if the tool should stay active after adding an annotation
	 * using this tool.
	 * 
	 * @see com.solvalio.pdf.print.AbstractTool#keepsToolActive()
	 */
	@Override
	public boolean keepsToolActive() {
		// The tool is not kept active when overlapping annotations are drawn
		return !AnnotationTools.isDrawOverlappingAnnotationsEnabled();
	}

	/**
	 * Returns true if the page point of a mouse event is selectable for this
	 * tool. Does not select if over a selection handle or if the point is not
	 * on text.
	 */
	@Override
	public boolean isSelectableAt(int tx, int ty) {
		// Return false if point is off the page
		if (tx < 0 || tx >= pageComponent.getWidth() || ty < 0 || ty >= pageComponent.getHeight()) {
			return false;
		}

		// Convert coordinates to page coordinates
		Point2D p = toPagePoint(tx, ty);

		// If point is over a handle, it is not selectable
		if (isOverHandle(p)) {
			return false;
		}

		// Return if on text
		return pageComponent.hitTest(tx, ty);
	}
	

	/**
	 * Callback run when the tool is dismissed by a mouse release or Escape.
	 */
	public interface DismissListener{
		void dismiss();
	}

}
