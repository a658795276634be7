/*
 * Extends the rotation, zoom, font and encoding queries of XfaContext with what a text field's
 * editor needs to check typed text. That covers the length limit, the scroll and comb flags, the
 * boxes the text is laid in, and ways to measure and wrap text in the field's font. Spacing
 * settings and font metrics come back as TextSpacing and TextLineMetrics objects.
 */
package com.solvalio.pdf.annotations.appearance;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * The text field whose text a RichFontDocument holds: besides the text box, the rules the typed
 * text must keep (length limit, no scrolling, comb cells) and the measures used to check them.
 */
public interface TextFieldContext extends XfaContext {
	/** The longest text the field takes (/MaxLen), 0 for no limit */
	public int getMaxLength();

	/** True when the text may not grow beyond the field's box */
	public boolean doNotScroll();

	public boolean isMultiLine();

	/** True when the text is spread over getMaxLength() equal cells */
	public boolean isCombFormat();

	/**
	 * Only a flag; hiding the typed characters is left to whatever shows the field.
	 */
	public boolean isPassword();

	/** The box the text is laid in, inside the border and padding, unrotated */
	public Rectangle2D getContentArea();

	public Rectangle2D getRectangle();

	/** The width of the text in the field's font */
	public double stringWidth(String text);

	/** The lines the text breaks into at that width */
	public Vector<String> wrapText(String text, double width, Vector<Integer> paragraphBreaks);

	/** The height of a line of text */
	public double getLineHeight();

	/** The width of a comb cell */
	public double getCombCellWidth();

	/** The alignment of the text: 0 centred, 4 right, else left */
	public int getAlignHorizontal();

	public double getBorderWidth();

	/** The font size of the text as shown */
	public double getFontSize();

	/** The CSS style of the text */
	public String getStyleString();

	/** The component that edits the field */
	public JComponent getComponent();

	/** The line spacing the field sets for its text */
	public TextSpacing getSpacing();

	/** The measures of the lines of the field's font */
	public TextLineMetrics getLineMetrics();
}
