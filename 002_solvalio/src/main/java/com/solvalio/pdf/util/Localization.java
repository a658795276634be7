/*
 * Message holder for the viewer bean that only inherits the shared bundle of Messages.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.dialogs.Messages;

/**
 * The name the viewer bean's messages read the user-visible strings under: the one bundle of {@link Messages}.
 */
public class Localization extends Messages {
	protected Localization() {
	}
}
