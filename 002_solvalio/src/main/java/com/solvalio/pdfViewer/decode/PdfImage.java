package com.solvalio.pdfViewer.decode;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.jpeg.ImageSource;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfOutput;
import com.solvalio.pdfViewer.color.ColorSpace2;
import com.solvalio.pdfViewer.layers.LayerState;
import com.solvalio.util.DebugLog;

import java.awt.image.BufferedImage;

/**
 * Base for decoded PDF images; holds the image stream and its bits per component.
 */
public abstract class PdfImage {
	protected static final String FILTER_KEY = "filter";
	protected static final String BITS_PER_COMPONENT_KEY = "bitspercomponent";
	protected static final String COLORSPACE_KEY = "colorspace";
	protected static final String DECODE_KEY = "decode";
	protected static final String DECODE_PARMS_KEY = "DecodeParms";

	protected PDFStream dict;
	protected int bitsPerComponent;

	private LayerState contentState;

	public PdfImage(PDFStream dictioary) throws PDFException {
		this.dict = dictioary;
		bitsPerComponent = PdfUtil.toInt(dictioary.getValue(BITS_PER_COMPONENT_KEY));
	}

	/**
	 * For images that have no PDF stream behind them; dict stays null.
	 */
	protected PdfImage(int bitsPerComp) {
		this.bitsPerComponent = bitsPerComp;
	}

	public abstract void paint(GraphicsWrapper gx);

	public abstract BufferedImage getImage();

	public abstract ColorSpace2 getColorSpace();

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
		// A null array yields null, not an empty array, so callers can tell "no Decode entry"
		// apart.
		if (decode != null) {
			decodeArray = new double[decode.size()];
			for (int i = 0; i < decode.size(); i++)
				decodeArray[i] = PdfUtil.toDouble(decode.get(i));
		}

		return decodeArray;
	}

	public LayerState getContentState() {
		return contentState;
	}

	public void setContentState(LayerState contentState) {
		this.contentState = contentState;
	}

	public boolean isVisible() {
		// An image with no layer state is always visible.
		if (contentState == null || contentState.isVisible())
			return true;

		return false;
	}

	/*
	 * Writes the inline image to PDF
	 */
	public void writeInline(PdfOutput outputStream) throws PDFException {

		// Writes the image as an inline image: BI, abbreviated keys, ID, raw data, EI.
		outputStream.println("BI");

		// Write the image width
		PdfName.write(outputStream, "W");
		outputStream.print(" ");
		// Width and Height are always written, using the inline abbreviations W and H.
		PdfNumber widthObject = new PdfNumber(PdfUtil.toInt(dict.getValue("Width")));
		widthObject.write(outputStream);
		outputStream.print(" ");

		// Write the image height
		PdfName.write(outputStream, "H");
		outputStream.print(" ");
		PdfNumber heightObject = new PdfNumber(PdfUtil.toInt(dict.getValue("Height")));
		heightObject.write(outputStream);
		outputStream.print(" ");

		// Write the F key
		if (dict.getValue("F") != null) {
			PdfName.write(outputStream, "Filter");
			outputStream.print(" ");
			dict.getValue("Filter").write(outputStream);
			outputStream.print(" ");
		}

		// Write the D key
		if (dict.getValue("D") != null || dict.getValue("decode") != null) {
			PdfName.write(outputStream, "decode");
			outputStream.print(" ");
			if (dict.getValue("D") != null)
				dict.getValue("D").write(outputStream);
			else if (dict.getValue("decode") != null)
				dict.getValue("decode").write(outputStream);
		}

		// Write the DP key
		if (dict.getValue("DP") != null || dict.getValue("DecodeParms") != null) {
			// The short name DP is used for the key, taking the value from DP or DecodeParms,
			// whichever is present.
			PdfName.write(outputStream, "DP");
			outputStream.print(" ");
			if (dict.getValue("DP") != null)
				dict.getValue("DP").write(outputStream);
			else if (dict.getValue("DecodeParms") != null)
				dict.getValue("DecodeParms").write(outputStream);
		}

		// Write the IM key
		if (dict.getValue("IM") != null || dict.getValue("ImageMask") != null) {
			// The value comes from IM if present, else from ImageMask.
			PdfName.write(outputStream, "ImageMask");
			outputStream.print(" ");
			if (dict.getValue("IM") != null)
				dict.getValue("IM").write(outputStream);
			else if (dict.getValue("ImageMask") != null)
				dict.getValue("ImageMask").write(outputStream);
		}

		// Write the BPC key
		PdfName.write(outputStream, "BPC");
		outputStream.print(" ");
		// BPC is written whether or not the dictionary has a BitsPerComponent entry.
		PdfNumber bpcObject = new PdfNumber(PdfUtil.toInt(dict.getValue("BitsPerComponent")));
		bpcObject.write(outputStream);
		outputStream.print(" ");

		// Write the CS key
		if (dict.getValue("colorspace") != null) {
			PdfName.write(outputStream, "CS");
			outputStream.print(" ");
			// An array colour space is written whole; a name is written as a name; any other type
			// writes no value, only a log entry.
			if (dict.getValue("colorspace") instanceof PdfArray) {
				dict.getValue("colorspace").write(outputStream);
			} else if (dict.getValue("colorspace") instanceof PdfName) {
				PdfName.write(outputStream, ((PdfName) dict.getValue("colorspace")).getName());
			} else {
				DebugLog.log(new RuntimeException("CS PdfObject entry has wrong type"));
			}
			outputStream.print(" ");
		}

		// Write the binary data
		outputStream.print("ID");
		outputStream.print(" ");

		// The data is written still encoded, so any filter written above must match it.
		outputStream.writeBytes(dict.getRawData());

		outputStream.print(" ");
		// Write the end
		outputStream.print("EI");
		outputStream.print(" ");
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
		// DeviceRGB is returned when there is no ColorSpace entry or it is neither a name nor an
		// array.
		String colorSpaceName = "DeviceRGB";
		PdfObject colorspaceobj = dict.getValue("ColorSpace");
		if (colorspaceobj instanceof PdfName) {
			colorSpaceName = ((PdfName) colorspaceobj).getName();
		} else if (colorspaceobj instanceof PdfArray) {
			// For an array such as [/Indexed ...] the first name is returned, here "Indexed".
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
		PdfObject filterobj = dict.getValue("filter");
		if (filterobj instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) filterobj).size(); i++) {
				PdfObject obj = ((PdfArray) filterobj).get(i);
				if (obj instanceof PdfName) {
					String name = ((PdfName) obj).getName();
					// Names are joined with a trailing ", " that is cut off below; [/FlateDecode
					// /DCTDecode] gives "FlateDecode, DCTDecode".
					filterName = (filterName == null ? "" : filterName) + name + ", ";
				}
			}
			// Non-name entries are skipped, and null is returned if no filter name is found.
			if (!PdfUtil.isEmpty((Object) filterName) && filterName.endsWith(", "))
				filterName = filterName.substring(0, filterName.length() - 2);
		} else if (filterobj instanceof PdfName) {
			filterName = ((PdfName) filterobj).getName();
		}
		return filterName;
	}
}
