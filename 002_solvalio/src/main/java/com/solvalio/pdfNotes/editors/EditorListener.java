package com.solvalio.pdfNotes.editors;

/**
 * Single callback that receives the ColorButton being opened.
 */
public interface EditorListener {
	public abstract void open(ColorButton colorChooser);
}
