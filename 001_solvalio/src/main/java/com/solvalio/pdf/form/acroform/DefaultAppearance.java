/*
 * Parses a text field's appearance operator string into a font name and size, fill and stroke
 * colours and their colour spaces, and can write a short colour-and-font operator string back out.
 * parse reads tokens and stacks them as operands until an operator arrives. It applies Tf itself
 * and hands colour operators to handleOperator, then resolves the font name against the page
 * resources, falling back to a default font. The colour-space fields carry state between
 * operators: sc/scn convert with whatever space an earlier cs, rg, k or g set, or RGB otherwise.
 * removeTd is a separate string helper.
 */
package com.solvalio.pdf.form.acroform;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfEof;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.content.ContentStreamParser;
import com.solvalio.pdf.io.PeekableInputStream;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.content.PdfObjectParser;
import com.solvalio.pdfViewer.color.ColorConverter;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.IccColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.font.FontDefaults;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.resources.ResourceCategory;

import java.awt.Color;
import java.awt.Paint;
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Stack;

public class DefaultAppearance {

	/**
	 * Font object chosen by parse; null on a fresh instance until set.
	 */
	private FontBase fontResource;
	private String fontName;
	/**
	 * Size taken from Tf; zero until one is parsed.
	 */
	private float fontSize = 0;
	private Paint fillColor = Color.black;
	private Paint strokeColor = Color.black;
	/**
	 * Converter a later sc/scn uses for its operands; rg, k, g and cs replace it, and the stroke
	 * field below works the same way for SC/SCN.
	 */
	private ColorConverter fillSpace = RgbColorSpace.getInstance();
	private ColorConverter strokeSpace = RgbColorSpace.getInstance();

	public FontBase getFontResource() {
		return fontResource;
	}

