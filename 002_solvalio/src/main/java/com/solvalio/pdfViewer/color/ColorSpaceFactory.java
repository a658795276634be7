/*
 * Turns a color space operand, either a name or an array whose first element names the family,
 * into a PdfColorSpace. Device names and their abbreviations map to shared singletons. Other names
 * are looked up in the page resources, and the object found goes back through createColorSpace, so
 * it may itself be a name or an array. Indexed, Separation, DeviceN and Pattern arrays recurse for
 * their base or alternate space. ICC results are cached per factory instance, keyed by the profile
 * stream.
 */
package com.solvalio.pdfViewer.color;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.color.ICC_Profile;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * Builds color spaces from their names or arrays as a page's content and images give them. Names
 * other than the device and Pattern families are looked up in the page's ColorSpace resources.
 * ICC profiles are read once for each profile stream.
 */
public class ColorSpaceFactory {
	/**
	 * Maps each profile stream to the space built from it, including any fallback space chosen
	 * when the profile could not be used, so a failing profile is parsed only once.
	 */
	private Hashtable iccCache = new Hashtable();

	public PdfColorSpace createColorSpace(PdfObject spec, PageResources resources, FormFieldContext context) throws PDFException {
		if (spec instanceof PdfName) {
			String name = ((PdfName) spec).getName();
			PdfColorSpace device = deviceSpace(name);
			if (device != null)
				return device;
			if (name.equals("Pattern"))
				return new PatternColorSpace(null);
			// With null resources every name that is not a device name or Pattern ends in the
			// missing-space exception.
			PdfObject resource = resources != null ? resources.findColorSpace(name) : null;
			if (resource == null)
				throw new PDFException("Missing color space: " + name);
			// The resolved object is converted again with the same resources and context.
			return createColorSpace(resource, resources, context);
		}
		if (!(spec instanceof PdfArray))
			throw new PDFException("Invalid color space: " + spec);

		PdfArray array = (PdfArray) spec;
		// The first element is cast to a name, and the family decides the layout of the remaining
		// elements.
		String family = ((PdfName) array.get(0)).getName();
		// An array such as [/DeviceRGB] gives the same singleton as the bare name.
		PdfColorSpace device = deviceSpace(family);
		if (device != null)
			return device;
		if (family.equals("CalGray")) {
			// The second element must be the parameter dictionary. Gamma is passed on as the raw
			// object.
			PdfDictionary params = (PdfDictionary) array.get(1);
			return new CalGrayColorSpace((PdfArray) params.get("WhitePoint"), (PdfArray) params.get("BlackPoint"), params.get("Gamma"));
		}
		if (family.equals("CalRGB")) {
			PdfDictionary params = (PdfDictionary) array.get(1);
			return new CalRgbColorSpace((PdfArray) params.get("WhitePoint"), (PdfArray) params.get("BlackPoint"), (PdfArray) params.get("Gamma"),
					(PdfArray) params.get("Matrix"));
		}
		if (family.equals("Lab")) {
			PdfDictionary params = (PdfDictionary) array.get(1);
			PdfArray white = (PdfArray) params.get("WhitePoint");
			if (white == null)
				throw new PDFException("Missing white point in Lab color space.");
			PdfArray black = (PdfArray) params.get("BlackPoint");
			PdfArray range = (PdfArray) params.get("Range");
			float[] rangeA = null, rangeB = null;
			// Range is read as amin amax bmin bmax, so Range [-128 127 -128 127] gives rangeA
			// {-128, 127} and rangeB {-128, 127}; with fewer than four numbers the Lab defaults
			// stay.
			if (range != null && range.size() >= 4) {
				float[] r = PdfUtil.toFloatArray(range);
				rangeA = new float[] { r[0], r[1] };
				rangeB = new float[] { r[2], r[3] };
			}
			// A missing BlackPoint is passed as null, and LabColorSpace then uses zeros.
			return new LabColorSpace(PdfUtil.toFloatArray(white), black != null ? PdfUtil.toFloatArray(black) : null, rangeA, rangeB);
		}
		if (family.equals("ICCBased"))
			return createIccColorSpace((PDFStream) array.get(1), resources, context);
		// "I" is the abbreviated family name used in inline images.
		if (family.equals("Indexed") || family.equals("I"))
			return createIndexedColorSpace(array, resources, context);
		if (family.equals("Separation")) {
			// Layout is [/Separation colorant alternate tintTransform]. The alternate space is
			// built first, and context must not be null because its function factory builds the
			// transform.
			PdfColorSpace alternate = createColorSpace(array.get(2), resources, context);
			return new SeparationColorSpace(((PdfName) array.get(1)).getName(), alternate, context.getFunctionFactory().createFunction(array.get(3)));
		}
		if (family.equals("DeviceN")) {
			PdfColorSpace alternate = createColorSpace(array.get(2), resources, context);
			return new DeviceNColorSpace((PdfArray) array.get(1), alternate, context.getFunctionFactory().createFunction(array.get(3)));
		}
		if (family.equals("Pattern"))
			return new PatternColorSpace(array.size() > 1 ? createColorSpace(array.get(1), resources, context) : null);
		throw new PDFException("Unsupported color space: " + family);
	}

