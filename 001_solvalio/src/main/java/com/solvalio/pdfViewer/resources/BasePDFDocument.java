/*
 * Shared base for a loaded PDF document: it holds the source, interactive form, bookmark root and
 * viewer preferences, which subclasses fill in while loading. It also prints pages through the
 * Java print API and extracts page text. The loading helpers read the catalog's Outlines,
 * AcroForm, PageMode, PageLayout and OpenAction entries, and verifySignatures does nothing until
 * acroForm has been assigned. Every print and text path first asks the subclass for
 * getPermissions, and an entered owner password overrides a denied permission. The text methods
 * run a TextRunFormatter over one page's objects; when LicenseValidator.isLicensedForCpu returns
 * true, they overwrite parts of the result with DEMO strings.
 */
package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.content.XRefDocumentLoader;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.common.PrinterJobSupport;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.logging.PrintLogger;
import com.solvalio.pdf.selection.TextRunFormatter;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdfViewer.panels.comments.BookmarkNode;
import com.solvalio.licensing.LicenseValidator;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterGraphics;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.print.attribute.PrintRequestAttributeSet;

public abstract class BasePDFDocument implements IPDFDocument {	
	protected PDFSource source;
	/**
	 * Replaced by any non-null settings passed to print or printWithAttributes, so a later call
	 * without settings reuses the last ones. print(Graphics, PageFormat, int) reads it for every
	 * page.
	 */
	private PrintSettings printSettings = new PrintSettings(true, true, false, true);

	protected Bookmark rootBookmark;
	protected AcroFormImpl acroForm;
	
	/**
	 * These stay null when the catalog has no such entry or holds a non-name value; loadPageMode
	 * sets pageMode and pageLayout.
	 */
	protected String pageMode = null;
	protected String magnification = null;
	protected String pageLayout = null;
	protected int initialPage = 0;

	protected BasePDFDocument(PDFSource source) {		
		this.source = source;
	}
	
	/**
	 * Checks permission before anything is shown, adopts pgs when given, then opens the platform
	 * print dialog. A cancelled dialog returns quietly, with no printing and no error.
	 */
	public void print( PrintSettings pgs ) throws PDFPermissionException, PrinterException {			
		PDFPermissions perm = getPermissions();
		// Printing is refused only when permissions exist, no owner password was entered and the
		// print flag is off. A null permissions object allows printing.
		if (perm != null && !perm.ownerPasswordEntered() && !perm.isPrintAllowed())
			throw new PDFPermissionException(LocaleStrings.getString("Nopermissiontoprint")); //$NON-NLS-1$

		if (pgs != null)
			printSettings = pgs;
						
		PrinterJob prn = PrinterJob.getPrinterJob();
		prn.setPageable(new DocumentPageable(prn, this));			
		if (!prn.printDialog())
			return;
		prn.print();
	}
	
	/**
	 * Uses the same permission check and settings rule as print, but shows no dialog. The job
	 * prints at once, with aset when it is given and with the job's defaults otherwise.
	 */
	public void printWithAttributes (String AJobName, PrintSettings pgs, PrintRequestAttributeSet aset) throws
			PDFPermissionException, PrinterException {
		
		PDFPermissions perm = getPermissions();
		if (perm != null && !perm.ownerPasswordEntered() && !perm.isPrintAllowed())
			throw new PDFPermissionException(LocaleStrings.getString("Nopermissiontoprint")); //$NON-NLS-1$

		if (pgs != null)
			printSettings = pgs;
		
		PrinterJob prn = PrinterJob.getPrinterJob();
		
		// A PrinterException from setting the name passes through unchanged; any other Throwable
		// is turned into a PrinterException with a fixed message.
		if (AJobName != null) {
			try {
				PrinterJobSupport.setJobName(prn, AJobName);
			} catch (PrinterException ex) {
				throw ex;
			} catch (Throwable e) {
				throw new PrinterException("Java 1.4.2 is needed to use this method."); //$NON-NLS-1$
			}
		}
			
		prn.setPageable(new DocumentPageable(prn, this));			
		
		if (aset == null) {
			prn.print();
		} else {
			prn.print(aset);
		}
	}
	
	/**
	 * Gives a fresh pageable to a caller that drives its own PrinterJob. This method checks no
	 * permission itself.
	 */
	public Pageable getPageable(PrinterJob pjob) {
		return new DocumentPageable(pjob, this);
	}
	
	/**
	 * Return the interactive form of the document, or null when it has none.
	 */
	public AcroFormImpl getAcroForm() {
		return acroForm;
	}

	/**
	 * Return the root of the bookmark structure.
	 */
	public Bookmark getRootBookmark() {
		return rootBookmark;
	}
	
