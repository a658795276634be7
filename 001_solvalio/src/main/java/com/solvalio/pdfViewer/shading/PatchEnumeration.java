/*
 * Each nextElement keeps calling subdivide on the latest piece until it returns null, then turns
 * that piece into triangles. The next call resumes from that piece's parent, which is how the
 * pieces still to draw are reached.
 */
package com.solvalio.pdfViewer.shading;

import java.awt.geom.AffineTransform;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Cuts a Coons patch into pieces flat enough to draw as triangles. The patch is first moved to
 * device space, where the flatness test measures in pixels; each element is the chain of triangles
 * (see Patch.parent) of one piece.
 */
class PatchEnumeration implements Enumeration {
	private CoonsPatch current;

	PatchEnumeration(CoonsPatch patch, AffineTransform at) {
		try {
			current = (CoonsPatch) patch.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		// A null parent ends the enumeration once the pieces of this patch are used up.
		current.parent = null;
		if (at != null) {
			for (int i = 0; i < current.controlPoints.length; i++) {
				if (current.controlPoints[i] != null)
					at.transform(current.controlPoints[i], current.controlPoints[i]);
			}
		}
	}

	public boolean hasMoreElements() {
		return current != null;
	}

	/**
	 * Splits the next piece until it is flat, and returns its triangles (null for a piece whose
	 * corners leave no triangle).
	 */
	public Object nextElement() {
		if (current == null)
			throw new NoSuchElementException();
		CoonsPatch piece = current;
		CoonsPatch split = piece.subdivide(false);
		while (split != null) {
			piece = split;
			split = piece.subdivide(false);
		}
		current = piece.parent;
		return piece.toPatch(null);
	}
}
