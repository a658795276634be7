/*
 * Ellipse-shaped markup annotation. It reads its text, border stroke, border width and interior
 * colour from a PDF annotation dictionary, then rebuilds its outline as a full ellipse that fits
 * inside the bounds. It also converts the interior colour to and from an XML "circle" element.
 * loadFromDictionary ends with revalidate, so the outline reflects the border width it has just
 * loaded.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.xml.XmlElement;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Circle;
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

import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

public class CircleAnnotation extends ShapeAnnotation implements Circle {
	
	public CircleAnnotation(double pageHeight) {
		super(pageHeight);
		
	}

	public CircleAnnotation(String contents) {
		super(contents);
		
		// Subtype is set only in this constructor; the page-height constructor does not set it.
		setSubtype("Circle");
	}

	
	@Override
	public String getSubtype() {
		return "Circle";
	}

	@Override
	public AbstractAnnotation getRootAnnotation() {
		// Style template built with page height 0; it carries only what copyStyleTo transfers, not
		// this annotation's text or outline.
		CircleAnnotation copy = new CircleAnnotation(0);
		copyStyleTo(copy);
		return copy;
	}
	
	@Override
	public AbstractAnnotation copy() {
		CircleAnnotation copy = (CircleAnnotation)super.copy();
		return copy;
		
	}
	
	@Override
	public JComponent createComponent(Point2D pageOffset, IPDFActionHandler actionHandler) {
		return new MarkupComponent(this, pageOffset, actionHandler);
	}

	
	@Override
	public void revalidate() {

		// Half the border width is used as the inset so a stroke centred on the path stays inside
		// the bounds. For bounds 100x50 and border 2, the ellipse starts at (1,1) and measures
		// 98x48. The Math.max calls keep each axis at least one border width, so 1x1 bounds with
		// border 2 still give a 2x2 ellipse.
		double bw2 = getBorderWidth() / 2;
		
		double w = Math.max(getBorderWidth(), bounds.width - getBorderWidth());
		double h = Math.max(getBorderWidth(), bounds.height - getBorderWidth());
		// A 0 to 360 degree arc is a closed full ellipse.
		linePath = new Arc2D.Double(bw2, bw2, w, h, 0, 360, Arc2D.CHORD);
	}
	
	
	@Override
	protected void loadFromDictionary(PdfDictionary dict, FormFieldContext ffcontext, PageResources resources, FormOptions fboptions, double pageHeight) throws PDFException {
		PdfObject cont = dict.get("Contents");
		contents3 = cont == null? null : ((PDFString)cont).getText();
		
		stroke = AnnotationFormats.createStroke( (PdfDictionary) dict.get("BS") );
		// Copied from the stroke so that the next revalidate insets the ellipse by the loaded
		// width.
		borderWidth = stroke.getLineWidth();
		
		java.awt.Color c = AnnotationFormats.toColor( (PdfArray) dict.get("IC") );
		// When IC is absent, the interior colour already set is kept.
		if (c != null) {
			internalColor = c;
		}

		revalidate();
	}

	@Override
	protected XmlElement toElement() throws PDFException {
		XmlElement aelement = new XmlElement("circle");

		AnnotationFormats.putHexColor( aelement, "interior-color", getInternalColor());
		
		return aelement;
	}
	
	protected static void fromXmlElement(XmlElement attributes, PdfDictionary dictionary)  throws PDFException {
		dictionary.put("Subtype", new PdfName("Circle"));
		
		// IC is written only when the attribute is present, so a missing attribute leaves no
		// interior colour in the dictionary.
		if(attributes.getAttribute("interior-color") != null) {
			
			dictionary.put("IC", AnnotationFormats.hexToColorArray( attributes.getAttribute("interior-color")) );
			
		}
	}
	
	@Override
	public String getDefaultSubject() {
		return LocaleStrings.messages.getString("Circle");
	}

}
