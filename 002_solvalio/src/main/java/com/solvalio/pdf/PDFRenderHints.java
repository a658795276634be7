/*
 * Keeps rendering switches in static fields, so one value holds for every document and view in the
 * running program. Readers call the getters at paint time, so a change applies to whatever is
 * painted after it. getRenderingHints builds its map anew on each call, so a caller may alter the
 * returned hints without touching anyone else's.
 */
package com.solvalio.pdf;

import java.awt.RenderingHints;

/**
 * Rendering settings that hold for the whole program: how images are reduced, how much memory
 * painting an image may take at once, whether comments and signature marks are painted, and the
 * Java rendering hints of offscreen painting.
 */
public class PDFRenderHints {
	/**
	 * Off by default, so reduced images drop pixels until a caller turns smoothing on.
	 */
	private static boolean imageSmoothReduction = false;
	private static boolean renderComments = true;
	private static boolean signatureTag = true;
	private static boolean signatureVerify = true;
	/**
	 * Megabytes, not bytes: the default of 8 means 8 MB of converted pixels per pass.
	 */
	private static int imagePaintingMemoryMB = 8;

	/**
	 * Whether images drawn smaller than their size are reduced with smooth (area averaging)
	 * scaling rather than by dropping pixels.
	 */
	public static boolean getImageSmoothReduction() {
		return imageSmoothReduction;
	}

	public static void setImageSmoothReduction(boolean smooth) {
		imageSmoothReduction = smooth;
	}

	/**
	 * How many megabytes of converted pixels an image is painted in at a time.
	 */
	public static int getImagePaintingMemoryMB() {
		return imagePaintingMemoryMB;
	}

	/**
	 * Whether annotations (comments) are painted with the pages.
	 */
	public static boolean isRenderComments() {
		return renderComments;
	}

	public static void setRenderComments(boolean render) {
		renderComments = render;
	}

	/**
	 * Whether an unsigned signature field is marked as one to sign.
	 */
	public static boolean renderSignatureTag() {
		return signatureTag;
	}

	/**
	 * Whether a signed signature field shows the state of its verification.
	 */
	public static boolean renderSignatureVerify() {
		return signatureVerify;
	}

	/**
	 * Hints for painting page content offscreen: antialiased shapes and text, quality rendering,
	 * bilinear image interpolation. A new map each call, free to change.
	 */
	public static RenderingHints getRenderingHints() {
		// The constructor seeds the map with the antialiasing pair, and the other three pairs are
		// added to the same map.
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		return hints;
	}
}
