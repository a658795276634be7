/*
 * Exposes one PDF annotation to Rhino scripts, reading and writing the wrapped annotation in place
 * so that script changes show up on the document model. Under Rhino's defineClass convention, each
 * jsGet_/jsSet_ pair becomes a script property, so scripts see author, points, strokeColor, type
 * and width.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdf.annotations.Caret;
import com.solvalio.pdf.annotations.Circle;
import com.solvalio.pdf.annotations.FileAttachment;
import com.solvalio.pdf.annotations.FreeText;
import com.solvalio.pdf.annotations.Ink;
import com.solvalio.pdf.annotations.Line;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Polyline;
import com.solvalio.pdf.annotations.RubberStamp;
import com.solvalio.pdf.annotations.Sound;
import com.solvalio.pdf.annotations.Square;
import com.solvalio.pdf.annotations.Text;
import com.solvalio.pdf.annotations.TextMarkup;

import javax.swing.text.Highlighter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class Annotation extends ScriptableObject {
	/**
	 * The wrapped annotation. Every property call goes through it, and no accessor checks it for
	 * null.
	 */
	private com.solvalio.pdf.annotations.Annotation m_Annot;

	public Annotation(com.solvalio.pdf.annotations.Annotation annot) {
		m_Annot = annot;
	}

	public void jsConstructor() {
	}

	public String getClassName() {
		return null;
	}

	public String jsGet_author() {
		return m_Annot.getCreator();
	}

	public void jsSet_author(String s) {
		m_Annot.setCreator(s);
	}

	public Integer jsGet_page() {
		return new Integer(0);
	}

	public void jsSet_page() {

	}

	/**
	 * Only Line annotations have points. The result is two [x, y] pairs, start then end; every
	 * other annotation gives null.
	 */
	public Object[] jsGet_points() {
		if (m_Annot instanceof Line) {
			Object[] ret = new Object[][] { { ((Line) m_Annot).getX1(), ((Line) m_Annot).getY1() },
					{ ((Line) m_Annot).getX2(), ((Line) m_Annot).getY2() } };
			return ret;
		}
		return null;
	}

	/**
	 * Accepts either a Java two-dimensional array whose entries must already be Double, or a
	 * script array of two two-element arrays. For example, [[0, 0], [100, 50]] sets x1=0, y1=0,
	 * x2=100, y2=50, and Context.toNumber turns a string element such as "10" into 10.0. Non-Line
	 * annotations and any other value are ignored silently.
	 */
	public void jsSet_points(Object o) {
		if (m_Annot instanceof Line && o instanceof Object[][]) {
			Object[][] point = (Object[][]) o;
			((Line) m_Annot).setX1((Double) point[0][0]);
			((Line) m_Annot).setY1((Double) point[0][1]);
			((Line) m_Annot).setX2((Double) point[1][0]);
			((Line) m_Annot).setY2((Double) point[1][1]);
		} else if (m_Annot instanceof Line && o instanceof NativeArray) {
			NativeArray arr = (NativeArray) o;
			NativeArray p1 = (NativeArray) arr.get(0, arr);
			NativeArray p2 = (NativeArray) arr.get(1, arr);
			((Line) m_Annot).setX1(Context.toNumber(p1.get(0, p1)));
			((Line) m_Annot).setY1(Context.toNumber(p1.get(1, p1)));
			((Line) m_Annot).setX2(Context.toNumber(p2.get(0, p2)));
			((Line) m_Annot).setY2(Context.toNumber(p2.get(1, p2)));
		}
	}

	public Object[] jsGet_strokeColor() {
		return Color.getColorArray(m_Annot.getColor());
	}

	public void jsSet_strokeColor(Object color) {
		// Only a Java array is converted; any other value leaves the colour unchanged.
		if (color instanceof Object[])
			m_Annot.setColor(Color.getJavaColor((Object[]) color));
	}

	/**
	 * The checks run in order and the first match wins. A TextMarkup is named by its subtype
	 * string, and a subtype outside the four listed yields null, because the else branch holding
	 * the stamp, caret, ink, attachment and sound checks is skipped.
	 */
	public String jsGet_type() {
		if (m_Annot instanceof Text)
			return "Text";
		if (m_Annot instanceof FreeText)
			return "FreeText";
		if (m_Annot instanceof Line)
			return "Line";
		if (m_Annot instanceof Square)
			return "Square";
		if (m_Annot instanceof Circle)
			return "Circle";
		if (m_Annot instanceof Polygon)
			return "Polygon";
		if (m_Annot instanceof Polyline)
			return "PolyLine";
		if (m_Annot instanceof Highlighter.Highlight)
			return "Highlight";
		if (m_Annot instanceof TextMarkup) {
			if (((TextMarkup) m_Annot).getSubtype().equals("Highlight"))
				return "Highlight";
			if (((TextMarkup) m_Annot).getSubtype().equals("Underline"))
				return "Underline";
			if (((TextMarkup) m_Annot).getSubtype().equals("Squiggly"))
				return "Squiggly";
			if (((TextMarkup) m_Annot).getSubtype().equals("StrikeOut"))
				return "StrikeOut";
		} else {
			if (m_Annot instanceof RubberStamp)
				return "Stamp";
			if (m_Annot instanceof Caret)
				return "Caret";
			if (m_Annot instanceof Ink)
				return "Ink";
			if (m_Annot instanceof FileAttachment)
				return "FileAttachment";
			if (m_Annot instanceof Sound)
				return "Sound";
		}
		return null;
	}

	/**
	 * The script's width is the annotation's border width.
	 */
	public double jsGet_width() {
		return m_Annot.getBorderWidth();
	}

	public void jsSet_width(double w) {
		m_Annot.setBorderWidth(w);

	}
}
