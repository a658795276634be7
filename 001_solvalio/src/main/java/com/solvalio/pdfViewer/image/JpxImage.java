/*
 * Decodes a JPEG 2000 (JPXDecode) stream through ImageIO and adapts the result to the PDF color
 * space before optional scaling. decodeJpx reads the stream and then either rewraps indexed output
 * with the PDF palette or runs ICC output through DecodedImage.decodeRaster. A missing reader or
 * any failure yields a blank grey image of the declared size. renderImage scales first and calls
 * the callback last, so the callback sees the scaled image.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.color.IccColorSpace;
import com.solvalio.pdfViewer.color.IndexedColorSpace;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import javax.imageio.ImageIO;

public class JpxImage extends ImageBase {
	private int width;
	private int height;
	private int bitsPerComponent;
	private ImageCallback callback;
	private ColorConverter colorMapper;
	private PDFStream dict;

	public JpxImage(PDFStream dict, ColorConverter colorMapper, ImageCallback callback) throws PDFException {
		width = PdfUtil.getInt(dict.get("Width"));
		height = PdfUtil.getInt(dict.get("Height"));

		this.dict = dict;
		this.colorMapper = colorMapper;
		this.callback = callback;

		// Falls back to 8 when the dictionary has no BitsPerComponent. The value is used only by
		// the ICC path.
		bitsPerComponent = PdfUtil.getIntOrDefault(dict.get("BitsPerComponent"), 8);
	}

	private BufferedImage decodeJpx() {
		BufferedImage im = null;
		try {
			im = ImageIO.read(dict.getDecodedStream("JPXDecode"));
			// A null result means ImageIO had no reader for the stream, so a blank grey image of
			// the declared size stands in.
			if (im == null) {
				im = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			} else if (colorMapper instanceof IndexedColorSpace && im.getColorModel() instanceof IndexColorModel) {
				WritableRaster raster = im.getRaster();
				IndexColorModel colorModel = ((IndexedColorSpace) colorMapper).getColorModel();
				// Keeps the decoder's sample indexes but replaces its palette with the PDF color
				// space's own IndexColorModel.
				im = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, colorModel);
				im.setData(raster);
			} else if (colorMapper instanceof IccColorSpace) {
				// No Decode array is passed, so the mapping uses the defaults in decodeRaster.
				im = DecodedImage.decodeRaster(im.getRaster(), bitsPerComponent, null, colorMapper);
			}
		} catch (Throwable t) {
			// Catches every Throwable, including errors from the image reader, and returns a blank
			// grey image.
			im = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		}

		return im;
	}

	protected BufferedImage renderImage(int dW, int dH) throws PDFException {
		BufferedImage im = decodeJpx();

		// Scales only when both requested dimensions are smaller; filter with a null destination
		// allocates the result.
		if (dW < width && dH < height) {
			double scaleTransX = (double) dW / width;
			double scaleTransY = (double) dH / height;
			AffineTransform at = AffineTransform.getScaleInstance(scaleTransX, scaleTransY);

			AffineTransformOp atOp = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
			im = atOp.filter(im, null);
		}

		if (callback != null) {
			// The ARGB copy is made after scaling and replaces the returned image.
			BufferedImage callbackImage = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_ARGB);
			callbackImage.createGraphics().drawImage(im, 0, 0, null);
			callback.process(callbackImage);
			im = callbackImage;
		}

		return im;
	}

	public synchronized BufferedImage createImage() {
		return getImage(width, height);
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
}
