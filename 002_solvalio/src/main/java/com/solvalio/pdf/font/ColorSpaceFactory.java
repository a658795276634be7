/*
 * Turns PDF color space names and arrays into PdfColorSpace objects. Names map to shared device
 * instances and arrays are dispatched on their first element. Families with a base or alternate
 * space recurse through createColorSpace, and names it does not know are looked up in the
 * annotation context. ICC profiles are parsed, tested with one sample conversion and cached per
 * profile stream, and indexed spaces get their palette converted to an RGB IndexColorModel.
 */
package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dialogs.ObjectCache;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.color.CalGrayColorSpace;
import com.solvalio.pdfViewer.color.CalRgbColorSpace;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.DeviceNColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.IccColorSpace;
import com.solvalio.pdfViewer.color.IndexedColorSpace;
import com.solvalio.pdfViewer.color.LabColorSpace;
import com.solvalio.pdfViewer.color.PatternColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.color.SeparationColorSpace;
import com.solvalio.pdfViewer.function.PdfFunction;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.IndexColorModel;

/**
 * Builds PdfColorSpace objects from PDF color space arrays and names. ICC spaces are cached per
 * profile stream.
 */
public class ColorSpaceFactory {
	/**
	 * Supplies the tint transform functions for Separation and DeviceN.
	 */
	private DocumentContext resources;
	/**
	 * Keyed by profile stream; holds only profiles that passed the test conversion, so failing
	 * ones are parsed again on each request.
	 */
	private ObjectCache iccCache;
	
	public ColorSpaceFactory(DocumentContext resources) {
		this.resources = resources;
		this.iccCache = new ObjectCache();
	}
	
	/**
	 * Returns null for a name that is neither a device name nor found through a non-null
	 * annotationInfo; any object other than an array or name is rejected.
	 */
	PdfColorSpace createColorSpace(PdfObject pdfColorSpace, AnnotationContext annotationInfo) throws PDFException {
		PdfColorSpace colorSpace = null;
		
		if (pdfColorSpace instanceof PdfArray) {
			colorSpace = createArrayColorSpace((PdfArray)pdfColorSpace, annotationInfo);
		}
		else if (pdfColorSpace instanceof PdfName) {
			colorSpace = createNamedColorSpace((PdfName)pdfColorSpace);
			
			if (colorSpace == null && annotationInfo != null) {
				// The looked-up resource goes through the full path, so it may be an array or
				// another name.
				PdfObject resource = annotationInfo.lookupColorSpace(((PdfName)pdfColorSpace).getName());
				
				if (resource != null) {
					colorSpace = createColorSpace(resource, annotationInfo);
				}
			}
		}
		else {
			throw new PDFException("Invalid color space: " + pdfColorSpace.toString());
		}
		
		return colorSpace;
	}
	
	private PdfColorSpace createNamedColorSpace(PdfName name) {
		PdfColorSpace colorSpace = null;
		String namedElem = name.getName();
		
		// Short names RGB, G and CMYK are accepted alongside the full device names.
		if (PdfUtil.isEqual(namedElem, "DeviceRGB") || PdfUtil.isEqual(namedElem, "RGB")) {
			colorSpace = RgbColorSpace.getInstance();
		}
		else if (PdfUtil.isEqual(namedElem, "DeviceGray") || PdfUtil.isEqual(namedElem, "G")) {
			colorSpace = GrayColorSpace.getInstance();
		}
		else if (PdfUtil.isEqual(namedElem, "DeviceCMYK") || PdfUtil.isEqual(namedElem, "CMYK")) {
			colorSpace = CmykColorSpace.getInstance();
		}
		else if (PdfUtil.isEqual(namedElem, "Pattern")) {
			// A bare Pattern name has no underlying space.
			colorSpace = new PatternColorSpace(null);
		}
		
		return colorSpace;
	}
	
