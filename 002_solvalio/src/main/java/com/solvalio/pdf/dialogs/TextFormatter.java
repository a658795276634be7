/*
 * Builds the graphics state dictionary an appearance stream refers to for its opacity and blend
 * mode, writing every entry once in the constructor.
 */
package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;

/**
 * A graphics state parameter dictionary (ExtGState) of an appearance: the constant opacity of
 * strokes (CA) and of fills (ca), and the blend mode (BM) when one is given.
 */
public class TextFormatter extends PdfDictionary {

	/**
	 * @param strokeAlpha the opacity of strokes, 0 to 1
	 * @param fillAlpha the opacity of fills, 0 to 1
	 * @param blendMode the name of the blend mode ("Multiply"), or null for the default (Normal)
	 */
	public TextFormatter(float strokeAlpha, float fillAlpha, String blendMode) {
		put("Type", new PdfName("ExtGState")); //$NON-NLS-1$ //$NON-NLS-2$
		put("CA", new PdfNumber(strokeAlpha)); //$NON-NLS-1$
		put("ca", new PdfNumber(fillAlpha)); //$NON-NLS-1$
		// With no BM entry a reader uses Normal, so a null mode and "Normal" draw alike.
		if (blendMode != null)
			put("BM", new PdfName(blendMode)); //$NON-NLS-1$
	}
}
