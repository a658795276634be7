/*
 * Wraps an image stream decoded by an ImageDecoder so that it acts as a DeviceRGB PdfImage with
 * 8-bit samples, whatever the stream declares. The BufferedImage is created once, on first use and
 * under the object's lock. It then serves painting, the decoded size and the row reader. The
 * declared size comes from the decoder without decoding. create sends image masks to
 * ImageMaskObject instead.
 */
package com.solvalio.pdfViewer.decode;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.jpeg.ImageMaskObject;
import com.solvalio.pdf.jpeg.ImageSource;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.image.ImageDecoder;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * An image stream as the renderer decodes it (pdfViewer.image.ImageDecoder, whatever its filter
 * and colour space): its pixels are the decoder's image, read as 8-bit RGB. The image is decoded
 * the first time it is asked for.
 */
public class RenderedStreamImage extends PdfImage {
	private ImageDecoder decoder;
	private BufferedImage image;

	public RenderedStreamImage(PDFStream dict, ImageDecoder decoder) throws PDFException {
		super(dict);
		this.decoder = decoder;
		// the samples are read from the decoded RGB image, 8 bits each
		bitsPerComponent = 8;
	}

	/**
	 * The decoded image of a stream: an image mask (/ImageMask true) stays a mask, any other image
	 * reads the renderer's decoder.
	 */
	public static PdfImage create(PDFStream dict, ImageDecoder decoder) throws PDFException {
		// A missing ImageMask entry, or one that is false, gives a rendered image.
		if (dict.get("ImageMask") != null && PdfUtil.getBoolean(dict.get("ImageMask")))
			return new ImageMaskObject(dict);
		return new RenderedStreamImage(dict, decoder);
	}

	@Override
	public synchronized BufferedImage getImage() {
		if (image == null)
			image = decoder.createImage();
		return image;
	}

	@Override
	public void paint(GraphicsWrapper gx) {
		gx.drawImage(getImage());
	}

	@Override
	public PdfColorSpace getColorSpace() {
		return RgbColorSpace.getInstance();
	}

	@Override
	public int getNumComponents() {
		return 3;
	}

	@Override
	public ImageSource openStream() throws PDFException {
		// Each call gives a fresh reader covering the whole image from its top row.
		return new RgbRows(getImage());
	}

	@Override
	public int getWidth() {
		// The decoder's width, which may differ from the decoded image width that getDecodedWidth
		// returns.
		return decoder.getWidth();
	}

	@Override
	public int getHeight() {
		return decoder.getHeight();
	}

	@Override
	public int getDecodedWidth() {
		return getImage().getWidth();
	}

	@Override
	public int getDecodedHeight() {
		return getImage().getHeight();
	}

	/**
	 * The rows of an image as red, green and blue samples of 8 bits, top row first.
	 */
	private static class RgbRows implements ImageSource {
		private BufferedImage image;
		private Rectangle region;
		/**
		 * Next row to read, counted from region.y; reaching region.height marks the end.
		 */
		private int row;

		RgbRows(BufferedImage image) {
			this.image = image;
			region = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		}

		@Override
		public void readLine(int[] pixels, int offset) throws PDFException {
			// Reading past the last row throws instead of leaving pixels untouched.
			if (row >= region.height)
				throw new PDFException("Read past the last row of the image");
			int y = region.y + row++;
			for (int x = region.x; x < region.x + region.width; x++) {
				// getRGB gives packed ARGB and the alpha is dropped. Each pixel fills three ints,
				// so pixels needs 3·width entries after offset.
				int rgb = image.getRGB(x, y);
				pixels[offset++] = (rgb >> 16) & 0xFF;
				pixels[offset++] = (rgb >> 8) & 0xFF;
				pixels[offset++] = rgb & 0xFF;
			}
		}

		@Override
		public int readLines(int[] pixels, int offset, int maxNumLines) throws PDFException {
			// Limited by the rows left: with a 10-row region and 7 rows read, asking for 5 gives
			// 3, and 0 once finished.
			int count = Math.min(maxNumLines, region.height - row);
			for (int i = 0; i < count; i++) {
				readLine(pixels, offset);
				// Advances one row of three samples per pixel.
				offset += region.width * 3;
			}
			return count;
		}

		@Override
		public void setRegion(Rectangle rect) throws PDFException {
			// The rectangle is clipped to the image bounds, and reading restarts at the top of the
			// new region.
			region = rect.intersection(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
			row = 0;
		}

		@Override
		public int getNumComponents() {
			return 3;
		}

		@Override
		public int getBitsPerComponent() {
			return 8;
		}

		@Override
		public void close() {
			// Marks every row as read, so readLine then throws and readLines returns 0.
			row = region.height;
		}

		@Override
		public int getHeight() {
			return region.height;
		}

		@Override
		public int getWidth() {
			return region.width;
		}
	}
}
