/*
 * Lets icons resize with zoom: adjustZoom computes 10240 * zoom / getSize(), rounds down to a
 * multiple of 4, and passes it to withSize.
 */
package com.solvalio.pdfViewer.icons;

public abstract class ScalableIcon extends AbstractIcon {
	protected abstract int getSize();
	
	public void adjustZoom(double zoom)
	{
		double zoomPercent = 10240.0f * zoom / size;
		if (zoomPercent < getSize()) {

			int zoomVal = (int)(10240.0f * zoom / getSize());			
			int adjustedZoom = zoomVal - zoomVal%4;
			withSize(adjustedZoom);
			
		}
		
	}
}
