/*
 * Supplies the widget for signature form fields, which `createWidget` builds for a
 * `SignatureFormField`. It reads nothing beyond the inherited loading, and `fieldValueChanged`
 * does nothing. Interaction goes to a `SignatureComponent`, and painting uses the inherited cached
 * appearance, clipped to the widget's size.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.WidgetSignature;
import com.solvalio.pdf.annotations.ui.SignatureComponent;
import com.solvalio.pdf.form.acroform.FormFieldBase;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.util.PdfGeometry;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.Graphics;
import java.awt.Shape;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

public class SignatureWidget extends WidgetAnnotation implements WidgetSignature {
	public final static String SIGNATURE_SUBTYPE = "Sig"; //$NON-NLS-1$

	public SignatureWidget(double pageHeight, FormFieldBase field) {
		super(pageHeight, field);
		// Starts with the field's dictionary so later writes such as Rect go there; `createWidget`
		// then replaces it with the widget dictionary or null.
		this.dictionary = field.getDictionary();
	}

	@Override
	public void fieldValueChanged() {
	}

	@Override
	protected void loadFromDict(PdfDictionary annotDict, FormFieldContext presentationContext, PageResources pageResources, FormOptions formOptions,
			double pageHeight) throws PDFException {
	}

	@Override
	public JComponent createComponent(Point2D location, IPDFActionHandler pa) {
		return new SignatureComponent(this, location, pa);
	}

	@Override
	public void drawAnnotation(Graphics g, boolean forPrinting) {

		Shape curClip = g.getClip();

		// The clip runs from 0,0 to the rounded-up size, so a width of 100.2 clips at 101 and the
		// last partial pixel is kept.
		g.clipRect(0, 0, (int) Math.ceil(bounds.width), (int) Math.ceil(bounds.height));
		if (getAppearance() != null)
			super.drawAnnotation(g, forPrinting);

		// Restores the caller's clip so later painting on the same Graphics is not confined to
		// this widget.
		g.setClip(curClip);
	}

	@Override
	public void setPageHeight(double pageHeight) {
		super.setPageHeight(pageHeight);
		if (bounds != null) {
			// Rect is written only when all four bounds values are zero, so a widget that already
			// has a nonzero rectangle keeps its dictionary entry untouched.
			if (bounds.getX() == 0 && bounds.getY() == 0 && bounds.getWidth() == 0 && bounds.getHeight() == 0) {
				dictionary.put("Rect", PdfGeometry.toPdfArray(bounds));
			}
		}
	}
}
