/*
 * Prints a PDF document through the Java print API, acting as both the Pageable and the Printable
 * of a job that uses one page format. getNumberOfPages multiplies the layout's sheet count by the
 * copy count, padding it to even for duplex. print maps each printed index back to a sheet with
 * pageIndexFor and draws it. A sheet with several pages draws each page into its tile through the
 * tile layout. When an overlay document is set, pages go through renderPage, which composites the
 * page and the overlay page off screen.
 */
package com.solvalio.pdf.print;

import com.solvalio.pdf.dialogs.PageSequence;
import com.solvalio.pdf.dialogs.TileLayout;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.events.PrintListener;
import com.solvalio.pdf.graphics.BlendModes;
import com.solvalio.pdfViewer.imaging.OpacityOp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Stack;

public class PagePrintable implements Pageable, Printable {

	private IPDFDocument document;
	private PageFormat pageFormat;
	private PageSequence pageLayout;

	private final TileLayout layoutTransform;
	private boolean drawBorders = false;

	private IPDFDocument overlayDocument;
	/**
	 * Default settings apply until setPrintListener replaces them; renderPage reads underlay,
	 * overlay, opacity and placement from here.
	 */
	private PrintListener overlaySettings = new PrintListener();

	private static final Composite OVERLAY_COMPOSITE = BlendModes.getComposite("Normal", 1.0f);

	/**
	 * renderPage draws its image back at a scale of 0.48, the reciprocal of this factor, so the
	 * image has more pixels than the page yet lands at page size.
	 */
	private static final double RENDER_SCALE = 2.0833333333333335;

	private int copies = 1;
	private boolean collate = true;
	private boolean duplex = false;

	public PagePrintable(IPDFDocument document, PageFormat pageFormat, PageSequence pageLayout, TileLayout layoutTransform) {
		super();
		this.document = document;
		this.pageFormat = pageFormat;
		this.pageLayout = pageLayout;
		this.layoutTransform = layoutTransform;
	}

	/**
	 * {@inheritDoc}
	 */
	public PageFormat getPageFormat(int pageIndex) {
		return pageFormat; //We will always be using the same page format, forcing the printing to be on only one size of page.
	}

	/**
	 * {@inheritDoc}
	 */
	public int getNumberOfPages() {
		// Duplex pads an odd sheet count to even so every copy starts on a fresh sheet; for example
		// 5 sheets and 2 copies gives 12.
		int pageCount = pageLayout.getSheetCount();
		if (duplex && pageCount % 2 != 0) {
			return copies * (pageCount + 1);
		} else
			return copies * pageCount;
	}

