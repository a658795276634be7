/*
 * Turns a DCT-filtered PDF image stream into a BufferedImage sized for display. The constructor
 * reads the dimensions and the decode array, and widens the output size to that of an optional
 * ImageCallback. renderImage decodes through decodeImage, which picks a path by the color space
 * and by the transform byte of an Adobe marker segment, then scales or copies the result and lets
 * the callback apply itself. The nested JpegDecoder reads the stream into memory once, so the
 * raster, image and marker reads for one decode share the same bytes.
 */
package com.solvalio.pdfViewer.image;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.ImageScaler;
import com.solvalio.pdf.graphics.PixelMatrix;
import com.solvalio.pdf.jpeg.JpegReader;
import com.solvalio.pdf.jpeg.codec.JpegException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.color.CalGrayColorSpace;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.color.DeviceNColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.IccColorSpace;
import com.solvalio.pdfViewer.color.IndexedColorSpace;
import com.solvalio.pdfViewer.color.LabColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.color.YccConverter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Image created from a JPEG stream.
 */
public class JpegImage extends ImageBase {
	/**
	 * width and height are the stream's own dimensions; the output pair only grows past them when
	 * a callback is given.
	 */
	private int width, height;
	private int outputWidth, outputHeight;
	private int bitsPerComponent;
	private double[] decodeArray;
	private ColorConverter colorSpace;
	private PDFStream streamDict;
	private ImageCallback imageTarget;
	private String filterName;

	public JpegImage(PDFStream streamDict, ColorConverter colorSpace,
			ImageCallback imageTarget) throws PDFException {
		// The matching filter name is kept so getDecodedStream decodes with it; any other filter
		// stops construction with a PDFException.
		if (streamDict.hasFilter("DCTDecode"))
			filterName = "DCTDecode";
		else if (streamDict.hasFilter("DCT"))
			filterName = "DCT";
		else
			throw new PDFException("Invalid JPEG filter.");

		width = PdfUtil.toInt(streamDict.getValue("Width"));
		height = PdfUtil.toInt(streamDict.getValue("Height"));
		bitsPerComponent = PdfUtil.toInt(streamDict
				.getValue("BitsPerComponent"));

		outputWidth = width;
		outputHeight = height;

		this.streamDict = streamDict;
		this.imageTarget = imageTarget;
		// Each output side takes the larger value, so a 100x80 image with a 250x60 target gives
		// 250x80.
		if (imageTarget != null) {
			outputWidth = Math.max(width, imageTarget.getWidth());
			outputHeight = Math.max(height, imageTarget.getHeight());
		}
		this.colorSpace = colorSpace;
		decodeArray = toDoubleArray(
				(PdfArray) streamDict.getValue("Decode"));
	}

	private BufferedImage decodeImage() throws PDFException {
		InputStream input = streamDict.getDecodedStream(filterName);
		JpegDecoder decoder = new JpegDecoder(input);

		try {
			// Gray spaces use the decoder's image as it is, while ICC, Lab, Indexed and DeviceN
			// spaces work from the raw raster. Every other space goes to applyAdobeTransform
			// together with the decoded image.
			if (colorSpace instanceof GrayColorSpace
					|| colorSpace instanceof CalGrayColorSpace) {
				return decoder.decodeAsBufferedImage();
			} else if (colorSpace instanceof IccColorSpace) {
				Raster raster = decoder.decodeAsRaster();
				byte[][] markerBytes = decoder.getMarkerData(238);

				// The marker counts as Adobe's only when its first payload starts with "adobe" in
				// any case and is exactly 12 bytes long, so the index 11 used later is its last
				// byte.
				if (markerBytes != null && markerBytes[0] != null
						&& new String(markerBytes[0]).toLowerCase().startsWith("adobe") && markerBytes[0].length == 12)
					return convertWithAdobeMarker(raster, markerBytes);

				return convertToRgb(raster, bitsPerComponent, decodeArray);
			} else if (colorSpace instanceof LabColorSpace
					|| colorSpace instanceof IndexedColorSpace
					|| colorSpace instanceof DeviceNColorSpace) {
				Raster raster = decoder.decodeAsRaster();
				byte[][] markerBytes = decoder.getMarkerData(238);

				if (markerBytes != null && markerBytes[0] != null
						&& new String(markerBytes[0]).toLowerCase().startsWith("adobe") && markerBytes[0].length == 12)
					return convertWithAdobeMarker(raster, markerBytes);

				return DecodedImage.decodeRaster(raster,
						bitsPerComponent, decodeArray, colorSpace);
			} else
				return applyAdobeTransform(decoder.decodeAsBufferedImage(),
						decoder, input);
		} catch (IOException ex) {
			throw new PDFException("Error reading JPEG Image.");
		}
	}

