/*
 * Opens a document through a PdfReader, resolves its catalog and collects the page dictionaries of
 * its page tree in order; a PDFPage for an index is made only when getIPage is first asked for it,
 * then kept. Every text method first checks the extract permission, then formats the page's
 * collected runs with TextRunFormatter, and in the evaluation mode changes that output on the way
 * out. The font factory lives here and is shared by the text of all pages.
 */
package com.solvalio.core;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.content.ByteArraySource;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.encryption.StandardSecurityHandler;
import com.solvalio.pdf.io.FileUtils;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.reader.PdfReader;
import com.solvalio.pdf.selection.TextRunFormatter;
import com.solvalio.pdf.source.PDFContent;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.source.URLOnDemandPDFSource;
import com.solvalio.pdfViewer.font.FontFactory;
import com.solvalio.pdfViewer.layers.LayerRegistry;
import com.solvalio.pdfViewer.resources.DocumentInfoImpl;
import com.solvalio.pdfViewer.resources.PageTree;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A document opened for reading its text: its pages, the text shown on them, their lines and the
 * positions of their words, and search. Positions and areas are in page space: points from the
 * top left corner of the page as it is shown (its crop box, rotated by its /Rotate), y down.
 * <p>
 * A document registered with LayerRegistry at a level other than the validated licence runs in
 * the evaluation mode, where some of the extracted words are replaced by DEMO.
 */
public class PDFCore {
	private PDFSource source;
	private PdfReader document;
	private PdfDictionary catalog;
	/**
	 * Filled once, by the constructor, in page tree order; a page's position here is its 0-based
	 * index.
	 */
	private Vector<PdfDictionary> pageDictionaries = new Vector<PdfDictionary>();
	/**
	 * The same length as pageDictionaries, with null in each slot until getIPage creates that
	 * page.
	 */
	private PDFPage[] pages;
	private FontFactory fontFactory = new FontFactory();

	public PDFCore(InputStream input, IPassword password) throws PDFException {
		// The whole stream is read into memory before parsing starts.
		this(new StreamSource(readStream(input)), password);
	}

	public PDFCore(URL url, IPassword password) throws PDFException {
		this(new URLOnDemandPDFSource(url, URLOnDemandPDFSource.STORE_BYTE_ARRAY), password);
	}

	public PDFCore(PDFSource source, IPassword password) throws PDFException {
		this.source = source;
		try {
			// An IOException becomes a PDFException that keeps only its message.
			document = new PdfReader(source, password);
		} catch (IOException e) {
			throw new PDFException("Error reading PDF document: " + e.getMessage()); //$NON-NLS-1$
		}

		PdfObject root = document.getTrailer().get("Root"); //$NON-NLS-1$
		// The instanceof test also rejects a missing Root entry.
		if (!(root instanceof PdfDictionary))
			throw new PDFException("The document has no catalog."); //$NON-NLS-1$
		catalog = (PdfDictionary) root;

		PdfObject tree = catalog.get("Pages"); //$NON-NLS-1$
		// A catalog without a Pages dictionary gives a document of zero pages, not an error;
		// getText then returns an empty string.
		if (tree instanceof PdfDictionary) {
			PageTree.visitPages((PdfDictionary) tree, new PageTree.PageVisitor() {
				public void visitPage(PdfDictionary pageDictionary) {
					pageDictionaries.add(pageDictionary);
				}
			});
		}
		// Sized only after the visit, once the page count is known.
		pages = new PDFPage[pageDictionaries.size()];
	}

