/*
 * Extends the viewer's document so that every object the editor creates goes to one PdfWriter,
 * which also reads the file and so writes old and new objects together on save. Page edits
 * (insert, move, remove, spawn from a template) keep three things in step: the page tree
 * dictionaries, the pages list, and the listeners, which get a DocumentEvent after each change.
 * markChanged flags the document for saving. Comments are exported to XFDF and FDF and imported
 * from them, and the page indexes stored with each comment join it to its page. Graphics state
 * dictionaries are cached by their values in groups.
 */
package com.solvalio.graphics;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.IAnnotationFactory;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.BorderAnnotation;
import com.solvalio.pdf.annotations.appearance.DocumentAnnotationFactory;
import com.solvalio.pdf.annotations.appearance.FormWidget;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.dialogs.ImageXObject;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.lexer.ExportWriter;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.reader.PdfReader;
import com.solvalio.pdf.settings.ImageCompression;
import com.solvalio.pdf.util.FileSourceUtil;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.writer.PdfWriter;
import com.solvalio.pdfViewer.doc.PDFDocumentImpl;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.resources.PageTree;
import com.solvalio.xml.XmlElement;

import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * The document of the notes bean: the viewer's document read through a PdfWriter, so that what
 * the editor adds (annotations, appearance streams, fonts, images) is registered with the
 * writer as new objects and the document can be saved with all of it.
 */
public class PdfResources extends PDFDocumentImpl {

	/**
	 * The graphics state dictionaries added by addGroup, by their alphas and blend mode, so that
	 * pages drawing with the same ones share one object.
	 */
	private Hashtable<String, PDFReference> groups = new Hashtable<String, PDFReference>();

	/**
	 * The factory of the annotations added to this document, made on first use.
	 */
	private IAnnotationFactory annotationFactory;

	public PdfResources(PDFSource source, IPassword password) throws PDFException {
		super(source, password);
	}

	/**
	 * Opens the PDF file of the given name.
	 */
	public PdfResources(String fileName, IPassword password) throws PDFException {
		// The file name is wrapped as a FilePDFSource, and the other constructor does the reading.
		this(new FilePDFSource(fileName), password);
	}

	/**
	 * The document is read through a writer, which takes its new and changed objects.
	 */
	protected PdfReader createReader(PDFSource source, IPassword password) throws PDFException, IOException {
		// Returns a PdfWriter, which getObjectWriter and getFontKey expect to find in xref.
		return new PdfWriter(source, password);
	}

	/**
	 * The pages of this document are editor's pages.
	 */
	protected PDFPage createPage(PdfDictionary pageDictionary, int index) throws PDFException {
		// Every page made here is a PdfPage, which the cast in getPdfPage relies on. insertPageAt
		// and spawnTemplate also make their pages through this method.
		return new PdfPage(this, pageDictionary, index);
	}

	/**
	 * The page of the given index (0 based).
	 */
	public PdfPage getPdfPage(int index) {
		return (PdfPage) pages.get(index);
	}

	/**
	 * Where the objects the editor creates are added: the document's writer.
	 */
	public PdfWriter getObjectWriter() {
		return (PdfWriter) xref;
	}

	/**
	 * Writes the document, with everything added and changed, to the stream. The stream is left
	 * open.
	 */
	public void saveToStream(OutputStream os) throws IOException, PDFException {
		// The writer writes every object, old and new. The flush then pushes out whatever a
		// buffered stream still holds, without closing the stream.
		getObjectWriter().write(os);
		os.flush();
	}