	public void setFontResource(FontBase resource) {
		fontResource = resource;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public float getFontSize() {
		return fontSize;
	}

	public Paint getFillColor() {
		return fillColor;
	}

	public void setFillColor(Paint fillColor) {
		this.fillColor = fillColor;
	}

	public Paint getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(Paint strokeColor) {
		this.strokeColor = strokeColor;
	}

	public ColorConverter getFillSpace() {
		return fillSpace;
	}

	public void setFillSpace(ColorConverter fillSpace) {
		this.fillSpace = fillSpace;
	}

	public ColorConverter getStrokeSpace() {
		return strokeSpace;
	}

	public void setStrokeSpace(ColorConverter strokeSpace) {
		this.strokeSpace = strokeSpace;
	}

	/**
	 * Writes only the fill colour, and only when it is a java.awt.Color; the stroke colour is
	 * never written. Channels are scaled from 0–255 to 0–1, so red with font Helv at size 12 gives
	 * "1.0 0.0 0.0 rg /Helv 12.0 Tf". A non-Color fill leaves the string starting at " /".
	 */
	public String toContentString() {
		String buf = "";

		if (fillColor instanceof Color) {
			double r = ((Color) fillColor).getRed();
			double g = ((Color) fillColor).getGreen();
			double b = ((Color) fillColor).getBlue();
			buf = (r / 255) + " " + (g / 255) + " " + (b / 255) + " rg";
		}
		// A null name becomes empty and stays stored, so the output reads "/ 0.0 Tf" rather than
		// "/null".
		if (fontName == null) {
			fontName = "";
		}

		buf += " /" + getFontName() + " " + getFontSize() + " Tf";

		return buf;
	}

	public static DefaultAppearance parse(String textVal,
			PageResources resources, FormFieldContext context)
			throws PDFException {
		String name = null;
		DefaultAppearance defaultApp = new DefaultAppearance();
		// With null input nothing is parsed, name stays null and the default font is used below.
		if (textVal != null) {
			PeekableInputStream in = new PeekableInputStream(
					new ByteArrayInputStream(textVal.getBytes()));
			// Tokens pile up as operands until an operator arrives. Tf pops the size first, then a
			// font name given as a PdfName or PDFString.
			PdfObject obj = PdfObjectParser.readToken(in, null);
			Stack<PdfObject> operands = new Stack<PdfObject>();

			while (!(obj instanceof PdfEof)) {
				// Tf needs at least two operands on the stack and pops the size first. If the next
				// operand is neither a name nor a string, name keeps its earlier value.
				if (obj.isKeyword("Tf")) {
					defaultApp.setFontSize((float) operands.pop().doubleValue());
					if (operands.peek() instanceof PdfName) {
						name = ((PdfName) operands.pop()).getName();
					} else if (operands.peek() instanceof PDFString) {
						name = ((PDFString) operands.pop()).toString();
					}
					defaultApp.setFontName(name);
				} else if (obj instanceof PdfKeyword
						&& ContentStreamParser.colorOps
								.contains(((PdfKeyword) obj).getKeyword())) {
					// handleOperator pops its own operands for the colour operators listed in
					// ContentStreamParser.colorOps.
					handleOperator((PdfKeyword) obj, operands, resources,
							context, defaultApp);
				} else {
					// Any other token, including operators not handled here, is stacked as an
					// operand.
					operands.push(obj);
				}
				obj = PdfObjectParser.readToken(in, null);
			}
		}
		FontBase fontBase = FontDefaults.getDefault();
		// With no parsed name the default font's name is stored. With null resources the parsed
		// name is kept but the font stays the default.
		if (name != null) {
			if (resources != null) {
				PdfDictionary fontDict = resources.findFont(name);
				// If no font is found under the parsed name, the first entry of the font category
				// is used and the stored name becomes its key. If the category has no entries, the
				// default font and its name are used instead.
				if (fontDict == null) {
					ResourceCategory fonts = resources.getFont();
					Enumeration ekeys = fonts.getNames();
					if (ekeys != null && ekeys.hasMoreElements()) {
						String key = PdfUtil.toName(ekeys.nextElement());
						fontDict = fonts.getDictionary(key);
						fontBase = context.getFontFactory().createFont(
								fontDict, defaultApp.getFontSize(), context,
								resources);
						textVal.replaceAll(name, key);
						defaultApp.setFontName(key);
					} else {
						fontBase = FontDefaults.getDefault();
						textVal.replaceAll(name, fontBase.getName());
						defaultApp.setFontName(fontBase.getName());
					}
				} else {
					try {
						fontBase = context.getFontFactory().createFont(fontDict,
								defaultApp.getFontSize(), context, resources);
					} catch (Throwable t) {
						fontBase = FontDefaults.getDefault();
						textVal.replaceAll(name, fontBase.getName());
						defaultApp.setFontName(fontBase.getName());
						LicenseValidator.printStackTraceIfDebug(t);
					}
				}
			}
		} else {
			defaultApp.setFontName(fontBase.getName());
		}
		defaultApp.setFontResource(fontBase);
		return defaultApp;
	}

	/**
	 * Strips each "Td" along with the two tokens before it. The cut runs from the space before the
	 * first operand through "Td", and repeats until no "Td" remains.
	 */
	public static String removeTd(String textVal) {
		if (textVal != null) {
			int idx = textVal.indexOf("Td");
			int si = 0;
			while (idx >= 0) {
				// sp is the last space before the character ahead of "Td", and si is the space
				// before that, clamped to 0. For "a 2 3 Td b", idx=6, sp=3 and si=1, and the
				// result is "a b".
				int sp = textVal.substring(0, idx - 1).lastIndexOf(" ");
				if (sp >= 0) {
					// When no space is found, si keeps its previous value, 0 on the first pass.
					si = Math.max(0, textVal.substring(0, sp).lastIndexOf(" "));						
				}
				textVal = textVal.substring(0, si) + textVal.substring(idx + 2);
				idx = textVal.indexOf("Td");
			}
		}
		
		return textVal;
	}

	/**
	 * Operands come off the stack last-pushed first, so components are read in reverse, e.g. b, g,
	 * r for rg. Any operator not handled here throws PDFException.
	 */
	private static void handleOperator(PdfKeyword operator, Stack<PdfObject> ops,
			PageResources resources, FormFieldContext context,
			DefaultAppearance result) throws PDFException {

		// Each component is clamped to 0–1, the range the float Color constructor accepts; "1.5
		// 0.5 -1 rg" gives (1, 0.5, 0).
		if (operator.isKeyword("rg") || operator.isKeyword("RG")) {
			float b = Math.max(0, Math
					.min(1, PdfUtil.toFloat(ops.pop())));
			float g = Math.max(0, Math
					.min(1, PdfUtil.toFloat(ops.pop())));
			float r = Math.max(0, Math
					.min(1, PdfUtil.toFloat(ops.pop())));
			Color color = new Color(r, g, b);
			if (operator.isKeyword("rg")) {
				result.setFillColor(color);
				result.setFillSpace(RgbColorSpace.getInstance());
			} else {
				result.setStrokeColor(color);
				result.setStrokeSpace(RgbColorSpace.getInstance());
			}
		} else if (operator.isKeyword("k") || operator.isKeyword("K")) {
			// CMYK values are popped as k, y, m, c, are not clamped, and are converted through
			// IccColorSpace.
			float k = PdfUtil.toFloat(ops.pop());
			float y = PdfUtil.toFloat(ops.pop());
			float m = PdfUtil.toFloat(ops.pop());
			float c = PdfUtil.toFloat(ops.pop());
			Color color = IccColorSpace.getInstance().toColor(
					new float[] { c, m, y, k });
			if (operator.isKeyword("k")) {
				result.setFillColor(color);
				result.setFillSpace(IccColorSpace.getInstance());
			} else {
				result.setStrokeColor(color);
				result.setStrokeSpace(IccColorSpace.getInstance());
			}
		} else if (operator.isKeyword("g") || operator.isKeyword("G")) {
			// Unlike rg, the grey level is not clamped, so it must lie in 0–1 for the Color
			// constructor.
			float g = PdfUtil.toFloat(ops.pop());
			Color color = new Color(g, g, g);
			if (operator.isKeyword("g")) {
				result.setFillColor(color);
				result.setFillSpace(GrayColorSpace.getInstance());
			} else {
				result.setStrokeColor(color);
				result.setStrokeSpace(GrayColorSpace.getInstance());
			}
		} else if (operator.isKeyword("sc") || operator.isKeyword("SC")
				|| operator.isKeyword("scn") || operator.isKeyword("SCN")) {
			// sc/scn convert with the current fill space and SC/SCN with the stroke space, so a
			// preceding cs/CS decides how the numbers are read.
			ColorConverter converter;
			if (operator.isKeyword("sc") || operator.isKeyword("scn")) {
				converter = result.getFillSpace();
			} else {
				converter = result.getStrokeSpace();
			}
			PdfName pattern = null;

			// Only for scn/SCN, a name on top of the stack is taken as a pattern name.
			if ((operator.isKeyword("scn") || operator.isKeyword("SCN"))
					&& ops.peek() instanceof PdfName) {
				pattern = (PdfName) ops.pop();
			}

			// Every remaining stacked operand becomes a component, bottom first, and the stack is
			// then emptied; "0.2 0.4 0.6 sc" gives {0.2, 0.4, 0.6}.
			float[] colorValues = new float[ops.size()];
			for (int i = 0; i < ops.size(); ++i) {
				colorValues[i] = PdfUtil.toFloat(ops.elementAt(i));
			}
			ops.clear();

			Color fill = null;
			if (pattern != null) {
				// Pattern colours are not resolved; black is used instead
				fill = Color.black;
			} else {
				fill = converter.toColor(colorValues);
			}
			if (operator.isKeyword("sc") || operator.isKeyword("scn")) {
				result.setFillColor(fill);
			} else {
				result.setStrokeColor(fill);
			}
		} else if (operator.isKeyword("CS") || operator.isKeyword("cs")) {
			// Only the colour space changes here; the current colour is left as it was until a
			// later sc/scn.
			PdfObject name = ops.pop();
			ColorConverter converter = context.getColorSpaceFactory()
					.createColorSpace(name, resources, context);
			if (operator.isKeyword("CS")) {
				result.setStrokeSpace(converter);
			} else {
				result.setFillSpace(converter);
			}
		} else {
			throw new PDFException("Unsupported color operation: " + operator);
		}
	}

}
