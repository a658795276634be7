/*
 * Builds a content stream's operators as text in a StringBuilder and hands them to the PDFStream
 * as bytes only when the data is asked for. Every operand helper appends its value followed by a
 * space, and every operator ends its line. Each drawing method is therefore a chain of operand
 * calls ending in appendOperator. Path output turns Java2D PathIterator segments into m, l, c and
 * h, tracking the current point that the quadratic conversion needs.
 */
package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.List;

/**
 * A content stream being written: operands and operators are appended in PDF syntax, one
 * operator a line, and the stream's data is what has been appended. Content commands write
 * themselves into it; appearance streams and form XObjects are built in it, their dictionary
 * entries (Type, Subtype, BBox...) set by the caller. Each char of the text is one byte.
 */
public class ContentStream extends PDFStream {
	private StringBuilder text = new StringBuilder();
	/**
	 * True when text was appended since the stream's data was last set from it.
	 */
	private boolean pending;
	/**
	 * The text rendering mode last written with Tr (0, fill, when none was written).
	 */
	private int renderMode;

	public ContentStream() {
		super();
	}

	/**
	 * The stream's data: what has been appended, unencoded.
	 */
	@Override
	public byte[] getRawData() throws PDFException {
		// The bytes are rebuilt only after new appends, so repeated reads with no new text reuse
		// the data already set. Every append goes through append or appendChar, which set pending.
		if (pending) {
			pending = false;
			setData(toBytes());
		}
		return super.getRawData();
	}

	/**
	 * Appends the text as it is.
	 */
	public void append(String s) {
		text.append(s);
		pending = true;
	}

	public void appendText(String s) {
		append(s);
	}

	/**
	 * Appends one char (one byte of the stream).
	 */
	public void appendChar(int ch) {
		// The cast keeps the value as a char; toBytes later keeps its low 8 bits, so values from 0
		// to 255 become exactly that byte.
		text.append((char) ch);
		pending = true;
	}

	/**
	 * Appends a number operand and a space; reals with at most 5 decimals.
	 */
	public void appendNumber(double value) {
		// The trailing space separates the number from whatever token is appended next.
		append(new PdfNumber(value).toString());
		append(" ");
	}

	/**
	 * Appends a name operand (with its slash and the escapes names need) and a space.
	 */
	public void appendName(String name) {
		appendObject(new PdfName(name));
	}

	/**
	 * Appends any object operand (array, dictionary, string...) in PDF syntax and a space.
	 */
	public void appendObject(PdfObject operand) {
		ObjectBuffer buffer = new ObjectBuffer();
		// writeEscaped writes the object's PDF form, escapes included, into the buffer, whose text
		// is then appended.
		operand.writeEscaped(buffer);
		append(buffer.toString());
		append(" ");
	}

	/**
	 * Appends an operator and ends its line.
	 */
	public void appendOperator(String operator) {
		append(operator);
		append("\n");
	}

	/**
	 * Writes the operands, then the operator, on one line.
	 */
	public void writeOperator(String operator, float[] operands) {
		for (float operand : operands) {
			appendNumber(operand);
		}
		appendOperator(operator);
	}

	public void writeOperator(String operator, double[] operands) {
		for (double operand : operands) {
			appendNumber(operand);
		}
		appendOperator(operator);
	}

	/**
	 * Writes a name operand and the operator: "/GS1 gs".
	 */
	public void writeOperator(String operator, PdfName operand) {
		appendObject(operand);
		appendOperator(operator);
	}

	/**
	 * Writes the six numbers of the matrix and the operator ("cm", "Tm").
	 */
	public void writeMatrix(AffineTransform matrix, String operator) {
		double[] m = new double[6];
		// getMatrix fills m00, m10, m01, m11, m02, m12, which is PDF's a b c d e f order, so the
		// six numbers are written as they are.
		matrix.getMatrix(m);
		writeOperator(operator, m);
	}

	public void writeLineWidth(float width) {
		writeOperator("w", new float[] { width });
	}

	public void saveState() {
		appendOperator("q");
	}

	public void restoreState() {
		appendOperator("Q");
	}

	public void beginText() {
		appendOperator("BT");
	}

	public void endText() {
		appendOperator("ET");
	}

	/**
	 * Concatenates the matrix to the current transformation matrix (cm).
	 */
	public void concatenate(AffineTransform matrix) {
		writeMatrix(matrix, "cm");
	}

	/**
	 * Moves to the start of the next line, offset from the start of the current one (Td).
	 */
	public void moveText(float tx, float ty) {
		writeOperator("Td", new float[] { tx, ty });
	}

	/**
	 * Shows the string (Tj).
	 */
	public void showText(PDFString string) {
		appendObject(string);
		appendOperator("Tj");
	}

	/**
	 * Selects the font named resourceName in the resources, at size (Tf).
	 */
	public void setFont(String resourceName, double size) {
		appendName(resourceName);
		appendNumber(size);
		appendOperator("Tf");
	}

