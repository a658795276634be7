package com.solvalio.pdf.shape.group;

import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.util.DebugLog;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * A text match together with the text before and after it and the
 * index of the page on which it was found.
 */
public class SearchResult extends TextMatch {
	public String before;
	public String after;
	public int pageIndex;
	
	/**
	 * Construct result with provided context and info.
	 * 
	 * @param pageIndex			page index on which result found
	 * @param before			text before match
	 * @param text				text in result match
	 * @param after				text after match
	 * @param shape				shape of result match
	 * @param quads				quads in result match
	 * @param width				width of match text
	 */
	public SearchResult(
			int pageIndex,
			String before, 
			String text, 
			String after, 
			Shape shape, 
			List<Point2D[]> quads, 
			double width) 
	{
		super(text, shape, width, quads);
		
		this.before = before;
		this.after = after;
		this.pageIndex = pageIndex;
	}
	
	/**
	 * Construct contextual result from existing search result.
	 * 
	 * @param pageIndex			page index on which result found
	 * @param before			text before match
	 * @param after				text after match
	 * @param result			a prior match result
	 */
	public SearchResult(
			int pageIndex,
			String before, 
			String after,
			TextMatch result) 
	{
		super(result.text(), result.shape(), result.width(), result.quads());
		
		this.before = before; 
		this.after = after;
		this.pageIndex = pageIndex;
	}
	
	@Override
	public TextPositionWithContext toTextPositionWithContext(
			AffineTransform viewTransform, 
			AffineTransform pageTransform,
			int pageNumber) {
		Shape shape2 = pageTransform.createTransformedShape(shape());
		List<Point2D[]> quads2 = transformQuads(pageTransform);

		AffineTransform inverse;
		try {
			// View-from-page transform: inverse of the page transform followed by the view
			// transform. If the page transform cannot be inverted the view transform alone is
			// used.
			inverse = pageTransform.createInverse();
			inverse.preConcatenate(viewTransform);
		} catch (NoninvertibleTransformException e) {
			inverse = viewTransform;
			DebugLog.report(new RuntimeException(e));
		}
		
		return new TextPositionWithContext(
				pageIndex, 
				before, 
				text(),
				after, 
				shape2,
				quads2,
				quads(),
				inverse);
	}
	
}
