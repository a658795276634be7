/*
 * Holds one snapshot of a scene's graphics state while a content list is walked: the matrix, clip,
 * last outline, fill and stroke colours, the line width and alpha commands, the font command and
 * the text state. The caller keeps a current context and can take copy() to get a second context
 * whose transformation matrix and text matrices change independently of the first, while every
 * other member stays shared between the two.
 */
package com.solvalio.pdf.content.commands.scene;

import com.solvalio.pdf.content.commands.ExtGStateCommand;
import com.solvalio.pdf.content.commands.LineWidthCommand;
import com.solvalio.pdf.content.commands.SetFontCommand;
import com.solvalio.pdfViewer.color.GrayColorSpace;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The graphics state of a scene at one command of a content list: what an element drawn there is
 * drawn with, and where (in the space the scene started in, the page's default space).
 */
public class SceneContext {
	/**
	 * User space to the scene's space (the current transformation matrix).
	 */
	public AffineTransform transform = new AffineTransform();
	/**
	 * The outline of the element last drawn, in the scene's space.
	 */
	public Shape shape;
	/**
	 * The clipping area in the scene's space.
	 */
	public Shape clip;
	/**
	 * Fill and stroke both start in the gray colour space, each with the single component 0 given
	 * below, which is black in that space.
	 */
	public ColorState fillState = new ColorState(GrayColorSpace.getInstance());
	public ColorState strokeState = new ColorState(GrayColorSpace.getInstance());
	public float[] fillComponents = new float[] { 0 };
	public float[] strokeComponents = new float[] { 0 };
	/**
	 * The command that set the line width, or null for the default width.
	 */
	public LineWidthCommand lineScaleOp;
	/**
	 * The graphics state (gs) that set a constant alpha, or null for opaque.
	 */
	public ExtGStateCommand alphaOp;
	/**
	 * The text parameters, and in a text object its matrices.
	 */
	public TextState textState = new TextState();
	/**
	 * The command that set the font (Tf), or null before any.
	 */
	public SetFontCommand fontOp;

	/**
	 * The state at the start of a page: black, no transformation, clipped to the page's box.
	 */
	public SceneContext(Rectangle2D clip) {
		this.clip = clip;
	}

	/**
	 * Used only by copy(), which assigns every field itself; the field initialisers above still
	 * run first.
	 */
	private SceneContext() {
	}

	public SceneContext copy() {
		SceneContext copy = new SceneContext();
		// AffineTransform is mutable, so the matrix is duplicated: a later concatenation on one
		// context leaves the other's matrix untouched.
		copy.transform = new AffineTransform(transform);
		// Shape, clip, colour states, component arrays and commands are shared with the original,
		// not duplicated; only transform and textState get new objects.
		copy.shape = shape;
		copy.clip = clip;
		copy.fillState = fillState;
		copy.strokeState = strokeState;
		copy.fillComponents = fillComponents;
		copy.strokeComponents = strokeComponents;
		copy.lineScaleOp = lineScaleOp;
		copy.alphaOp = alphaOp;
		// TextState.copy duplicates the text and line matrices, so moving the text position in the
		// copy does not move the original's.
		copy.textState = textState.copy();
		copy.fontOp = fontOp;
		return copy;
	}
}
