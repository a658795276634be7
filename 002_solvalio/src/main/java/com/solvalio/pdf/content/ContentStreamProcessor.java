package com.solvalio.pdf.content;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dialogs.ByteArrayBuilder;
import com.solvalio.pdf.dialogs.CountingPushbackInputStream;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.font.FontFactory;
import com.solvalio.pdf.filter.RunLengthInputStream;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfEof;
import com.solvalio.pdf.objects.PdfKeyword;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdfViewer.color.CmykColorSpace;
import com.solvalio.pdfViewer.color.PdfColorSpace;
import com.solvalio.pdfViewer.color.GrayColorSpace;
import com.solvalio.pdfViewer.color.RgbColorSpace;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.layers.VisibilityGroup;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.shading.PatternPaint;
import com.solvalio.pdfViewer.shading.Shading;
import com.solvalio.pdfViewer.shading.ShadingFactory;
import com.solvalio.pdf.jpeg.JpegReader;
import com.solvalio.util.DebugLog;

import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.IllegalPathStateException;
import java.awt.geom.Rectangle2D;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public abstract class ContentStreamProcessor {
	/**
	 * Pages resource state
	 */
	protected PageResources resources;

	protected DocumentContext resourceManager;

	/**
	 * Operation codes that signal text state codes
	 */
	private static final Set<String> textOperators;

	/**
	 * Optional content layer states of the open marked content sections
	 */
	protected Stack<VisibilityGroup> optionalContentStack = new Stack<VisibilityGroup>();

	/**
	 * XObject operation codes
	 */
	private static final Set<String> xObjectOperators;

	/**
	 * Graphics state operation codes
	 */
	private static final Set<String> graphicsStateOperators;

	/**
	 * Saved transforms, pushed by q and popped by Q
	 */
	private Stack<AffineTransform> transformStack = new Stack<AffineTransform>();

	/**
	 * Path for clip or paint operation
	 */
	private GeneralPath currentPath;

	/**
	 * Current transformation matrix
	 */
	protected AffineTransform ctm = new AffineTransform();

	/**
	 * Open marked content sections
	 */
	private Stack<MarkedContentEntry> markedContentStack = new Stack<MarkedContentEntry>();

	/**
	 * Type 3 font operators instruction codes
	 */
	private static final Set<String> type3Operators;
	
	/**
	 * Color operation codes
	 */
	public static final Set<String> colorOperators = new HashSet<String>();
	
	/**
	 * Object path painting codes
	 */
	private static final Set<String> pathPaintOperators;

	/**
	 * Object path construction codes
	 */
	private static final Set<String> pathConstructionOperators;

	/**
	 * Marked content operation codes
	 */
	private static final Set<String> markedContentOperators;

	protected abstract void beginMarkedContent(String tag);

	protected abstract void beginMarkedContent(String tag, PdfObject properties);

	protected abstract void beginText();

	protected abstract void endText();

	protected abstract void clip(GeneralPath dPath);

	protected abstract void concatMatrix(AffineTransform transform);

	protected abstract void endMarkedContent();

	protected abstract void showTextWithSpacing(double charSpace, double wordSpace, char[] chars);

	protected abstract void moveToNextLineAndShow(char[] chars);

	protected abstract void moveText(double tx, double ty);

	protected abstract void moveTextAndSetLeading(double tx, double ty);

	protected abstract void nextLine();

	protected abstract void drawForm(AppearanceForm appearanceForm, String resourceName);

	protected abstract void drawImage(PDFStream image, String resourceName, String imageOperator);

	protected abstract void drawPath(GeneralPath dPath, String pathOperator) throws PDFException;

	protected abstract void drawShading(Shading shading, String resourceName);

	protected abstract void drawPostScript(PDFStream postScriptStream, String resourceName);

	protected abstract void saveGraphicsState();

	protected abstract void restoreGraphicsState();
	
	protected abstract void setColor(float[] color, boolean isStrk, boolean isScn, String pathOperator);

	protected abstract void setColorSpace(PdfColorSpace colorSpace, PdfObject colorSpaceObj, boolean isStroke);

	protected abstract void setColor(float[] color, PdfColorSpace colorSpace, boolean isStroke, String pathOperator);

	protected abstract void setLineDash(float phase, PdfArray dashes, boolean adjustPhase) throws PDFException;

	protected abstract void setFlatness(double flatness);

	protected abstract void setFont(FontBase font, String fName);

	protected abstract void setType3Glyph(double hDisplacement, Rectangle2D bounds);

	protected abstract void setGlyphWidth(double w);

	protected abstract void setCharSpacing(double charSpacing);

	protected abstract void setHorizontalScaling(double scaling);

	protected abstract void setLeading(double leading);

	protected abstract void setTextMatrix(AffineTransform textMatrix);

	protected abstract void setRise(double rise);

	protected abstract void setWordSpacing(double wordSpace);

	protected abstract void showText(char[] chars);

	protected abstract void showTextArray(PdfArray textArray);

	protected abstract void applyExtGState(Stack<PdfObject> operands) throws PDFException;

	protected abstract void setRenderingIntent(PdfName renderIntent);

	protected abstract void setLineCap(int lineCap);

	protected abstract void setLineJoin(int lineJoin);

	protected abstract void setTextRenderingMode(int rm);

	protected abstract void setLineWidth(float lineWidth);

	protected abstract void setMiterLimit(float miterLimit);

	protected abstract void setPaint(Paint paintSrc, boolean isStrk, String pathOperator,
			String patternResource);

	protected abstract void setPatternColor(PatternPaint patternPaint, float[] colorVector, boolean isStrk,
			String pathOperator);

	public ContentStreamProcessor(PageResources resources, DocumentContext resourceManager) {
		this.resources = resources;
		this.resourceManager = resourceManager;
	}

	private void buildPath(PdfKeyword cmd, Stack<PdfObject> operands) throws PDFException {
		if (currentPath == null) {
			if (cmd.isKeyword("h"))
				return; // do not create a path if we just want to close it
			currentPath = new GeneralPath();
		}

		try {
			if (cmd.isKeyword("m")) {
				float y = PdfUtil.toFloat(operands.pop());
				float x = PdfUtil.toFloat(operands.pop());
				currentPath.moveTo(x, y);
			} else if (cmd.isKeyword("l")) {
				float y = PdfUtil.toFloat(operands.pop());
				float x = PdfUtil.toFloat(operands.pop());
				currentPath.lineTo(x, y);
			} else if (cmd.isKeyword("c")) {
				float y3 = PdfUtil.toFloat(operands.pop());
				float x3 = PdfUtil.toFloat(operands.pop());
				float y2 = PdfUtil.toFloat(operands.pop());
				float x2 = PdfUtil.toFloat(operands.pop());
				float y1 = PdfUtil.toFloat(operands.pop());
				float x1 = PdfUtil.toFloat(operands.pop());
				currentPath.curveTo(x1, y1, x2, y2, x3, y3);
			} else if (cmd.isKeyword("v")) {
				float y3 = PdfUtil.toFloat(operands.pop());
				float x3 = PdfUtil.toFloat(operands.pop());
				float y2 = PdfUtil.toFloat(operands.pop());
				float x2 = PdfUtil.toFloat(operands.pop());
				float x1 = (float) currentPath.getCurrentPoint().getX();
				float y1 = (float) currentPath.getCurrentPoint().getY();
				currentPath.curveTo(x1, y1, x2, y2, x3, y3);
			} else if (cmd.isKeyword("y")) {
				float y3 = PdfUtil.toFloat(operands.pop());
				float x3 = PdfUtil.toFloat(operands.pop());
				float y1 = PdfUtil.toFloat(operands.pop());
				float x1 = PdfUtil.toFloat(operands.pop());
				currentPath.curveTo(x1, y1, x3, y3, x3, y3);
			} else if (cmd.isKeyword("h")) {
				currentPath.closePath();
			} else if (cmd.isKeyword("re")) {
				float h = PdfUtil.toFloat(operands.pop());
				float w = PdfUtil.toFloat(operands.pop());
				float y = PdfUtil.toFloat(operands.pop());
				float x = PdfUtil.toFloat(operands.pop());

				currentPath.moveTo(x, y);
				currentPath.lineTo(x + w, y);
				currentPath.lineTo(x + w, y + h);
				currentPath.lineTo(x, y + h);
				currentPath.closePath();
			} else {
				throw new PDFException("Unrecognized path command: " + cmd.getValue());
			}
		} catch (IllegalPathStateException e) { // occurs when lineTO or other is called without moveTo
			// Ignore this, record a warning, and move on.
			DebugLog.warn(e.getMessage());
		}
	}

	// collects an array
	private PdfArray collectArray(Stack<PdfObject> operands) {
		PdfArray array = new PdfArray();
		while (operands.size() > 0) {
			PdfObject obj = operands.pop();
			if (obj.isKeyword("["))
				break;
			array.add(0, obj);
		}

		return array;
	}

	/**
	 * Processes a single PDF content operator
	 */
	protected void processOperator(PdfKeyword operator, Stack<PdfObject> operands) throws PDFException {

		String tokenTxt = operator.getValue();

		if (graphicsStateOperators.contains(tokenTxt)) {
			applyGraphicsStateOperator(operator, operands);
		} else if (pathConstructionOperators.contains(tokenTxt)) {
			buildPath(operator, operands);
		} else if (pathPaintOperators.contains(tokenTxt)) {
			paintPath(operator, operands);
		} else if (colorOperators.contains(tokenTxt)) {
			applyColorOperator(operator, operands);
		} else if (textOperators.contains(tokenTxt)) {
			applyTextOperator(operator, operands);
		} else if (xObjectOperators.contains(tokenTxt)) {
			drawXObject(operator, operands);
		} else if (type3Operators.contains(tokenTxt)) {
			applyType3Operator(operator, operands);
		} else if (markedContentOperators.contains(tokenTxt)) {
			applyMarkedContentOperator(operator, operands);
		} else if (operator.isKeyword("%%EOF")) {
			// this is a valid instruction to signify end of content, but
			// we do nothing with it
		} else if (operator.getValue().contains("q")) {
			// this might be a valid q, but was run together with the prev token
			String token = operator.getValue();
			int splitter = token.indexOf("q"); // index of the q in the token

			if (splitter == 0) // handle a leading q
				splitter = 1;

			PdfKeyword qkey = new PdfKeyword(token.substring(0, splitter));
			processOperator(qkey, operands);

			// carry on, and handle that token ...
			PdfKeyword nextKey = new PdfKeyword(token.substring(splitter, token.length()));
			processOperator(nextKey, operands);
		} else {
			throw new InvalidOperatorException("Unrecognized command: " + operator.getValue()); //$NON-NLS-1$ 
		}
	}

	// collects a dictionary
	private PdfDictionary collectDictionary(Stack<PdfObject> operands) throws PDFException {
		PdfDictionary dict = new PdfDictionary();

		while (operands.size() > 0) {
			PdfObject value = operands.pop();
			if (value.isKeyword("<<")) //$NON-NLS-1$
				break;

			PdfObject key = operands.pop();
			if (key instanceof PdfName) {
				if (dict.getEntry(((PdfName) key).getValue()) == null) {
					dict.put(((PdfName) key).getValue(), value);
				}
			} else if (key.isKeyword("<<")) { //$NON-NLS-1$
				break;
			} else {
				throw new PDFException("Invalid dictionary entry."); //$NON-NLS-1$
			}
		}

		return dict;
	}

	private ByteArrayBuilder readDataUntil(CountingPushbackInputStream stream, String endMarker1,
			String endMarker2, boolean isAscii, boolean hasStart) throws IOException {
		// Scans byte by byte, appending each byte it keeps, until the end marker is found. When
		// endMarker2 is given it must be matched first, and only then is endMarker1 searched for.
		// The returned data therefore still ends with the matched endMarker1 bytes, and callers
		// strip them.
		boolean isSecondaryMatch = false;

		// match the optional data terminator first, then the end marker
		String marker = endMarker2;
		// With no data terminator (endMarker2 null), the search starts directly on the end marker,
		// so the first full match of endMarker1 can end the scan.
		if (marker == null) {
			marker = endMarker1;
			isSecondaryMatch = true;
		}

		int markerIndex = 0;
		ByteArrayBuilder baos = new ByteArrayBuilder(512);

		int c = stream.read();
		while (c != -1) {
			// skip over empty chars
			if (isAscii && PdfLexer.isWhitespace((char) c)) {
				c = stream.read();
				continue;
			}

			baos.append((byte) c);
			if (c == marker.charAt(markerIndex)) {
				markerIndex++;
				if (markerIndex == marker.length()) {
					// add the >
					if (hasStart) {
						// the terminator may already be followed by its >
						if (stream.peek() == '>')
							stream.read();

						baos.append((byte) '>');
						// only want to do this once for A85
						hasStart = false;
					}

					// The end marker only counts when followed by white space other than NUL, or
					// by end of input. "EI" inside image bytes such as "EIx" therefore does not
					// end the data.
					if (isSecondaryMatch) { // only return once we're on the end marker
						int next = stream.peek();

						if (next == -1 || (PdfLexer.isWhitespace((char) next) && next != 0))
							return baos;

						// The next character might still be a match for the marker, so track it.
						if (c == marker.charAt(0)) {
							markerIndex = 1;
						} else {
							markerIndex = 0;
						}
					} else {
						// switch to the end marker once the data terminator is found
						isSecondaryMatch = true;
						marker = endMarker1;
						markerIndex = 0;
					}
				}
			} else if (c == marker.charAt(0)) { // make sure we check for proper match at beginning of string
				markerIndex = 1;
			} else
				markerIndex = 0;

			c = stream.read();
		}

		// End of input without a confirmed end marker returns everything read. The caller still
		// trims endMarker1.length() bytes from the end.
		return baos;
	}

	/**
	 * Reads the data of a filtered inline image whose length is found by searching for its end marker.
	 * 
	 * @param stream
	 * @param endMarker1
	 *            end marker to look for in the byte stream
	 * @param endMarker2
	 *            optional data terminator to look for before the end marker
	 * @param isAscii
	 *            whether to skip one white space after the ID operator
	 * @param ignoreBlanks
	 *            Whether to ignore blank spaces in the data
	 * @param hasStart
	 *            whether to append a closing '>' after the data terminator
	 * @return a byte array of data
	 * @throws PDFException
	 */
	private byte[] readFilteredInlineImage(CountingPushbackInputStream stream, String endMarker1,
			String endMarker2, boolean isAscii, boolean ignoreBlanks, boolean hasStart) throws PDFException {
		// The isAscii flag here only controls skipping one white space byte after ID. The
		// ignoreBlanks flag is what readDataUntil uses to drop white space inside the data.
		try {
			// First skip optional EOL marker
			boolean skippedLine = skipLineBreak(stream);

			// Ignore a space after the ID operator, but only if we did not skip a line.
			int next = stream.peek();
			// A single space after ID is skipped only when no line break was skipped, so the first
			// data byte is never swallowed after a proper EOL.
			if (isAscii && PdfLexer.isWhitespace((char) next) && !skippedLine) {
				stream.read();
			}

			ByteArrayBuilder baos = readDataUntil(stream, endMarker1, endMarker2, ignoreBlanks, hasStart);

			// don't include the endmarker bytes
			int len = baos.size() - endMarker1.length();
			// Data no longer than the marker yields an empty image rather than a negative-length
			// copy.
			if (len <= 0)
				return new byte[0];

			// A line break just before the end marker is not part of the image.
			byte lastData = baos.byteAt(len - 1);
			// Continuing the example, "AB\r\n" ends in CR LF, so len - 2 leaves "AB". A lone LF or
			// a lone CR removes one byte.
			if (lastData == '\n') {
				if (len > 1 && baos.byteAt(len - 2) == '\r') {
					return baos.copyPrefix(len - 2);
				} else {
					return baos.copyPrefix(len - 1);
				}
			} else if (lastData == '\r') {
				return baos.copyPrefix(len - 1);
			} else
				return baos.copyPrefix(len);

		} catch (IOException e) {
			throw new PDFException("Error reading file.");
		}
	}

	// Attempt to read a flate encoded stream. We don't know where the stream ends,
	// so at each EI followed by white space we test whether the data read so far inflates.
	private byte[] readFlateInlineImage(CountingPushbackInputStream stream) throws PDFException {
		// Flate data has no declared length and may itself contain "EI". Each "EI" followed by
		// white space is treated as a possible end, and the bytes since the last candidate are fed
		// to one shared Inflater until it reports a finished stream.
		try {
			// First skip optional EOL marker
			boolean skippedEOL = skipLineBreak(stream);

			// Ignore a space after the ID operator, but only if we did not skip a line.
			int next = stream.peek();
			if (PdfLexer.isWhitespace((char) next) && !skippedEOL) {
				stream.read();
			}

			ByteArrayBuilder baos = new ByteArrayBuilder(512);
			// One Inflater is reused across candidates, so each test only supplies the bytes added
			// since the previous candidate (startAt onward). Its decompression state carries over
			// between tests.
			Inflater inflater = new Inflater();
			int markerIndex = 0;
			int startAt = 0;
			int c = stream.read();
			while (c != -1) {

				baos.append((byte) c);
				if (c == "EI".charAt(markerIndex)) {
					markerIndex++;
					if (markerIndex == "EI".length()) {
						next = stream.peek();
						if (PdfLexer.isWhitespace((char) next) && next != 0) {
							// we now have a EI followed by white space, so test
							// whether the data read so far inflates

							byte[] ret = baos.copyRange(startAt, baos.size() - "EI".length());

							// A finished (or dictionary-needing) inflater means the compressed
							// stream ended exactly here. The loop stops with baos ending in this
							// "EI".
							if (testInflate(ret, inflater)) // ret data looks good
								break;

							// Advances past the bytes already given to the inflater, plus the
							// rejected "EI", so the next test feeds only new data.
							startAt += ret.length; // no luck, try again with more data
							markerIndex = 0;

						} else {
							// After a confirmed EI that did not inflate or was not followed by
							// white space, the match restarts. It restarts at 1 only if the
							// current byte can begin a new "EI".
							if (c == "EI".charAt(0)) {
								markerIndex = 1;
							} else {
								markerIndex = 0;
							}
						}
					}
				} else if (c == "EI".charAt(0)) { // make sure we check for proper match at beginning of string
					markerIndex = 1;
				} else
					markerIndex = 0;

				c = stream.read();
			}

			// Grab the whole baos and wrap it in a byte array
			int len = baos.size() - "EI".length();
			if (len <= 0)
				return new byte[0];

			return baos.copyPrefix(len);

		} catch (IOException e) {
			throw new PDFException("Error reading file.");
		}
	}

	/**
	 * DCT filters are the easiest to read since we can rely on using an
	 * image reader to determine the number of bytes.
	 */
	private byte[] readDctInlineImage(CountingPushbackInputStream stream) throws PDFException {
		try {
			// skip any optional EOL marker
			skipLineBreak(stream);
			// Unlike the other readers, one white space byte is skipped here even after a line
			// break was consumed.
			int next = stream.peek();

			// ignore a space
			if (PdfLexer.isWhitespace((char) next))
				stream.read();

			// The JPEG reader finds the end of the data from the JPEG markers, so no search for EI
			// is done here. The trailing EI is read later as a token and dropped.
			return JpegReader.readAll(stream);
		} catch (IOException e) {
			throw new PDFException("Error reading inline DCT image", e);
		}
	}

	/**
	 * Run-Length filtered inline images
	 */
	private byte[] readRunLengthInlineImage(CountingPushbackInputStream stream) throws PDFException {
		try {
			// Skip the optional EOL marker
			boolean skippedLine = skipLineBreak(stream);

			int next = stream.peek();

			if (!skippedLine && PdfLexer.isWhitespace((char) next)) {
				// ignore the whitespace specified in the spec
				stream.read();
			}

			// Reading the run-length stream until -1 consumes exactly the encoded bytes up to its
			// end-of-data code. The stream is left positioned just after it.
			RunLengthInputStream rli = new RunLengthInputStream(stream, true);

			//read the stream fully
			while (rli.read() != -1) {
				// keep reading until done
			}
			// A '>' directly after the run-length data is consumed so that it is not parsed as a
			// content token.
			if (stream.peek() == '>')
				stream.read();

			byte[] ret = rli.toByteArray();
			rli.close();

			return ret;
		} catch (IOException e) {
			throw new PDFException("Error reading inline RL image", e);
		}
	}

	/**
	 * Unfiltered images are the easiest to read, by their nature.
	 */
	private byte[] readUnfilteredInlineImage(PdfDictionary dict_p, CountingPushbackInputStream stream)
			throws PDFException {

		// Width and height decide the exact byte count to read, because raw image data may contain
		// any byte including "EI".
		int width = PdfUtil.toInt(dict_p.get("Width"));
		int height = PdfUtil.toInt(dict_p.get("Height"));

		// With both dimensions zero the size cannot be computed, so the data is scanned up to a
		// white space delimited "EI" instead.
		if (width == 0 && height == 0)
			return readFilteredInlineImage(stream, "EI", null, true, false, false);

		int bpc = PdfUtil.toIntOrDefault(dict_p.get("BitsPerComponent"), 8);
		PdfColorSpace cs = RgbColorSpace.getInstance(); //default to RGB, just in case

		PdfObject objCs = dict_p.get("ColorSpace");
		if (objCs != null) {
			// An explicit ColorSpace takes precedence. The image mask defaults below only apply
			// when it is absent.
			cs = resourceManager.getColorSpaceFactory().createColorSpace(objCs, resources, resourceManager);
		} else if (PdfUtil.toBooleanOrDefault(dict_p.get(IMAGE_MASK_KEY), false)) {
			// if this is an image mask, set the color space
			// to the standard Device Gray
			// BPC is always 1 for an Image Mask
			cs = GrayColorSpace.getInstance();
			bpc = 1;
		}

		// Negative sizes would make the byte count below negative or wrap, so they are rejected
		// before any arithmetic.
		if (width < 0 || height < 0 || bpc < 0)
			throw new PDFException("Invalid inline image dimensions.");

		// Row size in bits is width x components x bpc, computed in long and checked at each step
		// so no intermediate product can overflow. For example, width 10 in RGB at 8 bpc gives 240
		// bits, which rounds up to 30 bytes per row. With height 5 that is 150 bytes.
		long rowBits = (long) width * cs.getNumComponents();
		if (rowBits > Integer.MAX_VALUE)
			throw new PDFException("Invalid inline image dimensions.");
		rowBits *= bpc;
		// Each row is padded to a whole byte. For example, width 3, gray, 1 bpc gives 3 bits and
		// therefore 1 byte per row.
		long rowBytes = (rowBits + 7) / 8;
		if (rowBytes > Integer.MAX_VALUE)
			throw new PDFException("Invalid inline image dimensions.");
		long totalSize = rowBytes * height;
		if (totalSize > Integer.MAX_VALUE)
			throw new PDFException("Invalid inline image dimensions.");
		int size = (int) totalSize;

		try {
			// Read the initial EOL if needed
			boolean skippedLine = skipLineBreak(stream);

			// Read next character to see if there is a space.
			// Must check that we did not skip a line or other
			// whitespace.
			int next = stream.peek();
			if (!skippedLine && PdfLexer.isWhitespace((char) next)) {
				stream.read();
			}

			// can't use readDataUntil, since we have 8-bit
			// raw data to read
			ByteArrayBuilder dataBuilder = new ByteArrayBuilder(Math.max(1, Math.min(size, 8192)));
			for (int i = 0; i < size; i++) {
				int b = stream.read();
				// A stream shorter than the declared size fails with an error instead of returning
				// a short image.
				if (b == -1)
					throw new EOFException();
				dataBuilder.append((byte) b);
			}
			byte[] steamData = dataBuilder.copyPrefix(size);

			// still perform extra read to eat the end marker
			skipToEI(stream);

			return steamData;

		} catch (IOException e) {
			throw new PDFException("Error reading inline image", e);
		}
	}

	/**
	 * We now expect the next bytes to be EI so we read until
	 * we reach EI.  EOL marker and any whitespace must already be read
	 * before calling this method.
	 */
	private void skipToEI(CountingPushbackInputStream stream) throws IOException {
		// Stops right after the first "EI" regardless of what follows it. It returns silently at
		// end of input.
		int c = stream.read();
		int markerIndex = 0;
		while (c != -1) {

			if (c == "EI".charAt(markerIndex)) {
				markerIndex++;
				if (markerIndex == "EI".length()) {
					return;
				}
			} else if (c == "EI".charAt(0)) {
				markerIndex = 1;
			} else
				markerIndex = 0;

			c = stream.read();
		}
	}

	/**
	 * Inline images use abbreviated keys. Each abbreviated key present is copied under its full
	 * name, and an existing full-name entry is overwritten.
	 */
	private void copyDictionaryEntry(PdfDictionary dict_p, String source, String dest) throws PDFException {
		if (dict_p.get(source) != null)
			dict_p.put(dest, dict_p.get(source));
	}

	/**
	 * According to the specification, inline image data should be started on a new line after the ID operator.
	 * However some documents incorrectly omit the new line. To hand this situation we check if there is a
	 * carriage return or a line feed. If there is then we consume it to make it doesn't have any effects
	 * on the parsing of the inline image data.
	 * 
	 * @return whether a line break was skipped
	 */
	private boolean skipLineBreak(CountingPushbackInputStream stream) throws IOException {
		// Consumes CR, LF or CR LF, but only one of them. LF followed by CR consumes just the LF.
		boolean skippedEOL = false;
		int next = stream.peek();
		
		if (next == 0x0D) {
			skippedEOL = true;
			stream.read();
			next = stream.peek();
		}
		
		if (next == 0x0A) {
			skippedEOL = true;
			stream.read();
		}
		
		return skippedEOL;
	}

	/**
	 * Try to inflate so we can verify it is valid.  We try this as we
	 * are parsing data when reading this inline image as there is no 
	 * length declared upfront
	 * 
	 * @throws PDFException if the data is not in the deflate format
	 */
	private boolean testInflate(byte[] bytes, Inflater inflater) throws PDFException {

		// The inflater keeps its state from earlier calls, so these bytes continue the same
		// compressed stream.
		inflater.setInput(bytes);
		byte[] inflatedData = new byte[4096];

		int resultLength;
		try {
			resultLength = inflater.inflate(inflatedData, 0, inflatedData.length);

			// Inflating stops when no more output is produced, which happens when input is
			// exhausted, the stream is finished, or a dictionary is needed.
			while (resultLength != 0) {

				if (resultLength < 0)
					return false;

				resultLength = inflater.inflate(inflatedData, 0, inflatedData.length);
			}

		} catch (DataFormatException e) {
			// Corrupt deflate data aborts the whole inline image read instead of moving on to the
			// next EI candidate.
			throw new PDFException("Data format exception during test inflate", e);
		}

		if (inflater.finished() || inflater.needsDictionary())
			return true;
		else
			return false;
	}

	private PDFStream readInlineImage(Stack<PdfObject> operands, CountingPushbackInputStream stream)
			throws PDFException {
		// The "<<" pushed for BI delimits the key/value pairs collected up to ID.
		PdfDictionary dict_p = collectDictionary(operands);

		copyDictionaryEntry(dict_p, CS_KEY, "ColorSpace");
		copyDictionaryEntry(dict_p, BPC_KEY, "BitsPerComponent");
		copyDictionaryEntry(dict_p, D_KEY, DECODE_KEY);
		copyDictionaryEntry(dict_p, F_KEY, "Filter");
		copyDictionaryEntry(dict_p, H_KEY, "Height");
		copyDictionaryEntry(dict_p, IM_KEY, IMAGE_MASK_KEY);
		copyDictionaryEntry(dict_p, W_KEY, "Width");
		copyDictionaryEntry(dict_p, DP_KEY, DECODE_PARMS_KEY);

		// add a dummy Subtype key so the rest of the code treats this properly
		dict_p.put("Subtype", new PdfName("Image"));

		byte[] data = null;
		PdfObject filterObj = dict_p.getEntry("Filter");
		if (filterObj != null) {
			// the filter will either be a name or an array if there is more than one
			if (filterObj instanceof PdfArray && ((PdfArray) filterObj).size() > 0)
				filterObj = ((PdfArray) filterObj).get(0);

			if (filterObj.isName("FlateDecode") || filterObj.isName("Fl")) {

				data = readFlateInlineImage(stream);

			} else if (filterObj.isName("RunLengthDecode") || filterObj.isName("RL")) {

				data = readRunLengthInlineImage(stream);

			} else if (filterObj.isName("DCTDecode") || filterObj.isName("DCT")) {

				data = readDctInlineImage(stream);

			} else {
				boolean hasEI = true;
				String primMarker = "EI";
				String secondaryMarker = null;
				boolean ignoreBlanks = false;
				boolean hasStart = false;

				if (filterObj.isName("ASCII85Decode") || filterObj.isName("A85")) {
					// ASCII85 data ends with "~>". The "~" is matched first and ">" is supplied by
					// readDataUntil, so an "EI" inside the encoded text cannot end the data early.
					secondaryMarker = "~"; // ascii filters need to wait for the end of data marker
					ignoreBlanks = true;
					hasStart = true;
				} else if (filterObj.isName("ASCIIHexDecode") || filterObj.isName("AHx")) {
					// ASCIIHex data ends with ">". The scan waits for it before looking for "EI".
					secondaryMarker = ">"; // ascii filters need to wait for the end of data marker
					ignoreBlanks = true;
				}

				// Other filters have no end-of-data terminator, so the data ends at the first "EI"
				// followed by white space.
				data = readFilteredInlineImage(stream, primMarker, secondaryMarker, hasEI, ignoreBlanks, hasStart);
			}
		} else { // unfiltered
			data = readUnfilteredInlineImage(dict_p, stream);
		}

		PDFStream pdf_stream = new PDFStream(dict_p);
		pdf_stream.setData(data);

		return pdf_stream;
	}

	/**
	 * Reads the font parameters from the processing instruction stream
	 * and loads the font pointed to
	 */
	private void applyFontOperator(Stack<PdfObject> operands) throws PDFException {
		// Tf operands are name then size, so the size is on top of the stack.
		float size = PdfUtil.toFloat(operands.pop());
		PdfName fontRef = (PdfName) operands.pop();
		PdfDictionary fontDict = resources.findFont(fontRef.getValue());
		// A missing font resource, or one without a Subtype, falls back to a standard font by that
		// name. If there is none, a substitute font is used, so text still renders.
		if (fontDict == null || fontDict.get("Subtype") == null) {
			FontBase fs = FontFactory.createPlaceholderFont(size, fontRef.getValue());
			setFont(fs, fontRef.getValue());
		} else {
			FontBase fs = resourceManager.getFontFactory().createFont(fontDict, size, resourceManager, resources);
			setFont(fs, fontRef.getValue());
		}
	}

	private void applyGraphicsStateOperator(PdfKeyword operator, Stack<PdfObject> operands) throws PDFException {
		if (operator.isKeyword("q")) {
			saveGraphicsState();
			// A copy is pushed because ctm is changed in place by cm, and pushing the same object
			// would let later cm calls alter the saved state.
			transformStack.push(new AffineTransform(ctm));
		} else if (operator.isKeyword("Q")) {
			restoreGraphicsState();

			// An unbalanced Q resets the transform to identity instead of failing.
			if (transformStack.size() > 0) {
				ctm = transformStack.pop();
			} else
				ctm = new AffineTransform();

		} else if (operator.isKeyword("cm")) {
			// Operands come off the stack in reverse order, so f is popped first and a last.
			double f = PdfUtil.toDouble(operands.pop());
			double e = PdfUtil.toDouble(operands.pop());
			double d = PdfUtil.toDouble(operands.pop());
			double c = PdfUtil.toDouble(operands.pop());
			double b = PdfUtil.toDouble(operands.pop());
			double a = PdfUtil.toDouble(operands.pop());

			AffineTransform t = new AffineTransform(a, b, c, d, e, f);
			concatMatrix(t);

			// The local ctm is kept in step with what concatMatrix receives, so q/Q can save and
			// restore it.
			ctm.concatenate(t);
		} else if (operator.isKeyword("w")) {
			// set line width
			setLineWidth(PdfUtil.toFloat(operands.pop()));
		} else if (operator.isKeyword("J")) {
			// set line cap style

			setLineCap(PdfUtil.toInt(operands.pop()));
		} else if (operator.isKeyword("j")) {
			// set line join style
			setLineJoin(PdfUtil.toInt(operands.pop()));
		} else if (operator.isKeyword("M")) {
			// set miter limit
			setMiterLimit(PdfUtil.toFloat(operands.pop()));
		} else if (operator.isKeyword("d")) {
			// set line dash for stroking
			float phase = PdfUtil.toFloat(operands.pop());
			// d operands are the dash array then the phase, so the phase is on top.
			PdfArray dashes = (PdfArray) operands.pop();
			setLineDash(phase, dashes, false);
		} else if (operator.isKeyword("gs")) {
			// set parameters using gs dict
			applyExtGState(operands);
		} else if (operator.isKeyword("ri")) {
			// set color rendering intents
			setRenderingIntent((PdfName) operands.pop());
		} else if (operator.isKeyword("i")) {
			// set flatness tolerance
			PdfObject flatObj = operands.pop();
			// A non-numeric flatness operand falls back to 1.
			double f = 1f;
			if (flatObj instanceof PdfNumber || flatObj instanceof PdfNumber) {
				f = flatObj.doubleValue();
			}
			setFlatness(f);
		} else {
			throw new PDFException("Unrecognized command: " + operator.getValue()); //$NON-NLS-1$
		}
	}

	/**
	 * Marked Content instructions allows for grouping objects in a page
	 * which are then used to associate them with Optional content groups.
	 */
	private void applyMarkedContentOperator(PdfKeyword operator, Stack<PdfObject> operands) throws PDFException {
		if (operator.isKeyword("BMC")) {
			// marked content
			PdfObject tag = operands.pop();

			// An empty BMC pushes an entry without properties, and that entry is never treated as
			// optional content when EMC pops it.
			beginMarkedContent(tag.getStringValue());

			markedContentStack.push(new MarkedContentEntry(tag, null));
		} else if (operator.isKeyword("BDC")) {
			// marked content with dictionary

			// the second operand can be:
			// 1. a dictionary
			// 2. name
			PdfObject props = operands.pop();

			// the first operand will be a name
			PdfObject tag = operands.pop();

			// A layer state is pushed only for OC tags whose properties resolve to a dictionary.
			// Every BDC still pushes a marked content entry so that EMC pairs with the right
			// section.
			if ("OC".equals(tag.getStringValue())) {
				PdfDictionary ocProps = null;
				if (props instanceof PdfDictionary) {
					ocProps = (PdfDictionary) props;
				} else if (props instanceof PdfName) {
					ocProps = resources.findProperties(((PdfName) props).getValue());
				}

				if (ocProps != null) {
					VisibilityGroup ls = new VisibilityGroup(ocProps, resourceManager.getOptionalContentConfig());
					optionalContentStack.push(ls);
				}
			}
			
			// Update the stack.
			markedContentStack.push(new MarkedContentEntry(tag, props));
			
			beginMarkedContent(tag.getStringValue(), props);
			
		} else if (operator.isKeyword("EMC")) {
			// End marked content

			// First check that the stack is not empty, then pop and check if it is optional content;
			// if so, pop the state stack as well and continue.
			if (!markedContentStack.isEmpty() && markedContentStack.pop().isVisible()) {
				if (!optionalContentStack.isEmpty()) {
					optionalContentStack.pop();
				}
			}
			
			endMarkedContent();
		} else if (operator.isKeyword("DP")) {
			// define marked content point
			operands.pop();
			operands.pop();
		} else if (operator.isKeyword("MP")) {
			// define marked content point
			operands.pop();
		} else {
			throw new PDFException("Unrecognized marked content command: " + operator.getValue()); //$NON-NLS-1$
		}
	}

	/**
	 * Handles the Type 3 glyph metrics commands, compatibility sections and shading
	 */
	private void applyType3Operator(PdfKeyword cmd, Stack<PdfObject> operands) throws PDFException {
		if (cmd.isKeyword("d0")) {
			// d0 operands are wx then wy, so the top of the stack (wy) is discarded and wx is used
			// as the width.
			operands.pop();
			setGlyphWidth(PdfUtil.toDouble(operands.pop()));
		} else if (cmd.isKeyword("d1")) {
			// set glyph width and bounding box
			// glyph metrics for a 3-type font
			double ury = PdfUtil.toDouble(operands.pop());
			double urx = PdfUtil.toDouble(operands.pop());
			double lly = PdfUtil.toDouble(operands.pop());
			double llx = PdfUtil.toDouble(operands.pop());

			// discard the vertical displacement
			operands.pop();

			double hDisplacement = PdfUtil.toDouble(operands.pop());

			// The box is built from corner coordinates. For example, llx 0, lly -10, urx 50, ury
			// 40 gives width 50 and height 50.
			setType3Glyph(hDisplacement, new Rectangle2D.Double(llx, lly, (urx - llx), (ury - lly)));
		} else if (cmd.isKeyword("BX") || cmd.isKeyword("EX")) {
			// begin/end compatibility section
		} else if (cmd.isKeyword("sh")) {
			// fill the current clip with a shading pattern.
			PdfName shadingResource = (PdfName) operands.pop();
			PdfDictionary dict = resources.findShading(shadingResource.getValue());
			if (dict == null)
				throw new PDFException("Missing Shading dictionary."); //$NON-NLS-1$

			Shading shading = ShadingFactory.createShading(dict, resourceManager, null);
			drawShading(shading, shadingResource.getName());
		} else {
			throw new PDFException("Unrecognized type 3 command: " + cmd.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Applies the following path painting operations
	 * 
	 * s - close & stroke
	 * S - stroke current path
	 * f - fill current path
	 * F - fill current path (including open)
	 * f* - fill path using an even/odd rule
	 * b - fill & stroke path
	 * B - fill & stroke path
	 * b* - path even odd version
	 * B* - path even odd version
	 * n - end path (without painting)
	 */
	private void paintPath(PdfKeyword pathOp, Stack<PdfObject> operands) throws PDFException {

		// Painting with no path built is a no-op. This also leaves currentPath null.
		if (currentPath == null)
			return;

		// Clip operators do not clear the path. The painting operator that follows (often n) still
		// uses it and then clears it.
		if (pathOp.isKeyword("W")) { //$NON-NLS-1$
			// set path clipping winding rule
			currentPath.setWindingRule(GeneralPath.WIND_NON_ZERO);
			clip(currentPath);
		} else if (pathOp.isKeyword("W*")) { //$NON-NLS-1$
			// set path clipping winding rule to even/odd
			currentPath.setWindingRule(GeneralPath.WIND_EVEN_ODD);
			clip(currentPath);
		} else {
			// n only resets the path
			if (!pathOp.isKeyword("n")) { //$NON-NLS-1$
				// close/stroke
				try {
					GeneralPath p = applyFillRule(currentPath, pathOp);
					drawPath(p, pathOp.getValue());
				} catch (IllegalPathStateException e) { // occurs when lineTo or other is called without moveTo
					// Ignore this, record a warning, and move on.
					DebugLog.warn(e.getMessage());
				}
			}
			// Every painting operator, including n, ends the current path, so the next
			// construction operator starts a new one.
			currentPath = null;
		}
	}

	/**
	 * Implements the text commands
	 * 
	 * BT - begin text object
	 * ET - end text object
	 * 
	 * Tc - set character spacing
	 * Tw - set word spacing
	 * Tz - set horizontal scaling
	 * TL - set text leading
	 * Tf - set text font
	 * Tr - set text rendering
	 * Ts - set text rise
	 * Tj - show text
	 * TJ - show text and spacing
	 * Td - move text position
	 * T* - next line start
	 * Tm - set text matrix
	 * ' - move to the next line and show text
	 * " - show text after setting wordSpace and charSpace
	 */
	private void applyTextOperator(PdfKeyword cmd, Stack<PdfObject> operands) throws PDFException {

		// Text commands
		if (cmd.isKeyword("BT")) { //$NON-NLS-1$
			// begin text object
			beginText();
		} else if (cmd.isKeyword("ET")) { //$NON-NLS-1$
			// end text object
			endText();
		} else if (cmd.isKeyword("Td")) { //$NON-NLS-1$
			// move text position
			double ty = PdfUtil.toDouble(operands.pop());
			double tx = PdfUtil.toDouble(operands.pop());

			moveText(tx, ty);
		} else if (cmd.isKeyword("TD")) { //$NON-NLS-1$
			// move text and set leading
			double ty = PdfUtil.toDouble(operands.pop());
			double tx = PdfUtil.toDouble(operands.pop());
			moveTextAndSetLeading(tx, ty);
		} else if (cmd.isKeyword("Tc")) { //$NON-NLS-1$
			// set character spacing
			double charSpace = PdfUtil.toDouble(operands.pop());
			setCharSpacing(charSpace);
		} else if (cmd.isKeyword("Tw")) { //$NON-NLS-1$
			// set word spacing
			double wordSpace = PdfUtil.toDouble(operands.pop());
			setWordSpacing(wordSpace);
		} else if (cmd.isKeyword("Tz")) { //$NON-NLS-1$
			// set horizontal; scaling
			double scaling = PdfUtil.toDouble(operands.pop());
			// Tz is given as a percentage. For example, 50 becomes 0.5.
			scaling /= 100;
			setHorizontalScaling(scaling);
		} else if (cmd.isKeyword("TL")) { //$NON-NLS-1$
			// set leading
			double lead = PdfUtil.toDouble(operands.pop());

			setLeading(lead);
		} else if (cmd.isKeyword("Tf")) { //$NON-NLS-1$
			// set font
			applyFontOperator(operands);
		} else if (cmd.isKeyword("Tr")) { //$NON-NLS-1$
			// set text rendering mode
			int rm = PdfUtil.toInt(operands.pop());
			setTextRenderingMode(rm);
		} else if (cmd.isKeyword("Ts")) { //$NON-NLS-1$
			// set text rise
			double rise = PdfUtil.toDouble(operands.pop());

			setRise(rise);
		} else if (cmd.isKeyword("Tj")) { //$NON-NLS-1$
			// show text
			if (!operands.isEmpty()) {
				PDFString str = (PDFString) operands.pop();

				showText(str.getChars());
			}
		} else if (cmd.isKeyword("'")) {
			// move to next line and show
			PDFString str = (PDFString) operands.pop();
			moveToNextLineAndShow(str.getChars());
		} else if (cmd.isKeyword("\"")) {
			// move to next line and show after adjusting word and char space
			PDFString str = (PDFString) operands.pop();
			double charSpace = PdfUtil.toDouble(operands.pop());
			double wordSpace = PdfUtil.toDouble(operands.pop());

			showTextWithSpacing(charSpace, wordSpace, str.getChars());
		} else if (cmd.isKeyword("TJ")) { //$NON-NLS-1$
			// show text with kerning
			PdfArray stringArray = (PdfArray) operands.pop();

			showTextArray(stringArray);
		} else if (cmd.isKeyword("Tm")) { //$NON-NLS-1$
			double f = PdfUtil.toDouble(operands.pop());
			double e = PdfUtil.toDouble(operands.pop());
			double d = PdfUtil.toDouble(operands.pop());
			double c = PdfUtil.toDouble(operands.pop());
			double b = PdfUtil.toDouble(operands.pop());
			double a = PdfUtil.toDouble(operands.pop());

			AffineTransform textMatrix = new AffineTransform(a, b, c, d, e, f);
			setTextMatrix(textMatrix);
		} else if (cmd.isKeyword("T*")) { //$NON-NLS-1$
			// next line start
			nextLine();
		} else {
			throw new PDFException("Unrecognized text command: " + cmd); //$NON-NLS-1$
		}
	}

	/**
	 * Applies fill/stroke colors
	 * 
	 * CS - color space - stroke
	 * cs - color space - fill
	 * sc - set color for the fill space
	 * scn - set color for the fill space
	 * SC - set color for the stroke space
	 * SCN - set color for the stroke space
	 * 
	 * Set the color base operations
	 * 
	 * Grayscale color operations. Values range from 0.0 (black) - 1.0
	 * 
	 * G - set stroke gray
	 * g - set fill gray
	 * 
	 * RGB color space.  Range is 0.0 - 1.0 for each value.
	 * 
	 * RG - set stroke RGB
	 * rg - set fill RGB
	 * 
	 * CMYK color space.  Range is 0.0 - 1.0 for each value.
	 * k - set fill CMYK
	 * K - set stroke CMYK
	 */
	private void applyColorOperator(PdfKeyword cmd, Stack<PdfObject> operands) throws PDFException {
		// set the RGB fill/stroke color
		if (cmd.isKeyword("rg") || cmd.isKeyword("RG")) { //$NON-NLS-1$
			float color[] = new float[3];
			// RGB and gray components are clamped to 0..1, while the CMYK values below are passed
			// on unclamped.
			color[2] = Math.max(0f, Math.min(1f, PdfUtil.toFloat(operands.pop())));
			color[1] = Math.max(0f, Math.min(1f, PdfUtil.toFloat(operands.pop())));
			color[0] = Math.max(0f, Math.min(1f, PdfUtil.toFloat(operands.pop())));

			if (cmd.isKeyword("rg")) //$NON-NLS-1$
				setColor(color, null, false, cmd.getValue());
			else
				setColor(color, null, true, cmd.getValue());

		} else if (cmd.isKeyword("k") || cmd.isKeyword("K")) { //$NON-NLS-1$ //$NON-NLS-2$
			// set CMYK for fill/stroke
			float[] color = new float[4];
			color[3] = PdfUtil.toFloat(operands.pop());
			color[2] = PdfUtil.toFloat(operands.pop());
			color[1] = PdfUtil.toFloat(operands.pop());
			color[0] = PdfUtil.toFloat(operands.pop());

			boolean doStroke = cmd.isKeyword("K");

			setColor(color, CmykColorSpace.getInstance(), doStroke, cmd.getValue());

		} else if (cmd.isKeyword("g") || cmd.isKeyword("G")) { //$NON-NLS-1$ //$NON-NLS-2$
			// set grey values for fill/stroke
			float[] color = new float[1];
			color[0] = Math.max(0f, Math.min(1f, PdfUtil.toFloat(operands.pop())));

			setColor(color, null, cmd.isKeyword("G"), cmd.getValue());

		} else if (cmd.isKeyword("sc") || cmd.isKeyword("SC") || cmd.isKeyword("scn") || cmd.isKeyword("SCN")) { //$NON-NLS-1$ //$NON-NLS-2$ 

			// check if we have a pattern name to apply
			PdfName patternResource = null;
			// For scn/SCN a trailing name selects a pattern. Any numbers before it are the color
			// components for an uncolored pattern.
			if ((cmd.isKeyword("scn") || cmd.isKeyword("SCN")) && operands.peek() instanceof PdfName) {
				// remove the pattern name from the top of the stack
				patternResource = (PdfName) operands.pop();
			}

			// All remaining operands are taken as color components, and the stack is then cleared.
			// Stray operands left by earlier operators therefore become extra components.
			float[] colorVector = new float[operands.size()];
			for (int i = 0; i < operands.size(); i++) {
				colorVector[i] = PdfUtil.toFloat(operands.elementAt(i));
			}
			operands.clear();

			Paint paintSrc = null;
			if (patternResource != null) {
				// attempt to load the pattern
				PdfDictionary patternDict = resources.findPattern(patternResource.getValue());
				if (patternDict != null) {
					paintSrc = resourceManager.getPatternFactory().createPaint(patternDict, resourceManager);
					// Components are only passed on for a pattern paint that received some, which
					// applies to uncolored tiling patterns.
					if (colorVector.length > 0 && paintSrc instanceof PatternPaint) {
						PatternPaint patternPaint = (PatternPaint) paintSrc;
						if (cmd.isKeyword("sc") || cmd.isKeyword("scn")) {
							setPatternColor(patternPaint, colorVector, false, cmd.getValue());
						} else {
							setPatternColor(patternPaint, colorVector, true, cmd.getValue());
						}
					}
				}
			}

			boolean isScn = cmd.isKeyword("SCN") || cmd.isKeyword("scn");
			boolean isStrk = cmd.isKeyword("SC") || cmd.isKeyword("SCN");
			// patternResource is non-null whenever paintSrc is set, because a paint is only loaded
			// from a named pattern.
			if (paintSrc != null) {
				setPaint(paintSrc, isStrk, cmd.getValue(), patternResource.getValue());
			} else {
				setColor(colorVector, isStrk, isScn, cmd.getValue());
			}

		} else if (cmd.isKeyword("cs") || cmd.isKeyword("CS")) { //$NON-NLS-1$ //$NON-NLS-2$
			// set color space for fill/stroke to cs
			PdfObject colorSpaceObj = operands.pop();
			PdfColorSpace cs = resourceManager.getColorSpaceFactory().createColorSpace(colorSpaceObj, resources, resourceManager);

			setColorSpace(cs, colorSpaceObj, cmd.isKeyword("CS"));
		} else {
			throw new PDFException("Unsupported color operation: " + cmd); //$NON-NLS-1$
		}
	}

	/**
	 * Draw an external object
	 * 
	 * Do - invoke named object
	 */
	private void drawXObject(PdfKeyword cmd, Stack<PdfObject> operands) throws PDFException {
		// draw associated external object
		PdfName objectResource = (PdfName) operands.pop();
		PdfDictionary dict = resources.findXObject(objectResource.getValue());
		if (dict == null) {
			DebugLog.warn("Missing Resource: " + objectResource.getValue()); //$NON-NLS-1$
			return;
		}

		// Assumes every XObject has a Subtype, and that image, form and PS subtypes are streams.
		if (dict.get("Subtype").isName("Image")) {
			PDFStream stream = (PDFStream) dict;
			drawImage(stream, objectResource.getValue(), cmd.getValue());
		} else if (dict.get("Subtype").isName("Form")) {
			AppearanceForm appearanceForm = resourceManager.createAppearanceForm((PDFStream) dict, resources);
			drawForm(appearanceForm, objectResource.getValue());
		} else if (dict.get("Subtype").isName("PS")) {
			PDFStream ps = (PDFStream) dict;
			drawPostScript(ps, objectResource.getValue());
		} else {
			// An unknown XObject subtype is skipped silently unless debug logging is enabled, in
			// which case it fails the content.
			if (DebugLog.isEnabled()) {
				throw new PDFException("Unsupported XObject type: " + dict.get("Subtype")); //$NON-NLS-1$
			}
		}
	}

	private GeneralPath applyFillRule(GeneralPath p, PdfKeyword pathOp) throws PDFException {

		// close path if needed
		if (pathOp.isKeyword("s") ||
				pathOp.isKeyword("F") || pathOp.isKeyword("f") || pathOp.isKeyword("f*") || pathOp.isKeyword("b*")
				|| //$NON-NLS-1$
				pathOp.isKeyword("b")) //$NON-NLS-1$
			p.closePath();

		// set winding rule for odd even filling
		if (pathOp.isKeyword("f*") || pathOp.isKeyword("B*") || pathOp.isKeyword("b*")) { //$NON-NLS-1$
			p.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		} else if (pathOp.isKeyword("F") || pathOp.isKeyword("f") || pathOp.isKeyword("b") || pathOp.isKeyword("B")) { //$NON-NLS-1$
			p.setWindingRule(GeneralPath.WIND_NON_ZERO);
		}
		return p;
	}

	/**
	 * A postfix parser that pushes operands until an operator arrives. The operator then pops
	 * exactly what it needs from the stack.
	 */
	public void processContent(CountingPushbackInputStream cis) throws PDFException {
		if (cis == null)
			return;

		// Keep command operands on a stack until their operator is read.
		Stack<PdfObject> operands = new Stack<PdfObject>();

		PdfObject obj = PdfObjectParser.readToken(cis, null);

		while (!(obj instanceof PdfEof)) {
			if (obj instanceof PdfKeyword) {
				// "[" and "<<" are pushed as markers that collectArray and collectDictionary later
				// pop back to.
				if (obj.isKeyword("[") || obj.isKeyword("<<")) { //$NON-NLS-1$ //$NON-NLS-2$
					// place delimiters on the stack
					operands.push(obj);
				} else if (obj.isKeyword("]")) {
					// build array and place on the stack
					operands.push(collectArray(operands));
				} else if (obj.isKeyword(">>")) {
					// build a dictionary and place on the stack
					operands.push(collectDictionary(operands));
				} else if (obj.isKeyword("BI")) { //$NON-NLS-1$
					// inline image - start collecting its dictionary
					operands.push(new PdfKeyword("<<")); //$NON-NLS-1$
				} else if (obj.isKeyword("ID")) { //$NON-NLS-1$
					// The inline image data is read straight from the raw stream here, bypassing
					// the tokenizer, because the data bytes are not PDF tokens.
					PDFStream iImage = readInlineImage(operands, cis);

					// process the operator
					drawImage(iImage, null, "ID"); //$NON-NLS-1$
				} else if (obj.isKeyword("EI")) { //$NON-NLS-1$
					// drop this token since we would have
					// read it as part of the inline ID otherwise we
					// process it as a normal operator
				} else if (obj.isKeyword("endstream")) {
					// end while we have reached the end of the stream
					break;
				} else {
					// Only unknown operators are skipped, and their operands are cleared so they
					// do not reach the next operator. Other PDFExceptions end processing.
					try {
						processOperator((PdfKeyword) obj, operands);
					} catch (InvalidOperatorException e1) {
						//log failure and continue
						DebugLog.warn("Invalid content token: " + obj.toString() + ".  Attempting to continue."); //$NON-NLS-1$ //$NON-NLS-2$
						operands.clear();
					}
				}
			} else {
				// operand - place on the stack
				operands.push(obj);
			}

			// keep reading operands and commands; the end of the content gives PdfEof
			obj = PdfObjectParser.readToken(cis, null);
		}
	}

	/**
	 * Records one open BMC/BDC section so that its matching EMC can tell whether it had pushed a
	 * layer state.
	 */
	private class MarkedContentEntry {
		private PdfObject tag;
		private PdfObject properties;

		private MarkedContentEntry(PdfObject tag, PdfObject properties) {
			this.tag = tag;
			this.properties = properties;
		}

		/**
		 * True only for an OC tag whose properties resolve to a dictionary typed OCG or OCMD. This
		 * gates the layer stack pop in EMC.
		 */
		private boolean isVisible() throws PDFException {
			if (!(tag instanceof PdfName) || !tag.isName("OC")) {
				return false;
			}

			PdfDictionary ocProps = null;
			if (properties instanceof PdfDictionary) {
				ocProps = (PdfDictionary) properties;
			} else if (properties instanceof PdfName) {
				ocProps = resources.findProperties(((PdfName) properties).getValue());
			}
			
			return ocProps != null && (PdfUtil.equalsName(ocProps.get("Type"), "OCG")
					|| PdfUtil.equalsName(ocProps.get("Type"), "OCMD"));
		}
	}

	private static final String CS_KEY = "CS";
	private static final String BPC_KEY = "BPC";
	private static final String D_KEY = "D";
	private static final String DECODE_KEY = "Decode";
	private static final String F_KEY = "F";
	private static final String H_KEY = "H";
	private static final String IM_KEY = "IM";
	private static final String IMAGE_MASK_KEY = "ImageMask";
	private static final String W_KEY = "W";
	private static final String DP_KEY = "DP";
	private static final String DECODE_PARMS_KEY = "DecodeParms";

	static {		
		// Dispatch order in processOperator matters only if a name appears in more than one set,
		// and none does here.
		colorOperators.add("cs");
		colorOperators.add("CS");
		colorOperators.add("sc");
		colorOperators.add("scn");
		colorOperators.add("SC");
		colorOperators.add("SCN");
		colorOperators.add("g");
		colorOperators.add("G");
		colorOperators.add("rg");
		colorOperators.add("RG");
		colorOperators.add("k");
		colorOperators.add("K");
		
		// used to paint the path after a path construction operation (eg. stroke 's')
		pathPaintOperators = new HashSet<String>();
		pathPaintOperators.add("S");
		pathPaintOperators.add("s");
		pathPaintOperators.add("F");
		pathPaintOperators.add("f");
		pathPaintOperators.add("f*");
		pathPaintOperators.add("B");
		pathPaintOperators.add("B*");
		pathPaintOperators.add("b");
		pathPaintOperators.add("b*");
		pathPaintOperators.add("W");
		pathPaintOperators.add("W*");
		pathPaintOperators.add("n");

		// used to build paths
		pathConstructionOperators = new HashSet<String>();
		pathConstructionOperators.add("m");
		pathConstructionOperators.add("l");
		pathConstructionOperators.add("c");
		pathConstructionOperators.add("v");
		pathConstructionOperators.add("y");
		pathConstructionOperators.add("re");
		pathConstructionOperators.add("h");

		// graphics state operators, including save/restore
		graphicsStateOperators = new HashSet<String>();
		graphicsStateOperators.add("Q");
		graphicsStateOperators.add("q");
		graphicsStateOperators.add("cm");
		graphicsStateOperators.add("w");
		graphicsStateOperators.add("J");
		graphicsStateOperators.add("j");
		graphicsStateOperators.add("M");
		graphicsStateOperators.add("d");
		graphicsStateOperators.add("ri");
		graphicsStateOperators.add("i");
		graphicsStateOperators.add("gs");

		type3Operators = new HashSet<String>();
		type3Operators.add("d0");
		type3Operators.add("d1");
		type3Operators.add("BX");
		type3Operators.add("EX");
		type3Operators.add("sh");

		textOperators = new HashSet<String>();
		textOperators.add("BT");
		textOperators.add("ET");
		textOperators.add("Td");
		textOperators.add("TD");
		textOperators.add("Tm");
		textOperators.add("T*");
		textOperators.add("Tc");
		textOperators.add("Tw");
		textOperators.add("Tz");
		textOperators.add("TL");
		textOperators.add("Tf");
		textOperators.add("Tr");
		textOperators.add("Ts");
		textOperators.add("Tj");
		textOperators.add("'");
		textOperators.add("\"");
		textOperators.add("TJ");

		xObjectOperators = new HashSet<String>();
		xObjectOperators.add("Do");

		markedContentOperators = new HashSet<String>();
		markedContentOperators.add("BMC");
		markedContentOperators.add("BDC");
		markedContentOperators.add("EMC");
		markedContentOperators.add("DP");
		markedContentOperators.add("MP");
	}
}
