/*
 * Base for the image kinds the viewer paints. Subclasses supply size, color space, decoding and
 * painting, while this class holds the image stream, its bits per component and an optional
 * visibility group. It also reads the stream's color space and filter names back as text. It can
 * write the image as an inline image, copying width, height, filters, decode data, mask flag, bit
 * depth, color space and the raw bytes between BI, ID and EI.
 */
package com.solvalio.pdfViewer.decode;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.jpeg.ImageSource;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.util.DebugLog;

import java.awt.image.BufferedImage;
import java.io.IOException;

public abstract class PdfImage {
	protected static final String FILTER_KEY = "Filter";
	protected static final String BITS_PER_COMPONENT_KEY = "BitsPerComponent";
	protected static final String COLORSPACE_KEY = "ColorSpace";
	protected static final String DECODE_KEY = "Decode";
	protected static final String DECODE_PARMS_KEY = "DecodeParms";

	protected PDFStream dict;
	/**
	 * Read from BitsPerComponent when the image is built from a stream. The int constructor sets
	 * it directly for images with no stream, leaving dict null.
	 */
	protected int bitsPerComponent;

	/**
	 * Optional content group; null means the image has no visibility condition.
	 */
	private VisibilityGroup contentState;

	public PdfImage(PDFStream dictioary) throws PDFException {
		this.dict = dictioary;
		bitsPerComponent = PdfUtil.toInt(dictioary.getValue(BITS_PER_COMPONENT_KEY));
	}

	protected PdfImage(int bitsPerComp) {
		this.bitsPerComponent = bitsPerComp;
	}

	public abstract void paint(GraphicsWrapper gx);

	public abstract BufferedImage getImage();

	public abstract PdfColorSpace getColorSpace();

	public abstract int getNumComponents();

	public abstract ImageSource openStream() throws PDFException;

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract int getDecodedWidth();

	public abstract int getDecodedHeight();

	public int getBitsPerComponent() {
		return bitsPerComponent;
	}

	protected double[] toDoubleArray(PdfArray decode) throws PDFException {
		double[] decodeArray = null;
		if (decode != null) {
			decodeArray = new double[decode.size()];
			for (int i = 0; i < decode.size(); i++)
				decodeArray[i] = PdfUtil.toDouble(decode.get(i));
		}

		return decodeArray;
	}

	public VisibilityGroup getContentState() {
		return contentState;
	}

	public void setContentState(VisibilityGroup contentState) {
		this.contentState = contentState;
	}

	public boolean isVisible() {
		// An image with no group is always visible; otherwise the group's current state decides.
		if (contentState == null || contentState.isVisible())
			return true;

		return false;
	}