	/**
	 * Build the bookmark tree from the catalog's outline.
	 * Returns null if the document has no outline.
	 * 
	 * @throws PDFException
	 */
	protected Bookmark createOutlineBookmark (PdfDictionary catalog, FormOptions formOptions, LayerManager lm, boolean validate) throws PDFException {
		// The cast assumes Outlines resolves to a dictionary. A missing entry yields null, so the
		// document gets no bookmark tree.
		PdfDictionary outlines = (PdfDictionary) catalog.getObject ("Outlines"); //$NON-NLS-1$
		if (outlines != null) 
			return new BookmarkNode (null, outlines, catalog, this, formOptions, lm, validate);
		
		return null;
	}
	
	protected AcroFormImpl createAcroForm(XRefDocumentLoader xref, PdfDictionary catalog, FormFieldContext defaultFormataContext, boolean validate, FormOptions formOptions) throws PDFException {
		PdfDictionary form = (PdfDictionary) catalog.getObject("AcroForm"); //$NON-NLS-1$

		if (form != null)
			return new AcroFormImpl(this, xref, form, defaultFormataContext, validate, formOptions);

		return null;
	}
	
	/**
	 * Must run after acroForm is assigned. Only when a signature field is signed does it pass
	 * writeSignedData a stream over the whole source from offset 0; read errors become a
	 * PDFException.
	 */
	protected void verifySignatures(XRefDocumentLoader xref) throws PDFException {
		if (acroForm == null || !acroForm.hasSignedSignature())
			return;
		
		try {
			acroForm.writeSignedData(xref.getSource().openStream(0L));
		} catch (IOException e) {
			throw new PDFException("Error reading content during digital signature verification."); //$NON-NLS-1$
		}
	}
	
	/**
	 * Printable callback, called once per page index. It raises a PrinterException rather than a
	 * PDFPermissionException, because this signature can throw only the former.
	 */
	public int print (Graphics g, PageFormat pf, int page) throws PrinterException {
		PDFPermissions perm = getPermissions();
		if (perm != null && !perm.ownerPasswordEntered() && !perm.isPrintAllowed())
			throw new PrinterException(LocaleStrings.getString("Nopermissiontoprint")); //$NON-NLS-1$

		PageFormat libPageFormat = pf;
		
        // Unless the user's page format is forced, the printer's default page is used instead. Its
        // imageable area is widened to the full paper, the job validates it (which may pull the
        // margins back in), and it takes pf's orientation. The clip is then cleared so that a clip
        // set for pf's margins cannot cut the page. The casts require g to come from a printer
        // job.
        if (!printSettings.isForceUserPageFormat()){
			libPageFormat = ((PrinterGraphics) g).getPrinterJob().defaultPage();
			Paper paper = libPageFormat.getPaper();
			paper.setImageableArea (0d, 0d, paper.getWidth(), paper.getHeight());
			libPageFormat.setPaper(paper);
			libPageFormat = ((PrinterGraphics) g).getPrinterJob().validatePage(libPageFormat);
			libPageFormat.setOrientation(pf.getOrientation());
				
			g.setClip(null);
		}

 		// Indices at or past the page count answer NO_SUCH_PAGE, which ends the job. For a 3-page
 		// document, indices 0 to 2 print and index 3 stops.
 		if (page < getPageCount()) {
 			
 			PrintLogger.start();
 			
 			getIPage(page).printPage((Graphics2D) g, libPageFormat, printSettings);
			
 			PrintLogger.log("Error printing page " + (page + 1)); //$NON-NLS-1$
			
			return Printable.PAGE_EXISTS;
		} 
		return Printable.NO_SUCH_PAGE;
	}

	public PrintSettings getPrintSettings() {
		return printSettings;
	}

	public void setPrintSettings(PrintSettings printSettings) {
		this.printSettings = printSettings;
	}
	
	/**
	 * The valid range is 0 to getPageCount() - 1, so for 5 pages both 5 and -1 throw. The cast
	 * requires the page object to be a PageContent.
	 */
	private Vector getPageObjects(int page) throws PDFException {	
		if (page < 0 || page > getPageCount() - 1) {
			throw new PDFException("Invalid Page Number"); //$NON-NLS-1$
		}
		
		return ((PageContent)getIPage(page)).getObjects();
	}
	
	/**
	 * Return the permissions of this document.
	 */
	public abstract PDFPermissions getPermissions();
	
	/**
	 * With the CPU licence flag set, the words at indices 20, 40, 60 and so on become Demo.
	 * Indices 0 to 19 always stay, so a list of 20 words or fewer is unchanged.
	 */
	public Vector getPageLines (int i) throws PDFException {
		Vector v = new TextRunFormatter(getPageObjects(i)).getWords();
		if( LicenseValidator.isLicensedForCpu() && v != null ) {
			//Replace every 20th word with the string "Demo"
			int step = 20;  
			for( int idx = 20; idx < v.size(); idx += step ) {
				v.set( idx, "Demo" ); //$NON-NLS-1$
			}
			return v;
		}
		return v;
	}