	public void setRenderMode(int mode) {
		// The mode is kept for getRenderMode. restoreState does not touch it, so it reflects the
		// last Tr written rather than the graphics state after a Q.
		renderMode = mode;
		writeOperator("Tr", new float[] { mode });
	}

	public int getRenderMode() {
		return renderMode;
	}

	/**
	 * A run of text placed by a matrix, written by addTextRuns.
	 */
	public class TextRun {
		/**
		 * The resource name of the font.
		 */
		public String fontName;
		public double fontSize;
		/**
		 * The text, encoded for the font.
		 */
		public byte[] text;
		/**
		 * The text matrix (Tm): text space to user space.
		 */
		public AffineTransform transform;
	}

	/**
	 * Writes the runs as one text object: each run sets its font and size (Tf) and its matrix
	 * (Tm), and shows its text (Tj).
	 */
	public void addTextRuns(List<TextRun> runs) {
		// Tm replaces the text matrix rather than concatenating, so each run is placed
		// independently of the one before. Tf is written for every run even when the font is
		// unchanged.
		beginText();
		for (TextRun run : runs) {
			appendName(run.fontName);
			appendNumber(run.fontSize);
			appendOperator("Tf");
			writeMatrix(run.transform, "Tm");
			appendObject(new PDFString(run.text));
			appendOperator("Tj");
		}
		endText();
	}

	/**
	 * Paints the form or image XObject of that resource name (Do).
	 */
	public void drawXObject(String resourceName) {
		writeOperator("Do", new PdfName(resourceName));
	}

	/**
	 * Appends the construction operators of a path (m, l, c, h); quadratic segments are written
	 * as the equal cubic ones.
	 */
	public void appendPath(PathIterator path) {
		double[] c = new double[6];
		// The last point is tracked only for quadratic segments, whose cubic form needs the
		// curve's start point.
		double lastX = 0, lastY = 0, startX = 0, startY = 0;
		while (!path.isDone()) {
			switch (path.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				appendNumber(c[0]);
				appendNumber(c[1]);
				appendOperator("m");
				lastX = startX = c[0];
				lastY = startY = c[1];
				break;
			case PathIterator.SEG_LINETO:
				appendNumber(c[0]);
				appendNumber(c[1]);
				appendOperator("l");
				lastX = c[0];
				lastY = c[1];
				break;
			case PathIterator.SEG_QUADTO:
				// control points of the cubic that draws the same curve
				appendNumber(lastX + 2 * (c[0] - lastX) / 3);
				appendNumber(lastY + 2 * (c[1] - lastY) / 3);
				appendNumber(c[2] + 2 * (c[0] - c[2]) / 3);
				appendNumber(c[3] + 2 * (c[1] - c[3]) / 3);
				appendNumber(c[2]);
				appendNumber(c[3]);
				appendOperator("c");
				lastX = c[2];
				lastY = c[3];
				break;
			case PathIterator.SEG_CUBICTO:
				for (int i = 0; i < 6; i++) {
					appendNumber(c[i]);
				}
				appendOperator("c");
				lastX = c[4];
				lastY = c[5];
				break;
			case PathIterator.SEG_CLOSE:
				appendOperator("h");
				// Closing returns the current point to the subpath's start, so a quadratic right
				// after h starts from there.
				lastX = startX;
				lastY = startY;
				break;
			}
			path.next();
		}
	}

	public void appendPath(GeneralPath path) {
		// A null transform iterates the path in its own coordinates.
		appendPath(path.getPathIterator(null));
	}

	public void strokePath(PathIterator path) {
		appendPath(path);
		appendOperator("S");
	}

	/**
	 * Fills the path by its own winding rule (f or f*).
	 */
	public void fillPath(GeneralPath path) {
		appendPath(path.getPathIterator(null));
		// WIND_EVEN_ODD selects f*; any other rule selects the nonzero f.
		appendOperator(path.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "f*" : "f");
	}

	/**
	 * Fills, by the winding rule given (PathIterator.WIND_NON_ZERO or WIND_EVEN_ODD), and strokes
	 * the path (B or B*).
	 */
	public void fillStrokePath(PathIterator path, int windingRule) {
		appendPath(path);
		appendOperator(windingRule == PathIterator.WIND_EVEN_ODD ? "B*" : "B");
	}

	/**
	 * The text appended so far, one byte a char.
	 */
	public byte[] toBytes() {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			// Each char keeps its low 8 bits: a char of 0xE9 becomes the byte 0xE9, and a char of
			// 0x20AC becomes 0xAC.
			bytes[i] = (byte) text.charAt(i);
		}
		return bytes;
	}

	/**
	 * The text appended so far.
	 */
	@Override
	public String toString() {
		// Unlike getRawData, this returns the appended text itself, whether or not the stream's
		// data has been refreshed.
		return text.toString();
	}
}
