/*
 * Holds a chosen list of placed texts with their owning SearchableText and answers text and
 * geometry for them. getText walks the owner's groups, lines and paths to write the chosen texts
 * in reading order, while the quadrilaterals and shapes follow the order of the element list. The
 * view forms are built from the PDF forms, so both apply the owner's page transform first.
 */
package com.solvalio.pdf.shape.group;

import com.solvalio.pdf.TextSelection;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A selection of whole placed texts of laid-out text. Its text is theirs in reading order, the
 * texts of one line apart by a space and the lines by line feeds. Its PDF forms are in page space
 * (through the owner's page transform), its view forms through the owner's view transform.
 */
public class ElementSelection implements TextSelection {
	/**
	 * Membership is tested with contains, so by equals; the list is kept as given.
	 */
	private List<PlacedText> elements;
	private SearchableText owner;

	public ElementSelection(List<PlacedText> elements, SearchableText owner) {
		this.elements = elements;
		this.owner = owner;
	}

	public String getText() {
		StringBuffer text = new StringBuffer();
		for (LineGroup group : owner.getLines()) {
			for (TextLine line : group.getTextLines()) {
				// Whether this line already wrote a chosen text, which decides between a space and
				// a line feed.
				boolean lineStarted = false;
				for (Path path : line.getPaths()) {
					if (!elements.contains(path.getPlacedText()))
						continue;
					if (lineStarted)
						text.append(' ');
					else if (text.length() > 0)
						text.append('\n');
					text.append(path.getPlacedText().getText());
					lineStarted = true;
				}
			}
		}
		return text.toString();
	}

	private AffineTransform pageTransform() {
		AffineTransform t = owner.getPageTransform();
		// Without a page transform the identity leaves coordinates as they are.
		return t != null ? t : new AffineTransform();
	}

	public List<Point2D[]> getPDFQuadrilaterals() {
		AffineTransform t = pageTransform();
		List<Point2D[]> quads = new ArrayList<Point2D[]>();
		for (PlacedText element : elements) {
			Point2D[] corners = element.getCorners();
			Point2D[] q = new Point2D[corners.length];
			for (int i = 0; i < corners.length; i++)
				q[i] = t.transform(corners[i], null);
			quads.add(q);
		}
		return quads;
	}

	public List<Point2D[]> getViewQuadrilaterals() {
		// Applied to the quads already in page space, so the view quads carry both transforms.
		AffineTransform toView = owner.getViewToPageTransform();
		List<Point2D[]> quads = new ArrayList<Point2D[]>();
		for (Point2D[] quad : getPDFQuadrilaterals()) {
			Point2D[] q = new Point2D[quad.length];
			for (int i = 0; i < quad.length; i++)
				q[i] = toView.transform(quad[i], null);
			quads.add(q);
		}
		return quads;
	}

	public Shape getPDFSelectionShape() {
		GeneralPath shape = new GeneralPath();
		for (PlacedText element : elements)
			shape.append(element.getShape(), false);
		return pageTransform().createTransformedShape(shape);
	}

	public Shape getViewSelectionShape() {
		return owner.getViewToPageTransform().createTransformedShape(getPDFSelectionShape());
	}

	@Deprecated
	public Shape getSelectionShape() {
		return getViewSelectionShape();
	}

	@Deprecated
	public Vector<Point2D[]> getQuadrilaterals() {
		// A new Vector filled from the view quads.
		return new Vector<Point2D[]>(getViewQuadrilaterals());
	}
}
