/*
 * Shapes are markup annotations drawn only from their stored appearance stream. Their bounds and
 * the dictionary's /Rect entry are kept in step, using pageHeight to convert between page space
 * and PDF space. Revalidation, creation-date changes, XML export and subtype parsing are all
 * turned into no-ops.
 */
package com.solvalio.pdf.annotations.markup;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.editors.AnnotationEditor;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.util.PDFValues;
import com.solvalio.pdf.dialogs.ViewerSettings;
import com.solvalio.xml.XmlElement;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;

import javax.swing.JComponent;

public abstract class ShapeAnnotation extends MarkupAnnotation {

	public ShapeAnnotation(double h, DocumentContext context) {
		super(h, context);
	}

	@Override
	public AnnotationImpl clone() {
		try {
			// On a PDFException from deepCopy the error is logged and the caller gets null rather
			// than an exception.
			return (ShapeAnnotation) deepCopy();
		} catch (PDFException e) {
			DebugLog.log(e);
		}
		return null;
	}

	@Override
	public JComponent createEditorComponent(Point2D loc, IPDFActionHandler actionHandler) {
		return new AnnotationEditor(this, loc, actionHandler);
	}

	@Override
	public void draw(Graphics2D g) {
		// Without an appearance nothing is painted, since no path is built from the shape's
		// fields.
		if (getAppearance() != null) {
			drawAppearance(g);
		}
	}

	/**
	 * In this class we don't need revalidate() to be called.
	 */
	@Override
	public void revalidate() {
		// do nothing
	}

	/**
	 * Sets the bounding rectangle for the shape element
	 */
	@Override
	public void setRectangle(Rectangle2D rect) {
		bounds.setFrame(rect);
		if (dictionary != null) {
			try {
				// The stored /Rect is read back into page space so it can be compared with the new
				// bounds, and an unchanged rectangle leaves the dictionary entry as it is.
				Rectangle2D existingBounds = PDFValues.toRectangle((PdfArray) dictionary.get("Rect"), pageHeight);
				if (existingBounds != null) {
					if (!bounds.equals(existingBounds)) {
						dictionary.put("Rect", PDFValues.fromRectangle(bounds, pageHeight));
					}
				} else {
					dictionary.put("Rect", PDFValues.fromRectangle(bounds, pageHeight));
				}
			} catch (PDFException ex) {
				// bounds has already been updated by this point, so a failed read leaves the field
				// and /Rect out of step.
				if (DebugLog.isEnabled()) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void setCreationDate(Date date) {
		// do nothing
	}

	/**
	 * Sets the bounds for this element
	 */
	@Override
	public void setBounds(double x, double y, double width, double height) {
		// Identical values skip both the frame update and the /Rect write.
		if (x != bounds.x || y != bounds.y || width != bounds.width || height != bounds.height) {
			bounds.setFrame(x, y, width, height);

			if (dictionary != null) {
				dictionary.put("Rect", PDFValues.fromRectangle(bounds, pageHeight));
			}
		}
	}
	
	@Override
	protected XmlElement buildXmlElement() throws PDFException {
		return null;
	}
	
	@Override
	protected void parseDictionary(PdfDictionary dictionary, PageResources resources, ViewerSettings settings, double pageHeight)
			throws PDFException {
		// do nothing
	}

	@Override
	protected void applyProperties(PdfDictionary dictionary, PageResources resources, ViewerSettings settings, double pageHeight) throws PDFException {
		// do nothing
	}
}
