package com.solvalio.pdf.shape.group;

import com.solvalio.util.DebugLog;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Build string of text contained by specified quads.
 */
public class SelectionTextBuilder {
	private List<Item.Position[]> ranges = new ArrayList<Item.Position[]>();
	private SearchableText owner;

	public SelectionTextBuilder(SearchableText owner, Vector<Point2D[]> quads) {
		this.owner = owner;
        addQuads(quads);
	}

	/**
	 * Add the ranges covered by the specified quads.
	 * 
	 * @param quads				quadrilaterals covering the text
	 */
	private void addQuads(Vector<Point2D[]> quads) {
		for (Point2D[] quad: quads) {
	        addQuad(quad);
		}
	}

	/**
	 * Add the range between the midpoints of the quad's two sides.
	 * 
	 * @param quad				quadrilateral covering the text
	 */
	private void addQuad(Point2D[] quad) {
		Point2D a = quad[0];
        Point2D b = quad[1];
        Point2D c = quad[2];
        Point2D d = quad[3];
        
        // Midpoints of the sides a-c and b-d; with a=(0,0), c=(0,10), b=(50,0), d=(50,10) the
        // range runs from (0,5) to (50,5).
        Point2D.Double from = new Point2D.Double(
        		(a.getX() + c.getX()) / 2.0,
        		(a.getY() + c.getY()) / 2.0);
        Point2D.Double to = new Point2D.Double(
        		(b.getX() + d.getX()) / 2.0,
        		(b.getY() + d.getY()) / 2.0);

        // Converts page points back with the inverse page transform, since rangeBetween expects
        // points in the owner's local coordinates.
        Item.Position[] range = owner.rangeBetween(
        		owner.toViewPoint(from),
        		owner.toViewPoint(to));
        // Merged so overlapping quads contribute their text once.
        owner.addRange(ranges, range);
	}
	
	/**
	 * Collect the text of all ranges.
	 * 
	 * @return					text of the collected ranges
	 */
	public String buildText() {
		// Line, paragraph and block ends all become line breaks; the last argument is a single
		// space.
		Format format = new Format(Format.LINE_BREAK, Format.LINE_BREAK, Format.LINE_BREAK, " ");
		Item.TextBuilder builder = new Item.TextBuilder(format);
		
		for (Item.Position[] 	range: ranges) {
			try {
				owner.appendRange(builder, range[0], range[1]);
			} catch (AbstractShape.ShapeException e) {
				if (DebugLog.isEnabled())
					e.printStackTrace();
			}
		}
		
		return builder.text.toString();
	}

}
