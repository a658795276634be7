/*
 * Extends the viewer into an editor whose documents are opened through DocumentFactory, so every
 * loadPDF path builds an editable document and empties the undo history before showing it. Tools
 * and dialogs record their changes in the UndoManager. addAnnotation and removeAnnotation are the
 * page-level steps behind those changes, and they keep the selection and the
 * AnnotationChangeListeners in step. documentChanged adds to the viewer's event handling, so
 * property changes reach the same listeners. Saving and signing both call commitEdits first and
 * then write through PdfResources. Several overridden factory methods run inside the viewer's
 * constructor, before this class's field initializers, so they use only inherited state.
 */
package com.solvalio.pdfNotes;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureAppearance;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.IAnnotationManager;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.DimensionAnnotation;
import com.solvalio.pdf.annotations.appearance.InkAnnotation;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.field.SignatureField2;
import com.solvalio.pdf.io.FileUtils;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.source.URLOnDemandPDFSource;
import com.solvalio.pdf.writer.PdfWriter;
import com.solvalio.pdfNotes.common.ThumbnailActionHandler;
import com.solvalio.pdfNotes.dialogs.AnnotFormatController;
import com.solvalio.pdfNotes.dialogs.AnnotationActions;
import com.solvalio.pdfNotes.dialogs.AnnotationUndoController;
import com.solvalio.pdfNotes.editors.BookmarkEditPanel;
import com.solvalio.pdfNotes.editors.NotesPageView;
import com.solvalio.pdfNotes.panels.sidebar.SignatureActionPanel;
import com.solvalio.pdfNotes.panels.sidebar.ThumbnailRotatePanel;
import com.solvalio.pdfNotes.signing.SigningController;
import com.solvalio.pdfNotes.undo.AddAnnotationEdit;
import com.solvalio.pdfNotes.undo.AnnotationChangeListener;
import com.solvalio.pdfNotes.undo.UndoManager;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.panels.attachments.BookmarkTreePanel;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.signature.SignatureDictionary;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * PDFNotesBean is the viewer (see PDFViewerBean) with the tools that annotate the document: under
 * the viewer's tool bar it shows the tool bars that start the annotation tools and that format
 * and align the selected annotations; it keeps the undo history of the changes made to the
 * document, adds and removes annotations on its pages, pastes annotations copied to the
 * clipboard and tells its listeners of annotations deleted or changed.
 */
public class PDFNotesBean extends PDFViewerBean {

	/**
	 * The undo history of the changes made to the document
	 */
	private UndoManager undoManager = new UndoManager();

	/**
	 * Listeners told of annotations deleted or changed
	 */
	private Vector<AnnotationChangeListener> annotationListeners = new Vector<AnnotationChangeListener>();

	/**
	 * The grid drawn over the pages, none while null.
	 */
	private GridSettings gridSettings;

	/**
	 * The unit of the rulers along the view, none while null.
	 */
	private RulerSettings rulerSettings;

	/**
	 * The tool bar that starts the annotation tools.
	 */
	private AnnotationToolbar annotationToolbar;

	/**
	 * The tool bar of the selected annotations' line colour, fill colour, line width and
	 * transparency.
	 */
	private AnnotPropertiesToolBar annotPropertiesToolBar;

	/**
	 * The tool bar of the selected free texts' and callouts' font, size, style, alignment and
	 * colour.
	 */
	private TextAnnotPropertiesToolBar textAnnotPropertiesToolBar;

	/**
	 * Keeps the two property tool bars in step with the selection and records their changes as
	 * undoable edits.
	 */
	private AnnotFormatController formatController;

	/**
	 * The tool bar that aligns, distributes and sizes alike the selected annotations.
	 */
	private AnnotAlignmentToolbar alignmentToolbar;

