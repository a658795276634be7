/*
 * Builds the appearance of an annotation as a PDF form XObject: the constructor makes a
 * ContentStream marked as a form with a bounding box, and later calls append drawing operators to
 * it in call order. Colors set with setStrokeColor and setFillColor are written to the stream at
 * once and also kept in fields. The paint, fill and stroke methods read those fields to decide
 * which operators to emit. Resources the drawing uses (graphics states, fonts, XObjects) are added
 * to the document through the DocumentContext's object writer and named in an AnnotationContext
 * bound to the same stream, so a name used in the stream resolves in the form's resources.
 */
package com.solvalio.pdf.dialogs;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.compositing.BlendComposite;
import com.solvalio.pdf.compositing.MultiplyBlendMode;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.settings.ImageCompression;
import com.solvalio.pdf.font.AnnotationContext;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.font.EmbeddedFont;
import com.solvalio.pdf.font.PdfFontFactory;
import com.solvalio.pdfViewer.font.FontBase;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class AppearanceBuilder
{
    /**
     * The form XObject under construction; every drawing method appends to it, so the order of
     * calls is the order of operators.
     */
    private ContentStream content;
    private DocumentContext resources;
    /**
     * Names the resources of content; it is created over that stream in the constructor, so the
     * names it hands out belong to this form.
     */
    private AnnotationContext resourceRegistry;

    /**
     * Null means no stroke: strokeShape draws nothing, and paintShape only fills.
     */
    private Color strokeColor = null;
    /**
     * Null means no fill: fillShape draws nothing, and paintShape falls back to strokeShape.
     */
    private Color fillColor = null;

    public AppearanceBuilder(Rectangle2D aBBox, DocumentContext aResourceHandler) throws PDFException
    {
        content = new ContentStream();
        resources = aResourceHandler;
        resourceRegistry = new AnnotationContext(content);
        content.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
        content.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
        content.put("FormType", new PdfInteger(1));  //$NON-NLS-1$
        // BBox is [llx lly urx ury], so a rectangle at (10, 20) sized 100 by 50 gives [10 20 110
        // 70].
        PdfArray bbox = new PdfArray();
        bbox.add(new PdfNumber(aBBox.getX()));
        bbox.add(new PdfNumber(aBBox.getY()));
        bbox.add(new PdfNumber(aBBox.getX() + aBBox.getWidth()));
        bbox.add(new PdfNumber(aBBox.getY() + aBBox.getHeight()));
        content.put("BBox", bbox); //$NON-NLS-1$
    }

    public ContentStream getContent() {
        return content;
    }

    public void setStrokeColor(Color aColor)
    {
        // The field is kept even when null so the paint methods know stroking is off; a null color
        // writes nothing, which leaves the stream's current stroke color in effect.
        strokeColor = aColor;
        if (aColor != null)
            writeColor(aColor, "RG"); //$NON-NLS-1$
    }

    public void setBorderColor(Color aColor)
    {
        setStrokeColor(aColor);
    }

    public void setFillColor(Color aColor)
    {
        fillColor = aColor;
        if (aColor != null)
            writeColor(aColor, "rg"); //$NON-NLS-1$
    }

    /**
     * Writes each 0–255 component scaled to 0–1, then the operator: pure red with "RG" gives "1.0
     * 0.0 0.0 RG", which sets the stroke color, while "rg" sets the fill color.
     */
    private void writeColor(Color aColor, String anOp)
    {
        content.append(Double.toString(aColor.getRed() / 255.0));
        content.append(" "); //$NON-NLS-1$
        content.append(Double.toString(aColor.getGreen() / 255.0));
        content.append(" "); //$NON-NLS-1$
        content.append(Double.toString(aColor.getBlue() / 255.0));
        content.append(" "); //$NON-NLS-1$
        content.append(anOp);
        content.append("\n"); //$NON-NLS-1$
    }

    public void applyComposite(Composite aComposite, float anAlpha) throws PDFException
    {
        // An AlphaComposite uses its own alpha and ignores anAlpha; a Multiply BlendComposite uses
        // anAlpha with the blend mode name; any other composite throws before anything is written.
        TextFormatter state;
        if (aComposite instanceof AlphaComposite)
        {
            state = new TextFormatter(((AlphaComposite)aComposite).getAlpha(), ((AlphaComposite)aComposite).getAlpha(), null);
        }
        else if (aComposite instanceof BlendComposite && ((BlendComposite)aComposite).getBlendMode() instanceof MultiplyBlendMode)
        {
            state = new TextFormatter(anAlpha, anAlpha, "Multiply"); //$NON-NLS-1$
        }
        else
            throw new PDFException("Composite not supported " + aComposite.getClass().getName()); //$NON-NLS-1$
        // The state object is added to the document, registered in this form's resources, then
        // selected with "/name gs", which affects only what is drawn after it.
        PDFReference stateRef = resources.getObjectWriter().addObject(state);
        String stateName = resourceRegistry.addGraphicsState(stateRef);
        content.append("/"); //$NON-NLS-1$
        content.append(stateName);
        content.append(" gs\n"); //$NON-NLS-1$
    }

    public AnnotationContext getResourceRegistry()
    {
        return resourceRegistry;
    }

    public PdfFontFactory getFonts()
    {
        return resources.getFonts();
    }

    /**
     * A renderer without its own font dictionary falls back to the standard font matching its
     * name, in WinAnsiEncoding. The returned string is the font's name in this form's resources.
     */
    public String resolveFontName(FontBase aTextRenderer, String aSuggestedName) throws PDFException
    {
        PDFReference fontRef = aTextRenderer.getFontDict();
        if (fontRef == null)
        {
            int fontIndex = PdfFontFactory.standardFontIndex(aTextRenderer.getName());
            fontRef = resources.getFonts().getStandardFont(fontIndex, "WinAnsiEncoding").getReference(); //$NON-NLS-1$
            if (fontRef == null)
                throw new PDFException("Font resource not found"); //$NON-NLS-1$
        }

        return resourceRegistry.addFont(fontRef, aSuggestedName);
    }

    /**
     * Registers the font's reference with no suggested name and drops the name it gets back;
     * nothing is written to the stream. setFont, useFont and addFont(EmbeddedFont) do only this,
     * and getFontName can find the name later.
     */
    public void applyFont(EmbeddedFont aFont) throws PDFException
    {
        resourceRegistry.addFont(aFont.getReference(), null);
    }

    public void setFont(EmbeddedFont aFont) throws PDFException
    {
        applyFont(aFont);
    }

    public void useFont(EmbeddedFont aFont) throws PDFException
    {
        applyFont(aFont);
    }

    public void addFont(EmbeddedFont aFont) throws PDFException
    {
        applyFont(aFont);
    }

    public String addFont(FontBase aTextRenderer, String aSuggestedName) throws PDFException
    {
        return resolveFontName(aTextRenderer, aSuggestedName);
    }

    /**
     * Registers a font dictionary in the form's resources and returns its name there. A
     * dictionary that is not yet an object of the document is added to it first.
     */
    public String addFontResource(PdfDictionary aFontDict) throws PDFException
    {
        PDFReference fontRef = aFontDict.getReference();
        if (fontRef == null)
            fontRef = resources.getObjectWriter().addObject(aFontDict);
        return resourceRegistry.addFont(fontRef, null);
    }

    /**
     * Enters a form (or image) XObject in the form's resources, under the suggested name when
     * that is free, and returns its name; the caller draws it with "/name Do". A stream that is
     * not yet an object of the document is added to it first; one without /Type is given
     * /Type /XObject (optional for an XObject), which tells the resources where it goes.
     */
    public String addXObjectResource(PDFStream anXObject, String aSuggestedName) throws PDFException
    {
        PDFReference ref = anXObject.getReference();
        if (ref == null)
            ref = resources.getObjectWriter().addObject(anXObject);
        if (anXObject.get("Type") == null) //$NON-NLS-1$
            anXObject.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
        return resourceRegistry.addResource(ref, aSuggestedName);
    }

    /**
     * The document the fonts of the form are embedded in and looked up from.
     */
    public DocumentContext getFontContext()
    {
        return resources;
    }

    public String getResourceName(PDFReference aReference)
    {
        return resourceRegistry.getResourceNames().nameOf(aReference);
    }

    /**
     * The name under which a font added to the form stands in its resources, given what tells
     * the font from the others (EmbeddedFont.getFontId(): its reference, or its dictionary once
     * that is written); null when the font was not added.
     */
    public String getFontName(Object aFontId)
    {
        PDFReference ref = aFontId instanceof PdfDictionary ? ((PdfDictionary) aFontId).getReference() : aFontId instanceof PDFReference ? (PDFReference) aFontId : null;
        return ref == null ? null : getResourceName(ref);
    }

    /**
     * A null dash array writes "[] 0 d", a solid line. Otherwise each dash length and the phase
     * are cut to ints before writing, so dashes {3.5, 2} with phase 1.5 give the array [3 2] and
     * phase 1. Width, caps and joins of the stroke are not written here.
     */
    public void setStroke(BasicStroke aStroke)
    {
        float[] dashes = aStroke.getDashArray();
        if (dashes == null)
        {
            content.append("[] 0 "); //$NON-NLS-1$
            content.appendOperator("d"); //$NON-NLS-1$
        }
        else
        {
            PdfArray arr = new PdfArray();
            for (int i = 0; i < dashes.length; i++)
                arr.add(new PdfInteger((int)dashes[i]));
            content.appendObject(arr);
            content.append(Integer.toString((int)aStroke.getDashPhase()));
            content.append(" "); //$NON-NLS-1$
            content.appendOperator("d"); //$NON-NLS-1$
        }
    }

    public void setLineWidth(float aLineWidth) {
        // Negative widths are ignored and the width already in effect stays; zero is written.
        if (aLineWidth >= 0)
            content.writeLineWidth(aLineWidth);
    }

    public void paintShape(Shape aShape)
    {
        // With both colors set, a rectangle becomes "re" followed by "b" (close, fill with nonzero
        // winding, stroke), and other shapes go to fillStrokePath. With only one color set, the
        // matching single operation is used; with neither, nothing is drawn.
        if (fillColor == null)
            strokeShape(aShape);
        else if (strokeColor == null)
            fillShape(aShape);
        else if (aShape instanceof Rectangle2D)
        {
            Rectangle2D r = (Rectangle2D)aShape;
            content.writeOperator("re", new double[] {r.getX(), r.getY(), r.getWidth(), r.getHeight()}); //$NON-NLS-1$
            content.appendOperator("b"); //$NON-NLS-1$
        }
        else
            content.fillStrokePath(aShape.getPathIterator(null), 1);
    }

    public void fillShape(Shape aShape)
    {
        if (fillColor == null)
            return;
        
        // Rectangles are written directly as "x y w h re f"; other shapes go through a GeneralPath
        // copy.
        if (aShape instanceof Rectangle2D)
        {
            Rectangle2D r = (Rectangle2D) aShape;
            content.writeOperator("re", new double[] { r.getX(), r.getY(), r.getWidth(), r.getHeight()}); //$NON-NLS-1$
            content.appendOperator("f"); //$NON-NLS-1$
        }
        else
        {
            // Only the copy is set to nonzero winding, so the shape passed in keeps its own rule.
            GeneralPath gp = new GeneralPath(aShape);
            gp.setWindingRule(GeneralPath.WIND_NON_ZERO);
            content.fillPath(gp);
        }
    }

    public void strokeShape(Shape aShape)
    {
        if(strokeColor == null)
            return;

        // Rectangles become "x y w h re S"; other shapes are written by strokePath from their path
        // iterator.
        if (aShape instanceof Rectangle2D)
        {
            Rectangle2D r = (Rectangle2D)aShape;
            content.writeOperator("re", new double[] {r.getX(), r.getY(), r.getWidth(), r.getHeight()}); //$NON-NLS-1$
            content.appendOperator("S"); //$NON-NLS-1$
        }
        else
            content.strokePath(aShape.getPathIterator(null));
    }

    /**
     * Registers any reference under the suggested name through addResource, the same call
     * addXObjectResource uses; nothing here checks that the reference is a font.
     */
    public String getFontReference(PDFReference aRef, String aSuggestName) throws PDFException {
        return resourceRegistry.addResource(aRef, aSuggestName);
    }

    /**
     * Intersects the clip with the shape (nonzero winding): what follows is drawn only inside it.
     */
    public void setClip(Shape aShape)
    {
        // n ends the path without painting it, so only the clip changes; in PDF the clip can only
        // shrink until the graphics state is restored.
        content.appendPath(aShape.getPathIterator(null));
        content.appendOperator("W"); //$NON-NLS-1$
        content.appendOperator("n"); //$NON-NLS-1$
    }

    public void transform(AffineTransform aTransform)
    {
        // cm multiplies the matrix onto the current transformation, so successive transforms build
        // on each other in call order.
        content.writeMatrix(aTransform, "cm"); //$NON-NLS-1$
    }

    public void drawImage(Image anImage, ImageCompression aCompressionOptions) throws PDFException
    {
        // The image is wrapped as an image XObject, added to the document so that it gets a
        // reference, registered in the form's resources, and drawn by the name returned.
        ImageXObject xobject = new ImageXObject(anImage, aCompressionOptions);
       
        resources.getObjectWriter().addObject(xobject);
        
        String ref = resourceRegistry.addXObject(xobject.getReference());
        
        content.drawXObject(ref);
    }
    
    public void drawImageXObject(ImageXObject aXObject) throws PDFException
    {
        // Adds the caller's XObject to the document on each call, then registers it and draws it
        // by name as drawImage does.
        resources.getObjectWriter().addObject(aXObject);
        
        String ref = resourceRegistry.addXObject(aXObject.getReference());
        
        content.drawXObject(ref);
    }
}
