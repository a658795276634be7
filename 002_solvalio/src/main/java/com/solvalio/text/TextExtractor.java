package com.solvalio.text;

import com.solvalio.core.PDFCore;
import com.solvalio.license.CommandLineProcessor;
import com.solvalio.license.LicenseLoader;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.LicenseException;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.source.RAFilePDFSource;
import com.solvalio.pdf.version.ProductVersion;
import com.solvalio.pdfViewer.layers.LayerRegistry;
import com.solvalio.pdfViewer.layers.DocumentInfoReader;
import com.solvalio.licensing.LicenseValidator;
import com.solvalio.util.DebugLog;

import java.applet.Applet;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Wraps one PDFCore opened from a stream, a file name or a URL. Each constructor registers the
 * document with LayerRegistry, passing the static licenseLevel as it stands at that moment, so a
 * key accepted later does not change the level already passed for earlier documents.
 */
public class TextExtractor {
	private static final String PRODUCT_NAME = "jPDFText";
	private static final String VERSION_TITLE = PRODUCT_NAME + " " + ProductVersion.versionString;
	private static final String DEMO_TITLE = VERSION_TITLE + " - Demo Version";

	private PDFCore document;
	/**
	 * Shared by all instances. It stays -1 until activate, checkLicenseKey or setLicenseLevel
	 * assigns it.
	 */
	private static int licenseLevel = -1;

	public TextExtractor(InputStream input, IPassword password) throws PDFException {
		document = new PDFCore(input, password);
		
		// Registration happens only after PDFCore is built, so a PDFException while opening
		// registers nothing.
		LayerRegistry.register(document, licenseLevel);
	}

	public TextExtractor(String pdfFilename, IPassword password) throws PDFException {
		RAFilePDFSource filesrc = new RAFilePDFSource(pdfFilename);
		document = new PDFCore(filesrc, password);
		
		LayerRegistry.register(document, licenseLevel);
	}

	public TextExtractor(URL url, IPassword password) throws PDFException {
		document = new PDFCore(url, password);
		
		LayerRegistry.register(document, licenseLevel);
	}

	/**
	 * Returns the document information of this document.
	 * @return document info
	 */
	public DocumentInfo getDocumentInfo() {
		return document.getDocumentInfo();
	}

	/**
	 * Reads document information from the given PDF input stream.
	 * @param input
	 * @param password
	 * @return document info
	 * @throws PDFException
	 */
	public static DocumentInfo readDocumentInfo(InputStream input, IPassword password) throws PDFException {
		return DocumentInfoReader.readInfo(input, password);
	}

	/**
	 * Returns the filename of the PDF document
	 * @return filename
	 */
	public String getFileName() {
		return document.getPDFSource().getName();
	}

	public int getPageCount() {
		return document.getPageCount();
	}
	
	/**
	 * Extracts all of the text from the entire document
	 * @throws PDFException
	 */
	public String getAllText() throws PDFException {
		// Returns null only when document is unset; every constructor assigns it or throws.
		if (document != null) {
			return document.getText();
		}
		return null;
	}

	/**
	 * Extracts all of the text of a single page
	 * @param pageIndex
	 * @throws PDFException
	 */
	public String getPageText(int pageIndex) throws PDFException {
		if (document != null) {
			return document.getText(pageIndex);
		}
		return null;
	}
	
	/**
	 * Returns the text included in the specified area of the page.
	 * 
	 * @param pageIndex
	 * @param area
	 * @throws PDFException
	 */
	public String getTextInArea2(int pageIndex, Rectangle2D area) throws PDFException {
		// A null selection means no text lies in the area, and it is returned as null rather than
		// an empty string.
		TextSelection rv = document.getTextPage(pageIndex).getTextInArea(area);
		return (rv == null) ? null : rv.getText();
	}
	
	/**
	 * Returns the text selected between two cursor positions on the given page.
	 * @param startPos - the mouse start position
	 * @param endPos - the mouse end position
	 * @throws PDFException
	 */
	public String getTextWithCursors2(int startPageIndex, Point2D startPos, Point2D endPos) throws PDFException {
		TextSelection text = document.getTextPage(startPageIndex).getTextWithCursors(startPos, endPos);
		return (text != null ? text.getText() : null);
	}

	/**
	 * Authenticates with the given password to unlock and use this file.
	 * @param password
	 * @return true authentication was successful
	 * @throws PDFException
	 */
	public boolean authenticate(String password) throws PDFException {
		return document.checkPassword(password);
	}