	/**
	 * Runs after the viewer's constructor has built its tool bar, so getToolbar() has a parent
	 * here. The rows go to the SOUTH of that parent, and this constraint places them only if the
	 * parent uses BorderLayout.
	 */
	public PDFNotesBean() {
		super();
		// The annotation tools, then the property and alignment tool bars, under the viewer's tool
		// bar, in the same panel.
		JPanel toolRows = new ToolBarRows();
		// The order of adding is the order the bars flow in ToolBarRows: left to right, then onto
		// further lines.
		toolRows.add(getAnnotationToolbar());
		toolRows.add(getAnnotPropertiesToolBar());
		toolRows.add(getTextAnnotPropertiesToolBar());
		toolRows.add(getAlignmentToolbar());
		getToolbar().getParent().add(toolRows, BorderLayout.SOUTH);
		formatController = new AnnotFormatController(this);
		// Form field edits in the editor's pages go through the undo history.
		ViewerSettings.setAnnotationHandler(this, new AnnotationUndoController(this));
	}

	/**
	 * The tool bar that starts the annotation tools; its buttons are in the viewer's group of tool
	 * buttons.
	 */
	public AnnotationToolbar getAnnotationToolbar() {
		// Created on the first call and kept. The constructor makes that first call, so later
		// callers get the same bar that sits in the tool rows.
		if (annotationToolbar == null)
			annotationToolbar = new AnnotationToolbar(this);
		return annotationToolbar;
	}

	/**
	 * The thumbnails of the editor: the viewer's, with buttons and a context menu that rotate the
	 * selected pages (one undoable edit). The viewer's constructor calls this, before the fields
	 * of this class are set.
	 */
	@Override
	protected JPanel createThumbPane() {
		// Uses only the inherited sideHost and panelCards, which the viewer's constructor has set
		// by this point. The action handler is given the panel it serves.
		ThumbnailRotatePanel panel = new ThumbnailRotatePanel(this, sideHost, panelCards);
		panel.setActionListener(new ThumbnailActionHandler(this, panel));
		return panel;
	}

	/**
	 * The editor's annotation manager: the viewer's selection with the editing actions (copy,
	 * paste, delete, review state, grouping, alignment) of AnnotationActions. The viewer's
	 * constructor calls this, before the fields of this class are set.
	 */
	@Override
	public IAnnotationManager getAnnotationManager() {
		// annotationManager is the inherited field, so this null check works even while the
		// viewer's constructor is still running. The first call creates the manager and later
		// calls return it.
		if (annotationManager == null)
			annotationManager = new AnnotationActions(this);
		return annotationManager;
	}

	/**
	 * The bookmark panel of the editor, whose tree and menu add, rename, move and delete
	 * bookmarks (undoable edits). The viewer's constructor calls this.
	 */
	@Override
	protected BookmarkTreePanel createBookmarkPane() {
		return new BookmarkEditPanel(createBookmarkSelectionListener(), this, sideHost, panelCards);
	}

	/**
	 * The signatures pane of the editor: the viewer's, with buttons and a context menu that sign,
	 * certify, clear, move and delete signature fields. The viewer's constructor calls this.
	 */
	@Override
	protected void initSignaturePane() {
		signaturePanel = new SignatureActionPanel(this, sideHost, panelCards);
	}

	/**
	 * The page views of the editor: NotesPageView, whose annotation components are the editors'
	 * (the measuring and shape tools work on them).
	 */
	@Override
	protected PageView createPageView(IPDFPage page) {
		// isCommentComponentsVisible() is read when each view is made, so a change to it reaches
		// only views created afterwards.
		return new NotesPageView(page, this, isCommentComponentsVisible(), viewManager);
	}

	/**
	 * The pages area of the editor, whose page menu also adds sticky notes and pastes.
	 */
	@Override
	protected void initPageViewPane() {
		pageViewPanel = new PageViewPanelNotes(this);
	}

	/**
	 * The licence state the viewer registers its documents with, for the documents the editor
	 * opens (DocumentFactory).
	 */
	static int documentLicenseState() {
		// Gives the package's classes access to the inherited static getLicenseState().
		return getLicenseState();
	}

	/**
	 * Opens the PDF file for editing: as the viewer does, but as an editable document whose pages
	 * take annotations and rotations and which saves them. The undo history starts anew.
	 */
	@Override
	protected void loadPDF(String filename, boolean bViewHistory) throws PDFException {
		// The history is cleared only once the document has opened, so if openDocument throws, the
		// previous document and its undo history stay as they were.
		PdfResources doc = DocumentFactory.openDocument(this, filename, null);
		// Cleared before setDocument shows the new document, so no edit recorded against the
		// previous document remains to be undone.
		undoManager.clearUndoList();
		setDocument(doc, bViewHistory);
	}