	/**
	 * With the flag set, each position's text gets DEMO written over four characters, starting at
	 * a random offset from 0 to 4 and then again every 9 to 38 characters. Only starts below the
	 * length minus 4 are used, so a 5-character word can change only at offset 0, and words of 4
	 * characters or fewer are kept. Shape, quadrilateral and angle are copied to the new position.
	 */
	public Vector getPageTextPositions (int i) throws PDFException {
		Vector v = new TextRunFormatter(getPageObjects(i)).getTextPositions();
		if( LicenseValidator.isLicensedForCpu() && v != null ) {
			//Add a string DEMO to various words
			for( int idx = 0; idx < v.size(); idx++ ) {
				TextPosition textPos = (TextPosition)v.get( idx );
				String word = textPos.getText();
				StringBuffer newWord = new StringBuffer(word);
				int startDraw = (int)( Math.random() * 5 ); //Initial start of drawing DEMO strings.
				for( int p = startDraw; p < word.length() - 4; 
					p += 9 + (int)( Math.random() * 30 ) ) { //Random spacing between DEMO
					
					//Replace 4 characters starting at p with DEMO.
					newWord.replace( p, p + 4, "DEMO" ); //$NON-NLS-1$
				}
				v.set( idx, new TextPosition(newWord.toString(), 
						textPos.getEnclosingShape(), 
						textPos.getQuadrilateral(), 
						textPos.getAngle()) );
			}
			
			return v;
		}
		
		return v;
	}
	
	/**
	 * With the flag set, the first replaced index is 0 to 2 and each following one is 3 to 6
	 * further on. A replaced position keeps its geometry, but its text becomes DEMO.
	 */
	public Vector getPageCharacters (int i) throws PDFException {
		Vector v = new TextRunFormatter(getPageObjects(i)).getWordPositions();
		if( LicenseValidator.isLicensedForCpu() && v != null ) {
			//Replace the text of randomly chosen positions with the string DEMO
			int step = (int)( Math.random() * 3 );  //Random start of the first DEMO
			//The spacing between replaced positions is between 3 and 6.
			for( int idx = step; idx < v.size(); idx += 3 + (int)(Math.random() * 4) ) {
				TextPosition textPos = (TextPosition)v.get( idx );
				v.set(idx, new TextPosition("DEMO", 
						textPos.getEnclosingShape(), 
						textPos.getQuadrilateral(), 
						textPos.getAngle()) );
			}
			
			return v; 
		}
		return v;
	}
	
	
	/**
	 * Return all of the text within the PDF.  
	 * 
	 * @return All the text from the PDF.
	 * @throws PDFException
	 */
	public String getText() throws PDFException {
		// Pages are joined by one newline, with none after the last; a document with no pages
		// yields an empty string. The permission check in getText(int) repeats for every page.
		StringBuffer ret = new StringBuffer();
		
		for (int i = 0; i < getPageCount(); i++) {
			ret.append(getText(i));
			
			if (i != getPageCount() - 1)
				ret.append("\n"); //$NON-NLS-1$
		}
		
		return ret.toString(); 
	}

	/**
	 * Return the text within a page.
	 * 
	 * If the license is locked to a CPU, every 25th token that is not a
	 * delimiter is replaced with the string 'DEMO'.
	 * 
	 * @param page page number to extract text from
	 * @return page text
	 */
	public String getText (int page) throws PDFException {
		
		PDFPermissions perm = getPermissions();
		// Text extraction follows the same rule as printing: it is blocked only with permissions
		// present, no owner password and the extract flag off.
		if (perm != null && !perm.ownerPasswordEntered() && !perm.isExtractTextGraphicsAllowed())
			throw new PDFPermissionException(LocaleStrings.getString("Nopermissiontoextracttext")); //$NON-NLS-1$

		String ret = new TextRunFormatter(getPageObjects(page)).getText();
		
		if( LicenseValidator.isLicensedForCpu() && ret != null ) {
			// The tokenizer also returns each delimiter as a token, so the output keeps every
			// delimiter and the count runs over words and delimiters alike, starting at 1. A token
			// is replaced only when it is not a delimiter and its count is a multiple of 25. In "a
			// b c ...", words fall on odd counts, so counts 25 and 75 become DEMO while count 50
			// is a space and stays.
			String tokens = " ,/\";\n><():?&'"; //$NON-NLS-1$
			StringTokenizer st = new StringTokenizer( ret, tokens, true );
			StringBuffer sb = new StringBuffer();
			int tokenCount = 1;
			while( st.hasMoreTokens() ) {
				String token = st.nextToken();
				if( tokens.indexOf( token ) == -1 && tokenCount % 25 == 0 ) {
					sb.append( "DEMO" ); //$NON-NLS-1$
				} else {
					sb.append( token );
				}
				
				tokenCount++;
			}
			
			return sb.toString();
		}
		
		return ret;	
	}
	
