package com.solvalio.pdf.dom;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.source.PDFSource;

import java.awt.print.Printable;

/**
 * A document opened for viewing: its pages, layers and outline, the permissions it grants and
 * how it is printed. It prints itself page by page as a Printable.
 */
public interface IPDFDocument extends Printable {
	public int getPageCount();

	/**
	 * The page at a 0-based index.
	 */
	public IPDFPage getIPage(int index);

	public int getLayerCount();

	public Layer getLayer(int index);

	/**
	 * The root of the outline, or null when the document has none.
	 */
	public Bookmark getRootBookmark();

	/**
	 * The permissions of the document, or null when it is not encrypted.
	 */
	public PDFPermissions getPermissions();

	public PDFPermissions getPDFPermissions();

	/**
	 * The PageMode of the catalog (UseNone, UseOutlines, UseThumbs, FullScreen, UseOC,
	 * UseAttachments), or null.
	 */
	public String getPageMode();

	/**
	 * The PageLayout of the catalog (SinglePage, OneColumn, TwoColumnLeft, ...), or null.
	 */
	public String getPageLayout();

	public PDFSource getPDFSource();

	public PrintSettings getPrintSettings();

	public void setPrintSettings(PrintSettings printSettings);
}
