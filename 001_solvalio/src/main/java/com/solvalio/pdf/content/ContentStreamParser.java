/*
 * Turns a page or form content stream into a list of renderable Operator objects while tracking
 * the graphics state the stream builds up. parse tokenizes the stream, pushes operands onto a
 * stack, folds array and dictionary delimiters into objects, and hands each operator keyword to
 * dispatchOperator, which routes it by operator group to a handler that pops its operands.
 * Handlers update the current state in the ViewStateStack, the open path and clip rule, or the
 * active optional-content group, and return an Operator, an OperatorGroup or null. Inline image
 * data is read straight from the byte stream because its bytes cannot go through the tokenizer,
 * and form XObjects are parsed by a nested parser that reuses this logic.
 */
package com.solvalio.pdf.content;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.graphics.BlendModes;
import com.solvalio.pdf.graphics.SoftMask;
import com.solvalio.pdf.dialogs.ByteArrayBuilder;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.io.PeekableInputStream;
import com.solvalio.pdf.io.VectorInputStream;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfEof;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.IccColorSpace;
import com.solvalio.pdfViewer.color.PatternColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.font.FontFactory;
import com.solvalio.pdfViewer.image.ImageDecoder;
import com.solvalio.pdfViewer.operators.BeginMarkedContentOperator;
import com.solvalio.pdfViewer.operators.BlendModeOperator;
import com.solvalio.pdfViewer.operators.ClipPathOperator;
import com.solvalio.pdfViewer.operators.EndMarkedContentOperator;
import com.solvalio.pdfViewer.operators.EndTextOperator;
import com.solvalio.pdfViewer.operators.EndTextWithClipOperator;
import com.solvalio.pdfViewer.operators.FillAlphaOperator;
import com.solvalio.pdfViewer.operators.FillPaintOperator;
import com.solvalio.pdfViewer.operators.FormOperator;
import com.solvalio.pdfViewer.operators.GlyphWidthOperator;
import com.solvalio.pdfViewer.operators.ImageOperator;
import com.solvalio.pdfViewer.operators.Operator;
import com.solvalio.pdfViewer.operators.OperatorGroup;
import com.solvalio.pdfViewer.operators.PathOperator;
import com.solvalio.pdfViewer.operators.PatternFillOperator;
import com.solvalio.pdfViewer.operators.RestoreStateOperator;
import com.solvalio.pdfViewer.operators.SaveStateOperator;
import com.solvalio.pdfViewer.operators.ShadingOperator;
import com.solvalio.pdfViewer.operators.ShowTextArrayOperator;
import com.solvalio.pdfViewer.operators.ShowTextOperator;
import com.solvalio.pdfViewer.operators.SoftMaskOperator;
import com.solvalio.pdfViewer.operators.StrokeAlphaOperator;
import com.solvalio.pdfViewer.operators.StrokePaintOperator;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.ViewStateStack;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.resources.GraphicsState;
import com.solvalio.pdfViewer.shading.PatternPaint;
import com.solvalio.pdfViewer.shading.Shading;
import com.solvalio.pdfViewer.shading.ShadingFactory;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.IllegalPathStateException;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

public class ContentStreamParser {
	/**
	 * Used to look up fonts, XObjects, shadings, patterns, properties and ExtGState dictionaries
	 * by their resource name.
	 */
	protected PageResources resources;
	/**
	 * Supplies the image, font, pattern and color-space factories and the optional-content
	 * configuration used by the handlers.
	 */
	protected FormFieldContext factory;
	/**
	 * Set up by parse from the caller's starting state; every handler reads and changes the state
	 * on top of this stack.
	 */
	private ViewStateStack graphicsStates;
	/**
	 * Grows with every parse or addOperator call on this instance; it is never reset between
	 * calls.
	 */
	private Vector operators;
	/**
	 * Path under construction, built in user space; it stays null until the first path
	 * construction operator and is cleared again when a painting operator consumes it.
	 */
	private GeneralPath currentPath;
	/**
	 * W or W* given for the current path, applied when the path is painted.
	 */
	private String clipRule;
	/**
	 * Optional-content group attached to every image, path and text operator made while it is set;
	 * null means no group applies.
	 */
	private VisibilityGroup optionalContent;
	/**
	 * Holds the optionalContent value saved by each BMC or BDC, so the matching EMC can restore it
	 * even when marked content is nested.
	 */
	private Stack markedContentStack = new Stack();

	/**
	 * Operator keywords routed to handleColor; the remaining sets below group the keywords for the
	 * other handlers in the same way.
	 */
	public static final HashSet colorOps = new HashSet();

	static {
		colorOps.add("cs");
		colorOps.add("CS");
		colorOps.add("sc");
		colorOps.add("scn");
		colorOps.add("SC");
		colorOps.add("SCN");
		colorOps.add("g");
		colorOps.add("G");
		colorOps.add("rg");
		colorOps.add("RG");
		colorOps.add("k");
		colorOps.add("K");
	}

	/**
	 * Keywords that consume currentPath and yield a path or clip operator; "n" ends the path
	 * without painting it.
	 */
	private static final HashSet pathPaintOps;

	static {
		pathPaintOps = new HashSet();
		pathPaintOps.add("S");
		pathPaintOps.add("s");
		pathPaintOps.add("F");
		pathPaintOps.add("f");
		pathPaintOps.add("f*");
		pathPaintOps.add("B*");
		pathPaintOps.add("b*");
		pathPaintOps.add("B");
		pathPaintOps.add("b");
		pathPaintOps.add("n");
	}

	/**
	 * Keywords that add to currentPath; W and W* only record the clip rule, which takes effect
	 * once the path is painted.
	 */
	private static final HashSet pathConstructionOps;

	static {
		pathConstructionOps = new HashSet();
		pathConstructionOps.add("m");
		pathConstructionOps.add("l");
		pathConstructionOps.add("c");
		pathConstructionOps.add("v");
		pathConstructionOps.add("y");
		pathConstructionOps.add("re");
		pathConstructionOps.add("h");
		pathConstructionOps.add("W");
		pathConstructionOps.add("W*");
	}

	/**
	 * Keywords that change the graphics state stack or the line, transform and ExtGState settings.
	 */
	private static final HashSet graphicsStateOps;

