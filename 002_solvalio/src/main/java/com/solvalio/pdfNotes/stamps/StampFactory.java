/*
 * Builds a rubber stamp annotation for the stamp tool in a fixed order: construct it in the tool's
 * default colour, attach the run info, optionally switch to the override font, size it, then build
 * its appearance.
 */
package com.solvalio.pdfNotes.stamps;

import java.util.Hashtable;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.dialogs.TextTemplate;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfNotes.settings.RubberStampTool;

/**
 * Makes the rubber stamps of the editor's stamp tool.
 */
public class StampFactory {

	/**
	 * A text stamp of the text (a template whose fields the run info fills: author, date,
	 * counter), in the tool's default colour, sized to the filled-in text and with its appearance
	 * built in the document context. With fontOverride the stamp is laid out as an override-font
	 * stamp (no padding), in the standard font since no font file is named.
	 */
	public static RubberStampAnnotation createStamp(String text, Hashtable runInfo, DocumentContext documentContext,
			boolean fontOverride) throws PDFException {
		RubberStampAnnotation stamp = new RubberStampAnnotation(text, RubberStampTool.getDefaultColor(), documentContext);
		stamp.setRunInfo(runInfo);
		if (fontOverride) {
			stamp.applyFontOverride(true, null);
		}
		// The size comes from the template after substitution with runInfo, not from the raw
		// template, so the box fits the text that is shown.
		stamp.resizeToText(TextTemplate.substitute(text, runInfo));
		stamp.createAppearance();
		return stamp;
	}
}
