/*
 * Single-line font document: characters below code 32 are removed before the base limitInput runs,
 * and text defaults to middle vertical alignment.
 */
package com.solvalio.pdf.annotations.appearance;

import javax.swing.text.BadLocationException;

import com.solvalio.pdf.font.FontSource;

public class PlainTextView extends RichFontDocument {
	public PlainTextView( FontSource inFontSource){
		super(inFontSource);
	}
	
	@Override
	String limitInput(int inOffs, String inStr) throws BadLocationException {
		if (inStr == null) {
			return null;
		}
		char[] sArray = inStr.toCharArray();
		StringBuffer sb = new StringBuffer();

		// control characters, line breaks included, are dropped
		for (int i = 0; i < sArray.length; i++) {
			// For example "a\tb\nc" becomes "abc"; null input returns null without reaching the
			// base check.
			if (sArray[i] >= 32) {
				sb.append(sArray[i]);
			}
		}
				
		return super.limitInput(inOffs, sb.toString());
	}
	
	@Override
	public String getDefaultVAlign(){
		return "middle"; //$NON-NLS-1$
	}
}
