/*
 * Renders the mask group into an offscreen ARGB image the size of a device area, through the
 * transform it was set with. Each pixel is turned into one opacity byte, from its luminosity over
 * the backdrop or from its alpha, and then through the optional transfer function. The mask of the
 * last area and transform is cached and reused. apply then multiplies a layer's alpha by such a
 * mask.
 */
package com.solvalio.pdf.graphics;

import com.solvalio.content.errors.ErrorHandler;
import com.solvalio.content.render.ContentInterpreter;
import com.solvalio.content.render.PagePainter;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.function.PdfFunction;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * A soft mask from the SMask entry of an ExtGState: its group (a form XObject) is painted, and
 * either its luminosity (S /Luminosity, over the backdrop color BC) or its opacity (S /Alpha)
 * gives the opacity of what is painted while the mask is in force.
 */
public class SoftMask {
	private PDFStream group;
	private boolean luminosity;
	private float[] backdrop;
	private PdfFunction transfer;
	private FormFieldContext context;

	/**
	 * Cache of the last getMask call: the mask is reused only while both the area and the
	 * transform equal these copies.
	 */
	private Rectangle lastArea;
	private AffineTransform lastTransform;
	private byte[] lastMask;

	public SoftMask(PdfDictionary smask, FormFieldContext context) throws PDFException {
		this.context = context;
		PdfObject g = smask.get("G");
		if (!(g instanceof PDFStream))
			throw new PDFException("Soft mask without a group.");
		group = (PDFStream) g;
		// A missing S counts as luminosity; only the name Alpha selects the alpha mode.
		luminosity = !(smask.get("S") != null && smask.get("S").isName("Alpha"));
		PdfObject bc = smask.get("BC");
		if (bc instanceof PdfArray)
			backdrop = PdfUtil.toFloatArray((PdfArray) bc);
		PdfObject tr = smask.get("TR");
		// The name Identity and a missing TR both leave transfer null, so values pass through
		// unchanged.
		if (tr != null && !tr.isName("Identity"))
			transfer = context.getFunctionFactory().createFunction(tr);
	}

	/**
	 * The mask over a device area: one byte of opacity a pixel, row by row.
	 * 
	 * @param groupToDevice maps the group's space (the user space where the mask was set) to
	 *            device pixels
	 */
	public byte[] getMask(Rectangle area, AffineTransform groupToDevice, ErrorHandler errorHandler, int pageNumber) {
		// A repeated call for the same area and transform returns the same array, not a copy.
		if (lastMask != null && area.equals(lastArea) && groupToDevice.equals(lastTransform))
			return lastMask;

		BufferedImage img = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// In alpha mode nothing is filled, so unpainted pixels keep alpha 0 and give opacity 0.
		if (luminosity) {
			// the group is painted over its backdrop, black unless BC says otherwise
			Color back = Color.BLACK;
			if (backdrop != null) {
				try {
					ColorConverter cs = context.getColorSpaceFactory().createColorSpace(groupColorSpace(), null, context);
					back = cs.toColor(backdrop);
				} catch (PDFException e) {
					errorHandler.reportError("PDF Error", e.getMessage(), pageNumber);
				}
			}
			g.setColor(back);
			g.fillRect(0, 0, area.width, area.height);
		}
		// base applies Matrix first, then groupToDevice, then the shift that puts the area's
		// corner at the image origin.
		AffineTransform base = AffineTransform.getTranslateInstance(-area.x, -area.y);
		base.concatenate(groupToDevice);
		try {
			PdfObject m = group.get("Matrix");
			if (m instanceof PdfArray)
				base.concatenate(new AffineTransform(PdfUtil.toFloatArray((PdfArray) m)));
			// BBox corners may come in any order; min and abs normalise them before the clip is
			// transformed to device space.
			PdfObject bbox = group.get("BBox");
			if (bbox instanceof PdfArray) {
				float[] b = PdfUtil.toFloatArray((PdfArray) bbox);
				g.clip(base.createTransformedShape(new java.awt.geom.Rectangle2D.Float(Math.min(b[0], b[2]), Math.min(b[1], b[3]),
						Math.abs(b[2] - b[0]), Math.abs(b[3] - b[1]))));
			}
			Vector contents = new Vector();
			contents.addElement(group);
			Vector renderers = new Vector();
			renderers.addElement(new PagePainter(new GraphicsContext(g)));
			// A PDFException while painting is reported, and whatever was painted up to that point
			// still makes the mask.
			ContentInterpreter.render(contents, new PageResources(null, (PdfDictionary) group.get("Resources")), context, renderers, new Vector(),
					errorHandler, pageNumber, base);
		} catch (PDFException e) {
			errorHandler.reportError("PDF Error", e.getMessage(), pageNumber);
		}
		g.dispose();

		byte[] mask = new byte[area.width * area.height];
		int[] argb = img.getRGB(0, 0, area.width, area.height, null, 0, area.width);
		for (int i = 0; i < argb.length; i++) {
			int p = argb[i];
			float v;
			if (luminosity)
				v = (0.3f * ((p >> 16) & 0xff) + 0.59f * ((p >> 8) & 0xff) + 0.11f * (p & 0xff)) / 255f;
			else
				v = ((p >>> 24) & 0xff) / 255f;
			if (transfer != null) {
				try {
					v = transfer.evaluate(new float[] { v })[0];
				} catch (PDFException e) {
					// A transfer function that fails once is dropped for this pixel and every
					// later pixel and call.
					transfer = null;
				}
			}
			// Clamped to 0..1 before scaling, so out-of-range transfer results cannot wrap the
			// byte.
			mask[i] = (byte) Math.round(Math.max(0f, Math.min(1f, v)) * 255);
		}
		// Copies are cached so that callers changing their rectangle or transform later cannot
		// corrupt the cache check.
		lastArea = new Rectangle(area);
		lastTransform = new AffineTransform(groupToDevice);
		lastMask = mask;
		return mask;
	}

	/**
	 * The color space of the group (its /Group /CS), DeviceRGB when it names none.
	 */
	private PdfObject groupColorSpace() throws PDFException {
		// The group's Group dictionary sets the colour space the backdrop BC is read in.
		PdfObject attrs = group.get("Group");
		if (attrs instanceof PdfDictionary && ((PdfDictionary) attrs).get("CS") != null)
			return ((PdfDictionary) attrs).get("CS");
		return new com.solvalio.pdf.objects.PdfName("DeviceRGB");
	}

	/**
	 * Multiplies the opacity of each pixel of the image (the size of the mask's area) by the mask.
	 */
	public static void apply(BufferedImage layer, byte[] mask) {
		// The layer needs an alpha channel, such as an ARGB image from ImageScaler with addAlpha,
		// and the mask needs at least w*h bytes. For example, alpha 200 with a mask byte of 128
		// becomes 200*128/255 = 100.
		WritableRaster alpha = layer.getAlphaRaster();
		int w = layer.getWidth(), h = layer.getHeight();
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			alpha.getSamples(0, y, w, 1, 0, row);
			for (int x = 0; x < w; x++)
				row[x] = row[x] * (mask[y * w + x] & 0xff) / 255;
			alpha.setSamples(0, y, w, 1, 0, row);
		}
	}
}
