/*
 * Reads a PDF document through a reader that the constructor obtains from the overridable
 * createReader, and then load builds the pages in page tree order, the layers, the form options,
 * the outline, the form and the initial page from the catalog. Later queries read the catalog
 * again on demand, covering embedded files, page labels, named destinations, name trees,
 * permissions and document actions, and each walk of a tree carries its own identity map so that a
 * node reached twice is skipped. Field, layer and DocMDP changes are written into the catalog's
 * objects in place, and markChanged makes a writer-backed reader rewrite the whole document.
 * Document and print listeners are notified over a copy of their list, and the JavaScript flag,
 * its listener and the lazily made handler work together.
 */
package com.solvalio.pdfViewer.doc;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintListener;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.actions.ActionConverter;
import com.solvalio.pdf.common.OptionalContent;
import com.solvalio.pdf.dom.DocumentViewPrefs;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.javascript.IJavaScriptListener;
import com.solvalio.pdf.javascript.QJavaScriptHandler;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.permissions.AllPDFPermissions;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.reader.PdfReader;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.writer.PdfWriter;
import com.solvalio.pdfViewer.document.EmbeddedFile;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.resources.BasePDFDocument;
import com.solvalio.pdfViewer.resources.DocumentInfoImpl;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.LayerManager;
import com.solvalio.pdfViewer.resources.PageTree;
import com.solvalio.util.DebugLog;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A document read from a PDF source: its catalog, the pages of its page tree in order, its
 * layers, outline, form and the way it asks to be shown first.
 */
public class PDFDocumentImpl extends BasePDFDocument {
	/**
	 * The reader that supplies the trailer and resolves every object the catalog leads to; it is
	 * set before load runs.
	 */
	protected PdfReader xref;
	/**
	 * The trailer's /Root dictionary; load throws when it is missing, so this is never null once
	 * the object has been constructed.
	 */
	protected PdfDictionary catalog;
	/**
	 * The entry at index i is the page created with index i, because createPage receives
	 * pages.size() just before each add.
	 */
	protected Vector<PDFPage> pages = new Vector<PDFPage>();
	protected LayerManager layerManager = new LayerManager();
	/**
	 * Created in load as a DocumentContext; getResourceManager casts it back to that type.
	 */
	protected FormFieldContext formContext;
	protected FormOptions formOptions;
	/**
	 * Stays null when the reader has no security handler.
	 */
	private PDFPermissions permissions;
	/**
	 * The event type of a change of what a page shows (the viewer paints the page again).
	 */
	private static final int PAGE_CONTENT_CHANGED = 18;

	private Vector<IDocumentListener> documentListeners = new Vector<IDocumentListener>();
	private IWatermark watermark;
	private boolean hasJavaScript = false;
	private QJavaScriptHandler javaScriptHandler;
	private IJavaScriptListener javaScriptListener;
	private TriggerActions documentActions;
	/**
	 * This flag separates "not read yet" from "read and found nothing", since documentActions may
	 * legitimately be null.
	 */
	private boolean documentActionsRead = false;
	private boolean calculate = true;
	private Vector<PrintListener> printListeners = new Vector<PrintListener>();

	/**
	 * An IOException from createReader becomes a PDFException that carries its message, while
	 * PDFExceptions from createReader or load pass through unchanged.
	 */
	public PDFDocumentImpl(PDFSource source, IPassword password) throws PDFException {
		super(source);
		try {
			xref = createReader(source, password);
		} catch (IOException e) {
			throw new PDFException("Error reading PDF document: " + e.getMessage()); //$NON-NLS-1$
		}
		load();
	}

	/**
	 * What the document is read with; a document that is edited reads it through a writer. It is
	 * called from the constructor, before the subclass's fields are set.
	 */
	protected PdfReader createReader(PDFSource source, IPassword password) throws PDFException, IOException {
		return new PdfReader(source, password);
	}

	/**
	 * Records that objects read from the file were changed in place (a page's contents, its
	 * annotations, an attachment's description): a document read through a writer then writes
	 * the whole document when it is next saved, rather than copying the file.
	 */
	public void markChanged() {
		// For a plain PdfReader this does nothing.
		if (xref instanceof PdfWriter)
			((PdfWriter) xref).setForceRewrite(true);
	}

	/**
	 * The files embedded in the document: those of the catalog's /Names /EmbeddedFiles name
	 * tree, in the order of the tree; empty when there are none.
	 */
	public Vector<IEmbeddedFile> getEmbeddedFiles() {
		// Files collected before a read fails are still returned, because the failure is only
		// logged.
		Vector<IEmbeddedFile> files = new Vector<IEmbeddedFile>();
		try {
			PdfObject names = catalog.get("Names"); //$NON-NLS-1$
			if (names instanceof PdfDictionary) {
				PdfObject tree = ((PdfDictionary) names).get("EmbeddedFiles"); //$NON-NLS-1$
				if (tree instanceof PdfDictionary)
					collectEmbeddedFiles((PdfDictionary) tree, files, new IdentityHashMap<PdfDictionary, Boolean>());
			}
		} catch (PDFException e) {
			DebugLog.log(e);
		}
		return files;
	}

