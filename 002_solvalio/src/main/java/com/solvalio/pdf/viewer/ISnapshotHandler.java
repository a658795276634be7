package com.solvalio.pdf.viewer;

import java.awt.image.BufferedImage;

/**
 * Receives the image of an area of a page that the user took with the snapshot tool.
 */
public interface ISnapshotHandler {
	/**
	 * @param image the area as shown on screen
	 * @param pageIndex the 0-based index of the page the area lies on
	 */
	public void handleSnapshot(BufferedImage image, int pageIndex);
}
