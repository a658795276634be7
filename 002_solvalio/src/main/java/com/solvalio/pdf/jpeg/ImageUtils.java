package com.solvalio.pdf.jpeg;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.jpeg.codec.JpegException;
import com.solvalio.pdfViewer.decode.PdfImage;
import com.solvalio.util.DebugLog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Utility methods related to images.
 */
public class ImageUtils {
	/**
	 * Entry i holds i, so mapping any value 0..255 through this table returns it unchanged.
	 */
	public static int[] IDENTITY_MAP = new int[256];
	static {
		for (int i = 0; i < IDENTITY_MAP.length; ++i) {
			IDENTITY_MAP[i] = i;
		}
	}

	/**
	 * Human-readable names for filters.
	 */
	private static final Hashtable<String, String> ENCODING_NAMES = new Hashtable<String, String>();

	static {
		// Keys are lower-cased because describeFilter looks names up with filter.toLowerCase(), so
		// "FLATEDECODE" and "FlateDecode" both find "Flate".
		ENCODING_NAMES.put("ASCIIHexDecode".toLowerCase(), "ASCII Hexadecimal");
		ENCODING_NAMES.put("ASCII85Decode".toLowerCase(), "ASCII base-85");
		ENCODING_NAMES.put("LZWDecode".toLowerCase(), "LZW");
		ENCODING_NAMES.put("FlateDecode".toLowerCase(), "Flate");
		ENCODING_NAMES.put("RunLengthDecode".toLowerCase(), "Run-Length");
		ENCODING_NAMES.put("CCITTFaxDecode".toLowerCase(), "CCITT");
		ENCODING_NAMES.put("JBIG2Decode".toLowerCase(), "JBIG2 B&W");
		ENCODING_NAMES.put("DCTDecode".toLowerCase(), "JPEG");
		ENCODING_NAMES.put("JPXDecode".toLowerCase(), "JPEG 2000");
		ENCODING_NAMES.put("Crypt".toLowerCase(), "Crypt");
	};

	/**
	 * Keep image the same size.
	 */
	public final static String NO_CHANGE_LABEL = LocalizedStrings.instance.getText("NoChange");

	/**
	 * Option in the dpi list for specifying that the resolution is a custom
	 * value.
	 */
	public final static String OTHER_LABEL = LocalizedStrings.instance.getText("Other");

	/**
	 * The set of image resolutions available.
	 */
	public final static Vector<String> RESOLUTION_CHOICES = new Vector<String>(
			Arrays.asList(new String[] {
					NO_CHANGE_LABEL,
					"50",
					"100",
					"150",
					"200",
					"300",
					"600",
					OTHER_LABEL }));

	/**
	 * The default resolution for images.
	 */
	public final static int DEFAULT_DPI = 300;

	/**
	 * Number of bits per component.
	 */
	public final static int BITS_PER_COMPONENT = 8;

	/**
	 * Key that identifies image conversion settings.
	 */
	public final static String CONVERT_TAG = "ImageConvert";

	public final static String COMPRESSION_KEY = "Compression";
	public final static String QUALITY_KEY = "Quality";
	public final static String DPI_KEY = "DPI";
	public final static String FILTER_KEY = "Filter";
	public final static String COLOR_SPACE_KEY = "ColorSpace";

	/**
	 * Returns <code>true</code> if the image file matches a known JPEG
	 * extension.
	 */
	public static boolean isJpegName(String name) {
		// A null name counts as not JPEG instead of throwing.
		if (name == null) {
			return false;
		}
		
		// Lower-case first so ".JPG" and ".Jpeg" match too.
		name = name.toLowerCase();

		return name.endsWith(".jpg") || name.endsWith(".jpe")
				|| name.endsWith(".jpeg");
	}
	
	/**
	 * Read the image data from the given file.
	 * 
	 * @return a buffered image read from the image source
	 * @throws IOException
	 */
	public static BufferedImage readImageFile(File file) throws IOException {
		// JPEG names try JpegReader first, and on JpegException ImageIO reads the file again from
		// the start. Other names go straight to ImageIO, which returns null when no reader handles
		// the format.
		if (ImageUtils.isJpegName(file.getName())) {
			BufferedInputStream bufIn = null;

			try {
				bufIn = new BufferedInputStream(new FileInputStream(file));
				return JpegReader.read(bufIn);
			} catch (JpegException jpegEx) {
				// Try again with javax.imageio.
				return ImageIO.read(file);
			} finally {
				// Runs on success and on the ImageIO fallback alike; ImageIO.read(file) opens its
				// own stream.
				if (bufIn != null) {
					bufIn.close();
				}
			}
		}

		return ImageIO.read(file);
	}
	
