/*
 * Works in two phases. prepare builds the drawing commands once and records which annotations got
 * an appearance. redoEdit and undoEdit then add and remove those same commands and annotations
 * each time the edit is redone or undone. The only link to the page content is firstCommand, the
 * index where the commands were appended. prepare must run before the first redoEdit, or the edit
 * draws and removes nothing.
 */
package com.solvalio.graphics.painting;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.graphics.dither.WidgetHelper;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.undo.BaseEdit;

import java.util.List;
import java.util.Vector;

/**
 * Flattens annotations of an editor's page as one undoable edit (PdfPage.createAnnotationCommand
 * and createPrintCommand make it, the notes bean runs it): their normal appearances are drawn
 * into the page content, each as its form XObject placed on its rectangle, and the annotations
 * are taken off the page. Undo takes those drawings out of the content again and puts the
 * annotations back.
 */
public class AnnotationPainter extends BaseEdit {
	private final Vector<BaseAnnotation> annotations;
	private final PdfResources document;
	private final PageResources resourceNames;
	private final PdfPage page;

	/** The commands that draw the annotations (q, cm, Do, Q each), made by prepare. */
	private final List<ContentCommand> commands = new Vector<ContentCommand>();
	/** The annotations that have an appearance to draw; the others stay on the page. */
	private final Vector<BaseAnnotation> drawn = new Vector<BaseAnnotation>();
	/** Where the commands stand in the page content once drawn. */
	private int firstCommand = -1;

	public AnnotationPainter(Vector<BaseAnnotation> annotations, PdfResources document, PageResources resourceNames,
			PdfPage page) {
		this.annotations = annotations;
		this.document = document;
		this.resourceNames = resourceNames;
		this.page = page;
	}

	/**
	 * Brings the appearance of each annotation up to date and makes the commands that draw it;
	 * the appearances are named in the page's resources.
	 */
	public void prepare() throws PDFException {
		commands.clear();
		drawn.clear();
		for (int i = 0; i < annotations.size(); i++) {
			BaseAnnotation annotation = annotations.get(i);
			WidgetHelper.updateWidget(document.getObjectWriter(), annotation, document);
			// Only a non-null result counts the annotation as drawn, so an annotation without an
			// appearance is neither removed nor put back later.
			if (annotation.prepareFormXObject(document, page.getPageDictionary(), resourceNames, commands) != null)
				drawn.add(annotation);
		}
	}

	/**
	 * Draws the appearances at the end of the page content (after a balancing q ... Q around
	 * what is there, so they start from the page's own state) and takes the annotations off the
	 * page.
	 */
	@Override
	public void redoEdit() throws PDFException {
		page.ensureBalancedState();
		List<ContentCommand> content = page.getContentList();
		// Read after ensureBalancedState, so the index counts any balancing commands it added;
		// with 10 commands there and 8 appended, the drawing sits at indices 10 to 17.
		firstCommand = content.size();
		content.addAll(commands);

		for (int i = 0; i < drawn.size(); i++) {
			BaseAnnotation annotation = drawn.get(i);
			page.removeAnnotation(annotation);
			// no longer on a page, so undo can add it again
			annotation.getDictionary().removeEntry("P"); //$NON-NLS-1$
			annotation.setPage((PDFPage) null);
		}
		page.flushContents();
	}

	/**
	 * Takes the drawings out of the page content and puts the annotations back on the page.
	 */
	@Override
	public void undoEdit() throws PDFException {
		List<ContentCommand> content = page.getContentList();
		// The check fails when redo never ran or the content has shrunk so the recorded range no
		// longer fits; it cannot see changes that kept the length.
		if (firstCommand < 0 || firstCommand + commands.size() > content.size())
			throw new PDFException("The page content changed since the annotations were flattened"); //$NON-NLS-1$
		for (int i = 0; i < commands.size(); i++)
			content.remove(firstCommand);
		page.flushContents();

		for (int i = 0; i < drawn.size(); i++)
			page.addAnnotation(drawn.get(i));
		// Reset so that a second undo with no redo in between is refused by the check above.
		firstCommand = -1;
	}
}
