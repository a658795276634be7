/*
 * Checks that GestureListImpl reports changes to ink strokes through isModified. Adding or
 * removing a stroke sets the list's own flag. Moving a point of a stroke sets that stroke's flag,
 * which the list also reports. The stroke helper builds a Vertices and clears its flag so each
 * test starts unmodified.
 */
package com.solvalio.pdf.annotations.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.annotations.GestureList;
import com.solvalio.pdf.annotations.Vertices;

import java.awt.geom.Point2D;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * The strokes of an ink annotation report a change (so that /InkList is written again on save)
 * when a stroke is added or removed or when one of its points is moved.
 */
class InkStrokeTrackingTest {

	private static Vertices stroke(double... xy) {
		Vertices v = new Vertices();
		for (int i = 0; i < xy.length; i += 2)
			v.addVertex(xy[i], xy[i + 1]);
		// Cleared so that any flag seen later comes only from what the test does; xy must hold
		// whole x,y pairs or xy[i + 1] runs past the end.
		v.setModified(false);
		return v;
	}

	@Test
	void movingAPointOfAStrokeMarksTheStrokesModified() {
		Vector<Vertices> read = new Vector<Vertices>();
		read.add(stroke(10, 20, 30, 40));
		GestureList gestures = new GestureListImpl(read);
		gestures.setModified(false);
		assertFalse(gestures.isModified());

		Point2D p = gestures.getGesture(0).getVertex(1);
		// getVertex hands back the stroke's live point, so setLocation changes the stroke itself,
		// as the next lines read back.
		p.setLocation(35, 45);

		assertTrue(gestures.isModified());
		assertEquals(35, gestures.getGesture(0).getVertex(1).getX());
		assertEquals(45, gestures.getGesture(0).getVertex(1).getY());
		// clearing the list's own flag leaves the moved stroke's flag set
		gestures.setModified(false);
		assertTrue(gestures.isModified());
	}

	@Test
	void addingAndRemovingStrokesMarkTheListModified() {
		GestureList gestures = new GestureListImpl(new Vector<Vertices>());
		Vertices added = gestures.addGesture();
		added.addVertex(1, 2);
		assertEquals(1, gestures.getGestureCount());
		assertTrue(gestures.isModified());

		added.setModified(false);
		// Both flags are cleared so that the check after removeGesture shows the removal alone.
		gestures.setModified(false);
		gestures.removeGesture(0);
		assertEquals(0, gestures.getGestureCount());
		assertTrue(gestures.isModified());
	}

	@Test
	void theReadStrokesAreSharedButTheListIsCopied() {
		Vector<Vertices> read = new Vector<Vertices>();
		Vertices first = stroke(0, 0, 5, 5);
		read.add(first);
		GestureList gestures = new GestureListImpl(read);
		// Removing from the list leaves the caller's vector and the stroke untouched, because the
		// list holds its own copy.
		gestures.removeGesture(0);

		assertEquals(1, read.size());
		assertEquals(2, first.getVertexCount());
	}
}
