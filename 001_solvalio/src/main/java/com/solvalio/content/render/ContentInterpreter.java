/*
 * Walks PDF page content by handing the content streams to a ContentParser, with an interpreter as
 * its handler, and then fans each callback out to two lists. OperatorParsers receive the raw
 * operator and its operand stack. ContentRenderers receive text, images, forms, paths and
 * ExtGState calls together with the inherited graphics state. Form XObjects recurse: drawForm
 * builds a child interpreter with merged resources, a copied state that carries the form Matrix
 * and a BBox clip, and its own list of ancestors to stop self-reference. Where a renderer or
 * parser can throw PDFException, the callback catches it and reports it to the ErrorHandler with
 * the page number instead of passing it on.
 */
package com.solvalio.content.render;

import com.solvalio.content.errors.ErrorHandler;
import com.solvalio.content.handlers.ContentRenderer;
import com.solvalio.content.handlers.OperatorParser;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * This class interprets the PDF content stream operators by passing them on to the registered
 * renderers and operator parsers.  Form XObjects are interpreted with their own resources.
 * 
 * This class extends ContentProcessor, which has the generic code to execute the PDF content operators.
 */
public class ContentInterpreter extends ContentProcessor implements ContentOperatorHandler {

	/**
	 * Parsers that receive each content operator together with its operand stack.
	 */
	private Vector parsers;
	/**
	 * ContentRenderer instances, called in list order for every drawing callback; the same list is
	 * handed unchanged to each form's child interpreter.
	 */
	private Vector operators;
	public Vector elements;

	private int pageNumber;
	private FormFieldContext resourceContext;
	private PageResources resources;
	/**
	 * Cache handed to the renderers' text calls. The constructor always creates it empty, so a
	 * form's child interpreter does not share the page's entries.
	 */
	private Hashtable fonts;
	private ErrorHandler errorHandler;
	/**
	 * Form XObjects whose content is currently being interpreted, outermost first.
	 */
	private Vector formAncestors = new Vector();

	/**
	 * Entry point: builds a one-off interpreter for the page and lets a ContentParser drive it
	 * over the given streams. A PDFException from the parser itself is not caught here and reaches
	 * the caller.
	 */
	public static void render(Vector contents, PageResources resources, FormFieldContext context, Vector operators, Vector parsers, ErrorHandler errorHandler, int pageNumber, AffineTransform transform) throws PDFException {
		ContentInterpreter interpreter = new ContentInterpreter(operators, parsers, pageNumber, errorHandler, context,  resources, transform);
		ContentParser parser = new ContentParser(resources, context, interpreter);
		
		parser.parse(contents, null);
	}

	/**
	 * Private, so interpreters come only from render or from drawForm. The base transform is set
	 * on the inherited state, which must already exist when this body runs.
	 */
	private ContentInterpreter(Vector operators, Vector parsers, int pageNumber, ErrorHandler errorHandler, FormFieldContext resourceContext, PageResources resources, AffineTransform transform) {
		this.operators = operators;
		this.parsers = parsers;
		this.pageNumber = pageNumber;
		this.errorHandler = errorHandler;
		this.resourceContext = resourceContext;
		this.resources = resources;
		fonts = new Hashtable();
		state.setBaseTransform(transform);
	}
	
	ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	int getPageNumber() {
		return pageNumber;
	}

	@Override
	public void executeOperator(String pdfOp, Stack stack) {
		try {
			// Every parser gets the same stack object. If one throws PDFException the loop ends
			// there, the later parsers miss this operator, and only a generic message is reported,
			// dropping the exception's own text.
			for (int ixOp = 0; ixOp < parsers.size(); ++ixOp) {
				OperatorParser op = (OperatorParser) parsers.get(ixOp);
				op.parseOperator(pdfOp, stack, errorHandler, pageNumber, resources);
			}

		} catch (PDFException e) {
			errorHandler.reportError("Parsing Error", "Error parsing PDF content", pageNumber);
		}
	}
	
	@Override
	public void setFlatness(double flatness) {
		// flatness is ignored
	}

	@Override
	public void showText(char[] data) {
		for (int ixOp = 0; ixOp < operators.size(); ++ixOp) {
			ContentRenderer op = (ContentRenderer) operators.get(ixOp);
			op.showText(data, state, errorHandler, pageNumber, fonts);
		}
		// Runs only after every renderer has been called, so they all receive the state as it was
		// before this text's advance.
		advanceText(data);
	}
	
	@Override
	public void showTextArray(PdfArray array) {
		for (int ixOp = 0; ixOp < operators.size(); ++ixOp) {
			ContentRenderer op = (ContentRenderer) operators.get(ixOp);
			op.showTextArray(array, state, errorHandler, pageNumber, fonts);
		}		
		// Same order as showText: all renderers draw first, then the array is advanced once.
		advanceTextArray(array);
	}
	