	/*
	 * Quick call to get the document information from the trailer
	 * without building a full document.
	 * 
	 * @param is the stream of the pdf file
	 * @return object containing the information for the pdf file.
	 */
	public static DocumentInfo openDocument (InputStream is, IPassword password) throws PDFException {
		// Reads only the trailer and catalog. The page count is the Pages dictionary's Count value
		// rather than a walk of the page tree. Root and Pages must both be present dictionaries,
		// or the casts and dereferences fail.
		try {			
			XRefDocumentLoader doc = new XRefDocumentLoader(is, password);
			PdfDictionary trailer = doc.getTrailer();

			PdfDictionary root = (PdfDictionary) trailer.getObject("Root"); //$NON-NLS-1$
			PdfDictionary pages = (PdfDictionary) root.getObject("Pages"); //$NON-NLS-1$
			PdfDictionary info = (PdfDictionary) trailer.getObject("Info"); //$NON-NLS-1$

			int pageCount = PdfUtil.toInt(pages.getObject("Count")); //$NON-NLS-1$
			
			return new DocumentInfoImpl(pageCount, info, root);
		} catch (IOException e) {
			throw new PDFException("Error reading PDF document."); //$NON-NLS-1$
		}
	}
	
	/**
	 * Load the page mode and page layout from the PDF.
	 * 
	 * @param catalog
	 * @throws PDFException
	 */
	protected void loadPageMode(PdfDictionary catalog) throws PDFException {
		// A non-name value leaves the field as it was.
		PdfObject pm = catalog.getObject("PageMode");
		if (pm != null && pm instanceof PdfName)
			pageMode = ((PdfName)pm).getValue();

		pm = catalog.getObject("PageLayout");
		if (pm != null && pm instanceof PdfName)
			pageLayout = ((PdfName)pm).getValue();
	}
	
	/**
	 * OpenAction may be an explicit destination array, which is returned directly, or an action
	 * dictionary, whose first GoTo action along its Next chain supplies the D array. Anything else
	 * gives null.
	 */
	protected PdfArray getOpenActionDestination(PdfDictionary catalog) throws PDFException {
		PdfObject oa = catalog.getObject("OpenAction");
		if (oa == null)
			return null;
		
		PdfArray dest = null;
		if (oa instanceof PdfDictionary) {
			PdfDictionary action = findGoToAction((PdfDictionary)oa);
			if (action != null)
				dest = (PdfArray) action.getObject("D");
		} else if (oa instanceof PdfArray) {
			dest = (PdfArray)oa;
		}
		
		return dest;
	}
	
	private PdfDictionary findGoToAction(PdfDictionary action) throws PDFException {
		return findGoToAction(action, new HashSet());
	}
	
	/**
	 * visited stops loops in the Next chain: a dictionary seen before returns null instead of
	 * recursing forever. The search is depth-first, so in a Next array the first entry whose chain
	 * reaches a GoTo wins.
	 */
	private PdfDictionary findGoToAction(PdfDictionary action, HashSet visited) throws PDFException {
		if (action == null || !visited.add(action))
			return null;
		
		PdfObject type = action.getObject("S");
		if (type == null || !(type instanceof PdfName))
			return null;
		
		if (((PdfName)type).getValue().equals("GoTo"))
			return action;
		
		// check for subsequent actions
		PdfObject next = action.get("Next");
		if (next == null)
			return null;
		
		if (next instanceof PdfDictionary)
			return findGoToAction((PdfDictionary)next, visited);
		
		if (next instanceof PdfArray) {
			PdfArray array = (PdfArray)next;
			for (int i = 0; i < array.size(); i++) {
				// Array entries are cast to dictionaries, so a non-dictionary entry throws a
				// ClassCastException.
				PdfDictionary nextAction = findGoToAction((PdfDictionary)array.get(i), visited);
				if (nextAction != null)
					return nextAction;
			}
		}
		
		return null;
	}
	
	public String getPageMode() {
		return pageMode;
	}
	
	public String getMagnification() {
		return magnification;
	}
	
	public String getPageLayout() {
		return pageLayout;
	}
	
	public int getInitialPage() {
		return initialPage;
	}
	
	public PDFSource getPDFSource() {
		return source;
	}
}
