/*
 * Three names, no members: Resources and its nested Messages and Strings each subclass the same
 * base directly, so whichever one a caller uses, it reads what that base provides.
 */
package com.solvalio.pdfNotes.resources;

/**
 * The name the editor's dialogs read the user-visible strings under (<code>Resources.bundle</code>,
 * <code>Resources.Messages</code>, <code>Resources.Strings</code>, <code>Resources.LocalizedStrings</code>): the
 * one bundle of {@link com.solvalio.pdf.dialogs.Messages}.
 */
public class Resources extends com.solvalio.pdf.dialogs.Messages {
	/**
	 * Protected, so only this package and subclasses can construct one.
	 */
	protected Resources() {
	}

	public static class Messages extends com.solvalio.pdf.dialogs.Messages {
		protected Messages() {
		}
	}

	public static class Strings extends com.solvalio.pdf.dialogs.Messages {
		protected Strings() {
		}
	}
}
