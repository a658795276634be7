/*
 * Exposes an opened document to viewers and printers: pages by 0-based index through getIPage,
 * plus layers, outline, form, attachments, open action and catalog settings. Changes reach callers
 * through document listeners, and printed pages through print listeners. The two ID strings come
 * from the trailer and keep their raw bytes one per character. Being a Printable, the document can
 * be handed straight to a java.awt.print job, which calls print with a 0-based page index until
 * NO_SUCH_PAGE is returned.
 */
package com.solvalio.pdf.dom;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintListener;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.form.AcroForm;
import com.solvalio.pdf.permissions.AllPDFPermissions;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdfViewer.resources.FormFieldContext;

import java.awt.print.Printable;
import java.util.Vector;

/**
 * A document opened for viewing: its pages, layers and outline, the permissions it grants and
 * how it is printed. It prints itself page by page as a Printable.
 */
public interface IPDFDocument extends Printable {
	/**
	 * Valid indexes for getIPage run from 0 to one less than this count.
	 */
	public int getPageCount();

	/**
	 * The page at a 0-based index.
	 */
	public IPDFPage getIPage(int index);

	public int getLayerCount();

	/**
	 * Indexes run from 0 to getLayerCount() - 1.
	 */
	public Layer getLayer(int index);

	/**
	 * The root of the outline, or null when the document has none.
	 */
	public Bookmark getRootBookmark();

	/**
	 * The permissions of the document, or null when it is not encrypted.
	 */
	public PDFPermissions getPermissions();

	public AllPDFPermissions getPDFPermissions();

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

	/**
	 * The interactive form of the document, or null when it has none.
	 */
	public AcroForm getAcroForm();

	/**
	 * The first string of the trailer's ID (fixed when the file was made), its bytes as
	 * ISO-8859-1 characters; null when the file has no ID.
	 */
	public String getFileOriginalID();

	/**
	 * The second string of the trailer's ID (changed by each save), its bytes as ISO-8859-1
	 * characters; null when the file has no ID.
	 */
	public String getFileModifiedID();

	public PrintSettings getPrintSettings();

	public void setPrintSettings(PrintSettings printSettings);

	/**
	 * Listens to the changes of the document (pages, annotations, layers, fields).
	 */
	public void addDocumentListener(IDocumentListener listener);

	/**
	 * Takes a listener given to addDocumentListener, so it hears no further changes.
	 */
	public void removeDocumentListener(IDocumentListener listener);

	/**
	 * Sets the mark painted over every page, or null for none.
	 */
	public void setWatermark(IWatermark watermark);

	/**
	 * The mark painted over every page, or null.
	 */
	public IWatermark getWatermark();

	/**
	 * The viewer preferences of the document.
	 */
	public DocumentViewPrefs getDocumentViewPrefs();

	/**
	 * Notes that an action or a field of the document runs JavaScript; set while they are read.
	 */
	public void setHasJavaScript(boolean hasJavaScript);

	/**
	 * Whether any action or field of the document runs JavaScript.
	 */
	public boolean containsJavaScript();

	/**
	 * Listens to the pages the document prints: told of each page as it is printed.
	 */
	public void addPrintListener(PrintListener listener);

	/**
	 * Pairs with addPrintListener in the same way.
	 */
	public void removePrintListener(PrintListener listener);

	/**
	 * The action the document runs when it is opened (/OpenAction of the catalog), or null.
	 */
	public Action getOpenAction();

	/**
	 * What the pages, forms and annotations of the document are read with (its layers and the
	 * factories of functions, color spaces, fonts and images), and where the objects they
	 * create are added.
	 */
	public FormFieldContext getResourceManager();

	/**
	 * The files embedded in the document (its /EmbeddedFiles), in order; empty when none are.
	 */
	public Vector<IEmbeddedFile> getEmbeddedFiles();
}
