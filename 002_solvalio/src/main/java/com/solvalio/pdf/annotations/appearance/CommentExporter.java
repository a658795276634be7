/*
 * Converts annotation and comment data between PDF objects, Java2D strokes and colors, XML
 * attributes and plain text, and exports the viewer's comment tree to a text file or an XML file.
 * Several helpers come in matching pairs that read and write the same encoding: parseStroke and
 * strokeToBorderStyle, parseFlags and flagsToString, buildBorderStyle and borderStyleName.
 * Appearance loading reads the N, R and D entries of an appearance dictionary into AppearanceForm
 * objects, either directly or through the DocumentContext. Both export paths first check that a
 * document is open, then ask for a target file and walk the comment tree depth-first from its
 * root. The text path collects tab-indented lines in an IndentedWriter. The XML path keeps a
 * static group counter that it resets at each page node.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.Action;
import com.solvalio.pdf.actions.HideShowAction;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.actions.Appearance;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.panels.attachments.CommentGroup;
import com.solvalio.xml.XmlElement;
import com.solvalio.xml.XmlWriter;
import com.solvalio.util.DebugLog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.geom.Point2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Stateless apart from groupIndex, which only the XML export path reads and writes; every other
 * member is a static helper that works on its arguments alone.
 */
public class CommentExporter {
	/**
	 * Common comment element properties
	 */
	public static final String APPEARANCE_KEY = "AP";

	public static final String WIDTH_KEY = "W";
	public static final String STYLE_KEY = "S";
	public static final String BORDER_COLOR_KEY = "BC";
	public static final String BACKGROUND_KEY = "BG";
	public static final String OPACITY_KEY = "CA";
	public static final String ROLLOVER_KEY = "R";

	/**
	 * Decimal format that ensures the format uses a . and not a , as decimal point.
	 */
	public final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0###", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$
	
	/**
	 * Builds a Java2D stroke from a border style dictionary (W width, S style, D dash array). A
	 * null dictionary gives a 1-point solid stroke.
	 */
	static BasicStroke parseStroke(PdfDictionary pBorderStyle) throws PDFException {
		BasicStroke stroke = null;
		if (pBorderStyle != null) {
			float thickness = 1f;
			if (pBorderStyle.get(WIDTH_KEY) != null) {
				// Widths of zero or below become 0, so a negative W such as -2 gives a zero-width
				// stroke rather than an exception.
				if (PdfUtil.toFloat(pBorderStyle.get(WIDTH_KEY)) > 0) {
					thickness = PdfUtil.toFloat(pBorderStyle.get(WIDTH_KEY));
				} else {
					thickness = 0;
				}
			}
			// S is cast to PdfName, so any other object type there causes a ClassCastException.
			// The dash pattern is used only when S is /D and the D array has at least one entry.
			if (pBorderStyle.get(STYLE_KEY) != null
					&& ((PdfName) pBorderStyle.get(STYLE_KEY)).nameEquals("D")) {
				PdfArray dashArray = (PdfArray) pBorderStyle.get("D");
				if (dashArray != null) {
					float[] dashes = new float[dashArray.size()];

					for (int i = 0; i < dashArray.size(); i++) {
						dashes[i] = PdfUtil.toFloat(dashArray.get(i));
					}

					if (dashes.length > 0) {
						// Dashed strokes use butt caps, a miter limit of 10 and phase 0. For
						// example, W 2 with D [3 1] gives 3-on, 1-off dashes of width 2.
						stroke = new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dashes, 0);
					}
				}
			}
			// Covers both a solid style and a dashed style whose D array is missing or empty.
			// Either way the result is a solid line with square caps.
			if (stroke == null) {
				stroke = new BasicStroke(thickness, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
			}
		} else {
			// default if there is no border style
			stroke = new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
		}
		return stroke;
	}

	/**
	 * Maps a PDF colour array to a Color by its length: 1 is gray, 3 is RGB and 4 is CMYK. Any
	 * other length, or a null array, returns null.
	 */
	static Color parseColor(PdfArray pArray) throws PDFException {
		Color color = null;
		if (pArray != null) {
			if (pArray.size() == 1) {
				// Gray
				try {
					float[] f = new float[] {PdfUtil.toFloat(pArray.get(0))};
					// The gray constructor rejects components outside the colour space range with
					// IllegalArgumentException. That falls back to black instead of failing the
					// whole annotation.
					color = new Color(ColorSpace.getInstance(ColorSpace.CS_GRAY), f, 1f);
				} catch (IllegalArgumentException e) {
					DebugLog.log("Invalid gray component: " + pArray.get(0) + ", return black."); //$NON-NLS-1$ //$NON-NLS-2$
					color = Color.black;
				}
			} else if (pArray.size() == 3) {
				// RGB
				float red = PdfUtil.clamp(pArray.get(0), 0f, 1f);
				// Each RGB component is clamped to 0..1, so [1.2 0.5 -1] becomes red 1, green 0.5,
				// blue 0.
				float green = PdfUtil.clamp(pArray.get(1), 0f, 1f);
				float blue = PdfUtil.clamp(pArray.get(2), 0f, 1f);
				color = new Color(red, green, blue);
			} else if (pArray.size() == 4) {
				// CMYK
				CmykColorSpace colorSpace = CmykColorSpace.getInstance();
				float[] f = new float[] {
						PdfUtil.clamp(pArray.get(0), 0f, 1f),
						PdfUtil.clamp(pArray.get(1), 0f, 1f),
						PdfUtil.clamp(pArray.get(2), 0f, 1f),
						PdfUtil.clamp(pArray.get(3), 0f, 1f)};

				// Create new Color
				if (colorSpace.getColorSpace() != null) {
					// When the CMYK helper provides a Java colour space, the colour keeps its four
					// CMYK components. Otherwise the values are converted to a packed RGB int
					// first.
					color = new Color(colorSpace.getColorSpace(), f, 1f);
				} else {
					int rgb = colorSpace.toRGB(f);
					color = new Color(rgb);
				}
			}
		}

		return color;
	}
	
