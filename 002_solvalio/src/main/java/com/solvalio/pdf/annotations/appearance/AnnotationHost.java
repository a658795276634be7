package com.solvalio.pdf.annotations.appearance;

import java.awt.BasicStroke;
import java.awt.Color;
import com.solvalio.pdf.dialogs.FontInfo;
import java.util.Vector;

/**
 * Editable style properties of an annotation, with keys naming each
 * property.
 *
 */

public interface AnnotationHost {
	/**
	 * Interface fields are implicitly static and final, so each key is a single shared instance.
	 * LineEndingType does not override equals, so keys match only by identity.
	 */
	LineEndingType colorKey = new LineEndingType("COLOR");
	LineEndingType opacityKey = new LineEndingType("OPACITY");
	LineEndingType lineWidthKey = new LineEndingType("LINE_WIDTH");
	LineEndingType internalColorKey = new LineEndingType("INTERNAL_COLOR");
	LineEndingType lineStartKey = new LineEndingType("LINE_START");
	LineEndingType lineEndKey = new LineEndingType("LINE_END");
	LineEndingType borderColorKey = new LineEndingType("BORDER_COLOR");
	LineEndingType textColorKey = new LineEndingType("TEXT_COLOR");
	LineEndingType alignHorizontalKey = new LineEndingType("ALIGN_HORIZONTAL");
	LineEndingType alignVerticalKey = new LineEndingType("ALIGN_VERTICAL");
	LineEndingType fontKey = new LineEndingType("FONT");
	LineEndingType underlineKey = new LineEndingType("UDERLINE");
	LineEndingType strikethroughKey = new LineEndingType("STRIKETHROUGH");
	LineEndingType borderStyleKey = new LineEndingType("BORDER_STYLE");
	LineEndingType roundableCornersKey = new LineEndingType("ROUNDABLE_CORNERS");
	LineEndingType canCloudKey = new LineEndingType("CAN_CLOUD");
	/**
	 * What a page text element offers the property tools: its text, and its text style.
	 */
	LineEndingType TEXT_EDIT = new LineEndingType("TEXT_EDIT");
	LineEndingType TEXT_STYLE = new LineEndingType("TEXT_STYLE");
	/**
	 * What a form widget passes on to another widget: its field's properties, its appearance
	 * (font, colors, caption), its border and its actions.
	 */
	LineEndingType WIDGET_TRANSFER_FIELD = new LineEndingType("WIDGET_FIELD");
	LineEndingType WIDGET_TRANSFER_APPEARANCE = new LineEndingType("WIDGET_APPEARANCE");
	LineEndingType WIDGET_TRANSFER_BORDER = new LineEndingType("WIDGET_BORDER");
	LineEndingType WIDGET_TRANSFER_ACTIONS = new LineEndingType("WIDGET_ACTIONS");

	/**
	 * Returns the current annotation color.
	 */
	public Color getColor();

	/**
	 * Set the current annotation color to be used when annotation is drawn.
	 */
	public void setColor(Color c);

	/**
	 * Returns the current annotation based opacity.
	 */
	public float getOpacity();

	/**
	 * Sets the annotation opacity.
	 */
	public void setOpacity(float percent);

	/**
	 * Returns the desired line width.
	 */
	public double getStrokeWidth();

	/**
	 * Set the desired width for the the developed annotation.
	 */
	public void setStrokeWidth(double width);

	/**
	 * 
	 * @return the desired width for the line of bordered annotation (rectangular and circular)
	 */
	double getBorderWidth();
	/**
	 * set the desired width for the line of bordered annotation (rectangular and circular)
	 * @param width
	 */
	void setBorderWidth(double width);
	/**
	 * Return the color to fill bordered/closed shape.
	 */
	public Color getInternalColor();

	/**
	 * Set the color to use when filling the bordered or closed shape.
	 */
	public void setInternalColor(Color c);

	/**
	 * Return the color to for bordered annotation
	 */
	public Color getBorderColor();
	/**
	 * Sets the border color.
	 */
	public void setBorderColor(Color c);
	
	
	/**
	 * Get the line start style.
	 */
	public int getLineStartStyle();

	/**
	 * Set the line start style.
	 */
	public void setLineStartStyle(int style);

	/**
	 * Get the line end style.
	 */
	public int getLineEndStyle();

	/**
	 * Set the line end style.
	 */
	public void setLineEndStyle(int style);

	/**
	 * Returns the color of the text in the annotation if any
	 */
	public Color getTextColor() ;

	/**
	 * Sets the color of the current annotation text
	 * @param c Annotation text color.
	 */
	public void setTextColor(Color c);

	/**
	 * Returns the horizontal alignment of the current annotation's text.
	 * 
	 * @return custom horizontal Alignment
	 */
	public int getAlignHorizontal();
	
	/**
	 * Sets the horizontal alignment of the current annotation's text.
	 * 
	 * @param a
	 *            custom horizontal Alignment constant.
	 */
	public void setAlignHorizontal(int a) ;
	
	/**
	 * Get vertical alignment.
	 */
	public int getAlignVertical();
	/**
	 * Sets the vertical alignment of the text of the current annoation
	 * 
	 * @param a
	 *            vertical alignment
	 */
	public void setAlignVertical(int a);
	/**
	 * Returns the font of the text in an annotation
	 */
	public FontInfo getFont();
	

	/**
	 * Sets the font of the text of the current annotation
	 */
	public void setFont(FontInfo font);
	
	/**
	 * Returns the current stroke used by the annotation.
	 */
	public BasicStroke getStroke();
	
	/**
	 * Sets whether the border of a box annotation has rounded corners.
	 */
	public void setRoundedBorder(boolean enabled);
	
	/**
	 * Sets the intensity of a cloudy border (/BE /I); 0 draws no clouds.
	 */
	public void setCloudIntensity(int intensity) ;
	
	/**
	 * sets the type of the border style
	 */
	public void setBorderStyle(char borderType) ;
	
	/**
	 * sets stroke of the annotation
	 */
	public void setStroke(BasicStroke stroke) ;
	
	/**
	 * Keys of the style properties this annotation lets be edited. Callers compare them by
	 * identity against the constants above.
	 */
	public Vector<LineEndingType> getTransferables() ;
	
	/**
	 * Key object whose name is used only for toString. A new instance with the same name does not
	 * equal an existing key.
	 */
	class LineEndingType{
		private String name;
		public LineEndingType(String ename){
			name = ename;
		}
		@Override
		public String toString(){
			return name;
		}
	}
}
