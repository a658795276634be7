/*
 * Builds styled text in a RichFontDocument from SAX events for XFA rich text. Each startElement
 * pushes a copy of the enclosing element's attributes, changed by the element's kind and style,
 * and endElement pops it, so characters inserts every piece of text with the innermost style. A
 * parallel stack carries vertical alignment. Text counts only inside body, and only the outermost
 * p opens a paragraph, whose collected attributes are applied when it closes. setMaxTextSize must
 * be called before parsing to cap every styled size.
 */
package com.solvalio.pdf.annotations.appearance;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.solvalio.util.DebugLog;

/**
 * Reads XFA rich text (the XHTML body that TextFormatter.writeXfa writes, and the /RC and /RV
 * strings of other producers) into a RichFontDocument: the text of each paragraph (p) and line
 * break (br), with the character attributes of the CSS style of the body, paragraphs and spans
 * (font and its parts font-family, font-size, font-weight, font-style; color, text-decoration, and the effects of
 * FontSizeUtil; b, i, sup and sub
 * elements) and the alignment of the paragraphs (text-align, text-valign). The non-breaking
 * spaces of space runs (xfa-spacerun) are read as spaces.
 */
public class XfaContentHandler extends DefaultHandler {
	private final RichFontDocument doc;
	/** The attributes of the open elements, innermost last */
	private final Deque<SimpleAttributeSet> styles = new ArrayDeque<SimpleAttributeSet>();
	/** The vertical alignment of the open elements, innermost last (an empty string for none) */
	private final Deque<String> valigns = new ArrayDeque<String>();
	/**
	 * Set by the start and end of body; text outside the body, such as in a head, is dropped.
	 */
	private boolean inBody = false;
	/**
	 * Counts the open p elements, so a nested p neither starts a new paragraph nor ends the outer
	 * one.
	 */
	private int paragraphDepth = 0;
	/** Where the open paragraph starts in the document */
	private int paragraphStart = -1;
	/** The attributes of the open paragraph */
	private SimpleAttributeSet paragraphAttrs;
	/** The largest font size the text takes, 0 for no limit */
	private float maxTextSize = 0;

	public XfaContentHandler(RichFontDocument doc) {
		this.doc = doc;
	}

