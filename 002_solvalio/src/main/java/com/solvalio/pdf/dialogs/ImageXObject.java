/*
 * Builds PDF image XObjects: dictionary entries plus encoded sample data, from AWT images,
 * BufferedImages, an ImageSource with compression settings, or raw JPEG and JPEG 2000 bytes. Most
 * paths write Type, Subtype, Width, Height, ColorSpace and BitsPerComponent, then call setData,
 * passing a filter name for the compressed formats. Resolution lives in two fields outside the
 * dictionary; the inch getters divide by it and copy must carry it over by hand. Images with
 * transparency get a second image XObject, linked indirectly as Mask or SMask.
 */
package com.solvalio.pdf.dialogs;

import com.solvalio.jbig2.encoder.Jbig2Exception;
import com.solvalio.jbig2.encoder.Jbig2Writer;
import com.solvalio.jbig2.image.Jbig2Bitmap;
import com.solvalio.jpeg2000.ByteBufferSource;
import com.solvalio.jpeg2000.Jpeg2000Decoder;
import com.solvalio.jpeg2000.Jpeg2000Exception;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.jpeg.JpegWriter;
import com.solvalio.pdf.jpeg.JpxWriter;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.settings.ImageCompression;
import com.solvalio.pdfViewer.images.JpegHeaderParser;
import com.solvalio.pdfViewer.images.JpegHeaderParser.JpegHeaderInfo;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The resolution fields start at 72 and are not written to the dictionary, so only this object's
 * getters and copy see them.
 */
public class ImageXObject extends PDFStream {
	
	/**
	 * Compression modes, compared with ImageCompression.getCompression() and the comprMode
	 * arguments; a mode with no branch of its own falls to the last branch, which stores data
	 * without a filter name.
	 */
	public static final int MODE_JPEG = 1;
	public static final int MODE_JPEG2000 = 2;
	public static final int MODE_JBIG2 = 3;
	public static final int MODE_FLATE = 4;
	
	/**
	 * Color mode codes returned by chooseColorMode and read only by createJpegImage to pick
	 * ColorSpace and Decode.
	 */
	private final static int COLOR_GRAY = 0;
	private final static int COLOR_RGB = 1;
	private final static int COLOR_CMYK = 2;
	private final static int COLOR_INDEXED = 3;
	private final static int COLOR_ALT = 4;
	
	/**
	 * Pixels per inch: getWidthInches divides the pixel width by this value.
	 */
	private double xResolution = 72;
	private double yResolution = 72;
	
	/**
	 * Default constructor
	 */
	private ImageXObject() {
		
	}

	/**
	 * Constructor used to duplicate object: the entries of toDuplicate and the data.
	 */
	private ImageXObject(PdfDictionary toDuplicate, byte[] data) {
		// Entries come from the dictionary passed in; setData then gives the duplicate its own
		// data.
		super(toDuplicate);
		setData(data);
	}
	
	/**
	 * Constructs a new ImageXObject from the specified image source with the
	 * specified compression mode.
	 * 
	 * @param i image
	 * @param compression compression mode
	 * @throws PDFException
	 * @throws IOException
	 */
	public ImageXObject(ImageSource i, ImageCompression compression) throws PDFException, IOException {
		
		// A null setting is replaced by a fresh ImageCompression, whose defaults pick the branch
		// below.
		if (compression == null)
			compression = new ImageCompression();
		
		put("Type", new PdfName("XObject")); //$NON-NLS-1$
		put("Subtype", new PdfName("Image")); //$NON-NLS-1$
		put("Width", new PdfNumber(i.getWidth())); //$NON-NLS-1$
		put("Height", new PdfNumber(i.getHeight())); //$NON-NLS-1$
		
		// Only this constructor takes resolution from its source; the others set 72, or the JPEG
		// header density.
		xResolution = i.getXResolution();
		yResolution = i.getYResolution();
		
		// JBIG2 carries one bit per pixel, so it is declared 1-bit DeviceGray; every other mode is
		// declared 8-bit DeviceRGB.
		if (compression.getCompression() == MODE_JBIG2){
			put("ColorSpace", new PdfName("DeviceGray")); //$NON-NLS-1$
			put("BitsPerComponent", new PdfNumber(1)); //$NON-NLS-1$
		} else {
			put("ColorSpace", new PdfName("DeviceRGB")); //$NON-NLS-1$
			put("BitsPerComponent", new PdfNumber(8)); //$NON-NLS-1$
		}
		
		if (compression.getCompression() == MODE_JPEG) {
			byte[] editedImage = encodeJpeg(i.getImage(), compression.getQuality());
			setData(editedImage, "DCTDecode"); //$NON-NLS-1$
		} else if (compression.getCompression() == MODE_JBIG2) {
			byte[] editedImage = encodeJbig2Image(i.getImage());
			setData(editedImage, "JBIG2Decode");
		} else {
			// MODE_JPEG2000 and MODE_FLATE both land here: the source's bytes are stored with no
			// filter name.
			byte[] editedImage = i.getData(); 
			setData(editedImage);
		}
		
	}
	
