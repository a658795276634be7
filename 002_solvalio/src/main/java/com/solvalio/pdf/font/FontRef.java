/*
 * Wraps one font source (a document font, one of the 14 standard fonts, a local font file, or a
 * font resource of the application) and answers questions about names, style, metrics, AWT fonts
 * and the Unicode characters covered by asking whichever source is set. Each query tests the
 * source fields in turn, so an instance behaves throughout as the kind its constructor set.
 * getCharSet works out the covered set once and caches it, and isSymbolic reads that set. load
 * turns a non-document source into a font of a target document through its font factory, either
 * referencing it or embedding it depending on the embed mode.
 */
package com.solvalio.pdf.font;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.font.opentype.CharacterSet;
import com.solvalio.pdf.font.opentype.CmapSupport;
import com.solvalio.dither.AwtFontMetrics;
import com.solvalio.pdf.fonts.cmap.ResourceFontMetrics;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.text.CMapFactory;
import com.solvalio.pdfViewer.font.FontDescriptor;
import com.solvalio.pdfViewer.font.StandardFont;
import com.solvalio.pdfViewer.text.UnicodeCMap;
import com.solvalio.pdfViewer.encoding.FontEncoding;
import com.solvalio.pdfViewer.encoding.PdfDocEncoding;
import com.solvalio.pdfViewer.encoding.GlyphNameTable;
import com.solvalio.pdfViewer.encoding.StandardEncoding;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Container for a document font or a font from another source (Std14, local fonts, etc.).  The
 * source is one of several different kinds of things:
 * 	o standard font
 * 	o font embedded in the document
 * 	o local font
 * 	o font embedded in an application file (jar)
 * 
 * .getCharSet() returns a CharacterSet for the given source.
 *
 */

public class FontRef {
    
    

    /**
     * Only the field the constructor receives is non-null; the others stay null, and every method
     * decides the kind by testing them.
     */
    private EmbeddedFont docFont = null;                    // instance if embedded in document
    private StandardFont stdFont = null;                    // instance if standard font (14)
    private CmapSupport localFile = null;                   // instance if local file
    private String resName = null;                          // instance if application resource
    /**
     * -1 for every kind but a resource font; equals and hashCode use it only when resName is set.
     */
    private int resIndex = -1;                              // font index of resource font
    
    public static final String SOURCE_DOC = "DOC";
    public static final String SOURCE_STD14 = "Std14";
    public static final String SOURCE_LOCAL = "Local";
    public static final String SOURCE_JRES = "JRes";
    
    /**
     * Shared by isSymbolic, which goes through getCharSet for document fonts.
     */
    private CharacterSet cachedCharSet = null; 
    
    
    
    /**
     * Constructor called with embedded font.
     * @param docFont embedded font
     */
    public FontRef(EmbeddedFont docFont) {
        this.docFont = docFont;
    }
    
    
    /**
     * Constructor called with standard font (14).
     * @param stdFont standard font
     */
    public FontRef(StandardFont stdFont) {
        this.stdFont = stdFont;
    }
    
    
    /**
     * Constructor when source is local font file
     * @param localFile local font file
     */
    public FontRef(CmapSupport localFile) {
        this.localFile = localFile;
    }
    
    
    
    /**
     * Constructor used for embedded file (in application JAR).  Named based on
     * file name.
     * @param resName
     * @param resIndex
     */
    public FontRef(String resName, int resIndex) {
        this.resName = resName;
        this.resIndex = resIndex;
    }
    
    
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (!(obj instanceof FontRef))
            return false;
        
        // Each test runs only when this object's field is set, so a standard-font ref compared
        // with a document-font ref fails: other.stdFont is null and equals(null) is false.
        FontRef other = (FontRef)obj;
        
        // compare each source in turn
        if (docFont != null && !docFont.equals(other.docFont))
            return false;
        if (localFile != null && !localFile.equals(other.localFile))
            return false;
        if (stdFont != null && !stdFont.equals(other.stdFont))
            return false;
        if (resName != null && !resName.equals(other.resName))
            return false;
        // Two resource refs with the same name but faces 0 and 1 are not equal.
        if (resName != null && resIndex != other.resIndex)
            return false;
        
