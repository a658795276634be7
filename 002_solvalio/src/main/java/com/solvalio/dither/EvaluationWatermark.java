/*
 * Draws an evaluation watermark into a PDF page as filled glyph outlines: a large gray brand
 * string at 45 degrees across the crop box, and a one-line notice near the top edge. drawWatermark
 * first passes the crop box through computePageTransform for rotated pages and derives a size
 * factor from the result. It then builds glyph paths with AWT fonts and writes them as fill
 * commands into a new content stream, between a save and a restore. ColorSetter picks the fill
 * operator from the color space context given to the constructor, then from the page default
 * spaces, and otherwise from an sRGB ICC space that getIccColorSpace embeds once and caches.
 */
package com.solvalio.dither;

import com.solvalio.graphics.ContentStreams;
import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.commands.PathCommand;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.ColorSpaceInfo;
import com.solvalio.pdfViewer.color.ColorSpaceFamily;
import com.solvalio.pdfViewer.font.Helvetica;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

public class EvaluationWatermark implements Watermark {

	/**
	 * Chosen once, when the class loads, by the JavaVersion check, and shared by every instance.
	 */
	protected static String message;

	static {
		if (JavaVersion.isPdfStudio())
			message = "PDF Studio - PDF Editor for Mac, Windows, Linux. For Evaluation. https://www.acmelabs.example/pdfstudio";
		else
			message = "Acme Labs - For Evaluation Only - https://www.acmelabs.example";
	}

	/**
	 * Null until the first ICC fallback in ColorSetter; after that the same reference is reused
	 * for every later page drawn by this instance.
	 */
	private PDFReference iccColorSpace = null;
	private PdfResources resources;
	private PdfDictionary colorSpaceContext;

	/**
	 * Builds the array [/ICCBased <stream>] around the sRGB profile bytes, with N 3 for three
	 * components, and returns the indirect reference to that array.
	 */
	private PDFReference getIccColorSpace() {
		if (iccColorSpace == null) {
			ICC_Profile profile = ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB);

			PDFStream iccStream = new PDFStream();
			iccStream.setData(profile.getData());
			iccStream.put("N", new PdfNumber(3));

			PdfArray iccArray = new PdfArray();

			// The array is registered with the object writer and its reference taken before the
			// array is filled; the entries are added to that same array object afterwards.
			iccColorSpace = ((DocumentContext) resources.getResourceManager()).getObjectWriter().addObject(iccArray);
			iccArray.add(new PdfName("ICCBased"));
			try {
				iccArray.addIndirect(iccStream);
			} catch (PDFException e) {
			}
		}