	/**
	 * Constructor that takes image parameters to be written to the pdf.
	 *
	 * @param image
	 *            the java.awt.Image object to embed
	 * @param imCompression
	 *            the compression settings to use with this image; JPEG at quality 0.8 when null
	 * @throws PDFException
	 */
	public ImageXObject(Image image, ImageCompression imCompression) throws PDFException {
		put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Subtype", new PdfName("Image")); //$NON-NLS-1$ //$NON-NLS-2$

		if (imCompression == null)
			encodeImage(image, MODE_JPEG, 0.8f);
		else
			encodeImage(image, imCompression.getCompression(), imCompression.getQuality());
		
		// Width, Height, ColorSpace and BitsPerComponent were written by encodeImage from the
		// converted image; only the resolution is left to set here.
		xResolution = 72;
		yResolution = 72;
	}

	/**
	 * Creates an image from a BufferedImage.
	 * 
	 * @param image the image to wrap
	 * @param xRes horizontal resolution
	 * @param yRes vertical resolution
	 * @param comprMode compression mode to use
	 * @param comprQuality compression quality
	 * @throws PDFException
	 */
	public ImageXObject(BufferedImage image, int xRes, int yRes, int comprMode, float comprQuality) throws PDFException {
		put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Subtype", new PdfName("Image")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Width", new PdfNumber(image.getWidth())); //$NON-NLS-1$
		put("Height", new PdfNumber(image.getHeight())); //$NON-NLS-1$
		
		ColorModel clrMod = image.getColorModel();