	/**
	 * Uses the optimised path, so each form is created through the document context.
	 */
	public static Appearance loadAppearance(PdfDictionary pAnnotation, DocumentContext docContext, PageResources annContext) throws PDFException {
		return loadAppearanceOptional(pAnnotation, docContext, annContext, true);
	}

	/**
	 * Loads the normal, rollover and down appearances. Each entry may be a single stream or a
	 * dictionary of named state streams. Returns null when N is not a stream or dictionary and
	 * there is no R or D.
	 */
	public static Appearance loadAppearanceOptional(PdfDictionary pAnnotation, DocumentContext docContext, PageResources annContext, boolean pOptimize) throws PDFException {
		Appearance appearance = null;
		PdfObject pNormal = pAnnotation.get("N");
		PdfObject pRollover = pAnnotation.get(ROLLOVER_KEY);
		PdfObject pDown = pAnnotation.get("D");
		
		if (pNormal instanceof PDFStream) {
			appearance = new Appearance(loadAppearanceStream((PDFStream) pNormal, docContext, annContext, pOptimize));
		} else if (pNormal instanceof PdfDictionary) {
			// N is a dictionary with state entries
			Hashtable<String, AppearanceForm> rollovers = loadAppearanceStates((PdfDictionary) pNormal, docContext, annContext, pOptimize);
			// State-keyed appearances are used for widgets such as check boxes, where N holds one
			// stream per state name.
			appearance = new Appearance(rollovers);
		} else if (pRollover != null || pDown != null) {
			// Create a new appearance object with no containing data.
			// This will occur when there is an R or D entry but no N.
			appearance = new Appearance(null);
		}

		// The rollover and down setters are reached only when an R or D entry exists. In that case
		// the earlier branch has already created an Appearance, even when N is absent.
		if (pRollover instanceof PDFStream) {
			appearance.setRollover(loadAppearanceStream((PDFStream) pRollover, docContext, annContext, pOptimize));
		} else if (pRollover instanceof PdfDictionary) {
			appearance.setRollover(loadAppearanceStates((PdfDictionary) pRollover, docContext, annContext, pOptimize));
		}

		if (pDown instanceof PDFStream) {
			appearance.setDown(loadAppearanceStream((PDFStream) pDown, docContext, annContext, pOptimize));
		} else if (pDown instanceof PdfDictionary) {
			appearance.setDown(loadAppearanceStates((PdfDictionary) pDown, docContext, annContext, pOptimize));
		}

		return appearance;
	}
	
	/**
	 * pOptimize chooses between asking the DocumentContext for the form and constructing a new
	 * AppearanceForm directly from the stream.
	 */
	private static AppearanceForm loadAppearanceStream(PDFStream pNormal, DocumentContext docContext, PageResources annContext, boolean pOptimize) throws PDFException {
		if (pOptimize) {
			return docContext.createAppearanceForm(pNormal, annContext);
		} else {
			return new AppearanceForm(pNormal, annContext, docContext);
		}
	}
	
	/**
	 * Keeps only the entries whose value is a stream and skips other values. Returns null rather
	 * than an empty table, so callers can treat "no usable states" the same as a missing entry.
	 */
	private static Hashtable<String, AppearanceForm> loadAppearanceStates(PdfDictionary pAppearances, DocumentContext docContext, PageResources annContext, boolean pOptimize) throws PDFException {
		Hashtable<String, AppearanceForm> appearances = new Hashtable<String, AppearanceForm> ();
		
		for (Enumeration reads = pAppearances.keys(); reads.hasMoreElements(); ) {
			String key = (String) reads.nextElement();
			PdfObject pValue = pAppearances.get(key);
			
			if (pValue instanceof PDFStream) {
				PDFStream pState = (PDFStream) pValue;
				if (pOptimize) {
					appearances.put(key, docContext.createAppearanceForm(pState, annContext));
				} else {
					appearances.put(key, new AppearanceForm(pState, annContext, docContext));
				}
			}
		}
		
		return !appearances.isEmpty() ? appearances : null;
	}
	
