package com.solvalio.pdf.resources.fonts;

import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.AcroForm;
import com.solvalio.pdf.form.acroform.AcroFormImpl;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.util.FontUtils;
import com.solvalio.pdfViewer.document.DocumentModel;
import com.solvalio.pdfViewer.document.DocumentUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This is a <code>List</code> of <code>FontDataSource</code>s that are included in a 
 * pdf document, either the document's fonts or the fonts of the AcroForm default
 * resources (DR).
 */
public class FontCollection extends FontListBase {
	
	private boolean isDrFonts = false;
	
	private DocumentModel pdfDocument = null;
	
	private int cachedCount = -1;
	
	/**
	 * Fonts whose encoding is one of these names are left out of both lists.
	 */
	private static Set<String> EXCLUDED_CMAPS = new HashSet<String> ();
	
	static {
		// CMap names whose fonts are left out of the list
		EXCLUDED_CMAPS.add("UniKS-UTF16-H");
		EXCLUDED_CMAPS.add("UniKS-UTF16-V");
		EXCLUDED_CMAPS.add("UniJIS-UTF16-H");
		EXCLUDED_CMAPS.add("UniJIS-UTF16-V");
		EXCLUDED_CMAPS.add("Composite-custom");
	}

	/**
	 * Collects the <code>FontDataSource</code>s that the document uses, and 
	 * stores them internally.
	 * 
	 * @param pdfDocument	the document
	 * @param isDrFonts		<code>true</code> to list the AcroForm default resource fonts
	 */
	public FontCollection (DocumentModel pdfDocument, boolean isDrFonts) {
		this.isDrFonts = isDrFonts;
		this.pdfDocument = pdfDocument;
		
		if (isDrFonts){
			listName = "DR"; //$NON-NLS-1$
		}else{
			listName = "Document"; //$NON-NLS-1$
		}
		
		refreshFonts ();
	}

	/**
	 * cachedCount starts at -1, so the first call always builds the list.
	 */
	private void refreshFonts () {
		if (!isDrFonts) {		
			List<PdfFont> documentFonts = ((DocumentContext)pdfDocument.getResourceManager()).getFontCache().getFonts();
			
			// If lists haven't changed then simply return
			if (documentFonts.size() == cachedCount) {
				return;
			}else {
				cachedCount = documentFonts.size();
			}

			fontList = new LinkedList<FontDataSource>();
			
			for (PdfFont pdfFont : documentFonts) {
				String encoding = FontUtils.getEncoding(pdfFont);
				if (!EXCLUDED_CMAPS.contains(encoding)){
					FontDataSource fontDS = new FontDataSource(pdfFont);
					fontList.add(fontDS);
				}
			}
		} else {
			// cachedCount is set to the list size after each build, so once built the DR list is
			// not reloaded.
			if(fontList.size() == cachedCount){
				return;
			}
			
			fontList = new LinkedList<FontDataSource>();	

			// Load DR fonts from AcroForm object
			try {
				GraphicsState drState = null;
				
				AcroForm acroform = pdfDocument.getAcroForm();
				// A loaded AcroForm supplies the default resources. Otherwise they are read
				// straight from the catalog's AcroForm dictionary.
				if (acroform != null) {
					drState = ((AcroFormImpl)acroform).getDefaultResources();
				} else {
					PdfDictionary acroFormDict = findAcroFormDict();
					if (acroFormDict != null)
						drState = AcroFormImpl.loadDefaultResources(acroFormDict);
				}
				
				if (drState != null) {
					DocumentContext resources = (DocumentContext) pdfDocument.getResourceManager();
					Set<PdfFont> fonts = new HashSet<PdfFont>();
					for (PdfObject obj : drState.getFontObjects()) {
						// Create pdf fonts
						if (obj instanceof PDFReference) {
							try {
								// References that resolve to nothing are skipped.
								PdfObject obj2 = ((PDFReference)obj).resolve();
								if(obj2 != null){
									fonts.add(new PdfFont(resources, (PDFReference) obj));
								}
							} catch (PDFException pex) {
								// This is from trying to retrieve an object, here we're simply testing if the 
								// reference is an object number of an actual object. This can be safely ignored.
							}
						} else if (obj instanceof PdfDictionary) {
							fonts.add(new PdfFont (resources, (PdfDictionary) obj));
						} else {
							System.out.println("ERROR: Unexpected internal object for font dictionary.");
						}
					}
					
					for (PdfFont pdfFont : fonts) {
						String encoding = FontUtils.getEncoding(pdfFont);
	
						if (!EXCLUDED_CMAPS.contains(encoding)){							
							FontDataSource fontDS = new FontDataSource(pdfFont);
							fontList.add(fontDS);
						}
					}
				} 
			} catch (PDFException ex) {
				System.out.println(ex.getClass().getSimpleName() + ": loading DR font list: " + ex.getMessage()); //$NON-NLS-1$
			}
			
			cachedCount = fontList.size();
		}
	}
	
	/**
	 * Lookup the AcroForm dictionary.
	 * @return AcroForm PDF dictionary
	 * @throws PDFException 
	 */
	private PdfDictionary findAcroFormDict() throws PDFException {
		// The catalog is taken from the trailer Root. A non-dictionary AcroForm entry yields null.
		PdfDictionary catalog = (PdfDictionary)DocumentUtil.getInternal(pdfDocument).getTrailer().getObject("Root");

		PdfObject acroForm = catalog.get ("AcroForm");
		if (acroForm != null && acroForm instanceof PdfDictionary)
			return (PdfDictionary)acroForm;
		
		return null;
	}
	
	/**
	 * Refreshes the font list before searching it.
	 */
	@Override
	public FontDataSource findFont(String baseName, boolean isBold,	boolean isItalic,
			Set<Character> usedChars, boolean removeAllowedChars) {
		// Refreshing first lets a search see fonts added to the document cache since the last
		// call.
		refreshFonts();
		return super.findFont(baseName, isBold, isItalic, usedChars,
				removeAllowedChars);
	}
}
