/*
 * Encodes a BufferedImage as JPEG 2000 through a writer from FormatWriterPool, chosen by format,
 * image type and alpha, and released in a finally. With quality 1 or more, or with a writer that
 * cannot compress, the default parameters are used unchanged. Below 1, compression is set
 * explicitly and the rate is derived from the quality.
 */
package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfViewer.decode.FormatWriterPool;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

/**
 * Writes images as JPEG 2000 code streams in a JP2 file (the data of a JPXDecode stream) with the
 * pooled ImageIO JPEG 2000 writers.
 */
public class JpxWriter {
	private static final String FORMAT = "jpeg2000";

	/**
	 * @param quality 0 (smallest) to 1; 1 writes the image losslessly
	 */
	public static void write(OutputStream out, BufferedImage image, int dpiX, int dpiY, float quality) throws PDFException, IOException {
		ImageWriter writer = FormatWriterPool.acquire(FORMAT, new ImageTypeSpecifier(image), image.getColorModel().hasAlpha());
		try {
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (param.canWriteCompressed() && quality < 1f) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				String[] types = param.getCompressionTypes();
				// ImageWriteParam refuses a compression quality while compression types exist and
				// none is chosen, so the first type offered is picked.
				if (types != null && types.length > 0 && param.getCompressionType() == null)
					param.setCompressionType(types[0]);
				// Example: 24-bit RGB at quality 0.5 gets an encoding rate of 12 bits per pixel.
				// The 0.01 floor gives quality 0 a rate of 0.24 bits rather than zero.
				param.setCompressionQuality(Math.max(0.01f, quality));
				// The JPEG 2000 writer is lossless until told otherwise, and sizes its lossy code
				// stream by a rate in bits per pixel: the quality's share of the image's.
				if (param instanceof J2KImageWriteParam) {
					((J2KImageWriteParam) param).setLossless(false);
					((J2KImageWriteParam) param).setEncodingRate(Math.max(0.01f, quality) * image.getColorModel().getPixelSize());
				}
			}
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			try {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(image, null, null), param);
				ios.flush();
			} finally {
				ios.close();
			}
		} finally {
			FormatWriterPool.release(writer, FORMAT);
		}
	}
}
