/*
 * Declares two no-argument callbacks and one lock object shared by every implementer.
 */
package com.solvalio.pdf.print;

public interface PageListener {
	public static final Object LOCK = new Object();

	public abstract void invalidate();

	public abstract void refresh();

}
