package com.solvalio.editing.copy;

import com.solvalio.graphics.PdfPage;
import com.solvalio.markup.paint.ContentList;
import com.solvalio.markup.paint.GraphicElement;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Copies one graphic element onto a page (the same page or another one): it appends the commands
 * that draw the element to the page's content list, recording the insertion in the edits, and
 * returns the new element, or null when the element cannot be copied.
 */
public interface CopyFactory {

	/**
	 * @param page the page the copy goes on
	 * @param elements the page's elements, which the new element joins
	 * @param parents the lists the new element is linked to
	 * @param edits receives the changes made to the page's content list
	 */
	public GraphicElement createCopy(PdfPage page, Vector<GraphicElement> elements, Collection<? extends ContentList> parents, List<ActionCommand> edits) throws PDFException;
}