		// Opaque palette images in binary or byte-indexed layout keep their palette; 8-bit gray
		// goes straight from its raster; anything else, such as an RGB image or a translucent
		// indexed one that fails the OPAQUE test, goes through the ImageConverter path, which also
		// handles alpha.
		if(clrMod instanceof IndexColorModel && clrMod.getTransparency() == Transparency.OPAQUE 
				&& (image.getType() == BufferedImage.TYPE_BYTE_BINARY || image.getType() == BufferedImage.TYPE_BYTE_INDEXED)){
			encodeIndexedImage(image, comprMode);
		} else if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			encodeBufferedImage(image, comprMode, comprQuality);
		} else {
			encodeImage(image, comprMode, comprQuality);
		}
		
		xResolution = xRes;
		yResolution = yRes;
	}

	/**
	 * Encodes at a fixed 72 by 72 density; an IOException becomes a PDFException that keeps only
	 * the message.
	 */
	private static byte[] encodeJpeg(BufferedImage i, float comprQuality) throws PDFException {
		try {
			ByteArrayOutputStream jos = new ByteArrayOutputStream();
			JpegWriter.write(jos, i, 72, 72, comprQuality);
			return jos.toByteArray();
		} catch (IOException e) {
			throw new PDFException("Error encoding JPEG image: " + e.getMessage());
		}
	}

	/**
	 * Takes an AWT image, unlike encodeJbig2Bitmap below, which takes an already packed bitmap;
	 * both write at 72 dpi with the same flags.
	 */
	private byte[] encodeJbig2Image(Image im) throws PDFException {
		try {
			ByteArrayOutputStream jos = new ByteArrayOutputStream();
			Jbig2Writer.writeImage(jos, im, 72, 72, true, false);
			return jos.toByteArray();
		} catch (IOException e) {
			throw new PDFException("Error encoding JBIG2 image: " + e.getMessage());
		} catch (Jbig2Exception je) {
			throw new PDFException("Error encoding JBIG2 image: " + je.getMessage());
		}

	}

	private byte[] encodeJbig2Bitmap(Jbig2Bitmap bmp) throws PDFException {
		try {
			ByteArrayOutputStream jos = new ByteArrayOutputStream();
			Jbig2Writer.writeBitmap(jos, bmp, 72, 72, true, false);
			return jos.toByteArray();
		} catch (IOException e) {
			throw new PDFException("Error encoding JBIG2 image: " + e.getMessage());
		} catch (Jbig2Exception je) {
			throw new PDFException("Error encoding JBIG2 image: " + je.getMessage());
		}

	}

	/**
	 * Reads the Width entry back from the dictionary rather than from a field.
	 */
	public int getPixelWidth() throws PDFException {
		return PdfUtil.toInt(get("Width"));
	}

	public int getPixelHeight() throws PDFException {
		return PdfUtil.toInt(get("Height"));
	}

	/**
	 * Example: 1700 pixels at 200 per inch gives 8.5 inches; since the division is in double, a
	 * zero resolution yields Infinity, not an exception.
	 */
	public double getWidthInches() throws PDFException {
		return getPixelWidth() / getXResolution();
	}

	public double getHeightInches() throws PDFException {
		return getPixelHeight() / getYResolution();
	}

	/**
	 * @return Returns the xResolution.
	 */
	public double getXResolution() {
		return xResolution;
	}

	/**
	 * @return Returns the yResolution.
	 */
	public double getYResolution() {
		return yResolution;
	}
	
	/**
	 * Changes only the fields; no dictionary entry is touched.
	 */
	public void setResolution(double xResolution, double yResolution) {
		this.xResolution = xResolution;
		this.yResolution = yResolution;
	}

	/**
	 * The decoder is used only for the width and height; the codestream is stored unchanged under
	 * JPXDecode and always declared 8-bit DeviceRGB at 72 dpi.
	 */
	private static ImageXObject createJpeg2000Image(byte[] imgData) throws IOException, PDFException {
		try {
			Jpeg2000Decoder dec = new Jpeg2000Decoder(new ByteBufferSource(ByteBuffer.wrap(imgData)));
			
			ImageXObject ret = new ImageXObject();
			ret.put("Type", new PdfName("XObject"));		//$NON-NLS-1$ //$NON-NLS-2$
			ret.put("Subtype", new PdfName("Image"));		//$NON-NLS-1$ //$NON-NLS-2$
			ret.put("Width", new PdfNumber(dec.getWidth()));		//$NON-NLS-1$
			ret.put("Height", new PdfNumber(dec.getHeight()));		//$NON-NLS-1$
			ret.put("ColorSpace", new PdfName("DeviceRGB"));	//$NON-NLS-1$ //$NON-NLS-2$
			ret.put("BitsPerComponent", new PdfNumber(8));	//$NON-NLS-1$
			
			ret.xResolution = 72;
			ret.yResolution = 72;
			
			ret.setData(imgData, "JPXDecode");		//$NON-NLS-1$
					
			return ret;
		} catch (Jpeg2000Exception ex) {
			// The decoder's exception is kept as the cause.
			throw new PDFException("Error reading JPEG 2000 image.", ex);
		}
	}
	
	/**
	 * The JPEG bytes are embedded unchanged under DCTDecode; every dictionary entry comes from the
	 * parsed header.
	 */
	private static ImageXObject createJpegImage(byte[] imgData, JpegHeaderInfo markers) throws IOException, PDFException {

		ImageXObject ret = new ImageXObject();
		
		ret.put("Type", new PdfName("XObject"));				//$NON-NLS-1$ //$NON-NLS-2$
		ret.put("Subtype", new PdfName("Image"));				//$NON-NLS-1$ //$NON-NLS-2$
		ret.put("Width", new PdfNumber(markers.width));			//$NON-NLS-1$
		ret.put("Height", new PdfNumber(markers.height));			//$NON-NLS-1$


		int colorMode = chooseColorMode(markers);
		if (colorMode == COLOR_RGB) {
			// RGB
			ret.put("ColorSpace", new PdfName("DeviceRGB"));			//$NON-NLS-1$ //$NON-NLS-2$
		} else if (colorMode == COLOR_GRAY) {
			// Grayscale
			ret.put("ColorSpace", new PdfName("DeviceGray"));		//$NON-NLS-1$ //$NON-NLS-2$
		} else if (colorMode == COLOR_CMYK) {
			// CMYK
			ret.put("ColorSpace", new PdfName("DeviceCMYK"));	//$NON-NLS-1$ //$NON-NLS-2$
		} else if (colorMode == COLOR_INDEXED || colorMode == COLOR_ALT) {
			// Inverted CMYK
			ret.put("ColorSpace", new PdfName("DeviceCMYK"));	//$NON-NLS-1$ //$NON-NLS-2$
			// Four [1 0] pairs invert each of C, M, Y and K, so a stored sample of 0 is read as
			// full ink and 255 as none.
			PdfArray decode = new PdfArray();
			decode.add(new PdfNumber(1));
			decode.add(new PdfNumber(0));
			decode.add(new PdfNumber(1));
			decode.add(new PdfNumber(0));
			decode.add(new PdfNumber(1));
			decode.add(new PdfNumber(0));
			decode.add(new PdfNumber(1));
			decode.add(new PdfNumber(0));
			ret.put("Decode", decode);			//$NON-NLS-1$
		}

		ret.put("BitsPerComponent", new PdfNumber(markers.bitsPerComponent));			//$NON-NLS-1$

		// A zero or negative header density falls back to 72; for example, xDensity 0 and yDensity
		// 300 give 72 by 300.
		ret.xResolution = markers.xDensity;
		if ( ret.xResolution <= 0 )
			ret.xResolution = 72;
		ret.yResolution = markers.yDensity;
		if ( ret.yResolution <= 0 )
			ret.yResolution = 72;

		ret.setData(imgData, "DCTDecode");				//$NON-NLS-1$
		
		return ret;
	}
	
	public static ImageXObject readJpeg2000(InputStream imStream) throws IOException, PDFException{
		// The whole stream is read into memory before decoding starts.
		byte[] imgData = StreamUtil.readAll(imStream);
		return createJpeg2000Image(imgData);
	}
	
	public static ImageXObject readJpeg(InputStream imStream) throws IOException, PDFException{
		
		byte[] imgData = StreamUtil.readAll(imStream);
		// The header is parsed from the in-memory copy, so the same bytes are both parsed and
		// embedded.
		JpegHeaderInfo markers = JpegHeaderParser.parse(new ByteArrayInputStream(imgData));
		
		return createJpegImage(imgData, markers);
	}
	
	public static ImageXObject readJpegFile(File file) throws IOException, PDFException {
		FileInputStream fis = new FileInputStream(file);
		// The buffer is sized from the file length cast to int.
		byte[] imgData = new byte[(int) file.length()];
		StreamUtil.readFully(fis, imgData);
		fis.close();
		JpegHeaderInfo markers = JpegHeaderParser.parse(new ByteArrayInputStream(imgData));
		return createJpegImage(imgData, markers);
	}
	
	/**
	 * Always declared 8-bit DeviceRGB; the resolution stays at the field default of 72.
	 */
	public static ImageXObject createJpegFromImage(BufferedImage img, float comprQuality) throws PDFException {
		ImageXObject ret = new ImageXObject();
		ret.put("Type", new PdfName("XObject"));							//$NON-NLS-1$ //$NON-NLS-2$
		ret.put("Subtype", new PdfName("Image"));							//$NON-NLS-1$ //$NON-NLS-2$
		ret.put("Width", new PdfNumber(img.getWidth()));					//$NON-NLS-1$
		ret.put("Height", new PdfNumber(img.getHeight()));				//$NON-NLS-1$
		ret.put("ColorSpace", new PdfName("DeviceRGB"));					//$NON-NLS-1$ //$NON-NLS-2$
		ret.put("BitsPerComponent", new PdfNumber(8));					//$NON-NLS-1$
		
		byte[] jpegData = encodeJpeg(img, comprQuality);

		ret.setData(jpegData, "DCTDecode");				//$NON-NLS-1$
		
		return ret;
	}
	
	/**
	 * With an Adobe marker: transform 1 with 3 components is RGB; transform 1 or 2 with 4
	 * components is COLOR_ALT; 1 component is gray; 4 components with another transform is
	 * COLOR_INDEXED; anything else is RGB. Without it: 1 is gray, 4 is plain CMYK, anything else
	 * is RGB. Example: 4 components, transform 0, gives inverted CMYK with an Adobe marker but
	 * plain CMYK without one.
	 */
	private static int chooseColorMode(JpegHeaderInfo markers){
		int nColors = markers.componentCount;
		
		if (markers.adobe){
			// Adobe
			if (markers.adobeTransform == 1 && nColors == 3) {
				// YCbCr
				return COLOR_RGB;
			} else if (markers.adobeTransform == 1 && nColors == 4) {
				return COLOR_ALT;
			} else if (markers.adobeTransform == 2 && nColors == 4) {
				return COLOR_ALT;
			} else if (nColors == 1) {
				return COLOR_GRAY;
			} else if (nColors == 4) {
				return COLOR_INDEXED;
			} else {
				return COLOR_RGB;
			}
		} else {
			if (nColors == 1) {
				return COLOR_GRAY;
			} else if (nColors == 4) {
				return COLOR_CMYK;
			} else {
				return COLOR_RGB;
			}
		}
	}
	
	/**
	 * The DataBufferByte cast holds for the binary and byte-indexed types that the constructor
	 * routes here.
	 */
	private void encodeIndexedImage(BufferedImage i, int comprMoode) throws PDFException {
		byte[] buf = ((DataBufferByte) (i.getRaster().getDataBuffer())).getData();
		
		IndexColorModel clrMod = (IndexColorModel) i.getColorModel();

		byte[] r = new byte[clrMod.getMapSize()];
		byte[] g = new byte[clrMod.getMapSize()];
		byte[] b = new byte[clrMod.getMapSize()];
		
		clrMod.getReds(r);
		clrMod.getGreens(g);
		clrMod.getBlues(b);
		
		// check if image is bilevel
		if (comprMoode == 3 && clrMod.getMapSize() == 2 && i.getSampleModel().getSampleSize(0) == 1 && isBilevelPalette(r, g, b)){
			
			// Reached only for mode 3 (JBIG2) with a two-entry palette, 1-bit samples and a pure
			// black and white palette.
			put("ColorSpace", new PdfName("DeviceGray")); //$NON-NLS-1$
			put("BitsPerComponent", new PdfNumber(1)); //$NON-NLS-1$
			
			// Inverse is true when palette entry 0 is white, as in [white, black], so a 0 bit
			// means white rather than black.
			boolean inverse =(r[0] == (byte) 0xff);
			
			Jbig2Bitmap bmp = new Jbig2Bitmap(buf, i.getWidth(), i.getHeight(), inverse);
			byte[] outData = encodeJbig2Bitmap(bmp);
			
			setData(outData, "JBIG2Decode"); //$NON-NLS-1$
			
		} else {
			
			// create array of RGB values alternating R,G,B
			byte[] d = new byte[clrMod.getMapSize() * 3];
			
			// Flattens the palette into R,G,B triples; a 4-entry palette gives 12 bytes.
			for (int idx = 0; idx < clrMod.getMapSize(); idx++) {
				d[idx * 3] = r[idx];
				d[idx * 3 + 1] = g[idx];
				d[idx * 3 + 2] = b[idx];
			}
			
			PDFStream str = new PDFStream();
			str.setData(d);
			
			PdfArray clrSpcArr = new PdfArray();
			clrSpcArr.add(new PdfName("Indexed")); //$NON-NLS-1$
			clrSpcArr.add(new PdfName("DeviceRGB")); //$NON-NLS-1$
			// The highest index is map size minus one, so a 256-entry palette gives 255.
			clrSpcArr.add(new PdfNumber(clrMod.getMapSize() - 1));
			// The lookup table goes in as a separate stream, added through addIndirect.
			clrSpcArr.addIndirect(str);
			
			put("ColorSpace", clrSpcArr); //$NON-NLS-1$
			put("BitsPerComponent", new PdfNumber(i.getSampleModel().getSampleSize(0)));

			// The raster's index bytes are stored as is; BitsPerComponent is the sample size, so
			// packed 1-, 2- or 4-bit rows are described as they lie.
			setData(buf);
		}
	}
	
	/**
	 * Used for TYPE_BYTE_GRAY images: ColorSpace is always DeviceGray, while the bit depth depends
	 * on the chosen mode.
	 */
	private void encodeBufferedImage(BufferedImage i, int comprMode, float comprQuality) throws PDFException {
		byte[] buf = ((DataBufferByte) (i.getRaster().getDataBuffer())).getData();
		
		put("ColorSpace", new PdfName("DeviceGray")); //$NON-NLS-1$

		if (comprMode == MODE_JPEG) {
			put("BitsPerComponent", new PdfNumber(8)); //$NON-NLS-1$
			byte[] editedImage = encodeJpeg(i, comprQuality);
			setData(editedImage, "DCTDecode");  //$NON-NLS-1$
		} else if (comprMode == MODE_JPEG2000) {
			try {
				ByteArrayOutputStream jps = new ByteArrayOutputStream();
				// Written at 72 dpi; any exception, not just IOException, becomes a PDFException
				// that keeps only the message.
				JpxWriter.write(jps, i, 72, 72, comprQuality);
				byte[] editedImage = jps.toByteArray();
				setData(editedImage, "JPXDecode"); //$NON-NLS-1$
			} catch (Exception e) {
				throw new PDFException("Error encoding JPEG2000 image: " + e.getMessage());
			}
		} else if (comprMode == MODE_JBIG2) {
			put("BitsPerComponent", new PdfNumber(1)); //$NON-NLS-1$
			byte[] editedImage = encodeJbig2Image(i);
			setData(editedImage, "JBIG2Decode");
		} else {
			// Raw gray bytes from the raster, with the depth taken from the sample size.
			put("BitsPerComponent", new PdfNumber(i.getSampleModel().getSampleSize(0))); //$NON-NLS-1$
			setData(buf);
		}
	}
	
	/**
	 * True only for exactly two entries that are pure black and pure white, in either order; the
	 * 0xff checks cast to byte because Java bytes are signed and 255 is stored as -1.
	 */
	private boolean  isBilevelPalette(byte[] r, byte[] g, byte[] b) {
		if ((r.length == 2)
				&& ((r[0] == (byte) 0x0 && g[0] == (byte) 0x0 && b[0] == (byte) 0x0 && r[1] == (byte) 0xff && g[1] == (byte) 0xff && b[1] == (byte) 0xff)
				|| (r[1] == (byte) 0x0 && g[1] == (byte) 0x0 && b[1] == (byte) 0x0 && r[0] == (byte) 0xff && g[0] == (byte) 0xff && b[0] == (byte) 0xff)))
			return true;

		return false;
	}

	private void encodeImage(Image i, int comprsMode, float comprQuality) throws PDFException {
		// The converter supplies the dimensions, the interleaved RGB bytes and the transparency
		// data used below.
		ImageConverter ic = new ImageConverter();
		ic.convert(i);

		int imWidth = ic.getWidth();
		int imHeight = ic.getHeight();
		
		put("Width", new PdfNumber(imWidth)); //$NON-NLS-1$
		put("Height", new PdfNumber(imHeight)); //$NON-NLS-1$
		if (comprsMode == MODE_JBIG2){
			put("ColorSpace", new PdfName("DeviceGray")); //$NON-NLS-1$
			put("BitsPerComponent", new PdfNumber(1)); //$NON-NLS-1$
		} else {
			put("ColorSpace", new PdfName("DeviceRGB")); //$NON-NLS-1$
			put("BitsPerComponent", new PdfNumber(8)); //$NON-NLS-1$
		}
		
		// check for transparency
		if (ic.hasTransparency()){
			// BITMASK transparency becomes a 1-bit ImageMask under Mask; any other transparency
			// becomes an 8-bit alpha image under SMask.
			ImageXObject mask = new ImageXObject();
			mask.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
			mask.put("Subtype", new PdfName("Image")); //$NON-NLS-1$ //$NON-NLS-2$
			mask.put("Width", new PdfNumber(ic.getWidth())); //$NON-NLS-1$
			mask.put("Height", new PdfNumber(ic.getHeight())); //$NON-NLS-1$
			mask.put("ColorSpace", new PdfName("DeviceGray")); //$NON-NLS-1$ //$NON-NLS-2$
			if (ic.getTransparency() == Transparency.BITMASK){
				mask.put("ImageMask", new PdfBoolean(true)); //$NON-NLS-1$
				mask.put("BitsPerComponent", new PdfNumber(1)); //$NON-NLS-1$
				mask.setData(ic.getMaskData());
				putIndirect("Mask", mask);
			} else {
				mask.put("BitsPerComponent", new PdfNumber(8)); //$NON-NLS-1$
				mask.setData(ic.getAlphaData());
				putIndirect("SMask", mask);
			}
		}
		
		if (comprsMode == MODE_JPEG){
			byte[] imRgbData = ic.getRgbData();
			
			// Wraps the converter's RGB bytes as a pixel-interleaved raster: 3 bytes per pixel,
			// band offsets 0, 1, 2 for R, G, B, and a row stride of 3 times the width, so an image
			// 100 pixels wide has 300-byte rows.
			DataBufferByte dbb = new DataBufferByte(imRgbData, imRgbData.length);
			WritableRaster raster = Raster.createInterleavedRaster(dbb, imWidth, imHeight, 3 * imWidth, 3, new int[] { 0, 1, 2 }, null);
			// An 8-8-8 sRGB model with no alpha, so the encoder sees plain RGB; transparency has
			// already gone into the mask.
			ColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 }, false, false, Transparency.BITMASK, DataBuffer.TYPE_BYTE);
			BufferedImage biImg = new BufferedImage(colorModel, raster, true, null);
			byte[] editedImage = encodeJpeg(biImg, comprQuality);
			setData(editedImage, "DCTDecode");  //$NON-NLS-1$
		} else if (comprsMode == MODE_JPEG2000){
			try {
				byte[] imRgbData = ic.getRgbData();
				DataBufferByte dbb = new DataBufferByte(imRgbData, imRgbData.length);
				WritableRaster raster = Raster.createInterleavedRaster(dbb, imWidth, imHeight, 3 * imWidth, 3, new int[] { 0, 1, 2 }, null);
				ColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 }, false, false, Transparency.BITMASK, DataBuffer.TYPE_BYTE);
				BufferedImage biImg = new BufferedImage(colorModel, raster, true, null);
				
				ByteArrayOutputStream jps = new ByteArrayOutputStream();
				JpxWriter.write(jps, biImg, 72, 72, comprQuality);
				byte[] editedImage = jps.toByteArray();
				setData(editedImage, "JPXDecode"); //$NON-NLS-1$
			} catch (Exception e) {
				throw new PDFException("Error encoding JPEG2000 image: " + e.getMessage());
			}
		} else if (comprsMode == MODE_JBIG2){
			// JBIG2 encodes the original image i, not the converter's RGB bytes.
			byte[] editedImage = encodeJbig2Image(i);
			setData(editedImage, "JBIG2Decode");
		} else {
			// The converter's RGB bytes are stored as is, with no filter name.
			setData(ic.getRgbData());
		}
	}

	@Override
	public PdfObject copy() {
		ImageXObject dupOb;
		try {
			dupOb = new ImageXObject(this, getRawData().clone());
		} catch (PDFException e) {
			// The data is set in memory when the object is made, so it is never read from a file.
			throw new IllegalStateException(e);
		}
		dupOb.setReference((PDFReference) null);
		dupOb.xResolution = xResolution;
		dupOb.yResolution = yResolution;
		return dupOb;
	}
}