	private static void collectEmbeddedFiles(PdfDictionary node, Vector<IEmbeddedFile> files, Map<PdfDictionary, Boolean> seen)
			throws PDFException {
		// The put call returns non-null when the node was already visited, which happens with a
		// /Kids cycle or a shared kid, so the walk always ends and no file is listed twice.
		if (seen.put(node, Boolean.TRUE) != null)
			return;
		PdfObject entries = node.get("Names"); //$NON-NLS-1$
		if (entries instanceof PdfArray) {
			PdfArray array = (PdfArray) entries;
			// The /Names array alternates key and value, and the i + 1 < size test drops a
			// trailing key that has no value: with five entries, only pairs 0 and 2 are read.
			for (int i = 0; i + 1 < array.size(); i += 2) {
				PdfObject spec = array.get(i + 1);
				if (spec instanceof PdfDictionary)
					files.add(EmbeddedFile.fromDictionary((PdfDictionary) spec));
			}
		}
		// A node's own entries are added before those of its kids, depth first.
		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		if (kids instanceof PdfArray) {
			PdfArray array = (PdfArray) kids;
			for (int i = 0; i < array.size(); i++) {
				if (array.get(i) instanceof PdfDictionary)
					collectEmbeddedFiles((PdfDictionary) array.get(i), files, seen);
			}
		}
	}

	/**
	 * The page read from a page dictionary of the page tree, the index-th page of the document.
	 */
	protected PDFPage createPage(PdfDictionary pageDictionary, int index) throws PDFException {
		return new PDFPageImpl(this, pageDictionary, index);
	}

