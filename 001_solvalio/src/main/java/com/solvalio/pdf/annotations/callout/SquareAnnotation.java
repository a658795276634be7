/*
 * Rectangular markup annotation. It reads its text, stroke and interior colour from a PDF
 * annotation dictionary, then rebuilds its outline as a rectangle that fits inside the bounds. It
 * also converts the interior colour to and from an XML "square" element. A fill-interior flag
 * travels with both copy and copyStyleTo.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.xml.XmlElement;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Square;
import com.solvalio.pdf.annotations.support.MarkupComponent;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

public class SquareAnnotation extends ShapeAnnotation implements Square  {
	
	/**
	 * Set only through setFillInterior; copy and copyStyleTo pass it on to the new annotation.
	 */
	private boolean fillInterior = false;

	public SquareAnnotation(double pageHeight) {
		super(pageHeight);
		
	}

	public SquareAnnotation(String contents) {
		super(contents);
		
	}

	
	@Override
	public String getSubtype() {
		return "Square";
	}

	@Override
	public AbstractAnnotation getRootAnnotation() {
		// Style template built with page height 0; it receives only what copyStyleTo transfers.
		SquareAnnotation copy = new SquareAnnotation(0);
		copyStyleTo(copy);
		return copy;
	}
	
	@Override
	public AbstractAnnotation copy() {
		SquareAnnotation copy = (SquareAnnotation)super.copy();
		copy.setFillInterior(fillInterior);
		return copy;
		
	}
	
	@Override
	public void copyStyleTo(AbstractAnnotation dest) {
		// The destination must be a SquareAnnotation, otherwise the cast that follows throws
		// ClassCastException.
		super.copyStyleTo(dest);
		
		((SquareAnnotation)dest).setFillInterior(isFillInterior());
	}

	@Override
	public JComponent createComponent(Point2D pageOffset, IPDFActionHandler actionHandler) {
		return new MarkupComponent(this, pageOffset, actionHandler);
	}

	@Override
	public void revalidate() {
		// The rectangle is inset by half the border width, so a centred stroke stays inside the
		// bounds. For bounds 80x40 and border 4, it starts at (2,2) and measures 76x36. Each side
		// is never smaller than the border width.
		double bw2 = getBorderWidth() / 2;
		
		double w = Math.max(getBorderWidth(), bounds.width - getBorderWidth());
		double h = Math.max(getBorderWidth(), bounds.height - getBorderWidth());
		linePath = new Rectangle2D.Double(bw2, bw2, w, h);
	}
	
	
	@Override
	protected void loadFromDictionary(PdfDictionary dict, FormFieldContext formFieldContext, PageResources resources, FormOptions formOptions, double pageHeight) throws PDFException {
		PdfObject cont = dict.get("Contents");
		contents3 = cont == null? null : ((PDFString)cont).getText();
		
		stroke = AnnotationFormats.createStroke( (PdfDictionary) dict.get("BS") );
		
		java.awt.Color c = AnnotationFormats.toColor( (PdfArray) dict.get("IC") );
		// When IC is absent, the interior colour already set is kept.
		if (c != null) {
			internalColor = c;
		}
		
		// The rectangle is rebuilt after loading, so it reflects the stroke that was just read.
		revalidate();
	}


	
	@Override
	protected XmlElement toElement() throws PDFException {
		XmlElement aelement = new XmlElement("square");

		AnnotationFormats.putHexColor(aelement, "interior-color", getInternalColor());

		return aelement;
	}
	
	protected static void fromXmlElement(XmlElement attributes, PdfDictionary dictionary) {
		dictionary.put("Subtype", new PdfName("Square"));
		
		// IC is written only when the attribute is present.
		if(attributes.getAttribute("interior-color") != null) {
			
			dictionary.put("IC", AnnotationFormats.hexToColorArray( attributes.getAttribute("interior-color")) );
			
		}
		
		
	}

	public void setFillInterior(boolean parseBoolean) {
		fillInterior = parseBoolean;
	}

	public boolean isFillInterior() {
		return fillInterior;
	}

	@Override
	public String getDefaultSubject() {
		return LocaleStrings.messages.getString("Square");
	}

}