	/**
	 * Opens the PDF at the URL (fetched whole into memory) for editing.
	 */
	@Override
	public void loadPDF(URL url) throws PDFException {
		// Passes through the PDFSource overload, which opens the document and clears the history.
		loadPDF(new URLOnDemandPDFSource(url, URLOnDemandPDFSource.STORE_BYTE_ARRAY));
	}

	/**
	 * Opens the PDF of the source for editing.
	 */
	@Override
	public void loadPDF(PDFSource pdfSource) throws PDFException {
		PdfResources doc = DocumentFactory.openDocument(this, pdfSource, null);
		undoManager.clearUndoList();
		setDocument(doc);
	}

	/**
	 * Opens the PDF read whole from the stream for editing; the stream is not closed.
	 */
	@Override
	public void loadPDF(InputStream inStream) throws PDFException {
		byte[] data;
		try {
			// The whole stream is read before opening. An IOException is passed on with only its
			// message in the PDFException.
			data = FileUtils.readBytes(inStream);
		} catch (IOException e) {
			throw new PDFException(e.getMessage());
		}
		PdfResources doc = DocumentFactory.openDocument(this, data, null);
		undoManager.clearUndoList();
		setDocument(doc);
	}

	/**
	 * Writes the document being edited, with its annotations and page changes, to the file.
	 */
	public void saveDocument(String fileName) throws IOException, PDFException {
		// commitEdits runs before any annotation dictionary is written, as it also does in
		// signDocument.
		commitEdits();
		PdfResources doc = (PdfResources) getDocument();
		// An ink annotation writes its strokes to its /InkList, a polygon or polyline its changed
		// /Vertices, as the document is saved.
		for (int i = 0; i < doc.getPageCount(); i++) {
			// Every page is visited, not only the one shown; annotations of other types are not
			// touched here.
			for (Annotation annotation : doc.getPdfPage(i).getAnnotations()) {
				if (annotation instanceof InkAnnotation)
					((InkAnnotation) annotation).updateDictionary(((InkAnnotation) annotation).getDictionary());
				else if (annotation instanceof DimensionAnnotation)
					((DimensionAnnotation) annotation).updateDictionary(((DimensionAnnotation) annotation).getDictionary());
			}
		}
		doc.saveToFile(fileName);
	}

	/**
	 * The tool bar that shows and changes the line colour, fill colour, line width and
	 * transparency of the selected annotations.
	 */
	public AnnotPropertiesToolBar getAnnotPropertiesToolBar() {
		if (annotPropertiesToolBar == null)
			annotPropertiesToolBar = new AnnotPropertiesToolBar();
		return annotPropertiesToolBar;
	}

	/**
	 * The tool bar that shows and changes the font, size, style, alignment and colour of the
	 * selected free texts and callouts.
	 */
	public TextAnnotPropertiesToolBar getTextAnnotPropertiesToolBar() {
		if (textAnnotPropertiesToolBar == null)
			textAnnotPropertiesToolBar = new TextAnnotPropertiesToolBar();
		return textAnnotPropertiesToolBar;
	}

	/**
	 * The tool bar that aligns, distributes and sizes alike the selected annotations; its buttons
	 * are on while two or more annotations of the document are selected.
	 */
	public AnnotAlignmentToolbar getAlignmentToolbar() {
		if (alignmentToolbar == null)
			alignmentToolbar = new AnnotAlignmentToolbar(this);
		return alignmentToolbar;
	}

