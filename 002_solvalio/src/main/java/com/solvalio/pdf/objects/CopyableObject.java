/*
 * Lets a container's copy method copy its values without knowing their types.
 */
package com.solvalio.pdf.objects;

/**
 * An object that can make a copy of itself, deep enough that changing the copy leaves the
 * original as it was.
 */
public interface CopyableObject {
	public PdfObject copy();
}
