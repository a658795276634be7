/*
 * Static helpers that convert annotation data between PDF objects, AWT drawing objects and an XML
 * form. On the reading side, toColor and createStroke turn colour arrays and border-style
 * dictionaries into Color and BasicStroke, and buildAppearance turns an appearance dictionary into
 * an AnnotationRecord of built streams. On the writing side, helpers build PDF dictionaries and
 * arrays from XML strings (border styles, colours, flags, number lists, raw stream data), while
 * putHexColor, formatFlags and writeInkList produce XML attributes and children. bindFieldActions
 * only works once every form field exists, because it resolves hide/show actions by field name.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.xml.XmlElement;
import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.support.AnnotationRecord;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.dialogs.ByteArrayBuilder;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.form.acroform.FormFieldBase;
import com.solvalio.pdfViewer.actions.Action;
import com.solvalio.pdfViewer.actions.HideShowAction;
import com.solvalio.pdfViewer.color.IccColorSpace;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.resources.ResourceStream;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

public class AnnotationFormats {
	public static final String appearanceKey = "AP";//$NON-NLS-1$
	public static final String widthKey = "W"; //$NON-NLS-1$
	public static final String styleKey = "S"; //$NON-NLS-1$
	public static final String borderColorKey = "BC"; //$NON-NLS-1$
	public static final String backgroundKey = "BG"; //$NON-NLS-1$
	public static final String opacityKey = "CA"; //$NON-NLS-1$
	public static final String rolloverKey = "R"; //$NON-NLS-1$
	public static final String flagsKey = "F"; //$NON-NLS-1$
	/**
	 * Always prints at least one and at most four fraction digits, with US symbols so the
	 * separator is '.' in any default locale; 12 gives "12.0" and 3.14159 gives "3.1416".
	 */
	public static final DecimalFormat decimalFormat = new DecimalFormat("0.0###", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$

	/**
	 * The array length picks the colour model: one value is gray, three are RGB, four are clamped
	 * and converted by the shared IccColorSpace instance, and any other length or null gives null.
	 * The single gray value is not clamped, so a value outside 0..1 makes the Color constructor
	 * throw IllegalArgumentException.
	 */
	static Color toColor(PdfArray inColor) throws PDFException {
		if (inColor != null) {
			if (inColor.size() == 1) {
				float gamma = PdfUtil.toFloat(inColor.get(0));
				return new Color(gamma, gamma, gamma);
			} else if (inColor.size() == 3) {
				float red = PdfUtil.toClampedFloat(inColor.get(0), 0, 1);
				float green = PdfUtil.toClampedFloat(inColor.get(1), 0, 1);
				float blue = PdfUtil.toClampedFloat(inColor.get(2), 0, 1);
				return new Color(red, green, blue);
			} else if (inColor.size() == 4) {
				return IccColorSpace.getInstance().toColor(new float[] { PdfUtil.toClampedFloat(inColor.get(0), 0, 1),
						PdfUtil.toClampedFloat(inColor.get(1), 0, 1), PdfUtil.toClampedFloat(inColor.get(2), 0, 1),
						PdfUtil.toClampedFloat(inColor.get(3), 0, 1) });
			}
		}
		return null;
	}

	/**
	 * Create a BasicStroke using the border info from the stroke dictionary
	 */
	static BasicStroke createStroke(PdfDictionary inStroke) throws PDFException {
		// Width defaults to 1 when W is absent. A dashed stroke is made only when S is the name D
		// and a D array exists, so {W 2, S /D, D [3 2]} gives a 2-wide stroke with 3 on and 2 off.
		// An empty or all-zero D array makes BasicStroke throw IllegalArgumentException, and a
		// non-name S throws ClassCastException.
		if (inStroke != null) {
			float lineWidth = 1;
			if (inStroke.get("W") != null) { //$NON-NLS-1$
				lineWidth = PdfUtil.toFloat(inStroke.get("W")); //$NON-NLS-1$
			}
			if (inStroke.get("S") != null && ((PdfName) inStroke.get("S")).equalsName("D")) { //$NON-NLS-1$ //$NON-NLS-2$
				PdfArray darray = (PdfArray) inStroke.get("D");
				if (darray != null) {
					float phase = 0;

					float dash[] = new float[0];
					dash = new float[darray.size()];
					for (int i = 0; i < darray.size(); i++) {
						dash[i] = PdfUtil.toFloat(darray.get(i));
					}
					return new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, phase);
				}
			}
			return new BasicStroke(lineWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
		} else {
			return new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
		}

	}

	/**
	 * The type of N decides the result: a single stream gives one normal appearance with optional
	 * R and D streams, a dictionary is a set of named states, and any other value, or no N at all,
	 * gives null. Every stream goes through the form context's stream factory with the same page
	 * resources.
	 */
	static AnnotationRecord buildAppearance(PdfDictionary inAppearanceDict, FormFieldContext inFormContext,
			PageResources inResources) throws PDFException {
		PdfObject appearance = inAppearanceDict.get("N"); //$NON-NLS-1$
		if (appearance instanceof PDFStream) {
			ResourceStream normalStream = inFormContext.getStreamFactory().createStream((PDFStream) appearance, inFormContext,
					null, inResources);

			AnnotationRecord record = new AnnotationRecord(normalStream);

			// In the single-stream case R and D must be streams themselves; a state dictionary
			// here throws ClassCastException.
			PDFStream rolloverStream = (PDFStream) inAppearanceDict.get("R"); //$NON-NLS-1$
			if (rolloverStream != null) {
				record.setRolloverStream(inFormContext.getStreamFactory().createStream(rolloverStream, inFormContext, null,
						inResources));
			}

			PDFStream downStream = (PDFStream) inAppearanceDict.get("D"); //$NON-NLS-1$
			if (downStream != null) {
				record.setDownStream(inFormContext.getStreamFactory().createStream(downStream, inFormContext, null,
						inResources));
			}
			return record;
		} else if (appearance instanceof PdfDictionary) {
			// We have multiple appearances in the appearance dictionary. Each key in the dictionary represents a
			// state of the annotation.
			Hashtable normals = new Hashtable();
			Hashtable rollovers = new Hashtable();
			Hashtable downs = new Hashtable();

			PdfDictionary rols = (PdfDictionary) inAppearanceDict.get("R");
			PdfDictionary downDict = (PdfDictionary) inAppearanceDict.get("D");

			// States come only from the keys of N, so a state that appears only under R or D is
			// ignored, and non-stream values are skipped. With N {On, Off} and D {On}, normals
			// gets two entries and downs gets one.
			Enumeration<String> st = ((PdfDictionary) appearance).keys();

			while (st.hasMoreElements()) {
				String state = st.nextElement();

				PdfObject norm = ((PdfDictionary) appearance).get(state);
				if (norm instanceof PDFStream) {
					PDFStream stream = (PDFStream) norm;
					normals.put(state, inFormContext.getStreamFactory().createStream(stream, inFormContext, null, inResources));
				}

				if (rols != null) {
					norm = rols.get(state);
					if (norm instanceof PDFStream) {
						PDFStream stream = (PDFStream) norm;
						rollovers.put(state, inFormContext.getStreamFactory().createStream(stream, inFormContext, null, inResources));
					}
				}

				if (downDict != null) {
					norm = downDict.get(state);
					if (norm instanceof PDFStream) {
						PDFStream stream = (PDFStream) norm;
						downs.put(state, inFormContext.getStreamFactory().createStream(stream, inFormContext, null, inResources));
					}
				}
			}
			AnnotationRecord record = new AnnotationRecord(normals);

			// Rollover and down tables are set only when at least one state produced a stream, so
			// the record leaves them unset otherwise.
			if (!rollovers.isEmpty()) {
				record.setRolloverStreams(rollovers);
			}

			if (!downs.isEmpty()) {
				record.setDownStreams(downs);
			}

			return record;
		} else {
			// Unsupported appearance type
			return null;
		}
	}

	/**
	 * This function binds any hide/show actions to the correct form fields. Hide and show actions are bound to their
	 * form field with a string lookup. After all form fields are created, each field is looked up by name.
	 */
	public static void bindFieldActions(TriggerActionHolder inActionHolder, Hashtable inFields) {
		// Goes through every trigger's Vector of actions and gives each HideShowAction the field
		// stored under its name; other actions are left alone. A name with no matching field sets
		// null, and a null name makes Hashtable.get throw NullPointerException.
		Hashtable map = inActionHolder.getTriggerActions();
		if (map != null) {

			for (Enumeration<Object> keys = map.keys(); keys.hasMoreElements();) {
				Vector actions = (Vector) map.get(keys.nextElement());
				if (actions != null) {
					for (int i = 0; i < actions.size(); i++) {
						Action a = (Action) actions.get(i);
						if (a instanceof HideShowAction) {
							HideShowAction hsa = (HideShowAction) a;

							hsa.setField((FormFieldBase) inFields.get(hsa.getFieldName()));
						}
					}
				}
			}
		}
	}

	static void putHexColor(XmlElement inRecord, String inKey, Color inColor) {
		if (inColor != null) {
			// Masking drops the alpha byte, and the loop pads to six digits: Color(0,0,255) gives
			// "ff", which becomes "#0000ff".
			String hexData = Long.toHexString(inColor.getRGB() & 0x00ffffff);
			while (hexData.length() < 6) {
				hexData = "0" + hexData; //$NON-NLS-1$
			}
			inRecord.setAttribute(inKey, "#" + hexData); //$NON-NLS-1$
		}
	}

	static void addNamedValue(XmlElement inNode, String inName, String inValue) {
		XmlElement item = new XmlElement(inName);

		item.setText(inValue);
		inNode.addChild(item);
	}

	/**
	 * Returns null only when both arguments are null. The style "dash" becomes /D and anything
	 * else, including null, becomes solid /S; the width defaults to 1, so (null, "3") gives {S /S,
	 * W 3.0}.
	 */
	static PdfDictionary createBorderStyle(Object inStyle, Object inWidth) {

		if (inStyle == null && inWidth == null) {
			return null;
		}

		PdfDictionary ret = new PdfDictionary();

		// Write style (S)
		if (inStyle != null && PdfUtil.valueEquals(inStyle, "dash")) {
			ret.put("S", new PdfName("D"));
		} else {
			ret.put("S", new PdfName("S"));
		}

		// Write Width (W)
		if (inWidth == null) {
			ret.put("W", new PdfReal(1.));
		} else {
			double width = PdfUtil.toDouble(inWidth);

			ret.put("W", new PdfReal(width));
		}
		return ret;
	}

	static PdfDictionary createDashedBorderStyle(Object inStyle, Object inWidth, Object inDash) {
		PdfDictionary ret = createBorderStyle(inStyle, inWidth);
		if (ret != null) {
			// A D array is added only for a String dash and only when a dictionary was made.
			// Tokens that fail Integer.parseInt are dropped, so "3,x,2" gives [3 2] and " 4" with
			// a space is lost.
			if (inDash != null && inDash instanceof String) {
				PdfArray darray = new PdfArray();
				String farray[] = ((String) inDash).split(","); //$NON-NLS-1$
				for (int i = 0; i < farray.length; i++) {
					try {
						darray.add(new PdfInteger(Integer.parseInt(farray[i])));
					} catch (Exception e) {
						if (LicenseValidator.isDebugMode()) {
							e.printStackTrace();
						}
					}
				}
				ret.put("D", darray); //$NON-NLS-1$
			}
		}
		return ret;
	}

	/**
	 * Convert from a hex string (#ffffff) to a pdf color array
	 */
	static PdfArray hexToColorArray(String inColor) {
		// Null or a value without a leading '#' gives black [0 0 0]. "#ff8000" gives 255, 128, 0
		// and so [1.0 0.50196 0.0]; non-hex text after '#' throws NumberFormatException, and alpha
		// bits are ignored.
		Color c = Color.black;
		if (inColor != null && inColor.startsWith("#")) { //$NON-NLS-1$
			c = new Color(Integer.parseInt(inColor.substring(1), 16));
		}
		PdfArray r = new PdfArray();
		r.add(new PdfReal(c.getRed() / 255.));
		r.add(new PdfReal(c.getGreen() / 255.));
		r.add(new PdfReal(c.getBlue() / 255.));

		return r;
	}

	/**
	 * Matching is by substring, so any text containing a keyword sets its bit: print is 4, nozoom
	 * is 8, norotate is 16, and "print,nozoom" gives 12. Null or no match gives 0.
	 */
	static PdfInteger parseFlags(String inFlags) {
		int f = 0;
		if (inFlags != null) {
			if (inFlags.indexOf("print") >= 0) { //$NON-NLS-1$
				f |= 4;
			}
			if (inFlags.indexOf("norotate") >= 0) { //$NON-NLS-1$
				f |= 16;
			}
			if (inFlags.indexOf("nozoom") >= 0) { //$NON-NLS-1$
				f |= 8;
			}
		}
		return new PdfInteger(f);
	}

	/**
	 * The inverse of parseFlags, joining set flags with commas in the order print, nozoom,
	 * norotate; if no flag is set it returns the empty string.
	 */
	static String formatFlags(AbstractAnnotation inAnnot) {
		String ret = ""; //$NON-NLS-1$

		if (inAnnot.isPrintable()) {
			if (PdfUtil.isEmpty(ret)) {
				ret = "print"; //$NON-NLS-1$
			} else {
				ret = ret + ",print"; //$NON-NLS-1$
			}
		}
		if (inAnnot.isNoZoom()) {
			if (PdfUtil.isEmpty(ret)) {
				ret = "nozoom"; //$NON-NLS-1$
			} else {
				ret = ret + ",nozoom";//$NON-NLS-1$
			}
		}
		if (inAnnot.isNoRotate()) {
			if (PdfUtil.isEmpty(ret)) {
				ret = "norotate"; //$NON-NLS-1$
			} else {
				ret = ret + ",norotate"; //$NON-NLS-1$
			}
		}

		return ret;
	}

	/**
	 * Only the name D maps to "dash", and a missing S gives "solid", matching what
	 * createBorderStyle writes. The dictionary itself must not be null.
	 */
	static String getBorderStyleName(PdfDictionary inBorderStyle) throws PDFException {
		PdfName name = (PdfName) inBorderStyle.get("S");
		if (name != null && PdfUtil.valueEquals(name, "D")) { //$NON-NLS-1$
			return "dash"; //$NON-NLS-1$
		}
		return "solid"; //$NON-NLS-1$
	}

	static PdfArray parseNumberList(String inNumberList) {
		// Splits on commas and semicolons, and StringTokenizer skips empty tokens, so "1,,2;3"
		// gives [1.0 2.0 3.0]. Null input throws NullPointerException.
		StringTokenizer st = new StringTokenizer(inNumberList, ",;"); //$NON-NLS-1$
		PdfArray r = new PdfArray();
		while (st.hasMoreElements()) {
			String s = st.nextToken();
			r.add(new PdfReal(PdfUtil.toDouble(s)));
		}
		return r;
	}

	/**
	 * Returns a PdfArray containing a list of reals separated by a comma or space.
	 */
	static PdfArray parseSpaceSeparatedNumbers(String inNumbers) {
		PdfArray ret = new PdfArray();
		if (inNumbers != null) {
			// Splits on commas and spaces, so "0 0, 10 5" gives [0 0 10 5]; null gives an empty
			// array.
			StringTokenizer st = new StringTokenizer(inNumbers, ", ");//$NON-NLS-1$
			while (st.hasMoreElements()) {
				ret.add(new PdfReal(PdfUtil.toDouble(st.nextElement())));
			}
		} else {
			return ret;
		}

		return ret;
	}

	/**
	 * Reads only the Kids array directly under the Pages root, so the index counts direct children
	 * and not pages inside nested tree nodes. A missing or empty Kids gives null, and an
	 * out-of-range index falls back to the first kid: with 3 kids, page 5 gives kid 0.
	 */
	static PdfObject getKidPage(PdfDictionary inCatalog, int inPage) throws PDFException {
		PdfDictionary treeDict = (PdfDictionary) inCatalog.get("Pages"); //$NON-NLS-1$
		PdfArray kidArray = (PdfArray) treeDict.get("Kids"); //$NON-NLS-1$
		if (kidArray == null || kidArray.size() < 1) {
			return null;
		}

		if (inPage < 0 || inPage >= kidArray.size()) {
			return kidArray.get(0);
		} else {
			return kidArray.get(inPage);
		}

	}

	static Point2D parsePoint(String inPoint) {
		if (inPoint != null) {
			// Splits at the first comma, so "12.5, 40" gives (12.5, 40.0). With no comma the index
			// is -1, substring throws, and the catch returns null.
			int index = inPoint.indexOf(","); //$NON-NLS-1$
			try {
				double x = PdfUtil.toDouble(inPoint.substring(0, index).trim());
				double y = PdfUtil.toDouble(inPoint.substring(index + 1).trim());
				return new Point2D.Double(x, y);
			} catch (Exception e) {
				if (LicenseValidator.isDebugMode()) {
					e.printStackTrace();
				}
			}

		}
		return null;
	}

	/**
	 * Write the Ink list from the PdfDictionary to the XML node
	 */
	static void writeInkList(XmlElement inNode, PdfDictionary inDict) throws PDFException {
		// The inklist child is always added, even when the dictionary has no InkList. Each path
		// becomes one gesture child of "x,y" pairs joined by ';', so [10 20 30 40] gives
		// "10.0,20.0;30.0,40.0", and an odd trailing coordinate is ignored.
		XmlElement inklist = new XmlElement("inklist");
		inNode.addChild(inklist);

		PdfArray ilarray = (PdfArray) inDict.get("InkList");
		if (ilarray != null && ilarray.size() > 0) {
			for (int i = 0; i < ilarray.size(); i++) {
				PdfArray d = (PdfArray) ilarray.get(i);
				StringBuffer pointList = new StringBuffer(""); //$NON-NLS-1$
				for (int j = 0; j < d.size() - 1; j += 2) {
					float x = PdfUtil.toFloat(d.get(j));
					float y = PdfUtil.toFloat(d.get(j + 1));
					pointList.append(decimalFormat.format(x) + "," + decimalFormat.format(y)); //$NON-NLS-1$
					// This check matches the last pair only when the path length is even; with
					// five numbers the last pair sits at j == 2, so the text ends in ';'.
					if (j != d.size() - 2) {
						pointList.append(";"); //$NON-NLS-1$
					}
				}
				addNamedValue(inklist, "gesture", pointList.toString());//$NON-NLS-1$
			}
		}
	}

	/**
	 * Writes the first three components of the colour's own colour space, normalised to 0..1, and
	 * drops alpha; for an sRGB colour these are red, green and blue.
	 */
	static PdfArray colorToArray(Color inColor) {
		PdfArray r = new PdfArray();
		float[] components = inColor.getComponents(null);
		r.add(new PdfReal(components[0]));
		r.add(new PdfReal(components[1]));
		r.add(new PdfReal(components[2]));
		return r;
	}

	/**
	 * Writes the width and dash lengths of a stroke; caps, joins, miter limit and dash phase are
	 * not written. Having a dash array is what selects /D rather than solid /S.
	 */
	static PdfDictionary strokeToBorderStyle(BasicStroke inStroke) {
		PdfDictionary r = new PdfDictionary();
		r.put("Subtype", new PdfName("Border"));
		r.put("W", new PdfReal(inStroke.getLineWidth()));
		if (inStroke.getDashArray() != null) {
			r.put("S", new PdfName("D"));
			PdfArray darray = new PdfArray();
			for (int i = 0; i < inStroke.getDashArray().length; i++) {
				darray.add(new PdfReal(inStroke.getDashArray()[i]));
			}
			r.put("D", darray);
		} else {
			r.put("S", new PdfName("S"));
		}
		return r;
	}

	static PdfDictionary createStyleEntry(String inStyle, int inIntensity) {
		PdfDictionary r = new PdfDictionary();
		r.put("S", new PdfName(inStyle));
		// The integer intensity is written as a real, so 1 becomes 1.0.
		r.put("I", new PdfReal(inIntensity));
		return r;
	}

	/**
	 * Only two combinations are accepted, and any other mode or encoding, including a missing one,
	 * throws PDFException. Raw hex text is decoded to bytes, and the named filters are recorded so
	 * the bytes are read through them. Filtered ascii text is stored as it is.
	 */
	static void applyStreamData(XmlElement inNode, PDFStream inStream) throws PDFException {
		String encoding = inNode.getAttribute("encoding");
		String mode = inNode.getAttribute("mode");
		if (PdfUtil.stringEquals(mode, "raw") && PdfUtil.stringEquals(encoding, "hex")) {
			String data = inNode.getText();

			ByteArrayBuilder buffer = new ByteArrayBuilder(512);
			// Line breaks between pairs are skipped, so "4142\n43" gives the bytes 0x41 0x42 0x43.
			// Any other character, including a space, must belong to a hex pair. A pair split by a
			// newline or a lone final digit throws NumberFormatException or
			// StringIndexOutOfBoundsException.
			for (int i = 0; i < data.length();) {
				if (data.charAt(i) == '\n' || data.charAt(i) == '\r') {
					i++;
					continue;
				}
				byte b = (byte) Integer.parseInt(data.substring(i, i + 2), 16);
				buffer.append(b);
				i += 2;
			}

			inStream.setData(buffer.toByteArray());

			// Get the filters
			String filters = inNode.getAttribute("filter");
			if (filters != null) {
				// Filters keep their order, so "FlateDecode,ASCIIHexDecode" gives [/FlateDecode
				// /ASCIIHexDecode]. Without the attribute no Filter entry is written.
				StringTokenizer st = new StringTokenizer(filters, ",");
				PdfArray filterArray = new PdfArray();
				while (st.hasMoreTokens()) {
					String filterstring = st.nextToken();
					filterArray.add(new PdfName(filterstring));
				}
				inStream.put("Filter", filterArray);
			}
		} else if (PdfUtil.stringEquals(mode, "filtered") && PdfUtil.stringEquals(encoding, "ascii")) {
			// We have filtered data in ascii
			String data = inNode.getText();
			// getBytes() encodes with the platform default charset, so non-ASCII text gives bytes
			// that depend on that default.
			inStream.setData(data.getBytes());
		} else {
			throw new PDFException("Unsupported mode / encoding combination: " + mode + ", " + encoding);
		}
	}
}
