package com.solvalio.pdf.dialogs;

import java.awt.Color;

import javax.swing.text.JTextComponent;

/**
 * Interface to apply formatting in a {@link JTextComponent}
 */
public interface TextComponentHandler {
	
	/**
	 * Apply formatting
	 */
	public void applyFormatting(JTextComponent component, boolean isBold, boolean isItalic, boolean isUnderline);
	
	/**
	 * Remove all formatting
	 */
	public void clearFormatting(JTextComponent component);
	
	/**
	 * Return true if this component is formatted
	 */
	public boolean isFormatted(JTextComponent component);
	
	/**
	 * Apply text color
	 */
	public void setTextColor(Color textColor);
	
	/**
	 * Bold text selection
	 */
	public void setBold(boolean bold);
	
	/**
	 * Italicize text selection
	 */
	public void setItalic(boolean italic);
}
