/*
 * Exposes only whether a step back or forward is possible, not the entries themselves.
 */
package com.solvalio.pdfViewer.history;

/**
 * The back and forward list of views of a viewer.
 */
public interface LocationHistory {
	boolean hasPrevious();

	boolean hasNext();
}
