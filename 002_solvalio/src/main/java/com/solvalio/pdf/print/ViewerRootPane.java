/*
 * Gives the root pane an OverlayPanel as its content pane, replacing Swing's default.
 */
package com.solvalio.pdf.print;

import java.awt.Container;

import javax.swing.JRootPane;

public class ViewerRootPane extends JRootPane {

	@Override
	protected Container createContentPane() {
		return new OverlayPanel();
	}
}