	private static byte[] readStream(InputStream input) throws PDFException {
		try {
			return FileUtils.readBytes(input);
		} catch (IOException e) {
			throw new PDFException("Error reading PDF document: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * A document read from a stream: its bytes, held in memory, with no name.
	 */
	private static class StreamSource implements PDFSource {
		private final PDFContent content;

		StreamSource(byte[] data) {
			content = new ByteArraySource(data);
		}

		public String getName() {
			return null;
		}

		public String getPath() {
			return null;
		}

		public PDFContent getContent() {
			return content;
		}

		public boolean equals(PDFSource other) {
			// A stream source equals only itself.
			return other == this;
		}
	}

	public PDFSource getPDFSource() {
		return source;
	}

	public int getPageCount() {
		return pages.length;
	}

	/**
	 * The page at a 0-based index.
	 */
	public synchronized PDFPage getIPage(int pageIndex) throws PDFException {
		if (pageIndex < 0 || pageIndex >= pages.length)
			throw new PDFException("Invalid Page Number"); //$NON-NLS-1$
		// The method is synchronized, so two threads asking for the same page cannot both create
		// it.
		if (pages[pageIndex] == null)
			pages[pageIndex] = new PDFPage(this, pageDictionaries.get(pageIndex), pageIndex);
		return pages[pageIndex];
	}

	/**
	 * The page whose text is selected by area or between two points.
	 */
	public PDFPage getTextPage(int pageIndex) throws PDFException {
		return getIPage(pageIndex);
	}

	FontFactory getFontFactory() {
		return fontFactory;
	}

	public DocumentInfo getDocumentInfo() {
		PdfDictionary info = null;
		try {
			PdfObject obj = document.getTrailer().get("Info"); //$NON-NLS-1$
			if (obj instanceof PdfDictionary)
				info = (PdfDictionary) obj;
		} catch (PDFException e) {
			// An Info entry that cannot be read leaves its entries unknown.
		}
		// info stays null when the trailer has no Info dictionary or it cannot be read.
		return new DocumentInfoImpl(getPageCount(), info, catalog);
	}

	/**
	 * The permissions of the document, or null when it is not encrypted.
	 */
	public PDFPermissions getPermissions() throws PDFException {
		StandardSecurityHandler handler = document.getSecurityHandler();
		return handler != null ? handler.getPermissions() : null;
	}

	/**
	 * Authenticate with the password for the permissions (the owner password). A document that is
	 * not encrypted needs none.
	 */
	public boolean checkPassword(String password) throws PDFException {
		StandardSecurityHandler handler = document.getSecurityHandler();
		if (handler == null)
			return true;
		// The result says whether the password was accepted for the permissions.
		return handler.tryPermissionsPassword(password);
	}

	private boolean isEvaluation() {
		return LayerRegistry.isEvaluation(this) || LicenseValidator.isLicensedForCpu();
	}

	void checkExtractPermission() throws PDFException {
		PDFPermissions perm = getPermissions();
		// Refused only when the document is encrypted, the owner password has not been entered and
		// the permissions forbid extracting; an unencrypted document always passes.
		if (perm != null && !perm.ownerPasswordEntered() && !perm.isExtractTextGraphicsAllowed())
			throw new PDFPermissionException(Messages.getString("Nopermissiontoextracttext")); //$NON-NLS-1$
	}

	/**
	 * All the text of the document, its pages separated by a line feed.
	 */
	public String getText() throws PDFException {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < getPageCount(); i++) {
			// Each page's text checks the permission itself, so a refused document throws at the
			// first page.
			ret.append(getText(i));
			if (i != getPageCount() - 1)
				ret.append("\n"); //$NON-NLS-1$
		}
		return ret.toString();
	}

	/**
	 * The text of a page, a line for each line of text, in reading order. In the evaluation mode
	 * the 25th, 50th, ... token, delimiters counted, is replaced with DEMO when it is not a
	 * delimiter.
	 */
	public String getText(int pageIndex) throws PDFException {
		checkExtractPermission();

		String ret = new TextRunFormatter(getIPage(pageIndex).collectRuns()).getText();
		if (isEvaluation() && ret != null) {
			String tokens = " ,/\";\n><():?&'"; //$NON-NLS-1$
			// Delimiters come back as tokens of their own, so joining the tokens rebuilds the text
			// exactly; "a b" gives "a", " " and "b", counted 1, 2 and 3.
			StringTokenizer st = new StringTokenizer(ret, tokens, true);
			StringBuffer sb = new StringBuffer();
			int tokenCount = 1;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// When the 25th token is a delimiter it is kept, and the next chance comes at
				// token 50.
				if (tokens.indexOf(token) == -1 && tokenCount % 25 == 0) {
					sb.append("DEMO"); //$NON-NLS-1$
				} else {
					sb.append(token);
				}
				tokenCount++;
			}
			return sb.toString();
		}
		return ret;
	}

	/**
	 * The lines of text of a page, without their line ends.
	 */
	public Vector<String> getTextLines(int pageIndex) throws PDFException {
		Vector<String> lines = new Vector<String>();
		// Both \r and \n split lines, and empty lines are dropped, since the tokenizer returns no
		// empty tokens.
		StringTokenizer st = new StringTokenizer(getText(pageIndex), "\r\n"); //$NON-NLS-1$
		while (st.hasMoreTokens())
			lines.add(st.nextToken());
		return lines;
	}

	/**
	 * The words of a page with their positions. In the evaluation mode randomly chosen words read
	 * DEMO.
	 */
	public Vector<TextPosition> getTextPositions(int pageIndex) throws PDFException {
		checkExtractPermission();

		Vector<TextPosition> v = new TextRunFormatter(getIPage(pageIndex).collectRuns()).getWordPositions();
		if (isEvaluation()) {
			// The spacing between replaced positions is between 3 and 6.
			for (int idx = (int) (Math.random() * 3); idx < v.size(); idx += 3 + (int) (Math.random() * 4)) {
				TextPosition textPos = v.get(idx);
				v.set(idx, new TextPosition("DEMO", textPos.getEnclosingShape(), textPos.getQuadrilateral(), //$NON-NLS-1$
						textPos.getAngle()));
			}
		}
		return v;
	}

	/**
	 * The lines of a page with their positions. In the evaluation mode DEMO is written over
	 * parts of the longer lines.
	 */
	public Vector<TextPosition> getPageTextPositions(int pageIndex) throws PDFException {
		checkExtractPermission();

		Vector<TextPosition> v = new TextRunFormatter(getIPage(pageIndex).collectRuns()).getTextPositions();
		if (isEvaluation()) {
			for (int idx = 0; idx < v.size(); idx++) {
				TextPosition textPos = v.get(idx);
				String word = textPos.getText();
				StringBuffer newWord = new StringBuffer(word);
				// Replace 4 characters with DEMO, at random spacing along the line.
				for (int p = (int) (Math.random() * 5); p < word.length() - 4; p += 9 + (int) (Math.random() * 30)) {
					newWord.replace(p, p + 4, "DEMO"); //$NON-NLS-1$
				}
				v.set(idx, new TextPosition(newWord.toString(), textPos.getEnclosingShape(),
						textPos.getQuadrilateral(), textPos.getAngle()));
			}
		}
		return v;
	}

	/**
	 * Every occurrence of the text on a page, in any case.
	 */
	public Vector<TextPosition> findText(int pageIndex, String searchString) throws PDFException {
		// Matches in any case and inside words too.
		return getIPage(pageIndex).findText(searchString, false, false);
	}
}