	@Override
	public void drawImage(PDFStream img) {
		try {
			// A PDFException from one renderer skips the renderers after it for this image and is
			// reported with the exception's own message.
			for (int ixOp = 0; ixOp < operators.size(); ++ixOp) {
				ContentRenderer op = (ContentRenderer) operators.get(ixOp);
				op.drawImage(img, state, errorHandler, pageNumber, resourceContext, resources);
			}		
		} catch (PDFException e) {
			errorHandler.reportError("PDF Error", e.getMessage(), pageNumber);
		}
	}

	@Override
	public void drawForm(PDFStream form) {
		// Cycle guard. If form A draws B and B draws A, the interpreter for B holds ancestors [A,
		// B], so the inner A is found here, reported and not drawn. Vector.contains compares with
		// equals.
		if (formAncestors.contains(form)) {
			errorHandler.reportError("PDF Error", "Form XObject refers to itself", pageNumber);
			return;
		}
		try {
			for (int ixOp = 0; ixOp < operators.size(); ++ixOp) {
				ContentRenderer op = (ContentRenderer) operators.get(ixOp);
				// Renderers are told about the form before its content is interpreted below.
				op.drawForm(form, state, errorHandler, pageNumber, resourceContext, resources);
			}		

			// Interpret the form's content with its own resources and matrix
			PageResources formResources = new PageResources(resources, (PdfDictionary) form.get("Resources"));
			// Without a Matrix entry the identity is kept. For example, [1 0 0 1 10 20] moves the
			// form's origin by (10, 20) in the current user space.
			PdfArray mArr = (PdfArray) form.get("Matrix");
			AffineTransform matrix = new AffineTransform();
			if (mArr != null) matrix = new AffineTransform(PdfUtil.toDouble(mArr.get(0)), PdfUtil.toDouble(mArr.get(1)), PdfUtil.toDouble(mArr.get(2)), PdfUtil.toDouble(mArr.get(3)), PdfUtil.toDouble(mArr.get(4)), PdfUtil.toDouble(mArr.get(5)));
			ContentInterpreter formG2 = new ContentInterpreter(operators, parsers, pageNumber, errorHandler, resourceContext, formResources, state.getBaseTransform());
			// The form works on a copy, so changes made while interpreting it are not seen by this
			// interpreter afterwards. The matrix maps form space into the current user space, so it
			// comes after the current transform and before the base (page to device) transform.
			formG2.state = state.copy();
			formG2.state.getTransform().concatenate(matrix);
			// The form paints only inside its bounding box.
			PdfArray bbox = (PdfArray) form.get("BBox");
			// The corners are normalised with min and abs, so [100 50 0 0] gives a box at x 0, y 0
			// with width 100 and height 50. The clip goes through the child after the Matrix is
			// concatenated, so renderers receive the box together with the form's transform.
			if (bbox != null && bbox.size() == 4) {
				float[] b = PdfUtil.toFloatArray(bbox);
				GeneralPath box = new GeneralPath(new java.awt.geom.Rectangle2D.Float(Math.min(b[0], b[2]), Math.min(b[1], b[3]), Math.abs(b[2] - b[0]), Math.abs(b[3] - b[1])));
				formG2.clipPathWithRule(box, new PdfKeyword("W"));
			}
			// The list is copied rather than shared, so sibling forms never see each other.
			// Drawing the same form twice side by side is therefore not taken as a cycle.
			formG2.formAncestors = new Vector(formAncestors);
			formG2.formAncestors.addElement(form);
			// The form stream itself is the content to parse, wrapped in a one-element list like
			// the page contents given to render.
			Vector formContents = new Vector();
			formContents.addElement(form);

			ContentParser formParser = new ContentParser(formResources, resourceContext, formG2);
			formParser.parse(formContents, null);
		} catch (PDFException e) {
			errorHandler.reportError("PDF Error", e.getMessage(), pageNumber);
		}
	}

	@Override
	public void applyExtGState(PDFStream extGS) {
		try {
			for (int ixOp = 0; ixOp < operators.size(); ++ixOp) {
				ContentRenderer op = (ContentRenderer) operators.get(ixOp);
				op.applyExtGState(extGS, state, errorHandler, pageNumber, resourceContext, resources);
			}		
		} catch (PDFException e) {
			errorHandler.reportError("PDF Error", e.getMessage(), pageNumber);
		}
	}
	
	@Override
	public void fillPathWithRule(GeneralPath usePath, PdfKeyword windRule) {
		for (int ixOp = 0; ixOp < operators.size(); ++ixOp) {
			ContentRenderer op = (ContentRenderer) operators.get(ixOp);
			op.fillPath(usePath, state, errorHandler, pageNumber);
		}		
	}
	
	public void clipPathWithRule(GeneralPath usePath, PdfKeyword windRule) {
		for (int ixOp = 0; ixOp < operators.size(); ++ixOp) {
			ContentRenderer op = (ContentRenderer) operators.get(ixOp);
			op.clipPath(usePath, state, errorHandler, pageNumber);
		}		
	}


}
