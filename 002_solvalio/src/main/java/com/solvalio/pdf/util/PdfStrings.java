/*
 * Message holder for the editor's context menus that only inherits the shared bundle of Messages.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.dialogs.Messages;

/**
 * The name the editor's context menus read the user-visible strings under: the one bundle of {@link Messages}.
 */
public class PdfStrings extends Messages {
	protected PdfStrings() {
	}
}