	/**
	 * Writes the document, with everything added and changed, to the file of the given name.
	 */
	public void saveToFile(String fileName) throws IOException, PDFException {
		// The file stream is closed in the finally block, so the file is closed even when writing
		// throws.
		OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName));
		try {
			saveToStream(os);
		} finally {
			os.close();
		}
	}

	/**
	 * The index (0 based) of the page in this document, or -1 when the page is not one of its
	 * pages. Pages are the same when they stand for the same page dictionary.
	 */
	public int indexOfPage(PdfPage page) {
		// Pages match when their page dictionary is the same object. A separate page object made
		// for the same dictionary therefore still counts as this document's page.
		PdfDictionary dict = page.getPageDictionary();
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).getPageDictionary() == dict)
				return i;
		}
		return -1;
	}

	/**
	 * A graphics state (ExtGState) dictionary with the fill alpha (/ca), stroke alpha (/CA) and,
	 * when not null, the blend mode (/BM), added to the document once for each combination.
	 */
	public PDFReference addGroup(double fillAlpha, double strokeAlpha, String blendMode) {
		// The key joins the three values as text. (0.5, 1.0, null) gives "0.5 1.0 null" and (0.5,
		// 1.0, "Multiply") gives "0.5 1.0 Multiply", so each combination gets its own object.
		String key = fillAlpha + " " + strokeAlpha + " " + blendMode;
		PDFReference ref = groups.get(key);
		if (ref == null) {
			PdfDictionary gs = new PdfDictionary();
			gs.put("Type", new PdfName("ExtGState"));
			gs.put("ca", new PdfNumber(fillAlpha));
			gs.put("CA", new PdfNumber(strokeAlpha));
			if (blendMode != null)
				gs.put("BM", new PdfName(blendMode));
			// The dictionary is stored once; later calls with the same values return this
			// reference.
			ref = getObjectWriter().addObject(gs);
			groups.put(key, ref);
		}
		return ref;
	}

	/**
	 * Takes the page of the given index out of the document: out of the Kids of its Pages node,
	 * whose counts (and those of the nodes above it) go down by one. The listeners are told
	 * (event 4, the index the page had).
	 */
	public void removePage(int index) throws PDFException {
		// The page is fetched before it leaves the list, so the event can carry it.
		PdfPage page = getPdfPage(index);
		PageTree.removePage(page.getPageDictionary());
		pages.remove(index);
		markChanged();
		notify(new DocumentEvent(this, 4, index, page));
	}

	/**
	 * Puts a copy of a page, of this document or another, at the given index; the pages from that
	 * index on move one down. An index past the last page appends the page. The page's inherited
	 * attributes (resources, boxes, rotation) are set on the copy, and the objects it uses are
	 * taken into this document. The listeners are told (event 3, the new page's index).
	 */
	public void insertPageAt(PdfPage page, int index) throws PDFException {
		// Any index outside 0 to the page count appends the page. With 5 pages, both 9 and -1
		// become 5.
		if (index < 0 || index > pages.size())
			index = pages.size();

		PdfDictionary source = page.getPageDictionary();
		// The copy has the source's own entries but no parent, so the inherited attributes are
		// written onto it. Only missing ones are filled, and dictionary values such as /Resources
		// are copied, so the new page does not share them with the source's tree.
		PdfDictionary copy = (PdfDictionary) source.copy();
		for (int i = 0; i < INHERITED_KEYS.length; i++) {
			if (copy.get(INHERITED_KEYS[i]) == null) {
				PdfObject value = PDFPage.getInheritedAttribute(source, INHERITED_KEYS[i]);
				if (value != null)
					copy.put(INHERITED_KEYS[i], value instanceof PdfDictionary ? ((PdfDictionary) value).copy() : value);
			}
		}
		// The copy must not point into the source's page tree; attachPage places it in this
		// document's tree.
		copy.removeEntry("Parent"); //$NON-NLS-1$

		PdfWriter writer = getObjectWriter();
		// The copy is added before references are resolved, because refMap needs its new
		// reference.
		PDFReference ref = writer.addObject(copy);
		// References back to the source page (an annotation's /P) lead to the copy.
		Hashtable<PdfObject, PDFReference> refMap = new Hashtable<PdfObject, PDFReference>();
		refMap.put(source, ref);
		// The copy is mapped too, so a reference that already leads to the copy resolves to the
		// same new reference.
		refMap.put(copy, ref);
		writer.resolveReferences(copy, refMap);

		// attachPage runs before the new page joins the list. It looks up the page now at index to
		// insert in front of it, and after the add that would be the new page itself.
		attachPage(ref, copy, index);
		PdfPage newPage = (PdfPage) createPage(copy, index);
		pages.add(index, newPage);
		markChanged();
		notify(new DocumentEvent(this, 3, index, newPage));
	}

	/**
	 * Puts a copy of a page after the last page of this document.
	 */
	public void appendPage(PdfPage page) throws PDFException {
		insertPageAt(page, pages.size());
	}

	/**
	 * Moves the page of index from so that it stands at index to among the pages; the listeners
	 * are told of its removal (event 4) and of its insertion (event 3).
	 */
	public void movePageTo(int from, int to) throws PDFException {
		// Moving a page onto its own index changes nothing and sends no events.
		if (from == to)
			return;
		PdfPage page = getPdfPage(from);
		PdfDictionary dict = page.getPageDictionary();
		// The page leaves the tree and the list first, so to counts positions among the remaining
		// pages. With 5 pages, moving index 1 to 3 leaves the page at index 3 of the final list,
		// and any to above the remaining 4 appends it.
		PageTree.removePage(dict);
		pages.remove(from);
		notify(new DocumentEvent(this, 4, from, page));

		if (to < 0 || to > pages.size())
			to = pages.size();
		// The page keeps its own dictionary and reference. Unlike insertPageAt, nothing is copied.
		attachPage(dict.getReference(), dict, to);
		pages.add(to, page);
		// The document is marked changed once, after both halves of the move.
		markChanged();
		notify(new DocumentEvent(this, 3, to, page));
	}

	/**
	 * Flattens the form fields of every page: the appearance of each visible widget that prints
	 * (of every visible one with formatForFiling) is drawn into the page content, and all
	 * widgets are taken off the pages, so that the form's fields go with them. Buttons are drawn
	 * only with flattenButtons; the others always.
	 */
	public void flattenFormFields(boolean flattenButtons, boolean formatForFiling) throws PDFException {
		// Each page flattens its own widgets. markChanged runs once at the end, even when no page
		// had fields.
		for (int i = 0; i < pages.size(); i++)
			getPdfPage(i).printAnnotations(flattenButtons, formatForFiling);
		markChanged();
	}

	/**
	 * The attributes a page inherits from the Pages nodes above it.
	 */
	private static final String[] INHERITED_KEYS = { "Resources", "MediaBox", "CropBox", "Rotate" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/**
	 * Puts the page into the page tree so that it is the index-th page: before the page now at
	 * index, in that page's Pages node, or last in the root node.
	 */
	private void attachPage(PDFReference ref, PdfDictionary pageDict, int index) throws PDFException {
		// Inserting before the next page puts the new page into that page's own Pages node. Past
		// the end there is no next page, so it goes last in the root. With 3 pages, index 1 goes
		// in front of the current second page and index 3 at the end of the root's Kids.
		if (index < pages.size()) {
			PdfDictionary next = pages.get(index).getPageDictionary();
			PageTree.insertPage((PdfDictionary) next.get("Parent"), next, ref, pageDict); //$NON-NLS-1$
		} else {
			PageTree.insertPage(getPagesRoot(), null, ref, pageDict);
		}
	}

	/**
	 * The root node of the page tree; a document without one gets one.
	 */
	private PdfDictionary getPagesRoot() throws PDFException {
		// A /Pages entry that is not a dictionary is treated as missing.
		PdfObject root = catalog.get("Pages"); //$NON-NLS-1$
		if (root instanceof PdfDictionary)
			return (PdfDictionary) root;
		PdfDictionary node = new PdfDictionary();
		node.put("Type", new PdfName("Pages")); //$NON-NLS-1$ //$NON-NLS-2$
		node.put("Kids", new PdfArray()); //$NON-NLS-1$
		node.put("Count", new PdfNumber(0)); //$NON-NLS-1$
		// The catalog gets a reference to the new node, and the node itself is returned so the
		// caller can insert into it right away.
		catalog.put("Pages", getObjectWriter().addObject(node)); //$NON-NLS-1$
		return node;
	}

	/**
	 * Records that the pages of the document were changed in place (a page turned): the next
	 * save writes them.
	 */
	public void invalidatePages(PdfResources changed) {
		// Only the document passed in is marked, and it need not be this one.
		changed.markChanged();
	}

	/**
	 * The image as an image XObject added to the document, compressed as asked.
	 */
	public PDFReference addImage(Image image, ImageCompression compression) throws PDFException {
		// The XObject is added as a new object. The returned reference is what a page's resources
		// name in order to draw it.
		return getObjectWriter().addObject(new ImageXObject(image, compression));
	}

	/**
	 * What the fonts embedded into this document are kept under by the font manager: the
	 * document's writer, which holds them.
	 */
	public Object getFontKey() {
		return getObjectWriter();
	}

	/**
	 * The factory of the annotations added to this document.
	 */
	public IAnnotationFactory getAnnotationFactory() {
		// The factory is created on the first call and reused after that, so every caller shares
		// one.
		if (annotationFactory == null)
			annotationFactory = new DocumentAnnotationFactory(this);
		return annotationFactory;
	}

	/**
	 * The document's form; a document without one gets an empty one, stored in its catalog.
	 */
	public AcroFormImpl createAcroForm() throws PDFException {
		// A form is made only when the document has none, so later calls return the same form and
		// leave the catalog alone.
		if (acroForm == null) {
			acroForm = new AcroFormImpl(this, xref, true);
			// The form dictionary is added as a new object and the catalog refers to it, so the
			// form is written on save.
			catalog.put("AcroForm", getObjectWriter().addObject(acroForm.getAcroFormDict())); //$NON-NLS-1$
			markChanged();
		}
		return acroForm;
	}

	/**
	 * Whether an annotation goes into an FDF or XFDF file: a comment that filter holds (every
	 * comment when filter is null); links and form widgets are not comments.
	 */
	private static boolean isExported(Annotation annotation, Set<Annotation> filter) {
		// The filter decides which comments are written, but links and widgets never are, even
		// when the filter holds them.
		return (filter == null || filter.contains(annotation)) && !(annotation instanceof BorderAnnotation)
				&& !(annotation instanceof FormWidget);
	}

	/**
	 * Writes the comments of the document (those of filter, or all when it is null) as an XFDF
	 * file for the PDF file of the given name (its /f entry, left out when null). The stream is
	 * left open.
	 */
	public void writeXFDF(OutputStream os, String file, Set<Annotation> filter) throws PDFException, IOException {
		XmlElement root = new XmlElement("xfdf"); //$NON-NLS-1$
		root.setAttribute("xmlns", "http://ns.adobe.com/xfdf/"); //$NON-NLS-1$ //$NON-NLS-2$
		root.setAttribute("xml:space", "preserve"); //$NON-NLS-1$ //$NON-NLS-2$
		XmlElement annots = new XmlElement("annots"); //$NON-NLS-1$
		root.addChild(annots);
		// Pages are walked in order, and each comment is written with its page's index, which
		// readXFDF uses to put it back.
		for (int i = 0; i < getPageCount(); i++) {
			Vector<Annotation> annotations = getPdfPage(i).getAnnotations();
			for (int a = 0; a < annotations.size(); a++) {
				if (isExported(annotations.get(a), filter))
					((BaseAnnotation) annotations.get(a)).writeXml(annots, Integer.valueOf(i));
			}
		}
		// The f element goes after the annots element.
		if (file != null) {
			XmlElement f = new XmlElement("f"); //$NON-NLS-1$
			f.setAttribute("href", file); //$NON-NLS-1$
			root.addChild(f);
		}
		root.write(os);
		os.flush();
	}

	/**
	 * Writes the comments as an XFDF file (see writeXFDF) of the given name, for this document's
	 * file (its path as seen from the XFDF file's folder).
	 */
	public void saveXFDF(String fileName, Set<Annotation> filter) throws PDFException {
		try {
			// An IOException from opening, writing or closing becomes a PDFException that carries
			// the file name and the message. The stream is closed in the finally block.
			OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName));
			try {
				writeXFDF(os, FileSourceUtil.getRelativePath(new java.io.File(fileName), getPDFSource()), filter);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new PDFException("Error writing " + fileName + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Writes the comments of the document (those of filter, or all when it is null) as an FDF
	 * file for the PDF file of the given name (its /F entry, left out when null): each comment
	 * with its popup and the objects its appearance uses, and its page index as /Page. The
	 * stream is left open.
	 */
	public void writeFDF(OutputStream os, String file, Set<Annotation> filter) throws PDFException, IOException {
		PdfArray id = new PdfArray();
		// Both file identifiers hold the same bytes: the current time in milliseconds, written as
		// decimal digits.
		byte[] fileId = String.valueOf(System.currentTimeMillis()).getBytes("ISO-8859-1"); //$NON-NLS-1$
		id.add(new PDFString(fileId));
		id.add(new PDFString(fileId));
		// A new writer holds the FDF objects, and its Root dictionary becomes the FDF catalog.
		PdfWriter fdf = new PdfWriter(id);
		PdfDictionary catalog = (PdfDictionary) fdf.getTrailer().get("Root"); //$NON-NLS-1$
		// The /Type entry is taken out of that Root, which gets the /FDF dictionary below.
		catalog.removeEntry("Type"); //$NON-NLS-1$

		PdfDictionary fdfDict = new PdfDictionary();
		if (file != null)
			fdfDict.put("F", new PDFString(file.getBytes("ISO-8859-1"))); //$NON-NLS-1$ //$NON-NLS-2$
		PdfArray annots = new PdfArray();
		fdfDict.put("Annots", annots); //$NON-NLS-1$
		catalog.put("FDF", fdfDict); //$NON-NLS-1$

		// One exporter, bound to the fdf writer, is used for every page. Each page adds its
		// exported comments to the shared annots array, together with its index.
		ExportWriter exporter = new ExportWriter(fdf);
		for (int i = 0; i < getPageCount(); i++) {
			PdfPage page = getPdfPage(i);
			page.getAnnotations();
			page.exportPageAnnotations(exporter, annots, i, filter);
		}

		// The file is written as a PDF file; its header names it an FDF file of the same length.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole file is written to memory first, so the header can be patched before any byte
		// reaches os.
		fdf.write(out);
		byte[] data = out.toByteArray();
		byte[] header = "%FDF-1.2".getBytes("ISO-8859-1"); //$NON-NLS-1$ //$NON-NLS-2$
		// "%FDF-1.2" is 8 bytes and overwrites the first 8 bytes that were written. The length
		// stays the same, so every offset in the cross-reference table stays correct.
		System.arraycopy(header, 0, data, 0, header.length);
		os.write(data);
		os.flush();
	}

	/**
	 * Writes the comments as an FDF file (see writeFDF) of the given name, for this document's
	 * file (its path as seen from the FDF file's folder).
	 */
	public void saveFDF(String fileName, Set<Annotation> filter) throws PDFException {
		try {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName));
			try {
				writeFDF(os, FileSourceUtil.getRelativePath(new java.io.File(fileName), getPDFSource()), filter);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			throw new PDFException("Error writing " + fileName + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Adds the comments of an XFDF file to the pages they name (by index); comments of pages the
	 * document does not have, and elements that are no comments, are left out.
	 */
	public void readXFDF(InputStream is) throws PDFException {
		XmlElement root = new XmlElement();
		try {
			// A parse error comes out as a PDFException with the parser's message.
			root.parse(is);
		} catch (IOException e) {
			throw new PDFException("Error reading XFDF: " + e.getMessage()); //$NON-NLS-1$
		}
		XmlElement annots = root.getChild("annots"); //$NON-NLS-1$
		// A file without an annots element adds nothing.
		if (annots == null)
			return;
		Vector<XmlElement> children = annots.getChildren();
		for (int i = 0; i < children.size(); i++) {
			XmlElement child = children.get(i);
			// A missing page attribute gives -1 and is skipped like an out-of-range one. With 3
			// pages, page 3 is skipped and page 2 goes on the last page.
			int pageIndex = child.getIntAttribute("page", -1); //$NON-NLS-1$
			if (pageIndex < 0 || pageIndex >= getPageCount())
				continue;
			// toDictionary returns null for elements it does not read as comments, and those
			// elements are skipped.
			PdfDictionary dict = BaseAnnotation.toDictionary(child);
			if (dict != null)
				addImportedAnnotation(dict, pageIndex);
		}
	}

	public void readXFDFFile(String fileName) throws PDFException {
		try {
			InputStream is = new FileInputStream(fileName);
			try {
				readXFDF(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new PDFException("Error reading " + fileName + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Adds the comments of an FDF file (its /FDF /Annots, each with the index of its page as
	 * /Page) to the pages they name; the objects they use are taken into this document.
	 */
	public void readFDF(InputStream is) throws PDFException {
		XRefDocumentLoader fdf;
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// The whole stream is read into memory, 8192 bytes at a time, because the loader works
			// on a byte array.
			while ((n = is.read(buffer)) > 0)
				data.write(buffer, 0, n);
			fdf = new XRefDocumentLoader(data.toByteArray(), null);
		} catch (IOException e) {
			throw new PDFException("Error reading FDF: " + e.getMessage()); //$NON-NLS-1$
		}
		PdfObject root = fdf.getTrailer().get("Root"); //$NON-NLS-1$
		// Each step accepts a missing or wrongly typed entry. If /Root, /FDF or /Annots is
		// missing, nothing is added.
		PdfObject fdfDict = root instanceof PdfDictionary ? ((PdfDictionary) root).get("FDF") : null; //$NON-NLS-1$
		PdfObject annots = fdfDict instanceof PdfDictionary ? ((PdfDictionary) fdfDict).get("Annots") : null; //$NON-NLS-1$
		if (!(annots instanceof PdfArray))
			return;
		PdfArray array = (PdfArray) annots;
		// One map is shared by all entries and passed to resolveReferences each time, so what it
		// records for one annotation is reused for the next.
		Hashtable<PdfObject, PDFReference> taken = new Hashtable<PdfObject, PDFReference>();
		for (int i = 0; i < array.size(); i++) {
			PdfObject entry = array.get(i);
			if (!(entry instanceof PdfDictionary))
				continue;
			PdfDictionary dict = (PdfDictionary) entry;
			PdfObject page = dict.get("Page"); //$NON-NLS-1$
			if (page == null || page.intValue() < 0 || page.intValue() >= getPageCount())
				continue;
			// /Page only says which page the comment belongs to, so it is removed before the
			// dictionary is taken into this document.
			dict.removeEntry("Page"); //$NON-NLS-1$
			// The objects the comment refers to are taken into this document before the dictionary
			// is read as an annotation.
			getObjectWriter().resolveReferences(dict, taken);
			addImportedAnnotation(dict, page.intValue());
		}
	}

	public void readFDFFile(String fileName) throws PDFException {
		try {
			InputStream is = new FileInputStream(fileName);
			try {
				readFDF(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new PDFException("Error reading " + fileName + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Reads an imported annotation dictionary as an annotation of the page and adds it there.
	 */
	private void addImportedAnnotation(PdfDictionary dict, int pageIndex) throws PDFException {
		PdfPage page = getPdfPage(pageIndex);
		// The last argument is the top of the media box. [0 50 612 842] has height 792 and y 50,
		// which gives 842.
		BaseAnnotation annotation = BaseAnnotation.readAnnotation(dict, getResourceManager(), formOptions,
				page.getMediaBox().getHeight() + page.getMediaBox().getY());
		if (annotation != null)
			page.addAnnotation(annotation);
	}

	/**
	 * The entries of a field that its kids take over when they do not have them.
	 */
	private static final String[] INHERITED_FIELD_KEYS = { "FT", "Ff", "V", "DV", "DA", "Q", "Opt", "MaxLen" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	/**
	 * Makes a page of a page template (a page of the document's /Templates), as a form's
	 * JavaScript asks for it. Without overlay, a copy of the template page is put at pageIndex (the
	 * page count or more appends it); with overlay, the template's content is drawn over the page
	 * of pageIndex as a form XObject. Either way the page gets copies of the template's
	 * annotations; the copies of its widgets become top-level fields of the document's form, named
	 * "P&lt;pageIndex&gt;.&lt;templateName&gt;.&lt;old name&gt;" when renameFields is set. With
	 * notify the listeners are told (event 3 for a new page, 1 for a page drawn over, 8 for each
	 * annotation added to it).
	 */
	public void spawnTemplate(String templateName, PdfDictionary templatePage, int pageIndex, boolean renameFields,
			boolean overlay, boolean notify) throws PDFException {
		// Overlay applies only to an existing page. With 4 pages, an overlay at index 4 falls
		// through and appends a new page.
		if (overlay && pageIndex >= 0 && pageIndex < pages.size()) {
			overlayTemplate(templateName, templatePage, pageIndex, renameFields, notify);
			return;
		}
		// Out-of-range indexes append: -1, or anything past the count, becomes the count.
		if (pageIndex < 0 || pageIndex > pages.size())
			pageIndex = pages.size();

		PdfDictionary copy = (PdfDictionary) templatePage.copy();
		for (int i = 0; i < INHERITED_KEYS.length; i++) {
			if (copy.get(INHERITED_KEYS[i]) == null) {
				PdfObject value = PDFPage.getInheritedAttribute(templatePage, INHERITED_KEYS[i]);
				// Inherited values are put in as they are, not copied, so the new page shares them
				// with the template's tree.
				if (value != null)
					copy.put(INHERITED_KEYS[i], value);
			}
		}
		copy.removeEntry("Parent"); //$NON-NLS-1$
		// The template's /Annots is dropped from the copy and replaced below with copies made for
		// the new page.
		copy.removeEntry("Annots"); //$NON-NLS-1$
		// The page gets its reference first, because each annotation copy needs it for /P.
		PDFReference ref = getObjectWriter().addObject(copy);

		PdfArray annots = new PdfArray();
		copy.put("Annots", annots); //$NON-NLS-1$
		copyTemplateAnnotations(templateName, templatePage, ref, annots, pageIndex, renameFields);

		// As in insertPageAt, attachPage runs before pages.add, so it finds the page currently at
		// pageIndex.
		attachPage(ref, copy, pageIndex);
		PdfPage newPage = (PdfPage) createPage(copy, pageIndex);
		pages.add(pageIndex, newPage);
		markChanged();
		if (notify)
			notify(new DocumentEvent(this, 3, pageIndex, newPage));
	}

	/**
	 * Draws the template's content over the page of pageIndex and gives the page copies of the
	 * template's annotations.
	 */
	private void overlayTemplate(String templateName, PdfDictionary templatePage, int pageIndex, boolean renameFields,
			boolean notify) throws PDFException {
		PdfPage page = getPdfPage(pageIndex);
		PdfWriter writer = getObjectWriter();

		// The template's content as a form XObject in its own space
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// /Contents may be one stream or an array of streams; anything else leaves the form empty.
		PdfObject contents = templatePage.get("Contents"); //$NON-NLS-1$
		PdfArray streams = new PdfArray();
		if (contents instanceof PdfArray)
			streams = (PdfArray) contents;
		else if (contents instanceof PDFStream)
			streams.add(contents);
		for (int i = 0; i < streams.size(); i++) {
			PdfObject stream = streams.get(i);
			if (stream instanceof PDFStream) {
				byte[] data = ((PDFStream) stream).getDecodedData();
				content.write(data, 0, data.length);
				// A newline separates the streams, so the last token of one cannot run into the
				// first token of the next.
				content.write('\n');
			}
		}
		PDFStream form = new PDFStream();
		form.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		form.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		// The media box becomes the form's bounding box. The template's resources are put on the
		// form as they are, so the names its content uses resolve inside the form.
		PdfObject box = PDFPage.getInheritedAttribute(templatePage, "MediaBox"); //$NON-NLS-1$
		if (box != null)
			form.put("BBox", box); //$NON-NLS-1$
		PdfObject resources = PDFPage.getInheritedAttribute(templatePage, "Resources"); //$NON-NLS-1$
		if (resources != null)
			form.put("Resources", resources); //$NON-NLS-1$
		form.setStreamData(content.toByteArray(), null);
		PDFReference formRef = writer.addObject(form);

		// nameForm gives the form a name in the page's resources, and the Do operator below uses
		// that name.
		String name = page.resourceNames.nameForm(page.getPageDictionary(), formRef);
		ContentStream draw = new ContentStream();
		// The q and Q around Do keep any state change from reaching content drawn after it.
		draw.saveState();
		draw.writeOperator("Do", new PdfName(name)); //$NON-NLS-1$
		draw.restoreState();
		// The drawing stream is added last to /Contents, so the template is drawn over the page's
		// content.
		page.getOrCreateContents().add(writer.addObject(draw));
		page.flushCache();

		PDFReference pageRef = page.getPageDictionary().getReference();
		// A page dictionary with no reference of its own is added as an object, so the
		// annotations' /P can point at it.
		if (pageRef == null)
			pageRef = writer.addObject(page.getPageDictionary());
		PdfObject annots = page.getPageDictionary().get("Annots"); //$NON-NLS-1$
		// When /Annots is not an array, a new empty array is put in its place.
		if (!(annots instanceof PdfArray)) {
			annots = new PdfArray();
			page.getPageDictionary().put("Annots", annots); //$NON-NLS-1$
		}
		Vector<Annotation> added = copyTemplateAnnotations(templateName, templatePage, pageRef, (PdfArray) annots,
				pageIndex, renameFields);
		Vector<Annotation> pageAnnotations = page.getAnnotations();
		// The new annotations are tied to the page and added to its annotation list, as well as to
		// the dictionary's /Annots.
		for (int i = 0; i < added.size(); i++) {
			((BaseAnnotation) added.get(i)).setPage(page);
			pageAnnotations.add(added.get(i));
		}

		markChanged();
		if (notify) {
			// The listeners get event 1 for the page, then event 8 for each annotation, in the
			// order the annotations were added.
			notify(new DocumentEvent(this, 1, pageIndex, null));
			for (int i = 0; i < added.size(); i++)
				notify(new DocumentEvent(this, 8, pageIndex, added.get(i)));
		}
	}

	/**
	 * Copies the annotations of the template page into annots of the page stored under pageRef,
	 * as new objects whose /P is that page. The copy of a widget takes the field entries it
	 * inherited, has its field's full name (renamed when renameFields is set) and no parent, and
	 * becomes a top-level field of the document's form.
	 * 
	 * @return the annotations made of the copies
	 */
	private Vector<Annotation> copyTemplateAnnotations(String templateName, PdfDictionary templatePage, PDFReference pageRef,
			PdfArray annots, int pageIndex, boolean renameFields) throws PDFException {
		Vector<Annotation> added = new Vector<Annotation>();
		PdfObject templateAnnots = templatePage.get("Annots"); //$NON-NLS-1$
		// A template page without an /Annots array yields no copies.
		if (!(templateAnnots instanceof PdfArray))
			return added;

		PdfWriter writer = getObjectWriter();
		PdfArray array = (PdfArray) templateAnnots;
		for (int i = 0; i < array.size(); i++) {
			PdfObject entry = array.get(i);
			if (!(entry instanceof PdfDictionary))
				continue;
			PdfDictionary source = (PdfDictionary) entry;
			PdfObject subtype = source.get("Subtype"); //$NON-NLS-1$
			// Popups are not copied, and /Popup is removed from each copy, so no copy points at a
			// popup.
			if (subtype != null && subtype.isName("Popup")) //$NON-NLS-1$
				continue;

			PdfDictionary copy = (PdfDictionary) source.copy();
			copy.put("P", pageRef); //$NON-NLS-1$
			copy.removeEntry("Popup"); //$NON-NLS-1$
			boolean widget = subtype != null && subtype.isName("Widget"); //$NON-NLS-1$
			if (widget) {
				String fieldName = fullFieldName(source);
				// The loop walks from the widget up through its parents. The copy's own entries
				// win; after them, the nearest field that has the key supplies it.
				for (PdfDictionary field = source; field != null;) {
					for (int k = 0; k < INHERITED_FIELD_KEYS.length; k++) {
						if (copy.get(INHERITED_FIELD_KEYS[k]) == null && field.getEntry(INHERITED_FIELD_KEYS[k]) != null)
							copy.put(INHERITED_FIELD_KEYS[k], field.getEntry(INHERITED_FIELD_KEYS[k]));
					}
					PdfObject parent = field.get("Parent"); //$NON-NLS-1$
					field = parent instanceof PdfDictionary ? (PdfDictionary) parent : null;
				}
				// Without /Parent and with its full name in /T, the copy stands alone as a
				// top-level field. Example: field city under addr on template inv, spawned at page
				// 2 with renameFields set, becomes P2.inv.addr.city.
				copy.removeEntry("Parent"); //$NON-NLS-1$
				if (fieldName != null)
					copy.put("T", new PDFString(renameFields ? "P" + pageIndex + "." + templateName + "." + fieldName : fieldName)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}

			PDFReference ref = writer.addObject(copy);
			annots.add(ref);

			if (widget) {
				AcroFormImpl form = createAcroForm();
				// When the form makes no field from the copy, the copy stays in annots but nothing
				// is added to the returned list.
				AbstractFormField field = form.addFieldFromRef(ref, formContext, formOptions);
				if (field != null) {
					// A null parent makes the field top-level, and its widgets are what the caller
					// adds to the page.
					form.insertField(ref, null, field);
					for (int w = 0; w < field.getWidgets().size(); w++)
						added.add(field.getWidgets().get(w));
				}
			} else {
				// A page already at pageIndex gives the height. When there is none, as for a page
				// appended at the end that is not in the list yet, the template's media box gives
				// it.
				PdfPage page = pageIndex < pages.size() ? getPdfPage(pageIndex) : null;
				double pageHeight = page != null ? page.getMediaBox().getHeight() + page.getMediaBox().getY()
						: pageHeightOf(templatePage);
				BaseAnnotation annotation = BaseAnnotation.readAnnotation(copy, getResourceManager(), formOptions, pageHeight);
				if (annotation != null)
					added.add(annotation);
			}
		}
		return added;
	}

	/**
	 * The full name of a field: the /T of it and of the fields above it, joined by periods; null
	 * when none has one.
	 */
	private static String fullFieldName(PdfDictionary field) throws PDFException {
		// The loop walks up the parents and puts each /T in front of the name so far. city under
		// addr under a root with no /T gives addr.city, and a field without a /T adds no part.
		String name = null;
		while (field != null) {
			PdfObject t = field.get("T"); //$NON-NLS-1$
			if (t instanceof PDFString)
				name = name == null ? ((PDFString) t).getTextValue() : ((PDFString) t).getTextValue() + "." + name; //$NON-NLS-1$
			PdfObject parent = field.get("Parent"); //$NON-NLS-1$
			field = parent instanceof PdfDictionary ? (PdfDictionary) parent : null;
		}
		return name;
	}

	/**
	 * The top of the media box of a page dictionary, from which annotations measure their y.
	 */
	private static double pageHeightOf(PdfDictionary page) throws PDFException {
		PdfObject box = PDFPage.getInheritedAttribute(page, "MediaBox"); //$NON-NLS-1$
		// The larger y of the box is its top, whichever corner comes first: [0 0 612 792] and [0
		// 792 612 0] both give 792.
		if (box instanceof PdfArray && ((PdfArray) box).size() == 4)
			return Math.max(((PdfArray) box).get(1).doubleValue(), ((PdfArray) box).get(3).doubleValue());
		// A missing media box, or one that is not a 4-element array, gives 792.
		return 792;
	}
}
