/*
 * Is one image drawing command in two forms, chosen by resourceName. With a name it writes the
 * name and Do; with none it writes the whole inline image from the stream dictionary and the raw
 * data. setImage replaces both the stream and the decoded image, while setName only switches how
 * the image is written. copy shares the stream, the decoded image and the group list with the
 * original.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdfViewer.decode.PdfImage;
import com.solvalio.pdfViewer.layers.VisibilityGroup;

import java.util.Enumeration;
import java.util.List;

/**
 * Draws an image: an image XObject under its resource name (Do), or an inline image, whose
 * dictionary and data are written between BI, ID and EI.
 */
public class ImageElement extends DrawingCommand {
	/**
	 * The full key names that an inline image dictionary, as read, also holds under their
	 * abbreviations (in the same order as INLINE_KEYS).
	 */
	private static final String[] FULL_KEYS = { "ColorSpace", "BitsPerComponent", "Decode", "Filter", "Height", "ImageMask", "Width", "DecodeParms" };
	/**
	 * Index i here pairs with index i of FULL_KEYS; for example, index 6 pairs Width with W. A key
	 * added to one array needs its partner at the same index in the other.
	 */
	private static final String[] INLINE_KEYS = { "CS", "BPC", "D", "F", "H", "IM", "W", "DP" };

	private PDFStream image;
	private String resourceName;
	/**
	 * The image as decoded (set by the content recorder), or null.
	 */
	private PdfImage decoded;

	public ImageElement(PDFStream image, String resourceName, List<VisibilityGroup> optionalContent) {
		super(optionalContent);
		this.image = image;
		this.resourceName = resourceName;
	}

	/**
	 * The decoded image, whose getDict() is the image stream.
	 */
	public PdfImage getImage() {
		return decoded;
	}

	/**
	 * Draws another image, decoded; the stream written for an inline image is its stream.
	 */
	public void setImage(PdfImage decoded) {
		this.decoded = decoded;
		// The stream written for an inline image becomes the decoded image's dictionary, so after
		// this call the two describe the same image.
		this.image = decoded.getDict();
	}

	/**
	 * The name of the image XObject in the resources, or null for an inline image.
	 */
	public String getName() {
		return resourceName;
	}

	/**
	 * Draws the image as the XObject of that name in the resources (Do).
	 */
	public void setName(String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * The same image drawn once more, in the same optional content.
	 */
	public ImageElement copy() {
		ImageElement copy = new ImageElement(image, resourceName, optionalContent);
		copy.decoded = decoded;
		return copy;
	}

	public boolean isInline() {
		// An element is inline exactly when it has no resource name, so setName(null) turns a
		// named image into an inline one.
		return resourceName == null;
	}

	@Override
	public void write(ContentStream out) throws PDFException {
		// A named image writes nothing of its stream, only the name and then Do.
		if (resourceName != null) {
			out.appendName(resourceName);
			out.appendOperator("Do");
			return;
		}
		out.appendOperator("BI");
		// Keys are written in the order the stream's enumeration gives them, each followed by its
		// value.
		Enumeration<String> keys = image.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			// the entries added when the image was read: its length, its subtype, and the full
			// names of abbreviated keys
			if (key.equals("Length") || key.equals("Subtype") || isCopiedKey(key)) {
				continue;
			}
			out.appendName(key);
			out.appendObject(image.get(key));
		}
		out.appendOperator("ID");
		// The raw data is written as stored, not decoded, one char per byte after ID. The & 0xFF
		// keeps bytes above 127 from going negative; for example, byte -1 is written as 255.
		byte[] data = image.getRawData();
		for (int i = 0; i < data.length; i++) {
			out.appendChar(data[i] & 0xFF);
		}
		// The newline separates the data from EI.
		out.appendChar('\n');
		out.appendOperator("EI");
	}

	private boolean isCopiedKey(String key) throws PDFException {
		for (int i = 0; i < FULL_KEYS.length; i++) {
			// A full key is dropped only when its abbreviation is also present. For example, Width
			// is skipped when W is set, but it is written when the dictionary holds Width alone,
			// so no entry is lost.
			if (FULL_KEYS[i].equals(key) && image.get(INLINE_KEYS[i]) != null) {
				return true;
			}
		}
		return false;
	}
}
