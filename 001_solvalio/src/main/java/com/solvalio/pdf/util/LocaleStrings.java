/*
 * Only gives the Messages bundle a second name; the protected constructor allows instances in this
 * package and in subclasses only.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.dialogs.Messages;

/**
 * The name the viewer's panels and annotations read the user-visible strings under: the one bundle of {@link Messages}.
 */
public class LocaleStrings extends Messages {
	protected LocaleStrings() {
	}
}
