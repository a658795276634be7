/*
 * Declares no members; everything callers read under this name is inherited from Messages.
 */
package com.solvalio.pdfNotes.resources.strings;

import com.solvalio.pdf.dialogs.Messages;

/**
 * The name the editor's tools and undo steps read the user-visible strings under: the one bundle of {@link Messages}.
 */
public class NotesStringResources extends Messages {
	protected NotesStringResources() {
	}
}
