/*
 * Exposes PDF-style color arrays to Rhino scripts and converts them to and from java.awt.Color. A
 * color array holds a colorspace tag ("T", "G", "RGB" or "CMYK") followed by float components.
 * getJavaColor turns such an array into an AWT color, and getColorArray does the reverse. The
 * named constants and jsFunction_equal both work through these two converters.
 */
package com.solvalio.pdf.javascript;

import com.solvalio.pdfViewer.color.CmykColorSpace;

import java.awt.color.ColorSpace;

import org.mozilla.javascript.ScriptableObject;

public class Color extends ScriptableObject {

	/**
	 * Each constant is a tag followed by its components in the range 0 to 1, and "T" has none. The
	 * getters hand out these shared arrays themselves, not copies.
	 */
	public static Object[] transparent = new Object[] { "T" };
	public static Object[] black = new Object[] { "G", 0f };
	public static Object[] white = new Object[] { "G", 1f };
	public static Object[] red = new Object[] { "RGB", 1f, 0f, 0f };
	public static Object[] green = new Object[] { "RGB", 0f, 1f, 0f };
	public static Object[] blue = new Object[] { "RGB", 0f, 0f, 1f };
	public static Object[] cyan = new Object[] { "CMYK", 1f, 0f, 0f, 0f };
	public static Object[] magenta = new Object[] { "CMYK", 0f, 1f, 0f, 0f };
	public static Object[] yellow = new Object[] { "CMYK", 0f, 0f, 1f, 0f };
	public static Object[] dkGray = new Object[] { "G", .25f };
	public static Object[] gray = new Object[] { "G", .5f };
	public static Object[] ltGray = new Object[] { "G", .75f };

	@Override
	public String getClassName() {
		return "Color";
	}
	
	/**
	 * Once the class is registered through ScriptableObject.defineClass, Rhino exposes each jsGet_
	 * method as a read-only property named after its suffix.
	 */
	public  Object jsGet_transparent() {
		return transparent;
	}

	
	public  Object jsGet_black() {
		return black;
	}

	
	public  Object jsGet_white() {
		return white;
	}

	
	public  Object[] jsGet_red() {
		return red;
	}

	
	public  Object[] jsGet_green() {
		return green;
	}

	
	public  Object[] jsGet_blue() {
		return blue;
	}

	
	public  Object jsGet_cyan() {
		return cyan;
	}

	
	public  Object jsGet_magenta() {
		return magenta;
	}

	
	public  Object jsGet_yellow() {
		return yellow;
	}

	
	public  Object jsGet_dkGray() {
		return dkGray;
	}

	
	public  Object jsGet_gray() {
		return gray;
	}

	
	public  Object jsGet_ltGray() {
		return ltGray;
	}
	
	/**
	 * Both arguments go through getJavaColor, where "T" yields null. Two transparent colors
	 * therefore compare equal, and transparent never equals any opaque color.
	 */
	public Boolean jsFunction_equal(Object c1, Object c2)
	{
		java.awt.Color colCol1 = Color.getJavaColor(QJSUtil.getArray(c1));
		java.awt.Color colCol2 = Color.getJavaColor(QJSUtil.getArray(c2));
		return colCol1 == null ? colCol2 == null : colCol1.equals(colCol2);
	}

	/**
	 * Components are read through toString, so script Doubles and numeric strings both parse. A
	 * null or empty array, or an unknown tag, gives black. A tag with too few components throws an
	 * index exception. For example, ["RGB", 1, 0, 0.5] becomes new Color(1f, 0f, 0.5f).
	 */
	public static java.awt.Color getJavaColor(Object[] jsArray)
	{
		if (jsArray == null || jsArray.length < 1)
			return java.awt.Color.black;

		if (jsArray[0].equals("T"))
			return null;
		else if (jsArray[0].equals("G")) {
			float fC = Float.parseFloat(jsArray[1].toString());
			float[] comps = new float[] { fC };
			return new java.awt.Color(ColorSpace.getInstance(ColorSpace.CS_GRAY), comps, 1);
		} else if (jsArray[0].equals("RGB")) {
			float fRed  = Float.parseFloat(jsArray[1].toString());
			float fGreen= Float.parseFloat(jsArray[2].toString());
			float fBlue = Float.parseFloat(jsArray[3].toString());
			return new java.awt.Color(fRed, fGreen, fBlue);
		} else if (jsArray[0].equals("CMYK")) {
			CmykColorSpace cs = CmykColorSpace.getInstance();
			float[] comps = new float[4];
			for (int i = 0; i < 4; i++)
				comps[i] = Float.parseFloat(jsArray[i + 1].toString());

			return new java.awt.Color(cs.getColorSpace(), comps, 1);
		} else if (jsArray[0] instanceof java.awt.Color)
			return (java.awt.Color) jsArray[0];
		
		return java.awt.Color.black;
	}
	
	/**
	 * Only a color exactly equal to Color(0,0,0,0) maps back to "T". Colors in the CMYK space keep
	 * the first four of getComponents, which also appends alpha. Other colors use one component
	 * for "G" and otherwise three for "RGB", so ["G", 0.5] round-trips unchanged.
	 */
	public static Object[] getColorArray(java.awt.Color col)
	{
		Object[] oA = null;
		if (col.equals(new java.awt.Color(0, 0, 0, 0)))
		{
			oA = new Object[] { "T" };
		} else {
			if (col.getColorSpace().equals(CmykColorSpace.getInstance().getColorSpace())) {
				float[] componentsCMYK = col.getComponents(null);
				oA = new Object[] { "CMYK", new Float(componentsCMYK[0]), new Float(
						componentsCMYK[1]), new Float(componentsCMYK[2]),
						new Float(componentsCMYK[3]) };
			} else {
				float[] comps = col.getColorComponents(null);
				if (comps.length == 1)
				{
					oA = new Object[] { "G", new Float(comps[0]) };
				} else {
					oA = new Object[] { "RGB", new Float(comps[0]),
							new Float(comps[1]), new Float(comps[2]) };
				}
			}
		}
		
		return oA;
	}

}
