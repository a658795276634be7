/*
 * Lays out and paints rich text as if it were unrotated, then rotates and scales the painting by
 * the field rotation, plus the page rotation outside appearance building. setSize computes the
 * rotation and the unrotated box size that paint, layout, modelToView and viewToModel rely on, so
 * it has to run before them. Spans reported to Swing are swapped at 90 and 270 degrees and
 * multiplied by the component scale. Incoming points are divided by the scale and mapped back into
 * the unrotated box. The document property "text-valign" shifts lines to the middle or the bottom.
 */
package com.solvalio.pdf.annotations.appearance;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JEditorPane;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;

public class RotatedBoxView extends BoxView {
	/**
	 * Rotation in degrees, set by setSize; only 0, 90, 180 and 270 get their own handling in paint
	 * and in the coordinate maps.
	 */
	private int rotation;
	/**
	 * Unrotated size of the box in unscaled units. Width and height are swapped for 90 and 270.
	 */
	float boxWidth = 0.0f;
	float boxHeight = 0.0f;
	/**
	 * Last seen "text-valign" value, kept to detect changes between setSize calls.
	 */
	private String verticalAlign;

	public RotatedBoxView(Element elem, int axis) {
		super(elem, axis);
		rotation = 0;
	}

	/**
	 * Rectangle2D arguments are converted with getBounds to integer rectangles, and the default
	 * thickness 0 gives the thinnest line.
	 */
	public static void drawOutline(Graphics2D graphics, Rectangle2D rect, Color color) {
		drawOutline(graphics, rect.getBounds(), color, 0);
	}
	
	public static void drawOutline(Graphics2D graphics, Rectangle rect, Color color) {
		drawOutline(graphics, rect, color, 0);
	}
	
	public static void drawOutline(Graphics2D graphics, Rectangle2D rect, Color color, float lineThickness){
		drawOutline(graphics, rect.getBounds(), color, lineThickness);
	}
	
	public static void drawOutline(Graphics2D graphics, Rectangle rect, Color color, float lineThickness) {
		// Color and stroke are restored afterwards, so the caller's graphics state is unchanged.
		Color oldColor = graphics.getColor();
		Stroke oldStroke = graphics.getStroke();

		graphics.setStroke(new BasicStroke(lineThickness));
		graphics.setColor(color);
		graphics.drawRect(rect.x, rect.y, rect.width, rect.height);
		graphics.setStroke(oldStroke);
		graphics.setColor(oldColor);
	}

	@Override
	public void setSize(float width, float height) {
		// While appearances are being built (APBUILD true), or without a context, only the field
		// rotation is used. Otherwise the page rotation is added and wrapped into 0 to 359; for
		// example 270 plus 180 gives 450, which becomes 90.
		XfaContext fieldValueListener = ((RichFontDocument) getDocument()).getContext();
		if (fieldValueListener != null)
			rotation = fieldValueListener.getRotation();
		else
			rotation = 0;

		if (((Boolean)getDocument().getProperty("APBUILD")) || fieldValueListener == null){
			
		} else {
			rotation += fieldValueListener.getPageRotationAngle();
			while (rotation >= 360)
				rotation -= 360;
			while (rotation < 0)
				rotation += 360;
		}
		
		// Example: width 200 and height 50 at scale 2 with rotation 90 give boxWidth 25 and
		// boxHeight 100.
		if (rotation % 180 == 0) {
			boxWidth = (float) (width / getScale());
			boxHeight = (float) (height / getScale());
		} else {
			boxWidth = (float) (height / getScale());
			boxHeight = (float) (width / getScale());
		}
		
		String newVAlign =(String)getDocument().getProperty("text-valign");
		// The first call only records the alignment; a later change calls preferenceChanged on
		// both axes so layout runs again with new offsets.
		if (verticalAlign == null){
			verticalAlign = newVAlign;
		} else {
			if (!verticalAlign.equals(newVAlign)){
				verticalAlign = newVAlign;
				preferenceChanged(this, true, true);
			}
		}

		super.setSize(width, height);
	}

	@Override
	public void paint(Graphics g, Shape allocation) {
		Graphics2D g2d = (Graphics2D) g;
		// Layout the contents as if the component is un-rotated
		AffineTransform tx = new AffineTransform();
		// For 90, translating by the width before rotating keeps the rotated content inside the
		// allocation. 180 and 270 translate by the matching sides. The translation follows the
		// scale, so the allocation's sides are given in unscaled units.
		tx.scale(getScale(), getScale());
		switch (rotation) {
		case 90:
			tx.translate(allocation.getBounds2D().getWidth() / getScale(), 0);
			tx.rotate(Math.toRadians(90));
			break;
		case 180:
			tx.translate(allocation.getBounds2D().getWidth() / getScale(), allocation.getBounds2D().getHeight() / getScale());
			tx.rotate(Math.toRadians(180));
			break;
		case 270:
			tx.translate(0, allocation.getBounds2D().getHeight() / getScale());
			tx.rotate(Math.toRadians(270));
			break;
		default:
			break;
		}
		
		// The previous transform is restored after painting, so later painting on the same
		// graphics is not rotated.
		AffineTransform oldTX = g2d.getTransform();
		g2d.transform(tx);
		
		super.paint(g2d, allocation);
		
		g2d.setTransform(oldTX);
	}

