/*
 * Shows and edits a PDF text-field widget. For plain values it writes the normal appearance stream
 * as PDF content, wrapped in /Tx BMC ... EMC marked content, and rebuilds the matching in-memory
 * operation list between the BMC and EMC markers; it can also paint the value straight onto a
 * Graphics2D. Multi-line values go through wrapLines, which fills lines word by word and splits
 * words too wide for a line. Rich-text fields skip appearance streams and draw through RichText on
 * every paint. readFieldDictionary builds the appearance at load time; fieldValueChanged refreshes
 * the dictionary stream and then the operation list.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.WidgetText;
import com.solvalio.pdf.annotations.support.AnnotationAppearance;
import com.solvalio.pdf.annotations.support.MultiLineTextEditor;
import com.solvalio.pdf.annotations.support.SingleLineTextEditor;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.ByteBuilder;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.RotationInfo;
import com.solvalio.pdf.form.acroform.FieldErrorPainter;
import com.solvalio.pdf.form.acroform.FormFieldBase;
import com.solvalio.pdf.form.acroform.RichText;
import com.solvalio.pdf.form.acroform.TextFormField;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.font.EncodedFont;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.font.encoding.TextCodec;
import com.solvalio.pdfViewer.operations.BeginTextOp;
import com.solvalio.pdfViewer.operations.ClipPathOp;
import com.solvalio.pdfViewer.operations.EndTextOp;
import com.solvalio.pdfViewer.operations.GraphicsContext;
import com.solvalio.pdfViewer.operations.Operation;
import com.solvalio.pdfViewer.operations.RestoreStateOp;
import com.solvalio.pdfViewer.operations.SetColorOp;
import com.solvalio.pdfViewer.operations.SetFontOp;
import com.solvalio.pdfViewer.operations.ShowTextOp;
import com.solvalio.pdfViewer.resources.ContentStream;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.GraphicsState;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.resources.TextStyle;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class TextFieldWidget extends WidgetAnnotation implements WidgetText {
	/**
	 * Set from /MaxLen in readFieldDictionary; comb layout reads the field's own getMaxLength
	 * instead.
	 */
	private int maxLength = 0;
	/**
	 * Shared TextStyle for every width measurement in wrapping, stringWidth and charWidth, and for
	 * the drawText calls.
	 */
	private TextStyle textContext = new TextStyle();

	/**
	 * Painted by FieldErrorPainter in place of rich text when drawing it throws.
	 */
	private static String errorMessage = "Error drawing barcode";

	/**
	 * Added to the border width in getContentPadding and passed to the field's getBoxPadding.
	 */
	public static final double PADDING = 2;
	
	/**
	 * Cache the default stroke and identity transform for use in drawing text
	 */
	private static final BasicStroke defaultStroke = new BasicStroke(1f);
	/**
	 * Passed with defaultStroke to each font.drawText call in drawText.
	 */
	private static final AffineTransform IDENTITY_TRANSFORM = AffineTransform.getScaleInstance(1, 1);

	// =============================================================
	// Constructors
	// =============================================================

	public TextFieldWidget(double a_dPageHeight, FormFieldBase a_field) {
		super(a_dPageHeight, a_field);
	}

	// =============================================================
	// Methods
	// =============================================================

	@Override
	public double getContentPadding() {
		// Margin is border width plus PADDING, so a border of 1 gives 3 before the field adjusts
		// it.
		double margin = getBorderWidth() + PADDING;
		return ((TextFormField) field).computePadding(margin);
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}
	
	@Override
	public void fieldValueChanged() throws PDFException {
		// Rich-text fields are drawn live in drawAnnotation, so no stream or operation rebuild is
		// needed.
		if (!hasRichText()) {
			if (dictionary != null) {
				// The dictionary stream is rewritten first. Then the operation list is rebuilt
				// from the value wrapped to the width minus padding on both sides, e.g. 100 - 2 *
				// 3 = 94.
				updateAppearanceStream(dictionary, getField().getContext().getResources(), getTextField().getValue());
			}
			rebuildAppearanceContent(wrapText(getTextField().getValue(), getRectangle().getWidth() - 2 * getContentPadding()));
		}
	}
	
	private boolean hasRichText() {
		return ((TextFormField) getField()).getRichText() != null;
	}
	
	@Override
	public void drawAnnotation(Graphics a_g, boolean a_bPrint) {
		if (hasRichText()) {
			Graphics2D g2d = (Graphics2D) a_g;
			RichText richText = ((TextFormField) getField()).getRichText();
			// The rectangle size is converted from points to millimetres (144 points gives 50.8
			// mm), and the graphics are scaled by 72/25.4 so millimetre drawing lands back in
			// points.
			RotationInfo ri = PdfUtil.computeRotation(Math.toRadians(-getRotation()), getRectangle());
			
			double w = Math.abs(ri.size.getX()) / 72 * 25.4;
			double h = Math.abs(ri.size.getY()) / 72 * 25.4;
			AffineTransform preAT = g2d.getTransform();
			g2d.transform(ri.transform);
			g2d.scale(72 / 25.4, 72 / 25.4);
			try {
				richText.drawRichText(g2d, w, h, getTextField().getValue());
			} catch (Exception e) {
				if (LicenseValidator.isDebugMode()) {
					e.printStackTrace();
				}
				FieldErrorPainter.drawErrorMessage(g2d, w, h, errorMessage);
			} finally {
				// Restoring in finally keeps a failed rich-text draw from leaving the rotation and
				// scale on the caller's graphics.
				g2d.setTransform(preAT);
			}
		} else if (getAppearance() != null) {
			// A plain field without an appearance draws nothing.
			super.drawAnnotation(a_g, a_bPrint);
		}
	}

	public boolean isMultiLine() {
		return ((TextFormField) field).isMultiLine();
	}

	public boolean doNotScroll() {
		return ((TextFormField) field).doNotScroll();
	}

	/**
	 * Drops the per-line hard-break flags that wrapLines collects.
	 */
	public Vector wrapText(String text, double bounds) {
		return wrapLines(text, bounds, new Vector());
	}

	/**
	 * Single-line fields and null text give a one-entry vector holding the text unchanged, and
	 * hardBreaks is not touched on these early returns. Otherwise tokens are added greedily to the
	 * current line while its measured width stays within bounds. Example with bounds fitting "ab "
	 * but not "ab cd": text "ab cd" yields ["ab ", "cd"] with hardBreaks [0, 0].
	 */
	public Vector wrapLines(String text, double bounds, Vector hardBreaks) {
		Vector v = new Vector();
		if (text == null || !isMultiLine()) {
			v.add(text);
			return v;
		}

		// Empty text has no tokens.
		StringTokenizer st = new StringTokenizer(text, " ,\r\n", true);
		if (!st.hasMoreTokens()) {
			v.add(text);
			return v;
		}

		TextTokenizer tt = new TextTokenizer(text);
		String s = tt.nextToken();
		if (s == null) {
			v.add(text);
			return v;
		}

		StringBuffer sbLine = new StringBuffer();
		while (s != null) {
			// Measures the current line with the candidate token appended, so the test covers the
			// whole line, not the token alone.
			char[] c = new StringBuffer(sbLine.toString()).append(s).toString().toCharArray();
			if (getFont().measureText(c, textContext) <= bounds) {
				sbLine.append(s);
			} else {
				// A non-empty line is closed and the token starts the next one; a token wider than
				// bounds on an empty line is split by breakWord, whose remainder becomes the
				// current line.
				if (sbLine.length() > 0) {
					// Every line added to v gets a matching entry in hardBreaks. It is 1 when the line
					// ended at a newline and 0 when it was wrapped or is the final line, so v and
					// hardBreaks stay index-aligned.
					hardBreaks.add(new Integer(0));
					v.add(sbLine.toString());
					sbLine = new StringBuffer(s);
				} else {
					//Hard break word into different lines that fit into the boundary
					sbLine = breakWord(s, v, bounds, hardBreaks);
				}
			}

			// A newline closes the line even when it is empty, so blank lines survive as empty
			// entries flagged 1. A space is put back because the tokenizer drops it; a comma is
			// already inside the token.
			if (tt.getLastDelimiter() == '\n') {
				hardBreaks.add(new Integer(1));
				v.add(sbLine.toString());
				sbLine = new StringBuffer();
			} else if (tt.getLastDelimiter() == ' ') {
				sbLine.append(' ');
			}

			s = tt.nextToken();
		}

		// The leftover line is measured again because it may be a breakWord remainder followed by
		// more tokens; if too wide it is split, and any final piece is added with flag 0.
		if (sbLine.length() > 0) {
			char[] c = sbLine.toString().toCharArray();
			if (getFont().measureText(c, textContext) <= bounds) {
				hardBreaks.add(new Integer(0));
				v.add(sbLine.toString());
			} else {
				sbLine = breakWord(sbLine.toString(), v, bounds, hardBreaks);
				if (sbLine.length() > 0) {
					hardBreaks.add(new Integer(0));
					v.add(sbLine.toString());
				}
			}
		}

		return v;
	}

	/**
	 * Splits a word that is wider than the bounds into lines added to v and
	 * returns the remaining part.
	 */
	private StringBuffer breakWord(String s, Vector v, double bounds, Vector hardBreaks) {
		// Needs a non-empty s. The line grows one character at a time; when it exceeds bounds on a
		// non-space character, all but that character becomes a line and that character starts the
		// next one. Example with bounds fitting three characters: "abcdef" adds "abc" and returns
		// "def".
		StringBuffer sbLine = new StringBuffer();
		sbLine.append(s.charAt(0));
		getFont().measureText(sbLine.toString().toCharArray(), textContext);
		for (int n = 1; n < s.length(); n++) {
			sbLine.append(s.charAt(n));
			if (getFont().measureText(sbLine.toString().toCharArray(), textContext) > bounds && s.charAt(n) != ' ') {
				hardBreaks.add(new Integer(0));
				v.add(sbLine.substring(0, sbLine.length() - 1));
				sbLine = new StringBuffer();
				sbLine.append(s.charAt(n));
				getFont().measureText(sbLine.toString().toCharArray(), textContext);
			}
		}
		return sbLine.length() > 0 ? sbLine : new StringBuffer();
	}

	public JComponent createComponent(Point2D a_point, IPDFActionHandler handler) {
		// The editor type follows the field's multi-line flag; both get this widget, the point and
		// the action handler.
		return isMultiLine() ? new MultiLineTextEditor(this, a_point, handler) : new SingleLineTextEditor(this, a_point, handler);
	}

	@Override
	public boolean isCombFormat() {
		// Comb layout needs the comb flag, a positive maximum length and a single-line field, so
		// getCombCellWidth never divides by zero.
		return getTextField().isComb() && getTextField().getMaxLength() > 0 && !getTextField().isMultiLine();
	}

	@Override
	public boolean isPassword() {
		return getTextField().isPassword();
	}

	/**
	 * Works on the parsed ContentStream of the current appearance, not the PDF bytes, and only
	 * replaces the operations between the BMC and EMC markers found by getStateMap.
	 */
	private void rebuildAppearanceContent(Vector a_vValueLines) {
		AnnotationAppearance appearance = getAppearance();
		if (appearance == null) return;

		Vector vOperations = ((ContentStream)appearance.getStream()).getOperations();

		// Make sure we have some operations so we can at least create new ones.
		if (vOperations == null) {
			vOperations = new Vector();
		}
		
		// Remove any old operations.
		Hashtable table = getStateMap(vOperations);
		int bmcIndex = PdfUtil.toInt(table.get("bmcIndex"));
		int emcIndex = PdfUtil.toInt(table.get("emcIndex"));
		// Works on a clone of the graphics state, so the translations and rotation below act on
		// the copy.
		GraphicsState pdfState = (GraphicsState)((GraphicsState)table.get("pdfState")).clone();
		
		// Each removal at bmcIndex + 1 shifts the later operations down. With bmc 2 and emc 6,
		// three operations go and EMC ends up at index 3.
		for (int i = bmcIndex + 1; i < emcIndex; i++) {
			vOperations.remove(bmcIndex + 1);
		}

		// Add new operations.
		Vector vTxt = new Vector();

		FontBase font = getFont();
		pdfState.setFont(font);

		// New block: begin text, font resource, font colour, clip to the unrotated rectangle, the
		// text itself, end text and restore state.
		vTxt.add(new BeginTextOp());
		vTxt.add(new SetFontOp(getField().getAppearanceSettings().getFontResourceName()));
		vTxt.add(new SetColorOp(getField().getAppearanceSettings().getFontColor()));

		double contentWidth = getRectangle().getWidth();
		double contentHeight = getRectangle().getHeight();

		vTxt.add(new ClipPathOp(new GeneralPath(
				new Rectangle2D.Double(0, 0, contentWidth, contentHeight)), "W"));
		@SuppressWarnings("unused")
		AffineTransform at = null;
		// For rotations other than multiples of 360, the content size comes from the rotated box
		// and its transform is concatenated onto the state.
		if (getRotation() % 360 != 0) {
			RotationInfo rotInfo = PdfUtil.computeRotation(Math.toRadians(getRotation()), getRectangle());
			contentWidth = Math.abs(rotInfo.size.getX());
			contentHeight = Math.abs(rotInfo.size.getY());
			
			pdfState.concatMatrix(rotInfo.transform);
		}

		if (a_vValueLines != null && a_vValueLines.size() > 0) {
			if (isMultiLine()) {
				// Add dialog text operations
				vTxt.addAll(buildMultiLineOps(a_vValueLines, getFont(), getRectangle(), pdfState));
			} else {
				// A single-line field shows only the first entry.
				String strValue = (String) a_vValueLines.get(0);
				if (strValue != null) {
					double y = getBaselineOffset(font, contentHeight);

					// Each encoded byte sits in its own cell. It moves startX in, then cellWidth -
					// startX, so the net advance is one cell; for cell 10 and glyph 6, startX is 2
					// and the second move is 8.
					if (isCombFormat()) {
						pdfState.translate(0, y);
						double cellWidth = getCombCellWidth();
						byte[] cCodes = font.encode(strValue, false);
						
						for (int i = 0; i < cCodes.length; i++) {
							// Alignment 0 centers the character in its cell.
							double startX = getAlignedX(strValue.substring(i, i + 1), getFont(), cellWidth, 0);
							pdfState.translate(startX, 0);
							vTxt.add(new ShowTextOp(new char[] { (char) (cCodes[i] & 0xFF) }, pdfState));
							pdfState.translate(cellWidth - startX, 0);
						}

					} else {
						char[] str = textToChars(strValue, font);					
						// Non-comb text gets one translation to the aligned x and the baseline
						// from getBaselineOffset.
						double xOffset = getAlignedX(strValue, font, contentWidth, getHorzTextAlign());
						pdfState.translate(xOffset, y);

						if (str != null) {
							vTxt.add(new ShowTextOp(str, pdfState));
						}
					}
				}
			}
		}

		vTxt.add(new EndTextOp());
		vTxt.add(new RestoreStateOp());
		
		// The new block goes right after BMC, so the operations before BMC and from EMC onward
		// stay.
		PdfUtil.insertAll(vOperations, vTxt, bmcIndex + 1);
	}

	/**
	 * Writes the normal appearance stream of the widget for the given value.
	 * When the widget has no appearance dictionary or no normal appearance,
	 * they are created, using the given resources or, without them, a
	 * resources dictionary holding only the field's font. An existing normal
	 * appearance stream gets its /Tx marked content replaced.
	 */
	private void updateAppearanceStream(PdfDictionary a_widget, PdfDictionary a_resources, String value) throws PDFException {
		if (a_widget == null) return;

		// Check for an appearance dictionary and create one if it doesn't exist.
		PdfDictionary apDict = (PdfDictionary)a_widget.get("AP");
		if (apDict == null) {
			apDict = new PdfDictionary();
			a_widget.put("AP", apDict);
		}

		// Look up the Normal Appearance stream and create one if it isn't there.
		PdfObject normal = apDict.get("N");
		// The rotated box size sets the BBox and the stream's content size, and its transform sets
		// the Matrix.
		RotationInfo rotInfo = PdfUtil.computeRotation(Math.toRadians(getRotation()), getRectangle());
		
		
		if (normal == null) {
			PDFStream form = new PDFStream();
			
			PdfArray bBoxArray = new PdfArray();
			bBoxArray.add(new PdfReal(0));
			bBoxArray.add(new PdfReal(0));
			bBoxArray.add(new PdfReal(Math.abs(rotInfo.size.getX())));
			bBoxArray.add(new PdfReal(Math.abs(rotInfo.size.getY())));
			form.put("BBox", bBoxArray);
			
			// The Matrix entries follow PDF order a b c d e f, which maps to scaleX, shearY,
			// shearX, scaleY, translateX, translateY.
			if (getRotation() != 0) {
				PdfArray matrixArray = new PdfArray();
				matrixArray.add(new PdfReal(rotInfo.transform.getScaleX()));
				matrixArray.add(new PdfReal(rotInfo.transform.getShearY()));
				matrixArray.add(new PdfReal(rotInfo.transform.getShearX()));
				matrixArray.add(new PdfReal(rotInfo.transform.getScaleY()));
				matrixArray.add(new PdfReal(rotInfo.transform.getTranslateX()));
				matrixArray.add(new PdfReal(rotInfo.transform.getTranslateY()));
				form.put("Matrix", matrixArray);
			}

			// If we were passed in resources, use a copy of them.
			if (a_resources != null) {
				form.put("Resources", a_resources.copy());
			} else {
				// Create a simple resources with one font resource.
				PdfDictionary fontDict = new PdfDictionary();
				fontDict.put("Type", new PdfName("Font"));
				fontDict.put("Subtype", new PdfName("Type1"));
				fontDict.put("Name", new PdfName(getField().getAppearanceSettings().getFontName()));
				fontDict.put("BaseFont", new PdfName(getFont().getName()));
				fontDict.put("Encoding", new PdfName("WinAnsiEncoding"));

				PdfDictionary fonts = new PdfDictionary();
				fonts.set(getField().getAppearanceSettings().getFontName(), fontDict);
				PdfDictionary resources = new PdfDictionary();
				resources.put("Font", fonts);
				form.put("Resources", resources);
			}

			// Finally, set the stream content.
			form.setData(createAppearanceContent(value, Math.abs(rotInfo.size.getX()), Math.abs(rotInfo.size.getY())));
			apDict.set("N", form);
		} else if (normal != null && normal instanceof PDFStream) {
			PDFStream form = (PDFStream)normal;

			byte[] content = form.getData();

			mergeResources(form, a_resources);

			// Add our contents.
			String sCheck = new String(content);
			// The first "/Tx" and the last "EMC" bound the block to replace.
			int txOffset = sCheck.indexOf("/Tx");
			int emcOffset = sCheck.lastIndexOf("EMC");

			ByteBuilder bb = new ByteBuilder(512);
			
			// Without a /Tx block the new marked content is appended after a space, keeping all
			// old content.
			if (txOffset < 0) {
				bb.append(content);
				bb.append((byte) ' ');
				bb.append(createAppearanceContent(value, Math.abs(rotInfo.size.getX()), Math.abs(rotInfo.size.getY())));
			} else {
				// Keep everything before the /Tx and replace the marked content.
				bb.append(TextCodec.toBytes(sCheck.substring(0, txOffset)));
				bb.append(createAppearanceContent(value, Math.abs(rotInfo.size.getX()), Math.abs(rotInfo.size.getY())));

				// If there is an EMC in there, then everything after the 
				// EMC (3 chars wide) is kept.
				if (emcOffset != -1) {
					bb.append(TextCodec.toBytes(sCheck.substring(emcOffset + 3, sCheck.length())));
				}
			}

			form.setData(bb.toByteArray());
		}
	}

	/**
	 * Create the /Tx marked content of the appearance stream for this form field.
	 * 
	 */
	private byte[] createAppearanceContent(String value, double width, double height) {
		// Output runs from "/Tx BMC q" to "ET Q EMC". Without a value it holds only the clip, the
		// text object and the default appearance string.
		ByteBuilder bb = new ByteBuilder(256);

		// Start marked content with BMC and save state operators.
		bb.append(TextCodec.toBytes("/Tx BMC q "));
		
		// Add clip, rect operator so that further insertion of text or anything else won't be drawn outside of the clip area you specify
		StringBuffer clipBuilder = new StringBuffer().append("0 0 ").append(width).append(" ").append(height).append(" re W n");
		bb.append(TextCodec.toBytes(clipBuilder.toString()));
		
		bb.append(TextCodec.toBytes("\nBT\n"));

		// Insert the DA string from the field specific appearance settings if available
		String daString = getDefaultAppearance();
		if (daString != null) {
			bb.append(TextCodec.toBytes(daString));
		}

		// Add any content.
		if (!PdfUtil.isEmpty(value)) {
			FontBase font = getFont();

			if (!isMultiLine()) {
				double offsetX = getAlignedX(value, font, width, getHorzTextAlign());
				double y = getBaselineOffset(font, height);

				if (isCombFormat()) {
					// Td is relative to the start of the current line, so the moves add up: one
					// move to the baseline, then per cell startX in and cellWidth - startX out.
					bb.append(TextCodec.toBytes("\n" + WidgetAnnotation.DECIMAL_FORMAT.format(0) + " " + WidgetAnnotation.DECIMAL_FORMAT.format(y) + " Td"));
					
					double cellWidth = getCombCellWidth();
					byte[] cCodes = font.encode(value, false);
					
					for (int i = 0; i < cCodes.length; i++) {
						// Alignment 0 centers the character in its cell.
						double startX = getAlignedX(value.substring(i, i + 1), getFont(), cellWidth, 0);
						
						bb.append(TextCodec.toBytes("\n" + WidgetAnnotation.DECIMAL_FORMAT.format(startX) + " " + WidgetAnnotation.DECIMAL_FORMAT.format(0) + " Td"));
						bb.append(TextCodec.toBytes("\n("));
						
						// Bytes that PDFString flags as special get a backslash before them so the
						// literal string stays parseable.
						if (PDFString.isSpecialChar(cCodes[i])) {
							bb.append((byte) '\\');
						}
						
						bb.append(cCodes[i]);
						bb.append(TextCodec.toBytes(") Tj"));
						bb.append(TextCodec.toBytes("\n" + WidgetAnnotation.DECIMAL_FORMAT.format(cellWidth - startX) + " " + WidgetAnnotation.DECIMAL_FORMAT.format(0) + " Td"));
					}

				} else {				
					// Non-comb text is one Td to the aligned x and baseline, then the whole value
					// encoded as one literal string.
					bb.append(TextCodec.toBytes("\n" + WidgetAnnotation.DECIMAL_FORMAT.format(offsetX) + " " + WidgetAnnotation.DECIMAL_FORMAT.format(y) + " Td"));
					bb.append(TextCodec.toBytes("\n("));
					bb.append(PDFString.encode(font.encode(value, false), false, false));
					bb.append(TextCodec.toBytes(") Tj"));
				}
			} else {
				bb.append(buildMultiLineStream(value, font, width, height));
			}
		}

		bb.append(TextCodec.toBytes("\nET \nQ EMC\n"));

		return bb.toByteArray();
	}

	/**
	 * Build an array of ShowTextOps from the vector of strings representing
	 * multi-line text.
	 * 
	 * @param a_Text A vector of strings representing the multi-line text
	 * @param font The font used to measure and position the text
	 * @param clipArea The size of the clip area in user space
	 */
	private Vector buildMultiLineOps(Vector a_Text, FontBase font, Rectangle2D clipArea, GraphicsState pdfState) {
		// The first line sits at the top minus box padding and ascent; each later line moves down
		// by the field's line leading. leftOverXOffset holds the current x so each translation is
		// a difference: x 3, then 10, then 3 gives moves of 3, 7 and -7.
		double lineHeight = ((TextFormField) field).getLineLeading(font.getAscent());
		double boxPadding = ((TextFormField) field).getBoxPadding(PADDING);
		FontBase charFont = getFont();

		double contentWidth = clipArea.getWidth();

		Vector vOps = new Vector();

		if (a_Text != null && a_Text.size() > 0) {
			String line = (String) a_Text.get(0);
			double xOffset = getAlignedX(line, font, contentWidth, getHorzTextAlign());
			double leftOverXOffset = xOffset;

			pdfState.translate(xOffset, clipArea.getHeight() - boxPadding - font.getAscent());

			// textToChars may return null; that line then gets no ShowTextOp but the position
			// still advances.
			char[] str = textToChars(line, charFont);
			if (str != null) {
				vOps.add(new ShowTextOp(str, pdfState));
			}

			for (int i = 1; i < a_Text.size(); i++) {
				line = (String) a_Text.get(i);
				xOffset = getAlignedX(line, font, contentWidth, getHorzTextAlign()) - leftOverXOffset;
				leftOverXOffset += xOffset;

				pdfState.translate(xOffset, -lineHeight);

				str = textToChars(line, charFont);
				if (str != null) {
					vOps.add(new ShowTextOp(str, pdfState));
				}
			}

		}

		return vOps;
	}

	private char[] textToChars(String value, FontBase font) {
		// Null or empty text gives an empty array, not null.
		if (value == null || value.length() == 0) return new char[0];

		byte[] cCodes = font.encode(value, true);
		char[] str = (char[])null;
		// When encoding returns null, an EncodedFont has its encoding switched off, a change that
		// stays on the font, and the raw characters are used; any other font gets null.
		if (cCodes == null) {
			if (font instanceof EncodedFont) {
				((EncodedFont)font).setEncodingEnabled(false);
				str = value.toCharArray();
			}
		} else {
			str = PDFString.bytesToChars(cCodes);
		}
		return str;
	}

	private byte[] buildMultiLineStream(String value, FontBase font, double width, double height) {
		ByteBuilder bb = new ByteBuilder(256);

		// Wraps to the width minus padding on both sides, then uses TL plus the ' operator, which
		// moves down by TL before showing each line after the first.
		Vector v = wrapText(value, width - 2 * getContentPadding());

		double lineHeight = ((TextFormField) field).getLineLeading(font.getAscent());
		double boxPadding = ((TextFormField) field).getBoxPadding(PADDING);

		if (v != null && v.size() > 0) {
			String line = (String) v.get(0);
			double offsetX = getAlignedX(line, font, width, getHorzTextAlign());
			double leftOverXOffset = offsetX;

			// The first baseline is the height minus box padding and one line height.
			bb.append(TextCodec.toBytes("\n " + WidgetAnnotation.DECIMAL_FORMAT.format(offsetX) + " " +
					WidgetAnnotation.DECIMAL_FORMAT.format(height - boxPadding - lineHeight) + " Td"));

			// The leading is written with Java's default double formatting, not DECIMAL_FORMAT.
			bb.append(TextCodec.toBytes("\n "  + lineHeight + " TL"));

			bb.append(TextCodec.toBytes("\n("));
			bb.append(PDFString.encode(font.encode(line, false), false, false));
			bb.append(TextCodec.toBytes(") Tj"));

			for (int i = 1; i < v.size(); i++) {
				line = (String) v.get(i);
				offsetX = getAlignedX(line, font, width, getHorzTextAlign()) - leftOverXOffset;
				leftOverXOffset += offsetX;

				// Each later line moves only horizontally, by the difference from the previous x;
				// the ' that follows does the vertical move.
				bb.append(TextCodec.toBytes("\n " + WidgetAnnotation.DECIMAL_FORMAT.format(offsetX) + " " +
						"0.0" + " Td"));

				bb.append(TextCodec.toBytes("\n("));
				bb.append(PDFString.encode(font.encode(line, false), false, false));
				bb.append(TextCodec.toBytes(") '"));
			}
		}

		return bb.toByteArray();
	}

	public double getCombCellWidth() {
		if (!isCombFormat()) return 0;

		// Comb cells split the whole rectangle width evenly, e.g. 100 wide with max length 5 gives
		// 20 per cell.
		return getRectangle().getWidth() / getTextField().getMaxLength();
	}

	/**
	 * Measures the normalized text with a fresh TextStyle. Any alignment other than RIGHT or
	 * CENTER is treated as left.
	 */
	private double getAlignedX(String value, FontBase font, double width, int align) {
		// Compute the width of the normalized string with this font.
		double strWidth = font.measureText(PdfUtil.normalizeText(value).toCharArray(), new TextStyle());
		// 4: right aligned
		if (align == SwingConstants.RIGHT) {
			// Width 100, text 40 and padding 3 gives 57.
			return width - strWidth - getContentPadding();
		}

		// 0: centered
		if (align == SwingConstants.CENTER) {
			// Centering ignores padding: (100 - 40) / 2 = 30.
			return (width - strWidth) / 2.0;
		}

		// Single-line text wider than the content area starts at twice
		// the border width instead of the content padding.
		double xOffset = getContentPadding();
		if (width - 2 * xOffset < strWidth && !isMultiLine()) {
			xOffset = getBorderWidth() * 2;
		}

		// Return the correct left-flushed position.
		return xOffset;
	}

	private double getBaselineOffset(FontBase a_font, double a_height) {
		// Value 3 puts the baseline at the font leading. Any value other than 1 or 3 centres
		// vertically.
		int vAlign = ((TextFormField) field).getVertTextAlign(0);

		if (vAlign == 3) {
			return a_font.getLeading();
		}
		
		// 1: placed at the top of the box
		if (vAlign == 1) {
			return a_height - ((TextFormField) field).getBoxPadding(PADDING) - a_font.getAscent();
		}

		// Centred baseline, e.g. height 20, descent 4 and leading 2 gives (20 - 4 + 2) / 2 = 9.
		return (a_height - a_font.getDescent() + a_font.getLeading()) / 2;
	}

	public TextFormField getTextField() {
		return (TextFormField) field;
	}

	@Override
	public double stringWidth(String a_sText) {
		// Width is measured on the encoded bytes, so it matches the bytes the appearance stream
		// writes.
		byte[] pdfText = getFont().encode(a_sText, false);
		return getFont().measureText(PDFString.bytesToChars(pdfText), textContext);
	}
	
	@Override
	public double charWidth(char a_cChar) {
		byte[] pdfText = getFont().encode(Character.toString(a_cChar), false);
		return getFont().measureText(PDFString.bytesToChars(pdfText), textContext);
    }

	@Override
	public void paintContent(Graphics2D g2d) {
		// Runs only the appearance operations before the BMC marker, or all of them when no BMC is
		// found, so it paints what surrounds the text block but not the text.
		AnnotationAppearance appearance = getAppearance();

		if (appearance == null) return;

		ContentStream form = (ContentStream)appearance.getStream();
		Vector vOperations = form.getOperations();
		Hashtable table = getStateMap(vOperations);
		int bmcIndex = PdfUtil.toInt(table.get("bmcIndex"));
		if (bmcIndex == -1) {
			bmcIndex = vOperations.size();
		}

		Rectangle2D bbox = form.getBounds();
		Rectangle2D rect = getRectangle();
		// A box with near-zero width or height would make the scale below divide by zero, so
		// nothing is drawn.
		if (Math.abs(bbox.getMinX() - bbox.getMaxX()) < 0.0000000000000001 || Math.abs(bbox.getMinY() - bbox.getMaxY()) < 0.0000000000000001) return;

		AffineTransform preAT = g2d.getTransform();

		// Flips y about the rectangle height, then scales so the stream's box fills the rectangle;
		// a box 50 wide in a rectangle 100 wide scales by 2.
		g2d.transform(new AffineTransform(1, 0, 0, -1, 0, rect.getHeight()));
		g2d.scale((rect.getMinX() - rect.getMaxX()) / (bbox.getMinX() - bbox.getMaxX()),
				(rect.getMinY() - rect.getMaxY()) / (bbox.getMinY() - bbox.getMaxY()));

		g2d.translate(-bbox.getX(), -bbox.getY());

		GraphicsContext gc = new GraphicsContext(g2d);
		for (int i = 0; i < bmcIndex; i++) {
			((Operation) vOperations.elementAt(i)).execute(gc);
		}

		g2d.setTransform(preAT);
	}

	/**
	 * Paints the current value straight from the field using Java2D. Rotation uses the negated
	 * angle, as drawAnnotation does, and an empty value paints nothing.
	 */
	public void drawText(Graphics2D g2d) {
		String strValue = getTextField().getValue();
		if (strValue == null || strValue.length() == 0) return;

		double width = getRectangle().getWidth();
		double height = getRectangle().getHeight();
		
		FontBase font = getFont();
		
		AffineTransform preAT = g2d.getTransform();

		if (getRotation() % 360 != 0) {
	        RotationInfo rotInfo = PdfUtil.computeRotation(Math.toRadians(-getRotation()), getRectangle());
			width = Math.abs(rotInfo.size.getX());
			height = Math.abs(rotInfo.size.getY());
			
			g2d.transform(rotInfo.transform);
		}

		double offsetX = getAlignedX(strValue, font, width, getHorzTextAlign());
		// This Java2D baseline adds the descent and subtracts the leading, unlike
		// getBaselineOffset.
		double y = (height + font.getDescent() - font.getLeading()) / 2;

		if (isCombFormat()) {
			g2d.translate(0, y);
			g2d.scale(1, -1);
			
			double cellWidth = getCombCellWidth();
			byte[] cCodes = font.encode(strValue, false);
			
			// Loops over the string length but draws the matching encoded byte, one per cell, with
			// the same net advance as in the stream.
			for (int i = 0; i < strValue.length(); i++) {
				// Alignment 0 centers the character in its cell.
				double startX = getAlignedX(strValue.substring(i, i + 1), font, cellWidth, 0);
				
				g2d.translate(startX, 0);
				font.drawText(new char[] { (char)(cCodes[i] & 0xFF) }, new GraphicsContext(g2d),
						textContext, defaultStroke, IDENTITY_TRANSFORM);
				g2d.translate(cellWidth - startX, 0);
			}

		} else if (isMultiLine()) {
			// The first baseline is box padding plus ascent from the top. After the y flip, each
			// translate by -ascent moves one line down, so lines here are one ascent apart.
			g2d.translate(0, getTextField().getBoxPadding(PADDING) + font.getAscent());
			g2d.scale(1, -1);
			
			// Shrink the clip by the font leading at the top and the bottom.
			Rectangle clipRect = g2d.getClipBounds();
			g2d.setClip(clipRect.x, clipRect.y + (int)getFont().getLeading(), clipRect.width, clipRect.height - (int)(getFont().getLeading() * 2));
			
			// Wraps against the unrotated rectangle width, while alignment uses the possibly
			// rotated width.
			Vector v = wrapText(getTextField().getValue(), getRectangle().getWidth() - 2 * getContentPadding());
			for (int i = 0; i < v.size(); i++) {
				double xOffset = getAlignedX(PdfUtil.asString(v.get(i)), font, width, getHorzTextAlign());

				g2d.translate(xOffset, 0);
				font.drawText(PDFString.bytesToChars(font.encode((String)v.get(i), false)), new GraphicsContext(g2d), textContext, defaultStroke, IDENTITY_TRANSFORM);
				g2d.translate(-xOffset, -font.getAscent());
			}
		} else {
			g2d.translate(offsetX, y);
			g2d.scale(1, -1);

			font.drawText(PDFString.bytesToChars(font.encode(strValue, false)), new GraphicsContext(g2d), textContext, defaultStroke, IDENTITY_TRANSFORM);
		}

		g2d.setTransform(preAT);
	}

	@Override
	// Override to handle MaxLen on a field.
	protected void readFieldDictionary(PdfDictionary a_widget, FormFieldContext a_ffcontext, PageResources context, FormOptions a_options, double pageHeight) throws PDFException {
		// MaxLen is read before any appearance is built.
		maxLength = PdfUtil.toInt(a_widget.get("MaxLen"));

		PdfDictionary resources = (context == null) ? null : context.ensureResources(null, false);

		// Build the appearance when the value is empty, when there is no AP
		// dictionary or when the form needs appearances.
		PdfDictionary APDict = (PdfDictionary) a_widget.get("AP");
		
		// An empty value always gets a fresh empty appearance. A non-empty one is rebuilt only
		// without an AP dictionary or when the form needs appearances, so existing appearances are
		// kept otherwise.
		if (PdfUtil.isEmpty(((TextFormField)getField()).getValue())) {
			updateAppearanceStream(a_widget, resources, "");
		} else if (APDict == null || getField().getContext().isNeedAppearances()) {
			updateAppearanceStream(a_widget, resources, ((TextFormField) getField()).getValue());
		}
	}

	// =============================================================
	// Helper Classes
	// =============================================================

	private static class TextTokenizer {
		/**
		 * Index of the next unread character; never reset, so each tokenizer reads its text once.
		 */
		private int position;
		private String text;
		/**
		 * Keeps its value when a token ends at the end of text. For "ab\ncd" the last token "cd"
		 * still reports '\n', so wrapLines adds it as a hard-break line.
		 */
		private char lastDelimiter;

		public TextTokenizer(String a_text) {
			text = a_text;
		}

		public String nextToken() {
			// Returns null only when all text is used. Consecutive delimiters give empty tokens,
			// so "a  b" gives "a", "" and "b", and wrapLines keeps both spaces.
			if (position >= text.length()) return null;

			// Tokens end at ' ', ',', '\r' or '\n'; a comma stays in its token
			// and the delimiter is kept for getLastDelimiter().
			StringBuffer sb = new StringBuffer();
			char c;
			while (position < text.length()) {
				c = text.charAt(position++);
				if (c == '\n') {
					lastDelimiter = c;
					return sb.toString();
				} else if (c == '\r') {
					// CRLF counts as one newline, and a lone CR also reports '\n'.
					if (position < text.length() && text.charAt(position) == '\n') {
						position++;
					}
					lastDelimiter = '\n';
					return sb.toString();
				} else if (c == ' ') {
					lastDelimiter = c;
					return sb.toString();
				} else if (c == ',') {
					sb.append(c);
					lastDelimiter = c;
					return sb.toString();
				} else {
					sb.append(c);
				}
			}

			return sb.toString();
		}

		public char getLastDelimiter() {
			return lastDelimiter;
		}
	}

	/**
	 * Return the height of the line used by this widget
	 */
	@Override
	public double getLineHeight() {
		// The line height is the font ascent, the same pitch drawText uses between lines.
		return getFont().getAscent();
	}

	@Override
	public boolean isAppearanceDirty() {
		// Rich-text fields always report a dirty appearance; others defer to the parent class.
		return hasRichText() ? true : super.isAppearanceDirty();
	}
	
}
