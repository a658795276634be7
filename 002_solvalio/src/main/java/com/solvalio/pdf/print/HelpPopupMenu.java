/*
 * Puts the text in a read-only text area rather than a menu item, so line breaks survive. The font
 * and colours are read from the look and feel's tooltip keys.
 */
package com.solvalio.pdf.print;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A popup that shows a help text, its lines as given (line breaks kept), in the colours of a
 * tooltip.
 */
@SuppressWarnings("serial")
public class HelpPopupMenu extends JPopupMenu {

	public HelpPopupMenu(String text) {
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		// Not focusable, so showing the popup leaves the focus with the component it explains.
		area.setFocusable(false);
		area.setFont(UIManager.getFont("ToolTip.font"));
		area.setBackground(UIManager.getColor("ToolTip.background"));
		area.setForeground(UIManager.getColor("ToolTip.foreground"));
		area.setMargin(new Insets(4, 6, 4, 6));
		setBorder(BorderFactory.createLineBorder(UIManager.getColor("ToolTip.foreground")));
		add(area);
	}
}
