/*
 * Looks up fonts for text across three collections, always searched in the same order: the fonts a
 * given document uses, then the standard 14 fonts, then the system's font files. Each FontSource
 * fills its own document collection once, in its constructor. The standard and system collections
 * are built on first request and kept in a static map that every instance shares. findFont makes
 * an exact-style pass over that order and then a relaxed pass, while the covering queries join the
 * matches of all three collections into one list.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.font.opentype.CmapSupport;
import com.solvalio.pdf.fonts.truetype.FontLocator;
import com.solvalio.pdfViewer.font.StandardFont;
import com.solvalio.pdfViewer.resources.FormFieldContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds fonts for text: over the fonts of a document first, then the standard 14 fonts, then
 * the font files of the system. The standard and the system collections are shared by all
 * documents (getSource).
 */
public class FontSource {
	/**
	 * Keyed by kind and filled only inside getSource under the class lock; entries are never
	 * removed, so each shared collection is prepared once.
	 */
	private static final Map<String, FontCollection> sources = new HashMap<String, FontCollection>();

	private final FontCollection documentFonts;

	/**
	 * @param document
	 *            the document whose fonts are searched first; may be null
	 */
	public FontSource(IPDFDocument document) {
		documentFonts = new DocumentFonts(document);
		// The document list is filled only here, and searches never call prepare again.
		documentFonts.prepare();
	}

	/**
	 * The shared collection of a kind: FontRef.SOURCE_STD14 (the standard 14 fonts) or
	 * FontRef.SOURCE_LOCAL (the font files of the system); null for another kind.
	 */
	public static synchronized FontCollection getSource(String kind) {
		FontCollection source = sources.get(kind);
		// An unknown kind returns before anything is cached, so the map never holds an entry for
		// it.
		if (source == null) {
			if (FontRef.SOURCE_STD14.equals(kind))
				source = new StandardFonts();
			else if (FontRef.SOURCE_LOCAL.equals(kind))
				source = new LocalFiles();
			else
				return null;
			// Preparing before storing, under the lock, means no caller can see an unfilled
			// collection or build a second one.
			source.prepare();
			sources.put(kind, source);
		}
		return source;
	}

	private List<FontCollection> searchOrder() {
		List<FontCollection> order = new ArrayList<FontCollection>();
		order.add(documentFonts);
		order.add(getSource(FontRef.SOURCE_STD14));
		order.add(getSource(FontRef.SOURCE_LOCAL));
		return order;
	}

	/**
	 * The first font of the family in the style that has every char of the set (null for no
	 * check): a font of that exact style in the document, the standard fonts and the system
	 * fonts, in that order; else one of the family in a near style in the same order. Null when
	 * none has the family.
	 */
	public FontRef findFont(Set<Character> chars, String family, boolean bold, boolean italic) {
		for (FontCollection source : searchOrder()) {
			FontRef font = source.findFont(family, bold, italic, chars, true);
			if (font != null)
				return font;
		}
		// Example: bold Arial is asked for, and the document has only regular Arial while the
		// system has bold Arial. The first pass returns the system's bold font, and this pass runs
		// only when no source has the exact style.
		for (FontCollection source : searchOrder()) {
			FontRef font = source.findFont(family, bold, italic, chars, false);
			if (font != null)
				return font;
		}
		return null;
	}

	/**
	 * The fonts that have every char of the set, in search order.
	 */
	public List<FontRef> findFontsCovering(Set<Character> chars) {
		List<FontRef> found = new LinkedList<FontRef>();
		// Duplicates across collections are kept, and the list order follows the search order.
		for (FontCollection source : searchOrder())
			found.addAll(source.getFontsForChars(chars));
		return found;
	}

	/**
	 * The fonts that have the char, in search order.
	 */
	public List<FontRef> findFontsForChar(Character c) {
		List<FontRef> found = new LinkedList<FontRef>();
		for (FontCollection source : searchOrder())
			found.addAll(source.getFontsForChar(c));
		return found;
	}

	/**
	 * The fonts of a document (those its pages use), as its font manager lists them.
	 */
	private static class DocumentFonts extends FontCollection {
		private final IPDFDocument document;

		DocumentFonts(IPDFDocument document) {
			this.document = document;
			name = FontRef.SOURCE_DOC;
		}

		@Override
		public void prepare() {
			fonts.clear();
			if (document == null)
				return;
			FormFieldContext context = document.getResourceManager();
			// A resource manager of another type leaves the collection empty, so document fonts
			// are skipped.
			if (!(context instanceof DocumentContext))
				return;
			for (EmbeddedFont font : ((DocumentContext) context).getFontManager().getFonts())
				fonts.add(new FontRef(font));
		}
	}

	/**
	 * The standard 14 fonts.
	 */
	private static class StandardFonts extends FontCollection {
		StandardFonts() {
			name = FontRef.SOURCE_STD14;
		}

		@Override
		public void prepare() {
			fonts.clear();
			for (String baseName : StandardFont.getPdfBaseFonts().keySet()) {
				// The family is the text before the first hyphen, so "Helvetica-Bold" gives
				// "Helvetica"; a name without a hyphen is its own family and is used for the alias
				// lookup.
				String family = baseName.indexOf('-') < 0 ? baseName : baseName.substring(0, baseName.indexOf('-'));
				fonts.add(new FontRef(new StandardFont(baseName, StandardFont.getFontAliases().get(family), null, null, null)));
			}
		}
	}

	/**
	 * The TrueType and OpenType files of the system's font folders.
	 */
	private static class LocalFiles extends FontCollection {
		LocalFiles() {
			name = FontRef.SOURCE_LOCAL;
		}

		@Override
		public void prepare() {
			fonts.clear();
			for (CmapSupport file : FontLocator.getFonts())
				fonts.add(new FontRef(file));
		}
	}
}
