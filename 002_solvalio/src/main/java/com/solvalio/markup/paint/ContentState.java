/*
 * Interface through which graphic elements reach the content list they were built from. render
 * binds them to clip markers once until reset, flushPage writes edited commands back, and the
 * reference and element methods add objects to the resources under names. GroupElement implements
 * it for a form's content, passing flushPage and writeElement up to the state it sits in, so
 * nested forms chain out to the page.
 */
package com.solvalio.markup.paint;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.actions.ActionCommand;

import java.awt.Shape;
import java.util.Vector;

/**
 * What the graphic elements of one content list (a page's, or a form's) share: the list's owner,
 * its resources, and the clip markers the elements are bound to.
 */
public interface ContentState {

	/**
	 * Binds the elements to clip markers in the content list (once until reset), recording the
	 * changes it makes to the list.
	 */
	public void render(Vector<GraphicElement> elements, Vector<ActionCommand> actions);

	/**
	 * The area the content is drawn in when nothing else clips it (the page's crop box).
	 */
	public Shape getPageBounds();

	/**
	 * The dictionary of the page or form whose content this is.
	 */
	public PdfDictionary getContentDictionary();

	/**
	 * Puts an object that the content draws into the resources and returns its name.
	 */
	public String writeReference(PDFReference ref) throws PDFException;

	/**
	 * The document the content belongs to.
	 */
	public IPDFDocument getOwnerDocument();

	/**
	 * Writes the content list back into the content stream.
	 */
	public void flushPage() throws PDFException;

	/**
	 * Takes a resource name out of the resources.
	 */
	public void removeContent(String qname) throws PDFException;

	/**
	 * Adds a stream to the document and to the resources, and returns its name.
	 */
	public String writeElement(PDFStream stream) throws PDFException;

	/**
	 * Lets render bind the elements again.
	 */
	public void reset();
}
