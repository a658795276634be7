/*
 * Holds one line of text as two parallel arrays: glyph runs, and the gap before each run, measured
 * from the end of the previous run's advance. No method changes a line in place; appendSegment,
 * layoutIn and subLine each build and return a new line. appendSegment is the single path for
 * adding runs: a zero gap merges the run into the last segment, any other gap adds a new segment.
 * The layout, visible-range and substring methods walk the segments left to right, adding up gaps
 * and advances, and toContentStream writes the line as an array of strings and spacing numbers.
 */
package com.solvalio.pdf.text;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.objects.PdfReal;

import java.awt.geom.Rectangle2D;

public class TextLine {
	/**
	 * segments and offsets always have the same length; offsets[i] is the gap placed before
	 * segments[i].
	 */
	private GlyphRun[] segments = new GlyphRun[0];
	private double[] offsets = new double[0];
	private double originX, originY;
	private double ascent;
	private double descent;

	public TextLine(GlyphRun seg, double originX, double originY, double ascent, double descent){
		this(originX, originY, ascent, descent);
		this.segments = new GlyphRun[1];
		this.segments[0] = seg;
		this.offsets = new double[1];
		this.offsets[0] = 0;
	}

	public TextLine(double originX, double originY, double ascent, double descent){
		this.originX = originX;
		this.originY = originY;
		this.ascent = ascent;
		this.descent = descent;
	}

	private TextLine(GlyphRun[] segments, double[] offsets, double ascent, double descent, double originX, double originY){
		this(originX, originY, ascent, descent);
		this.segments = segments;
		this.offsets = offsets;
	}

	public TextLine appendSegment(GlyphRun run, double offset){
		int nSegments = segments.length;
		// The first run always becomes its own segment, even with a zero offset, because there is
		// nothing to merge it into.
		if (offset == 0 && nSegments > 0){
			// No offset: merge the run into the last segment
			GlyphRun[] newSegs = new GlyphRun[nSegments];
			System.arraycopy(segments, 0, newSegs, 0, nSegments);
			newSegs[nSegments - 1] = newSegs[nSegments - 1].concat(run);
			// The offsets array is reused because merging changes neither its length nor its
			// values.
			return new TextLine(newSegs, offsets, ascent, descent, originX, originY);
		}else{
			//Add the new segment
			GlyphRun[] newSegs = new GlyphRun[nSegments + 1];
			System.arraycopy(segments, 0, newSegs, 0, nSegments);
			newSegs[nSegments] = run;

			double[] newOffsets = new double[nSegments + 1];
			System.arraycopy(offsets, 0, newOffsets, 0, nSegments);
			newOffsets[nSegments] = offset;

			return new TextLine(newSegs, newOffsets, ascent, descent, originX, originY);
		}
	}

	public Rectangle2D getBounds(){
		// minX and maxX start at 0, so the box always contains the line origin; the vertical
		// extent is always -descent to ascent.
		double minX = 0;
		double maxX = 0;
		double x = 0;
		for (int i = 0; i < segments.length; i++){
			x += offsets[i];
			double segMinX = segments[i].getMinX(originX, originY);
			double segMaxX = segments[i].getMaxX(originX, originY);
			minX = Math.min(minX, x + segMinX);
			maxX = Math.max(maxX, x + segMaxX);
			x += segments[i].getAdvance(originX, originY);
		}

		return new Rectangle2D.Double(minX, -descent, maxX - minX, ascent + descent);
	}

	public TextLine layoutIn(Rectangle2D rc){
		TextLine newLine = new TextLine(originX, originY, ascent, descent);
		double lineX = 0;
		for (int i = 0; i < segments.length; i++){
			double segX = lineX + offsets[i];
			TextLine segLine = new TextLine(originX, originY, ascent, descent);
			// Shifting the rectangle left by segX puts it in the segment's own coordinates before
			// clipping.
			Rectangle2D.Double segRc = new Rectangle2D.Double(rc.getX() - segX, rc.getY(), rc.getWidth(), rc.getHeight());
			TextLine trim = segments[i].clip(segRc, segLine);
			newLine = newLine.appendLine(trim, offsets[i]);
			lineX = segX + segments[i].getAdvance(originX, originY);
		}
		return newLine;
	}

