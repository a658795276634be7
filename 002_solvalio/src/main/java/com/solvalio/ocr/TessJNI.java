/*
 * Turns an image or a PDF page into an 8-bit grayscale pixel buffer and hands it to native OCR
 * routines, which return hOCR (with a page number) or plain text. Every public entry point first
 * checks that OCRBridge has loaded the library. For PDF pages, getOCRPageImage prepares the page,
 * notes whether it holds text, optionally deskews it and drops invisible text, then renders it and
 * redraws the result as grayscale.
 */
package com.solvalio.ocr;

import com.solvalio.core.PDFPage;
import com.solvalio.core.PageAnalysis;
import com.solvalio.core.deskew.SkewDetector;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.ResizePageOptions;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.content.commands.TextFieldContext;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.List;

public class TessJNI {
	public String performOCR(String language, BufferedImage image, int resolution, int pageNum) throws OCRException {
		if (!OCRBridge.isLoaded()) {
			throw new OCRException("Unable to load OCR Library: " + OCRBridge.getTessLibFilepath());
		}

		// The native routine takes one byte per pixel, so any other image type is redrawn into a
		// TYPE_BYTE_GRAY copy; a 100x50 RGB image becomes a 5000-byte array.
		if (image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
			BufferedImage newImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D gr = newImg.createGraphics();

			gr.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			gr.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			gr.drawImage(image, 0, 0, null);

			image = newImg;
		}

		// The cast to DataBufferByte holds because the image is TYPE_BYTE_GRAY at this point.
		return doOCRhOCR(OCRBridge.getTesseractDataPath(), language, ((DataBufferByte) image.getData().getDataBuffer()).getData(), image.getWidth(), image.getHeight(), resolution, pageNum);
	}

	public String performOCR(String language, BufferedImage image, int resolution) throws OCRException {
		// Raw images carry no page, so 0 is passed as the page number.
		return performOCR(language, image, resolution, 0);
	}

	public String performOCR(String language, PDFPage page, int resolution) throws PDFException, OCRException {
		return performOCR(language, page, resolution, new OCROptions());
	}

	public String performOCR(String language, PDFPage page, int resolution, OCROptions opt) throws PDFException, OCRException {
		if (!OCRBridge.isLoaded()) {
			throw new OCRException("OCR Library is not loaded: " + OCRBridge.getTessLibFilepath());
		}

		BufferedImage pageImg = getOCRPageImage(page, resolution, opt);
		byte[] arr = ((DataBufferByte) pageImg.getRaster().getDataBuffer()).getData();

		// The native page number is one-based, so page index 0 is sent as 1.
		return doOCRhOCR(OCRBridge.getTesseractDataPath(), language, arr, pageImg.getWidth(), pageImg.getHeight(), resolution, page.getPageIndex() + 1);
	}

	public String getOCRText(String language, PDFPage page, int resolution, OCROptions opt) throws PDFException, OCRException {
		if (!OCRBridge.isLoaded()) {
			throw new OCRException("OCR Library is not loaded: " + OCRBridge.getTessLibFilepath());
		}

		BufferedImage pageImg = getOCRPageImage(page, resolution, opt);
		byte[] arr = ((DataBufferByte) pageImg.getRaster().getDataBuffer()).getData();
		
		// Uses the same image as performOCR but asks for plain text, with no page number.
		return doOCRText(OCRBridge.getTesseractDataPath(), language, arr, pageImg.getWidth(), pageImg.getHeight(), resolution);
	}

	private BufferedImage getOCRPageImage(PDFPage page, int resolution, OCROptions opt) throws PDFException {
		// The page must be prepared before its content list is read for text.
		page.prepare();
		
		//find if page has real text
		boolean bFoundText = hasText(page.getContentList());

		//Deskew
		if (opt.isDeskew()) {
			// The detected skew is negated to rotate the page back, so a skew of 1.5 becomes a
			// rotation of -1.5; an angle of exactly zero leaves the page unchanged.
			double angle = -SkewDetector.detectSkew(PageAnalysis.getTextLines(page, resolution));
			
			if (angle != 0.0) {
				ResizePageOptions rops = new ResizePageOptions();
				rops.setRotation(angle);
				page.applyOptions(rops);
			}
		}
		
		if (opt.isDiscardInvisibleText()) {
			PageAnalysis.removeInvisibleText(page);
		}
		
		BufferedImage pageImg = null;
		// On Java 6, pages with text render in RGB and pages without text render as a bitmap.
		if (JavaVersion.hasEnvironment() && (JavaVersion.getMajor() == 6)) {
			if (bFoundText) {
				//If found text, renderRgb()
				pageImg = page.renderRgb(resolution);
			} else {
				//If no text was found, renderBitmap()
				pageImg = page.renderBitmap(resolution);
			}
		} else {
			// Elsewhere, pages without text render straight into the gray color space.
			if (bFoundText) {
				//If found text, renderPage()
				pageImg = page.renderPage(resolution);
			} else {
				//If no text was found, render in the gray color space
				pageImg = page.renderWithColorSpace(resolution, ColorSpace.getInstance(ColorSpace.CS_GRAY), false);
			}
		}
		
		// Redrawing into TYPE_BYTE_GRAY makes the DataBufferByte cast in both callers valid,
		// whatever type the renderer returned.
		BufferedImage grayImg = new BufferedImage(pageImg.getWidth(), pageImg.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D gr = grayImg.createGraphics();
		
		gr.drawImage(pageImg, 0, 0, null);
		
		return grayImg;
	}

	/*
	 * Returns true if a TextElement is found in the list of PageElements.
	 */
	private boolean hasText(List<ContentCommand> elements) throws PDFException {
		// Recurses into the appearance commands of form elements and returns on the first text
		// element found.
		for (int i = 0; i < elements.size(); i++) {
			Object pageElement = elements.get(i);
			if (pageElement instanceof TextFieldContext) {
				return true;
			} else if (pageElement instanceof FormElement) {
				if (hasText(((FormElement) pageElement).getAppearanceForm().getCommands())) {
					return true;
				}
			}
		}
		return false;
	}

	private native String doOCRhOCR(String tessdataDir, String language, byte[] bytes, int width, int height, int xpi, int pageNum) throws OCRException;

	private native String doOCRText(String tessdataDir, String language, byte[] bytes, int width, int height, int xpi) throws OCRException;
}
