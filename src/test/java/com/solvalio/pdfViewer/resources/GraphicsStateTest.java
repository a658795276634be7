/*
 * Checks how ViewStateStack saves and restores the current state, and the BasicStroke that
 * GraphicsState builds from its line width, dash pattern and transform.
 */
package com.solvalio.pdfViewer.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.BasicStroke;
import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

/**
 * The graphics state that q and Q save and restore, and the stroke it makes for drawing lines in
 * device space.
 */
public class GraphicsStateTest {

	@Test
	void savedStateIsNotChangedByLaterDrawingAndRestoreFallsBackToDefault() {
		ViewStateStack stack = new ViewStateStack(null);
		stack.currentState().setLineWidth(2);
		stack.saveState();
		stack.currentState().setLineWidth(5);
		// The transform is changed in place on the current state. It must not reach the saved
		// copy, so the restore gives back the identity transform.
		stack.currentState().getTransform().scale(2, 2);

		stack.restoreState();
		assertEquals(2, stack.currentState().getLineWidth(), 0);
		assertEquals(new AffineTransform(), stack.currentState().getTransform());

		// a Q without a q gives the default state
		stack.restoreState();
		assertEquals(1, stack.currentState().getLineWidth(), 0);
	}

	@Test
	void strokeIsInDeviceSpace() {
		GraphicsState state = new GraphicsState();
		state.setTransform(AffineTransform.getScaleInstance(3, 3));
		state.setLineWidth(2);
		state.setDashArray(new float[] { 3, 1 });
		// a negative phase is moved on by whole dash patterns: -1 is 3
		state.setDashPhase(-1);

		BasicStroke stroke = state.createStroke();
		// Width 2 under a scale of 3 is 6 device units, and the dash lengths 3 and 1 become 9 and
		// 3.
		assertEquals(6, stroke.getLineWidth(), 1e-6);
		assertArrayEquals(new float[] { 9, 3 }, stroke.getDashArray(), 1e-6f);
		// The phase of -1 is first lifted by the pattern length 4 to 3, then scaled by 3 to 9.
		assertEquals(9, stroke.getDashPhase(), 1e-6);
		// an equal stroke is the one made before
		assertSame(stroke, state.createStroke());
	}
}
