/*
 * The open flag decides whether the pop-up window starts out shown.
 */
package com.solvalio.pdf.annotations;

/**
 * A pop-up annotation (subtype /Popup) showing the text of its parent annotation.
 */
public interface Popup extends Annotation {

	public boolean isOpen();

	public void setOpen(boolean o);
}
