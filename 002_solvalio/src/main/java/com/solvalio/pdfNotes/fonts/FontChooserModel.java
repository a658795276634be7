/*
 * Builds the grouped font list of a combo box and selects entries in it for a given font or name.
 * The flags bits decide which groups refresh rebuilds: standard, document, system and resource
 * fonts, each added to the combo only when it has items. Document fonts that share a display name
 * get numbered suffixes through nameCounts, which every refresh clears. Selection and lookup
 * search the standard, then document, then system groups in that order, using the group fields
 * that the last refresh left behind.
 */
package com.solvalio.pdfNotes.fonts;

import com.solvalio.common.DocumentHolder;
import com.solvalio.pdf.FontSettings;
import com.solvalio.pdf.LocalFont;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.gui.GroupedComboBox;
import com.solvalio.pdf.gui.GroupedComboModel;
import com.solvalio.pdf.core.document.FontResources;
import com.solvalio.pdf.core.document.ResourceFont;
import com.solvalio.pdf.core.document.ObjectComparer;
import com.solvalio.pdf.core.document.DocumentImpl;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfNotes.common.NoteStrings;
import com.solvalio.pdfNotes.util.FontNames;
import com.solvalio.pdfViewer.font.StandardFont;
import com.solvalio.pdfViewer.font.ViewerFont;
import com.solvalio.pdfViewer.font.FontFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FontChooserModel {
	/**
	 * Orders items by their toString text, so the standard and document groups sort alphabetically
	 * by the text they show.
	 */
	private static class ToStringComparator implements Comparator<Object> {
		@Override
		public int compare(Object x, Object y) {
			return x.toString().compareTo(y.toString());
		}
	}
	
	/**
	 * Groups built by refresh; each stays null until a refresh runs with its flag set, and the
	 * find methods skip a null group.
	 */
	private GroupedComboModel.Group standardFonts, documentFonts, systemFonts, resourceFonts;
	
	private GroupedComboBox fontCombo;
	private int flags;
	private DocumentHolder document;
	private FontResources fontResources;
	/**
	 * Counts how many document fonts have had each display name during the current refresh;
	 * refresh clears it so numbering starts over each time.
	 */
	private Map<String, Integer> nameCounts = new HashMap<String, Integer>();
	/**
	 * Bits to combine in flags; each one enables one group in refresh, for example 0x01 | 0x04
	 * loads only standard and system fonts.
	 */
	public final static int STANDARD_FONTS_FLAG =  0x01;
	public final static int DOCUMENT_FONTS_FLAG =  0x02;
	public final static int SYSTEM_FONTS_FLAG =    0x04;
	public final static int RESOURCE_FONTS_FLAG =  0x08;

	
	public FontChooserModel(int flags, DocumentHolder document, GroupedComboBox fontCombo) throws PDFException {
		this.fontCombo = fontCombo;
		this.flags = flags;
		this.document = document;
		
		// Font resources are looked up only here, with the document given at construction;
		// setFlags does not fetch them again.
		if (((DOCUMENT_FONTS_FLAG & flags) > 0) && (document != null))
			fontResources = ((DocumentImpl) document.getDocumentImpl()).getFontResources();
		
		refresh();
	}
	
	/**
	 * Replaces the flags and document, then rebuilds the combo at once.
	 */
	public void setFlags(int flags, DocumentHolder document) throws PDFException {
		this.flags = flags;
		this.document = document;

		refresh();
	}
	
	/**
	 * Clears the combo and the name counts first, then loads and adds the flagged groups in the
	 * order standard, document, system, resource.
	 */
	public void refresh() throws PDFException {
		nameCounts.clear();
		fontCombo.clearGroups();
		
		if ((flags & STANDARD_FONTS_FLAG) > 0) {
			standardFonts = loadStandardFonts();
			if (!standardFonts.getItems().isEmpty())
				fontCombo.addGroup(standardFonts);
		}

		if ((flags & DOCUMENT_FONTS_FLAG) > 0) {
			documentFonts = loadDocumentFonts(document, fontResources);
			if (!documentFonts.getItems().isEmpty())
				fontCombo.addGroup(documentFonts);
		}

		if ((flags & SYSTEM_FONTS_FLAG) > 0) {
			systemFonts = loadSystemFonts();
			// loadSystemFonts returns null when no local fonts are found or listing them fails, so
			// null is checked before adding.
			if (systemFonts != null && !systemFonts.getItems().isEmpty()) {
				fontCombo.addGroup(systemFonts);
			}
		}
		
		if ((flags & RESOURCE_FONTS_FLAG) > 0) {
			resourceFonts = loadResourceFonts(document, fontResources);
			if (resourceFonts != null && !resourceFonts.getItems().isEmpty()) {
				fontCombo.addGroup(resourceFonts);
			}
		}
	}

	private GroupedComboModel.Group loadResourceFonts(DocumentHolder doc, FontResources resources) {
		return null;
	}

	/**
	 * Wraps each local font's full name in a SystemFontItem and sorts with the items' natural
	 * ordering; a PDFException is printed and yields null like an empty list.
	 */
	private GroupedComboModel.Group loadSystemFonts() {
		try {
			List localFonts = FontSettings.getLocalFonts();
			if (localFonts != null && !localFonts.isEmpty()) {
				List systemFontItems = new Vector(localFonts.size());
				for (Iterator it = localFonts.iterator(); it.hasNext(); ) {
					LocalFont localFont = (LocalFont) it.next();
					systemFontItems.add(new SystemFontItem(localFont.getFullName()));
				}
				
				Collections.sort(systemFontItems);
				return new GroupedComboModel.Group(NoteStrings.bundle.getString("SystemFonts"), systemFontItems); //$NON-NLS-1$

			}
				
		} catch (PDFException e) {
		    e.printStackTrace();
		}

		return null;
	}

	private GroupedComboModel.Group loadStandardFonts() {
		List fontList = new ArrayList();

		// Each key of the base font map maps to a standard font name, which FontFactory turns into
		// the font wrapped in a StandardFontItem.
		Map baseFonts = StandardFont.getPdfBaseFonts();
		for (Iterator it = baseFonts.keySet().iterator(); it.hasNext();) {
			String pdfName = (String) it.next();
			StandardFont font = FontFactory.getStandardFont((String) baseFonts.get(pdfName));
			fontList.add(new StandardFontItem(font));
		}

		Collections.sort(fontList, new ToStringComparator());

		return new GroupedComboModel.Group(NoteStrings.bundle.getString("StandardFonts"), fontList); //$NON-NLS-1$		
	}



	/**
	 * Returns the name unchanged the first time and adds a count afterwards: the first "Arial"
	 * gives "Arial" and stores 1, the second gives "Arial 2", the third "Arial 3".
	 */
	private String uniqueName(String fontName) {
		Integer cnt = nameCounts.get(fontName);
		String name = fontName;
		if (cnt != null) {
			cnt++;
			nameCounts.put(fontName, cnt);
			name = fontName + " " + cnt; //$NON-NLS-1$
		} else 
			nameCounts.put(fontName, 1);
		return name;
	}

	private GroupedComboModel.Group loadDocumentFonts(DocumentHolder doc, FontResources resources) throws PDFException {
		List fontList = new ArrayList();

		// Lists only fonts that have a dictionary and are not non-embedded Type1; fonts that
		// report themselves as resource fonts are kept only when the resource flag is also set.
		for (ResourceFont resourceFont : ((DocumentImpl) doc.getDocumentImpl()).getFontRegistry().getFonts()) {			
			PdfDictionary fontDict = resourceFont.getFontDictionary();
			if (fontDict != null && !isNonEmbeddedType1(fontDict)) {
				ViewerFont font = resourceFont.getFont();

				if (((flags & RESOURCE_FONTS_FLAG) != 0) || !font.isResourceFont()) {
					String name = uniqueName(FontNames.getDisplayName(font));
					
					fontList.add(new DocumentFontItem(name, fontDict, font));
				}
			}
		}


		Collections.sort(fontList, new ToStringComparator());
		return new GroupedComboModel.Group(NoteStrings.bundle.getString("DocumentFonts"), fontList); //$NON-NLS-1$

	}
	
	/**
	 * Tries a standard item by standard font name, then a document item with the same font
	 * dictionary, then a system item by font name; the first match is selected and returned,
	 * otherwise index -1 clears the selection and null is returned.
	 */
	public FontItem selectFont(ViewerFont font) {
		StandardFontItem sfi = findStandardFontFor(font);
		if (sfi != null) {
			fontCombo.setSelectedItem(sfi);
			return sfi;
		} else {
			DocumentFontItem dfi = findDocumentFontFor(font);
			if (dfi != null) {
				fontCombo.setSelectedItem(dfi);
				return dfi;
			} else {
				SystemFontItem lfi = findSystemFontFor(font);
				if (lfi != null) {
					fontCombo.setSelectedItem(lfi);
					return lfi;
				} else {
					fontCombo.setSelectedIndex(-1);
					return null;
				}
			}
		}
	}
	

	/**
	 * Same search order as selectFont but by name, case-insensitively; document items match on
	 * their display name, which may carry a suffix such as " 2" from uniqueName.
	 */
	public void selectFontByName(String fontName) {
		StandardFontItem sfi = findStandardFont(fontName);
		if (sfi != null) {
			fontCombo.setSelectedItem(sfi);
		} else {
			DocumentFontItem dfi = findDocumentFont(fontName);
			if (dfi != null) {
				fontCombo.setSelectedItem(dfi);
			} else {
				SystemFontItem lfi = findSystemFont(fontName);
				if (lfi != null) {
					fontCombo.setSelectedItem(lfi);
				} else {
					fontCombo.setSelectedIndex(-1);
				}
			}
		}	
	}


	/**
	 * True only when there is no font descriptor entry and the subtype equals Type1 ignoring case;
	 * a PDFException while reading counts as not matching, so the font stays in the list.
	 */
	private boolean isNonEmbeddedType1(PdfDictionary fontDict) {
		// a Type1 font without a font descriptor is treated as not embedded
		
		try {
			return fontDict.get("fontdescriptor") == null && //$NON-NLS-1$
					("type1".compareToIgnoreCase(fontDict.get("subtype").asString()) == 0); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (PDFException e) {
			return false;
		}
	}

	public void selectIndex(int index) {
		fontCombo.setSelectedIndex(index);		
	}

	/**
	 * Only fonts that report themselves as standard can match, and they match by their standard
	 * font name.
	 */
	private StandardFontItem findStandardFontFor(ViewerFont font) {
		
		if (font.isStandardFont()) {
			return findStandardFont(font.getStandardFontName());
		}
		
		return null;
	}

	private StandardFontItem findStandardFont(String fontName) {
		if (standardFonts != null) {
			for (Iterator it = standardFonts.getItems().iterator(); it.hasNext(); ) {
				Object item = it.next();
				if (item instanceof StandardFontItem) {
					StandardFontItem sfi = (StandardFontItem) item;
					if (fontName.equalsIgnoreCase(sfi.getFontName())) {
						return sfi;
					}
				}
			}
		}
		
		return null;
	}
	
	private DocumentFontItem findDocumentFont(String fontName) {
		if (documentFonts != null) {
			for (Iterator it = documentFonts.getItems().iterator(); it.hasNext(); ) {
				Object item = it.next();
				if (item instanceof DocumentFontItem) {
					DocumentFontItem dfi = (DocumentFontItem) item;
					if (fontName.equalsIgnoreCase(dfi.getName())) {
						return dfi;
					}
				}
			}
		}
		
		return null;
	}

	private SystemFontItem findSystemFont(String fontName) {
		if (systemFonts != null) {
			for (Iterator it = systemFonts.getItems().iterator(); it.hasNext(); ) {
				Object item = it.next();
				if (item instanceof SystemFontItem) {
					SystemFontItem sfi = (SystemFontItem) item;
					if (fontName.equalsIgnoreCase(sfi.getFontName())) {
						return sfi;
					}
				}
			}
		}
		
		return null;
	}

	private SystemFontItem findSystemFontFor(ViewerFont font) {
		if (systemFonts != null) {
			for (Iterator it = systemFonts.getItems().iterator(); it.hasNext(); ) {
				Object item = it.next();
				if (item instanceof SystemFontItem) {
					SystemFontItem sfi = (SystemFontItem) item;
					if (font.getFontName().equalsIgnoreCase(sfi.getFontName())) {
						return sfi;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Unlike selectFont, searches only the standard and document groups and leaves the combo
	 * selection unchanged.
	 */
	public FontItem findFont(ViewerFont font) {
		StandardFontItem sfi = findStandardFontFor(font);
		if (sfi != null) {
			return sfi;
		} else {
			DocumentFontItem dfi = findDocumentFontFor(font);
			if (dfi != null) {
				return dfi;
			}
		}
		
		return null;
	}
	
	/**
	 * Matches on identity of the font dictionary rather than on names, so a font without a
	 * reference can never match; an item whose comparison throws a PDFException is skipped and the
	 * search goes on.
	 */
	private DocumentFontItem findDocumentFontFor(ViewerFont font) {
		if (font.getFontReference() == null) {
			return null;
		}

		if (documentFonts != null) {
			for (Iterator it = documentFonts.getItems().iterator(); it.hasNext(); ) {
				Object item = it.next();
				if (item instanceof DocumentFontItem) {
					DocumentFontItem dfi = (DocumentFontItem) item;
					try {
						if (ObjectComparer.isSame(dfi.getFontDictionary(), (PdfDictionary) font.getFontReference().getObject())) {
							return dfi;
						}
					} catch (PDFException e) {
					}
				}
			}
		}
		
		return null;
	}
}