	static {
		graphicsStateOps = new HashSet();
		graphicsStateOps.add("Q");
		graphicsStateOps.add("q");
		graphicsStateOps.add("cm");
		graphicsStateOps.add("w");
		graphicsStateOps.add("J");
		graphicsStateOps.add("j");
		graphicsStateOps.add("M");
		graphicsStateOps.add("d");
		graphicsStateOps.add("ri");
		graphicsStateOps.add("i");
		graphicsStateOps.add("gs");
	}

	/**
	 * Glyph metric keywords d0 and d1, plus BX, EX and sh, all routed to handleType3.
	 */
	private static final HashSet type3Ops;

	static {
		type3Ops = new HashSet();
		type3Ops.add("d0");
		type3Ops.add("d1");
		type3Ops.add("BX");
		type3Ops.add("EX");
		type3Ops.add("sh");
	}

	/**
	 * Text object, text state, positioning and text-showing keywords routed to handleText.
	 */
	private static final HashSet textOps;

	static {
		textOps = new HashSet();
		textOps.add("BT");
		textOps.add("ET");
		textOps.add("Td");
		textOps.add("TD");
		textOps.add("Tm");
		textOps.add("T*");
		textOps.add("Tc");
		textOps.add("Tw");
		textOps.add("Tz");
		textOps.add("TL");
		textOps.add("Tf");
		textOps.add("Tr");
		textOps.add("Ts");
		textOps.add("Tj");
		textOps.add("'");
		textOps.add("\"");
		textOps.add("TJ");
	}

	private static final HashSet xObjectOps;

	static {
		xObjectOps = new HashSet();
		xObjectOps.add("Do");
	}

	/**
	 * Marked-content keywords; only BMC, BDC and EMC affect optional content, while DP and MP just
	 * drop their operands.
	 */
	private static final HashSet markedContentOps;

	static {
		markedContentOps = new HashSet();
		markedContentOps.add("BMC");
		markedContentOps.add("BDC");
		markedContentOps.add("EMC");
		markedContentOps.add("DP");
		markedContentOps.add("MP");
	}

	/**
	 * EI is routed to handleInlineImage for the case where an inline image already sits on the
	 * operand stack as a stream.
	 */
	private static final HashSet inlineImageOps;

	static {
		inlineImageOps = new HashSet();
		inlineImageOps.add("EI");
	}

	/**
	 * Creates a parser with an empty operator list; graphicsStates stays unset until parse is
	 * called.
	 */
	public ContentStreamParser(PageResources resources, FormFieldContext factory) {
		this.resources = resources;
		this.factory = factory;
		operators = new Vector();
	}

	public Vector getOperators() {
		return operators;
	}

	/**
	 * Each token that is not a keyword is treated as an operand and pushed. Keywords either build
	 * composite objects or run an operator. Operands that an operator does not pop stay on the
	 * stack for later operators. The starting state is wrapped in a new ViewStateStack, so every
	 * call begins from the state the caller passes in.
	 */
	public void parse(Vector v, GraphicsState state) throws PDFException {
		graphicsStates = new ViewStateStack(state);

		Stack stack = new Stack();
		PeekableInputStream in = new PeekableInputStream(new VectorInputStream(v));
		PdfObject token = PdfObjectParser.readToken((PdfInputStream) in, (LinkedList) null);
		while (!(token instanceof PdfEof)) {
			if (token instanceof PdfKeyword) {
				// "[" and "<<" are pushed as markers. The later "]" or ">>" pops back down to its
				// marker and pushes the finished array or dictionary in its place. BI pushes a
				// "<<" marker as well, so the key/value operands of an inline image can be
				// collected into a dictionary once ID is reached.
				if (token.isToken("[") || token.isToken("<<"))
					stack.push(token);
				else if (token.isToken("]"))
					stack.push(readArray(stack));
				else if (token.isToken(">>"))
					stack.push(readDictionary(stack));
				else if (token.isToken("BI"))
					stack.push(new PdfKeyword("<<"));// We'll find the dictionary and the operator
				else if (token.isToken("ID")) {
					// Read in the image data
					PDFStream inlineImg = readInlineImage(stack, in);
					// When ID is reached, readInlineImage has already read the raw image bytes up
					// to EI straight from the stream. The tokenizer therefore resumes after the
					// image data, and no EI keyword is dispatched for this image.
					ImageDecoder image = factory.getImageFactory().createInlineImage(inlineImg, resources,
							factory);
					operators.add(new ImageOperator(image, graphicsStates.currentState(), optionalContent));
				} else {
					Operator op = dispatchOperator((PdfKeyword) token, stack);
					if (op != null)
						operators.add(op);
				}
			} else
				stack.push(token);

			// A PdfEof token from the tokenizer ends the loop.
			token = PdfObjectParser.readToken((PdfInputStream) in, (LinkedList) null);
		}
	}

	/**
	 * Runs one operator against an operand stack the caller supplies. Handlers that touch the
	 * current state need graphicsStates, which only parse creates, so parse must have run on this
	 * instance first.
	 */
	public void addOperator(PdfKeyword operator, Stack stack) throws PDFException {
		Operator op = dispatchOperator(operator, stack);
		if (op != null)
			operators.add(op);
	}

	/**
	 * Looks up the keyword in each operator-group set in turn and delegates to that group's
	 * handler. Path construction always yields null, because it only extends currentPath. A %%EOF
	 * keyword is skipped, and any other unknown keyword throws a PDFException.
	 */
	private Operator dispatchOperator(PdfKeyword operator, Stack stack) throws PDFException {
		String op = operator.getKeyword();

		if (graphicsStateOps.contains(op))
			return handleGraphicsState(operator, stack);

		if (pathConstructionOps.contains(op)) {
			handlePathConstruction(operator, stack);
			return null;
		}

		// The path is painted using the transform in force at paint time, not the one in force
		// when each segment was added.
		if (pathPaintOps.contains(op))
			return handlePathPainting(operator, stack, graphicsStates.currentState().getTransform());

		if (colorOps.contains(op))
			return handleColor(operator, stack);

		if (textOps.contains(op))
			return handleText(operator, stack);

		if (xObjectOps.contains(op))
			return handleXObject(operator, stack);

		if (type3Ops.contains(op))
			return handleType3(operator, stack);

		if (markedContentOps.contains(op))
			return handleMarkedContent(operator, stack);

		if (inlineImageOps.contains(op))
			return handleInlineImage(operator, stack);

		if (operator.isToken("%%EOF"))
			return null;

		throw new PDFException("Unrecognized command: " + operator.getKeyword());
	}

