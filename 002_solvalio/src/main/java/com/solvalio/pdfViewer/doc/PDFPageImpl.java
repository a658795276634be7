package com.solvalio.pdfViewer.doc;

import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.layers.LayerRegistry;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.render.WatermarkRenderer;

import java.awt.Graphics2D;

/**
 * A page of a document opened in the viewer. Its content is read with the document's context, so
 * it belongs to the document's layers.
 */
public class PDFPageImpl extends PDFPage {
	private int pageIndex;

	public PDFPageImpl(PDFDocumentImpl document, PdfDictionary pageDictionary, int pageIndex) throws PDFException {
		super(document, pageDictionary);
		this.pageIndex = pageIndex;
		formContext = document.formContext;
	}

	/**
	 * The index the page had when the document was read.
	 */
	@Override
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Paints the page, then over it the document's watermark, if it has one, and the evaluation
	 * mark while the document is in the evaluation mode.
	 */
	@Override
	public void paintPage(Graphics2D g2d) {
		super.paintPage(g2d);

		IWatermark watermark = getIDocument().getWatermark();
		if (watermark != null) {
			Graphics2D wmg = (Graphics2D) g2d.create();
			try {
				watermark.drawWatermark(wmg, 0, getPageIndex(), (int) getCropBox().getX(), (int) getCropBox().getY());
			} finally {
				wmg.dispose();
			}
		}

		if (LayerRegistry.isEvaluation(getIDocument())) {
			Graphics2D eg = (Graphics2D) g2d.create();
			try {
				new WatermarkRenderer().drawWatermark(eg, this);
			} finally {
				eg.dispose();
			}
		}
	}
}
