package com.solvalio.content.render;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.PdfObjectParser;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.io.PeekableInputStream;
import com.solvalio.pdf.io.VectorInputStream;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfEof;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.PatternColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.font.FontFactory;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.shading.Shading;
import com.solvalio.pdfViewer.shading.ShadingFactory;
import com.solvalio.pdfViewer.shading.TilingShading;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

/**
 * Reads content streams token by token and turns each operator, with the operands before it, into
 * calls on a ContentOperatorHandler. Paths are built here and handed over when they are painted or
 * clip. Named resources (XObjects, ExtGStates, color spaces) are looked up in the page resources.
 */
public class ContentParser {
	private PageResources resources;
	private FormFieldContext context;
	private ContentOperatorHandler handler;

	private GeneralPath path;
	private Point2D.Float current = new Point2D.Float();
	private Point2D.Float subpathStart = new Point2D.Float();
	/**
	 * Winding rule of a W or W* waiting for the next painting operator, or -1.
	 */
	private int pendingClip = -1;
	/**
	 * One entry for each open marked content section (BMC/BDC): whether it is optional content
	 * that is switched off.
	 */
	private Stack hiddenSections = new Stack();
	/**
	 * How many of the open sections are hidden; while any is, nothing is painted.
	 */
	private int hidden;

	public ContentParser(PageResources resources, FormFieldContext context, ContentOperatorHandler handler) {
		this.resources = resources;
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Interprets the streams one after the other, as one content stream.
	 * 
	 * @param contents the content streams (PDFStream)
	 * @param operands operands left over from an earlier part, or null to start with none
	 */
	public void parse(Vector contents, Stack operands) throws PDFException {
		Stack stack = operands != null ? operands : new Stack();
		PeekableInputStream in = new PeekableInputStream(new VectorInputStream(contents));
		PdfObject token = PdfObjectParser.readToken(in, (LinkedList) null);
		while (!(token instanceof PdfEof)) {
			if (token instanceof PdfKeyword) {
				String op = ((PdfKeyword) token).getKeyword();
				if (op.equals("[") || op.equals("<<")) {
					stack.push(token);
				} else if (op.equals("]")) {
					stack.push(collectArray(stack));
				} else if (op.equals(">>")) {
					stack.push(collectDictionary(stack));
				} else if (op.equals("BI")) {
					stack.push(new PdfKeyword("<<"));
				} else if (op.equals("ID")) {
					PdfDictionary dict = collectDictionary(stack);
					PDFStream image = new PDFStream(dict);
					image.setData(readInlineImageData(in));
					handler.executeOperator("BI", stack);
					if (hidden == 0)
						handler.drawImage(image);
				} else {
					handler.executeOperator(op, stack);
					// A wrong operand, or a resource that cannot be used, spoils this operator only.
					try {
						handleOperator(op, stack);
					} catch (ClassCastException | IndexOutOfBoundsException | java.util.EmptyStackException e) {
						interpreter().getErrorHandler().reportError("PDF Error", "Invalid operands for " + op, interpreter().getPageNumber());
					} catch (PDFException e) {
						interpreter().getErrorHandler().reportError("PDF Error", op + ": " + e.getMessage(), interpreter().getPageNumber());
					}
					stack.clear();
				}
			} else {
				stack.push(token);
			}
			token = PdfObjectParser.readToken(in, (LinkedList) null);
		}
	}

	private PdfArray collectArray(Stack stack) {
		PdfArray array = new PdfArray();
		while (!stack.isEmpty()) {
			PdfObject obj = (PdfObject) stack.pop();
			if (obj instanceof PdfKeyword && obj.isKeyword("["))
				break;
			array.add(0, obj);
		}
		return array;
	}

	private PdfDictionary collectDictionary(Stack stack) {
		Vector items = new Vector();
		while (!stack.isEmpty()) {
			PdfObject obj = (PdfObject) stack.pop();
			if (obj instanceof PdfKeyword && obj.isKeyword("<<"))
				break;
			items.insertElementAt(obj, 0);
		}
		PdfDictionary dict = new PdfDictionary();
		for (int i = 0; i + 1 < items.size(); i += 2) {
			PdfObject key = (PdfObject) items.get(i);
			if (key instanceof PdfName)
				dict.put(((PdfName) key).getName(), (PdfObject) items.get(i + 1));
		}
		return dict;
	}

	/**
	 * Reads the bytes after ID up to the EI that stands between white space; the white space byte
	 * after ID and the one before EI are not part of the data.
	 */
	private byte[] readInlineImageData(PeekableInputStream in) throws PDFException {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int c = in.read();
			if (c != -1 && !isWhite(c))
				data.write(c);
			int prev = -1;
			c = in.read();
			while (c != -1) {
				if (c == 'E' && (prev == -1 || isWhite(prev)) && in.peek() == 'I') {
					in.read();
					int next = in.peek();
					if (next == -1 || isWhite(next) || next == '%')
						break;
					data.write('E');
					data.write('I');
					prev = 'I';
				} else {
					data.write(c);
					prev = c;
				}
				c = in.read();
			}
			byte[] bytes = data.toByteArray();
			int len = bytes.length;
			if (len > 0 && isWhite(bytes[len - 1] & 0xff))
				len--;
			if (len == bytes.length)
				return bytes;
			byte[] trimmed = new byte[len];
			System.arraycopy(bytes, 0, trimmed, 0, len);
			return trimmed;
		} catch (IOException e) {
			throw new PDFException("Error reading inline image: " + e.getMessage());
		}
	}