	/**
	 * Resolves the field names held by each HideShowAction in the widget's trigger actions into
	 * FormField objects from pFormFields. It does nothing when the widget has no trigger actions.
	 */
	public static void linkHideShowActions(Widget pAnnotation, Hashtable<String, FormField> pFormFields) {
		// Process Trigger Events
		TriggerActions actions = pAnnotation.getTriggerActions();
				
		if ( actions == null) return;

		for (Enumeration reads = actions.keys(); reads.hasMoreElements();) {
			// Each trigger key maps to a list of actions. Null lists are skipped, and any cast to
			// Vector<Action> is unchecked.
			Vector<Action> actionsList = (Vector<Action>) actions.get(reads.nextElement());
			if ( actionsList == null ) continue;
			
			for (int i = 0; i < actionsList.size(); i ++) {
				Action action = actionsList.get(i);
			
				if (action instanceof HideShowAction) {
					HideShowAction hideShowAction = (HideShowAction) action;
					Vector<FormField> fields = new Vector<FormField>();
				
					for (int k = 0; k < hideShowAction.getFieldNames().size(); k ++) {
						// Names with no matching field are dropped silently. The action therefore
						// ends up with only the fields that exist in this form.
						FormField field = pFormFields.get(hideShowAction.getFieldNames().get(k));
						if (field != null) {
							fields.add(field);
						}
					}
					
					// Replaces the action's field list on every call, so calling this again after
					// the field table changes relinks against the new table.
					hideShowAction.setFields(fields);
				}
			}
		}
	}

	/**
	 * Writes a color attribute in 6 digit HTML hex format: #RRGGBB
	 */
	static void writeColor(XmlElement pElement, String pAttribute, Color pColor) {
		// Don't write transparent colors.
		if (pColor == null || pColor.getAlpha() == 0) {
			return;
		}
		
		// The mask keeps the low 24 bits. For example, getRGB 0xFF0000FF becomes 0x0000FF, whose
		// hex string "ff" is padded to "0000ff" and written as "#0000ff".
		String colorString = Long.toHexString(pColor.getRGB() & 0xFFFFFFL); // only include the rgb digits, not the alpha
		while (colorString.length() < 6) {
			colorString = "0" + colorString; //$NON-NLS-1$
		}
		pElement.setAttribute(pAttribute, "#" + colorString); //$NON-NLS-1$
	}

	/**
	 * Writes the array as comma-separated decimals using DECIMAL_FORMAT. An empty array writes no
	 * attribute.
	 */
	static void writeNumberArray(XmlElement pElement, String pAttribute, PdfArray pArray) throws PDFException {
		if (pArray.size() < 1) {
			return;
		}
		
		// With the pattern "0.0###", [1 2.5 0.123456] becomes "1.0,2.5,0.1235": at least one and
		// at most four decimals, and always a dot as separator.
		String arrayString = DECIMAL_FORMAT.format(PdfUtil.toDouble(pArray.get(0)));
		for (int i = 1; i < pArray.size(); i++) {
			arrayString += ","; //$NON-NLS-1$
			arrayString += DECIMAL_FORMAT.format(PdfUtil.toDouble(pArray.get(i)));
		}
		pElement.setAttribute(pAttribute, arrayString);
	}

	/**
	 * Adds a child element named pElementName whose text is pElementValue.
	 */
	static void writeStringElement(XmlElement pCommentElement, String pElementName, String pElementValue) {
		XmlElement subjectElement = new XmlElement(pElementName);
		subjectElement.setText(pElementValue);
		pCommentElement.addChild(subjectElement);
	}
	
	/**
	 * Builds a PDF border style dictionary from exported style and width values. Returns null only
	 * when both are absent.
	 */
	static PdfDictionary buildBorderStyle(Object pStyle, Object pWidth) {
		if (pStyle == null && pWidth == null) {
			return null;
		}
		
		PdfDictionary borderStyle = new PdfDictionary();
		// Only the style name "dash" maps to /D. Any other value, or a missing style, gives solid
		// /S, which matches what borderStyleName writes back out.
		if (pStyle != null && PdfUtil.isNamed(pStyle, "dash")) { //$NON-NLS-1$
			borderStyle.put("S", new PdfName("D"));
		} else {
			borderStyle.put("S", new PdfName("S"));
		}
		if (pWidth == null) {
			// A missing width defaults to 1.0, the same default parseStroke uses.
			borderStyle.put("W", new PdfNumber(1.0));
		} else {
			borderStyle.put("W", new PdfNumber(PdfUtil.toDouble(pWidth)));
		}
		
		return borderStyle;
	}

	/**
	 * Like buildBorderStyle, but also parses a comma-separated dash pattern string into the D
	 * array.
	 */
	static PdfDictionary buildBorderStyleWithDash(Object pStyle, Object pWidth, Object pDashPattern) {
		PdfDictionary borderStyle = buildBorderStyle(pStyle, pWidth);
		if (borderStyle == null || pDashPattern == null || !(pDashPattern instanceof String)) {
			return borderStyle;
		}
		
		PdfArray patternArray = new PdfArray();
		// For example, "3,2" becomes [3 2]. An entry that fails integer parsing is skipped and
		// logged only in debug mode, so "3,x,2" also yields [3 2].
		String[] patterns = ((String) pDashPattern).split(",");
		for (int i = 0; i < patterns.length; i++) {
			try {
				patternArray.add(new PdfNumber(PdfUtil.toInt(patterns[i])));
			} catch (Exception e) {
				if (DebugLog.isDebugEnabled()) {
					e.printStackTrace();
				}
			}
		}
		// D is added whenever a string pattern is given, even if the style is solid.
		borderStyle.put("D", patternArray);
		
		return borderStyle;
	}
	
