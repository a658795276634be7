package com.solvalio.pdf.font;

import com.solvalio.pdf.PDFException;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A Font backed by an EmbeddedFont. Two instances are equal when font id, transform and exact
 * float size all match.
 */
public class PdfCustomFont extends Font {
	private EmbeddedFont descriptor;
	private AffineTransform transform;
	
	public PdfCustomFont(EmbeddedFont descriptor, float pointSize) throws PDFException {
		// A font must be initialized with its real name and style.
		super(descriptor.getFontName(), descriptor.getStyle(), (int)pointSize);
		
		// Set the size to the real font size - the super constructor above may have messed with it.
		this.pointSize = pointSize;
		
		this.descriptor = descriptor;
		// Keeps the transform Font assigned itself.
		this.transform = super.getTransform();
	}
	
	public PdfCustomFont(EmbeddedFont descriptor, float pointSize, AffineTransform at) throws PDFException {
		// A font must be initialized with its real name and style.
		super(descriptor.getFontName(), descriptor.getStyle(), (int)pointSize);
		
		// Set the size to the real font size - the super constructor above may have messed with it.
		this.pointSize = pointSize;
		
		this.descriptor = descriptor;
		this.transform = at;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null) {
			if (o instanceof PdfCustomFont) {
				PdfCustomFont font2 = (PdfCustomFont) o;
				
				EmbeddedFont descriptor1 = getDescriptor();
				EmbeddedFont descriptor2 = font2.getDescriptor();

				try {
					if (descriptor1.getFontId().equals( descriptor2.getFontId()) && 
							getTransform().equals(font2.getTransform()) && getSize2D() == font2.getSize2D())
						return true;
				} catch (PDFException e) {
					// A font id that cannot be read counts as not equal.
					return false;
				}
			}
		}
		
		return false;
	}

	public EmbeddedFont getDescriptor() {
		return descriptor;
	}
		
	@Override
	public AffineTransform getTransform() {
		// The second constructor may store null, in which case the Font's own transform is used.
		if (transform == null)
			transform = super.getTransform();
		
		return transform;
	}

	@Override
	public Font deriveFont(AffineTransform trans) {
		if (trans == null)
			throw new IllegalArgumentException();
		
		try {
			// Cloned so this font's transform stays unchanged. Concatenating applies trans before
			// the existing transform. Any failure returns null instead of a font.
			AffineTransform newTrans = (AffineTransform) getTransform().clone();
			newTrans.concatenate(trans);
			return new PdfCustomFont(descriptor, getSize2D(), newTrans);
		}
		catch (Exception ex) {
		}

		return null;
	}

	public EmbeddedFontMetrics createMetrics() {
		return new EmbeddedFontMetrics(descriptor, getSize2D(), transform, this);
	}
	
	@Override
	public Rectangle2D getStringBounds(String s, FontRenderContext ctx) {
		EmbeddedFontMetrics metrics = createMetrics();
		// ctx is not used. Bounds come from a new metrics object built from the descriptor.
		return  metrics.getStringBounds(s, null);
	}
}