	/**
	 * As the viewer does; a change of an annotation's properties (event 12, sent by the
	 * property edits) is also told to the listeners (annotModified), so the property tool bars
	 * show the new values, and a state reply joined to its annotation (event 19) is shown as a
	 * change of the annotation.
	 */
	@Override
	public void documentChanged(DocumentEvent event) {
		// The viewer handles every event first; the steps below only add to its handling. For
		// event 19 the viewer thus sees two events: the original one and a type 10 event with the
		// same document, page index and object.
		super.documentChanged(event);
		// A state reply (review status, check mark) was joined to its annotation: the page and
		// the comment panel show it as the viewer shows a changed annotation (event 10).
		if (event.getEventType() == 19)
			super.documentChanged(new DocumentEvent(event.getDocument(), 10, event.getPageIndex(), event.getObject()));
		// A type 12 event whose object is not an Annotation reaches no listener.
		if (event.getEventType() == 12 && event.getObject() instanceof Annotation) {
			// The loop runs over a copy, as in removeAnnotation, so a listener that changes the
			// list during annotModified does not disturb it.
			Vector<AnnotationChangeListener> listeners = new Vector<AnnotationChangeListener>(annotationListeners);
			for (AnnotationChangeListener listener : listeners)
				listener.annotModified(this, (Annotation) event.getObject(), event.getPageIndex());
		}
	}

	/**
	 * The grid drawn over the pages, or null when none is.
	 */
	public GridSettings getGridSettings() {
		return gridSettings;
	}

	/**
	 * Sets the grid drawn over the pages; null takes it away.
	 */
	public void setGridSettings(GridSettings gridSettings) {
		// Replaces the whole settings object and repaints, so the pages show the new grid, or none
		// for null, at once.
		this.gridSettings = gridSettings;
		repaint();
	}

	/**
	 * The unit of the rulers, or null when none is set.
	 */
	public RulerSettings getRulerSettings() {
		return rulerSettings;
	}

	public void setRulerSettings(RulerSettings rulerSettings) {
		// Works like setGridSettings: null removes the rulers, and the view repaints.
		this.rulerSettings = rulerSettings;
		repaint();
	}

	/**
	 * The undo history of the document's changes: the tools and dialogs record their edits in it.
	 */
	public UndoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * Adds a listener told of annotations deleted or changed; a listener is added once.
	 */
	public void addPDFListener(AnnotationChangeListener listener) {
		// contains compares with equals, so a listener equal to one already in the list is not
		// added again.
		if (!annotationListeners.contains(listener))
			annotationListeners.add(listener);
	}

	/**
	 * Adds the annotation to the page pageIndex (0 based) and selects it.
	 */
	public void addAnnotation(BaseAnnotation annot, int pageIndex) throws PDFException {
		addAnnotation(annot, pageIndex, true);
	}

	/**
	 * Adds the annotation to the page pageIndex (0 based) of the document; the page tells the
	 * viewer, which shows it. The annotation is selected when select is true (a new annotation),
	 * not when an undo puts a removed one back.
	 */
	public void addAnnotation(BaseAnnotation annot, int pageIndex, boolean select) throws PDFException {
		// The cast throws ClassCastException unless the document's page is a PdfPage.
		PdfPage page = (PdfPage) getDocument().getIPage(pageIndex);
		page.addAnnotation(annot);
		// With select false the selection stays as it was.
		if (select)
			selectAnnotation(annot);
	}

	/**
	 * Takes the annotation off the page pageIndex (0 based), out of the selection first, and
	 * tells the listeners.
	 */
	public void removeAnnotation(BaseAnnotation annot, int pageIndex) throws PDFException {
		// Deselected before it leaves the page, so the selection never holds an annotation that is
		// on no page.
		deselectAnnotation(annot);
		PdfPage page = (PdfPage) getDocument().getIPage(pageIndex);
		page.removeAnnotation(annot);
		// No longer on a page, so that redo can add it again.
		annot.getDictionary().removeEntry("P"); //$NON-NLS-1$
		annot.setPage((PDFPage) null);
		// and no longer shown, so that redo (or the undo of a delete) shows it with a new component
		annot.setComponent(null);
		// A listener may remove itself meanwhile.
		Vector<AnnotationChangeListener> listeners = new Vector<AnnotationChangeListener>(annotationListeners);
		for (AnnotationChangeListener listener : listeners)
			listener.annotDeleted(this, annot, pageIndex);
	}

