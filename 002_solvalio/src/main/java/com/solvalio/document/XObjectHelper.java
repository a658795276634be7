/*
 * Connects the editor's document to its object writer and to the renderer's image decoding.
 * getObjectTable returns the writer, and createImage ties a stream to a reference and then decodes
 * it through the document's image factory.
 */
package com.solvalio.document;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.writer.PdfWriter;
import com.solvalio.pdfViewer.decode.PdfImage;
import com.solvalio.pdfViewer.decode.RenderedStreamImage;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;

/**
 * The editor's document seen as a table of XObjects: where new XObjects are added, and how an
 * XObject written there is decoded as an image.
 */
public class XObjectHelper {

	/**
	 * The table the objects the editor creates are added to (and replaced in): the document's
	 * writer.
	 */
	public static PdfWriter getObjectTable(PdfResources res) {
		return res.getObjectWriter();
	}

	/**
	 * The image XObject stored under ref, decoded as the renderer decodes images. It is decoded
	 * afresh, not taken from the image cache: ref may have held another image before.
	 */
	public static PdfImage createImage(PdfResources res, PDFReference ref, PDFStream xObject) throws PDFException {
		// The stream is given ref before it is decoded and wrapped, so both steps see it under
		// ref.
		xObject.setReference(ref);
		FormFieldContext context = res.getResourceManager();
		// The decode gets a PageResources built from two nulls, not the resources of any page.
		return RenderedStreamImage.create(xObject, context.getImageFactory().createInlineImage(xObject, new PageResources(null, null), context));
	}
}
