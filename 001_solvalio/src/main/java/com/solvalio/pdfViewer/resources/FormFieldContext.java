/*
 * Bundles per-document reading state: the document, its layer manager, and one each of the
 * function, colour-space, font, image and pattern factories. Each context makes its own factories
 * at construction, so all content read through one context uses the same factory objects, and
 * separate contexts never share them. getDefaultColorSpace builds the colour space for a device
 * family through this context's own factory.
 */
package com.solvalio.pdfViewer.resources;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.ColorSpaceFactory;
import com.solvalio.pdfViewer.font.FontFactory;
import com.solvalio.pdfViewer.function.FunctionFactory;
import com.solvalio.pdfViewer.image.ImageFactory;
import com.solvalio.pdfViewer.shading.PatternFactory;

/**
 * What the content of a document's pages, forms and annotations is read with: the document, its
 * layers (optional content), and the factories that build functions and color spaces from their PDF
 * objects. One context serves a whole document.
 */
public class FormFieldContext {
	private IPDFDocument document;
	private LayerManager layerManager;
	private FunctionFactory functionFactory = new FunctionFactory();
	private ColorSpaceFactory colorSpaceFactory = new ColorSpaceFactory();
	private FontFactory fontFactory = new FontFactory();
	private ImageFactory imageFactory = new ImageFactory();
	private PatternFactory patternFactory = new PatternFactory();

	/**
	 * A context of no document, whose content belongs to no layer.
	 */
	public FormFieldContext() {
		// The no-document context still gets a fresh LayerManager, so its layer getters never
		// return null.
		this(null, new LayerManager());
	}

	public FormFieldContext(IPDFDocument document, LayerManager layerManager) {
		this.document = document;
		this.layerManager = layerManager;
	}

	/**
	 * The document, or null for a context of no document.
	 */
	public IPDFDocument getDocument() {
		return document;
	}

	/**
	 * The layers of the document, which resolve the optional content groups named by /OC
	 * entries.
	 */
	public LayerManager getOptionalContentProperties() {
		// Both layer getters return this same manager.
		return layerManager;
	}

	public LayerManager getOptionalContentConfig() {
		return layerManager;
	}

	public FunctionFactory getFunctionFactory() {
		return functionFactory;
	}

	public FontFactory getFontFactory() {
		return fontFactory;
	}

	public ColorSpaceFactory getColorSpaceFactory() {
		return colorSpaceFactory;
	}

	/**
	 * The colour space that content of the resources gets for a device family, by the name of its
	 * default (DefaultGray, DefaultRGB, DefaultCMYK; PDF 8.6.5.6): the colour space the resources
	 * name so, else the device space itself (DeviceGray, DeviceRGB, DeviceCMYK).
	 */
	public PdfColorSpace getDefaultColorSpace(PdfName name, PageResources resources) throws PDFException {
		// The default's name is looked up among the resources' colour spaces first. With no
		// resources, the device fallback is used directly.
		PdfObject spec = resources != null ? resources.findColorSpace(name.getName()) : null;
		if (spec == null)
			spec = new PdfName("Device" + name.getName().substring("Default".length())); //$NON-NLS-1$ //$NON-NLS-2$
		// Whichever spec was chosen, found or made, is built by this context's factory, with this
		// context passed along.
		return colorSpaceFactory.createColorSpace(spec, resources, this);
	}

	public ImageFactory getImageFactory() {
		return imageFactory;
	}

	public PatternFactory getPatternFactory() {
		return patternFactory;
	}
}
