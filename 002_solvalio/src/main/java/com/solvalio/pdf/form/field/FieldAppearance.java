/*
 * Parses a default appearance string into a font name, a size and a text color, then loads the
 * named font from the resources, or a placeholder under that name. The constructor runs parse
 * before loadFont because the font is looked up and sized from what parse found, and fontFamily is
 * then taken from that font. The setters change single properties without reparsing, and
 * setAppearanceString stores a new string without touching them.
 */
package com.solvalio.pdf.form.field;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.font.FontFactory;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * The text appearance of a field or of a widget, read from its default appearance string (/DA),
 * e.g. "/Helv 12 Tf 0 0 1 rg": the font resource named by Tf and its size (0 meaning that the size
 * is worked out from the widget's box), and the text color set by g, rg or k. The font is looked up
 * in the resources given; a font the resources do not hold is drawn with Helvetica under the name
 * the string gives.
 */
public class FieldAppearance {
	/** The resource name used when no appearance string names a font */
	private static final String DEFAULT_FONT_NAME = "Helv"; //$NON-NLS-1$

	private String appearanceString;
	/**
	 * Stays Helv when the string has no Tf; fontSize likewise stays 0.
	 */
	private String fontName = DEFAULT_FONT_NAME;
	private float fontSize = 0;
	private String fontFamily;
	private FontBase font;
	private Color color = Color.black;
	/**
	 * Null until a color operator is read.
	 */
	private float[] colorComponents;
	private PdfColorSpace colorSpace;

	/**
	 * Reads the appearance string of the dictionary (/DA), or the default one when the dictionary
	 * has none (a form's /DA).
	 * 
	 * @param dict the field or annotation dictionary
	 * @param resources the resources the font name is looked up in, or null
	 * @param context gives the font factory, or null
	 * @param defaultAppearance the appearance string used when dict has no /DA, or null
	 */
	public FieldAppearance(PdfDictionary dict, PageResources resources, FormFieldContext context, String defaultAppearance)
			throws PDFException {
		PdfObject da = dict != null ? dict.get("DA") : null; //$NON-NLS-1$
		// A /DA that is not a string is ignored in favour of defaultAppearance. When both are
		// missing, nothing is parsed and the font is loaded as Helv at size 0.
		appearanceString = da instanceof PDFString ? ((PDFString) da).getText() : defaultAppearance;
		if (appearanceString != null) {
			parse(appearanceString);
		}
		font = loadFont(resources, context);
		// The family comes from the loaded font, which may be the placeholder.
		fontFamily = font.getFamilyName();
	}

	/**
	 * Takes the font name and size from the last Tf and the color from the last g, rg or k of the
	 * string; the numbers an operator takes are the ones just before it.
	 */
	private void parse(String da) {
		List<String> operands = new ArrayList<String>();
		// Trace "/Helv 12 Tf 0 0 1 rg": "/Helv" and "12" are collected, then Tf sets Helv at 12
		// and clears them. Next "0 0 1" is collected, and rg sets RGB [0, 0, 1].
		for (String token : da.trim().split("\\s+")) { //$NON-NLS-1$
			if (token.length() == 0) {
				continue;
			}
			if (token.equals("Tf")) { //$NON-NLS-1$
				// A Tf with fewer than two operands before it leaves the earlier name and size in
				// place.
				if (operands.size() >= 2) {
					String name = operands.get(operands.size() - 2);
					fontName = name.startsWith("/") ? name.substring(1) : name; //$NON-NLS-1$
					fontSize = parseNumber(operands.get(operands.size() - 1));
				}
				operands.clear();
			} else if (token.equals("g")) { //$NON-NLS-1$
				setColorFrom(operands, 1, GrayColorSpace.getInstance());
				operands.clear();
			} else if (token.equals("rg")) { //$NON-NLS-1$
				setColorFrom(operands, 3, RgbColorSpace.getInstance());
				operands.clear();
			} else if (token.equals("k")) { //$NON-NLS-1$
				setColorFrom(operands, 4, CmykColorSpace.getInstance());
				operands.clear();
			} else if (Character.isLetter(token.charAt(0))) {
				// another operator: its operands are not kept
				operands.clear();
			} else {
				// Names such as /Helv start with a slash, not a letter, so they are kept here
				// among the operands.
				operands.add(token);
			}
		}
	}

	private void setColorFrom(List<String> operands, int count, PdfColorSpace space) {
		// Too few operands leave the earlier color in place.
		if (operands.size() < count) {
			return;
		}
		float[] comps = new float[count];
		for (int i = 0; i < count; i++) {
			// Takes the last count operands and clamps each to 0..1, so "1.5 g" gives gray 1 and a
			// non-number gives 0.
			comps[i] = Math.max(0f, Math.min(1f, parseNumber(operands.get(operands.size() - count + i))));
		}
		colorComponents = comps;
		colorSpace = space;
		color = space.toColor(comps);
	}

	private static float parseNumber(String s) {
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			// Any unreadable number counts as 0, which for a font size means the size is worked
			// out from the box.
			return 0;
		}
	}

	private FontBase loadFont(PageResources resources, FormFieldContext context) throws PDFException {
		PdfDictionary fontDict = resources != null ? resources.findFont(fontName) : null;
		if (fontDict != null) {
			// Without a context, a fresh factory is made for this one font.
			FontFactory factory = context != null ? context.getFontFactory() : new FontFactory();
			return factory.createFont(fontDict, fontSize, context, resources);
		}
		// A name the resources lack, or having no resources at all, gives a placeholder under that
		// name at the parsed size.
		return FontFactory.createPlaceholderFont(fontSize, fontName);
	}

	/**
	 * @return the appearance string as read or as last set; null when there was none
	 */
	public String getAppearanceString() {
		return appearanceString;
	}

	/**
	 * Stores a rebuilt appearance string. The font, size and color are set with their own
	 * setters; this does not read them from the string.
	 */
	public void setAppearanceString(String appearanceString) {
		this.appearanceString = appearanceString;
	}

	/**
	 * @return the resource name of the font (without the slash), "Helv" when none is named
	 */
	public String getFontName() {
		return fontName;
	}

	/**
	 * @return the font size of the appearance string; 0 means that the size is worked out from
	 *         the widget's box
	 */
	public float getFontSize() {
		return fontSize;
	}

	/**
	 * Sets the font size of the appearance (0 for a size worked out from the box); the font
	 * follows it.
	 */
	public void setBaseSize(double size) {
		fontSize = (float) size;
		// getFont follows the new size through withSize; a later setFont can break that link,
		// since it leaves fontSize as it was.
		font = font.withSize(fontSize);
	}

	/**
	 * @return the font at the size of the appearance string
	 */
	public FontBase getFont() {
		return font;
	}

	public void setFont(FontBase font) {
		// Does not change fontSize or fontFamily; those have their own setters.
		this.font = font;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	/**
	 * @return the text color, black (the initial fill colour) when the appearance string sets none
	 */
	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * @return the operands of the color operator, or null when the appearance string sets none
	 */
	public float[] getColorComponents() {
		return colorComponents;
	}

	public void setColorComponents(float[] colorComponents) {
		this.colorComponents = colorComponents;
	}

	/**
	 * @return the color space of the color operator (gray, RGB or CMYK), or null
	 */
	public PdfColorSpace getColorSpace() {
		return colorSpace;
	}

	public void setColorSpace(PdfColorSpace colorSpace) {
		this.colorSpace = colorSpace;
	}
}
