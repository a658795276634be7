/*
 * Searches only the bar's direct children and returns the first JToggleButton whose action command
 * equals the given one, or null when none matches.
 */
package com.solvalio.pdfNotes;

import java.awt.Component;

import javax.swing.JToggleButton;

/**
 * Finds the button of a tool on the editor's annotation tool bar by its action command.
 */
public class ToolButtons {
	public static JToggleButton of(AnnotationToolbar bar, String command) {
		for (Component c : bar.getComponents())
			if (c instanceof JToggleButton && command.equals(((JToggleButton) c).getActionCommand()))
				return (JToggleButton) c;
		return null;
	}
}
