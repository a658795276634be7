/*
 * Turns pattern dictionaries into paints and caches one paint per dictionary. getPattern is the
 * entry point: it returns the cached paint, or calls createPattern and stores the result.
 * createPattern dispatches on PatternType. Type 1 must be a stream and becomes a TilingPattern;
 * type 2 is passed to ShadingFactory with an optional resource dictionary. Both share the
 * RenderContext given to the constructor.
 */
package com.solvalio.pdfViewer.pattern;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.resources.RenderContext;
import com.solvalio.pdf.content.resources.ResourceDictionary;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.render.PDFPaint;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.util.Hashtable;

public class PatternFactory {
	
	private Hashtable<PdfDictionary, PDFPaint> cache;
	private RenderContext context;
	
	public PatternFactory(RenderContext context){
		cache = new Hashtable<PdfDictionary, PDFPaint>();
		this.context = context;
	}
	
	public PDFPaint getPattern(PdfDictionary pde) throws PDFException{
		// Hashtable rejects null keys, so a null dictionary throws NullPointerException here. When
		// creation throws, nothing is stored and the next call tries again.
		PDFPaint result = (PDFPaint) cache.get(pde);
		
		if (result == null){
			result = createPattern(pde);
			// Every branch of createPattern either produces a paint or throws, so no null value
			// reaches the Hashtable.
			cache.put(pde, result);
		}
		
		return result;
	}

	private PDFPaint createPattern(PdfDictionary pde) throws PDFException {
		PDFPaint result = null;
		
		// Any PatternType other than 1 or 2 ends in the "Unknown pattern type" exception below.
		int patType = PdfUtil.toInt(pde.get(PATTERN_TYPE_KEY));
		if (patType == 1){ // Tiling pattern
			// A tiling pattern needs the stream's content, so a plain dictionary with PatternType
			// 1 is rejected.
			if (pde instanceof PDFStream) {
				result = new TilingPattern((PDFStream) pde, context);
			} else {
				throw new PDFException("Invalid pattern object.");
			}		
		} else if (patType == 2){ // Shading pattern
			ResourceDictionary res = null;
			PdfObject resObj = pde.get("Resources");
			// The resources are wrapped only when the pattern has a Resources dictionary;
			// otherwise null is passed on. The ResourceDictionary is built from the pattern
			// dictionary itself, not from resObj.
			if (resObj != null && resObj instanceof PdfDictionary) {
				res = new ResourceDictionary(pde);
			}
			
			result = ShadingFactory.createShadingPattern(pde, context, res);
		} else {
			throw new PDFException("Unknown pattern type: " + patType);
		}
		
		return result;
	}
	
	// Pattern
	protected static final String PATTERN_TYPE_KEY = "PatternType";
	
	// Tiling
	protected static final String PAINT_TYPE_KEY = "PaintType";
	protected static final int PAINT_TYPE_COLORED = 1;
	protected static final int PAINT_TYPE_UNCOLORED = 2;
	
	protected static final String TILING_TYPE_KEY = "TilingType"; 
	protected static final int TILING_CONSTANT_SPACING = 1;
	protected static final int TILING_NO_DISTORTION = 2;
	protected static final int TILING_FASTER = 2;
	
	protected static final String BBOX_KEY = "BBox";
	protected static final String X_STEP_KEY = "XStep";
	protected static final String Y_STEP_KEY = "YStep";
	protected static final String RESOURCES_KEY = "Resources";
	
	protected static final String MATRIX_KEY = "Matrix";

}
