package com.solvalio.pdf.javascript;

import java.awt.geom.AffineTransform;

import org.mozilla.javascript.ScriptableObject;

/**
 * <p>Transform Method</p>
 * <p>public Array transform(Array pt)</p>
 * <p>Applies the matrix to the point(s) (pt) and returns the corresponding
 * 	transformed point(s).</p>
 * 
 * <p>FromRotated Method</p>
 * <p>public Matrix2D fromRotated(Doc doc, Integer nPageNum)</p>
 * <p>Takes the crop box offset and the rotation of a page into account in the
 * 	transform.</p>
 * <p>doc The Doc object of the document that contains the page.</p>
 * <p>nPageNum The page number (defaults to 0).</p>
 */
@SuppressWarnings("serial")
public class Matrix2D extends ScriptableObject {
	/**
	 * Coefficients in the flat order used by AffineTransform(double[]): {m00, m10, m01, m11, m02,
	 * m12}. fromRotated and transform both depend on this order.
	 */
	double scaleX;
	double shearY;
	double shearX;
	double scaleY;
	double translateX;
	double translateY;

	/***
	 * Initialize an identity transform with scaleX and scaleY set to 1. 
	 */
	public Matrix2D() {
		this.scaleX = 1.0;
		this.scaleY = 1.0;
	}
	
	/***
	 * Construct a transform with the given values, in the order used by
	 * {@link AffineTransform#AffineTransform(double[])}.
	 */
	public Matrix2D (double scaleX, double shearY, double shearX, double scaleY, double translateX, double translateY) {
		this.scaleX = scaleX;
		this.shearY = shearY;
		this.shearX = shearX	;
		this.scaleY = scaleY;
		this.translateX = translateX;
		this.translateY = translateY;
	}
	
	
	public void jsConstructor() {
	}

	@Override
	public final String getClassName() {
		return "Matrix2D";
	}

	/**
	 * Concatenates the crop box offset and the rotation of the given page onto
	 * this matrix.
	 * 
	 * @param doc
	 *            The Doc object that contains the page.
	 * @param nPageNum
	 *            The page number, 0 if null.
	 * @return This Matrix2D object.
	 */
	public Object jsFunction_fromRotated(Doc doc, Integer nPageNum) {
		//get current transform
		AffineTransform at = new AffineTransform(new double[] {scaleX, shearY, shearX, scaleY, translateX, translateY});
		
		Double[] cropBox; 
		Double[] mediaBox; 
		double pageWidth;
		double pageHeight;
		double pageRot;
		
		if (nPageNum == null) {
			nPageNum = new Integer(0);
		}
		
		cropBox = doc.jsFunction_getPageBox("Crop", nPageNum);
		mediaBox = doc.jsFunction_getPageBox("Media", nPageNum);
		// Height is box[1]-box[3] and width is box[2]-box[0], so a media box of {0, 792, 612, 0}
		// gives height 792 and width 612.
		pageHeight = mediaBox[1]-mediaBox[3];
		pageWidth = mediaBox[2]-mediaBox[0];
		pageRot = doc.jsFunction_getPageRotation(nPageNum).intValue();
				
		// The crop offset is relative to the media box. rotate and translate append to it, so a
		// point is translated, then turned a quarter turn per step (asin(1) is pi/2), then offset.
		AffineTransform crop = new AffineTransform (1,0,0,1, cropBox[0]-mediaBox[0], cropBox[3]-mediaBox[3]);
		// Only 90, 180 and 270 add a rotation; any other value leaves just the crop offset.
		if (pageRot == 90) {
			crop.rotate(Math.asin(1));
			crop.translate(pageHeight, 0);
		} else if (pageRot == 180) {
			crop.rotate(2. * -Math.asin(1));
			crop.translate(pageWidth, pageHeight);
		} else if (pageRot == 270) {
			crop.rotate(-Math.asin(1));
			crop.translate(0, pageWidth);
		}
		
		// Concatenation applies the page transform to a point before the existing matrix.
		at.concatenate(crop);		

		double[] matrix = new double[6];
		at.getMatrix(matrix);
		scaleX = matrix[0];
		shearY = matrix[1];
		shearX = matrix[2];
		scaleY = matrix[3];
		translateX = matrix[4];
		translateY = matrix[5];	
		return this;
	}

	
	/**
	 * Takes a flat array x0, y0, x1, y1... of Doubles, or an array of such arrays handled one by
	 * one. An odd trailing value stays null, and a non-array gives an empty array.
	 */
	public Object[] jsFunction_transform(Object pts) {
		Object[] ret = new Object[0];
	
		if (pts instanceof Object[]) {
			Object[] points = (Object[]) pts;
			ret = new Object[points.length];
			
			if (points[0] instanceof Object[]) {
				for (int i = 0; i < points.length; i++) {
					ret[i]=jsFunction_transform((Object[])points[i]);
				}
			} else {
				// With translateX 10 and otherwise identity, [1, 2] becomes [11, 2].
				for (int i = 0; i+1 < points.length; i+=2) {
					ret[i]= scaleX * ((Double)points[i]).doubleValue() + shearX * ((Double)points[i+1]).doubleValue()+translateX;
					ret[i+1]= shearY * ((Double)points[i]).doubleValue() + scaleY * ((Double)points[i+1]).doubleValue()+translateY;				
				}
			}
			
			return ret;
		}
		return ret;
	}
	
	
}