	private PdfColorSpace createArrayColorSpace(PdfArray colorSpaceArray, AnnotationContext annotationInfo) throws PDFException {
		PdfColorSpace colorSpace = null;
		// The first element must be a name; anything else fails the cast.
		String typeName = ((PdfName)colorSpaceArray.get(0)).getName();
		
		if (PdfUtil.isEqual(typeName, "CalGray")) {
			PdfDictionary settings = (PdfDictionary)colorSpaceArray.get(1);
			PdfArray whitePointArray = (PdfArray)settings.get("WhitePoint");
			PdfArray blackPointArray = (PdfArray)settings.get("BlackPoint");

			PdfObject gammaObj = settings.get("Gamma");
			
			colorSpace = new CalGrayColorSpace(whitePointArray, blackPointArray, gammaObj);
		}
		else if (PdfUtil.isEqual(typeName, "CalRGB")) {
			PdfDictionary settings = (PdfDictionary)colorSpaceArray.get(1);
			PdfArray whitePointArray = (PdfArray)settings.get("WhitePoint");
			PdfArray blackPointArray = (PdfArray)settings.get("BlackPoint");

			PdfArray gammaObj = (PdfArray)settings.get("Gamma");
			PdfArray matrixObj = (PdfArray)settings.get("Matrix");
			
			colorSpace = new CalRgbColorSpace(whitePointArray, blackPointArray, gammaObj, matrixObj);
		}
		else if (PdfUtil.isEqual(typeName, "Lab")) {
			PdfDictionary settings = (PdfDictionary)colorSpaceArray.get(1);
			PdfArray whitePointArray = (PdfArray)settings.get("WhitePoint");
		
			// Only WhitePoint is required; BlackPoint and Range stay null when absent.
			if (whitePointArray == null)
				throw new PDFException("Missing white point in Lab color space.");
			
			float[] whiteXYZ = PdfUtil.toFloatArray(whitePointArray);
			float[] blackXYZ = null;
			
			PdfArray blackPointArray = (PdfArray)settings.get("BlackPoint");
			
			if (blackPointArray != null)
				blackXYZ = PdfUtil.toFloatArray(blackPointArray);
			
			float[] rangeA = null;
			float[] rangeB = null;
			
			PdfArray rangeArray = (PdfArray)settings.get("Range");
			
			// Range holds four numbers, split into bounds for a and for b.
			if (rangeArray != null) {
				rangeA = new float[2];
				rangeA[0] = PdfUtil.toFloat(rangeArray.get(0));
				rangeA[1] = PdfUtil.toFloat(rangeArray.get(1));
				
				rangeB = new float[2];
				rangeB[0] = PdfUtil.toFloat(rangeArray.get(2));
				rangeB[1] = PdfUtil.toFloat(rangeArray.get(3));
			}
						
			colorSpace = new LabColorSpace(whiteXYZ, blackXYZ, rangeA, rangeB);
		}
		else if (PdfUtil.isEqual(typeName, "CalCMYK")) {
			// CalCMYK is handled as plain DeviceCMYK.
			colorSpace = CmykColorSpace.getInstance();
		}
		else if (PdfUtil.isEqual(typeName, "Pattern")) {
			PdfColorSpace underlyingColorSpace = null;
			
			// Without a second element, patterns fall back to RGB as their underlying space.
			if (colorSpaceArray.size() > 1) {
				underlyingColorSpace = createColorSpace(colorSpaceArray.get(1), annotationInfo);
			}
			else {
				underlyingColorSpace = RgbColorSpace.getInstance();
			}
			
			colorSpace = new PatternColorSpace(underlyingColorSpace);
		}
		else if (PdfUtil.isEqual(typeName, "Separation")) {
			String name = ((PdfName)colorSpaceArray.get(1)).getName();
			// Index 2 is the alternate space, built recursively; index 3 is the tint transform.
			PdfColorSpace baseColorSpace = createColorSpace(colorSpaceArray.get(2), annotationInfo);
			PdfFunction transform = resources.createFunction(colorSpaceArray.get(3));
			
			colorSpace = new SeparationColorSpace(name, baseColorSpace, transform);
		}
		else if (PdfUtil.isEqual(typeName, "DeviceN")) {
			PdfArray namesArray = (PdfArray)colorSpaceArray.get(1);
			
			PdfColorSpace baseColorSpace = createColorSpace(colorSpaceArray.get(2), annotationInfo);
			PdfFunction transform = resources.createFunction(colorSpaceArray.get(3));
			
			colorSpace = new DeviceNColorSpace(namesArray, baseColorSpace, transform);
		}
		else if (PdfUtil.isEqual(typeName, "Indexed") || PdfUtil.isEqual(typeName, "I")) {
			colorSpace = createIndexedColorSpace(colorSpaceArray, annotationInfo);
		}
		else if (PdfUtil.isEqual(typeName, "ICCBased")) {
			colorSpace = createIccColorSpace(colorSpaceArray, annotationInfo);
		}
		else if (PdfUtil.isEqual(typeName, "DeviceRGB") || PdfUtil.isEqual(typeName, "RGB")) {
			colorSpace = RgbColorSpace.getInstance();
		}
		else if (PdfUtil.isEqual(typeName, "DeviceGray") || PdfUtil.isEqual(typeName, "G")) {
			colorSpace = GrayColorSpace.getInstance();
		}
		else if (PdfUtil.isEqual(typeName, "DeviceCMYK") || PdfUtil.isEqual(typeName, "CMYK")) {
			colorSpace = CmykColorSpace.getInstance();
		}
		else {
			throw new PDFException("Unsupported color space: " + typeName);
		}
		
		return colorSpace;
	}
	
