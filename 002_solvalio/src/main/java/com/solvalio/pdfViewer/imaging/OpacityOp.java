/*
 * Scales each pixel's alpha by a fixed opacity, row by row, and copies the colour bits unchanged,
 * into a new ARGB image when no destination is given. Geometry is untouched, so bounds and points
 * map to themselves.
 */
package com.solvalio.pdfViewer.imaging;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

/**
 * Multiplies the alpha of every pixel of an image by an opacity (0 = clear, 1 = unchanged); the
 * colours are kept.
 */
public class OpacityOp implements BufferedImageOp {
	private final float opacity;

	public OpacityOp(float opacity) {
		// The opacity is clamped to 0..1, so 1.5 acts as 1 and -0.2 acts as 0.
		this.opacity = Math.max(0f, Math.min(1f, opacity));
	}

	public BufferedImage filter(BufferedImage src, BufferedImage dest) {
		if (dest == null)
			dest = createCompatibleDestImage(src, null);
		int w = src.getWidth();
		int h = src.getHeight();
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			// getRGB returns each pixel as a packed ARGB int in the default RGB colour model,
			// whatever the source image type.
			src.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				// The unsigned shift >>> keeps the alpha positive; alpha 200 at opacity 0.5 rounds
				// to 100.
				int a = Math.round((row[x] >>> 24) * opacity);
				row[x] = (a << 24) | (row[x] & 0x00ffffff);
			}
			dest.setRGB(0, y, w, 1, row, 0, w);
		}
		return dest;
	}

	public Rectangle2D getBounds2D(BufferedImage src) {
		return src.getRaster().getBounds();
	}

	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
		return new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
	}

	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		if (dstPt == null)
			dstPt = new Point2D.Double();
		dstPt.setLocation(srcPt);
		return dstPt;
	}

	public RenderingHints getRenderingHints() {
		return null;
	}
}