	/**
	 * {@inheritDoc}
	 */
	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		// we're implementing both Pageable and Printable, so we can return this here
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public int print(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {
		// Indices at or past getNumberOfPages return NO_SUCH_PAGE, which ends the job.
		if (pageIndex < getNumberOfPages()) {
			pageIndex = pageIndexFor(pageIndex);
			// A -1 sheet is duplex padding; returning 0, the value of PAGE_EXISTS, leaves that
			// page blank.
			if (pageIndex == -1)
				return 0;

			if (pageLayout.getSidesPerSheet() > 1) {
				// Entries are 1-based page numbers, hence the - 1. A -1 entry marks an empty tile
				// slot, and slot i selects the tile position.
				int[] pages = pageLayout.getPagesForSheet(pageIndex);
				for (int i = 0; i < pages.length; i++) {
					if (pages[i] == -1)
						continue;

					IPDFPage iPage = document.getIPage(pages[i] - 1);
					Rectangle2D.Double pageRect = new Rectangle2D.Double(0, 0, iPage.getDisplayWidth(), iPage.getDisplayHeight());

					// A fresh copy per tile keeps one tile's transform and clip from building up
					// on the next.
					Graphics2D pageGraphics = (Graphics2D) graphics.create();

					AffineTransform transform = layoutTransform.tileTransform(i, pageRect);
					pageGraphics.transform(transform);
					// The clip is set in page space after the transform, so page content cannot
					// spill into a neighbouring tile.
					pageGraphics.clip(pageRect);
					if (overlayDocument != null)
						renderPage(pageGraphics, format, pages[i] - 1);
					else
						document.print(pageGraphics, format, pages[i] - 1);

					if (drawBorders) {
						// Borders use their own copy, with the tile transform but without the
						// clip, so the outline is not cut at the page edge.
						Graphics2D gBorders = (Graphics2D) graphics.create();
						gBorders.transform(transform);
						gBorders.setStroke(new BasicStroke(1));
						gBorders.setColor(Color.black);
						gBorders.draw(pageRect);
					}
				}
			} else {
				// With one page per sheet, the sheet's first entry is printed with no tile
				// transform.
				if (overlayDocument != null)
					renderPage(graphics, format, pageLayout.getPagesForSheet(pageIndex)[0] - 1);
				else
					document.print(graphics, format, pageLayout.getPagesForSheet(pageIndex)[0] - 1);
			}

			return Printable.PAGE_EXISTS;
		}

		return Printable.NO_SUCH_PAGE;
	}

	public void setDrawBorders(boolean drawBorders) {
		this.drawBorders = drawBorders;
	}

	private void renderPage(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {
		Stack stack = new Stack();
		// The caller's transform is saved here and restored at the end, so the 0.48 scale does not
		// stay on the caller's graphics.
		stack.push(((Graphics2D) graphics).getTransform());

		IPDFPage iPage = document.getIPage(pageIndex);
		// For example, a 600 by 800 page gives a 1250 by 1666 image, because the cast truncates
		// 1666.67.
		BufferedImage image = new BufferedImage((int) (iPage.getDisplayWidth() * RENDER_SCALE), (int) (iPage.getDisplayHeight() * RENDER_SCALE), BufferedImage.TYPE_INT_ARGB);
		Graphics2D imageGraphics = image.createGraphics();
		imageGraphics.setComposite(OVERLAY_COMPOSITE);

		// The underlay is the document's own page. Its opacity applies only when the overlay is
		// also enabled; otherwise it is drawn fully opaque with a null op.
		if (overlaySettings.isUnderlayEnabled()) {
			BufferedImage underlayImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);

			Graphics2D underlayGraphics = underlayImage.createGraphics();
			underlayGraphics.scale(RENDER_SCALE, RENDER_SCALE);
			document.print(underlayGraphics, format, pageIndex);

			OpacityOp op = null;
			if (overlaySettings.isOverlayEnabled())
				op = new OpacityOp(overlaySettings.getUnderlayOpacity());
			imageGraphics.drawImage(underlayImage, op, 0, 0);
		}

		// Overlay pages are matched by index, so pages past the overlay's page count get none. The
		// transforms act on the content in reverse order: overlay scale, then rotation about the
		// overlay page centre, then offset, then render scale.
		if (overlaySettings.isOverlayEnabled() && pageIndex < overlayDocument.getPageCount()) {
			IPDFPage overlayPage = overlayDocument.getIPage(pageIndex);

			BufferedImage overlayImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D overlayGraphics = overlayImage.createGraphics();
			overlayGraphics.scale(RENDER_SCALE, RENDER_SCALE);
			overlayGraphics.translate(overlaySettings.getOverlayX(), overlaySettings.getOverlayY());
			overlayGraphics.rotate(Math.toRadians(overlaySettings.getOverlayRotation()), overlayPage.getDisplayWidth() / 2.0, overlayPage.getDisplayHeight() / 2.0);
			overlayGraphics.scale(overlaySettings.getOverlayScale(), overlaySettings.getOverlayScale());
			overlayDocument.print(overlayGraphics, format, pageIndex);

			OpacityOp op = null;
			// As with the underlay, overlay opacity applies only when both layers are enabled.
			if (overlaySettings.isUnderlayEnabled())
				op = new OpacityOp(overlaySettings.getOverlayOpacity());
			imageGraphics.drawImage(overlayImage, op, 0, 0);
		}

		// Scale back down from the render scale
		((Graphics2D) graphics).scale(0.48, 0.48);
		((Graphics2D) graphics).drawImage(image, 0, 0, Color.WHITE, null);

		((Graphics2D) graphics).setTransform((AffineTransform) stack.pop());
	}

	/**
	 * A non-null overlay document sends every printed page through renderPage.
	 */
	public void setOverlayDocument(IPDFDocument overlayDocument) {
		this.overlayDocument = overlayDocument;
	}

	public void setPrintListener(PrintListener overlaySettings) {
		this.overlaySettings = overlaySettings;
	}

	/**
	 * Sets the number of copies to be created
	 */
	public void setCopies(int copies) {
		this.copies = copies;
	}

	/**
	 * Sets the collation of copies of the document. This is used when a multi
	 * page document is going to print multiple copies.
	 */
	public void setCollate(boolean value) {
		this.collate = value;
	}

	public void setDuplex(boolean value) {
		this.duplex = value;
	}

	// Maps a printed page index to a sheet of the page layout, taking copies,
	// collation and duplex padding into account; -1 marks a blank padding page.
	private int pageIndexFor(int pageIndex) {
		int pageCount = pageLayout.getSheetCount();
		int value;

		if (duplex) {
			if (collate) {
				// In collated duplex, each copy spans the sheet count rounded up to even. With 5
				// sheets the period is 6, so indices 5 and 11 give 5 and become blank pages.
				value = pageIndex % (pageCount + (pageCount % 2 != 0 ? 1 : 0));
				if (value == pageCount)
					value = -1;
			} else {
				// Uncollated duplex repeats each front and back pair once per copy. With 5 sheets
				// and 2 copies, indices 0 to 3 give 0, 1, 0, 1, and index 9 gives 5, the blank
				// padding.
				value = pageIndex / (copies * 2) * 2 + (((pageIndex + 1) % 2 == 0) ? 1 : 0);
				if (value == pageCount)
					value = -1;
			}
		} else if (collate) {
			// With 5 sheets, collated index 7 gives sheet 2.
			value = pageIndex % pageCount;
		} else {
			// Uncollated, each sheet repeats copies times in a row, so with 3 copies indices 0 to
			// 2 all give sheet 0.
			value = pageIndex / copies;
		}

		return value;
	}
}