	/*
	 * Writes the inline image to PDF
	 */
	public void writeInline(PdfOutputWriter outputStream) throws PDFException {
		try {
			outputStream.writeString("BI\n");

			// Write the image width
			PdfName.write(outputStream, "W");
			outputStream.writeString(" ");
			// Width and height are written unconditionally, each re-created as a PdfNumber from
			// the integer value.
			PdfNumber widthObject = new PdfNumber(PdfUtil.toInt(dict.getValue("Width")));
			widthObject.write(outputStream, null, 0, 0);
			outputStream.writeString(" ");

			// Write the image height
			PdfName.write(outputStream, "H");
			outputStream.writeString(" ");
			PdfNumber heightObject = new PdfNumber(PdfUtil.toInt(dict.getValue("Height")));
			heightObject.write(outputStream, null, 0, 0);
			outputStream.writeString(" ");

			// Write the F key
			if (dict.getValue("F") != null || dict.getValue("Filter") != null) {
				PdfName.write(outputStream, "Filter");
				outputStream.writeString(" ");
				if (dict.getValue("F") != null)
					dict.getValue("F").write(outputStream, null, 0, 0);
				else
					dict.getValue("Filter").write(outputStream, null, 0, 0);
				outputStream.writeString(" ");
			}

			// Write the D key
			if (dict.getValue("D") != null || dict.getValue("Decode") != null) {
				PdfName.write(outputStream, "Decode");
				outputStream.writeString(" ");
				if (dict.getValue("D") != null)
					dict.getValue("D").write(outputStream, null, 0, 0);
				else if (dict.getValue("Decode") != null)
					dict.getValue("Decode").write(outputStream, null, 0, 0);
			}

			// Write the DP key
			if (dict.getValue("DP") != null || dict.getValue("DecodeParms") != null) {
				PdfName.write(outputStream, "DP");
				outputStream.writeString(" ");
				if (dict.getValue("DP") != null)
					dict.getValue("DP").write(outputStream, null, 0, 0);
				else if (dict.getValue("DecodeParms") != null)
					dict.getValue("DecodeParms").write(outputStream, null, 0, 0);
			}

			// Write the IM key
			if (dict.getValue("IM") != null || dict.getValue("ImageMask") != null) {
				PdfName.write(outputStream, "ImageMask");
				outputStream.writeString(" ");
				if (dict.getValue("IM") != null)
					dict.getValue("IM").write(outputStream, null, 0, 0);
				else if (dict.getValue("ImageMask") != null)
					dict.getValue("ImageMask").write(outputStream, null, 0, 0);
			}

			// Write the BPC key
			PdfName.write(outputStream, "BPC");
			outputStream.writeString(" ");
			// Bits per component is always emitted, taken from the dictionary entry rather than
			// the stored field.
			PdfNumber bpcObject = new PdfNumber(PdfUtil.toInt(dict.getValue("BitsPerComponent")));
			bpcObject.write(outputStream, null, 0, 0);
			outputStream.writeString(" ");

			// Write the CS key
			if (dict.getValue("ColorSpace") != null) {
				PdfName.write(outputStream, "CS");
				outputStream.writeString(" ");
				// An array color space, such as an Indexed definition with its palette, is written
				// whole. A bare name is written again through PdfName.write. Any other type is
				// logged, and only the CS key is emitted.
				if (dict.getValue("ColorSpace") instanceof PdfArray) {
					dict.getValue("ColorSpace").write(outputStream, null, 0, 0);
				} else if (dict.getValue("ColorSpace") instanceof PdfName) {
					PdfName.write(outputStream, ((PdfName) dict.getValue("ColorSpace")).getName());
				} else {
					DebugLog.log(new RuntimeException("CS PdfObject entry has wrong type"));
				}
				outputStream.writeString(" ");
			}

			// Write the binary data
			outputStream.writeString("ID");
			outputStream.writeString(" ");

			// The raw, still-encoded stream bytes follow ID directly, so the Filter written above
			// is what a reader needs to decode them.
			outputStream.write(dict.getRawData());

			outputStream.writeString(" ");
			// Write the end
			outputStream.writeString("EI");
			outputStream.writeString(" ");
		} catch (IOException e) {
			// I/O failures are rethrown as PDFException, carrying the original message and cause.
			throw new PDFException("Error writing inline image: " + e.getMessage(), e);
		}
	}

	/*
	 * Returns the stream of this image
	 */
	public PDFStream getDict() {
		return dict;
	}

	/**
	 * Return the name of the color space of this image
	 */
	public String getColorSpaceName() throws PDFException {
		// DeviceRGB is the answer when ColorSpace is absent, or is neither a name nor an array
		// starting with a name. For an array, the first element is used; for example, [/ICCBased
		// ...] gives ICCBased.
		String colorSpaceName = "DeviceRGB";
		PdfObject colorspaceobj = dict.getValue("ColorSpace");
		if (colorspaceobj instanceof PdfName) {
			colorSpaceName = ((PdfName) colorspaceobj).getName();
		} else if (colorspaceobj instanceof PdfArray) {
			if (((PdfArray) colorspaceobj).size() > 0 && ((PdfArray) colorspaceobj).get(0) instanceof PdfName)
				colorSpaceName = ((PdfName) ((PdfArray) colorspaceobj).get(0)).getName();

		}
		return colorSpaceName;
	}

	/**
	 * Return the names of the filters of this image
	 */
	public String getFilterName() throws PDFException {
		String filterName = null;
		PdfObject filterobj = dict.getValue("Filter");
		if (filterobj instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) filterobj).size(); i++) {
				PdfObject obj = ((PdfArray) filterobj).get(i);
				if (obj instanceof PdfName) {
					String name = ((PdfName) obj).getName();
					// Names are joined with a separator, and the trailing one is cut off after the
					// loop; for example, [/FlateDecode /DCTDecode] gives "FlateDecode, DCTDecode".
					// Non-name entries are skipped, and an array with no names leaves null.
					filterName = (filterName == null ? "" : filterName) + name + ", ";
				}
			}
			if (!PdfUtil.isEmpty((Object) filterName) && filterName.endsWith(", "))
				filterName = filterName.substring(0, filterName.length() - 2);
		} else if (filterobj instanceof PdfName) {
			filterName = ((PdfName) filterobj).getName();
		}
		return filterName;
	}
}
