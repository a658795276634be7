/*
 * Keeps an annotation's text contents and creation date on top of the base annotation, and mirrors
 * the text into the PDF dictionary. Parsing reads Contents first, then hands off to the subclass's
 * subtype parsing, and reads CreationDate last. A change made through setContents also notifies
 * the document listener of the component's page, when such a component is attached.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdfViewer.resources.FormOptions;

import java.util.Date;

public abstract class AbstractAnnotation extends BaseAnnotation {

	protected String contents;
	protected Date creationDate;
	
	public AbstractAnnotation(double lineCountLocation, DocumentContext profile) {
		super(lineCountLocation, profile);
	}
	
	@Override
	public String getContents() {
		return contents;
	}
	
	/**
	 * Returns early when the new text equals the current one (per PdfUtil.areEqual), so no
	 * dictionary write or change event happens; otherwise RC is dropped so only plain Contents
	 * remains, and null removes Contents.
	 */
	public void setContents(String contents){
		if (PdfUtil.areEqual(this.contents, contents))
			return;
		
		this.contents = contents;
		if (dictionary != null){
			dictionary.remove("RC");
			if (contents != null)
				dictionary.put("Contents", new PDFString(contents));
			else
				dictionary.remove("Contents");
		}
		
	    // Only a SelectableAnnotationComponent placed on a page gets the change event, built with
	    // type 12, the page index and this annotation.
	    if (getComponent() != null && getComponent() instanceof SelectableAnnotationComponent) {
	        SelectableAnnotationComponent comp = (SelectableAnnotationComponent) getComponent();
	        IPDFPage pdfPage = comp.getPage();
	        
	        if (pdfPage != null) {
		        DocumentEvent ae = new DocumentEvent(null, 12, pdfPage.getPageIndex(), this);
	        	comp.getDocumentListener().documentChanged(ae);
	        }
	    }
	}
	
	/**
	 * Runs after contents are read and before creationDate is parsed, so a subclass sees contents
	 * but not the parsed date.
	 */
	protected abstract void parseSubtypeFields(PdfDictionary annotDictionary, PageResources profile, FormOptions profileContext, double lineCountLocation) throws PDFException;

	@Override
	protected void parseSubclassFields(PdfDictionary annotDictionary, PageResources profile, FormOptions profileContext, double lineCountLocation) throws PDFException  {
		// Contents must be a PDFString, otherwise the cast throws.
		contents = annotDictionary.getObject("Contents") != null ? ((PDFString)annotDictionary.getObject("Contents")).getText() : null;

		parseSubtypeFields(annotDictionary, profile, profileContext, lineCountLocation);
		
		// An absent CreationDate, or one that is not a PDFString, leaves creationDate null.
		PdfObject 		objCreationDate = annotDictionary.getObject("CreationDate");
		if(objCreationDate instanceof PDFString) {
			String dateString = objCreationDate.getStringValue();
			creationDate = RectUtil.parseDate(dateString);
		} else {
			creationDate = null;
		}		
	}
}
