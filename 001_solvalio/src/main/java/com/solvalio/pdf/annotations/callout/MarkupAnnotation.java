/*
 * Holds a markup annotation's text contents and keeps the stored value, the PDF Contents entry and
 * the view component in step. setContents first pushes the same text to each markup member of the
 * reply group, then updates this annotation.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.annotations.support.MarkupViewComponent;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dom.IPDFPage;

public abstract class MarkupAnnotation extends AbstractAnnotation {

	private String contents2;

	public MarkupAnnotation(double pageHeight) {
		super(pageHeight);
	}

	public String getContents() {
		return contents2;
	}

	public void setContents(String contents) {
		propagateContents(contents, true);
	}
	
	/**
	 * propagate is true only on the outer call. Reply-group members receive false, so they store the
	 * text without propagating it back.
	 */
	private void propagateContents(String contents, boolean propagate) {
		
		if (propagate && getReplyParent() != null) {
			for (int i = 0; i < getReplyParent().getMembers().length; ++i) {
				AbstractAnnotation aa = getReplyParent().getMembers()[i];
				if (aa instanceof MarkupAnnotation) {
					((MarkupAnnotation) aa).propagateContents(contents, false);
				}
			}
		}
		
		contents2 = contents;
		
		// A null text removes the Contents entry instead of writing an empty string.
		if (dictionary != null) {
			if (contents != null) {
				dictionary.put("Contents", new PDFString(contents));
			} else {
				dictionary.remove("Contents");
			}
		}
		
		if (getComponent() != null && getComponent() instanceof MarkupViewComponent) {
			MarkupViewComponent mvc = ((MarkupViewComponent) getComponent());
			mvc.updateContents(contents);
			
			IPDFPage page = mvc.getPage();
			if (page != null) {
				// The document listener receives a change event that carries this annotation and
				// its page index. The view's contents are updated both before and after the event.
				mvc.getDocumentListener().documentChanged(new DocumentEvent(null, 12, page.getPageIndex(), this));					
			}
			mvc.updateContents(contents);
		}
	}
}
