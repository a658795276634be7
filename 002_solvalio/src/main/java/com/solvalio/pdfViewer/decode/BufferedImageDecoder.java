/*
 * Presents an already decoded BufferedImage through the PdfImage interface. Both raw and decoded
 * sizes come straight from the wrapped image, and painting hands it to the graphics wrapper
 * unchanged.
 */
package com.solvalio.pdfViewer.decode;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.jpeg.ImageSource;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;

import java.awt.image.BufferedImage;

public class BufferedImageDecoder extends PdfImage {

	private BufferedImage image;

	public BufferedImageDecoder(BufferedImage image) {
		// Fixed at 8 bits to match the RGB color space and three components reported below. No PDF
		// stream is attached, so dict stays null and getSourceDict returns null.
		super(8);
		this.image = image;
	}

	@Override
	public BufferedImage getImage() {
		return image;
	}

	@Override
	public int getWidth() {
		return image.getWidth();
	}

	@Override
	public int getHeight() {
		return image.getHeight();
	}

	@Override
	public int getDecodedHeight() {
		return image.getHeight();
	}

	@Override
	public int getDecodedWidth() {
		return image.getWidth();
	}

	@Override
	public void paint(GraphicsWrapper gx) {
		gx.drawImage(image);
	}

	public PDFStream getSourceDict() {
		return null;
	}

	@Override
	public PdfColorSpace getColorSpace() {
		return RgbColorSpace.getInstance();
	}

	@Override
	public ImageSource openStream() throws PDFException {
		throw new PDFException("Not implemented yet.");
	}

	@Override
	public int getNumComponents() {
		return 3;
	}

}