	private PdfColorSpace createIccColorSpace(PdfArray colorSpaceArray, AnnotationContext annotationInfo) throws PDFException {
		PDFStream profileStream = (PDFStream)colorSpaceArray.get(1);
		// Cache lookup by the stream object; a hit skips parsing and the test.
		IccColorSpace colorSpace = (IccColorSpace)iccCache.get(profileStream);
	
		if (colorSpace == null) {
			// N is read before parsing so the fallback can still pick a device space.
			int numComponents = PdfUtil.toInt(profileStream.get("N"));
			
			try {
				ICC_Profile profile = ICC_Profile.getInstance(profileStream.getContentStream());
				
				colorSpace = new IccColorSpace(profile);
				
				// Convert a mid-range sample so that an unusable profile fails here
				ICC_ColorSpace cs = colorSpace.getIccColorSpace();
				float[] test = new float[profile.getNumComponents()];
				
				for (int i=0; i<test.length; i++) {
					// Midpoint of each component's range, e.g. 0.5 for a 0 to 1 component.
					test[i] = cs.getMinValue(i) + (cs.getMaxValue(i) - cs.getMinValue(i)) / 2;
				}
				
				cs.toRGB(test);
				
				iccCache.put(profileStream, colorSpace);
			}
			catch (Throwable ex) {
				PdfObject alternate = profileStream.get("Alternate");
				
				if (alternate == null) {
					// With no Alternate, N picks the device space: 1 gray, 3 RGB, 4 CMYK; other
					// counts throw.
					if (numComponents == 1)
						return GrayColorSpace.getInstance();
					if (numComponents == 3)
						return RgbColorSpace.getInstance();
					else if (numComponents == 4)
						return CmykColorSpace.getInstance();
					else
						throw new PDFException("Invalid ICC based color space.");
				}
				else {
					return createColorSpace(alternate, annotationInfo);
				}
			}
		}
		
		return colorSpace;
	}
	
	private IndexedColorSpace createIndexedColorSpace(PdfArray colorSpaceArray, AnnotationContext annotationInfo) throws PDFException {
		// The base space is built first because its component count sets the bytes per table
		// entry.
		PdfColorSpace baseColorSpace = createColorSpace(colorSpaceArray.get(1), annotationInfo);
		int hival = PdfUtil.toInt(colorSpaceArray.get(2));
		
		// Negative hival is rejected and values above 255 are clamped, since the palette uses
		// 8-bit indices.
		if (hival < 0)
			throw new PDFException("Invalid hival in indexed color space.");
		
		if (hival > 255)
			hival = 255;
		
		PdfObject lookupTableObj = colorSpaceArray.get(3);
		
		byte[] lookupTableData = null;
		
		if (lookupTableObj instanceof PDFStream) {
			lookupTableData = ((PDFStream)lookupTableObj).getContentBytes();
		}
		else if (lookupTableObj instanceof PDFString) {
			lookupTableData = ((PDFString)lookupTableObj).getBytes();
		}
		else {
			throw new PDFException("Invalid lookup table in indexed color space.");
		}
		
		// A short table limits the entries converted: hival 255 with an RGB base and 600 bytes
		// gives 200 entries, and entries 200 to 255 stay black because the palette array starts
		// zeroed.
		int numEntries = Math.min(hival + 1, lookupTableData.length / baseColorSpace.getNumComponents());
		byte[] colorTableData = new byte[3 * (hival + 1)];

		float[] colorCompData = new float[baseColorSpace.getNumComponents()];
		
		for (int i=0; i<numEntries; i++) {
			for (int j=0; j<baseColorSpace.getNumComponents(); j++) {
				// Each byte is read unsigned and scaled to 0..1.
				colorCompData[j] = (lookupTableData[i*baseColorSpace.getNumComponents()+j] & 0xFF) / 255f;
			}
			
			int rgbColor = baseColorSpace.toRgb(colorCompData);
			
			// The packed RGB int is split into red, green and blue bytes from bits 16, 8 and 0.
			colorTableData[i*3]   = (byte)((rgbColor & 0x00FF0000) >> 16);
			colorTableData[i*3+1] = (byte)((rgbColor & 0x0000FF00) >> 8);
			colorTableData[i*3+2] = (byte)(rgbColor & 0x000000FF);
		}
		
		// Eight-bit palette of hival+1 colours without alpha; the raw lookup bytes also go to the
		// color space.
		IndexColorModel cm = new IndexColorModel(8, hival + 1, colorTableData, 0, false);
		
		return new IndexedColorSpace(cm, baseColorSpace, lookupTableData);
	}
}
