/*
 * Lays text onto a page one line at a time. Each showLine draws the line at the left margin on the
 * current baseline through the page. If asked, it also strokes the line's bounding box straight
 * into the content stream, then moves the baseline down one leading. The baseline is the only
 * state kept between calls, so lines appear from the top in call order. Positions are in the
 * page's space with y going down, and only the border path is mapped through pageTransform.
 */
package com.solvalio.graphics.text;

import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.output.PageContentBuilder;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.PdfFontFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Writes text onto a page line by line, top down from the top left corner of the page inside a
 * margin of an inch, in black 12 point Helvetica (the page names the font among the document's
 * fonts). With showBorders set to 1 the box of each line is stroked too.
 */
public class TextRenderer {
	private static final double MARGIN = 72;
	private static final float FONT_SIZE = 12;
	/**
	 * Lines are 14.4 units apart (12 times 1.2), and the first baseline is at 84 (margin 72 plus
	 * 12). So the third line lands at 112.8.
	 */
	private static final double LEADING = FONT_SIZE * 1.2;

	/**
	 * 1 to stroke the box of each line written.
	 */
	public int showBorders;

	private final PdfPage page;
	private final PageContentBuilder stream;
	private final AffineTransform pageTransform;
	private final Font font = new Font("Helvetica", Font.PLAIN, (int) FONT_SIZE); //$NON-NLS-1$
	/**
	 * The baseline of the next line, down from the top of the page.
	 */
	private double baseline = MARGIN + FONT_SIZE;

	/**
	 * @param page the page written on
	 * @param fonts the fonts of the page's document
	 * @param stream the page's content stream
	 * @param pageTransform the page's space (y going down from its top) to PDF space
	 */
	public TextRenderer(PdfPage page, PdfFontFactory fonts, PageContentBuilder stream, AffineTransform pageTransform) {
		this.page = page;
		this.stream = stream;
		this.pageTransform = pageTransform;
	}

	/**
	 * Writes the line below the one before; an empty line only moves down.
	 */
	public void showLine(String line) throws PDFException {
		if (line.length() > 0)
			page.drawTextString(line, font, Color.black, MARGIN, baseline, null);

		if (showBorders == 1) {
			Rectangle2D box = font.getStringBounds(line, new FontRenderContext(null, true, true));
			// The string bounds are measured from the baseline origin, with y negative above it,
			// so they are shifted to the line's place before being mapped.
			box = new Rectangle2D.Double(MARGIN + box.getX(), baseline + box.getY(), box.getWidth(), box.getHeight());
			// q and Q wrap the stroke so that the black stroke colour set by 0 G does not reach
			// later content.
			stream.appendString("q\n0 G\n"); //$NON-NLS-1$
			stream.appendPath(pageTransform.createTransformedShape(box).getPathIterator(null), 0, 0,
					PageContentBuilder.STROKE_OP);
			stream.appendString("Q\n"); //$NON-NLS-1$
		}
		baseline += LEADING;
	}
}
