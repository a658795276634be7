/*
 * A subclass of Messages that adds nothing; the notes code reaches the shared strings through it.
 */
package com.solvalio.pdfNotes.common;

import com.solvalio.pdf.dialogs.Messages;

/**
 * The name the editor's menus and panels read the user-visible strings under: the one bundle of {@link Messages}.
 */
public class NoteStrings extends Messages {
	protected NoteStrings() {
	}
}