	/**
	 * Sets the largest font size of the text read (the size of the field's font): larger sizes
	 * are reduced to it; 0 for no limit.
	 */
	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	/**
	 * The text starts from the attributes the document holds when parsing starts (the defaults
	 * TextFormatter.parseXfaInto sets after creating the handler).
	 */
	@Override
	public void startDocument() {
		// Cleared so that one handler can parse again without leftovers from an earlier run.
		styles.clear();
		valigns.clear();
		SimpleAttributeSet root = new SimpleAttributeSet(doc.getParagraphElement(0).getAttributes());
		// Without its resolving parent, lookups on this root, and on every copy pushed later, stop
		// at its own entries instead of falling back to the paragraph's style.
		root.removeAttribute(StyleConstants.ResolveAttribute);
		styles.push(root);
		valigns.push(""); //$NON-NLS-1$
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Namespace-aware parsers give a local name and others only the qualified name;
		// lower-casing makes <P> and <p> match.
		String name = (localName != null && localName.length() > 0 ? localName : qName).toLowerCase(Locale.ROOT);

		SimpleAttributeSet attrs = new SimpleAttributeSet(styles.peek());
		String valign = valigns.peek();

		if ("b".equals(name)) { //$NON-NLS-1$
			StyleConstants.setBold(attrs, true);
		} else if ("i".equals(name)) { //$NON-NLS-1$
			StyleConstants.setItalic(attrs, true);
		} else if ("sup".equals(name)) { //$NON-NLS-1$
			StyleConstants.setSuperscript(attrs, true);
		} else if ("sub".equals(name)) { //$NON-NLS-1$
			StyleConstants.setSubscript(attrs, true);
		}

		// The style is applied after the element's own flag, so <b style="font-weight:normal">
		// ends up not bold.
		String style = atts.getValue("style"); //$NON-NLS-1$
		if (style != null) {
			String v = applyStyle(attrs, style);
			if (v != null) {
				valign = v;
			}
			// Only sizes set by this style are capped: with a limit of 12, font-size:18pt becomes
			// 12. Elements without a style keep the size they inherit.
			if (maxTextSize > 0 && StyleHelper.getFontSize(attrs) > maxTextSize) {
				StyleHelper.setFontSize(attrs, maxTextSize);
			}
		}

		styles.push(attrs);
		valigns.push(valign);

		if ("body".equals(name)) { //$NON-NLS-1$
			inBody = true;
			if (valign.length() > 0) {
				doc.putProperty(RichFontDocument.VALIGN_PROPERTY, valign);
			}
		} else if ("p".equals(name)) { //$NON-NLS-1$
			if (paragraphDepth == 0) {
				// paragraphs are separate lines: the text of one written paragraph already ends
				// with its line break
				if (doc.getLength() > 0 && !endsWithNewline()) {
					insert("\n", attrs); //$NON-NLS-1$
				}
				paragraphStart = doc.getLength();
				// A fresh set for each paragraph; it gathers alignment from the paragraph's text
				// until the closing tag applies it.
				paragraphAttrs = new SimpleAttributeSet();
				if (valign.length() > 0) {
					paragraphAttrs.addAttribute(RichFontDocument.VALIGN_PROPERTY, valign);
				}
			}
			paragraphDepth++;
		} else if ("br".equals(name)) { //$NON-NLS-1$
			// A br adds a line feed in the current style and leaves paragraphDepth and
			// paragraphAttrs alone.
			insert("\n", attrs); //$NON-NLS-1$
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = (localName != null && localName.length() > 0 ? localName : qName).toLowerCase(Locale.ROOT);

		// A closing p with no open paragraph is ignored, so a stray tag cannot push the depth
		// below zero.
		if ("p".equals(name) && paragraphDepth > 0) { //$NON-NLS-1$
			paragraphDepth--;
			if (paragraphDepth == 0) {
				// With replace false, the gathered attributes are merged into those already there.
				// A paragraph that started at offset 5 and received "abc" gets the range 5 to 8.
				doc.setParagraphAttributes(paragraphStart, doc.getLength() - paragraphStart, paragraphAttrs, false);
				paragraphAttrs = null;
			}
		} else if ("body".equals(name)) { //$NON-NLS-1$
			inBody = false;
		}

		// The size check keeps the root entry from startDocument even when end tags outnumber
		// start tags.
		if (styles.size() > 1) {
			styles.pop();
			valigns.pop();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (!inBody) {
			return;
		}
		String text = new String(ch, start, length).replace('\u00A0', ' ');

		// the layout white space between the elements of a body is no text
		if (paragraphDepth == 0 && text.trim().isEmpty()) {
			return;
		}
		// Non-null only inside an outermost paragraph, so text between paragraphs contributes no
		// alignment.
		if (paragraphAttrs != null) {
			takeParagraphAttributes(styles.peek(), valigns.peek());
		}
		insert(text, styles.peek());
	}

	private void insert(String text, SimpleAttributeSet attrs) {
		try {
			doc.insertString(doc.getLength(), text, attrs);
		} catch (BadLocationException e) {
			DebugLog.log(e);
		}
	}

	private boolean endsWithNewline() {
		try {
			return "\n".equals(doc.getText(doc.getLength() - 1, 1)); //$NON-NLS-1$
		} catch (BadLocationException e) {
			return false;
		}
	}

	/**
	 * The alignment the open paragraph takes from the style of its first text (the writer puts
	 * the paragraph's text-align on every span of it).
	 */
	private void takeParagraphAttributes(SimpleAttributeSet attrs, String valign) {
		// The first text that carries an alignment fixes the paragraph's alignment; later runs
		// cannot change it.
		if (attrs.isDefined(StyleConstants.Alignment) && !paragraphAttrs.isDefined(StyleConstants.Alignment)) {
			StyleConstants.setAlignment(paragraphAttrs, StyleConstants.getAlignment(attrs));
		}
		if (valign != null && valign.length() > 0) {
			// Vertical alignment, unlike horizontal, is overwritten by every later text that
			// carries one.
			paragraphAttrs.addAttribute(RichFontDocument.VALIGN_PROPERTY, valign);
		}
	}

	/**
	 * Sets the attributes of a CSS style ("name:value;name:value") on attrs.
	 * 
	 * @return the vertical alignment (text-valign) the style names, or null
	 */
	static String applyStyle(MutableAttributeSet attrs, String style) {
		String valign = null;

		// Declarations apply left to right, so a later one overrides an earlier one for the same
		// attribute. A declaration without a colon, such as the empty tail after a final
		// semicolon, is skipped.
		for (String declaration : style.split(";")) { //$NON-NLS-1$
			int colon = declaration.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String property = declaration.substring(0, colon).trim().toLowerCase(Locale.ROOT);
			String value = declaration.substring(colon + 1).trim();
			String lower = value.toLowerCase(Locale.ROOT);

			if ("font".equals(property)) { //$NON-NLS-1$
				// the shorthand the annotations write: [italic] [bold|weight] 'Family' 12.0pt
				Matcher family = Pattern.compile("['\"]([^'\"]+)['\"]").matcher(value); //$NON-NLS-1$
				// Only a quoted name is taken as the family; an unquoted one goes through the
				// token loop unrecognised.
				if (family.find()) {
					StyleConstants.setFontFamily(attrs, family.group(1));
				}
				// Quoted parts are blanked first, so words inside a family name are not read as
				// keywords. For "italic 700 'Arial' 12.0pt" this sets Arial, italic, bold and 12.
				for (String token : lower.replaceAll("['\"][^'\"]*['\"]", " ").trim().split("\\s+")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (token.equals("italic") || token.equals("oblique")) { //$NON-NLS-1$ //$NON-NLS-2$
						StyleConstants.setItalic(attrs, true);
					} else if (token.equals("bold")) { //$NON-NLS-1$
						StyleConstants.setBold(attrs, true);
					} else if (token.endsWith("pt") || token.endsWith("in") || token.endsWith("mm") || token.endsWith("cm")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						float size = parseLength(token);
						if (size > 0) {
							StyleHelper.setFontSize(attrs, size);
						}
					} else if (token.length() == 3 && Character.isDigit(token.charAt(0))) {
						// A three-character token that starts with a digit is a weight: 600 and up
						// sets bold, and anything lower clears it.
						StyleConstants.setBold(attrs, parseLength(token) >= 600);
					}
				}
			} else if ("font-family".equals(property)) { //$NON-NLS-1$
				// the first of the families, e.g. "Helvetica,sans-serif" or "'Times New Roman'"
				String family = value.split(",")[0].trim(); //$NON-NLS-1$
				// When the name starts with a quote, its first and last characters are dropped, so
				// 'Times New Roman' becomes Times New Roman.
				if (family.length() > 1 && (family.charAt(0) == '\'' || family.charAt(0) == '"')) {
					family = family.substring(1, family.length() - 1);
				}
				if (family.length() > 0) {
					StyleConstants.setFontFamily(attrs, family);
				}
			} else if ("font-size".equals(property)) { //$NON-NLS-1$
				// A zero or unreadable size is ignored and the inherited one stays; 0.5in gives
				// 36.
				float size = parseLength(lower);
				if (size > 0) {
					StyleHelper.setFontSize(attrs, size);
				}
			} else if ("font-weight".equals(property)) { //$NON-NLS-1$
				// Covers bold and bolder. lighter reads as -1 and changes nothing, while 500
				// clears bold.
				if (lower.startsWith("bold")) { //$NON-NLS-1$
					StyleConstants.setBold(attrs, true);
				} else if (lower.equals("normal")) { //$NON-NLS-1$
					StyleConstants.setBold(attrs, false);
				} else {
					float weight = parseLength(lower);
					if (weight > 0) {
						StyleConstants.setBold(attrs, weight >= 600);
					}
				}
			} else if ("font-style".equals(property)) { //$NON-NLS-1$
				StyleConstants.setItalic(attrs, lower.equals("italic") || lower.equals("oblique")); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("color".equals(property)) { //$NON-NLS-1$
				Color color = parseColor(lower);
				if (color != null) {
					StyleConstants.setForeground(attrs, color);
				}
			} else if ("text-decoration".equals(property)) { //$NON-NLS-1$
				// XFA also writes "word", "double" and "line-through" variants of the two lines
				StyleConstants.setUnderline(attrs, lower.contains("underline")); //$NON-NLS-1$
				// Both flags are set on every declaration, so "none" clears an inherited underline
				// and strike-through.
				StyleConstants.setStrikeThrough(attrs, lower.contains("line-through")); //$NON-NLS-1$
			} else if ("text-align".equals(property)) { //$NON-NLS-1$
				// Other values, such as start, leave the inherited alignment in place; justify-all
				// counts as justified.
				if (lower.equals("center")) { //$NON-NLS-1$
					StyleConstants.setAlignment(attrs, StyleConstants.ALIGN_CENTER);
				} else if (lower.equals("right")) { //$NON-NLS-1$
					StyleConstants.setAlignment(attrs, StyleConstants.ALIGN_RIGHT);
				} else if (lower.startsWith("justify")) { //$NON-NLS-1$
					StyleConstants.setAlignment(attrs, StyleConstants.ALIGN_JUSTIFIED);
				} else if (lower.equals("left")) { //$NON-NLS-1$
					StyleConstants.setAlignment(attrs, StyleConstants.ALIGN_LEFT);
				}
			} else if (FontSizeUtil.highlightColorAttr.equals(property)) {
				Color color = parseColor(lower);
				if (color != null) {
					attrs.addAttribute(FontSizeUtil.highlightColorAttr, color);
				}
			} else if (FontSizeUtil.highlightWidthAttr.equals(property) || FontSizeUtil.highlightHeightAttr.equals(property)
					|| FontSizeUtil.fontExtrudeAttr.equals(property) || FontSizeUtil.baselineShiftAttr.equals(property)) {
				// The sign is taken off before parsing, because parseLength reads digits only, and
				// then put back: -2pt gives -2. An unreadable value gives -1 and is skipped.
				float length = parseLength(lower.startsWith("-") ? lower.substring(1) : lower); //$NON-NLS-1$
				if (length >= 0) {
					attrs.addAttribute(property, Float.valueOf(lower.startsWith("-") ? -length : length)); //$NON-NLS-1$
				}
			} else if (FontSizeUtil.fontLeanAttr.equals(property)) {
				try {
					attrs.addAttribute(FontSizeUtil.fontLeanAttr, Float.valueOf(lower));
				} catch (NumberFormatException e) {
					// no lean
				}
			} else if (FontSizeUtil.underlineTypeAttr.equals(property)) {
				try {
					attrs.addAttribute(FontSizeUtil.underlineTypeAttr, Integer.valueOf(lower));
				} catch (NumberFormatException e) {
					// the plain underline
				}
			} else if (RichFontDocument.VALIGN_PROPERTY.equals(property)) {
				if (lower.equals("top") || lower.equals("middle") || lower.equals("bottom")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					valign = lower;
				}
			}
		}
		return valign;
	}

	/**
	 * A CSS length in points: "12pt", "12.5", "0.5in", "4mm", "1cm" (a weight such as "700"
	 * reads as its number).
	 */
	static float parseLength(String value) {
		int end = 0;
		// Reads only leading digits and dots, so a leading sign makes the value unreadable: -3pt
		// gives -1.
		while (end < value.length() && (Character.isDigit(value.charAt(end)) || value.charAt(end) == '.')) {
			end++;
		}
		if (end == 0) {
			return -1;
		}
		float number;
		try {
			number = Float.parseFloat(value.substring(0, end));
		} catch (NumberFormatException e) {
			return -1;
		}
		// Units other than in, mm and cm, pt and px among them, leave the number as it stands:
		// 12px gives 12.
		String unit = value.substring(end).trim();
		if (unit.equals("in")) { //$NON-NLS-1$
			return number * 72f;
		} else if (unit.equals("mm")) { //$NON-NLS-1$
			// Uses 25.4 mm to the inch: 4mm gives about 11.34 and 1cm about 28.35.
			return number * 72f / 25.4f;
		} else if (unit.equals("cm")) { //$NON-NLS-1$
			return number * 72f / 2.54f;
		}
		return number;
	}

	/**
	 * A CSS colour: "#RRGGBB", "#RGB" or "rgb(r,g,b)"; null for any other.
	 */
	static Color parseColor(String value) {
		try {
			if (value.startsWith("#") && value.length() == 7) { //$NON-NLS-1$
				// Six hex digits form one RGB integer with full opacity; #ff8000 gives 255, 128,
				// 0.
				return new Color(Integer.parseInt(value.substring(1), 16));
			} else if (value.startsWith("#") && value.length() == 4) { //$NON-NLS-1$
				int r = Integer.parseInt(value.substring(1, 2), 16);
				int g = Integer.parseInt(value.substring(2, 3), 16);
				int b = Integer.parseInt(value.substring(3, 4), 16);
				// Multiplying by 17 doubles each hex digit, so #f80 gives 255, 136, 0.
				return new Color(r * 17, g * 17, b * 17);
			} else if (value.startsWith("rgb(") && value.endsWith(")")) { //$NON-NLS-1$ //$NON-NLS-2$
				String[] parts = value.substring(4, value.length() - 1).split(","); //$NON-NLS-1$
				// Any other number of parts gives null. A part that is not an integer, or lies
				// outside 0 to 255, makes the parser or the constructor throw, and the catch turns
				// that into null.
				if (parts.length == 3) {
					return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
							Integer.parseInt(parts[2].trim()));
				}
			}
		} catch (IllegalArgumentException e) {
			// not a colour
		}
		return null;
	}
}