		return iccColorSpace;
	}

	public EvaluationWatermark(PdfResources resources, PdfDictionary colorSpaceContext) {
		this.resources = resources;
		this.colorSpaceContext = colorSpaceContext;
	}

	/**
	 * Returns the identity transform for unrotated pages (rotation 0, 360, ...). Otherwise it
	 * rotates about the display size and then shifts by a quarter of the box center, with the sign
	 * set by the rotation branch and by whether x exceeds y.
	 */
	private AffineTransform computePageTransform(PdfPage page, Rectangle2D mediaBox) {
		AffineTransform pageTransform;

		if (page.getPageRotation() % 360 != 0) {
			pageTransform = PdfUtil.rotationMatrix(Math.toRadians(page.getPageRotation()),
					page.getDisplayWidth(), page.getDisplayHeight()).transform;

			if (page.getPageRotation() % 270 == 0) {
				double x = mediaBox.getCenterX() / 4;
				double y = mediaBox.getCenterY() / 4;

				// For a 0,0,612,792 box at 270 degrees, x=76.5 and y=99; x is not greater than y,
				// so mult stays -1 and the shift is (-76.5, -99).
				double mult = -1;

				if (x > y) {
					mult = 1;
				}

				pageTransform.translate(mult * x, mult * y);
			} else if (page.getPageRotation() % 180 == 0) {
				pageTransform.translate(mediaBox.getCenterX() / 4, mediaBox.getCenterY() / 4);
			} else if (page.getPageRotation() % 90 == 0) {
				double x = mediaBox.getCenterX() / 4;
				double y = mediaBox.getCenterY() / 4;

				// For the same box at 90 degrees, mult stays 1 and the shift is (76.5, 99); only a
				// box wider than it is tall flips the sign.
				double mult = 1;

				if (x > y) {
					mult = -1;
				}

				pageTransform.translate(mult * x, mult * y);
			}

			return pageTransform;
		}

		return new AffineTransform();
	}

	public void drawWatermark(PdfPage page) throws PDFException {
		// The crop box is used, not the media box. After the transform its bounding rectangle is
		// what all sizes and positions below are measured in.
		Rectangle2D mediaBox = page.getCropBox();
		AffineTransform pageTransform = computePageTransform(page, mediaBox);
		if (pageTransform != null) {
			mediaBox = pageTransform.createTransformedShape(mediaBox).getBounds2D();
		}

		WatermarkScale scale = new WatermarkScale(mediaBox);

		Graphics2D g = page.createGraphics();

		Font font = new Font("Helvetica", Font.PLAIN, 1);
		// Point size is 72 scaled by the page factor, so a 595x842 box (scale about 1.063) gets
		// roughly 76.5 pt.
		font = font.deriveFont((float) scale.scale * 72);
		GlyphVector glyphVector = font.createGlyphVector(g.getFontRenderContext(), "Acme Labs");

		
		Rectangle2D bounds = Helvetica.REGULAR.getFont((float) scale.scale * 72).getStringBounds("Acme Labs", null);
		// Horizontal extent of the text's bounding box turned 45 degrees: width/√2 + height/√2,
		// which is used to center the diagonal text in both directions.
		double textWidth = Math.sqrt((bounds.getWidth() * bounds.getWidth()) / 2) + Math.sqrt((bounds.getHeight() * bounds.getHeight())/2);
		
		double x = (mediaBox.getWidth() - textWidth) / 2 + Math.sqrt((bounds.getHeight() * bounds.getHeight())/2) - 10 * scale.scaleX + mediaBox.getX();
		double y = (mediaBox.getHeight() - textWidth) / 2  + 10 * scale.scaleY + mediaBox.getY();

		Shape glyphOutline = glyphVector.getOutline();
		// The matrix turns the outline 45 degrees up to the right and flips the y axis, because
		// AWT glyph coordinates grow downward while PDF user space grows upward; x and y place the
		// baseline start.
		Shape rotatedGlyphOutline = new AffineTransform(0.707, 0.707, 0.707, -0.707, x, y).createTransformedShape(glyphOutline);
		GeneralPath path = new GeneralPath(rotatedGlyphOutline);
		PathCommand pathContent = new PathCommand(path, "f", null);

		ContentStream stream = ContentStreams.createStream(page);
		stream.saveState();

		// When the JavaVersion flag is set, everything drawn here sits inside one marked-content
		// section with a fixed tag, closed by the EMC before restoreState.
		if (JavaVersion.isPdfStudio())
			stream.append("/WI5dtTmiNf BMC\n");

		ColorSetter colorSetter = new ColorSetter(page);

		// The fill color is set even when the large text is skipped below, so the stream state
		// matches in both modes.
		colorSetter.setFillColor(stream, new float[] { 0.85f, 0.85f, 0.85f });

		// The large diagonal text is written only when the JavaVersion flag is not set; the notice
		// line below is written in both cases.
		if (!JavaVersion.isPdfStudio())
			pathContent.write(stream);

		font = font.deriveFont((float) scale.scale * 12);
		glyphVector = font.createGlyphVector(g.getFontRenderContext(), message);

		bounds = Helvetica.REGULAR.getFont((float) scale.scale * 12).getStringBounds(
				message, null);
		x = (mediaBox.getWidth() - bounds.getWidth()) / 2 + mediaBox.getX();
		// Centered horizontally, with its baseline 20 units (scaled by scaleY) below the top edge
		// of the box, since PDF y grows upward.
		y = mediaBox.getHeight() - 20 * scale.scaleY + mediaBox.getY();

		glyphOutline = glyphVector.getOutline();

		// Flips y only, so the notice reads horizontally and upright in PDF space.
		rotatedGlyphOutline = new AffineTransform(1, 0, 0, -1, x, y)
				.createTransformedShape(glyphOutline);
		path = new GeneralPath(rotatedGlyphOutline);
		pathContent = new PathCommand(path, "f", null);

		colorSetter.setFillColor(stream, new float[] { 0, 0.17f, 0.65f });

		pathContent.write(stream);

		if (JavaVersion.isPdfStudio())
			stream.append("EMC\n");

		stream.restoreState();
	}

	private class ColorSetter {
		private PdfPage page;

		public ColorSetter(PdfPage page) {
			this.page = page;
		}

		/**
		 * Writes a fill color operator for an RGB triple: rg for RGB spaces, k after conversion to
		 * four CMYK components, or cs plus scn naming the embedded ICC space. It checks the
		 * constructor's context first, then the page's DefaultRGB and DefaultCMYK.
		 */
		public void setFillColor(ContentStream stream, float[] color) throws PDFException {
			ColorSpaceInfo csInfo = new ColorSpaceInfo(colorSpaceContext);

			// Try the given color space context.
			if (csInfo.isRgb()) {
				stream.append(color[0] + " " + color[1] + " " + color[2] + " rg\n");
			} else if (csInfo.isCmyk()) {
				color = CmykColorSpace.toCmyk(color);
				stream.append(color[0] + " " + color[1] + " " + color[2] + " " + color[3] + " k\n");
			}

			// Try the page color spaces.
			else if (((DocumentContext) resources.getResourceManager())
					.getDefaultColorSpace(new PdfName("DefaultRGB"), ContentStreams.getPageResources(page)) instanceof ColorSpaceFamily) {
				stream.append(color[0] + " " + color[1] + " " + color[2] + " rg\n");
			} else if (((DocumentContext) resources.getResourceManager())
					.getDefaultColorSpace(new PdfName("DefaultCMYK"), ContentStreams.getPageResources(page)) instanceof ColorSpaceFamily) {
				color = CmykColorSpace.toCmyk(color);
				stream.append(color[0] + " " + color[1] + " " + color[2] + " " + color[3] + " k\n");
			}

			// Get ICC color space reference and embed the ICC profile.
			else {
				PDFReference icc = getIccColorSpace();

				if (icc == null) {
					stream.append(color[0] + " " + color[1] + " " + color[2] + " rg\n");
					return;
				}

				// Registers the ICC space in the page resources under a generated name, which the
				// cs operator then refers to.
				String csName = ContentStreams.getPageResources(page).nameColorSpace(icc);
				stream.append("/" + csName + " cs\n" + color[0] + " " + color[1] + " " + color[2] + " scn\n");
			}
		}
	}

	private static class WatermarkScale {
		final double scaleX;
		final double scaleY;
		final double scale;
		
		WatermarkScale(Rectangle2D mediaBox) {
			// Factors relative to a 612x792 point page; scale takes the larger one, so a 1224x792
			// box gives scaleX 2, scaleY 1 and scale 2.
			scaleX = mediaBox.getWidth() / 612;
			scaleY = mediaBox.getHeight() / 792;
			scale = Math.max(scaleX, scaleY);
		}
	}

}
