/*
 * Lays out facing pages continuously with index 0 alone, since startsRow opens a row at index 0
 * and at every odd index after it.
 */
package com.solvalio.pdfViewer.layout;

/**
 * Continuous rows of facing pages with the first page, the cover, alone in the first row: then 1
 * and 2, 3 and 4, and so on.
 */
public class CoverContinuousLayout extends ContinuousLayoutManager {

	public CoverContinuousLayout(int horizontalGap, int verticalGap) {
		super(horizontalGap, verticalGap);
	}

	@Override
	protected boolean startsRow(int index) {
		return index == 0 || index % 2 == 1;
	}
}
