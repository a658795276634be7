/*
 * Exposes the fixed horizontal and vertical gaps a page layout manager keeps around page views.
 */
package com.solvalio.pdfViewer.layout;

/**
 * A page layout manager that keeps fixed gaps around and between the page views; the page modes
 * read them to work out fit zooms and scroll offsets.
 */
public interface SpacedLayout {
	int getHorizontalGap();

	int getVerticalGap();
}
