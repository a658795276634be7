/*
 * Wraps an annotation of any other subtype so it can be loaded, shown and exported as it is. The
 * subtype string given at construction is both the reported subtype and the default subject.
 * Painting only replays the existing appearance, and parsing adds nothing to what the base class
 * reads. The XFDF element is named from the subtype.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.xml.XmlElement;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * An annotation of a subtype this library does not model. It keeps its subtype and is drawn from
 * its appearance stream alone; without one it shows nothing.
 */
public class GenericAnnotation extends BaseAnnotation {
	private String subtype;

	public GenericAnnotation(double pageHeight, DocumentContext documentContext, String subtype) {
		super(pageHeight, documentContext);
		// The subtype is kept in this field for the getters and also passed to the base through
		// setSubtype.
		this.subtype = subtype;
		setSubtype(subtype);
	}

	@Override
	public String getSubtype() {
		return subtype;
	}

	/**
	 * There is no localized name for a subtype that is not modelled, so its name is the subtype.
	 */
	@Override
	public String getDefaultSubject() {
		return subtype;
	}

	@Override
	public JComponent createComponent(Point2D location, IPDFActionHandler actionHandler) {
		return new BaseAnnotationComponent(this, location, actionHandler);
	}

	@Override
	public void drawContent(Graphics2D g2d) {
		// Unlike the modelled subtypes, nothing is built when the appearance is missing.
		paintWithAppearance(g2d);
	}

	/**
	 * The annotation is drawn from its appearance stream only, so there is nothing to lay out.
	 */
	@Override
	public void revalidate() {
	}

	/**
	 * The entries of a subtype that is not modelled stay in the dictionary as they are.
	 */
	@Override
	protected void parseSubclassFields(PdfDictionary dictionary, PageResources resources, FormOptions pageContext, double pageHeight) throws PDFException {
	}

	/**
	 * The element is named after the subtype in lower case, as XFDF names the known ones.
	 */
	@Override
	protected XmlElement createXmlNode() throws PDFException {
		// A subtype of "FileAttachment" gives "fileattachment"; a null subtype gives "annot".
		return new XmlElement(subtype != null ? subtype.toLowerCase() : "annot");
	}
}