	/**
	 * Parses a "#RRGGBB" string into a three-component RGB array with values in 0..1. Null or a
	 * string without "#" gives black [0 0 0].
	 */
	static PdfArray parseColorArray(String pColor) {
		Color color = Color.black;
		if (pColor != null && pColor.startsWith("#")) { //$NON-NLS-1$
			// A string after "#" that is not valid hex throws NumberFormatException to the caller.
			color = new Color(Integer.parseInt(pColor.substring(1), 16));
		}
		
		PdfArray colorArray = new PdfArray();
		// Each 0..255 channel is divided by 255. For example, "#FF8000" gives [1.0 0.50196 0.0].
		colorArray.add(new PdfNumber(((double) color.getRed()) / 255));
		colorArray.add(new PdfNumber(((double) color.getGreen()) / 255));
		colorArray.add(new PdfNumber(((double) color.getBlue()) / 255));
		return colorArray;
	}

	/**
	 * Turns a comma list of flag names into the PDF annotation flag bits: hidden 2, print 4,
	 * nozoom 8 and norotate 16. For example, "hidden,print" gives 6.
	 */
	static PdfNumber parseFlags(String pFlags) {
		int flags = 0;
		if (pFlags != null) {
			// Matching is by substring search, so separators and order do not matter. An empty or
			// null string gives 0.
			if (pFlags.indexOf("hidden") >= 0) { //$NON-NLS-1$
				flags |= 2;
			}
			if (pFlags.indexOf("print") >= 0) { //$NON-NLS-1$
				flags |= 4;
			}
			if (pFlags.indexOf("norotate") >= 0) { //$NON-NLS-1$
				flags |= 0x10;
			}
			if (pFlags.indexOf("nozoom") >= 0) { //$NON-NLS-1$
				flags |= 8;
			}
		}
		return new PdfNumber(flags);
	}

	/**
	 * Produces the names that parseFlags reads, comma-separated in a fixed order: hidden, print,
	 * nozoom, norotate. No flags gives an empty string.
	 */
	static String flagsToString(BaseAnnotation pAnnotation) {
		String flags = ""; //$NON-NLS-1$
		if (pAnnotation.isHidden()) {
			if (PdfUtil.isEmpty(flags)) {
				flags = "hidden"; //$NON-NLS-1$
			} else {
				flags += ",hidden"; //$NON-NLS-1$
			}
		}
		if (pAnnotation.isPrintable()) {
			if (PdfUtil.isEmpty(flags)) {
				flags = "print"; //$NON-NLS-1$
			} else {
				flags += ",print"; //$NON-NLS-1$
			}
		}
		if (pAnnotation.isNoZoom()) {
			if (PdfUtil.isEmpty(flags)) {
				flags = "nozoom"; //$NON-NLS-1$
			} else {
				flags += ",nozoom"; //$NON-NLS-1$
			}
		}
		if (pAnnotation.isNoRotate()) {
			if (PdfUtil.isEmpty(flags)) {
				flags = "norotate"; //$NON-NLS-1$
			} else {
				flags += ",norotate"; //$NON-NLS-1$
			}
		}
		return flags;
	}

	/**
	 * Gives "dash" for /D and "solid" for anything else, including a missing S. An S value that is
	 * not a name causes a ClassCastException.
	 */
	static String borderStyleName(PdfDictionary pBorderStyle) throws PDFException {
		PdfName styleName = (PdfName) pBorderStyle.get("S");
		if (styleName != null && PdfUtil.isNamed(styleName, "D")) {
			return "dash"; //$NON-NLS-1$
		} else {
			return "solid"; //$NON-NLS-1$
		}
	}
	
	/**
	 * Splits on commas and semicolons, so "1;2,3" becomes [1 2 3]. StringTokenizer skips empty
	 * tokens, and a null string is not accepted.
	 */
	static PdfArray parseNumberList(String pValue) {
		StringTokenizer sToken = new StringTokenizer(pValue, ",;"); //$NON-NLS-1$
		PdfArray array = new PdfArray();
		while (sToken.hasMoreElements()) {
			array.add(new PdfNumber(PdfUtil.toDouble(sToken.nextToken())));
		}
		return array;
	}
	
	/**
	 * Splits on commas and spaces, so "1, 2 3" becomes [1 2 3]. Unlike parseNumberList, null input
	 * returns an empty array.
	 */
	static PdfArray parseSpacedNumbers(String string) {
		PdfArray array = new PdfArray();
		if (string != null) {
			StringTokenizer numberString = new StringTokenizer(string, ", ");
			if (numberString != null) {
				while (numberString.hasMoreElements()) {
					array.add(new PdfNumber(PdfUtil.toDouble(numberString.nextElement())));
				}
			}
		}
		return array;
	}

	/**
	 * Looks only at the top-level Kids array of the Pages dictionary. An index outside 0..size-1
	 * falls back to the first kid, and a missing or empty Kids array returns null.
	 */
	static  PdfObject getKidPage(PdfDictionary pCatalog, int pageIndex) throws PDFException {
		PdfDictionary pagesDic = (PdfDictionary) pCatalog.get("Pages");
		PdfArray kids = (PdfArray) pagesDic.get("Kids");
		if (kids == null || kids.size() < 1) {
			return null;
		} else if (pageIndex < 0 || pageIndex >= kids.size()) {
			return kids.get(0);
		} else {
			return kids.get(pageIndex);
		}
	}