	/**
	 * Both the full names and the inline-image abbreviations are accepted, and CalCMYK is treated
	 * as device CMYK.
	 */
	private static PdfColorSpace deviceSpace(String name) {
		if (name.equals("DeviceRGB") || name.equals("RGB"))
			return RgbColorSpace.getInstance();
		if (name.equals("DeviceGray") || name.equals("G"))
			return GrayColorSpace.getInstance();
		if (name.equals("DeviceCMYK") || name.equals("CMYK") || name.equals("CalCMYK"))
			return CmykColorSpace.getInstance();
		return null;
	}

	/**
	 * A profile Java cannot use gives the Alternate space, or the device space of N components.
	 */
	private PdfColorSpace createIccColorSpace(PDFStream profileStream, PageResources resources, FormFieldContext context) throws PDFException {
		PdfColorSpace cached = (PdfColorSpace) iccCache.get(profileStream);
		// A cache hit returns the very same instance, whether it is a working profile or a
		// fallback.
		if (cached != null)
			return cached;
		PdfColorSpace result;
		try {
			IccColorSpace icc = new IccColorSpace(ICC_Profile.getInstance(profileStream.getDecodedData()));
			// convert one color now, so that a profile that fails does so here
			icc.toColor(new float[icc.getNumComponents()]);
			result = icc;
		} catch (RuntimeException e) {
			// The Alternate entry is converted like any other color space operand.
			PdfObject alternate = profileStream.get("Alternate");
			if (alternate != null) {
				result = createColorSpace(alternate, resources, context);
			} else {
				// Without Alternate the count N picks a device space: N 3 gives DeviceRGB, and any
				// count other than 1, 3 or 4 fails.
				int n = PdfUtil.toInt(profileStream.get("N"));
				if (n == 1)
					result = GrayColorSpace.getInstance();
				else if (n == 3)
					result = RgbColorSpace.getInstance();
				else if (n == 4)
					result = CmykColorSpace.getInstance();
				else
					throw new PDFException("Invalid ICC based color space.");
			}
		}
		// Reached only on success or fallback. When an exception leaves, nothing is cached, and
		// the next request tries again.
		iccCache.put(profileStream, result);
		return result;
	}

	/**
	 * The table is converted to RGB once; entries the lookup data does not cover stay black.
	 */
	private IndexedColorSpace createIndexedColorSpace(PdfArray array, PageResources resources, FormFieldContext context) throws PDFException {
		PdfColorSpace base = createColorSpace(array.get(1), resources, context);
		// hival is clamped to 0..255 because an 8-bit IndexColorModel holds at most 256 entries:
		// 300 gives 256 entries and -1 gives 1.
		int hival = Math.max(0, Math.min(255, PdfUtil.toInt(array.get(2))));
		PdfObject lookup = array.get(3);
		byte[] table;
		if (lookup instanceof PDFStream)
			table = ((PDFStream) lookup).getDecodedData();
		else if (lookup instanceof PDFString)
			table = ((PDFString) lookup).getBytes();
		else
			throw new PDFException("Invalid lookup table in indexed color space.");

		int n = base.getNumComponents();
		// Entries are limited by the table data. For example, hival 255 over an RGB base with a
		// 600-byte table gives min(256, 200) = 200 converted entries.
		int entries = Math.min(hival + 1, table.length / n);
		// The array is sized for all hival+1 entries and starts zeroed, so entries past the data
		// stay black.
		byte[] rgb = new byte[3 * (hival + 1)];
		float[] components = new float[n];
		for (int i = 0; i < entries; i++) {
			for (int j = 0; j < n; j++)
				components[j] = (table[i * n + j] & 0xff) / 255f;
			// c is packed 0xAARRGGBB, and each shift followed by the byte cast keeps one channel.
			int c = base.toRGB(components);
			rgb[3 * i] = (byte) (c >> 16);
			rgb[3 * i + 1] = (byte) (c >> 8);
			rgb[3 * i + 2] = (byte) c;
		}
		// The model is 8 bits wide with hival+1 entries, starts at offset 0 and has no alpha. The
		// raw table is kept alongside it.
		return new IndexedColorSpace(new IndexColorModel(8, hival + 1, rgb, 0, false), base, table);
	}
}