	/**
	 * Scales each channel by tint/255 and keeps alpha, e.g. red 200 with a tint red of 128 gives
	 * (int)(200 / 255.0 * 128) = 100. When src is already a BufferedImage it is changed in place
	 * and returned.
	 */
	public static BufferedImage tintImage(Image src, Color tint) {
		BufferedImage original = toBufferedImage(src);
		
		int w = original.getWidth(null);
		int h = original.getHeight(null);
		int tintR = tint.getRed();
		int tintG = tint.getGreen();
		int tintB = tint.getBlue();
		for (int x = 0; x < w; ++x) {
			for (int y = 0; y < h; ++y) {
				int pixel = original.getRGB(x, y);
				Color c = new Color(pixel);
				int r = c.getRed();
				int g = c.getGreen();
				int b = c.getBlue();
				
				r = (int)(r / 255.0 * tintR);
				g = (int)(g / 255.0 * tintG);
				b = (int)(b / 255.0 * tintB);
				
				c = new Color(r, g, b);
				
				// Keep the original alpha byte and replace only the RGB bytes.
				pixel &= 0xFF000000;
				pixel |= c.getRGB() & 0x00FFFFFF;
		        
				original.setRGB(x, y, pixel);
			}
		}
		
		return original;
	}
	
	/**
	 * Convert the given image into a buffered image, if it is not one already.
	 * 
	 * @param original the image to convert
	 * 
	 * @return a buffered image with the same data as <code>original</code>.
	 */
	public static BufferedImage toBufferedImage(Image original) {
		// The same instance is returned, not a copy, so changes to the result change the caller's
		// image.
		if (original instanceof BufferedImage)
			return (BufferedImage)original;
		
        // Create a buffered image with transparency
        BufferedImage bufferedImage = new BufferedImage(
        		original.getWidth(null),
        		original.getHeight(null),
                BufferedImage.TYPE_INT_ARGB);

        // Draw the image on to the buffered image
        Graphics2D bGr = bufferedImage.createGraphics();
        // A null observer means an image that is not fully loaded may be drawn incomplete; its
        // getWidth(null) may also be -1, which makes the BufferedImage constructor throw.
        bGr.drawImage(original, 0, 0, null);
        bGr.dispose();

        // Return the buffered image
        return bufferedImage;
    }

	/**
	 * Writes a uniquely named JPEG into tempDir and does not delete it afterwards. Failures are
	 * only printed and never reach the caller.
	 */
	public static void writeTempJpeg(BufferedImage img, String baseName,
			String tempDir) {
		try {
			File temp = File.createTempFile("tmp_"+baseName, ".jpg", new File(
					tempDir));
			ImageIO.write(img, "jpeg", temp);
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * Read the resolution of the image in the given file.
	 * 
	 * @param inPath a file containing an image.
	 * @return the resolution of the image, or 72x72 if it cannot be read.
	 */
	public static Dimension readDimensions(String inPath) {
		// Any failure opening the file yields 72x72.
		Dimension dims = null;
		try {
			FileInputStream inStream = new FileInputStream(inPath);
			dims = readDimensions(inStream);
			inStream.close();
		} catch (Exception e) {
			DebugLog.log(e);
			dims = new Dimension(72, 72);
		}
	
		return dims;
	}
	
	/**
	 * Read the resolution of an image in the input stream
	 * 
	 * @param inStream an input stream containing image data
	 * 
	 * @return the image resolution, or 72x72 if it cannot be read
	 */
	public static Dimension readDimensions(InputStream inStream) {
		Dimension dims = null;
		ImageInputStream iis = null;
		try {
			// getImageReaders requires an IIS and we can't be sure the input
			// is already one, so wrap it.
			iis = ImageIO.createImageInputStream(inStream);

			// next() throws NoSuchElementException when no reader matches; the catch below turns
			// that into the 72x72 default.
			ImageReader decoder = ImageIO.getImageReaders(
					iis).next();
			decoder.setInput(iis);

			// Only the first image's metadata is read.
			dims = readDimensions(decoder.getImageMetadata(0));
		} catch (Exception e) {
			DebugLog.log(e);
		} finally {
			// The caller's stream is closed here, so it cannot be reused after this call.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					DebugLog.log(e);
				}
			}
			
			if (iis != null)
				try {
					iis.close();
				} catch (IOException e) {
					DebugLog.log(e);
				}
		}
		
		// -1 is readPixelSize's "not found" marker; if either axis is missing, both become 72.
		if (dims == null || dims.getWidth() == -1 || dims.getHeight() == -1) {
			dims = new Dimension(72, 72);
		}
	
		return dims;
	}
	
	/**
	 * Read the resolution from the image metadata.
	 * 
	 * @param metadata metadata from a java image source
	 * 
	 * @return the resolution of the image in dpi
	 */
	public static Dimension readDimensions(IIOMetadata metadata) {
		// Uses the standard plugin-neutral metadata format. (-1, -1) marks both axes as unknown
		// until a size node is found.
		return readPixelSize(metadata.getAsTree("javax_imageio_1.0"), new Dimension(-1, -1)); //$NON-NLS-1$
	}
	
