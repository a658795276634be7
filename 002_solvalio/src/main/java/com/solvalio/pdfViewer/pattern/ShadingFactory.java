/*
 * Builds Shading paints from shading dictionaries. createShadingPattern handles a shading pattern:
 * it reads the Shading entry and the optional Matrix, then delegates to createShading.
 * createShading resolves the color space through the RenderContext and picks a Shading subclass
 * from ShadingType 1 to 7. An unknown type throws in debug mode; otherwise it yields an
 * UnsupportedShading, so rendering can continue.
 */
package com.solvalio.pdfViewer.pattern;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.resources.RenderContext;
import com.solvalio.pdf.content.resources.ResourceDictionary;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.render.PDFPaint;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.colorspace.PDFColorSpace;

import java.awt.geom.AffineTransform;

/**
 * 
 * A ShadingFactory is responsible for returning a paint corresponding to a Shading
 * dictionary represented by a PdfDictionary 
 *
 */
public abstract class ShadingFactory {

	public static PDFPaint createShadingPattern(PdfDictionary pde, RenderContext context, ResourceDictionary res) throws PDFException {
		// A Shading entry that is not a dictionary fails this cast with ClassCastException. A
		// missing entry gives null, which createShading then dereferences.
		PdfDictionary shadingDict = (PdfDictionary) pde.get("Shading");

		AffineTransform patRat = null;
		PdfArray matPat = (PdfArray) pde.get("Matrix");
		if (matPat != null){
			// The six Matrix numbers go into AffineTransform in array order, which matches the PDF
			// [a b c d e f] layout. For example, [1 0 0 1 50 20] translates by (50,20).
			patRat = new AffineTransform(PdfUtil.toDouble(matPat.getElement(0)), PdfUtil.toDouble(matPat.getElement(1)),
					PdfUtil.toDouble(matPat.getElement(2)), PdfUtil.toDouble(matPat.getElement(3)),
					PdfUtil.toDouble(matPat.getElement(4)), PdfUtil.toDouble(matPat.getElement(5)));
		}

		Shading s = createShading(shadingDict, context, res);
		// Without a Matrix entry, setMatrix receives null.
		s.setMatrix(patRat);

		return s;
	}
	
	public static Shading createShading(PdfDictionary pde, RenderContext context, ResourceDictionary res) throws PDFException {
		Shading result = null;
		
		int shType = PdfUtil.toInt(pde.get(SHADING_TYPE_KEY));
		// The color space is resolved before the type is checked, so even an unsupported shading
		// type first resolves its color space, and a failure there throws.
		PDFColorSpace base = context.getColorSpace(pde.get(COLOR_SPACE_KEY), res);
		
		if (shType == SHADING_FUNCTION_BASED){
			result = new FunctionShading(pde, context, base);
		} else if (shType == SHADING_AXIAL){
			result = new AxialShading(pde, context, base);
		} else if (shType == SHADING_RADIAL){
			result = new RadialShading(pde, context, base);
		} else if (shType == SHADING_FREE_FORM){
			result = new FreeFormShading(pde, context, base);
		} else if (shType == SHADING_LATTICE){
			result = new LatticeShading(pde, context, base);
		} else if (shType == SHADING_COONS){
			// Types 6 and 7 share PatchShading and are told apart by the type constant passed in.
			result = new PatchShading(pde, context, base, SHADING_COONS);
		} else if (shType == SHADING_TENSOR){
			result = new PatchShading(pde, context, base, SHADING_TENSOR);
		} else {
			// In debug mode an unknown type is an error. Otherwise a placeholder shading records
			// the dictionary and the type number.
			if (DebugLog.isDebugMode()) {
				throw new PDFException("Shading type not implemented: " + shType);
			} else {
				result = new UnsupportedShading(pde, shType);
			}
		}
		
		return result;
	}
	
	protected static final String SHADING_TYPE_KEY = "ShadingType";
	protected static final int SHADING_FUNCTION_BASED = 1;
	protected static final int SHADING_AXIAL = 2;
	protected static final int SHADING_RADIAL = 3;
	protected static final int SHADING_FREE_FORM = 4;
	protected static final int SHADING_LATTICE = 5;
	protected static final int SHADING_COONS = 6;
	protected static final int SHADING_TENSOR = 7;
	
	protected static final String COLOR_SPACE_KEY = "ColorSpace";
	
}
