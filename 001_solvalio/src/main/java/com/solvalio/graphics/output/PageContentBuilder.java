package com.solvalio.graphics.output;

import com.solvalio.graphics.PaintResourceRegistry;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.compositing.BlendComposite;
import com.solvalio.pdf.compositing.MultiplyBlendMode;
import com.solvalio.pdf.io.ByteArrayBuffer;
import com.solvalio.pdf.encoding.PdfOutputWriter;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.encryption.EncryptionHandler;
import com.solvalio.graphics.dither.GradientPattern;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/**
 * A PDF content stream that collects drawing operators in a buffer and remembers the current
 * paints, alphas, blend mode and text render mode, so operators are only emitted when a value
 * changes.
 */
public class PageContentBuilder extends PDFStream {
	/**
	 * Current stroke paint
	 */
	public Paint strokePaint;

	/**
	 * Current fill paint
	 */
	public Paint fillPaint;

	/**
	 * Current composite
	 */
	private Composite composite = AlphaComposite.SrcOver;
	private double strokeAlpha = 1;
	private double fillAlpha = 1;
	private String blendMode = null;

	/**
	 * Current clip area
	 */
	public Area clipArea;

	/**
	 * Names of XObject elements to draw with the Do operator when the stream
	 * contents are requested
	 */
	private Vector xObjectNames;

	/**
	 * Buffer to store stream contents
	 */
	private ByteArrayBuffer contentBuffer;

	public static final int TEXT_RENDER_FILL = 0;
	public static final int TEXT_RENDER_STROKE = 1;
	public static final int TEXT_RENDER_FILL_STROKE = 2;
	public static final int TEXT_RENDER_INVISIBLE = 3;
	public static final int TEXT_RENDER_FILL_CLIP = 4;
	public static final int TEXT_RENDER_STROKE_CLIP = 5;
	public static final int TEXT_RENDER_FILL_STROKE_CLIP = 6;

	private int textRenderMode = TEXT_RENDER_FILL;

	private static final Color DEFAULT_STROKE_COLOR = Color.black;
	private static final Color DEFAULT_FILL_COLOR = Color.white;
	
	public static final String STROKE_OP = "S"; //$NON-NLS-1$
	public static final String FILL_OP = "f"; //$NON-NLS-1$

	public static final String TEXT_MATRIX_OP = " Tm"; //$NON-NLS-1$
	public static final String CONCAT_MATRIX_OP = " cm"; //$NON-NLS-1$
	
	/**
	 * Closes the "q" opened by initialize. It is added only when the contents are read or written
	 * and is never stored in the buffer, so more content can still be appended afterwards.
	 */
	private static final byte[] RESTORE_BYTES = "\nQ\n".getBytes(); //$NON-NLS-1$

	/**
	 * Constructor for new streams
	 */
	public PageContentBuilder() {
		super();
		initialize();
	}

	/**
	 * Constructor for existing streams
	 * 
	 * @param streamDictionary
	 *            Dictionary attached to the stream
	 */
	public PageContentBuilder(PdfDictionary streamDictionary) {
		super(streamDictionary);
		initialize();
	}

	/**
	 * Constructor called from copy() method
	 * 
	 * @param original
	 *            Stream whose dictionary entries the new stream object gets
	 */
	private PageContentBuilder(PageContentBuilder original) {
		// initialize is not called here; copy() sets the buffer and state fields itself.
		super(original);
	}

	/**
	 * Initialize all the member variables
	 */
	private void initialize() {
		contentBuffer = new ByteArrayBuffer(512);

		// The colors are set before the "q" below, so any later "Q" falls back to white fill and
		// black stroke. resetState relies on this to match its field defaults.
		fillPaint = DEFAULT_FILL_COLOR;
		contentBuffer.append("1.0 1.0 1.0 rg\n".getBytes()); //$NON-NLS-1$

		strokePaint = DEFAULT_STROKE_COLOR;
		contentBuffer.append("0.0 0.0 0.0 RG\n".getBytes()); //$NON-NLS-1$

		contentBuffer.append("q\n".getBytes()); //$NON-NLS-1$
	}

	/**
	 * Restores and saves the graphics state again, and reinitializes the paint
	 * and other properties.
	 */
	public void resetState() {
		// Pops back to the state saved by the initial "q" and saves it again. The paints therefore
		// revert to the defaults written before that "q", and the fields below are reset to the
		// same values.
		appendString("Q q\n");  //$NON-NLS-1$

		strokePaint = DEFAULT_STROKE_COLOR;
		fillPaint = DEFAULT_FILL_COLOR;
		textRenderMode = TEXT_RENDER_FILL;
		strokeAlpha = 1;
		fillAlpha = 1;
		blendMode = null;
	}

