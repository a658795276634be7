package com.solvalio.pdfNotes.editors;

/**
 * Single callback that receives the ColorButton whose colour was picked.
 */
public interface EditorListener {
	public abstract void onColorChanged(ColorButton colorChooser);
}
