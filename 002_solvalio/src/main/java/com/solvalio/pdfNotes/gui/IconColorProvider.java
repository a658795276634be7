package com.solvalio.pdfNotes.gui;

import java.awt.Color;

/**
 * A component that gives the tool icons painted on it their color (see ToolIcon).
 */
public interface IconColorProvider {

	/**
	 * The color the tool icon is painted in.
	 */
	public Color getIconColor();
}