	/**
	 * Appends the operator which will restore the state of the graphics
	 * environment.
	 * 
	 * @throws PDFException
	 */
	public void appendRestore() throws PDFException {
		appendString("\nQ\n"); //$NON-NLS-1$
	}

	/**
	 * Insert the operator which saves the state of the graphics environment at
	 * the start of the content stream.
	 * 
	 * @throws PDFException
	 */
	public void insertSaveAtStart() throws PDFException {
		// The whole buffer is copied, so the cost grows with the content size. The new "q" ends up
		// ahead of the initial color operators.
		byte[] bytes = "q\n".getBytes(); //$NON-NLS-1$

		ByteArrayBuffer buffer = new ByteArrayBuffer(contentBuffer.size() + bytes.length);
		buffer.append(bytes);
		buffer.append(contentBuffer.toByteArray());

		contentBuffer = buffer;
	}

	/**
	 * Retrieves the binary data from the content stream
	 */
	public byte[] getContentBytes() throws PDFException {
		// The buffer is left unchanged, so this can be called repeatedly. XObject Do operators are
		// not included here, only in write.
		return contentBuffer.toByteArrayWithSuffix(RESTORE_BYTES);
	}

	/**
	 * Create a stream containing the accumulated stream data that can be
	 * written to PDF.
	 */
	public InputStream getContentStream() throws PDFException {
		// Returns the buffer as stored, without the closing "Q" that getContentBytes and write
		// add.
		return contentBuffer.getInputStream(0);
	}

	/**
	 * Compresses the accumulated content, followed by the restore operator and
	 * the XObject draw operators, and writes the stream.
	 */
	public void write(PdfOutputWriter writer, EncryptionHandler securityHandler, int objectNumber,
			int generationNumber) throws IOException, PDFException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(bout);

		contentBuffer.writeTo(deflater);
		deflater.write(RESTORE_BYTES);

		// The Do operators follow the closing "Q", so the XObjects are drawn in the outer graphics
		// state. They are drawn in the order they were added, and duplicates are drawn again.
		if (xObjectNames != null) {
			for (int x = 0; x < xObjectNames.size(); x++) {
				deflater.write(new StringBuffer("/").append(xObjectNames.get(x)).append(" Do\n").toString().getBytes());
			}
		}

		deflater.flush();
		// Closing finishes the deflate stream, so bout holds complete compressed data before it is
		// read.
		deflater.close();
		setStreamData(bout.toByteArray(), "FlateDecode"); //$NON-NLS-1$