	/**
	 * Recursively extract the image resolution from the metadata tree.  This doesn't
	 * always work.
	 */
	private static Dimension readPixelSize(Node node, Dimension dimension) {
		// The same Dimension is filled in throughout the recursion; stop once both axes are known.
		if (dimension.getHeight() > -1 && dimension.getWidth() > -1) {
			return dimension;
		}

		if (node.getNodeName().equalsIgnoreCase("HorizontalPixelSize")) {
			NamedNodeMap attList = node.getAttributes();
			if (attList != null && attList.getLength() > 0) {
				// The first attribute is taken as the value; the standard format's pixel size
				// nodes carry a single "value" attribute.
				Node dpi = attList.item(0);
				double d = -1;
				try {
					d = Double.parseDouble(dpi.getNodeValue());
				} catch (NumberFormatException e) {
					if (DebugLog.isDebug()) {
						e.printStackTrace();
					}
				}

				// A parse failure leaves d at -1, so that axis stays unknown.
				if (d > -1) {
					int foo = toDpi(d);
					dimension.setSize(foo, dimension.getHeight());
				}
			}
		} else if (node.getNodeName().equalsIgnoreCase("VerticalPixelSize")) {
			NamedNodeMap attList = node.getAttributes();
			if (attList != null && attList.getLength() > 0) {
				Node dpi = attList.item(0);
				double d = -1;
				try {
					d = Double.parseDouble(dpi.getNodeValue());
				} catch (NumberFormatException e) {
					if (DebugLog.isDebug()) {
						e.printStackTrace();
					}
				}

				if (d > -1) {
					int foo = toDpi(d);
					dimension.setSize(dimension.getWidth(), foo);
				}
			}
		}

		// Depth-first walk that returns as soon as both axes are set.
		for (int i = 0; i < node.getChildNodes().getLength(); ++i) {
			readPixelSize(node.getChildNodes().item(i), dimension);
			if (dimension.getHeight() > -1 && dimension.getWidth() > -1) {
				return dimension;
			}
		}

		return dimension;
	}
	
	/**
	 * Convert image size from metadata record into dpi.
	 */
	private static int toDpi(double d) {
		// The standard format stores millimetres per pixel, e.g. 0.084667 mm -> 0.0084667 cm ->
		// 0.0033333 in -> 1/0.0033333 = 300 dpi.
		d /= 10; // mm -> cm
		d /= 2.54; // cm -> inches
		d = 1.0 / d;
		return (int)Math.round(d);
	}
	
	/**
	 * Create a human-readable description of the filter in use for this
	 * stream.
	 * 
	 * @param image the image to describe the filter for.
	 * @return a string describing the filter for this image.
	 * @throws PDFException
	 */
	public static String describeFilter(PdfImage image)
		throws PDFException
	{
		// A null or empty name gives the localized "NoCompression" text. A known name gives e.g.
		// "Flate (FlateDecode)", and an unknown name is returned unchanged.
		String filter = image.getFilterName();
	
		if (PdfUtil.isNullOrEmpty((Object)filter))
			return LocalizedStrings.instance.getText("NoCompression"); //$NON-NLS-1$
	
		String fName = ENCODING_NAMES.get(filter.toLowerCase());
		if (fName != null)
			filter = fName + " (" + filter + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	
		return filter;
	}

	/**
	 * Set the resolution of the image as a java2d image metadata node.
	 * 
	 * @param xpix horizontal dpi
	 * @param ypix vertical dpi
	 * @param metadata pixel dimension metadata record from a java image
	 * 
	 * @throws IIOInvalidTreeException
	 */
	public static void setResolution(float xpix, float ypix, IIOMetadata metadata) throws IIOInvalidTreeException {
		//compute mm/pixel
		float hpix = 25.4f / xpix;
		// The class is matched by name. At 300 dpi the standard value is 25.4 / 300 = 0.0847 mm
		// per pixel, while PNG gets 300 / 25.4 = 11.81 pixels per mm.
		if (metadata.getClass().getName().equals("com.sun.imageio.plugins.png.PNGMetadata"))  //$NON-NLS-1$
			// PNG metadata uses pixels/mm not mm/pixel
			hpix = xpix / 25.4f;
		// Node and attribute names must match the standard format for mergeTree to accept them.
		IIOMetadataNode hNode = new IIOMetadataNode("HorizontalPixelSize"); //$NON-NLS-1$
		hNode.setAttribute("value", Float.toString(hpix)); //$NON-NLS-1$
	
		float vpix = 25.4f / ypix;
		if (metadata.getClass().getName().equals("com.sun.imageio.plugins.png.PNGMetadata"))  //$NON-NLS-1$
			// PNG metadata uses pixels/mm not mm/pixel
			vpix = ypix / 25.4f;
		IIOMetadataNode vNode = new IIOMetadataNode("VerticalPixelSize"); //$NON-NLS-1$
		vNode.setAttribute("value", Float.toString(vpix)); //$NON-NLS-1$
		
		IIOMetadataNode dimNode = new IIOMetadataNode("Dimension"); //$NON-NLS-1$
		dimNode.appendChild(hNode);
		dimNode.appendChild(vNode);
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0"); //$NON-NLS-1$
		root.appendChild(dimNode);
		// Merges into the existing metadata, replacing only the pixel size entries; a plugin that
		// rejects the tree throws IIOInvalidTreeException.
		metadata.mergeTree("javax_imageio_1.0", root); //$NON-NLS-1$
	}
}
