/*
 * Builds paint objects for PDF pattern dictionaries and caches one per dictionary, so repeated
 * lookups reuse the same paint. getPattern checks the cache first; on a miss, createPattern reads
 * PatternType. Type 1 must be a stream and becomes a TilingPattern, type 2 goes to ShadingFactory,
 * and any other type raises PDFException. The page resources given to the constructor are passed
 * to every pattern it builds.
 */
package com.solvalio.pdfViewer.pattern;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.render.PatternPaint;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.resources.fonts.GraphicsState;
import com.solvalio.pdf.resources.fonts.PageResources;

import java.util.Hashtable;

public class PatternCache {
	/**
	 * Hashtable rejects null keys, so getPattern(null) throws NullPointerException before any
	 * parsing.
	 */
	private Hashtable<PdfDictionary, PatternPaint> cache = new Hashtable<PdfDictionary, PatternPaint>();

	protected static final String PATTERN_TYPE_KEY = "PatternType";
	protected static final String PAINT_TYPE_KEY = "PaintType";
	protected static final int TYPE_TILING = 1;
	protected static final int TYPE_SHADING = 2;
	protected static final String TILING_TYPE_KEY = "TilingType";
	protected static final int TILING_CONSTANT_ONE = 1;
	protected static final int TILING_CONSTANT_TWO = 2;
	protected static final int TILING_CONSTANT_THREE = 2;
	protected static final String BBOX_KEY = "BBox";
	protected static final String XSTEP_KEY = "XStep";
	protected static final String YSTEP_KEY = "YStep";
	protected static final String RESOURCES_KEY = "Resources";
	protected static final String MATRIX_KEY = "Matrix";
	
	private PageResources colorSpaces;
	
	public PatternCache(PageResources colorSpaces) {
		this.colorSpaces = colorSpaces;
	}
	
	public PatternPaint getPattern(PdfDictionary obj) throws PDFException {
		PatternPaint pp = cache.get(obj);
        if (pp != null) {
            return pp;
        }

        // A failure throws before the put, so nothing is cached for a bad pattern and the next
        // call tries again.
        pp = createPattern(obj);

        cache.put(obj, pp);

        return pp;
	}
	
	private PatternPaint createPattern(PdfDictionary obj) throws PDFException {
		int type = PdfUtil.toInt(obj.get(PatternCache.PATTERN_TYPE_KEY));
		
		if (type == PatternCache.TYPE_TILING) {
			if(!(obj instanceof PDFStream))
				throw new PDFException("Invalid pattern object.");
			return new TilingPattern((PDFStream)obj, colorSpaces);
		} else if (type == PatternCache.TYPE_SHADING) {
			// Stays null unless Resources is present and is a dictionary, and the shading factory
			// then receives null.
			GraphicsState resources = null;
			PdfObject obj2 = obj.get(PatternCache.RESOURCES_KEY);
			if(obj2 != null && obj2 instanceof PdfDictionary)
				resources = new GraphicsState(obj);
			return ShadingFactory.createShadingPattern(obj, colorSpaces, resources);
		} else {
			throw new PDFException("Unknown pattern type: " + type);
		}
	}
}