		super.write(writer, securityHandler, objectNumber, generationNumber);
	}

	/**
	 * Append a string to the stream
	 * 
	 * @param text
	 *            String to append to the stream
	 */
	public void appendString(String text) {
		contentBuffer.append(text.getBytes());
	}

	/**
	 * Append bytes to the stream
	 * 
	 * @param appendData
	 *            Data to append to the stream
	 */
	public void appendBytes(byte[] appendData) {
		contentBuffer.append(appendData);
	}

	/**
	 * Append an integer to the stream
	 * 
	 * @param value
	 *            Value to append
	 */
	public void appendLong(long value) {
		appendString(Long.toString(value));
	}

	/**
	 * Append a floating point value to the stream.
	 * 
	 * @param value
	 *            Value to append
	 */
	public void appendDouble(double value) {
		// Writes at most two decimals. For example 1.0 becomes "1.00", 1.05 becomes "1.05", and
		// -0.001 becomes "-0.00" because the sign is written before rounding.
		if (value < 0) {
			appendString("-"); //$NON-NLS-1$
			value = -value;
		}

		long integerValue = (long) value;
		long fractionalValue = Math.round((value - integerValue) * 100.0);

		// A fraction that rounds up to 100 carries into the integer part with no decimal point, so
		// 2.996 is written as "3".
		if (fractionalValue == 100) {
			appendString(Long.toString(integerValue + 1));
		} else {
			appendString(Long.toString(integerValue));
			appendString("."); //$NON-NLS-1$

			if (fractionalValue < 10) {
				appendString("0"); //$NON-NLS-1$
			}

			appendString(Long.toString(fractionalValue));
		}
	}

	/**
	 * Sets the line width (w) for the paths stroked after it.
	 */
	public void setLineWidth(float width) {
		appendDouble(width);
		appendString(" w\n"); //$NON-NLS-1$
	}

	/**
	 * Apply a transform to the output graphics state
	 * 
	 * @param at
	 *            Transform to apply to the output graphics state
	 */
	public void appendTransform(AffineTransform at, String operatorName) {
		// PDF matrix order is a b c d e f, which is scaleX shearY shearX scaleY translateX
		// translateY. The operator constants already start with a space.
		appendDouble(at.getScaleX());
		appendString(" "); //$NON-NLS-1$
		appendDouble(at.getShearY());
		appendString(" "); //$NON-NLS-1$
		appendDouble(at.getShearX());
		appendString(" "); //$NON-NLS-1$
		appendDouble(at.getScaleY());
		appendString(" "); //$NON-NLS-1$
		appendDouble(at.getTranslateX());
		appendString(" "); //$NON-NLS-1$
		appendDouble(at.getTranslateY());
		appendString(" "); //$NON-NLS-1$
		appendString(operatorName);
		appendString("\n"); //$NON-NLS-1$
	}

	/**
	 * Append the contents of a path iterator to the output
	 * 
	 * @param pathIterator
	 *            Path iterator that describes the path
	 */
	public void appendPath(PathIterator pathIterator, double dx, double dy, String fillOperator) {
		double[] segmentData = new double[6];
		double[] lastPoint = new double[2];

		lastPoint[0] = lastPoint[1] = 0;
		
		boolean justClosed = false;

		while (!pathIterator.isDone()) {
			int segment = pathIterator.currentSegment(segmentData);

			// All six slots are offset, even for segments that use fewer; the unused slots are
			// ignored.
			segmentData[0] += dx;
			segmentData[1] += dy;
			segmentData[2] += dx;
			segmentData[3] += dy;
			segmentData[4] += dx;
			segmentData[5] += dy;

			// After "h", a segment that is not a move gets an explicit "m" back to the last moveto
			// point, which starts a new subpath there.
			if (justClosed && segment != PathIterator.SEG_MOVETO) {
				appendDouble(lastPoint[0]);
				appendString(" "); //$NON-NLS-1$
				appendDouble(lastPoint[1]);
				appendString(" m\n"); //$NON-NLS-1$
			}

			justClosed = false;

			if (segment == PathIterator.SEG_MOVETO) {
				appendDouble(segmentData[0]);
				appendString(" "); //$NON-NLS-1$
				appendDouble(segmentData[1]);
				appendString(" m\n"); //$NON-NLS-1$

				lastPoint[0] = segmentData[0];
				lastPoint[1] = segmentData[1];

			} else if (segment == PathIterator.SEG_LINETO) {
				appendDouble(segmentData[0]);
				appendString(" "); //$NON-NLS-1$
				appendDouble(segmentData[1]);
				appendString(" l\n"); //$NON-NLS-1$

			} else if (segment == PathIterator.SEG_CUBICTO) {
				appendDouble(segmentData[0]);
				appendString(" "); //$NON-NLS-1$
				appendDouble(segmentData[1]);
				appendString(" "); //$NON-NLS-1$
				appendDouble(segmentData[2]);
				appendString(" "); //$NON-NLS-1$
				appendDouble(segmentData[3]);
				appendString(" "); //$NON-NLS-1$
				appendDouble(segmentData[4]);
				appendString(" "); //$NON-NLS-1$
				appendDouble(segmentData[5]);
				appendString(" c\n"); //$NON-NLS-1$

			} else if (segment == PathIterator.SEG_QUADTO) {
				// "v" takes the current point as the first control point, so the quadratic's
				// control point becomes the second control point.
				appendDouble(segmentData[0]);
				appendString(" "); //$NON-NLS-1$
				appendDouble(segmentData[1]);
				appendString(" "); //$NON-NLS-1$
				appendDouble(segmentData[2]);
				appendString(" "); //$NON-NLS-1$
				appendDouble(segmentData[3]);
				appendString(" v\n"); //$NON-NLS-1$

			} else if (segment == PathIterator.SEG_CLOSE) {
				appendString("h\n"); //$NON-NLS-1$
				
				justClosed = true;
			}
			pathIterator.next();
		}

		// The operator is written even when the iterator yields no segments.
		appendString(new StringBuffer(String.valueOf(fillOperator)).append("\n").toString()); //$NON-NLS-1$
	}

	/**
	 * Set the stroke paint
	 * 
	 * @param stroke
	 *            Paint to use when calls to appendPath() use STROKE_OP
	 * @param paintRegistry
	 *            Registry that holds pattern and graphics state resources
	 */
	public void setStrokePaint(Paint stroke, PaintResourceRegistry paintRegistry) throws PDFException {
		// Runs before the paint comparison, so a change of composite alone still selects a new
		// graphics state.
		applyAlphaState(stroke, fillPaint, paintRegistry);
		if (!samePaint(stroke, strokePaint)){
			// If this is a gradient, create a new pattern resource and append
			// the code to set the stroke resource
			if (stroke instanceof GradientPaint) {
				String patternString = paintRegistry.getGradientPatternName((GradientPaint) stroke);
				// The Pattern color space has to be selected before SCN can name a pattern
				// resource.
				appendString("/Pattern CS\n"); //$NON-NLS-1$
				appendString("/"); //$NON-NLS-1$
				appendString(patternString);
				appendString(" SCN\n"); //$NON-NLS-1$
	
				// If this is a color, append the code to set the stroke color
			} else if (stroke instanceof Color) {
				appendColor((Color) stroke, "RG"); //$NON-NLS-1$
	
				// Otherwise set the stroke color to use black
			} else {
				// Paints that are neither colors nor gradients are drawn in black. strokePaint
				// still records the real paint, so repeating it emits nothing.
				appendColor(DEFAULT_STROKE_COLOR, "RG"); //$NON-NLS-1$
			}
	
			// Set the new stroke
			strokePaint = stroke;
		}
	}
	
	/**
	 * Non-Color paints count as opaque. For example, an alpha of 128 gives about 0.502.
	 */
	private double alphaOf(Paint p) {
		return  p instanceof Color ? ((Color)p).getAlpha()/255.0: 1;
	}
	
	// Selects a graphics state resource when the stroke alpha, fill alpha or
	// blend mode differs from the current one
	private void applyAlphaState(Paint sp, Paint fp, PaintResourceRegistry paintRegistry) throws PDFException {
		double spa = alphaOf(sp);
		double fpa = alphaOf(fp);
		
		if (composite != null && composite instanceof AlphaComposite) {
			AlphaComposite ac = (AlphaComposite) composite;
			
			if (ac.getRule() == AlphaComposite.SRC_OVER){
				// Only SRC_OVER scales the paint alpha, so a color alpha of 0.5 under a 0.5
				// SrcOver composite gives 0.25. Other rules keep the paint alpha.
				spa *= ac.getAlpha();
				fpa *= ac.getAlpha();
			}
		}
		 
		String spmode = null;
		if (composite instanceof BlendComposite) {
			BlendComposite ac2 = (BlendComposite)composite;
			if (ac2.getBlendMode() instanceof MultiplyBlendMode) {
				spmode = "Multiply";
			}
		}
		
		// spmode and blendMode only ever hold null or the same string literal, so a reference
		// comparison is enough here.
		if (strokeAlpha != spa || fillAlpha != fpa || spmode != blendMode) {
			String gsName = paintRegistry.getGroupName(fpa, spa, spmode);
			appendString("/"); //$NON-NLS-1$
			appendString(gsName);
			appendString(" gs\n"); //$NON-NLS-1$
			strokeAlpha = spa;
			fillAlpha = fpa;
			blendMode = spmode;
		}		
	}

	/**
	 * Set the fill paint
	 * 
	 * @param fill
	 *            Paint to use when calls to appendPath() use FILL_OP
	 * @param paintRegistry
	 *            Registry that holds pattern and graphics state resources
	 */
	public void setFillPaint(Paint fill, PaintResourceRegistry paintRegistry) throws PDFException {
		// Passes the current stroke paint, so both alphas are recomputed from the present
		// composite.
		applyAlphaState(strokePaint, fill, paintRegistry);
		if (!samePaint(fill, fillPaint)) {
			// If this is a gradient, create a new pattern resource and append
			// the code to set the fill resource
			if (fill instanceof GradientPaint) {
				String patternString = paintRegistry.getGradientPatternName((GradientPaint) fill);
				appendString("/Pattern cs\n"); //$NON-NLS-1$
				appendString("/"); //$NON-NLS-1$
				appendString(patternString);
				appendString(" scn\n"); //$NON-NLS-1$
	
				// If this is a color, append the code to set the fill color
			} else if (fill instanceof Color) {
				appendColor((Color) fill, "rg"); //$NON-NLS-1$
	
				// Otherwise set the fill color to use white
			} else {
				appendColor(DEFAULT_FILL_COLOR, "rg"); //$NON-NLS-1$
			}
			// Set the new fill
			fillPaint = fill;			
		}
	}

	public void applyPaint(Paint paint, PaintResourceRegistry paintRegistry) throws PDFException {
		// TEXT_RENDER_INVISIBLE, and any value outside 0 to 6, sets neither paint.
		if (textRenderMode == TEXT_RENDER_FILL || 
			textRenderMode == TEXT_RENDER_FILL_STROKE || 
			textRenderMode == TEXT_RENDER_FILL_CLIP ||
			textRenderMode == TEXT_RENDER_FILL_STROKE_CLIP){
			setFillPaint(paint, paintRegistry);
		}
		if (textRenderMode == TEXT_RENDER_STROKE || 
				textRenderMode == TEXT_RENDER_FILL_STROKE ||
				textRenderMode == TEXT_RENDER_STROKE_CLIP ||
				textRenderMode == TEXT_RENDER_FILL_STROKE_CLIP){
				setStrokePaint(paint, paintRegistry);
		}
	}

	/**
	 * Append the commands to set a fill or stroke color
	 * 
	 * @param color
	 *            Color to use the red, green, and blue values from
	 * @param colorOp
	 *            Operation to use to set the fill or stroke color
	 */
	private void appendColor(Color color, String colorOp) {
		// Each component is written with two decimals, for example 128 / 255 becomes "0.50".
		appendDouble(color.getRed() / 255.0);
		appendString(" "); //$NON-NLS-1$
		appendDouble(color.getGreen() / 255.0);
		appendString(" "); //$NON-NLS-1$
		appendDouble(color.getBlue() / 255.0);
		appendString(" "); //$NON-NLS-1$
		appendString(colorOp);
		appendString("\n"); //$NON-NLS-1$
	}

	/**
	 * Add an XObject name to the list of objects to draw when the stream
	 * contents are requested.
	 * 
	 * @param xoName
	 *            Name of the xobject
	 */
	public void addXObject(String xoName) {
		if (xObjectNames == null) {
			xObjectNames = new Vector<String>();
		}

		xObjectNames.add(xoName);
	}

	/**
	 * Check if two paints contain the same data
	 * 
	 * @param paint1
	 *            First paint to compare
	 * @param paint2
	 *            Second paint to compare
	 * 
	 * @return Returns 'true' if the two paints contain the same data
	 */
	private boolean samePaint(Paint paint1, Paint paint2) {
		if (paint1 instanceof GradientPaint && paint2 instanceof GradientPaint) {
			return GradientPattern.matches((GradientPaint) paint1, (GradientPaint) paint2);
		}

		// paint1 must not be null. Gradients are compared by their content through the comparator
		// above.
		return paint1.equals(paint2);
	}

	/**
	 * This method sets the text rendering mode that will be used each time text
	 * is drawn. The default rendering mode is {@link #TEXT_RENDER_FILL}.
	 * 
	 * @param newTextRenderMode
	 *            the text rendering mode to use.
	 */
	public void setTextRenderMode(int newTextRenderMode) {
		// The mode is not range-checked; Tr is emitted only when the value changes.
		if (newTextRenderMode != textRenderMode) {
			appendString(newTextRenderMode + " Tr\n"); //$NON-NLS-1$
			textRenderMode = newTextRenderMode;
		}
	}

	/**
	 * Get the current text render mode
	 * 
	 * @return Returns the current text render mode. Valid values are:
	 *         <p>
	 *         {@link #TEXT_RENDER_FILL}, {@link #TEXT_RENDER_STROKE},
	 *         {@link #TEXT_RENDER_FILL_STROKE}, {@link #TEXT_RENDER_FILL_CLIP},
	 *         {@link #TEXT_RENDER_STROKE_CLIP},
	 *         {@link #TEXT_RENDER_FILL_STROKE_CLIP} or
	 *         {@link #TEXT_RENDER_INVISIBLE}
	 *         </p>
	 */
	public int getTextRenderMode() {
		return textRenderMode;
	}

	public void setComposite(Composite c){
		composite = c;
	}
	
	public Composite getComposite(){
		return composite;
	}
	
	/**
	 * Create a new object which has the same data as this object, but is not
	 * owned by any file container.
	 */
	public PdfObject copy() {
		PageContentBuilder newStream = new PageContentBuilder(this);
		newStream.textRenderMode = this.textRenderMode;
		newStream.strokePaint = this.strokePaint;
		newStream.strokeAlpha = this.strokeAlpha;
		newStream.composite = this.composite;
		newStream.fillPaint = this.fillPaint;
		newStream.fillAlpha = this.fillAlpha;
		newStream.blendMode = this.blendMode;
		newStream.clipArea = this.clipArea;
		
		if (xObjectNames != null) {
			// The name list is copied, so XObjects added later to one stream do not appear in the
			// other.
			newStream.xObjectNames = new Vector<String>(this.xObjectNames);
		}

		// The content buffer is copied too, so content appended to one stream stays out of the other.
		newStream.contentBuffer = new ByteArrayBuffer(this.contentBuffer.size());
		newStream.contentBuffer.append(this.contentBuffer.toByteArray());

		return newStream;
	}
}
