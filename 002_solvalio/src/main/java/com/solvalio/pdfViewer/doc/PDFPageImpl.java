package com.solvalio.pdfViewer.doc;

import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.layers.LayerRegistry;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.render.WatermarkRenderer;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A page of a document opened in the viewer. Its content is read with the document's context, so
 * it belongs to the document's layers.
 */
public class PDFPageImpl extends PDFPage {
	private int pageIndex;
	private TriggerActions pageActions;
	private boolean pageActionsRead = false;

	public PDFPageImpl(PDFDocumentImpl document, PdfDictionary pageDictionary, int pageIndex) throws PDFException {
		super(document, pageDictionary);
		this.pageIndex = pageIndex;
		formContext = document.formContext;
	}

	/**
	 * The actions the page runs when it is opened and closed (its /AA), or null when it has none;
	 * read once.
	 */
	public TriggerActions getPageActions() {
		if (!pageActionsRead) {
			pageActions = ((PDFDocumentImpl) getIDocument()).readTriggerActions(getPageDictionary());
			pageActionsRead = true;
		}
		return pageActions;
	}

	/**
	 * The index the page had when the document was read.
	 */
	@Override
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Paints the page's content (on screen and in print), then over it the document's watermark,
	 * if it has one, and the evaluation mark while the document is in the evaluation mode.
	 */
	@Override
	protected void paintContent(Graphics2D g2d, AffineTransform baseTransform) {
		super.paintContent(g2d, baseTransform);

		// The marks are drawn in the display space of the crop box (its top left corner at the
		// origin, y going down): baseTransform after the inverse of page-to-display.
		Rectangle2D crop = getCropBox();
		AffineTransform displayToDevice = new AffineTransform(baseTransform);
		displayToDevice.concatenate(new AffineTransform(1, 0, 0, -1, crop.getX(), crop.getY() + crop.getHeight()));

		IWatermark watermark = getIDocument().getWatermark();
		if (watermark != null) {
			Graphics2D wmg = (Graphics2D) g2d.create();
			try {
				wmg.transform(displayToDevice);
				watermark.drawWatermark(wmg, 0, getPageIndex(), (int) crop.getX(), (int) crop.getY());
			} finally {
				wmg.dispose();
			}
		}

		if (LayerRegistry.isEvaluation(getIDocument())) {
			Graphics2D eg = (Graphics2D) g2d.create();
			try {
				eg.transform(displayToDevice);
				new WatermarkRenderer().drawWatermark(eg, this);
			} finally {
				eg.dispose();
			}
		}
	}
}
