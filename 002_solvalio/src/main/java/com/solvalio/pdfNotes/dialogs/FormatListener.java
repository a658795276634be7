package com.solvalio.pdfNotes.dialogs;

import java.util.List;

import javax.swing.text.AttributeSet;

import com.solvalio.pdf.annotations.appearance.RichFontDocument;

/**
 * Callback that receives the text runs, the attributes they had before, and their rich font
 * document.
 */
public interface FormatListener {

	/**
	 * This method is called when the user applies the text
	 * formatting.
	 * 
	 * @param totalRuns
	 *          Text runs
	 * @param originalAttribs
	 *          original attributes
	 * @param richFontDoc
	 *          rich font document
	 */
	void applyAttributes(List<Object> totalRuns, AttributeSet originalAttribs, RichFontDocument richFontDoc);
}