	private TextLine appendLine(TextLine line, double offset){
		TextLine newLine = this;
		// A clipped-away segment that has a gap still adds an empty run, so that gap keeps later
		// segments in their places; such a line no longer counts as empty.
		if (line.isEmpty() && offset != 0)
			return newLine.appendSegment(new GlyphRun(), offset);

		for (int i = 0; i < line.segments.length; i++){
			newLine = newLine.appendSegment(line.segments[i], offset + line.offsets[i]);
			// Only the first appended segment takes the outer offset; the rest keep their own
			// gaps, and a zero gap merges them.
			offset = 0;
		}

		return newLine;
	}

	public boolean isEmpty(){
		if (offsets.length == 0)
			return true;
		return false;
	}

	public double getOriginX(){
		return originX;
	}

	public double getOriginY(){
		return originY;
	}

	public PdfArray toContentStream(){
		PdfArray array = new PdfArray();

		for (int i = 0; i < segments.length; i++){
			// Gaps are written as negative thousandths, so a gap of 0.5 becomes -500; this happens
			// even when the empty run is skipped below.
			if (offsets[i] != 0)
				array.add(new PdfReal(-offsets[i] * 1000));

			GlyphRun seg = segments[i];
			if (seg.isEmpty())
				continue;

			array.add(new PDFString(seg.getEncoded()));
		}

		return array;
	}

	public double getHeight(){
		return ascent + descent;
	}

	public double getDescent(){
		return descent;
	}

	GlyphRun getSegment(int idx){
		return segments[idx];
	}

	double getOffset(int idx){
		return offsets[idx];
	}

	int getSegmentCount(){
		return segments.length;
	}

	public int[] visibleRange(Rectangle2D rc){
		int iTopLeft = 0;
		int iBtmRight = 0;

		double yStart = rc.getMinY();
		double yEnd = rc.getMaxY();
		// Example: ascent 8, descent 2, rectangle y from 0 to 10 gives an overlap of 8 - 0 = 8,
		// and 16 >= 10, so the line counts; otherwise {0, 0} is returned.
		double lRTOverlap = Math.min(ascent, yEnd) - Math.max(-descent, yStart);
		// Only count the line when at least half of its height lies inside the rectangle
		if (lRTOverlap * 2 >= (ascent + descent)){
			double xStart = rc.getMinX();
			for (int i = 0; i < segments.length; i++){
				final GlyphRun seg = segments[i];
				double lSegWdth = seg.getAdvance(originX, originY);
				// Removing the gap makes the edge position relative to the start of this segment.
				double lSegRc = xStart - offsets[i];
				if (lSegRc < lSegWdth){
					iTopLeft += seg.charsBefore(lSegRc, originX, originY);
					break;
				}
				// An edge past this segment counts all its characters and carries the leftover
				// distance on; an edge past every segment yields the full character count.
				iTopLeft += seg.getCharCount();
				xStart = lSegRc - lSegWdth;
			}

			xStart = rc.getMaxX();
			for (int i = 0; i < segments.length; i++){
				final GlyphRun seg = segments[i];
				double lSegWdth = seg.getAdvance(originX, originY);
				double lSegRc = xStart - offsets[i];
				// Here <= keeps an edge that falls exactly at a segment's end inside that segment.
				if (lSegRc <= lSegWdth){
					iBtmRight += seg.charsUpTo(lSegRc, originX, originY);
					break;
				}
				iBtmRight += seg.getCharCount();
				xStart = lSegRc - lSegWdth;
			}
		}

		return new int[] {
			iTopLeft,
			iBtmRight
		};
	}

	public TextLine subLine(int iStart, int iCount){
		if (iStart < 0 || iCount < 0)
			throw new IllegalArgumentException("Invalid range");

		TextLine subLine = new TextLine(originX, originY, ascent, descent);
		for (int i = 0; i < segments.length && iCount > 0; i++){
			final GlyphRun seg = segments[i];
			if (iStart < seg.getCharCount()){
				final GlyphRun trim = seg.subRun(iStart, Math.min(iCount, seg.getCharCount() - iStart));
				// The gap is kept only when the trimmed run starts at the segment's first
				// character. Example: segments of 3 and 4 characters, subLine(2, 3): one character
				// with gap 0, then iStart becomes 0 and two characters follow with the second
				// segment's gap.
				subLine = subLine.appendSegment(trim, iStart == 0 ? offsets[i] : 0);
				iCount -= trim.getCharCount();
			}
			iStart = Math.max(0, iStart - seg.getCharCount());
		}
		return subLine;
	}

	public int getCharCount(){
		int chars = 0;
		for (int i = 0; i < segments.length; i++)
			chars += segments[i].getCharCount();
		return chars;
	}
}