	@Override
	protected void layout(int width, int height) {
		// Lays out in unscaled units, rounded up and swapped at 90 and 270; for example width 101
		// at scale 2 becomes 51.
		if (rotation % 180 == 0) {
			super.layout((int) Math.ceil(width / getScale()), (int)  Math.ceil(height / getScale()));
		} else {
			super.layout((int)  Math.ceil(height / getScale()), (int)  Math.ceil(width / getScale()));
		}
	}
	
	
	@Override
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		super.layoutMajorAxis(targetSpan, axis, offsets, spans);
		String newVAlign =(String)getDocument().getProperty("text-valign");

		// Leftover space, targetSpan minus the children's total span, shifts every child: half of
		// it (rounded) for "middle" and all of it for "bottom". For example, target 100 and spans
		// totalling 60 give offset 20 or 40. Any other value keeps the top alignment.
		int totalSpan = 0;
		for (int i = 0; i < spans.length; i++) {
			totalSpan = totalSpan + spans[i];
		}
		if (newVAlign != null && newVAlign.equals("middle")) {
			int offset = Math.round((targetSpan - totalSpan) / 2.0f);
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] += offset;
			}
		} else if (newVAlign != null && newVAlign.equals("bottom")) {
			int offset = targetSpan - totalSpan;
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] += offset;
			}
		}
		
		
	}
	
	@Override
	public Shape modelToView(int pos, Shape a, Position.Bias bias) throws BadLocationException {
		// Takes the caret rectangle in the unrotated box, maps it into rotated unscaled
		// coordinates, then multiplies by the scale. At 90 and 270 the caret becomes horizontal,
		// with height 1 and its width published as caretWidth; at 0 and 180 the caret width is 1.
		Rectangle bounds = super.modelToView(pos, a.getBounds(), bias).getBounds();
		JEditorPane ep = (JEditorPane) getContainer();

		XfaContext fieldValueListener = ((RichFontDocument) getDocument()).getContext();
		switch (rotation) {
		case 0:
			ep.putClientProperty("caretWidth", new Integer(1));
			break;
		case 90:
			float widthPx = (float) (StyleHelper.getFontSize(((RichFontDocument) getDocument())
					.getCharacterElement(pos).getAttributes()) * fieldValueListener.getComponentScale());

			// Example for 90: boxHeight 100, y 10 and a 12-point font at scale 2 give widthPx 24,
			// so x = 100 - 10 - 24 / 2 = 78.
			int x = bounds.x;
			bounds.x =(int) (boxHeight - bounds.y - widthPx / getScale());
			bounds.y = x;
			int w = bounds.width;
			bounds.width = bounds.height;
			bounds.height = 1;

			ep.putClientProperty("caretWidth", new Integer(bounds.width));
			break;
		case 180:
			// At 180 the rectangle is mirrored in both axes inside the box.
			bounds.x = (int) boxWidth - bounds.x - bounds.width;
			bounds.y = (int) boxHeight - bounds.y - bounds.height;
			ep.putClientProperty("caretWidth", new Integer(1));
			break;
		case 270:
			float heightPx = (float) (StyleHelper.getFontSize(((RichFontDocument) getDocument())
					.getCharacterElement(pos).getAttributes()) * fieldValueListener.getComponentScale());
			w = bounds.x;
			bounds.x = (int) (bounds.y + heightPx / getScale());
			bounds.y = (int) boxWidth - w;
			w = bounds.width;
			bounds.width = bounds.height;
			bounds.height = 1;

			ep.putClientProperty("caretWidth", new Integer(bounds.width));
			break;
		}
		bounds.x = (int) (bounds.x * getScale());
		bounds.y = (int) (bounds.y * getScale());
		bounds.width = (int) (bounds.width * getScale());
		bounds.height = (int) (bounds.height * getScale());
		return bounds;
	}

	@Override
	public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn) {
		Rectangle alloc = a.getBounds();
		super.viewToModel(x, y, alloc, biasReturn);
		// Point and allocation are brought into unscaled units and then mapped back through the
		// rotation. At 180 in a box of 100 by 50, the point (10, 5) becomes (90, 45).
		float xtemp = (float) (x / getScale());
		float ytemp = (float) (y / getScale());

		alloc.x = (int) (alloc.x / getScale());
		alloc.y = (int) (alloc.y / getScale());
		alloc.width = (int) (alloc.width / getScale());
		alloc.height = (int) (alloc.height / getScale());

		int offset = -1;
		int w;
		
		// Fix the bounds when rotated because the box view bounds are not rotated.
		switch (rotation) {
		case 0:
			offset = super.viewToModel(xtemp, ytemp, alloc, biasReturn);
			break;
		case 90:
			w = alloc.width;
			alloc.width = alloc.height;
			alloc.height = w;

			// At 90 the unrotated x is the view y and the unrotated y is boxHeight minus the view
			// x, the inverse of modelToView.
			offset = super.viewToModel(ytemp, boxHeight - xtemp, alloc, biasReturn);
			break;
		case 180:
			offset = super.viewToModel(boxWidth - xtemp, boxHeight - ytemp, alloc, biasReturn);
			break;
		case 270:
			w = alloc.width;
			alloc.width = alloc.height;
			alloc.height = w;
			offset = super.viewToModel(boxWidth - ytemp, xtemp, alloc, biasReturn);
			break;
		}
		return offset;
	}

	@Override
	public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction, Position.Bias[] biasRet)
			throws BadLocationException {
		
		// Remap the direction conversion from the viewToModel button press to the
		// modelToView visual indicator.
		int nextNorth;
		int nextSouth;
		int nextEast;
		int nextWest;
		
		// Arrow directions are remapped so the caret moves the way it looks on screen; at 90,
		// NORTH becomes WEST in the unrotated text.
		switch (rotation) {
		case 0:
			nextNorth = direction;
			nextSouth = direction;
			nextWest = direction;
			nextEast = direction;
			break;
		case 90:
			nextNorth = SwingConstants.WEST;
			nextSouth = SwingConstants.EAST;
			nextWest = SwingConstants.SOUTH;
			nextEast = SwingConstants.NORTH;
			break;
		case 180:
			nextNorth = SwingConstants.SOUTH;
			nextSouth = SwingConstants.NORTH;
			nextWest = SwingConstants.EAST;
			nextEast = SwingConstants.WEST;
			break;
		case 270:
			nextNorth = SwingConstants.EAST;
			nextSouth = SwingConstants.WEST;
			nextWest = SwingConstants.NORTH;
			nextEast = SwingConstants.SOUTH;
			break;
		default:
			nextNorth = direction;
			nextSouth = direction;
			nextWest = direction;
			nextEast = direction;
			break;
		}
		
		switch (direction) {
		case SwingConstants.NORTH:
			direction = nextNorth;
			break;
		case SwingConstants.SOUTH:
			direction = nextSouth;
			break;
		case SwingConstants.EAST:
			direction = nextEast;
			break;
		case SwingConstants.WEST:
			direction = nextWest;
			break;
		}
		
		return super.getNextVisualPositionFrom(pos, b, a, direction, biasRet);
	}

	@Override
	public float getPreferredSpan(int axis) {
		float span = 0;
		// At 90 and 270 the X span reports the unrotated Y span and the reverse, always multiplied
		// by the scale; the minimum and maximum spans follow the same rule.
		if (rotation % 180 == 0) {
			span = super.getPreferredSpan(axis);
		} else if (axis == X_AXIS) {
			span = super.getPreferredSpan(Y_AXIS);
		} else {
			span = super.getPreferredSpan(X_AXIS);
		}
		return (float) (span * getScale());
	}
	
	@Override
	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
		super.layoutMinorAxis(targetSpan, axis, offsets, spans);
		
	}
	
	@Override
	protected boolean isLayoutValid(int axis) {
		return super.isLayoutValid(axis);
	}

	@Override
	public float getMinimumSpan(int axis) {
		float span = 0;
		if (rotation % 180 == 0)  {
			span = super.getMinimumSpan(axis);
		} else if (axis == X_AXIS) {
			span = super.getMinimumSpan(Y_AXIS);
		} else {
			span = super.getMinimumSpan(X_AXIS);
		}
		return (float) (span * getScale());
	}
	
	@Override
	public float getMaximumSpan(int axis) {
		float span = 0;
		if (rotation % 180 == 0)  {
			span = super.getMaximumSpan(axis);
		} else if (axis == X_AXIS) {
			span = super.getMaximumSpan(Y_AXIS);
		} else {
			span = super.getMaximumSpan(X_AXIS);
		}
		return (float) (span * getScale());
	}
	
	private double getScale() {
		// Scale is 1 while appearance streams are built or when there is no context, and the
		// component scale otherwise; the APBUILD property must be set, since it is unboxed here.
		boolean isPrintBuild = (Boolean)getDocument().getProperty("APBUILD");
		XfaContext fieldValueListener = ((RichFontDocument) getDocument()).getContext();
		if (isPrintBuild || fieldValueListener == null)
			return 1;
		else
			return fieldValueListener.getComponentScale();
	}
}
