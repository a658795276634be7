/*
 * Tracks the text parameters and the two text matrices that a content stream's text operators
 * change. setTextMatrix sets both matrices, moveLine advances the line matrix and resets the text
 * matrix to it, getLineStart measures how far the text matrix has moved from the line start, and
 * syncLineMatrix makes the current position the new line start. copy gives an independent snapshot
 * for a copied scene context.
 */
package com.solvalio.pdf.content.commands.scene;

import com.solvalio.pdfViewer.font.FontBase;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

/**
 * The text state of a scene (PDF 9.3): the text parameters the graphics state carries, and, in a
 * text object, the text matrix and the text line matrix.
 */
public class TextState {
	/**
	 * Tc, in unscaled text space units.
	 */
	public double charSpacing;
	/**
	 * Tw, in unscaled text space units.
	 */
	public double wordSpacing;
	/**
	 * Tz as a fraction: 1 is 100 percent.
	 */
	public double horizontalScale = 1;
	/**
	 * The leading (TL), in unscaled text space units.
	 */
	public double scale;
	/**
	 * Ts, in unscaled text space units.
	 */
	public double rise;
	/**
	 * Tr: 0 fill, 1 stroke, 2 fill and stroke, 3 invisible, 4 to 7 the same and clip.
	 */
	public int renderMode;
	/**
	 * The font set by Tf, at its size; null before any.
	 */
	public FontBase font;

	/**
	 * Both matrices are owned by this object; the setters store copies, so no caller's matrix is
	 * ever aliased.
	 */
	private AffineTransform textMatrix = new AffineTransform();
	private AffineTransform lineMatrix = new AffineTransform();

	/**
	 * Returns the live matrix, not a copy: changing it moves the text position while the line
	 * matrix stays where it is.
	 */
	public AffineTransform getTextMatrix() {
		return textMatrix;
	}

	/**
	 * Sets the text matrix and the text line matrix (Tm; BT sets both to the identity).
	 */
	public void setTextMatrix(AffineTransform matrix) {
		textMatrix = new AffineTransform(matrix);
		lineMatrix = new AffineTransform(matrix);
	}

	/**
	 * Starts the next line at tx, ty from the start of the current one (Td): both matrices become
	 * the line matrix translated by tx, ty.
	 */
	public void moveLine(double tx, double ty) {
		// translate concatenates, so tx and ty are in the line's text space: with a line matrix of
		// scale 2 at (100, 700), Td 10 -12 puts the new line at (120, 676).
		lineMatrix.translate(tx, ty);
		// A separate copy, so later changes to the text matrix leave the line start in place.
		textMatrix = new AffineTransform(lineMatrix);
	}

	/**
	 * Where the text matrix stands from the start of the line, in the line's text space: the
	 * operands of a Td that starts a line where the text matrix is now.
	 */
	public double[] getLineStart() {
		try {
			// The inverse of the line matrix times the text matrix is the text matrix seen from
			// the line start, and its translation is the Td operands: with the line at (100, 700)
			// scale 2 and the text matrix at (130, 700), this gives 15, 0.
			AffineTransform offset = lineMatrix.createInverse();
			offset.concatenate(textMatrix);
			return new double[] { offset.getTranslateX(), offset.getTranslateY() };
		} catch (NoninvertibleTransformException e) {
			// A line matrix with a zero scale has no inverse; the offset is then taken as none.
			return new double[] { 0, 0 };
		}
	}

	/**
	 * Starts the line where the text matrix stands, as a Td to getLineStart() does.
	 */
	public void syncLineMatrix() {
		lineMatrix = new AffineTransform(textMatrix);
	}

	public TextState copy() {
		TextState copy = new TextState();
		copy.charSpacing = charSpacing;
		copy.wordSpacing = wordSpacing;
		copy.horizontalScale = horizontalScale;
		copy.scale = scale;
		copy.rise = rise;
		copy.renderMode = renderMode;
		copy.font = font;
		copy.textMatrix = new AffineTransform(textMatrix);
		copy.lineMatrix = new AffineTransform(lineMatrix);
		return copy;
	}
}