	private static boolean isWhite(int c) {
		return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
	}

	private static float num(Stack stack, int fromTop) {
		return PdfUtil.toFloat(stack.get(stack.size() - 1 - fromTop));
	}

	private static float[] numbers(Stack stack) {
		float[] values = new float[stack.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = PdfUtil.toFloat(stack.get(i));
		return values;
	}

	private void handleOperator(String op, Stack stack) throws PDFException {
		switch (op) {
		// graphics state
		case "q":
			handler.saveState();
			break;
		case "Q":
			handler.restoreState();
			break;
		case "cm":
			handler.concatMatrix(new AffineTransform(num(stack, 5), num(stack, 4), num(stack, 3), num(stack, 2), num(stack, 1), num(stack, 0)));
			break;
		case "w":
			handler.setLineWidth(num(stack, 0));
			break;
		case "J":
			handler.setLineCap((int) num(stack, 0));
			break;
		case "j":
			handler.setLineJoin((int) num(stack, 0));
			break;
		case "M":
			handler.setMiterLimit(num(stack, 0));
			break;
		case "d": {
			PdfArray dashes = (PdfArray) stack.get(stack.size() - 2);
			handler.setDashPattern(PdfUtil.toFloatArray(dashes), num(stack, 0));
			break;
		}
		case "ri":
			handler.setRenderingIntentName(((PdfName) stack.peek()).getName());
			break;
		case "i":
			handler.setFlatness(num(stack, 0));
			break;
		case "gs": {
			PdfDictionary gs = resources.findExtGState(((PdfName) stack.peek()).getName());
			if (gs != null)
				handler.applyExtGState(gs instanceof PDFStream ? (PDFStream) gs : new PDFStream(gs));
			break;
		}
		// path construction
		case "m":
			path().moveTo(num(stack, 1), num(stack, 0));
			current.setLocation(num(stack, 1), num(stack, 0));
			subpathStart.setLocation(current);
			break;
		case "l":
			startIfEmpty();
			path.lineTo(num(stack, 1), num(stack, 0));
			current.setLocation(num(stack, 1), num(stack, 0));
			break;
		case "c":
			startIfEmpty();
			path.curveTo(num(stack, 5), num(stack, 4), num(stack, 3), num(stack, 2), num(stack, 1), num(stack, 0));
			current.setLocation(num(stack, 1), num(stack, 0));
			break;
		case "v":
			startIfEmpty();
			path.curveTo(current.x, current.y, num(stack, 3), num(stack, 2), num(stack, 1), num(stack, 0));
			current.setLocation(num(stack, 1), num(stack, 0));
			break;
		case "y":
			startIfEmpty();
			path.curveTo(num(stack, 3), num(stack, 2), num(stack, 1), num(stack, 0), num(stack, 1), num(stack, 0));
			current.setLocation(num(stack, 1), num(stack, 0));
			break;
		case "re": {
			float x = num(stack, 3), y = num(stack, 2), w = num(stack, 1), h = num(stack, 0);
			GeneralPath p = path();
			p.moveTo(x, y);
			p.lineTo(x + w, y);
			p.lineTo(x + w, y + h);
			p.lineTo(x, y + h);
			p.closePath();
			current.setLocation(x, y);
			subpathStart.setLocation(x, y);
			break;
		}
		case "h":
			if (path != null && path.getCurrentPoint() != null) {
				path.closePath();
				current.setLocation(subpathStart);
			}
			break;
		// path painting
		case "f":
		case "F":
			paint(GeneralPath.WIND_NON_ZERO, true, false, false, op);
			break;
		case "f*":
			paint(GeneralPath.WIND_EVEN_ODD, true, false, false, op);
			break;
		case "S":
			paint(GeneralPath.WIND_NON_ZERO, false, true, false, op);
			break;
		case "s":
			paint(GeneralPath.WIND_NON_ZERO, false, true, true, op);
			break;
		case "B":
			paint(GeneralPath.WIND_NON_ZERO, true, true, false, op);
			break;
		case "B*":
			paint(GeneralPath.WIND_EVEN_ODD, true, true, false, op);
			break;
		case "b":
			paint(GeneralPath.WIND_NON_ZERO, true, true, true, op);
			break;
		case "b*":
			paint(GeneralPath.WIND_EVEN_ODD, true, true, true, op);
			break;
		case "n":
			paint(GeneralPath.WIND_NON_ZERO, false, false, false, op);
			break;
		case "W":
			pendingClip = GeneralPath.WIND_NON_ZERO;
			break;
		case "W*":
			pendingClip = GeneralPath.WIND_EVEN_ODD;
			break;
		// color
		case "g":
			handler.setFillGray(num(stack, 0));
			break;
		case "G":
			handler.setStrokeGray(num(stack, 0));
			break;
		case "rg":
			handler.setFillColor(RgbColorSpace.getInstance());
			handler.setFillColorComponents(numbers(stack));
			break;
		case "RG":
			handler.setStrokeColor(RgbColorSpace.getInstance());
			handler.setStrokeColorComponents(numbers(stack));
			break;
		case "k":
			handler.setFillColor(CmykColorSpace.getInstance());
			handler.setFillColorComponents(numbers(stack));
			break;
		case "K":
			handler.setStrokeColor(CmykColorSpace.getInstance());
			handler.setStrokeColorComponents(numbers(stack));
			break;
		case "cs":
			handler.setFillColor(colorSpace((PdfObject) stack.peek()));
			break;
		case "CS":
			handler.setStrokeColor(colorSpace((PdfObject) stack.peek()));
			break;
		case "sc":
		case "scn":
			if (!stack.isEmpty() && stack.peek() instanceof PdfName) {
				Shading pattern = pattern(resources.findPattern(((PdfName) stack.pop()).getName()), numbers(stack), handler.getFillColor());
				if (pattern != null)
					handler.fillWithPattern(pattern);
			}
			handler.setFillColorComponents(numbers(stack));
			break;
		case "SC":
		case "SCN":
			if (!stack.isEmpty() && stack.peek() instanceof PdfName) {
				// strokes with a pattern: kept in the state beside the fill's pattern
				Shading pattern = pattern(resources.findPattern(((PdfName) stack.pop()).getName()), numbers(stack), handler.getStrokeColor());
				interpreter().state.setStrokePattern(pattern);
			}
			handler.setStrokeColorComponents(numbers(stack));
			break;
		// text
		case "BT":
			handler.beginText();
			break;
		case "ET":
			handler.endText();
			break;
		case "Tc":
			handler.setCharSpacing(num(stack, 0));
			break;
		case "Tw":
			handler.setWordSpacing(num(stack, 0));
			break;
		case "Tz":
			handler.setHorizontalScaling(num(stack, 0));
			break;
		case "TL":
			handler.setTextLeading(num(stack, 0));
			break;
		case "Ts":
			handler.setTextRise(num(stack, 0));
			break;
		case "Tr":
			handler.setTextRenderMode((int) num(stack, 0));
			break;
		case "Tf": {
			String name = ((PdfName) stack.get(stack.size() - 2)).getName();
			float size = num(stack, 0);
			handler.setFontName(name);
			PdfDictionary fontDict = resources.findFont(name);
			// a font the page names but does not give is drawn in a stand-in
			if (fontDict != null)
				handler.applyFont(context.getFontFactory().createFont(fontDict, size, context, resources));
			else
				handler.applyFont(FontFactory.createPlaceholderFont(size, name));
			break;
		}
		case "Td":
			handler.moveTo(num(stack, 1), num(stack, 0));
			break;
		case "TD":
			handler.setTextLeading(-num(stack, 0));
			handler.moveTo(num(stack, 1), num(stack, 0));
			break;
		case "Tm":
			handler.setMatrix(new AffineTransform(num(stack, 5), num(stack, 4), num(stack, 3), num(stack, 2), num(stack, 1), num(stack, 0)));
			break;
		case "T*":
			nextLine();
			break;
		case "Tj":
			showText(((PDFString) stack.peek()).getChars());
			break;
		case "'":
			nextLine();
			showText(((PDFString) stack.peek()).getChars());
			break;
		case "\"":
			handler.setWordSpacing(num(stack, 2));
			handler.setCharSpacing(num(stack, 1));
			nextLine();
			showText(((PDFString) stack.peek()).getChars());
			break;
		case "TJ":
			if (hidden > 0)
				interpreter().advanceTextArray((PdfArray) stack.peek());
			else
				handler.showTextArray((PdfArray) stack.peek());
			break;
		case "BMC":
			hiddenSections.push(Boolean.FALSE);
			break;
		case "BDC": {
			boolean off = false;
			if (stack.size() >= 2 && ((PdfObject) stack.get(stack.size() - 2)).isName("OC")) {
				PdfObject props = (PdfObject) stack.peek();
				PdfDictionary oc = props instanceof PdfDictionary ? (PdfDictionary) props
						: props instanceof PdfName ? resources.findProperties(((PdfName) props).getName()) : null;
				off = oc != null && !isVisible(oc);
			}
			hiddenSections.push(Boolean.valueOf(off));
			if (off)
				hidden++;
			break;
		}
		case "EMC":
			if (!hiddenSections.isEmpty() && ((Boolean) hiddenSections.pop()).booleanValue())
				hidden--;
			break;
		case "sh": {
			PdfDictionary shading = resources.findShading(((PdfName) stack.peek()).getName());
			if (shading != null && hidden == 0)
				handler.drawShading(ShadingFactory.createShading(shading, context, null));
			break;
		}
		// external objects
		case "Do": {
			PdfDictionary xobj = resources.findXObject(((PdfName) stack.peek()).getName());
			// an XObject with an /OC entry shows only while that optional content is on
			boolean off = hidden > 0 || (xobj != null && xobj.get("OC") instanceof PdfDictionary && !isVisible((PdfDictionary) xobj.get("OC")));
			if (xobj instanceof PDFStream && !off) {
				if (xobj.get("Subtype") != null && xobj.get("Subtype").isName("Form"))
					handler.drawForm((PDFStream) xobj);
				else if (xobj.get("Subtype") != null && xobj.get("Subtype").isName("Image"))
					handler.drawImage((PDFStream) xobj);
			}
			break;
		}
		default:
			// marked content, compatibility sections, Type 3 glyph metrics and unknown operators
			// change nothing that is painted
			break;
		}
	}

	/**
	 * Shows a string, or, inside hidden optional content, only moves past it.
	 */
	private void showText(char[] chars) {
		if (hidden > 0)
			interpreter().advanceText(chars);
		else
			handler.showText(chars);
	}

	/**
	 * Whether an optional content group or membership dictionary is switched on, by the layers of
	 * the document.
	 */
	private boolean isVisible(PdfDictionary oc) throws PDFException {
		return new VisibilityGroup(oc, context.getOptionalContentProperties()).isVisible();
	}

	/**
	 * T*: to the next line, the leading below the start of this one.
	 */
	private void nextLine() {
		handler.moveTo(0, -currentLeading());
	}

	/**
	 * The interpreter the parser is made for, which reports errors.
	 */
	private ContentInterpreter interpreter() {
		return (ContentInterpreter) handler;
	}

	private double currentLeading() {
		if (handler instanceof ContentProcessor)
			return ((ContentProcessor) handler).state.getPathState().getLeading();
		return 0;
	}

	/**
	 * The paint of a pattern resource: a shading pattern, or a tiling pattern; the numbers before
	 * the name are the color of an uncolored tiling pattern, in the underlying space of the
	 * current Pattern color space. Null for a missing or unknown pattern.
	 */
	private Shading pattern(PdfDictionary pattern, float[] components, ColorConverter space) throws PDFException {
		if (pattern != null && PdfUtil.toInt(pattern.get("PatternType")) == 2)
			return ShadingFactory.createShading((PdfDictionary) pattern.get("Shading"), context, patternTransform(pattern));
		if (pattern instanceof PDFStream && PdfUtil.toInt(pattern.get("PatternType")) == 1) {
			Color color = components.length > 0 ? space.toColor(components) : null;
			return new TilingShading((PDFStream) pattern, resources, context, patternTransform(pattern), color, interpreter().getErrorHandler());
		}
		return null;
	}

	/**
	 * Maps the pattern's space (the page's default space moved by the pattern's Matrix) into the
	 * current user space, where fills are painted.
	 */
	private AffineTransform patternTransform(PdfDictionary pattern) throws PDFException {
		AffineTransform at;
		try {
			at = handler.getCurrentMatrix().createInverse();
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			throw new PDFException("Pattern in a degenerate transform");
		}
		PdfObject m = pattern.get("Matrix");
		if (m instanceof PdfArray) {
			float[] v = PdfUtil.toFloatArray((PdfArray) m);
			at.concatenate(new AffineTransform(v));
		}
		return at;
	}

	private GeneralPath path() {
		if (path == null)
			path = new GeneralPath();
		return path;
	}

	/**
	 * A segment without a current point starts at the origin, as if 0 0 m came first.
	 */
	private void startIfEmpty() {
		if (path().getCurrentPoint() == null)
			path.moveTo(current.x, current.y);
	}

	/**
	 * Paints the current path as the operator asks, then applies a pending clip and ends the path.
	 */
	private void paint(int windingRule, boolean fill, boolean stroke, boolean close, String op) {
		GeneralPath p = path;
		path = null;
		if (p == null) {
			pendingClip = -1;
			return;
		}
		if (close && p.getCurrentPoint() != null)
			p.closePath();
		if (hidden > 0) {
			// hidden optional content paints nothing, but its clips still count
			fill = false;
			stroke = false;
		}
		if (fill) {
			GeneralPath f = (GeneralPath) p.clone();
			f.setWindingRule(windingRule);
			handler.fillPathWithRule(f, new PdfKeyword(op));
		}
		if (stroke) {
			handler.appendPath(p);
			handler.strokePath();
		}
		if (pendingClip != -1) {
			GeneralPath c = (GeneralPath) p.clone();
			c.setWindingRule(pendingClip);
			handler.clipPathWithRule(c, new PdfKeyword(pendingClip == GeneralPath.WIND_EVEN_ODD ? "W*" : "W"));
			pendingClip = -1;
		}
	}

	/**
	 * The device spaces and Pattern by name; other spaces through the document's color space
	 * factory.
	 */
	private ColorConverter colorSpace(PdfObject spec) throws PDFException {
		if (spec instanceof PdfName) {
			String name = ((PdfName) spec).getName();
			if (name.equals("DeviceRGB") || name.equals("RGB"))
				return RgbColorSpace.getInstance();
			if (name.equals("DeviceGray") || name.equals("G"))
				return GrayColorSpace.getInstance();
			if (name.equals("DeviceCMYK") || name.equals("CMYK"))
				return CmykColorSpace.getInstance();
			if (name.equals("Pattern"))
				return new PatternColorSpace(null);
		}
		return context.getColorSpaceFactory().createColorSpace(spec, resources, context);
	}
}
