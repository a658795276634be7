/*
 * Renders fonts whose glyphs are small content streams. At construction the Encoding Differences
 * array assigns procedure names to codes 0-255, and each named procedure stream is parsed into a
 * Vector of graphics elements kept by name. Drawing runs those elements under the current
 * transform concatenated with the font matrix and scaled by size, moving the pen in glyph space.
 * Widths come from the inherited width lookup, with the procedure's glyph element width as the
 * default. Resized copies share the parsed procedures, names, matrix and box with the original.
 */
package com.solvalio.pdfViewer.font;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.content.ContentStreamParser;
import com.solvalio.pdf.selection.TextRun;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdfViewer.resources.TextStyle;
import com.solvalio.pdfViewer.graphics.GlyphElement;
import com.solvalio.pdfViewer.graphics.GraphicsContext;
import com.solvalio.pdfViewer.graphics.GraphicsElement;
import com.solvalio.pdfViewer.font.descriptor.FontDescriptor;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Type3Font extends FontBase {
	private float size;
	/**
	 * Maps a code 0-255 to a procedure name; codes without a name stay null and draw nothing.
	 */
	private String[] charNames = new String[256];

	/**
	 * Procedure name to the Vector of graphics elements parsed from its stream; all resized copies
	 * share this table.
	 */
	private Hashtable charProcs;

	/**
	 * Maps glyph space to text space; its X scale also converts accumulated glyph-space advances
	 * back to text units.
	 */
	private AffineTransform fontMatrix;
	
	/**
	 * Kept in glyph space while the procedures load, then replaced by its bounds after the font
	 * matrix is applied.
	 */
	private Rectangle2D fontBBox;

	public Type3Font(PdfDictionary fontDict, String fontName, FontDescriptor descriptor, float inSize, 
			FormFieldContext resourceProvider, PageResources resources) throws PDFException {
		super(fontName, descriptor);
		
		size = inSize;
		
		// Both arrays are read without null checks, so FontMatrix must hold six numbers and
		// FontBBox four.
		PdfArray fontMatrixArr = (PdfArray)fontDict.get("fontmatrix");
		
		fontMatrix = new AffineTransform(PdfUtil.toDouble(fontMatrixArr.get(0)),
				PdfUtil.toDouble(fontMatrixArr.get(1)), PdfUtil.toDouble(fontMatrixArr.get(2)),
				PdfUtil.toDouble(fontMatrixArr.get(3)), PdfUtil.toDouble(fontMatrixArr.get(4)),
				PdfUtil.toDouble(fontMatrixArr.get(5)));
		
		PdfArray fontBBoxArr = (PdfArray)fontDict.get("fontbbox");
		
		// Corners [x1 y1 x2 y2] become an origin plus width and height: [0 -200 1000 800] gives x
		// 0, y -200, width 1000 and height 1000.
		fontBBox = new Rectangle2D.Double(PdfUtil.toDouble(fontBBoxArr.get(0)), 
				PdfUtil.toDouble(fontBBoxArr.get(1)),
				PdfUtil.toDouble(fontBBoxArr.get(2)) - PdfUtil.toDouble(fontBBoxArr.get(0)),
				PdfUtil.toDouble(fontBBoxArr.get(3)) - PdfUtil.toDouble(fontBBoxArr.get(1)));
		
		// A box with zero width or height makes loading rebuild the bounds from each procedure's
		// glyph element.
		boolean calcGlyphBounds = false;
		if (fontBBox.getWidth() == 0 || fontBBox.getHeight() == 0)
			calcGlyphBounds = true;
		
		loadCharProcs(fontDict, resourceProvider, resources, calcGlyphBounds);
		
		// Under a matrix with scale 0.001, a box 1000 units wide ends up 1 unit wide in text
		// space.
		if (fontMatrix != null) {
			Shape transfBBox = fontMatrix.createTransformedShape(fontBBox);
			fontBBox = transfBBox.getBounds2D();
		}
	}
	
	private Type3Font(String name, FontDescriptor descriptor, float size, AffineTransform fontMatrix, 
			Hashtable charProcs, String[] charNames, Rectangle2D bbox) {
		super(name, descriptor);
		this.size = size;
		this.fontMatrix = fontMatrix;
		this.charProcs = charProcs;
		this.charNames = charNames;
		this.fontBBox = bbox;
	}
	
	public FontBase withSize(float newSize) {
		// Shares every parsed structure with this font and copies the width-table fields, so only
		// the size differs.
		Type3Font font = new Type3Font(getName(), getParent(), newSize, fontMatrix, charProcs, charNames, fontBBox);
		
		font.descriptor = descriptor;
		font.firstChar = firstChar;
		font.lastChar = lastChar;
		font.widths = widths;
		font.missingWidth = missingWidth;
		
		return font;
	}
	
	/**
	 * The font matrix is concatenated after the incoming transform and the size scale comes last,
	 * matching what drawText does to the graphics.
	 */
	public AffineTransform transform(AffineTransform txfIn) {
		AffineTransform txf = new AffineTransform(txfIn);
		txf.concatenate(fontMatrix);
		txf.scale(size, size);
		return txf;
	}
	
	/*
	 * Draws the glyph specified by code by executing the drawing
	 * commands in the CharProc.
	 */
	public double drawText(char[] charCodes, GraphicsContext ctxII, TextStyle style, 
			Stroke styleII, AffineTransform affineII) {
		// The graphics transform is saved so the glyph-space changes below can be undone after all
		// characters are drawn.
		AffineTransform origCTM = ctxII.graphics.getTransform();

		ctxII.graphics.transform(fontMatrix);
		ctxII.graphics.scale(size, size);
		AffineTransform trmTransform = new AffineTransform(affineII);
		trmTransform.concatenate(fontMatrix);
		trmTransform.scale(size, size);

		double advance = 0;
		for (int x=0;x < charCodes.length;x++) {
			double glyphWidth = 0;

			// Codes past the name table have no procedure and draw nothing, but they still advance
			// by their looked-up width.
			String charProcName = charCodes[x] < charNames.length ? charNames[charCodes[x]] : null;

			if (charProcName != null) {
				Vector charProcV = (Vector) charProcs.get(charProcName);
				if (charProcV != null) {
					for (int y=0;y < charProcV.size();y++) {
						GraphicsElement currentItem = (GraphicsElement)charProcV.elementAt(y);
						
						// The glyph element supplies the width, and the last one found wins; every
						// other element is drawn at the current pen position in glyph space.
						if (currentItem instanceof GlyphElement) {
							glyphWidth = ((GlyphElement)currentItem).getWidth();
						} else {
							currentItem.draw(ctxII);
						}
					}
				}
			}

			// Char and word spacing are in text space, so each is divided by the matrix X scale
			// times size to be added in glyph units; spacing 1 with scale 0.001 and size 10 adds
			// 100.
			double cw = getWidthOrDefault(charCodes[x], glyphWidth)
					+ ((style.getCharSpacing()/(fontMatrix.getScaleX() * size)));
			
			if (charCodes[x] == ' ') {
				cw += (style.getWordSpacing()/(fontMatrix.getScaleX() * size));
			} 

			advance += cw;

			// The pen moves in glyph units because the graphics already carry the font matrix and
			// size.
			ctxII.graphics.translate(cw, 0.0);
			trmTransform.translate(cw, 0.0);
		}

		// Restoring the saved transform undoes the font matrix, the size scale and every
		// per-character translation at once.
		ctxII.graphics.setTransform(origCTM);

		// The glyph-space total is converted back to text space: 1000 units at scale 0.001 and
		// size 12 return 12.
		return advance * (fontMatrix.getScaleX() * size);
	}
	
	/**
	 * Returns the first glyph element's width, or 0 when the code has no name or no parsed
	 * procedure.
	 */
	private double getProcWidth(char c) {
		String charProcName = c < charNames.length ? charNames[c] : null;
		double glyphWidth = 0;

		if (charProcName != null) {
			Vector charProcV = (Vector) charProcs.get(charProcName);
			if (charProcV != null) {
				for (int y=0;y < charProcV.size();y++) {
					GraphicsElement currentItem = (GraphicsElement)charProcV.elementAt(y);
					if (currentItem instanceof GlyphElement) {
						glyphWidth = ((GlyphElement)currentItem).getWidth(); 
						break;
					}
				}
			}

		}

		return glyphWidth;
	}

	/**
	 * Start offsets and the run length build up in glyph units and are then multiplied only by the
	 * matrix X scale, not by size, giving values for a unit font size; for the same reason spacing
	 * is divided by getSize.
	 */
	public TextRun getGlyphs(char[] charCodes, TextStyle style) {
		double startPos = 0;
		Vector starts = new Vector();

		for (int x=0;x < charCodes.length;x++) {
			double glyphWidth = getProcWidth(charCodes[x]);
			double cw = getWidthOrDefault(charCodes[x], glyphWidth);

			starts.add(new Double(startPos));
			
			double advance = cw + (style.getCharSpacing()/(fontMatrix.getScaleX() * getSize()));
			
			if (charCodes[x] == ' ') {
				advance += (style.getWordSpacing()/(fontMatrix.getScaleX() * getSize()));
			} 

			startPos += (advance);
		}
		
		startPos = startPos * fontMatrix.getScaleX();
		for (int x=0;x < starts.size();x++) {
			Double startPosD = (Double)starts.get(x);
			starts.set(x, new Double(startPosD.doubleValue() * fontMatrix.getScaleX()));
		}

		// Space width, descent and leading are divided by size to match the unit-size offsets.
		double spaceWidth = charWidth(' ') / (double) size;
		double descent = getDescent() / size;
		double leading = getLeading() / size;
		
		// Without a descriptor the codes go through the inherited translate; otherwise the
		// descriptor decodes them.
		if (getDescriptor() == null) {			
			char[] translated = translate(charCodes);
			return new TextRun(new String(translated), startPos, starts, descent, leading, spaceWidth);
		}

		String text = getDescriptor().decodeChars(charCodes);

		return new TextRun(text, startPos, starts, descent, leading, spaceWidth);
	}

	/**
	 * The width is mapped through the font matrix scaled by size, so 500 units under [0.001 0 0
	 * 0.001 0 0] at size 10 give 5.
	 */
	public double charWidth(char charCodeII) {
		double glyphWidth = getProcWidth(charCodeII);

		double cw = getWidthOrDefault(charCodeII, glyphWidth);

		Point2D.Double pt = new Point2D.Double(cw, 0);
		AffineTransform txf = new AffineTransform(fontMatrix);
		txf.scale(size, size);

		txf.transform(pt, pt);

		return pt.getX();
	}

	/**
	 * Only the matrix X scale and then the size are applied, so 1000 units at scale 0.001 and size
	 * 10 measure 10.
	 */
	public double measureText(char[] string, TextStyle params) {
		double length = 0;

		for (int x=0;x < string.length; x++) {
			double glyphWidth = getProcWidth(string[x]);

			double cw = getWidthOrDefault(string[x], glyphWidth) + (((double)params.getCharSpacing()/(fontMatrix.getScaleX() * getSize())));
			if (string[x] == ' ') {
				cw += (double)params.getWordSpacing()/(fontMatrix.getScaleX() * getSize());
			}

			length += cw;
		}		

		length = length * fontMatrix.getScaleX();

		Point2D.Double advance = new Point2D.Double(length, 0);
		AffineTransform txf = new AffineTransform();
		txf.scale(size, size);

		txf.transform(advance, advance);

		return advance.getX();
	}

	@Override
	public double getAscent() {
		// Ascent, descent and leading all come from the transformed box times size: its height,
		// its top edge and its negated bottom edge, in that order.
		return fontBBox.getHeight() * getSize();
	}

	@Override
	public double getDescent() {
		return fontBBox.getMaxY() * getSize();
	}

	@Override
	public double getLeading() {
		return -fontBBox.getMinY() * getSize();
	}

	public float getSize() {
		return size;
	}

	/**
	 * Procedures are parsed against the font's own Resources layered over the given page
	 * resources; Encoding must be a dictionary holding Differences.
	 */
	private void loadCharProcs(PdfDictionary type3FontDict, FormFieldContext resourceProvider, PageResources resources, boolean calcGlyphBounds)
			throws PDFException {
		PdfDictionary charProcDict = (PdfDictionary)type3FontDict.get("charprocs");

		PdfDictionary encodingDict = (PdfDictionary)type3FontDict.get("Encoding");
		PdfArray differences = (PdfArray)encodingDict.get("Differences"); 

		PageResources pageResources = new PageResources(resources, (PdfDictionary)type3FontDict.get("Resources"));
		
		charNames = new String[256];
		charProcs = new Hashtable();

		// The first element must be a code. Later integers restart numbering and names take
		// consecutive codes, so [65 /a /b 70 /c] gives 65=a, 66=b and 70=c.
		int charCode = (PdfUtil.toInt(differences.get(0)));
		for (int x=1;x < differences.size();x++) {
			PdfObject diffItem = differences.get(x);
			if (diffItem instanceof PdfInteger) {
				charCode = PdfUtil.toInt(diffItem);
			} else {
				String charProcName = ((PdfName)diffItem).getName();

				// Names for codes outside 0-255 are dropped, but the counter still advances, so
				// later names keep their positions.
				if (charCode >= 0 && charCode < charNames.length) {
					charNames[charCode] = charProcName;
					
					PDFStream stmCharProc = (PDFStream) charProcDict.lookup(charProcName);
					if (stmCharProc != null) {
						Vector streams = new Vector();
						streams.addElement(stmCharProc);
						//Parse the content stream and set the charProc
						ContentStreamParser parser = new ContentStreamParser(pageResources, resourceProvider);
						parser.parse(streams, null);
						// A name with no stream in CharProcs keeps its code but has no procedure,
						// so it draws nothing and its width depends on the table alone.
						charProcs.put(charProcName, parser.getOperators());
					}
				}
				
				charCode++;
			}
		}
		
		// The rebuilt box starts as an empty rectangle at the origin and grows by each procedure's
		// glyph bounds, so it always contains (0,0).
		if (calcGlyphBounds) {
			fontBBox = new Rectangle2D.Double(0, 0, 0, 0);
			Enumeration enCharProcs = charProcs.elements();
			while (enCharProcs.hasMoreElements()) {
				Vector charOps = (Vector)enCharProcs.nextElement();
				Rectangle2D glyphRect = getGlyphBounds(charOps);
				if (glyphRect != null) fontBBox.add(glyphRect);
			}
			
			
		}
	}

	/**
	 * Only the first glyph element counts; a procedure without one adds nothing to the bounds.
	 */
	private Rectangle2D getGlyphBounds(Vector ops) {
		if (ops != null) {
			for (int x=0;x < ops.size();x++) {
				GraphicsElement currentItem = (GraphicsElement)ops.elementAt(x);
				if (currentItem instanceof GlyphElement) 
					return ((GlyphElement)currentItem).getBounds();
			}
		}
		
		return null;
	}

	public int getType() {
		return 0;
	}
	
	/**
	 * called only to parse widths for type 3 fonts.
	 * The rest of the font metrics are obtained from the character procedures
	 */
	public void setWidths(int first, int last, double[] widths) {
		firstChar = first;
		lastChar = last;
		
		// The widths are copied, so later changes to the caller's array have no effect; a null
		// array keeps any earlier widths.
		if (widths != null) {
			this.widths = new double[widths.length];
			for (int x = 0;x < widths.length;x++) {
				this.widths[x] = widths[x];
			}
		}
	}
	
	protected double getWidthOrDefault(char code, double defaultW) {
		// The default is multiplied by size before the inherited lookup and the result divided by
		// size, so a default of 0.5 at size 10 goes in as 5, and a returned 5 comes back as 0.5.
		double scaledWidth = super.getWidthOrDefault(code, defaultW * size);
		
		return scaledWidth / size;
	}
}