	/**
	 * Reads the document from its catalog. The pages come first, as the outline, the form and
	 * the open action name their pages.
	 */
	protected void load() throws PDFException {
		PdfObject root = xref.getTrailer().get("Root"); //$NON-NLS-1$
		if (!(root instanceof PdfDictionary))
			throw new PDFException("The document has no catalog."); //$NON-NLS-1$
		catalog = (PdfDictionary) root;

		StandardSecurityHandler security = xref.getSecurityHandler();
		if (security != null)
			permissions = security.getPermissions();

		// The context is created before the pages are visited, so getResourceManager already
		// returns it while createPage runs.
		formContext = new DocumentContext(this, layerManager, xref);

		PdfObject pagesRoot = catalog.get("Pages"); //$NON-NLS-1$
		if (pagesRoot instanceof PdfDictionary) {
			PageTree.visitPages((PdfDictionary) pagesRoot, new PageTree.PageVisitor() {
				public void visitPage(PdfDictionary pageDictionary) throws PDFException {
					// The size read before the add gives the zero-based index: the first page
					// visited gets 0, the second gets 1.
					pages.add(createPage(pageDictionary, pages.size()));
				}
			});
		}

		layerManager.loadLayers(catalog);
		loadPageMode(catalog);

		// Scripts of the document itself (/Names /JavaScript) run as it opens.
		PdfObject names = catalog.get("Names"); //$NON-NLS-1$
		if (names instanceof PdfDictionary && ((PdfDictionary) names).get("JavaScript") != null) //$NON-NLS-1$
			setHasJavaScript(true);

		// The form options must exist before the outline and the form, which are both given them,
		// and after the pages, which destinations resolve to.
		formOptions = new FormOptions(catalog);
		rootBookmark = createOutlineBookmark(catalog, formOptions, layerManager, true);
		acroForm = createAcroForm(xref, catalog, formContext, true, formOptions);
		verifySignatures(xref);

		// When there is no destination, or it names no page, initialPage keeps the value it
		// already had.
		PdfArray dest = getOpenActionDestination(catalog);
		if (dest != null) {
			Integer pageNumber = formOptions.resolveDestination(dest);
			// resolveDestination gives a one-based number, so a result of 3 makes page index 2 the
			// first page shown.
			if (pageNumber != null)
				initialPage = pageNumber.intValue() - 1;
		}
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * What the pages, forms and annotations of the document are read with, and where the
	 * objects they create are added: the document's reader.
	 */
	public DocumentContext getResourceManager() {
		return (DocumentContext) formContext;
	}

	public IPDFPage getIPage(int index) {
		// An index outside 0 to getPageCount() - 1 throws from Vector.get.
		return pages.get(index);
	}

	/**
	 * The page whose dictionary is stored under ref, or null when no page is.
	 */
	public PDFPage getPageByReference(PDFReference ref) {
		// A linear search over the pages; ref must not be null, as its equals method is called.
		for (PDFPage page : pages) {
			if (ref.equals(page.getPageDictionary().getReference()))
				return page;
		}
		return null;
	}

	public void addDocumentListener(IDocumentListener listener) {
		// A listener that is added twice is held once, so it is notified once per event.
		if (!documentListeners.contains(listener))
			documentListeners.add(listener);
	}

	public void removeDocumentListener(IDocumentListener listener) {
		documentListeners.remove(listener);
	}

	/**
	 * Tells every listener of a change, in the order they were added. A listener may remove
	 * itself meanwhile.
	 */
	public void notify(DocumentEvent event) {
		// Iterating over a copy means a listener that removes itself does not disturb the loop;
		// iterating over the live Vector would throw ConcurrentModificationException.
		Vector<IDocumentListener> listeners = new Vector<IDocumentListener>(documentListeners);
		for (IDocumentListener listener : listeners)
			listener.documentChanged(event);
	}

	public int getLayerCount() {
		return layerManager.getLayerCount();
	}

	public Layer getLayer(int index) {
		return layerManager.getLayerAt(index);
	}

	public PDFPermissions getPermissions() {
		return permissions;
	}

	/**
	 * All that the document allows: its password permissions (null when it is not encrypted),
	 * the DocMDP level of its certification signature and the rights of its usage rights
	 * signature (see AllPDFPermissions).
	 */
	public AllPDFPermissions getPDFPermissions() {
		// A level of 0 means the catalog has no DocMDP entry.
		int docMDPLevel = 0;
		AllPDFPermissions.UsageRights usageRights = null;
		try {
			PdfObject perms = catalog.get("Perms"); //$NON-NLS-1$
			if (perms instanceof PdfDictionary) {
				PdfDictionary docMDP = getTransformParams(((PdfDictionary) perms).get("DocMDP")); //$NON-NLS-1$
				if (docMDP != null) {
					PdfObject p = docMDP.get("P"); //$NON-NLS-1$
					// When /P is missing, the level counts as 2.
					docMDPLevel = p != null ? p.intValue() : 2;
				} else if (((PdfDictionary) perms).get("DocMDP") != null) { //$NON-NLS-1$
					docMDPLevel = 2;
				}
				// UR3 is preferred, and UR is read only when there is no UR3.
				PdfObject ur = ((PdfDictionary) perms).get("UR3"); //$NON-NLS-1$
				if (ur == null)
					ur = ((PdfDictionary) perms).get("UR"); //$NON-NLS-1$
				PdfDictionary rights = getTransformParams(ur);
				if (rights != null) {
					// The annotation right holds if /Annots lists any one of Create, Modify or
					// Delete; for example, [/Create] alone is enough. Form fill-in and form add
					// are separate flags.
					usageRights = new AllPDFPermissions.UsageRights(
							holdsName(rights.get("Annots"), "Create") || holdsName(rights.get("Annots"), "Modify") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									|| holdsName(rights.get("Annots"), "Delete"), //$NON-NLS-1$ //$NON-NLS-2$
							holdsName(rights.get("Form"), "FillIn"), holdsName(rights.get("Form"), "Add")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
		} catch (PDFException e) {
			// an unreadable signature entry restricts nothing
		}
		// A level or rights read before a PDFException are still used, because the exception is
		// caught after they were assigned; the password permissions may be null.
		return new AllPDFPermissions(getPermissions(), docMDPLevel, usageRights);
	}

	/**
	 * The /TransformParams of the first signature reference (/Reference) of a signature
	 * dictionary that has them; null when there are none.
	 */
	private static PdfDictionary getTransformParams(PdfObject signature) throws PDFException {
		if (!(signature instanceof PdfDictionary))
			return null;
		PdfObject refs = ((PdfDictionary) signature).get("Reference"); //$NON-NLS-1$
		if (!(refs instanceof PdfArray))
			return null;
		PdfArray array = (PdfArray) refs;
		// The first reference that carries dictionary TransformParams wins, and later references
		// are not looked at.
		for (int i = 0; i < array.size(); i++) {
			PdfObject ref = array.get(i);
			if (ref instanceof PdfDictionary) {
				PdfObject params = ((PdfDictionary) ref).get("TransformParams"); //$NON-NLS-1$
				if (params instanceof PdfDictionary)
					return (PdfDictionary) params;
			}
		}
		return null;
	}

	/**
	 * Whether the array holds the name.
	 */
	private static boolean holdsName(PdfObject array, String name) throws PDFException {
		if (!(array instanceof PdfArray))
			return false;
		for (int i = 0; i < ((PdfArray) array).size(); i++) {
			PdfObject value = ((PdfArray) array).get(i);
			if (value != null && value.isName(name))
				return true;
		}
		return false;
	}

	/**
	 * The page count and the entries of the trailer's Info dictionary.
	 */
	public DocumentInfo getDocumentInfo() throws PDFException {
		PdfObject info = xref.getTrailer().get("Info"); //$NON-NLS-1$
		// Info is passed as null when it is missing or is not a dictionary; a PDFException from
		// the trailer lookup reaches the caller.
		return new DocumentInfoImpl(getPageCount(), info instanceof PdfDictionary ? (PdfDictionary) info : null, catalog);
	}

	public String getFileOriginalID() {
		return getFileID(0);
	}

	public String getFileModifiedID() {
		return getFileID(1);
	}

	/**
	 * A string of the trailer's ID array, its bytes as ISO-8859-1 characters, or null.
	 */
	private String getFileID(int index) {
		try {
			PdfObject id = xref.getTrailer().get("ID"); //$NON-NLS-1$
			// An ID array with a single entry gives null for index 1.
			if (id instanceof PdfArray && ((PdfArray) id).size() > index) {
				PdfObject value = ((PdfArray) id).get(index);
				if (value instanceof PDFString)
					return new String(((PDFString) value).getBytes(), "ISO-8859-1"); //$NON-NLS-1$
			}
		} catch (PDFException e) {
			// an unreadable ID is no ID
		} catch (UnsupportedEncodingException e) {
			// ISO-8859-1 is always there
		}
		return null;
	}

	public PdfDictionary getCatalog() {
		return catalog;
	}

	/**
	 * The label of a page as the document's PageLabels give it (e.g. "iv" or "A-3"); the page
	 * number (index + 1) when the document gives the page no label.
	 */
	public String getPageLabel(int pageIndex) {
		String label = null;
		try {
			label = readPageLabel(pageIndex);
		} catch (PDFException e) {
			// unreadable page labels leave the page its number
		}
		// Without /PageLabels, index 4 gives "5"; a range that has neither a prefix nor a style
		// yields "" rather than the number.
		return label != null ? label : String.valueOf(pageIndex + 1);
	}

	/**
	 * The index of the first page with this label, else of the page with this number; -1 when
	 * there is none.
	 */
	public int getPageIndex(String label) {
		// Labels are tried first, so a label that looks like a number wins: with labels i, ii, 1,
		// the string "1" gives index 2, not 0.
		for (int i = 0; i < getPageCount(); i++) {
			if (getPageLabel(i).equals(label))
				return i;
		}
		try {
			// Surrounding blanks are ignored, so " 3 " in a ten-page document gives 2, while "0"
			// and "11" fall out of range and give -1.
			int number = Integer.parseInt(label.trim());
			if (number >= 1 && number <= getPageCount())
				return number - 1;
		} catch (NumberFormatException e) {
			// neither a label nor a number
		}
		return -1;
	}

	/**
	 * The label of a page from the number tree /PageLabels: the range starting at the largest key
	 * not above the index gives the style (/S D, R, r, A, a, or none for the prefix alone), the
	 * prefix /P and the number /St of its first page (1 by default). Null when no range covers
	 * the page.
	 */
	String readPageLabel(int pageIndex) throws PDFException {
		PdfObject tree = catalog.get("PageLabels"); //$NON-NLS-1$
		if (!(tree instanceof PdfDictionary))
			return null;
		TreeMap<Integer, PdfDictionary> ranges = new TreeMap<Integer, PdfDictionary>();
		// The ranges are collected from the tree anew on each call.
		collectLabelRanges((PdfDictionary) tree, ranges, new IdentityHashMap<PdfDictionary, Boolean>());
		// floorEntry picks the range with the largest start not above the index: with ranges
		// starting at 0 and 4, index 6 falls into the range that starts at 4.
		Map.Entry<Integer, PdfDictionary> range = ranges.floorEntry(Integer.valueOf(pageIndex));
		if (range == null)
			return null;

		PdfDictionary style = range.getValue();
		PdfObject prefix = style.get("P"); //$NON-NLS-1$
		PdfObject start = style.get("St"); //$NON-NLS-1$
		// The number counts on from the range's start: with key 4 and no /St, index 6 gives 1 + 6
		// - 4 = 3, and with /St 10 it gives 12.
		int number = (start != null ? start.intValue() : 1) + pageIndex - range.getKey().intValue();
		PdfObject kind = style.get("S"); //$NON-NLS-1$

		StringBuffer label = new StringBuffer(prefix != null ? prefix.getStringValue() : ""); //$NON-NLS-1$
		if (kind != null) {
			if (kind.isName("D")) //$NON-NLS-1$
				label.append(number);
			else if (kind.isName("R")) //$NON-NLS-1$
				label.append(toRoman(number));
			else if (kind.isName("r")) //$NON-NLS-1$
				label.append(toRoman(number).toLowerCase());
			else if (kind.isName("A")) //$NON-NLS-1$
				label.append(toLetters(number));
			else if (kind.isName("a")) //$NON-NLS-1$
				label.append(toLetters(number).toLowerCase());
		}
		return label.toString();
	}

	private static void collectLabelRanges(PdfDictionary node, Map<Integer, PdfDictionary> ranges,
			Map<PdfDictionary, Boolean> seen) throws PDFException {
		if (seen.put(node, Boolean.TRUE) != null)
			return;
		PdfObject nums = node.get("Nums"); //$NON-NLS-1$
		if (nums instanceof PdfArray) {
			PdfArray array = (PdfArray) nums;
			// Keys and values alternate; a later duplicate key replaces the earlier one in the
			// TreeMap, and a node's own /Nums are read before those of its kids.
			for (int i = 0; i + 1 < array.size(); i += 2) {
				PdfObject key = array.get(i);
				PdfObject value = array.get(i + 1);
				if (key != null && value instanceof PdfDictionary)
					ranges.put(Integer.valueOf(key.intValue()), (PdfDictionary) value);
			}
		}
		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		if (kids instanceof PdfArray) {
			PdfArray array = (PdfArray) kids;
			for (int i = 0; i < array.size(); i++) {
				if (array.get(i) instanceof PdfDictionary)
					collectLabelRanges((PdfDictionary) array.get(i), ranges, seen);
			}
		}
	}

	/**
	 * Upper-case roman numerals, e.g. 14 is XIV.
	 */
	private static String toRoman(int number) {
		// This is greedy: the largest value that still fits is appended and subtracted repeatedly,
		// so 1994 gives M, CM, XC, IV, which is MCMXCIV. Zero or a negative number gives "".
		int[] values = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		String[] digits = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			while (number >= values[i]) {
				sb.append(digits[i]);
				number -= values[i];
			}
		}
		return sb.toString();
	}

	/**
	 * Upper-case letters: A to Z for 1 to 26, then AA to ZZ, AAA ...
	 */
	private static String toLetters(int number) {
		if (number < 1)
			return ""; //$NON-NLS-1$
		// The letter is chosen by (number - 1) mod 26 and repeated (number - 1) / 26 + 1 times: 28
		// gives "BB", and 53 gives "AAA".
		char letter = (char) ('A' + (number - 1) % 26);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i <= (number - 1) / 26; i++)
			sb.append(letter);
		return sb.toString();
	}

	public void setWatermark(IWatermark watermark) {
		this.watermark = watermark;
	}

	public IWatermark getWatermark() {
		return watermark;
	}

	/**
	 * The viewer preferences of the catalog (/ViewerPreferences); the defaults when it has none.
	 */
	public DocumentViewPrefs getDocumentViewPrefs() {
		// Only /Direction is read, and it stays null when it is missing or is not a name.
		String direction = null;
		try {
			PdfObject prefs = catalog.get("ViewerPreferences"); //$NON-NLS-1$
			if (prefs instanceof PdfDictionary) {
				PdfObject value = ((PdfDictionary) prefs).get("Direction"); //$NON-NLS-1$
				if (value instanceof PdfName)
					direction = ((PdfName) value).getName();
			}
		} catch (PDFException e) {
			// unreadable preferences leave the defaults
		}
		return new DocumentViewPrefs(direction);
	}

	/**
	 * The destination stored under a name, in the catalog's /Dests dictionary or else in the
	 * /Dests name tree of its /Names; null when the name is not there or names no page of the
	 * document.
	 */
	public NamedDestination getDestination(String name) {
		try {
			PdfObject dest = null;
			PdfObject dests = catalog.get("Dests"); //$NON-NLS-1$
			// The /Dests dictionary is checked first, and the name tree is searched only when the
			// name is not found there.
			if (dests instanceof PdfDictionary)
				dest = ((PdfDictionary) dests).get(name);
			if (dest == null) {
				PdfObject names = catalog.get("Names"); //$NON-NLS-1$
				if (names instanceof PdfDictionary) {
					PdfObject tree = ((PdfDictionary) names).get("Dests"); //$NON-NLS-1$
					if (tree instanceof PdfDictionary)
						dest = findInNameTree((PdfDictionary) tree, name, new IdentityHashMap<PdfDictionary, Boolean>());
				}
			}
			// A destination may be a dictionary whose /D holds the array.
			if (dest instanceof PdfDictionary)
				dest = ((PdfDictionary) dest).get("D"); //$NON-NLS-1$
			if (!(dest instanceof PdfArray))
				return null;

			// The one-based page number must lie between 1 and getPageCount().
			Integer pageNumber = formOptions.resolveDestination(dest);
			if (pageNumber == null || pageNumber.intValue() < 1 || pageNumber.intValue() > getPageCount())
				return null;
			double[] view = formOptions.parseDestination((PdfArray) dest);
			// A destination whose view cannot be parsed is shown as Fit, so x, y and scale all
			// stay absent.
			if (view == null)
				view = new double[] { FormOptions.FIT };
			return new NamedDestination(getIPage(pageNumber.intValue() - 1), view);
		} catch (PDFException e) {
			return null;
		}
	}

	/**
	 * Every name of the catalog's /Dests dictionary and of the /Dests name tree of its /Names (the
	 * names getDestination looks up), sorted; empty when there are none.
	 */
	public Vector<String> getDestinationNames() {
		// The TreeSet sorts the names and drops duplicates, so a name found in both /Dests and the
		// tree is listed once.
		TreeSet<String> names = new TreeSet<String>();
		try {
			PdfObject dests = catalog.get("Dests"); //$NON-NLS-1$
			if (dests instanceof PdfDictionary) {
				for (java.util.Enumeration<String> keys = ((PdfDictionary) dests).keys(); keys.hasMoreElements();)
					names.add(keys.nextElement());
			}
			PdfObject namesDict = catalog.get("Names"); //$NON-NLS-1$
			if (namesDict instanceof PdfDictionary) {
				PdfObject tree = ((PdfDictionary) namesDict).get("Dests"); //$NON-NLS-1$
				if (tree instanceof PdfDictionary)
					collectTreeNames((PdfDictionary) tree, names, new IdentityHashMap<PdfDictionary, Boolean>());
			}
		} catch (PDFException e) {
			// an unreadable entry adds no names
		}
		return new Vector<String>(names);
	}

	/**
	 * The names of the document's page templates (the /Templates name tree of the catalog's
	 * /Names), sorted; empty when there are none.
	 */
	public Vector<String> getTemplateNames() {
		TreeSet<String> names = new TreeSet<String>();
		try {
			PdfObject namesDict = catalog.get("Names"); //$NON-NLS-1$
			if (namesDict instanceof PdfDictionary) {
				PdfObject tree = ((PdfDictionary) namesDict).get("Templates"); //$NON-NLS-1$
				if (tree instanceof PdfDictionary)
					collectTreeNames((PdfDictionary) tree, names, new IdentityHashMap<PdfDictionary, Boolean>());
			}
		} catch (PDFException e) {
			// an unreadable entry adds no names
		}
		return new Vector<String>(names);
	}

	private static void collectTreeNames(PdfDictionary node, TreeSet<String> names, Map<PdfDictionary, Boolean> seen) throws PDFException {
		if (seen.put(node, Boolean.TRUE) != null)
			return;
		PdfObject entries = node.get("Names"); //$NON-NLS-1$
		if (entries instanceof PdfArray) {
			PdfArray array = (PdfArray) entries;
			for (int i = 0; i + 1 < array.size(); i += 2) {
				PdfObject key = array.get(i);
				// Only the keys are read, through getStringValue; the values are not resolved.
				if (key != null)
					names.add(key.getStringValue());
			}
		}
		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		if (kids instanceof PdfArray) {
			PdfArray array = (PdfArray) kids;
			for (int i = 0; i < array.size(); i++) {
				if (array.get(i) instanceof PdfDictionary)
					collectTreeNames((PdfDictionary) array.get(i), names, seen);
			}
		}
	}

	/**
	 * The action of the catalog's /OpenAction: a go-to action for a destination, else the first
	 * action of the action dictionary (its /Next actions follow it). Null when there is none or it
	 * cannot be read.
	 */
	public Action getOpenAction() {
		try {
			PdfObject open = catalog.get("OpenAction"); //$NON-NLS-1$
			if (open instanceof PdfDictionary) {
				Vector<Action> actions = new Vector<Action>();
				// When collectActions returns true, the document is marked as holding JavaScript,
				// which may tell the JavaScript listener.
				if (ActionConverter.collectActions((PdfDictionary) open, actions, formOptions, layerManager))
					setHasJavaScript(true);
				return actions.isEmpty() ? null : actions.get(0);
			} else if (open != null) {
				// A non-dictionary, such as a destination array, becomes a go-to action.
				return ActionConverter.createGotoAction(open, formOptions);
			}
		} catch (PDFException e) {
			DebugLog.log(e);
		}
		return null;
	}

	/**
	 * The actions the document runs on its events (the catalog's /AA: will close, will save,
	 * did save, will print, did print), or null when it has none; read once.
	 */
	public TriggerActions getDocumentActions() {
		// The flag makes a catalog without /AA be read only once, instead of on every call.
		if (!documentActionsRead) {
			documentActions = readTriggerActions(catalog);
			documentActionsRead = true;
		}
		return documentActions;
	}

	/**
	 * The trigger actions of a dictionary's /AA entry, or null when it has none or they cannot be
	 * read.
	 */
	TriggerActions readTriggerActions(PdfDictionary owner) {
		try {
			PdfObject aa = owner.get("AA"); //$NON-NLS-1$
			if (aa instanceof PdfDictionary)
				return ActionConverter.createTriggerActions((PdfDictionary) aa, this, formOptions, layerManager);
		} catch (PDFException e) {
			DebugLog.log(e);
		}
		return null;
	}

	/**
	 * Notes whether an action or a field of the document runs JavaScript. When the document turns
	 * out to hold JavaScript after it was opened (e.g. as the fields of a page are read), the
	 * JavaScript listener is told, so the document's scripts can run then.
	 */
	public void setHasJavaScript(boolean hasJavaScript) {
		// found is true only when the flag changes from false to true, so repeated true calls tell
		// the listener once; setting it to false and then to true tells the listener again.
		boolean found = hasJavaScript && !this.hasJavaScript;
		this.hasJavaScript = hasJavaScript;
		// A listener set after the document was opened learns only of later findings, and it must
		// read containsJavaScript to learn what load found.
		if (found && javaScriptListener != null)
			javaScriptListener.javaScriptEnabled(true);
	}

	/**
	 * The handler that runs the document's scripts, made when first asked once the document is
	 * known to hold JavaScript; null while it holds none.
	 */
	public QJavaScriptHandler getJavaScriptHandler() {
		// Once created, the handler is kept even if the flag is later set to false.
		if (javaScriptHandler == null && containsJavaScript())
			javaScriptHandler = new QJavaScriptHandler(this);
		return javaScriptHandler;
	}

	/**
	 * The one told when the document turns out to hold JavaScript after it was opened.
	 */
	public void setJavaScriptListener(IJavaScriptListener listener) {
		javaScriptListener = listener;
	}

	public boolean containsJavaScript() {
		return hasJavaScript;
	}

	/**
	 * Whether the form's calculations run when a field changes (doc.calculate of the scripts);
	 * true unless a script turned them off.
	 */
	public boolean isCalculate() {
		return calculate;
	}

	public void setCalculate(Boolean calculate) {
		// Null counts as true.
		this.calculate = calculate == null || calculate.booleanValue();
	}

	/**
	 * Runs the form's calculations, unless they are turned off; an error in them is logged.
	 * 
	 * @param changed the field whose change asks for them, or null
	 */
	public void recalculate(FormField changed) {
		// Without a form, nothing is calculated.
		if (isCalculate() && getAcroForm() != null) {
			try {
				getAcroForm().recalculate();
			} catch (PDFException e) {
				DebugLog.log(e);
			}
		}
	}

	/**
	 * Tells the listeners that a field's value changed: the pages of its widgets changed. The
	 * value is stored in place in the field's dictionary, so the document is marked changed; then
	 * the fields calculated from others follow it.
	 */
	public void fieldChanged(FormField field) {
		// The TreeSet sends one event per page in ascending order: two widgets on page 3 give a
		// single event.
		TreeSet<Integer> pages = new TreeSet<Integer>();
		Vector<Widget> widgets = field.getWidgets();
		// A field without widgets sends no events but is still marked changed and recalculated.
		for (int i = 0; widgets != null && i < widgets.size(); i++)
			pages.add(Integer.valueOf(widgets.get(i).getPageIndex()));
		for (Integer page : pages)
			notify(new DocumentEvent(this, PAGE_CONTENT_CHANGED, page.intValue(), field));
		// The order is to notify the pages, then mark the document, then recalculate.
		markChanged();
		recalculate(field);
	}

	/**
	 * After fields were reset: as fieldChanged for the field, or, for null, for all the fields of
	 * the form at once (the pages of all its widgets changed, the document is marked changed and
	 * the calculated fields follow).
	 */
	public void refreshFields(FormField field) {
		if (field != null) {
			fieldChanged(field);
			return;
		}
		TreeSet<Integer> pages = new TreeSet<Integer>();
		AcroFormImpl form = getAcroForm();
		Vector widgets = form != null ? form.getWidgets() : new Vector();
		for (int i = 0; i < widgets.size(); i++) {
			// a widget of a page whose annotations were not read yet stands on no page (-1)
			int page = ((Widget) widgets.get(i)).getPageIndex();
			// Widgets with a negative page index are left out, so no event names page -1.
			if (page >= 0)
				pages.add(Integer.valueOf(page));
		}
		for (Integer page : pages)
			notify(new DocumentEvent(this, PAGE_CONTENT_CHANGED, page.intValue(), null));
		markChanged();
		recalculate(null);
	}

	/**
	 * Removes the document's modification detection and prevention (/Perms /DocMDP of the
	 * catalog), as the certifying signature was cleared.
	 */
	public void clearDocMdp() throws PDFException {
		// A PDFException from reading /Perms reaches the caller.
		PdfObject perms = catalog.get("Perms"); //$NON-NLS-1$
		if (perms instanceof PdfDictionary) {
			PdfDictionary permsDict = (PdfDictionary) perms;
			permsDict.remove("DocMDP"); //$NON-NLS-1$
			// A /Perms entry left empty is removed from the catalog altogether.
			if (permsDict.size() == 0)
				catalog.remove("Perms"); //$NON-NLS-1$
		}
	}

	public void addPrintListener(PrintListener listener) {
		// A print listener added twice is held once.
		if (!printListeners.contains(listener))
			printListeners.add(listener);
	}

	public void removePrintListener(PrintListener listener) {
		printListeners.remove(listener);
	}

	/**
	 * Prints a page as the document's pages print, telling the print listeners first.
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int page) throws PrinterException {
		// Only indexes within the document tell the listeners, and they are iterated over a copy
		// for the same reason as in notify; every index still goes to super.print.
		if (page < getPageCount()) {
			Vector<PrintListener> listeners = new Vector<PrintListener>(printListeners);
			for (PrintListener listener : listeners)
				listener.pagePrinting(this, page);
		}
		return super.print(g, pf, page);
	}

	/**
	 * The value under a key of a name tree: its /Names arrays (key, value, ...) and /Kids.
	 */
	public static PdfObject findInNameTree(PdfDictionary node, String name, Map<PdfDictionary, Boolean> seen) throws PDFException {
		// The search is depth first, checking a node's own /Names before its kids; the first match
		// wins, and a node reached again is skipped so that cycles end. name must not be null.
		if (seen.put(node, Boolean.TRUE) != null)
			return null;
		PdfObject names = node.get("Names"); //$NON-NLS-1$
		if (names instanceof PdfArray) {
			PdfArray array = (PdfArray) names;
			for (int i = 0; i + 1 < array.size(); i += 2) {
				PdfObject key = array.get(i);
				if (key != null && name.equals(key.getStringValue()))
					return array.get(i + 1);
			}
		}
		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		if (kids instanceof PdfArray) {
			PdfArray array = (PdfArray) kids;
			for (int i = 0; i < array.size(); i++) {
				if (array.get(i) instanceof PdfDictionary) {
					PdfObject found = findInNameTree((PdfDictionary) array.get(i), name, seen);
					if (found != null)
						return found;
				}
			}
		}
		return null;
	}

	/**
	 * A portfolio (a collection of embedded files shown as the document) has a Collection entry
	 * in its catalog.
	 */
	public boolean isPortfolio() {
		try {
			// Only the presence of /Collection counts, not its contents.
			return catalog.get("Collection") != null; //$NON-NLS-1$
		} catch (PDFException e) {
			DebugLog.log(e);
			return false;
		}
	}

	/**
	 * Writes a layer's default state and lock into the default configuration of the document's
	 * optional content (/OCProperties /D: its ON, OFF and Locked arrays), after the user changed
	 * them.
	 */
	public void updateLayer(Layer layer) throws PDFException {
		// Nothing is written when the layer is not an OptionalContent, or when the catalog has no
		// /OCProperties with a /D dictionary; no configuration is created.
		if (!(layer instanceof OptionalContent))
			return;
		PdfObject ocProperties = catalog.get("OCProperties"); //$NON-NLS-1$
		if (!(ocProperties instanceof PdfDictionary))
			return;
		PdfObject config = ((PdfDictionary) ocProperties).get("D"); //$NON-NLS-1$
		if (!(config instanceof PdfDictionary))
			return;
		PdfDictionary d = (PdfDictionary) config;
		PdfObject group = ((OptionalContent) layer).getObject();

		// With a default state of 1, the group is added to ON and taken out of OFF; any other
		// state does the reverse.
		setListed(d, "ON", group, layer.getDefaultState() == 1); //$NON-NLS-1$
		setListed(d, "OFF", group, layer.getDefaultState() != 1); //$NON-NLS-1$
		setListed(d, "Locked", group, layer.isLocked()); //$NON-NLS-1$
	}

	/**
	 * Puts group into the array d[key] or takes it out of it; the array is made when needed.
	 */
	private static void setListed(PdfDictionary d, String key, PdfObject group, boolean listed) throws PDFException {
		PdfObject value = d.get(key);
		PdfArray array = value instanceof PdfArray ? (PdfArray) value : null;
		int index = -1;
		for (int i = 0; array != null && i < array.size(); i++) {
			// Both getEntry's value and get's resolved object are compared, so the group is found
			// whether the array holds it as an entry equal to it or as the same object.
			if (group.equals(array.getEntry(i)) || group == array.get(i)) {
				index = i;
				break;
			}
		}
		// An array is created only when there is something to add; a removal from a missing array
		// does nothing, and an array emptied by a removal stays in place.
		if (listed && index < 0) {
			if (array == null) {
				array = new PdfArray();
				d.put(key, array);
			}
			array.add(group);
		} else if (!listed && index >= 0) {
			// Only the first match is removed.
			array.remove(index);
		}
	}
}
