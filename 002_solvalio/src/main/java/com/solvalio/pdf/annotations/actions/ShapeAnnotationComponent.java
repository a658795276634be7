/*
 * Paints the annotation through the superclass first and then the marker on top. The marker colors
 * are recomputed from the annotation color on every paint, so a color change shows at the next
 * repaint. The marker is NoteMarker.DEFAULT at the component origin; it appears only when the
 * contents are not empty, and gets a thicker outline while the component has focus.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.PdfUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;

/**
 * The component of a shape annotation (line, square, circle, polygon...): it shows the annotation
 * and, when the annotation has a text, a note marker, in the color of the annotation.
 */
public class ShapeAnnotationComponent extends BaseAnnotationComponent {
	/**
	 * The distance, in page units, within which a point hits the outline of the shape when the
	 * viewer asks for wide hit areas (touch screens).
	 */
	protected static final int wideHitTolerance = 10;

	/**
	 * The distance, in page units, within which a point hits the outline of the shape.
	 */
	protected static final int hitTolerance = 4;

	private static final Color NOTE_YELLOW = new Color(255, 230, 100);

	/**
	 * Fill and outline of the note marker, taken from the annotation's color when painted.
	 */
	protected Color markerFill = NOTE_YELLOW;
	protected Color markerOutline = NOTE_YELLOW.darker().darker();

	public ShapeAnnotationComponent(BaseAnnotation annotation, Point2D origin, IPDFActionHandler actionHandler) {
		super(annotation, origin, actionHandler);
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);

		Color color = annotation.getColor();
		markerFill = color != null ? color : NOTE_YELLOW;
		// Each darker() call scales RGB by 0.7, so two calls make a 255 channel 124.
		markerOutline = markerFill.darker().darker();
		paintLabel(g);
	}

	/**
	 * Paints the note marker in the top left corner when the annotation has a text.
	 */
	protected void paintLabel(Graphics g) {
		// The cast to Object selects the isEmpty variant that takes an Object.
		if (PdfUtil.isEmpty((Object) annotation.getContents())) {
			return;
		}
		NoteMarker.DEFAULT.paint(g, 0, 0, markerFill, markerOutline, hasFocus());
	}
}