	/**
	 * Operands are popped in reverse order; BDC, for example, pops its properties first and then
	 * its tag.
	 */
	private Operator handleMarkedContent(PdfKeyword operator, Stack stack) throws PDFException {
		if (operator.isToken("BMC")) {
			PdfName name = (PdfName) stack.pop();
			// The current group is saved before any change, so EMC can restore it whether or not
			// this marked sequence touches optional content.
			markedContentStack.push(optionalContent);
			return new BeginMarkedContentOperator(name.getName(), graphicsStates.currentState());
		} else if (operator.isToken("BDC")) {
			PdfObject properties = (PdfObject) stack.pop();

			PdfObject tag = (PdfObject) stack.pop();
			markedContentStack.push(optionalContent);
			// Only an OC tag switches optional content. Its properties may be an inline dictionary
			// or a name looked up in the page's property resources; if neither resolves, the
			// previous group stays active.
			if (tag.isName("OC")) {
				PdfDictionary props = null;
				if (properties instanceof PdfDictionary)
					props = (PdfDictionary) properties;
				else if (properties instanceof PdfName)
					props = resources.findProperties(((PdfName) properties).getName());

				if (props != null)
					optionalContent = new VisibilityGroup(props, factory.getOptionalContentConfig());
			}
			return null;
		} else if (operator.isToken("EMC")) {
			// Optional content is restored to the value active before the matching BMC or BDC.
			optionalContent = markedContentStack.isEmpty() ? null : (VisibilityGroup) markedContentStack.pop();
			// An EMC with no open BMC or BDC clears optional content instead of failing.
			return new EndMarkedContentOperator();
		} else if (operator.isToken("DP")) {
			// DP takes a tag and a properties operand, and MP takes a tag only; both are discarded
			// and produce no operator.
			stack.pop();
			stack.pop();
			return null;
		} else if (operator.isToken("MP")) {
			stack.pop();
			return null;
		}

		throw new PDFException("Unrecognized marked content command: " + operator.getKeyword());
	}

	/**
	 * Handles d0 and d1 glyph metrics, the BX and EX compatibility markers and the sh shading
	 * operator. Only the horizontal width and, for d1, the glyph box are kept.
	 */
	private Operator handleType3(PdfKeyword operator, Stack stack) throws PDFException {
		if (operator.isToken("d0")) {
			stack.pop(); // height
			double wx = PdfUtil.toDouble(stack.pop());
			return new GlyphWidthOperator(wx);
		} else if (operator.isToken("d1")) {
			// d1 operands are wx wy llx lly urx ury, so they are popped in reverse. For example,
			// "d1 500 0 10 -20 490 700" gives wx 500 and a box at (10, -20) that is 480 wide and
			// 720 high.
			double yuy = PdfUtil.toDouble(stack.pop());
			double xur = PdfUtil.toDouble(stack.pop());
			double yly = PdfUtil.toDouble(stack.pop());
			double xll = PdfUtil.toDouble(stack.pop());
			stack.pop(); // height
			double wx = PdfUtil.toDouble(stack.pop());

			Rectangle2D.Double bbox = new Rectangle2D.Double(xll, yly, xur - xll, yuy - yly);
			return new GlyphWidthOperator(wx, bbox);

		} else if (operator.isToken("BX"))
			return null;
		else if (operator.isToken("EX"))
			return null;
		else if (operator.isToken("sh")) {
			PdfName name = (PdfName) stack.pop();
			PdfDictionary dict = resources.findShading(name.getName());
			if (dict == null)
				throw new PDFException("Missing Shading dictionary.");

			// The shading is built with the current transform, so it is placed in the coordinate
			// system in force when sh runs.
			AffineTransform at = graphicsStates.currentState().getTransform();
			Shading shading = ShadingFactory.createShading(dict, factory, at);
			return new ShadingOperator(shading);

		} else
			throw new PDFException("Unrecognized type 3 command: " + operator.toString());
	}

	/**
	 * Tf pops the size and then the font name. The new font is stored only in the current state,
	 * so a later Q can bring back the earlier font.
	 */
	private void setFont(PdfKeyword operator, Stack stack) throws PDFException {
		float size = PdfUtil.toFloat(stack.pop());
		PdfName fontName = (PdfName) stack.pop();

		PdfDictionary fontDict = resources.findFont(fontName.getName());

		// A font name with no resource entry still gets a placeholder font of the requested size,
		// so text operators that follow keep working.
		if (fontDict == null) {
			FontBase psf = FontFactory.createPlaceholderFont(size, "Missing Font: "
					+ fontName);

			graphicsStates.currentState().setFont(psf);
		} else {
			FontBase psf = factory.getFontFactory().createFont(fontDict, size, factory, resources);
			graphicsStates.currentState().setFont(psf);
		}
	}

	/**
	 * Most branches only change the current state and return null. q and Q return operators, so
	 * the renderer can save and restore its own state in step, and gs returns whatever
	 * handleExtGState builds.
	 */
	private Operator handleGraphicsState(PdfKeyword operator, Stack stack) throws PDFException {
		if (operator.isToken("q")) {
			graphicsStates.saveState();
			return new SaveStateOperator();
		} else if (operator.isToken("Q")) {
			graphicsStates.restoreState();

			return new RestoreStateOperator();
		} else if (operator.isToken("cm")) {
			// cm operands are a b c d e f, so they are popped from f back to a.
			double f = PdfUtil.toDouble(stack.pop());
			double e = PdfUtil.toDouble(stack.pop());
			double d = PdfUtil.toDouble(stack.pop());
			double c = PdfUtil.toDouble(stack.pop());
			double b = PdfUtil.toDouble(stack.pop());
			double a = PdfUtil.toDouble(stack.pop());

			AffineTransform rhs = new AffineTransform(a, b, c, d, e, f);
			AffineTransform lhs = graphicsStates.currentState().getTransform();
			// With concatenate, a point is first mapped by the new cm matrix and then by the
			// existing transform, which matches the PDF rule that the new matrix is pre-multiplied
			// onto the CTM.
			lhs.concatenate(rhs);// pdf matrix multiplication reversed from math
			// matrix mult. so the current transform should be lhs
			return null;
		} else if (operator.isToken("w")) {
			setLineWidth(PdfUtil.toFloat(stack.pop()));
			return null;
		} else if (operator.isToken("J")) {
			setLineCap(PdfUtil.toInt(stack.pop()));
			return null;
		} else if (operator.isToken("j")) {
			setLineJoin(PdfUtil.toInt(stack.pop()));
			return null;
		} else if (operator.isToken("M")) {
			setMiterLimit(PdfUtil.toFloat(stack.pop()));
			return null;
		} else if (operator.isToken("d")) {
			// The d operator's operands are an array and then a phase, so the phase is on top of
			// the stack and is popped first.
			setDash(PdfUtil.toFloat(stack.pop()),
					(PdfArray) stack.pop());
			return null;
		} else if (operator.isToken("gs"))
			return handleExtGState(operator, stack);
		else if (operator.isToken("ri")) {
			// The rendering intent and flatness operands are popped and discarded.
			stack.pop();
			return null;
		} else if (operator.isToken("i")) {
			stack.pop();
			return null;
		} else
			throw new PDFException("Unrecognized command: " + operator.getKeyword());
	}

