/*
 * Collects operators in a Vector and replays them in insertion order. The group never sets
 * optional content, so each member decides its own visibility.
 */
package com.solvalio.pdfViewer.operators;

import com.solvalio.pdfViewer.graphics.GraphicsContext;

import java.util.Vector;

/**
 * Operators that one content operator produced, drawn in the order they were added.
 */
public class OperatorGroup extends Operator {
	private Vector operators = new Vector();

	public void add(Operator op) {
		operators.addElement(op);
	}

	public int size() {
		return operators.size();
	}

	public void draw(GraphicsContext gc) {
		for (int i = 0; i < operators.size(); i++)
			((Operator) operators.elementAt(i)).draw(gc);
	}
}
