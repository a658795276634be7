/*
 * Declares the icon name and the initially open flag of a text note.
 */
package com.solvalio.pdf.annotations;

/**
 * A text note (subtype /Text): an icon that opens a pop-up with its contents.
 */
public interface Text extends Annotation {

	public String getIconName();

	public boolean isInitialOpen();

	public void setInitialOpen(boolean initialOpen);

	public void setIconName(String iconName);
}