	/**
	 * Closes this document for reading.
	 */
	public void close2() {
		try {
			// Closes the content of the PDF source. An IOException is swallowed and its stack
			// trace is printed only in debug mode.
			document.getPDFSource().getContent().close();
		} catch (IOException e) {
			if (DebugLog.isDebug()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Activates jPDFText with the given license key.
	 * @param key
	 * @param parentApp
	 * @return true if the key was accepted
	 */
	public static boolean activate(String key, Applet parentApp) {
		// On acceptance the level is copied from LicenseValidator. A rejected key leaves any
		// earlier level unchanged.
		if (LicenseValidator.checkAppletKey(key, (byte) 22, parentApp)) {
			licenseLevel = LicenseValidator.getLicenseType();
			return true;
		}
		
		return false;
	}

	/**
	 * Returns whether a valid license key is present or not.
	 * @param key
	 * @return true is the license key is valid.
	 */
	public static boolean checkLicenseKey(String key) {
		if (LicenseValidator.checkKey(key, (byte) 22)) {
			licenseLevel = LicenseValidator.getLicenseType();
			return true;
		}
		return false;
	}

	/**
	 * Loads a license file
	 * @param licenseData
	 * @throws LicenseException
	 */
	public static void loadLicense(InputStream licenseData) throws LicenseException {
		LicenseLoader.loadLicense(licenseData);
	}

	/**
	 * Loads a license file
	 * @param fileName
	 * @throws LicenseException
	 * @throws IOException 
	 */
	public static void loadLicenseFile(String fileName) throws LicenseException, IOException {
		LicenseLoader.loadLicenseFile(fileName);
	}

	/**
	 * Returns the product name
	 * @return product name
	 */
	public static String getProductName() {
		// Shows the demo title unless licenseLevel equals LicenseValidator.getLicenseType(), as it
		// does after a successful activate or checkLicenseKey.
		return licenseLevel != LicenseValidator.getLicenseType() ? DEMO_TITLE : VERSION_TITLE;
	}
    
	/**
	 * Extracts all of the text from the entire document as lines
	 * @throws PDFException
	 */
	public Vector<String> getAllLines() throws PDFException {
		if (document != null) {
    		Vector<String> lines = new Vector<String>();
    		// Pages are appended in index order, so the line order follows the page order. A
    		// document with no pages yields an empty vector, not null.
    		for (int i = 0; i < getPageCount(); i++) {
    			lines.addAll(getPageLines(i));
    		}
			return lines;
		}
		return null;
	}

	/**
	 * Extracts all of the text of a single page as lines
	 * @param pageIndex
	 * @throws PDFException
	 */
	public Vector<String> getPageLines(int pageIndex) throws PDFException {
		return document.getTextLines(pageIndex);
	}
    
	/**
	 * Returns the text positions of the given page.
	 * @param pageIndex
	 * @throws PDFException
	 */
	public Vector<TextPosition> getTextPositions(int pageIndex) throws PDFException {
		return document.getTextPositions(pageIndex);
	}
	
	/**
	 * Returns the text positions of the given page.
	 * @param pageIndex
	 * @throws PDFException
	 */
	public Vector<TextPosition> getPageTextPositions(int pageIndex) throws PDFException {
		return document.getPageTextPositions(pageIndex);
	}

	/**
	 * Finds all occurrences of the search string in the given page.
	 * @param pageIndex
	 * @param searchString
	 * @throws PDFException
	 */
	public Vector<TextPosition> findText2(int pageIndex, String searchString) throws PDFException {
		return document.findText(pageIndex, searchString);
	}
	
	/**
	 * Finds all occurrences of the search string in the given page.
	 * @param pageIndex
	 * @param searchString
	 * @param caseSensitive
	 * @param wholeWord
	 * @throws PDFException
	 */
	public Vector<TextPosition> findTextWithOptions(int pageIndex, String searchString, boolean caseSensitive, boolean wholeWord) throws PDFException {
		// Goes through the page object rather than document.findText so that the case and
		// whole-word flags are applied.
		return document.getIPage(pageIndex).findText(searchString, caseSensitive, wholeWord);
	}

	/**
	 * Command-line entry point; all argument handling is left to CommandLineProcessor.process.
	 */
	public static class Launcher extends CommandLineProcessor {
		public static void main(String[] args) {
	        Launcher l = new Launcher();
	        l.process(args, PRODUCT_NAME, "v2021R1", "08", (byte) 22, "jPDFText.keyreq", "jPDFText.jar");
		}
	}

	/**
	 * Sets the level without any key check. It affects only documents constructed afterwards.
	 */
	static void setLicenseLevel(int level) {
		licenseLevel = level;
	}
}
