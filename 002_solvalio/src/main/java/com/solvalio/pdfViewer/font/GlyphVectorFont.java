/*
 * Draws and measures text with a java.awt Font through GlyphVectors. Bytes are decoded by the
 * encoding into glyph codes, turned into a GlyphVector by createGlyphs, and measured by
 * measureGlyphs; drawText and measureBytes share this path through layoutGlyphs. In vertical
 * writing mode, originWidth and rise shift the drawing origin. deriveFont makes a new instance at
 * another size that shares the Font, the glyph code table and both offsets.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.render.RenderContext;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.encoding.Encoding;
import com.solvalio.pdfViewer.font.GlyphCodes;

import java.awt.Font;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class GlyphVectorFont extends VectorFont {
    /**
     * Holds a glyph vector with its advance width, which is unscaled; measureBytes multiplies it
     * by the layout scale.
     */
    protected static class GlyphLayout {
        public GlyphVector glyphs;
        public double width;
        
        public GlyphLayout(GlyphVector glyphVector, double width) {
            glyphs = glyphVector;
            this.width = width;
        }
    }
    
    private int originWidth;
    private int rise;
    
    public GlyphVectorFont(FontBase typeFont, Font font, float size, Encoding encoding, GlyphCodeTable codes, int originWidth, int rise) {
        super(typeFont, font, size, encoding, codes);
        this.originWidth = originWidth;
        this.rise = rise;
    }

    /**
     * Horizontal mode keeps y and moves x to the advance, while vertical mode resets x to 0 and
     * moves y to the advance.
     */
    @Override
    protected void adjustPoint(double advance, Point2D pt) {
        // writing mode 0 is horizontal, otherwise vertical
        if (getWritingMode() == 0) {
            pt.setLocation(advance, pt.getY());
        } else {
            pt.setLocation(0, advance);
        }
    }

    private GlyphLayout layoutGlyphs(byte[] str, LayoutContext tf) {
        GlyphCodes codes = encoding.decodeCodes(str);
        
        char[] offsets = codes.getOffsets(false);
        
        GlyphVector glyphVector = createGlyphs(fontContext, codes);
        
        double width = measureGlyphs(glyphVector, offsets, tf);
        return new GlyphLayout(glyphVector, width);
    }

    @Override
    public double drawText(char[] chars, RenderContext rc, Stroke stroke, AffineTransform at) {
        AffineTransform rcat = rc.graphics.getTransform();
        
        if (getWritingMode() == 1) {
            // Vertical mode shifts left by half of originWidth and moves by rise, both scaled;
            // with originWidth 1000 and scale 12 the x shift is -1000 * 12 / 2000 = -6.
            rc.graphics.translate(-originWidth * getScale() / 2000f, rise * getScale() / 1000);
        }

        rc.graphics.setFont(font);
        // Mirrors the y axis before the glyphs are drawn.
        rc.graphics.scale(1,-1);
        // The chars are turned back into bytes so drawing goes through the same byte decoding as
        // measureBytes.
        GlyphLayout glyphLayout = layoutGlyphs(PDFString.stringToBytes(new String(chars)), rc.getState().textState);

        // Fill, stroke and clip are each applied when the text state's flag is set, so one call
        // can do any combination.
        if (rc.getState().textState.isFill()) {
            rc.drawGlyphs(glyphLayout.glyphs,0,0);
        }

        if (rc.getState().textState.isStroke()) {
            // The given stroke is used only for the outline, and the previous stroke is put back
            // afterwards.
            Stroke oldStroke = rc.graphics.getStroke();
            rc.graphics.setStroke(stroke);
            rc.strokeShape(glyphLayout.glyphs.getOutline());
            rc.graphics.setStroke(oldStroke);
        }

        if (rc.getState().textState.isClip()) {
            rc.clipShape(glyphLayout.glyphs.getOutline());
        }

        if (getWritingMode() == 0) {
            rc.graphics.translate(glyphLayout.width, 0);
        } else {
            rc.graphics.translate(0, glyphLayout.width);
        }
        // Restores the transform captured on entry; the caller advances using the returned width.
        rc.graphics.setTransform(rcat);
        
        return glyphLayout.width;
    }

    public double measureBytes(byte[] str, LayoutContext tf) {
        // Builds a complete glyph vector just to get its width.
        GlyphLayout lyt = layoutGlyphs(str, tf);

        return lyt.width * tf.scale;
    }
    
    @Override
    public FontGlyphs deriveFont(FontBase src, Encoding enc, float ptSize) {
        // The new instance keeps this one's Font, glyph code table, originWidth and rise, and
        // changes only the size and encoding.
        return new GlyphVectorFont(src, font, ptSize, enc, glyphCodes, originWidth, rise);
    }
}