	/**
	 * Use Adobe marker information to calculate the correct color space for
	 * this image.
	 */
	private BufferedImage convertWithAdobeMarker(Raster raster, byte[][] markerBytes) throws PDFException {
		// Byte 11 picks the conversion. 0 keeps the samples and picks a space by band count, 1
		// runs the YCC formula here, and 2 runs YccConverter and reads the result as ICC; any
		// other value falls back to the image's own color space.
		if (markerBytes[0][11] == 0) {
			// no color transform, choose by the number of bands
			if (raster.getNumBands() == colorSpace.getNumComponents())
				return DecodedImage.decodeRaster(raster,
						bitsPerComponent, decodeArray, colorSpace);
			else if (raster.getNumBands() == 1)
				return DecodedImage.decodeRaster(raster,
						bitsPerComponent, decodeArray, GrayColorSpace
								.getInstance());
			else if (raster.getNumBands() == 3)
				return DecodedImage.decodeRaster(raster,
						bitsPerComponent, decodeArray, RgbColorSpace
								.getInstance());
			else if (raster.getNumBands() == 4)
				return convertToRgb(raster, bitsPerComponent, decodeArray);
			else
				throw new PDFException("Unable to decode JPEG image.");
		} else if (markerBytes[0][11] == 1)
			return convertYccToRgb(raster);
		else if (markerBytes[0][11] == 2)
			return DecodedImage.decodeRaster(
					YccConverter.convert(raster),
					bitsPerComponent, decodeArray, IccColorSpace.getInstance());
		else
			return DecodedImage.decodeRaster(raster,
					bitsPerComponent, decodeArray, colorSpace);
	}

	private BufferedImage convertYccToRgb(Raster raster) throws PDFException {
		// Four-band data goes through YccConverter and then convertToRgb; for other band counts
		// the loop below reads only the first three samples of each pixel.
		if (raster.getNumBands() == 4)
			return convertToRgb(
					YccConverter.convert(raster),
					bitsPerComponent, decodeArray);

		int[] originalPixel = new int[3];
		int[] transformedPixel = new int[3];
		// The output holds three interleaved bytes per pixel, with a row stride of 3 * width and
		// band offsets 0, 1 and 2.
		byte[] buffer = new byte[raster.getWidth() * raster.getHeight() * 3];
		DataBufferByte db = new DataBufferByte(buffer, buffer.length);

		WritableRaster rgb = Raster.createInterleavedRaster(
				db,
				raster.getWidth(),
				raster.getHeight(),
				3 * raster.getWidth(),
				3,
				new int[] { 0, 1, 2 },
				null);

		for (int y = 0; y < raster.getHeight(); y++)
			for (int x = 0; x < raster.getWidth(); x++) {
				raster.getPixel(x, y, originalPixel);

				// Sample 0 is luma, and samples 1 and 2 are chroma centred on 128. Each result is
				// clamped to 0..255 and then truncated, so (100, 128, 200) gives red 198, green 49
				// and blue 100.
				transformedPixel[0] = (int) Math.max(
						0,
						Math.min(255, originalPixel[0] + 1.371
								* (originalPixel[2] - 128)));

				transformedPixel[1] = (int) Math.max(
						0,
						Math.min(255,
								originalPixel[0] - .698
										* (originalPixel[2] - 128) - .336
										* (originalPixel[1] - 128)));

				transformedPixel[2] = (int) Math.max(
						0,
						Math.min(255, originalPixel[0] + 1.732
								* (originalPixel[1] - 128)));

				rgb.setPixel(x, y, transformedPixel);
			}

		ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);

		int[] nBits = { 8, 8, 8 };

		ColorModel cm = new ComponentColorModel(cs, nBits, false,// hasAlpha
				false,// isAlphaPremultiplied
				Transparency.OPAQUE,
				DataBuffer.TYPE_BYTE);

		BufferedImage bimg = new BufferedImage(cm, rgb, false,
				null/* properties */);