        return true;
    }
    
    
    @Override
    public int hashCode() {
        int hash = 0;
        
        // Each kind hashes differently: a standard font by its index among the 14, a local file by
        // the negated hash of its path, and a resource by face index times name hash, so face 0
        // hashes to 0 whatever its name.
        if (stdFont != null)
            hash = PdfFontFactory.standardFontIndex(stdFont.getPdfBaseFont());
        else if (docFont != null) {
            PdfObject ref = docFont.getRef();
            // The offset 14 keeps document-font hashes apart from the standard-font indexes that
            // come before them. For example, object 5, generation 0 gives 14 + 50 = 64. A direct
            // font (no reference) hashes as its dictionary.
            if (ref instanceof PDFReference) {
                PDFReference fontRef = (PDFReference) ref;
                hash = 14 + fontRef.getObjectNumber() * 10 + fontRef.getGeneration();
            } else
                hash = docFont.hashCode();
        }
        else if (localFile != null)
            hash = -1 * localFile.getFilePath().hashCode();
        else if (resName != null)
            hash = resIndex * resName.hashCode();

        return hash;
    }

    
    
    
    
    /**
     * Dump
     */
    public void dump(String label) {
        // Prints one line to standard output for the source that is set; a document font whose
        // name cannot be read prints nothing.
        if (stdFont != null)
            System.out.printf("%s - %30s, hash=0x%08X\n", label, "(std) " + stdFont.getPdfBaseFont(), hashCode());
        else if (docFont != null) {
            try {
                System.out.printf("%s - %30s, hash=0x%08X\n", label, "(doc) " + docFont.getBaseFontName(), hashCode());
            }
            catch (PDFException ex) {
            }
        }
        else if (localFile != null)
            System.out.printf("%s - %30s, hash=0x%08X\n", label, "(loc) " + localFile.getFilePath(), hashCode());
        else if (resName != null)
            System.out.printf("%s - %30s (%d), hash=0x%08X\n", label, "(app) " + resName, resIndex, hashCode());
    }
    
    
    
    
	/**
	 * Returns the kind of source of this font.
	 * @return source type
	 */
	public String getSourceType() {
        // A FontRef with no source set, such as one load returns when srcFont has none, reports
        // *Unknown*.
        if (docFont != null)
            return SOURCE_DOC;
        else if (stdFont != null)
            return SOURCE_STD14;
        else if (localFile != null)
            return SOURCE_LOCAL;
        else if (resName != null)
            return SOURCE_JRES;
        else
        	return "*Unknown*";
	}
	
    
    
    /**
     * True when the font's codes are two bytes a character: a composite (Type0) document font.
     * @return true for a composite document font
     */
    public boolean isTwoByte() {
        // Standard, local and resource fonts always report single-byte codes, and so does a
        // document font whose dictionary cannot be read.
        if (docFont != null) {
            try {
                return !docFont.isSimple();
            } catch (PDFException ex) {
                return false;
            }
        }
        return false;
    }
    
    
    /**
     * True for local font file.
     * @return true if font from local file
     */
    public boolean isLocal() {
        if (localFile != null)
            return true;
        return false;
    }
    
    
    
    /**
     * Is font a document font.
     * @return true if this is a document font
     */
    public boolean isDocFont() {
        if (docFont != null)
            return true;
        return false;
    }
    
    
    /**
     * Is font a standard font (Std14).
     * @return true if a standard font
     */
    public boolean isStd14() {
        if (stdFont != null)
            return true;
        return false;
    }
    
    
    
    
    /**
     * Is font an application resource font.
     * @return true if a resource font
     */
    public boolean isResource() {
        if (resName != null)
            return true;
        return false;
    }
    
    
	/**
	 * Returns local font file
	 * @return local font
	 */
	public CmapSupport getLocalFile() {
		return localFile;
	}
	
    
	/**
	 * @return document font
	 */
	public EmbeddedFont getDocFont() {
		return docFont;
	}
	

	/**
	 * @return standard font
	 */
	public StandardFont getStdFont() {
		return stdFont;
	}
	

	/**
	 * @return resource name
	 */
	public String getResName() {
		return resName;
	}

	
	/**
	 * @return font index
	 */
	public int getResIndex() {
		return resIndex;
	}


    /**
     * Returns PS name of font.
     * @return PS name of font.
     */
    public String getFullName() {
        // Unlike getDisplayName, this gives the /BaseFont even when the font factory set a name; a
        // resource font has no name here.
        if (docFont != null) {
            try {
                return docFont.getBaseFontName();
            }
            catch (PDFException ex) {
                return null;
            }
        }
        else if (stdFont != null)
            return stdFont.getPdfBaseFont();
        else if (localFile != null)
            return localFile.getFullName();
        
        return null;
    }
    
    
    
    @Override
    public String toString() {
    	// Gives the display name, which is null for a resource font or for a document font that
    	// cannot be read.
    	return getDisplayName();
    }
    
    
    /**
     * Returns display name of font.
     * @return display name of font.
     */
    public String getDisplayName() {
        // For a document font this prefers the name the font factory set, with its subset tag,
        // over /BaseFont.
        if (docFont != null) {
            try {
                return docFont.getFontName();
            } catch (PDFException ex) {
                return null;
            }
        }
        else if (stdFont != null)
            return stdFont.getPdfBaseFont();
        else if (localFile != null)
            return localFile.getFullName();
        return null;
    }
    
    
    
	/**
	 * Returns font family name.
	 * @return font family name
	 */
	public String getFamilyName() {
	    // A failed read of the document font falls through to the other fields; with only docFont
	    // set, the result is then null.
	    if (docFont != null) {
	        try {
	        	return docFont.getFamilyName();
	        }
	        catch (PDFException ex) {
	        }
	    }
	    if (stdFont != null)
	        return stdFont.getFamilyName();
	    if (localFile != null)
	        return localFile.getFamilyName();
	    
	    return null;
	}
	
	
	
	
	/**
	 * Returns all the names used by a font
	 * @return font names
	 */
	public Set<String> getFontNames() {
		// A HashSet keeps null, so a missing /FontFamily or family name can add null to the set.
		Set<String> names = new HashSet<String>();
		
		 if (docFont != null) {
			 try {
				 names.add(docFont.getBaseFontName());
				 names.add(docFont.getFamilyName());
				 
				 // The /BaseFont is passed to stripStyleSuffixes as it stands, so any subset
				 // prefix stays on this name, unlike in getFamilyName.
				 names.add(FontInfo.stripStyleSuffixes(docFont.getBaseFontName()));
				 
				 // also collect the names given by the FontDescriptor
				 
				 PdfDictionary fontDict = docFont.getDict();
				 PdfObject st = fontDict.get("Subtype");
				 PdfDictionary fdesc = null;
				 // The first descendant and its /FontDescriptor are cast to dictionaries as
				 // stored, without the reference resolution that EmbeddedFont.getDescriptor
				 // performs.
				 if (st != null  &&  st.isName("Type0")) {
					 PdfArray da = (PdfArray)fontDict.get("DescendantFonts");
					 PdfDictionary descDict = (PdfDictionary)da.get(0);
					 fdesc = (PdfDictionary)descDict.get("FontDescriptor");
				 }
				 else
					 fdesc = (PdfDictionary)fontDict.get("FontDescriptor");
				 
				 if (fdesc != null) {
					 // FontDescriptor supplies the /FontName and /FontFamily of the descriptor
					 // dictionary.
					 FontDescriptor fd = new FontDescriptor(fdesc);
					 names.add(fd.getFontName());
					 names.add(fd.getFontFamily());
				 }

			 }
			 catch (PDFException ex) {
			 }
		 }
		 if (stdFont != null) {
			 names.add(stdFont.getPdfBaseFont());
			 names.add(stdFont.getPdfBaseFont());
			 names.add(stdFont.getFamilyName());
		 }
		 // A local file returns only its own names, and any names collected above are dropped.
		 if (localFile != null)
			 return new HashSet<String>(localFile.getNames());
		 
		 return names;
	}
	
	

	
	
	
	/**
	 * Is font bold.
	 * @return true if font is bold
	 */
	public boolean isBold() {
		if (docFont != null) {
			try {
				int fontFlags = docFont.getStyle();
				// Bold is read from the AWT style bit 1 (Font.BOLD) and italic from bit 2 (Font.ITALIC)
				// below. If reading the style fails, the method falls through to the other sources.
				if ((fontFlags & Font.BOLD) == Font.BOLD)
					return true;
				return false;
			}
			catch (PDFException ex) {
			}
		}
		// contains is case-sensitive, so only a lowercase "bold" in getName counts.
		if (stdFont != null)
			return stdFont.getName().contains("bold");
		if (localFile != null)
			return localFile.isBold();
		return false;
	}
	
	
	/**
	 * Is font italic.
	 * @return true if font is italic
	 */
	public boolean isItalic() {
		if (docFont != null) {
			try {
				int fontFlags = docFont.getStyle();
				if ((fontFlags & Font.ITALIC) == Font.ITALIC)
					return true;
				return false;
			}
			catch (PDFException ex) {
			}
		}
		// "oblique" counts as italic too, the word the standard Helvetica and Courier faces use
		// for their slanted styles.
		if (stdFont != null) {
			if (stdFont.getName().contains("italic") || 
					stdFont.getName().contains("oblique"))
				return true;
			return false;
		}
		if (localFile != null)
			return localFile.isItalic();
		return false;
	}

	
	
	
	/**
	 * True if font is a symbolic font.
	 * @return true if font is symbolic
	 */
	public boolean isSymbolic() {
		// A local file answers first here, and a standard font is never symbolic, not even Symbol
		// or ZapfDingbats.
		if (localFile != null)
			return localFile.isSymbolic();
		
		if (stdFont != null)
			return false;
		
		if (docFont != null) {
			// On the first call this runs the whole getCharSet search.
			CharacterSet cs = getCharSet();
			
			// Document fonts are symbolic when their character set is of the Unicode type and
			// contains the replacement character \uFFFD.
			if (cs.getType() == MS_UNICODE &&  cs.contains(FILLER)) {
				return true;
			}
			else
				return false;
		}
		
		// A resource font is always symbolic, which matches the one-character set getCharSet gives
		// it.
		if (resName != null)
			return true;
		
		return false;
	}
	
	
	
	
    
	/**
	 * Filters a windows table such that the characters must have non-zero widths as given by the
	 * 'Widths' array and the font's 'Encoding' must encode those characters.
	 */
	private CharacterSet filterByWidths(CharacterSet windowsTab, PdfDictionary fdict) throws PDFException {

		// Need to start with Windows table
		Set<Integer> wt = new HashSet<Integer>();
		// Each range is an inclusive pair of characters, low at index 0 and high at index 1, and
		// every code in between is added to the set.
		for (int i=0; i<windowsTab.getRangeCount(); i++) {
			char[] rng = windowsTab.getRange(i);
			for (int c = rng[0]; c <= rng[1]; c++)
				wt.add(new Integer(c));
		}
		
		// Get encoding (to build Unicode set)
		PdfObject eo = fdict.get("Encoding");
		FontEncoding encoding = null;
		
		// When the font has no Encoding entry, PDFDocEncoding is used so that the loop below
		// always has an encoding to test codes against.
		if (eo == null)					
			encoding = FontEncoding.forName("PDFDocEncoding");
				
		else if (eo instanceof PdfName)	
			encoding = FontEncoding.forName(eo.getStringValue());
		
		else if (eo instanceof PdfDictionary) {

			// BaseFont is read from the font dictionary itself, so a dictionary-form Encoding
			// needs BaseFont present or getName() is called on null.
			String baseName = fdict.get("BaseFont").getStringValue();
			// The font program's own encoding underlies the dictionary's, as the viewer reads it.
			PdfObject descObj = fdict.get("FontDescriptor");
			FontDescriptor desc = descObj instanceof PdfDictionary ? new FontDescriptor((PdfDictionary) descObj) : null;

			// The last argument tells readEncoding whether the descriptor has an embedded font
			// file.
			encoding = com.solvalio.pdfViewer.font.FontFactory.readEncoding(eo, baseName, desc, desc != null && desc.hasFontFile());
		}
		
		// Build widths map
		PdfArray widths = (PdfArray)fdict.get("Widths");
		PdfNumber pNum = (PdfNumber)fdict.get("FirstChar");
		// FirstChar and LastChar default to the 0 to 255 single-byte range. The Widths array is
		// indexed relative to FirstChar, so FirstChar 32 maps code 65 to widths entry 33.
		int firstChar = (pNum != null) ? pNum.intValue() : 0;
		pNum = (PdfNumber)fdict.get("LastChar");
		int lastChar = (pNum != null) ? pNum.intValue() : 255;

		// Get windows table with these restrictions
		Set<Integer> reduced = new HashSet<Integer>();
		// Only codes from FirstChar to LastChar are tested, so codes outside that span drop out
		// even when the Windows table has them.
		for (int i=firstChar; i<=lastChar; i++) {
			Integer charCode = new Integer(i);

			// A code the encoding cannot produce (getCode returns -1) is skipped before its width
			// is read.
			if (-1 == encoding.codeOf((char)i))
				continue;
			
			if (!wt.contains(charCode))
				continue;
			
			// The width lookup assumes Widths holds at least lastChar - firstChar + 1 entries. A
			// code past the end of a shorter array is not guarded here.
			int cwidth = widths.get(i - firstChar).intValue();
			// A zero width counts as no glyph and drops the code.
			if (cwidth != 0)
				reduced.add(charCode);
		}
		
		// The result keeps only codes that are in the Windows table, encodable and have a nonzero
		// width. The order of the HashSet is not defined, so the array is unordered.
		int[] charArray = new int[reduced.size()];
		int index = 0;
		for (Integer r : reduced)
			charArray[index++] = r;

		return new CharacterSet(charArray);
	}
	

	
	
	

	/**
	 * Results are cached on first call, including the empty set, so later changes to the font are
	 * never seen. When an exception is thrown inside the document-font branch, an empty set is
	 * cached unless a Windows table was kept before it.
	 */
	@SuppressWarnings("null")
	public CharacterSet getCharSet() {
		
		if (cachedCharSet != null)
			return cachedCharSet;
		
        if (docFont != null) {
        	try {
        		PdfDictionary fontDict = null;
        		PdfDictionary fontDescDict = null;
        		PdfDictionary descFontDict = null;
        		FontDescriptor desc = null;
        		String registry = "";
        		String ordering = "";
        		boolean cjkUsingCharSet = false;
            	
	        	
	        	// 1. 	Get the FontDescriptor
	        	//
	        	
	        	fontDict = docFont.getDict();
	            // Step 1 depends on the kind of font: a simple font keeps its descriptor in the
	            // font dictionary, and a Type0 font keeps it in its first descendant.
	            if (docFont.isSimple()) {
	            	fontDescDict = (PdfDictionary)fontDict.get("FontDescriptor");
	            	if (fontDescDict == null) {
	            		// A simple font with no FontDescriptor is taken to be a standard font, so
	            		// it borrows the character set of the nearest Std14 match by family, bold
	            		// and italic. It falls back to an empty set when no match is found.
	            		FontRef ds = FontSource.getSource(SOURCE_STD14).findFont(this.getFamilyName(), isBold(), isItalic(), null, true);
	            		if (ds != null) {
	            			// The match's own cached set object becomes this font's cache too.
	            			cachedCharSet = ds.getCharSet();
	            			return cachedCharSet;
	            		}
	            		cachedCharSet = new CharacterSet((int[])null);
	            		return cachedCharSet;
	            	}
	            	// desc feeds FontTableInfo below, which tells whether the embedded program has
	            	// a cmap.
	            	desc = new FontDescriptor(fontDescDict);
	            }
	        	else {
	        		
	        	    PdfArray descFonts = (PdfArray) fontDict.get("DescendantFonts");
	        	    // Only the first descendant font is used, because a Type0 font has a single
	        	    // descendant.
	        	    descFontDict = (PdfDictionary) descFonts.get(0);
	            	fontDescDict = (PdfDictionary)descFontDict.get("FontDescriptor");
		            
	            	desc = new FontDescriptor(fontDescDict);
	            	if (desc == null) {
	            		System.out.println("ISSUE - Composite font without FontDescriptor");
	            		cachedCharSet = new CharacterSet((int[])null);
	            		return cachedCharSet;
	            	}
		            		
	            	// Note whether this is an Adobe CNS, GB, Japan or Korea font
	            	PdfDictionary sinfo = (PdfDictionary)descFontDict.get("CIDSystemInfo");
	            	if (sinfo != null) {
	                	registry = sinfo.getString("Registry");
	                	ordering = sinfo.getString("Ordering");
	            	}
	            	
	            	// The CIDSet route in step 2 is enabled only for the Adobe Japan1, GB1, CNS1
	            	// and Korea1 orderings. Registry and ordering stay "" when CIDSystemInfo is
	            	// missing, which keeps the flag false.
	            	if (registry.equals("Adobe") && (ordering.equals("Japan1") || ordering.equals("GB1") || ordering.equals("CNS1") || ordering.equals("Korea1")))
	            		cjkUsingCharSet = true;
	        	}
	        	
            	// With no cmap in the program, the block below always returns, so steps 2 to 4 are
            	// never reached.
            	FontTableInfo desTab = FontTableInfo.forDescriptor(desc);
            	// When the embedded program has no cmap table, a local font of the same family and
            	// style stands in. For simple fonts its set is narrowed to the codes this font
            	// actually encodes with nonzero width.
            	if (!desTab.hasCmap()) {
            		FontRef ds = FontSource.getSource(SOURCE_LOCAL).findFont(this.getFamilyName(), isBold(), isItalic(), null, true);
            		if (ds == null) {
            			cachedCharSet = new CharacterSet((int[])null);
	            		return cachedCharSet;
            		}
            		CharacterSet cs = ds.getCharSet(); 
	                // An empty local set is cached unfiltered, and so is any set of a composite
	                // font.
	                if (docFont.isSimple() && cs.getRangeCount() > 0)
	                	cachedCharSet = filterByWidths(cs, fontDict);
	                else
	                	cachedCharSet = cs;
	                return cachedCharSet;
            	}
	            	

	            
	            
	            // 2. 	If font is an Adobe CJK font with a CIDSet, then build the CharacterSet by
	            //		mapping each CID in the set to Unicode through the predefined CMap.
            	PDFStream cidSet = (PDFStream)fontDescDict.get("CIDSet");
            	String chSet = fontDescDict.getString("CharSet");
            	PDFStream tuni = (PDFStream)fontDict.get("ToUnicode");	
	            if (cidSet != null && cjkUsingCharSet) {
	            	// One single-char buffer is reused for every CID passed to toUnicode.
	            	char[] charArray = new char[1];		
	            	
	            	if (DebugLog.isTraceEnabled())
	            		System.out.println("TRACE - Unicodes from Adobe CIDSet");
            	    
            	    // The converter is the predefined CMap for this registry and ordering, for
            	    // example Adobe and Japan1.
            	    com.solvalio.pdfViewer.text.FontSource cmap = CMapFactory.getConverter(registry, ordering);
            	    
            	    // CIDSet is a bitmap read most significant bit first, and every bit advances
            	    // the CID whether or not it is set. For example, byte 0 = 0x41 marks CIDs 1
            	    // and 7.
            	    int charCodeBase = 0;			// increases by 8 for every CIDSet byte read
            	    byte[] cidSets = cidSet.getDecodedData();
            	    Set<Integer> uniSet = new HashSet<Integer>();
            	    for (int cidind=0; cidind<cidSets.length; cidind++) {
            	    	// The byte is taken unsigned; the second byte, 0x80, marks only CID 8,
            	    	// since charCodeBase is 8 when it begins.
            	    	int bitmask = cidSets[cidind] & 0xFF;
            	    	for (int bitind=7; bitind>=0; bitind--) {
            	    		if (((1 << bitind) & bitmask) > 0) {
            	    			// The CID is cast to char, so this route only reaches CIDs up to
            	    			// 0xFFFF. Only the first UTF-16 unit of each mapped string is
            	    			// kept.
            	    			charArray[0] = (char)charCodeBase;
            	    			String str = cmap.toUnicode(charArray, true);
            	    			if (str != null && str.length() > 0)
            	    				uniSet.add(new Integer(str.charAt(0)));
            	    		}
            	    		charCodeBase++;
            	    	}
            	    }
            	    
            	    // If no CID maps to a Unicode value, control falls through to the CharSet,
            	    // Windows-table and ToUnicode routes.
            	    if (uniSet.size() > 0) {
            	    	int[] uarray = new int[uniSet.size()];
            	    	int i = 0;
            	    	for (Integer code : uniSet)
            	    		uarray[i++] = code.intValue();
            	    	
            	    	cachedCharSet = new CharacterSet(uarray);
    	        		return cachedCharSet;
            	    }
	            }
	            

	            
            	// 3. 	If available, use the glyph names of the FontDescriptor's CharSet
            	if (chSet != null) {
            		int elenInd = 0;
            		String glyphName = "";
            		Set<Integer> uniSet = new HashSet<Integer>();
            		
            		// For the CharSet /space/A/Adieresis, the names space and A are converted at
            		// the '/' that follows each, and Adieresis after the loop, giving three values
            		// when the glyph table knows all three names.
            		for (int ci=0; ci<chSet.length(); ci++) {
            			char cc = chSet.charAt(ci);
		                // CharSet is a string of glyph names, each starting with '/'. Text before
		                // the first '/' is ignored, and each later '/' closes the name built so
		                // far.
		                if (elenInd != 0) {
		                	if (cc == '/') {
		        	        	// Names the glyph table does not know are left out of the set.
		        	        	Integer charCode = GlyphNameTable.getUnicode(glyphName);
		        	        	if (charCode != null)
		        	        		uniSet.add(charCode);
			                	glyphName = "";
		                	}
		                	else
			                	glyphName += cc;
		                }
	        	        else if (cc == '/') {
		                	glyphName = "";
	        	        	elenInd = 1;
		                }
            		}
            		
            		// The last name has no closing '/', so it is converted here after the loop
            		// ends.
            		if (!glyphName.isEmpty() && GlyphNameTable.getUnicode(glyphName) != null)
	        			uniSet.add(GlyphNameTable.getUnicode(glyphName));
            		
            	    if (uniSet.size() > 0) {
            	    	int[] uarray = new int[uniSet.size()];
            	    	int i = 0;
            	    	for (Integer code : uniSet)
            	    		uarray[i++] = code.intValue();
            	    	
            	    	cachedCharSet = new CharacterSet(uarray);
    	        		return cachedCharSet;
            	    }
            	}

            	
            	
            	// 4. 	Use the font program's Windows table, filtered by widths for simple fonts
            								
            	if (desTab.getCmapType() == 0) {
            		// Only when the descriptor's table type is 0 is the font program read for its
            		// character map.
            		CharacterSet winTab = docFont.getFontProgram().getCharMap();	
            				
	                // For a composite font, or an empty Windows table, the table is cached but the
	                // method goes on. A ToUnicode CMap with a non-null character set then replaces
	                // it.
	                if (docFont.isSimple() && winTab.getRangeCount() > 0) {		
	                	// For a simple font this narrowed set is final, and the ToUnicode step is
	                	// not reached.
	                	cachedCharSet = filterByWidths(winTab, fontDict);
	        			return cachedCharSet;
	                }
	                else
	                	cachedCharSet = winTab;
            	}
            	
            	// If have ToUnicode map, then use it
            	if (tuni != null) {
            		// The targets of the ToUnicode CMap become the set; a null set leaves whatever
            		// was cached before, which may be the Windows table.
            		UnicodeCMap uniMap = new UnicodeCMap(tuni);
            		cachedCharSet = uniMap.getCharacterSet();
            		if (cachedCharSet != null)
            			return cachedCharSet;
            	}
                
            	// If got here, could not find needed Unicode info
            	if (DebugLog.isTraceEnabled())
            		System.out.printf("WARNING - Couldn't find Unicode info for font:  %s\n", fontDict.getString("BaseFont"));
            	
        		// Unless a Windows table was kept above, an empty set is cached and later calls
        		// do not repeat the search.
        		if (cachedCharSet == null)
        			cachedCharSet = new CharacterSet((int[])null);
        		
        	} catch (Exception ex) {
        		// Any exception, including a cast of an entry of another type, is printed with its
        		// stack trace; a set cached before it is kept, else the empty set is cached.
        		System.out.printf("\t%s:  msg = %s\n", ex.getClass().getSimpleName(), ex.getMessage());
        		ex.printStackTrace();
        		if (cachedCharSet == null)
        			cachedCharSet = new CharacterSet((int[])null);
        	}
        }
                
        // With only one source set, only one of these blocks runs, and it overwrites the cache.
        if (stdFont != null) {
        	Set<Integer> unicodes = new HashSet<Integer>();
        	// The display name picks the table: Symbol and ZapfDingbats use their built-in
        	// encodings, and every other Std14 font uses the union of the extended and standard
        	// encoding tables.
        	if (stdFont.getPdfBaseFont().contains("Symbol")) {
        		// All 256 entries of the table go into the set, where repeated values collapse
        		// into one.
        		char[] symbTab = FontEncoding.forName("Symbol").getTable();
        		for (int i=0; i<=0xFF; i++) 
        			unicodes.add(new Integer(symbTab[i]));
        	}
        	else if (stdFont.getPdfBaseFont().contains("Zapf")) {
        		char[] zaTab = FontEncoding.forName("ZapfDingbats").getTable();
        		for (int i=0; i<=0xFF; i++) 
        			unicodes.add(new Integer(zaTab[i]));
        	}
        	else {
        		// The PDFDocEncoding table and the StandardEncoding table are merged into one set,
        		// and values found in both are counted once.
        		char[] withOptAtmp = PdfDocEncoding.getInstance().getTable();
        		for (int i=0; i<=0xFF; i++) 
        			unicodes.add(new Integer(withOptAtmp[i]));
        		
        		char[] stdTab = StandardEncoding.getInstance().getTable();
        		for (int i=0; i<=0xFF; i++) 
        			unicodes.add(new Integer(stdTab[i]));
        	}
        	
        	int[] uniArr = new int[unicodes.size()];
        	int i = 0;
        	for (Integer code : unicodes)
        		uniArr[i++] = code.intValue();
        	
        	cachedCharSet = new CharacterSet(uniArr); 
        }
                
        if (localFile != null) {
        	// A local file's character map is used as it stands, without filtering by widths.
        	cachedCharSet = localFile.getCharMap();
        }
        
        if (resName != null) {
        	// A resource font reports only the replacement character, so isSymbolic() treats it as
        	// symbolic.
        	int[] uniArr = {FILLER};
        	cachedCharSet = new CharacterSet(uniArr); 
        }

        // Null when no source is set, or when a local file gives no map.
        return cachedCharSet;
	}
    
	
	/**
	 * Compared with the type of a character set in isSymbolic.
	 */
	private static final int MS_UNICODE = 1;
	/**
	 * The Unicode replacement character U+FFFD, which marks a set as symbolic in isSymbolic.
	 */
	private static final char FILLER = '\ufffd';
	

	
    /**
     * A document font gives its PdfCustomFont, or null when the font cannot be read; every other
     * source, including a FontRef with no source, is wrapped in a SizedFont.
     */
    public Font getFont(float pt) {
        if (docFont != null) {
            try {
                return docFont.deriveFont(pt);
            }
            catch (PDFException ex) {
                return null;
            }
        }
        else
            return new SizedFont(this, pt);
    }

    
    
	

    /**
     * docFontTrans applies only to a document font, and f is made from this ref when null; a
     * resource font gets ResourceFontMetrics, and a FontRef with no source gets null.
     */
    public FontMetrics getMetrics(float ptSize, AffineTransform docFontTrans, Font f) {
        if (docFont != null) {
        	// A document font that is one of the standard 14 uses built-in Std14 metrics in place
        	// of metrics from the embedded program.
        	if (docFont.isStandard14())
        		return PdfFontFactory.deriveStd14Font(getDisplayName(), ptSize);
        	
        	if (f == null)
        		f = getFont(ptSize);
            return new EmbeddedFontMetrics(docFont, ptSize, docFontTrans, f);
        }
        else if (stdFont != null)
            return PdfFontFactory.deriveStd14Font(getDisplayName(), ptSize);
        else if (localFile != null) {
            Font locFont = getFont(ptSize);
            // The render context has no transform and turns on both antialiasing and fractional
            // metrics, so widths are not rounded to whole pixels.
            return new AwtFontMetrics(locFont, new FontRenderContext(null, true, true));
        }
        else if (resName != null)
            return new ResourceFontMetrics(this, ptSize);
        else
            return null;
    }
    
    
    
    
    
    /**
     * Picks the factory call from the kind of srcFont and, within each kind, chooses by the embed
     * mode between referencing the font by name and embedding it; unicodes set the encoding and
     * are passed on when a local file is embedded.
     */
    public static FontRef load(DocumentContext doc, EmbedOptions options, Set<Character> unicodes, FontRef srcFont) throws PDFException, FileNotFoundException, IOException {
    	
    	EmbeddedFont dfont = null;
    	// A document font is already loaded, so it is only wrapped again. The other kinds are
    	// either referenced or embedded according to the embed mode.
    	if (srcFont.docFont != null)
    		return new FontRef(srcFont.docFont);
    	
    	PdfFontFactory ffactory = doc.getFontManager();
    	// The encoding is chosen from the Unicode characters that will be used. It matters only
    	// for the non-embedded standard and system fonts.
    	String charSet = PdfFontFactory.chooseEncoding(unicodes);

    	// Std14 Font
		if (srcFont.stdFont != null) {
			// The index comes from the base font name, the same one hashCode uses for standard
			// fonts.
			int fi = PdfFontFactory.standardFontIndex(srcFont.stdFont.getPdfBaseFont());

			// Any mode but NO_EMBED embeds, so MODE_DEFAULT and MODE_ARCHIVE both reach
			// embedStd14Font; the chosen encoding is used only when the font is not embedded.
			if (options.getMode() == EmbedOptions.NO_EMBED)
				dfont = ffactory.getStandardFont(fi, charSet);
			else
				dfont = ffactory.embedStd14Font(fi, options, null);
		}

		// Local Font from filesystem
		else if (srcFont.localFile != null) {

			// A system font is referenced by its full name but embedded from its file path and
			// face index.
			if (options.getMode() == EmbedOptions.NO_EMBED)
				dfont = ffactory.createSystemFont(srcFont.localFile.getFullName(), charSet);
			else
				dfont = ffactory.embedFontFromPath(srcFont.localFile.getFilePath(), srcFont.localFile.getFaceIndex(), options, unicodes);
		}
		
		// Font Resource (from jar file)
		else if (srcFont.resName != null) 
			dfont = ffactory.embedFontResource(srcFont.resName, srcFont.resIndex, options, null);
		

		// If no source field is set, dfont stays null and a source with no kind is returned.
		return new FontRef(dfont);	
    	
    }

    
    
    
    
    
    
}
