/*
 * Holds the four search options in one object shared across the program.
 */
package com.solvalio.pdfViewer.prefs;

/**
 * The options of the text search, shared by every search of the program so that a search
 * dialog opens with the choices of the last search: match case, whole words only, and whether
 * comments and form field values are searched besides the page text.
 */
public class SearchPreferences {
	/**
	 * Created when the class loads. The private constructor keeps it the only instance, so every
	 * caller reads and writes the same options.
	 */
	private static final SearchPreferences instance = new SearchPreferences();

	/**
	 * All options start off until a caller sets them, and nothing here stores them beyond the
	 * running program.
	 */
	private boolean matchCase = false;
	private boolean wholeWords = false;
	private boolean searchAnnotations = false;
	private boolean searchFields = false;

	private SearchPreferences() {
	}

	public static SearchPreferences getInstance() {
		return instance;
	}

	public boolean isMatchCase() {
		return matchCase;
	}

	public void setMatchCase(boolean matchCase) {
		this.matchCase = matchCase;
	}

	public boolean isWholeWords() {
		return wholeWords;
	}

	public void setWholeWords(boolean wholeWords) {
		this.wholeWords = wholeWords;
	}

	public boolean isSearchAnnotations() {
		return searchAnnotations;
	}

	public void setSearchAnnotations(boolean searchAnnotations) {
		this.searchAnnotations = searchAnnotations;
	}

	public boolean isSearchFields() {
		return searchFields;
	}

	public void setSearchFields(boolean searchFields) {
		this.searchFields = searchFields;
	}
}