	/**
	 * An empty dash array means a solid line: the pattern becomes null and the phase is reset to
	 * 0, whatever phase was given. Otherwise each entry is converted to a float and the phase is
	 * kept.
	 */
	private void setDash(float p, PdfArray pa) throws PDFException {
		float[] pat;
		if (pa.size() > 0) {
			pat = new float[pa.size()];
			for (int i = 0; i < pa.size(); i++)
				pat[i] = PdfUtil.toFloat(pa.get(i));
			graphicsStates.currentState().setDashArray(pat);
			graphicsStates.currentState().setDashPhase(p);
		} else {
			graphicsStates.currentState().setDashArray((float[]) null);
			graphicsStates.currentState().setDashPhase(0.0F);
		}
	}

	private void setLineWidth(float width) {
		graphicsStates.currentState().setLineWidth(width);
	}

	private void setMiterLimit(float limit) {
		graphicsStates.currentState().setMiterLimit(limit);
	}

	/**
	 * Values 0 and 1 pass through, and any other value, such as 5 or -1, becomes 2. setLineJoin
	 * maps its values the same way.
	 */
	private void setLineCap(int cap) {
		if (cap == 0)
			graphicsStates.currentState().setLineCap(0);
		else if (cap == 1)
			graphicsStates.currentState().setLineCap(1);
		else
			graphicsStates.currentState().setLineCap(2);
	}

	private void setLineJoin(int join) {
		if (join == 0)
			graphicsStates.currentState().setLineJoin(0);
		else if (join == 1)
			graphicsStates.currentState().setLineJoin(1);
		else
			graphicsStates.currentState().setLineJoin(2);
	}

	/**
	 * The inline image dictionary and data are expected to already form one PDFStream on top of
	 * the stack.
	 */
	private Operator handleInlineImage(PdfKeyword operator, Stack stack) throws PDFException {
		if (operator.isToken("EI")) {
			PDFStream inlineImage = (PDFStream) stack.pop();

			ImageDecoder image = factory.getImageFactory().createInlineImage(inlineImage, resources,
					factory);
			return new ImageOperator(image, graphicsStates.currentState(), optionalContent);
		} else
			throw new PDFException("Unrecognized inline image command: " + operator);
	}

