package com.solvalio.pdf.selection;

import com.solvalio.pdf.TextSelection;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class TextSelectionImpl implements TextSelection {

	private GeneralPath selectionShape;
	private Vector quadrilaterals;
	private String text;

	public TextSelectionImpl(Set runs) {
		// The set is merged without sorting, so its iteration order decides which runs join and
		// the gaps are taken as absolute values.
		Vector mergedRuns = TextRun.mergeRuns(new Vector(runs), false);

		// Create a shape for the selection.
		this.selectionShape = createSelectionShape(mergedRuns);

		// Create a collection of quadrilaterals (4 point polygons) for each run
		// of text. Can be used to emulate highlight.
		this.quadrilaterals = createQuadrilateralsCollection(mergedRuns);

		// Extract text based on runs
		this.text = createSelectionText(mergedRuns);

	}

	private GeneralPath createSelectionShape(Vector runs) {
		GeneralPath selectionPath = new GeneralPath();

		for (int i = 0; i < runs.size(); i++) {
			TextRun run = (TextRun) runs.get(i);
			// Outlines are appended without connecting, so each run stays a separate closed area.
			selectionPath.append(run.getShape(), false);
		}
		return selectionPath;
	}

	private Vector createQuadrilateralsCollection(Vector runs) {
		Vector runQuads = new Vector();

		for (int i = 0; i < runs.size(); i++) {
			// Each entry holds four corners in the order bottom-left, bottom-right, top-left,
			// top-right.
			runQuads.add(((TextRun) runs.get(i)).getCorners());
		}
		return runQuads;
	}

	private String createSelectionText(Vector runs) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < runs.size(); i++) {
			// Merged runs are joined with a newline between them, with no newline at the end.
			if (i > 0) {
				sb.append('\n');
			}

			sb.append(((TextRun) runs.get(i)).getText());
		}
		return sb.toString();
	}

	public Shape getSelectionShape() {
		return selectionShape;
	}

	public String getText() {
		return text;
	}

	public Vector getQuadrilaterals() {
		return quadrilaterals;
	}

	// The runs are placed in page space and there is no view, so the PDF and view forms are the
	// same.
	public List getPDFQuadrilaterals() {
		return quadrilaterals;
	}

	public List getViewQuadrilaterals() {
		return quadrilaterals;
	}

	public Shape getPDFSelectionShape() {
		return selectionShape;
	}

	public Shape getViewSelectionShape() {
		return selectionShape;
	}
}