	/**
	 * Whether the clipboard holds annotations copied from a document, which paste can add.
	 */
	public boolean canPaste() {
		try {
			Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			return getDocument() != null && contents != null && contents.isDataFlavorSupported(BaseAnnotation.AnnotationTransfer.FLAVOR);
		} catch (IllegalStateException e) {
			// The clipboard is in use by another program.
			return false;
		}
	}

	/**
	 * Adds copies of the annotations on the clipboard to the current page, where the originals
	 * stood on theirs, and selects them. The paste is one undoable edit; each paste adds new
	 * copies. Nothing happens when the clipboard holds no annotations.
	 */
	public void paste() {
		// The page shown (1 based), 0 when none is.
		int pageIndex = getPageNumber() - 1;
		// getPageNumber() is 1 based: with page 3 shown the index is 2, and with no page shown it
		// is -1 and nothing is pasted. canPaste is checked here too, so a direct call with no
		// document, or with no annotations on the clipboard, does nothing.
		if (pageIndex < 0 || !canPaste())
			return;
		try {
			// The clipboard is read again after canPaste. An IllegalStateException here goes to
			// the catch below and is shown as a paste error.
			Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			// The transfer data is the annotations array followed by the offsets of their centres.
			Object[] data = (Object[]) contents.getTransferData(BaseAnnotation.AnnotationTransfer.FLAVOR);
			// Only data[0] is used; the centre offsets that follow it are not read here.
			BaseAnnotation[] annotations = (BaseAnnotation[]) data[0];

			Vector<BaseAnnotation> copies = new Vector<BaseAnnotation>();
			for (int i = 0; i < annotations.length; i++) {
				// A null copy is left out and the rest are pasted. If no annotation copies,
				// nothing is recorded.
				BaseAnnotation copy = annotations[i].copy();
				if (copy != null)
					copies.add(copy);
			}
			if (copies.isEmpty())
				return;

			AddAnnotationEdit edit = new AddAnnotationEdit(copies, this, pageIndex, true);
			edit.setPresentationName(Messages.getString("Paste")); //$NON-NLS-1$
			undoManager.performEdit(edit);
		} catch (Exception e) {
			// Any failure, from reading the clipboard to performing the edit, is shown to the user
			// under the Paste title instead of being thrown.
			showError(Messages.getString("Paste"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Signs the document in the (unsigned) signature field: see signDocument(field, false).
	 */
	public void signDocument(SignatureField field) throws PDFException {
		signDocument(field, false);
	}

	/**
	 * Signs the document in the signature field through the signing dialogs: after the warning,
	 * the user picks a digital ID (a PKCS#12 file), its certificate, reason, location and contact,
	 * and Sign (into the document's own file) or Sign As (into a file chosen). A certifying
	 * signature (certify true) also sets what may still change in the document (DocMDP).
	 * Nothing happens when the user cancels.
	 */
	public void signDocument(SignatureField field, boolean certify) throws PDFException {
		// The dialogs' parent is the window that contains the bean, or null when the bean is in
		// none.
		Window parent = SwingUtilities.getWindowAncestor(this);
		SigningController controller = new SigningController();
		// If the warning is declined, the method ends here, before the signing dialogs.
		if (!controller.confirmWarning(parent))
			return;
		File documentFile = null;
		// Only a FilePDFSource gives a document file; a document opened from a URL, a stream or
		// other data passes null to the dialogs.
		if (getDocument().getPDFSource() instanceof FilePDFSource)
			documentFile = ((FilePDFSource) getDocument().getPDFSource()).getFile();
		SigningInformation signingInfo = controller.signDocument(parent, documentFile);
		// A null result or a cancel result ends the method without signing.
		if (signingInfo == null || controller.getResult() == SigningController.RESULT_CANCEL)
			return;
		// The argument decides certification, whatever the dialogs returned.
		signingInfo.setCertifyingSignature(certify);
		signDocument(field, signingInfo, controller.getOutputFile());
	}

	/**
	 * Signs the document in the signature field with the signing information: the field gets the
	 * signature dictionary as its value and the signature's appearance, the document is written
	 * with them as an update signed over the whole file, and that file is written to outputFile
	 * (when not null) and opened in place of the unsigned one.
	 */
	public void signDocument(SignatureField field, SigningInformation signingInfo, File outputFile) throws PDFException {
		// commitEdits runs first, as in saveDocument.
		commitEdits();
		PdfResources doc = (PdfResources) getDocument();
		PdfWriter writer = doc.getObjectWriter();
		// The cast needs the field to be a SignatureField2, whose dictionary is written below.
		SignatureField2 sigField = (SignatureField2) field;
		SignatureDictionary signature = new SignatureDictionary(signingInfo);
		// The signature is added to the writer before anything refers to it, so its reference can
		// go into the field's value and, when certifying, into /Perms.
		PDFReference signatureRef = writer.addObject(signature);
		// The appearance is built for this field with a default SignatureAppearance and added as
		// an object of its own.
		PDFReference appearanceRef = writer.addObject(signature.buildAppearance(doc, sigField, new SignatureAppearance(), null));
		field.applySignature(signatureRef, appearanceRef);
		PdfDictionary fieldDict = sigField.getDict();
		// The changed field dictionary is set under its existing reference, so the writer has the
		// new version.
		writer.setObject(fieldDict.getReference(), fieldDict);
		// A certifying signature is named in the catalog's permissions.
		if (signingInfo.isCertifyingSignature()) {
			PdfDictionary perms = new PdfDictionary();
			perms.put("DocMDP", signatureRef); //$NON-NLS-1$
			doc.getCatalog().put("Perms", perms); //$NON-NLS-1$
			// A new /Perms dictionary replaces any the catalog already had, and the catalog is set
			// under its existing reference in the same way as the field.
			writer.setObject(doc.getCatalog().getReference(), doc.getCatalog());
		}
		try {
			// With a null outputFile the method returns after writeSigned, without writing a file
			// and without reopening.
			writer.writeSigned(signature);
			if (outputFile == null)
				return;
			// Written whole before the file is opened, as it may be the file being read.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writer.writeIncremental(bytes);
			// The finally block closes the file even if the write fails.
			FileOutputStream out = new FileOutputStream(outputFile);
			try {
				out.write(bytes.toByteArray());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// An IOException from signing or writing is passed on with only its message in the
			// PDFException.
			throw new PDFException(e.getMessage());
		}
		// Reopened with the view history off. Like every loadPDF, this empties the undo history,
		// so edits made before signing can no longer be undone.
		loadPDF(outputFile.getPath(), false);
	}

	/**
	 * Tool bars side by side, left to right, that go on in a further line where the width of the
	 * window ends (a plain flow layout asks for one line only and cuts off the rest).
	 */
	private static class ToolBarRows extends JPanel {
		ToolBarRows() {
			// A left-aligned FlowLayout with no gaps places the bars, and getPreferredSize below
			// reports the height that the wrapped lines need.
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			// The height check stops the loop: once the height matches the computed lines, a
			// resize does not trigger another revalidate.
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// A new width may take another number of lines.
					if (getHeight() != getPreferredSize().height)
						revalidate();
				}
			});
		}

		@Override
		public Dimension getPreferredSize() {
			// Before the first layout the width is 0, and MAX_VALUE then puts all the bars on one
			// line.
			int width = getWidth() > 0 ? getWidth() : Integer.MAX_VALUE;
			int x = 0, lines = 0, lineHeight = 0, widest = 0;
			for (Component bar : getComponents()) {
				Dimension size = bar.getPreferredSize();
				// A bar moves to a new line only when the current line already holds a bar, so a
				// bar wider than the panel sits alone on its own line.
				if (x > 0 && x + size.width > width) {
					// lines sums the heights of finished lines, and the last line's height is
					// added at the end. Example: with width 500 and bars of 300×30, 250×30 and
					// 100×25, the second bar wraps (550 > 500) and the third joins it (350),
					// giving 350 by 60.
					lines += lineHeight;
					x = 0;
					lineHeight = 0;
				}
				x += size.width;
				widest = Math.max(widest, x);
				lineHeight = Math.max(lineHeight, size.height);
			}
			return new Dimension(widest, lines + lineHeight);
		}
	}
}
