/*
 * Default snapshot handler that copies the taken image to the system clipboard through a
 * Transferable with one flavour.
 */
package com.solvalio.pdf.viewer;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * Puts a snapshot on the system clipboard as an image.
 */
public class DefaultSnapshotHandler implements ISnapshotHandler {

	/**
	 * The page index is not used; only the image is copied.
	 */
	public void handleSnapshot(BufferedImage image, int pageIndex) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		ImageSelection selection = new ImageSelection(image);
		// The selection is both the contents and the owner, so it is told when another program
		// replaces the clipboard.
		clipboard.setContents(selection, selection);
	}

	/**
	 * An image offered to the clipboard.
	 */
	private static class ImageSelection implements Transferable, ClipboardOwner {
		private final Image image;

		ImageSelection(Image image) {
			this.image = image;
		}

		public DataFlavor[] getTransferDataFlavors() {
			// Only the image flavour is offered, and any other flavour is refused with
			// UnsupportedFlavorException.
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return image;
		}

		/**
		 * Nothing is released when ownership is lost.
		 */
		public void lostOwnership(Clipboard clipboard, Transferable contents) {
		}
	}
}