		return bimg;
	}

	private BufferedImage applyAdobeTransform(BufferedImage bufferedImage,
			JpegDecoder decodeParam, InputStream input)
			throws PDFException, IOException {
		
		byte[][] markerBytes = decodeParam.getMarkerData(238);

		if (markerBytes != null && markerBytes[0] != null
				&& new String(markerBytes[0]).toLowerCase().startsWith("adobe") && markerBytes[0].length == 12) {
			// Only transform values 0 and 2 cause a second decode. With no Adobe marker, or with
			// any other value, the image already decoded is returned.
			if (markerBytes[0][11] == 0 || markerBytes[0][11] == 2) {
				// decode the raw raster again and convert it ourselves
				// The decoder keeps the data it read, so it decodes it again.
				JpegDecoder decoder = decodeParam;
				Raster nativeRaster = decoder.decodeAsRaster();

				BufferedImage nativeImage;

				if (markerBytes[0][11] == 0) {
					nativeImage = DecodedImage.decodeRaster(nativeRaster,
							bitsPerComponent, decodeArray, colorSpace);
					return nativeImage;
				} else if (markerBytes[0][11] == 2)
					return convertToRgb(
							YccConverter.convert(nativeRaster),
							bitsPerComponent, decodeArray);
			}
		}

		return bufferedImage;
	}

	@Override
	protected BufferedImage renderImage(int width, int height) throws PDFException {
		BufferedImage bimg = decodeImage();
		// The image is shrunk only when both requested sides are below the native ones. Alpha is
		// added only when a callback will be applied.
		if (width < this.width && height < this.height) {
			bimg = scaleImage(bimg, width, height, (imageTarget != null) ? true
					: false);
		} else if (imageTarget != null) {

			// The image is enlarged to the requested size, capped by the output size. For example,
			// native 100x80 with output 250x160 and a 300x120 request scales to 250x120.
			if (outputWidth > this.width && outputHeight > this.height)
				bimg = scaleImage(bimg, Math.min(outputWidth, width),
						Math.min(outputHeight, height), true);
			else {
				// This image has a soft mask, and the soft mask doesn't have a
				// larger size.
				// Copy the JPEG into an ARGB image
				BufferedImage bimgTmp = new BufferedImage(bimg.getWidth(), bimg.getHeight(),
						BufferedImage.TYPE_INT_ARGB);

				Graphics g = bimgTmp.createGraphics();
				g.drawImage(bimg, 0, 0, null);

				bimg = bimgTmp;
			}
		}

		// The callback gets the final image, after scaling or the ARGB copy.
		if (imageTarget != null)
			imageTarget.applyTo(bimg);

		return bimg;
	}

	private BufferedImage scaleImage(BufferedImage imgToScale, int width, int height, boolean addAlpha) throws PDFException {

		// The pixel-array path is used only when shrinking a TYPE_INT_RGB image, because it reads
		// the DataBufferInt directly and takes the native width and height as its dimensions.
		if (width < this.width && height < this.height
				&& imgToScale.getType() == BufferedImage.TYPE_INT_RGB) {
			int[] origPixels = ((DataBufferInt) (imgToScale.getRaster()
					.getDataBuffer())).getData();

			return ImageScaler.scale(PixelMatrix.create(origPixels,
					this.width, this.height, 8), width, height, addAlpha);
		} else {
			BufferedImage bimg;
			if (addAlpha) {
				bimg = new BufferedImage(width, height,
						BufferedImage.TYPE_INT_ARGB);
			} else {
				ColorModel cm = imgToScale.getColorModel();
				bimg = new BufferedImage(cm, cm.createCompatibleWritableRaster(width, height),
					cm.isAlphaPremultiplied(), null);
			}

			// The factors come from the native size and not from imgToScale's own size: a 400x300
			// image scaled to 200x150 uses 0.5 on both axes.
			double scaleX = (double) width / (double) this.width;
			double scaleY = (double) height / (double) this.height;

			AffineTransform xform = AffineTransform.getScaleInstance(scaleX,
					scaleY);

			AffineTransformOp ato = new AffineTransformOp(xform,
					AffineTransformOp.TYPE_BILINEAR);
			ato.filter(imgToScale, bimg);
			return bimg;
		}
	}

	/**
	 * Asks the base class for an image at the output size, under this object's lock.
	 */
	public synchronized BufferedImage createImage() {
		return getImage(outputWidth, outputHeight);
	}

	public int getHeight() {
		return outputHeight;
	}

	public int getWidth() {
		return outputWidth;
	}

	private BufferedImage convertToRgb(Raster raster, int bitsPerComponent, double[] decodeArray) {
		Raster adjustedRaster = raster;
		// A decode array is applied to a writable copy when the raster is read-only, or else to
		// the raster itself, always treating it as four components.
		if (decodeArray != null) {
			WritableRaster wr;
			if (raster instanceof WritableRaster) {
				wr = (WritableRaster) raster;
			} else {
				wr = raster.createCompatibleWritableRaster();
				wr.setRect(raster);
			}

			applyDecode(wr, decodeArray, 4,
					bitsPerComponent);
			adjustedRaster = wr;
		}

		BufferedImage bimg = new BufferedImage(adjustedRaster.getWidth(), adjustedRaster.getHeight(), BufferedImage.TYPE_INT_RGB);
		int totalPixels = adjustedRaster.getWidth() * adjustedRaster.getHeight();
		ICC_ColorSpace iccSpace = IccColorSpace.getInstance().getIccColorSpace();

		// Images over 4000 pixels, such as 100x50 = 5000, use ColorConvertOp from the ICC space
		// when one is available. Smaller images, or all images when there is none, are converted
		// pixel by pixel.
		if (totalPixels > 4000 && iccSpace != null) {
			ColorConvertOp cco = new ColorConvertOp(iccSpace, bimg.getColorModel().getColorSpace(), null);
			cco.filter(adjustedRaster, bimg.getRaster());
		} else {
			// No ICC color space is available,
			// or image is small enough so the conversion does not have to be fast
			// Use fully non-accelerated conversion
			IccColorSpace cs = IccColorSpace.getInstance();
			int w = adjustedRaster.getWidth();
			int h = adjustedRaster.getHeight();
			float[] pixel = new float[adjustedRaster.getNumBands()];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					adjustedRaster.getPixel(x, y, pixel);

					// The first four samples are scaled from 0..255 to 0..1 before the ICC space
					// builds a Color from them.
					pixel[0] /= 255.0F;
					pixel[1] /= 255.0F;
					pixel[2] /= 255.0F;
					pixel[3] /= 255.0F;
					Color c = cs.toColor(pixel);
					bimg.setRGB(x, y, c.getRGB());
				}
			}
		}

		return bimg;
	}

	/**
	 * Decodes a JPEG stream through javax.imageio and hands on the data of its marker segments.
	 */
	private static final class JpegDecoder {
		/**
		 * data holds the whole stream once it is read. Each method fills it on first use, so the
		 * stream is consumed once and later decodes reread the bytes.
		 */
		private final InputStream input;
		private byte[] data;

		JpegDecoder(InputStream input) {
			this.input = input;
		}

		/**
		 * Each call makes a new ImageIO reader over the cached bytes.
		 */
		private ImageReader reader() throws IOException {
			if (data == null)
				data = input.readAllBytes();
			ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
			reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
			return reader;
		}

		/** Four-component (CMYK) data, which the JDK's reader does not convert, included. */
		BufferedImage decodeAsBufferedImage() throws IOException {
			if (data == null)
				data = input.readAllBytes();
			try {
				return JpegReader.read(new ByteArrayInputStream(data));
			} catch (JpegException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		Raster decodeAsRaster() throws IOException {
			ImageReader reader = reader();
			// try-with-resources closes the image input stream after the first image's raster is
			// read.
			try (ImageInputStream in = (ImageInputStream) reader.getInput()) {
				return reader.readRaster(0, null);
			}
		}

		/** The payloads of the segments with this APPn marker code before the scan, or null. */
		byte[][] getMarkerData(int marker) throws IOException {
			if (data == null)
				data = input.readAllBytes();
			java.util.List<byte[]> found = new java.util.ArrayList<byte[]>();
			// The scan starts after the two-byte start marker and walks the segments while each
			// one begins with 0xFF and is not 0xDA.
			int pos = 2;
			while (pos + 4 <= data.length && (data[pos] & 0xFF) == 0xFF && (data[pos + 1] & 0xFF) != 0xDA) {
				// The big-endian length counts its own two bytes, so a segment at pos 2 with
				// length 16 has payload bytes 6 to 17, and the next segment starts at 20.
				int length = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
				if ((data[pos + 1] & 0xFF) == marker)
					found.add(java.util.Arrays.copyOfRange(data, pos + 4, Math.min(data.length, pos + 2 + length)));
				pos += 2 + length;
			}
			// When no segment matched, null is returned rather than an empty array, which is why
			// callers test for null first.
			return found.isEmpty() ? null : found.toArray(new byte[0][]);
		}
	}
}
