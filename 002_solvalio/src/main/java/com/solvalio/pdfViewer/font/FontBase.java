/*
 * Abstract base for fonts. It holds the name, a reference to the PDF font dictionary, an Encoding
 * and a FontGlyphs metrics object. Decoding and encoding calls go to the encoding, while drawing,
 * measuring and glyph queries go to the metrics. Subclasses supply the size-dependent queries and
 * withSize. Metrics must be set before the forwarding methods are used; only getDisplayName and
 * getStyleFlags allow it to be null. isSubsetFont looks in the font dictionary for subset-style
 * names.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.text.GlyphRun;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.render.RenderContext;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdfViewer.encoding.Encoding;
import com.solvalio.pdfViewer.font.GlyphCodes;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

public abstract class FontBase {
    protected String name;
    /**
     * Stays -1 until setFontIndex is called.
     */
    protected int fontIndex = -1;

    public final static int FLAG_DEFAULT = 1;
    protected PDFReference fontDict;

    protected Encoding encoding;
    protected FontGlyphs metrics;
    private boolean fakeBold;
    private boolean italic;
    
    /**
     * Six uppercase letters, a plus sign, then anything: "ABCDEF+Helvetica" matches, "Helvetica"
     * and "ABC+Helvetica" do not.
     */
    private static final String SUBSET_PATTERN = "[A-Z]{6}[+].*";

    /**
     * CIDFont passes null metrics here and assigns them afterwards in its own constructor.
     */
    protected FontBase(String name, FontGlyphs metrics, Encoding encoding, PDFReference fontDict) {
        this.metrics = metrics;
        this.encoding = encoding;
        this.name = name;
        this.fontDict = fontDict;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return metrics != null ? metrics.getDisplayName() : name;
    }

    public int getStyleFlags() {
        return metrics != null ? metrics.getStyleFlags() : 0;
    }

    public void setMetrics(FontGlyphs metrics) {
        this.metrics = metrics;
    }

    public FontGlyphs getMetrics() {
        return metrics;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    /**
     * Keeps the metrics on the same encoding as the font, so metrics must already be set.
     */
    public void setEncoding(Encoding encoding) {
        this.encoding = encoding;
        metrics.setEncoding(encoding);
    }

    public abstract FontBase withSize(float size);
    protected abstract double getGlyphWidth(char c, double size);
    public abstract boolean isStandard();
    protected abstract boolean hasGlyph(char c);
    public abstract double getSize();
    protected abstract boolean hasBoundsFor(char c, double size);
    protected abstract double getCharAdvance(char c, double size);
    public abstract boolean isVertical();
	
    public GlyphCodes decodeCodes(byte[] bytes) {
        return encoding.decodeCodes(bytes);
    }

    public GlyphCodes decodeString(String bytes) {
        return encoding.decodeString(bytes);
    }
    
    public GlyphCodes decodeChars(char[] chars) {
        return encoding.decodeChars(chars);
    }

    public void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    public float getScale() {
        return metrics.getScale();
    }

    public double drawText(char chars[], RenderContext rc, Stroke stroke, AffineTransform at) {
        return metrics.drawText(chars, rc, stroke, at);
    }

    public double measureChars(char[] chars, LayoutContext layout) {
        return metrics.measureChars(chars, layout);
    }

    public double getCharWidth(char ch) {
        return metrics.getCharWidth(ch);
    }

    public double getLeading() {
        return metrics.getLeading();
    }

    public int getWritingMode() {
        return metrics.getWritingMode();
    }

    public Shape getGlyphOutline(char o) {
        return metrics.getGlyphOutline(o);
    }

    public int getFontWeight() {
        return metrics.getFontWeight();
    }

    public GlyphRun getGlyphBounds(char[] chars, LayoutContext layoutContext) {
        return metrics.getGlyphBounds(chars, layoutContext);
    }

    public boolean getFakeBold() {
        return fakeBold;
    }

    public void setFakeBold(boolean fakeBold) {
        this.fakeBold = fakeBold;
    }
    
    public byte[] encodeString(String s, boolean safe) {
    	return encoding.encodeString(s, safe);
    }
    
    public boolean containsString(String s) {
    	return metrics.containsString(s);
    }
    
    public boolean isEmbedded() {
    	return false;
    }
    
    public PDFReference getFontDict() {
    	return fontDict;
    }
    
    public void setFontDict(PDFReference fontDict) {
        this.fontDict = fontDict;
    }
    
    public int getFontIndex() {
        return fontIndex;
    }
    
    public boolean isVectorFont() {
        return metrics instanceof VectorFont;
    }
    
    public double getAscent() {
        return metrics.getAscent();
    }
    
    public double getDescent() {
        return metrics.getDescent();
    }
    
    /**
     * Decodes the whole byte array on each call, just to ask whether the result is valid.
     */
    public boolean isValidCodes(byte[] codes) {
        return encoding.decodeCodes(codes).isValid();
    }
    
    public GlyphVectorInfo createGlyphVector(LayoutContext layoutContext, FontRenderContext frc, char[] chars) {
        return metrics.createGlyphVector(layoutContext, frc, chars);
    }
    public GlyphVectorInfo createGlyphVectorFromArray(LayoutContext layoutContext, FontRenderContext frc, PdfArray array) {
        return metrics.createGlyphVectorFromArray(layoutContext, frc, array);
    }
    
    public double[] getDisplacement() {
        // Offset to the next line: zero across and minus the leading vertically.
        return new double[] {0, -getLeading() };
    }
    
    public boolean isSubsetFont() {
        // Checks in order: BaseFont, then for Type0 the first descendant's FontName, then the
        // FontName in the font descriptor. Any exception, such as a failed cast or a missing
        // DescendantFonts array, gives false.
        try {
            PdfDictionary fontDictObj = (PdfDictionary) fontDict.getObject();
            PdfObject baseFont = fontDictObj.getObject("BaseFont"); //$NON-NLS-1$
            // 1. Check the name of the font to see if it looks suspiciously like a subset font.
            if (baseFont != null && baseFont.getValue().matches(SUBSET_PATTERN))
                return true;
            
            PdfDictionary fontDescriptor = null;
            PdfObject subTypeObj = fontDictObj.getObject("Subtype"); //$NON-NLS-1$
            // The empty default lets the Type0 comparison run when Subtype is absent.
            String subtype = ""; //$NON-NLS-1$
            if (subTypeObj != null) {
                subtype = fontDictObj.getObject("Subtype").getValue(); //$NON-NLS-1$
            }
    
            // 2. If a type0 font, check the name of the font in the descendant.
            if (subtype.equals("Type0")) { //$NON-NLS-1$
                PdfArray descendant = (PdfArray) fontDictObj.getObject("DescendantFonts"); //$NON-NLS-1$
                // Only the first descendant is examined, and it must be a direct dictionary or the
                // cast throws.
                PdfDictionary descendantFont = (PdfDictionary) descendant.get(0);
                PdfObject morebaseFont = descendantFont.getObject("FontName"); //$NON-NLS-1$
                if (morebaseFont != null && morebaseFont.getValue().matches(SUBSET_PATTERN))
                    return true;
                
                // Also grab the font descriptor for later comparison below.
                PdfObject descendantFontDescriptor = descendantFont.getObject("FontDescriptor"); //$NON-NLS-1$
                if (descendantFontDescriptor instanceof PdfDictionary)
                    fontDescriptor = (PdfDictionary) descendantFontDescriptor;
                else if (descendantFontDescriptor instanceof PDFReference)
                    fontDescriptor = (PdfDictionary) ((PDFReference) descendantFontDescriptor).getObject();
            } else {
                PdfObject fontDescriptorRef = fontDictObj.getObject("FontDescriptor"); //$NON-NLS-1$
                if (fontDescriptorRef instanceof PdfDictionary)
                    fontDescriptor = (PdfDictionary) fontDescriptorRef;
                else if (fontDescriptorRef instanceof PDFReference)
                    fontDescriptor = (PdfDictionary) ((PDFReference) fontDescriptorRef).getObject();
            }
            // A font with no descriptor and no subset-style name is treated as not a subset.
            if (fontDescriptor == null)
                return false;
            
            // 3. Grab the font descriptor, and see if there's an embedded font with a subset-y name.
            PdfObject fontName = fontDescriptor.getObject("FontName"); //$NON-NLS-1$
            if (fontName == null || !fontName.getValue().matches(SUBSET_PATTERN)) {
                return false;
            }
        } catch (Exception e) { // NOSONAR
            return false;
        }
        return true;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean getItalic() {
        return italic;
    }

	public boolean containsChar(char charCode) {
		return metrics.containsChar(charCode);
	}

    public String getFamilyName() {
        return metrics.getFamilyName();
    }

    public String getStyleName() {
        return metrics.getStyleName();
    }

	public boolean isFixedPitch() {
		return metrics.isFixedPitch();
	}
}