	/**
	 * Parses "x,y" with optional spaces, so " 10 , 20" becomes (10, 20).
	 */
	static Point2D parsePoint(String point) {
		if (point != null) {
			int separatorIndex = point.indexOf(",");
			try {
				double x = PdfUtil.toDouble(point.substring(0, separatorIndex).trim());
				double y =  PdfUtil.toDouble(point.substring(separatorIndex + 1).trim());
				return new Point2D.Double(x, y);
			} catch (Exception e) {
				if (DebugLog.isDebugEnabled()) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Always adds an inklist element, even when InkList is absent. Each stroke in InkList becomes
	 * one gesture element.
	 */
	static void writeInkList(XmlElement w, PdfDictionary pAnnotation) throws PDFException {
		XmlElement gestureList = new XmlElement("inklist"); //$NON-NLS-1$
		w.addChild(gestureList);
		
		PdfArray inkList = (PdfArray) pAnnotation.get("InkList");
		if (inkList != null && inkList.size() > 0) {
			for (int i=0; i < inkList.size(); i++) {
				PdfArray gestureArray = (PdfArray) inkList.get(i);
				StringBuffer gestureString = new StringBuffer(""); //$NON-NLS-1$
				// The coordinates are read in x,y pairs. For example, [1 2 3 4] is written as
				// "1.0,2.0;3.0,4.0".
				for (int j = 0; j < gestureArray.size()-1; j+=2) {
					float x = PdfUtil.toFloat(gestureArray.get(j));
					float y = PdfUtil.toFloat(gestureArray.get(j + 1));
					gestureString.append(DECIMAL_FORMAT.format(x) + "," + DECIMAL_FORMAT.format(y)); //$NON-NLS-1$
					if (j != gestureArray.size() - 2) {
						gestureString.append(";"); //$NON-NLS-1$
					}
				}
				writeStringElement(gestureList, "gesture", gestureString.toString());
			}
		}
	}
	
	/**
	 * getComponents returns the colour's components in its own colour space plus alpha as the last
	 * entry. The loop drops alpha, so an sRGB colour gives three numbers and a gray colour gives
	 * one.
	 */
	static PdfArray colorToArray(Color pColor) {
		PdfArray colorArray = new PdfArray();
		float[] f = pColor.getComponents(null);
		for (int i = 0; i < f.length-1; i++) {
			colorArray.add(new PdfNumber(f[i]));
		}
		return colorArray;
	}
	
	static PdfDictionary strokeToBorderStyle(BasicStroke pStroke) {
		return strokeToBorderStyleOptional(pStroke, false);
	}

	/**
	 * Serializes strokes to border style dictionaries.  The underlined
	 * boolean causes the solid stroke style to be U instead of S.  Dashed
	 * strokes are always D, with a D array and no U option.
	 */
	static PdfDictionary strokeToBorderStyleOptional(BasicStroke pStroke, boolean pUnderline) {
		// Acts as the reverse of parseStroke. A stroke with any dash array becomes style /D with
		// that array; otherwise the style is /S, or /U when pUnderline is set.
		PdfDictionary bs = new PdfDictionary();
		bs.put("Subtype", new PdfName("Border"));
		bs.put("W", new PdfNumber(pStroke.getLineWidth()));
		if (pStroke.getDashArray() != null) {
			bs.put("S", new PdfName("D"));
			PdfArray a = new PdfArray();
			for (int i = 0; i < pStroke.getDashArray().length; i++) {
				a.add(new PdfNumber(pStroke.getDashArray()[i]));
			}
			bs.put("D", a);
		} else {
			bs.put("S", pUnderline ? new PdfName("U") : new PdfName("S"));
		}
		return bs;
	}

	/**
	 * Builds a dictionary with the style name under S and the size under I.
	 */
	static PdfDictionary buildTextStyle(String name, int size) {
		PdfDictionary textStyle = new PdfDictionary();
		textStyle.put("S", new PdfName(name));
		textStyle.put("I", new PdfNumber(size));
		return textStyle;
	}
	
	// Reads content stream data either as raw hex (with an optional filter list) or as filtered ASCII.
	static void readStreamData(XmlElement pStreamContentElement, PDFStream pContentStream) throws PDFException {
		// The element's mode and encoding attributes must be either raw+hex or filtered+ascii. Any
		// other combination, including missing attributes, throws PDFException.
		String encoding = pStreamContentElement.getAttribute("encoding");
		String mode = pStreamContentElement.getAttribute("mode");

		if (PdfUtil.isEqual(mode, "raw") && PdfUtil.isEqual(encoding, "hex")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Stream data
			byte[] binData;
			String hexData = pStreamContentElement.getText();
			ByteArrayOutputStream bb = new ByteArrayOutputStream(512);

			// Reads two hex digits at a time and skips CR and LF between pairs. For example,
			// "0A1B\nFF" gives the bytes 0x0A, 0x1B and 0xFF. Any other character between pairs
			// breaks parsing with an exception.
			for (int i = 0; i < hexData.length();) {
				if (hexData.charAt(i) == '\n' || hexData.charAt(i) == '\r') {
					i++;
					continue;
				}

				byte b = (byte) Integer.parseInt(hexData.substring(i, i + 2), 16);
				bb.write(b);
				i += 2;
			}
			binData = bb.toByteArray();
			pContentStream.setData(binData);
			
			// Override the pContentStream object's filter
			String filter = pStreamContentElement.getAttribute("filter");
			// The filter attribute is a comma list such as "FlateDecode". It replaces the stream's
			// Filter entry, so the raw bytes are decoded with the filters they were exported with.
			// Without the attribute, the existing Filter stays.
			if (filter != null) {
				StringTokenizer sToken = new StringTokenizer(filter, ",");
				PdfArray filterArray = new PdfArray();
				while (sToken.hasMoreTokens()) {
					String filterName = sToken.nextToken();
					PdfObject oName = new PdfName(filterName);
					filterArray.add(oName);
				}
				pContentStream.put("Filter", filterArray);
			}
		} else if (PdfUtil.isEqual(mode, "filtered") && PdfUtil.isEqual(encoding, "ascii")) { //$NON-NLS-1$ //$NON-NLS-2$
			// Filtered text is stored as already-decoded content, using the platform default
			// charset for String.getBytes.
			byte[] textData = pStreamContentElement.getText().getBytes();
			pContentStream.setData(textData);
		} else {
			throw new PDFException("Unsupported mode / encoding combination: " + mode + ", " + encoding);
		}		
	}

	/**
	 * Deal with text entries that include \r and \n.
	 */		
	public static void appendHtmlLines (StringBuffer pResultBuffer, String pSelectedText) {
		// CRLF is split first so that it counts as one break, not two. Lone LF and then lone CR
		// are split afterwards.
		Vector<String> temp = splitLines(pSelectedText, "\r\n");
		temp = splitLines(temp, "\n");
		temp = splitLines(temp, "\r");

		// Every line but the last is followed by <br>. An empty input produces no lines and
		// appends nothing.
		for (int j = 0; j < temp.size() - 1; j++) {
			pResultBuffer.append(toHtmlWrapped(temp.get(j)));
			pResultBuffer.append("<br>");
		}

		if (!temp.isEmpty()) {
			pResultBuffer.append(toHtmlWrapped(temp.get(temp.size() - 1)));
		}
	}

	/**
	 * Keeps empty pieces between adjacent delimiters but drops a trailing empty piece. For
	 * example, with "\n", "a\n\nb" gives ["a", "", "b"] and "a\n" gives ["a"].
	 */
	private static Vector<String> splitLines(String pString, String pDelim) {
		Vector<String> splitedLines = new Vector<String>();
		
		int idx = pString.indexOf(pDelim);
		int previusIdx = 0;
		while (idx != -1) {
			splitedLines.add(pString.substring(previusIdx, idx));
			previusIdx = idx + pDelim.length();
			idx = pString.indexOf(pDelim, previusIdx);
		}
		if (previusIdx<pString.length()) {
			splitedLines.add(pString.substring(previusIdx));
		}
		
		return splitedLines;
	}

	/**
	 * Applies the string split to each line in order and flattens the results into one list.
	 */
	private static Vector<String> splitLines(Vector<String> pLines, String pDelim) {
		Vector<String> splitedLines = new Vector<String>();
		
		for (int i=0; i<pLines.size(); i++) {
			splitedLines.addAll(splitLines(pLines.get(i), pDelim));
		}

		return splitedLines;
	}
	
	/**
	 * Wraps plain text into HTML lines of about 50 characters, separated by <br>.
	 * @param pText The text that needs to be wrapped
	 */
	public static StringBuffer toHtmlWrapped (String pText) {
		int lastLineCount = 0;
		// Splits on single spaces, so runs of spaces collapse to one and other whitespace stays
		// inside words.
		StringTokenizer tok = new StringTokenizer(pText, " ");
		StringBuffer textBuf = new StringBuffer ();

		while (tok.hasMoreTokens()) {
			String motif = tok.nextToken();
			// lastLineCount holds the characters already on the current HTML line. For example,
			// with 45 used, an 8-character word gives 53 > 50, so the word starts a new line and
			// the count becomes 8.
			if (lastLineCount + motif.length () > 50) {
				/*
				 * If the line would become too long, end
				 * the line of HTML and start a new one.
				 */
				if (lastLineCount == 0) {
					// A word longer than 50 on an empty line is written whole and closed with
					// <br>. The count stays 0, so the next word starts fresh.
					textBuf.append (motif);
					textBuf.append ("<br>");
				}
				else {
					textBuf.append ("<br>");
					textBuf.append (motif);
					lastLineCount = motif.length ();
				}
				continue;
			}

			// Adds a separating space only when the line already has text, and counts it against
			// the 50-character limit.
			if (lastLineCount > 0) {
				textBuf.append (' ');
				lastLineCount++;
			}

			textBuf.append (motif);
			lastLineCount += motif.length();
		}
		
		return textBuf;
	}
	
	/**
	 * Export existing comments to a text file
	 * 
	 * This export produces a simple text file that is intended to be read by humans
	 * but is not structured enough to be reimported.
	 */
	public static void exportTextComments(PDFViewerBean pViewer) {
		// Shows a warning and stops when no document is open.
		if (!checkDocumentOpen(pViewer)) {
			return;
		}
		
		// A null file means the user cancelled the dialog, so nothing is written.
		File buffFile = FileDialogs.chooseFile(pViewer, FileDialogs.getDocumentName(pViewer.getDocument()) + " Comment.txt", true, FileDialogs.FILTER_TYPE, new String[]{"txt"}, "txt");
		if (buffFile == null) {
			return;
		}

		try {
			// FileWriter uses the platform default charset. Any write failure is reported to the
			// user through the viewer instead of being thrown.
			FileWriter writer = new FileWriter(buffFile);
			writer.write(buildTextComments(pViewer));
			writer.close();
		} catch (IOException e) {
			pViewer.showError(Messages.LocalizedStrings.getString("ExportComments"), e);  //$NON-NLS-1$
		}
	}
	
	/**
	 * Walks the comment panel's tree model from the root. Each top-level child starts at indent
	 * level 0.
	 */
	public static String buildTextComments(PDFViewerBean pViewer) {
		//get the the root of the tree
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) pViewer.getCommentPanel().getCommentTree().getModel().getRoot();
		
		IndentedWriter tw = new IndentedWriter();
		//add root's children comments
		for(Enumeration child = root.children(); child.hasMoreElements(); ) {
			appendNode(tw, (DefaultMutableTreeNode) child.nextElement(), 0);
		}
		
		return tw.toString();
	}
	
	/**
	 * Writes one line for the node, then visits its children one tab deeper. Nodes whose user
	 * object is not a comment, group or page number write no line, but their children are still
	 * visited.
	 */
	private static void appendNode(IndentedWriter pWriter, DefaultMutableTreeNode pNode, int pLevel) {
		/**
		 * For each comment append a line with the following structure:
		 * <TAB> [Creator ]Modified Date - Subject
		 * <TAB><TAB> Note: Content
		 */
		if (pNode.getUserObject() instanceof BaseAnnotation) {
			BaseAnnotation a = (BaseAnnotation) pNode.getUserObject();
			
			appendComment(pWriter, a, pLevel);
		} else if (pNode.getUserObject() instanceof CommentGroup) {
			pWriter.appendLine("Group", pLevel);
		} else if (pNode.getUserObject() instanceof Integer) {
			// Page nodes carry an Integer user object, which is printed as "Page n".
			pWriter.appendLine("Page " + pNode.getUserObject(), pLevel);
		}
		
		if (pNode.getChildCount() > 0) {
			pLevel += 1;
		}
		for (Enumeration child = pNode.children(); child.hasMoreElements(); ) {
			appendNode(pWriter, (DefaultMutableTreeNode) child.nextElement(), pLevel );
		}
	}
	
	private static void appendComment(IndentedWriter pWriter, BaseAnnotation pComment, int pLevel) {
		// For example, creator "Ann", date D and subject "Note" give "Ann D - Note". A null
		// creator drops the name and its trailing space.
		pWriter.appendLine((pComment.getCreator() == null ? "" : pComment.getCreator() + " ") + pComment.getModifiedDate() + " - " + pComment.getSubject(), pLevel);
		if (!PdfUtil.isEmpty(pComment.getContents())) {
			// Contents are split on CRLF, LF or CR. The first line is prefixed with "Note: " and
			// later lines are indented at the same level.
			String[] lines = pComment.getContents().split("\\r\\n|\\n|\\r");
			pWriter.appendLine("Note: " + lines[0], pLevel + 1);
			for (int i = 1; i < lines.length; i++) {
				pWriter.appendLine(lines[i], pLevel + 1);
			}
		}
		if (pComment.isMarked()) {
			pWriter.appendLine("Marked", pLevel + 1);
		}
		Vector<String> reviewLines = getReviewLines(pComment);
		for (int i = 0; i < reviewLines.size(); i++) {
			pWriter.appendLine(reviewLines.get(i), pLevel + 1);
		}
	}
	
	/**
	 * Builds one "state - creator date" line per review reply. Reply groups keyed null or "Marked"
	 * are skipped, and order follows the map's key iteration.
	 */
	public static Vector<String> getReviewLines(BaseAnnotation comment) {
		Vector<String> reviewLines = new Vector<String>();
		Map<String, Vector<BaseAnnotation>> repliesByType = comment.getRepliesByType();
		
		if (repliesByType != null) {
		
			for (String type : repliesByType.keySet()) {
				if (type == null || type.equals("Marked")) {
					continue;
				}
				Vector<BaseAnnotation> replies = repliesByType.get(type);
				for (int i = 0; i < replies.size(); i++) {
					// Every reply in the remaining groups is cast to NoteAnnotation, so another
					// reply type here causes a ClassCastException.
					NoteAnnotation reviewComment = (NoteAnnotation) replies.get(i);
					reviewLines.add(Messages.getString(reviewComment.getState()) + " - " + reviewComment.getCreator() + " " + reviewComment.getModifiedDate());
				}
			}
		}
		return reviewLines;
	}
	
	/**
	 * Simple buffer that indents lines with tabs as required.
	 */
	private static class IndentedWriter {
		/**
		 * Accumulates all output. Each line is prefixed with one tab per level and ends with CRLF.
		 */
		private StringBuffer buffer;
		
		public IndentedWriter() {
			buffer = new StringBuffer();
		}
		
		public void appendLine(String pLine, int pLevel) {
			for (int i = 0; i < pLevel; i++) {
				buffer.append("\t");
			}
			buffer.append(pLine + "\r\n");
		}
		
		@Override
		public String toString() {
			return buffer.toString();
		}
	}
	
	public static final String FLAGS_KEY = "F";
	
	/**
	 * Exports Xml file containing the document's comments.
	 * 
	 * @param pViewer PDFViewerBean containing the document with the comments.
	 */
	public static void exportXmlComments(PDFViewerBean pViewer) {
		// Shares the open-document check and the file prompt with the text export. A cancelled
		// dialog writes nothing.
		if (!checkDocumentOpen(pViewer)) {
			return;
		}
		
		File folder = FileDialogs.chooseFile(pViewer, FileDialogs.getDocumentName(pViewer.getDocument()) + " Comments.xml", true, FileDialogs.FILTER_TYPE, new String[]{"xml"}, "xml");
		if (folder == null) return;
		
		try {
			
			XmlElement buff = new XmlElement("comments");
	
			//get the the root of the tree
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) pViewer.getCommentPanel().getCommentTree().getModel().getRoot();
			//add Root's children
			if (root != null && root.children() != null) {
				for (Enumeration child = root.children(); 
						child.hasMoreElements(); ) {
					DefaultMutableTreeNode theChild = (DefaultMutableTreeNode) child.nextElement();
					XmlElement c = new XmlElement("page");
					// Each top-level tree node becomes a page element whose pageNumber is that
					// node's user object.
					c.setAttribute("pageNumber", theChild.getUserObject());
					buff.addChild(c);
					// The group counter restarts for each page, so group numbers in the XML count
					// only the groups within that page.
					groupIndex = 0;
					writeXmlNode(theChild, c);
				}
			}
			FileOutputStream xmlOut = new FileOutputStream(folder);
				
			new XmlWriter(xmlOut).write(buff, true);
			xmlOut.close();

		} catch (Exception e) {
			e.printStackTrace();
			pViewer.showError(Messages.LocalizedStrings.getString("ExportComments"), e);  //$NON-NLS-1$
		}
	}
	
	/**
	 * Static state shared across the recursive calls of one export. It holds how many CommentGroup
	 * nodes have been passed so far on the current page.
	 */
	private static int groupIndex = 0;
	
	/**
	 * Writes a xml node containing a comment with relevant details.
	 * 
	 * @param pNode The current node containing the comment
	 * @param pXml XmlElement that will be appended to.
	 */
	private static void writeXmlNode(DefaultMutableTreeNode pNode, XmlElement pXml) {
		
		// Flattens the tree: every comment under this node, at any depth, is added directly to the
		// given page element.
		if (pNode.getUserObject() instanceof BaseAnnotation) {
			BaseAnnotation a = (BaseAnnotation) pNode.getUserObject();
		
			writeXmlComment(a, pXml);
		} else if (pNode.getUserObject() instanceof CommentGroup) {
			// Increments the count before visiting the group's children, so their threaded
			// comments carry this group's new number. For example, the second group on a page
			// gives "group 2".
			groupIndex++;
		}
		
		// write all child comments
		for (Enumeration child = pNode.children(); 
				child.hasMoreElements(); ) {
			writeXmlNode((DefaultMutableTreeNode) child.nextElement(), pXml);
		}
	}
	
	/**
	 * 
	 * Appends a comment node to the provided Xml element.
	 * 
	 * @param pAnnotation The annotation holding the comment
	 * @param pXml The XML element the comment is added to.
	 */
	private static void writeXmlComment(BaseAnnotation pAnnotation, XmlElement pXml) {
	
		XmlElement comment = new XmlElement("comment");
		
			if (pAnnotation.getCreator() != null) {
				comment.setAttribute("author", pAnnotation.getCreator());
			}
			comment.setAttribute("date", pAnnotation.getModifiedDate());
			comment.setAttribute("subject", pAnnotation.getSubject());
			comment.setAttribute("type", pAnnotation.getSubtypeName());
			comment.setAttribute("marked", Boolean.valueOf(pAnnotation.isMarked()));
			if (!PdfUtil.isEmpty(pAnnotation.getContents())) {
				// Get rid of invalid characters from the string. Otherwise
				// you get invalid xml.
				comment.setAttribute("contents", pAnnotation.getContents().replaceAll("[\\p{Cntrl}&&[^\\x09\\x0A\\x0D]]", "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Vector<XmlElement> reviews = buildReviewElements(pAnnotation);
			for (int i = 0; i < reviews.size(); i++) {
				comment.addChild(reviews.get(i));
			}
		
		// Only threaded comments get a group attribute. It uses the counter value at the moment
		// this comment is reached.
		if (pAnnotation.isThreaded()) {
			comment.setAttribute("group", "group " + groupIndex);
		}
		
		pXml.addChild(comment);

	}

	/**
	 * Produces the XML form of getReviewLines: one review element with author, date and localised
	 * state per reply. It skips the same null and "Marked" groups and casts each reply the same
	 * way.
	 */
	private static Vector<XmlElement> buildReviewElements(BaseAnnotation pAnnotation) {
		Vector<XmlElement> reviews = new Vector<XmlElement>();
		Map<String, Vector<BaseAnnotation>> repliesByType = pAnnotation.getRepliesByType();
		
		if (repliesByType != null) {
			for (String type : repliesByType.keySet()) {
				if (type == null || type.equals("Marked")) {
					continue;
				}
				Vector<BaseAnnotation> replies = repliesByType.get(type);
				for (int i = 0; i < replies.size(); i++) {
					NoteAnnotation reviewComment = (NoteAnnotation) replies.get(i);
					XmlElement review = new XmlElement("review");
					review.setAttribute("author", reviewComment.getCreator());
					review.setAttribute("date", reviewComment.getModifiedDate());
					review.setAttribute("state", Messages.getString(reviewComment.getState()));
					reviews.add(review);
				}
			}
		}
		return reviews;
	}
	
	private static boolean checkDocumentOpen(PDFViewerBean pViewer) {
		// A null document means nothing is open. The user is warned and the caller should stop.
		if (pViewer.getDocument() == null) {
			MessageDialog.showWarning(pViewer, Messages.LocalizedStrings.getString("NoDocumentOpen"));
			return false;
		}
		return true;
	}
}