	/**
	 * The named XObject is resolved from the resources and handled by its Subtype: Image becomes
	 * an ImageOperator, Form is parsed into a FormOperator, and PS yields nothing.
	 */
	private Operator handleXObject(PdfKeyword operator, Stack stack) throws PDFException {
		PdfName xObjectName = (PdfName) stack.pop();
		PdfDictionary xObjectDict = resources.findXObject(xObjectName.getName());

		if (xObjectDict.getResolved("Subtype").isName("Image")) {
			ImageDecoder image = factory.getImageFactory().loadImage((PDFStream) xObjectDict, resources, factory);
			return new ImageOperator(image, graphicsStates.currentState(), optionalContent);
		} else if (xObjectDict.getResolved("Subtype").isName("Form")) {
			// A form's content is parsed on its own, with its resources (looked up in the page's
			// when missing), in a copy of the current state moved by the form's Matrix, and drawn
			// inside the form's BBox.
			PDFStream formStream = (PDFStream) xObjectDict;
			// The form is parsed from a clone of the current state, so its q, Q, cm and other
			// state changes stay inside the form and do not reach the page's state.
			GraphicsState formState = (GraphicsState) graphicsStates.currentState().clone();
			PdfArray matrix = (PdfArray) formStream.get("Matrix");
			// The form Matrix is applied only when it has exactly six entries; in any other case
			// the form uses the cloned transform unchanged.
			if (matrix != null && matrix.size() == 6)
				formState.getTransform().concatenate(new AffineTransform(PdfUtil.toFloat(matrix.get(0)), PdfUtil.toFloat(matrix.get(1)),
						PdfUtil.toFloat(matrix.get(2)), PdfUtil.toFloat(matrix.get(3)), PdfUtil.toFloat(matrix.get(4)), PdfUtil.toFloat(matrix.get(5))));
			PdfObject formRes = formStream.get("Resources");
			// A form with its own Resources dictionary gets a PageResources built from the
			// enclosing resources and that dictionary. Without one, the form shares the enclosing
			// resources.
			PageResources formResources = formRes instanceof PdfDictionary ? new PageResources(resources, (PdfDictionary) formRes) : resources;
			ContentStreamParser formParser = new ContentStreamParser(formResources, factory);
			Vector formContents = new Vector();
			formContents.addElement(formStream);
			// The nested parser has its own operator list and path state, and shares only the
			// resources and the factory with this parser.
			formParser.parse(formContents, formState);

			Shape clip = null;
			PdfArray bbox = (PdfArray) formStream.get("BBox");
			// The BBox is normalized before use, so reversed corners still give a positive
			// rectangle. For example, [100 50 0 0] becomes x 0, y 0, width 100, height 50. It is
			// then mapped into device space with the form's transform.
			if (bbox != null && bbox.size() == 4) {
				float x1 = PdfUtil.toFloat(bbox.get(0)), y1 = PdfUtil.toFloat(bbox.get(1));
				float x2 = PdfUtil.toFloat(bbox.get(2)), y2 = PdfUtil.toFloat(bbox.get(3));
				clip = formState.getTransform().createTransformedShape(new Rectangle2D.Float(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
			}
			// The clip is null when the BBox is missing or does not have exactly four entries.
			return new FormOperator(formParser.getOperators(), clip, optionalContent);
		} else if (xObjectDict.getResolved("Subtype").isName("PS"))
			return null;
		else if (LicenseValidator.isDebugMode())
			throw new PDFException("Unsupported XObject type: " + xObjectDict.getResolved("Subtype"));

		// Other subtypes yield no operator; they throw only when LicenseValidator.isDebugMode() is
		// true.
		return null;
	}

	private void handlePathConstruction(PdfKeyword operator, Stack stack) throws PDFException {
		// The first construction operator creates the path and clears any stale clip rule; an h
		// with no open path is ignored.
		if (currentPath == null) {
			if (operator.isToken("h"))
				return;

			currentPath = new GeneralPath();
			clipRule = null;
		}

		// Operands are popped in reverse order of appearance, so the y value comes off the stack
		// before x.
		try {
			if (operator.isToken("m")) {
				float y = PdfUtil.toFloat(stack.pop());
				float x = PdfUtil.toFloat(stack.pop());
				currentPath.moveTo(x, y);
			} else if (operator.isToken("l")) {
				float y = PdfUtil.toFloat(stack.pop());
				float x = PdfUtil.toFloat(stack.pop());
				currentPath.lineTo(x, y);
			} else if (operator.isToken("c")) {
				float y3 = PdfUtil.toFloat(stack.pop());
				float x3 = PdfUtil.toFloat(stack.pop());
				float y2 = PdfUtil.toFloat(stack.pop());
				float x2 = PdfUtil.toFloat(stack.pop());
				float y1 = PdfUtil.toFloat(stack.pop());
				float x1 = PdfUtil.toFloat(stack.pop());

				currentPath.curveTo(x1, y1, x2, y2, x3, y3);
			} else if (operator.isToken("v")) {
				// For v, the first control point is the current point, and only the second control
				// point and the end point come from the operands.
				float y3 = PdfUtil.toFloat(stack.pop());
				float x3 = PdfUtil.toFloat(stack.pop());
				float y2 = PdfUtil.toFloat(stack.pop());
				float x2 = PdfUtil.toFloat(stack.pop());
				currentPath.curveTo((float) currentPath.getCurrentPoint().getX(), (float) currentPath.getCurrentPoint().getY(), x2, y2, x3, y3);
			} else if (operator.isToken("y")) {
				float y3 = PdfUtil.toFloat(stack.pop());
				float x3 = PdfUtil.toFloat(stack.pop());
				float y1 = PdfUtil.toFloat(stack.pop());
				float x1 = PdfUtil.toFloat(stack.pop());

				// For y, the second control point equals the end point.
				currentPath.curveTo(x1, y1, x3, y3, x3, y3);
			} else if (operator.isToken("h"))
				currentPath.closePath();
			else if (operator.isToken("re")) {
				// re adds a closed subpath with four corners: (x, y), (x+w, y), (x+w, y+h) and (x,
				// y+h).
				float h = PdfUtil.toFloat(stack.pop());
				float w = PdfUtil.toFloat(stack.pop());
				float y = PdfUtil.toFloat(stack.pop());
				float x = PdfUtil.toFloat(stack.pop());

				currentPath.moveTo(x, y);
				currentPath.lineTo(x + w, y);
				currentPath.lineTo(x + w, y + h);
				currentPath.lineTo(x, y + h);
				currentPath.closePath();
			} else if (operator.isToken("W"))
				clipRule = operator.getKeyword();
			else if (operator.isToken("W*"))
				clipRule = operator.getKeyword();
			else
				throw new PDFException("Unrecognized path command: " + operator.getKeyword());
		} catch (IllegalPathStateException e) {
			// Java's GeneralPath throws this exception, for example when lineTo comes before any
			// moveTo. The segment is then skipped and parsing goes on, and its operands have
			// already been popped.
			LicenseValidator.debugLog(e.getMessage());
		}
	}

	/**
	 * A painting operator with no open path yields nothing. Otherwise the path is mapped into
	 * device space with the given transform, and both the path and the pending clip rule are reset
	 * so the next path starts fresh.
	 */
	private Operator handlePathPainting(PdfKeyword operator, Stack stack, AffineTransform at) throws PDFException {
		if (currentPath == null)
			return null;

		GeneralPath path = new GeneralPath(at.createTransformedShape(currentPath));
		currentPath = null;

		Operator clipOperator = null;
		String pathClipRule = clipRule;
		clipRule = null;

		// A clip operator exists only if W or W* came before this painting operator; for n, it is
		// the only result.
		if (pathClipRule != null)
			clipOperator = new ClipPathOperator(path, pathClipRule);

		if (operator.isToken("n"))
			return clipOperator;

		PathOperator pathOp = new PathOperator(path, operator, graphicsStates.currentState(), optionalContent);
		if (clipOperator == null)
			return pathOp;

		// When the path is both painted and clipped, the paint operator is added before the clip
		// operator, so the clip applies only to later drawing, as the PDF rules require.
		OperatorGroup fillGroup = new OperatorGroup();
		fillGroup.add(pathOp);
		fillGroup.add(clipOperator);
		return fillGroup;
	}

	private Operator handleText(PdfKeyword operator, Stack stack) throws PDFException {
		// BT starts the text matrix as a copy of the current transform and resets the text
		// position, so each text object starts at the transform's origin.
		if (operator.isToken("BT")) {
			AffineTransform newTm = new AffineTransform(graphicsStates.currentState().getTransform());
			graphicsStates.currentState().setTextMatrix(newTm);
			graphicsStates.currentState().resetTextPosition();
			return null;
		} else if (operator.isToken("ET")) {
			// The ET result depends on whether the text state records a clipping render mode, so
			// the renderer knows to apply the text clip.
			if (graphicsStates.currentState().getTextState().isClip())
				return new EndTextWithClipOperator();

			return new EndTextOperator();
		} else if (operator.isToken("Td")) {
			double ty = PdfUtil.toDouble(stack.pop());
			double tx = PdfUtil.toDouble(stack.pop());
			graphicsStates.currentState().moveTextPosition(tx, ty);
			return null;
		} else if (operator.isToken("TD")) {
			double ty = PdfUtil.toDouble(stack.pop());
			double tx = PdfUtil.toDouble(stack.pop());
			// TD also sets the leading to minus ty; for example, "TD 0 -14" sets a leading of 14
			// before moving.
			graphicsStates.currentState().setLeading(-ty);
			graphicsStates.currentState().moveTextPosition(tx, ty);
			return null;
		} else if (operator.isToken("Tc")) {
			graphicsStates.currentState().setCharSpacing(PdfUtil.toDouble(stack.pop()));
			return null;
		} else if (operator.isToken("Tw")) {
			graphicsStates.currentState().setWordSpacing(PdfUtil.toDouble(stack.pop()));
			return null;
		} else if (operator.isToken("Tz")) {
			// Tz is given as a percentage and stored as a factor; for example, 50 becomes 0.5.
			graphicsStates.currentState().setHorizontalScale(PdfUtil.toDouble(stack.pop()) / 100.0);
			return null;
		} else if (operator.isToken("TL")) {
			graphicsStates.currentState().setLeading(PdfUtil.toDouble(stack.pop()));
			return null;
		} else if (operator.isToken("Tf")) {
			setFont(operator, stack);
			return null;
		} else if (operator.isToken("Tr")) {
			graphicsStates.currentState().setRenderMode(PdfUtil.toInt(stack.pop()));
			return null;
		} else if (operator.isToken("Ts")) {
			graphicsStates.currentState().setRise(PdfUtil.toDouble(stack.pop()));
			return null;
		} else if (operator.isToken("Tj")) {
			PDFString text = (PDFString) stack.pop();
			return new ShowTextOperator(text.getBytes(), graphicsStates.currentState(), optionalContent);
		} else if (operator.isToken("'")) {
			PDFString text = (PDFString) stack.pop();
			// The ' operator moves to the next line before showing its string. The " operator
			// first sets word and character spacing and then does the same.
			graphicsStates.currentState().nextLine();
			return new ShowTextOperator(text.getBytes(), graphicsStates.currentState(), optionalContent);
		} else if (operator.isToken("\"")) {
			PDFString text = (PDFString) stack.pop();
			// " operands are aw ac string, so after the string the character spacing comes off the
			// stack before the word spacing.
			double ac = PdfUtil.toDouble(stack.pop());
			double aw = PdfUtil.toDouble(stack.pop());
			graphicsStates.currentState().setWordSpacing(aw);
			graphicsStates.currentState().setCharSpacing(ac);
			graphicsStates.currentState().nextLine();
			return new ShowTextOperator(text.getBytes(), graphicsStates.currentState(), optionalContent);
		} else if (operator.isToken("TJ"))
			return new ShowTextArrayOperator((PdfArray) stack.pop(), graphicsStates.currentState(), optionalContent);
		else if (operator.isToken("Tm")) {
			double f = PdfUtil.toDouble(stack.pop());
			double e = PdfUtil.toDouble(stack.pop());
			double d = PdfUtil.toDouble(stack.pop());
			double c = PdfUtil.toDouble(stack.pop());
			double b = PdfUtil.toDouble(stack.pop());
			double a = PdfUtil.toDouble(stack.pop());
			AffineTransform Tabc = new AffineTransform(a, b, c, d, e, f);
			// Like cm, Tm is composed with the current transform, so the text matrix carries the
			// CTM, and the text position is reset to the new matrix's origin.
			AffineTransform newTm = new AffineTransform(graphicsStates.currentState().getTransform());
			newTm.concatenate(Tabc);// pdf matrix multiplication reversed from math matrix mult. so the new Tm should be the lhs
			graphicsStates.currentState().setTextMatrix(newTm);
			graphicsStates.currentState().resetTextPosition();
			return null;
		} else if (operator.isToken("T*")) {
			graphicsStates.currentState().nextLine();
			return null;
		}

		throw new PDFException("Unrecognized text command: " + operator);
	}

	/**
	 * The direct operators (rg, g, k and their stroke forms) set both the color space and a
	 * concrete color. sc and scn convert components through the space already chosen by cs or CS,
	 * and those two only change the space.
	 */
	private Operator handleColor(PdfKeyword operator, Stack stack) throws PDFException {
		float f;
		if (operator.isToken("rg") || operator.isToken("RG")) {
			// Each RGB component is clamped to 0..1 before building a Color, so an out-of-range
			// value such as 1.4 becomes 1.0 and -0.2 becomes 0.
			float blue = Math.max(0, Math.min(1.0f, PdfUtil.toFloat(stack.pop())));
			float green = Math.max(0, Math.min(1.0f, PdfUtil.toFloat(stack.pop())));
			float red = Math.max(0, Math.min(1.0f, PdfUtil.toFloat(stack.pop())));
			Color c = new Color(red, green, blue);
			if (operator.isToken("rg")) {
				graphicsStates.currentState().setFillColor(RgbColorSpace.getInstance());
				return new FillPaintOperator(c);
			}

			graphicsStates.currentState().setStrokeColor(RgbColorSpace.getInstance());
			return new StrokePaintOperator(c);
		} else if (operator.isToken("k") || operator.isToken("K")) {
			float k = PdfUtil.toFloat(stack.pop());
			float y = PdfUtil.toFloat(stack.pop());
			float m = PdfUtil.toFloat(stack.pop());
			f = PdfUtil.toFloat(stack.pop());
			// CMYK values go through the IccColorSpace instance, and the same instance is recorded
			// as the fill or stroke color space.
			Color c = IccColorSpace.getInstance().toColor(new float[]{f, m, y, k});
			if (operator.isToken("k")) {
				graphicsStates.currentState().setFillColor(IccColorSpace.getInstance());
				return new FillPaintOperator(c);
			}

			graphicsStates.currentState().setStrokeColor(IccColorSpace.getInstance());
			return new StrokePaintOperator(c);
		} else if (operator.isToken("g") || operator.isToken("G")) {
			f = Math.max(0, Math.min(1.0f, PdfUtil.toFloat(stack.pop())));
			Color c = new Color(f, f, f);
			if (operator.isToken("g")) {
				graphicsStates.currentState().setFillColor(GrayColorSpace.getInstance());
				return new FillPaintOperator(c);
			}

			graphicsStates.currentState().setStrokeColor(GrayColorSpace.getInstance());
			return new StrokePaintOperator(c);

		} else if (operator.isToken("sc") || operator.isToken("SC") || operator.isToken("scn") || operator.isToken("SCN")) {
			ColorConverter cc;
			if (operator.isToken("sc") || operator.isToken("scn"))
				cc = graphicsStates.currentState().getFillColor();
			else
				cc = graphicsStates.currentState().getStrokeColor();

			PdfName shadingName = null;
			// For scn and SCN, a name on top of the stack is taken as a pattern resource name.
			if ((operator.isToken("scn") || operator.isToken("SCN")) && stack.peek() instanceof PdfName)
				shadingName = (PdfName) stack.pop();

			// the remaining operands are the colour components
			float[] pc = new float[stack.size()];
			// All remaining stack entries are taken as color components, and the stack is then
			// cleared, so no operands are left over for later operators.
			for (int i = 0; i < stack.size(); i++)
				pc[i] = PdfUtil.toFloat(stack.elementAt(i));
			stack.clear();

			Paint paint = null;
			if (shadingName != null) {
				paint = factory.getPatternFactory().createPaint(resources.findPattern(shadingName.getName()), factory);
				// An uncolored pattern, meaning a pattern color space plus components, gets a
				// PatternFillOperator with the component color. It is appended straight to the
				// operator list, so it comes before the fill or stroke paint operator returned
				// below.
				if (pc.length > 0 && cc instanceof PatternColorSpace
						&& paint instanceof PatternPaint) {
					Color c = cc.toColor(pc);
					PatternFillOperator fillPattern = new PatternFillOperator((PatternPaint) paint, c);
					operators.add(fillPattern);
				}
			} else
				paint = cc.toColor(pc);

			if (operator.isToken("sc") || operator.isToken("scn"))
				return new FillPaintOperator(paint);

			return new StrokePaintOperator(paint);

		} else if (operator.isToken("CS") || operator.isToken("cs")) {
			// The color space operand may be a name or an array; the factory resolves it against
			// the resources.
			PdfObject space = (PdfObject) stack.pop();
			ColorConverter cs = factory.getColorSpaceFactory().createColorSpace(space, resources, factory);
			if (operator.isToken("CS"))
				graphicsStates.currentState().setStrokeColor(cs);
			else
				graphicsStates.currentState().setFillColor(cs);

			return null;
		} else
			throw new PDFException("Unsupported color operation: " + operator);
	}

	/**
	 * Applies a named ExtGState dictionary key by key in the dictionary's enumeration order. Line
	 * settings change the current state directly, while blend mode, soft mask and alpha entries
	 * become operators collected in one group. A missing dictionary throws.
	 */
	private Operator handleExtGState(PdfKeyword operator, Stack stack) throws PDFException {
		PdfName extGStateName = (PdfName) stack.pop();
		PdfDictionary extGStateDict = resources.findExtGState(extGStateName.getName());
		if (extGStateDict == null)
			throw new PDFException("Missing Extended Graphic State Dictionary: " + extGStateName.getName());

		OperatorGroup gState = new OperatorGroup();
		for (Enumeration keys = extGStateDict.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();

			if (PdfUtil.keyEquals("LW", key))
				setLineWidth(PdfUtil.toFloat(extGStateDict.get(key)));
			else if (PdfUtil.keyEquals("LC", key))
				setLineCap(PdfUtil.toInt(extGStateDict.get(key)));
			else if (PdfUtil.keyEquals("LJ", key))
				setLineJoin(PdfUtil.toInt(extGStateDict.get(key)));
			else if (PdfUtil.keyEquals("ML", key))
				setMiterLimit(PdfUtil.toFloat(extGStateDict.get(key)));
			else if (PdfUtil.keyEquals("D", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("RI", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("OP", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("op", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("OPM", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("Font", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("BG", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("BG2", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("UCR", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("UCR2", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("TR", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("TR2", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("HT", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("HT2", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("FL", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("SM", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("SA", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("BM", key)) {
				PdfObject bm = extGStateDict.get(key);
				// A blend mode given as an array uses its first entry that BlendModes supports; if
				// none is supported, Normal is used.
				if (bm instanceof PdfName)
					gState.add(new BlendModeOperator(bm.toString()));
				else if (bm instanceof PdfArray) {
					boolean up = false;
					for (int i = 0; i < ((PdfArray) bm).size(); i++) {
						PdfName n = (PdfName) ((PdfArray) bm).get(i);
						if (BlendModes.isSupported(n.toString())) {
							gState.add(new BlendModeOperator(n.toString()));
							up = true;
							break;
						}
					}

					if (!up)
						gState.add(new BlendModeOperator("Normal"));
				}
			} else if (PdfUtil.keyEquals("SMask", key)) {
				PdfObject smask = extGStateDict.get(key);

				// SMask None produces an operator with null mask and transform, which clears the
				// soft mask. A mask dictionary is paired with the transform in force at this gs.
				if (smask.isName("None"))
					gState.add(new SoftMaskOperator(null, null));
				else if (smask instanceof PdfDictionary) {
					PdfDictionary smaD = (PdfDictionary) smask;
					SoftMask pb = new SoftMask(smaD, factory);
					gState.add(new SoftMaskOperator(pb, graphicsStates.currentState().getTransform()));
				}
			} else if (PdfUtil.keyEquals("CA", key)) {
				// CA sets stroke alpha and ca sets fill alpha; both values are passed on without
				// range checks.
				float alpha = PdfUtil.toFloat(extGStateDict.get(key));
				gState.add(new StrokeAlphaOperator(alpha));
			} else if (PdfUtil.keyEquals("ca", key)) {
				float alpha = PdfUtil.toFloat(extGStateDict.get(key));
				gState.add(new FillAlphaOperator(alpha));
			} else if (PdfUtil.keyEquals("AIS", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("TK", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("Type", key)) {
				// Not Handled Yet
			} else if (PdfUtil.keyEquals("Name", key)) {
				// Not Handled Yet
			} else if (LicenseValidator.isDebugMode())
				throw new PDFException("Unrecognized extended graphic state entry: " + key);
		}

		// An ExtGState that yields no operator returns null, so no empty group is added to the
		// list.
		return gState.size() > 0 ? gState : null;
	}

	/**
	 * Pops value/key pairs until the "<<" marker is reached, or until the stack runs out. Pairs
	 * come off last-first, so when a key appears twice, the later value is stored first and the
	 * earlier one is skipped. For example, "<< /A 1 /A 2 >>" gives A = 2.
	 */
	private PdfDictionary readDictionary(Stack stack) throws PDFException {
		PdfDictionary pd = new PdfDictionary();
		while (stack.size() > 0) {
			PdfObject val = (PdfObject) stack.pop();
			if (val.isToken("<<"))
				break;

			// An odd number of operands after the marker leaves the marker in the key position,
			// and that also ends the dictionary.
			PdfObject key = (PdfObject) stack.pop();
			if (key instanceof PdfName) {
				if (pd.get(((PdfName) key).getName()) == null)
					pd.put(((PdfName) key).getName(), val);
			} else if (key.isToken("<<"))
				break;
			else
				throw new PDFException("Invalid dictionary entry.");
		}

		return pd;
	}

	/**
	 * Pops operands down to the "[" marker and inserts each one at index 0, which keeps source
	 * order. For example, the stack "[ 1 2 3" pops 3, then 2, then 1, and the array ends up as [1
	 * 2 3].
	 */
	private PdfArray readArray(Stack stack) {
		PdfArray pa = new PdfArray();
		while (stack.size() > 0) {
			PdfObject a = (PdfObject) stack.pop();
			if (a.isToken("["))
				break;

			pa.add(0, a);
		}

		return pa;
	}

	/**
	 * Builds the inline image dictionary from the operands collected since BI, then reads the raw
	 * data after ID up to EI. The first filter, under its full or abbreviated name, decides how
	 * the end of the data is found.
	 */
	private PDFStream readInlineImage(Stack stack, PeekableInputStream in) throws PDFException {
		PdfDictionary pd = readDictionary(stack);
		PdfObject filter = pd.get("Filter");
		if (filter == null)
			filter = pd.get("F");

		String filterEndStr = null;
		boolean skipWhiteSpace = false;
		boolean checkSpaceInEncodedImageData = true;

		if (filter != null) {
			// For a filter array, only the first entry decides the end marker.
			if (filter instanceof PdfArray && ((PdfArray) filter).size() > 0)
				filter = ((PdfArray) filter).get(0);

			// The ASCII filters have their own end markers, "~>" or ">". Whitespace inside their
			// encoded data is dropped while scanning, so a stray "EI" inside the data is not
			// mistaken for the end.
			if (filter.isName("ASCII85Decode")
					|| filter.isName("A85")) {
				filterEndStr = "~>";
				skipWhiteSpace = true;
			} else if (filter.isName("ASCIIHexDecode")
					|| filter.isName("AHx")) {
				filterEndStr = ">";
				skipWhiteSpace = true;
			}
		}

		byte[] imageData = readImageData(in, "EI", filterEndStr, checkSpaceInEncodedImageData, skipWhiteSpace);

		PDFStream inlineImg = new PDFStream(pd);
		inlineImg.setData(imageData);
		return inlineImg;
	}

	/**
	 * Skips one line break after ID, or failing that a single whitespace byte. It then scans to
	 * the end keyword and strips that keyword and one trailing CR, LF or CRLF from the result. For
	 * example, a buffer of "data\r\nEI" has len 6, and the CRLF is removed, which leaves "data".
	 */
	private byte[] readImageData(PeekableInputStream in, String opKeyword, String filterEndStr, boolean checkForSpaceInImageData, boolean skipWhiteSpace) throws PDFException {
		try {
			// The test below reads CHAR_TYPES, where type 1 marks white space, so it consumes the
			// lone whitespace byte only when no CR or LF was just skipped.
			boolean nextSpace = skipLineBreak(in);

			// character type 1 marks white space
			int nextChar = in.peek();
			if (checkForSpaceInImageData && PdfLexer.CHAR_TYPES[nextChar] == 1 && !nextSpace)
				in.read();

			ByteArrayBuilder buf = scanForEnd(in, opKeyword, filterEndStr, skipWhiteSpace);
			// The buffer ends with the matched end keyword, so its length is subtracted. A result
			// of zero or less means there is no image data at all.
			int len = buf.length() - opKeyword.length();
			if (len <= 0)
				return new byte[0];

			byte last = buf.byteAt(len - 1);
			if (last == '\n') {
				if (len > 1 && buf.byteAt(len - 2) == '\r')
					return buf.toByteArray(len - 2);
				else
					return buf.toByteArray(len - 1);
			} else if (last == '\r')
				return buf.toByteArray(len - 1);
			else
				return buf.toByteArray(len);
		} catch (IOException e) {
			throw new PDFException("Error reading file.");
		}
	}

	/**
	 * Consumes an optional CR followed by an optional LF and reports whether either was found;
	 * other whitespace is left in the stream.
	 */
	private boolean skipLineBreak(PeekableInputStream in) throws IOException {
		boolean foundWS = false;

		int nextChar = in.peek();
		if (nextChar == '\r') {
			foundWS = true;
			in.read();
			nextChar = in.peek();
		}

		if (nextChar == '\n') {
			foundWS = true;
			in.read();
		}

		return foundWS;
	}

	/**
	 * Searches in two phases. It first looks for the filter's end marker, if any, and then for the
	 * operator keyword, which counts only when followed by whitespace or the end of the stream.
	 * Every byte read is kept in the buffer except skipped whitespace, including the marker and
	 * the keyword.
	 */
	private ByteArrayBuilder scanForEnd(PeekableInputStream in, String opKeyword, String filterEndStr, boolean skipWhiteSpace) throws IOException {
		// set once the filter end marker (if any) has been found and the op keyword is searched
		boolean foundWhiteSpace = false;
		String end = filterEndStr;

		// With no filter marker, the scan is in the keyword phase from the start.
		if (end == null) {
			end = opKeyword;
			foundWhiteSpace = true;
		}

		int endStrAt = 0;

		ByteArrayBuilder imgDataBuffer = new ByteArrayBuilder(512);
		int current = in.read();
		while (current != -1) {
			// Whitespace is dropped in both phases when skipping is on, so the keyword directly
			// follows the encoded data in the buffer.
			if (skipWhiteSpace && PdfLexer.CHAR_TYPES[current] == 1) {
				current = in.read();
				continue;
			}

			imgDataBuffer.append((byte) current);

			// Partial matches are tracked by endStrAt. After a mismatch, a byte equal to the first
			// marker character restarts the match at 1. For example, "EEI " with keyword "EI"
			// matches at its third byte.
			if (current == end.charAt(endStrAt)) {
				endStrAt++;
				if (endStrAt == end.length()) {
					if (foundWhiteSpace) {
						// Check if end of data is reached: the keyword must be followed by white space or the end
						int nextChar = in.peek();
						// A keyword followed by anything else, such as "EIx", is treated as image
						// data and matching starts over.
						if (nextChar == -1 || PdfLexer.CHAR_TYPES[nextChar] == 1)
							return imgDataBuffer;

						if (current == end.charAt(0))
							endStrAt = 1;
						else
							endStrAt = 0;
					} else {
						// Once the filter marker is complete, the scan moves to the keyword phase
						// and starts matching it from the next byte.
						foundWhiteSpace = true;
						end = opKeyword;
						endStrAt = 0;
					}
				}
			} else if (current == end.charAt(0))
				endStrAt = 1;
			else
				endStrAt = 0;

			current = in.read();
		}

		// If the stream ends before the keyword is found, everything read so far is returned.
		return imgDataBuffer;
	}
}
