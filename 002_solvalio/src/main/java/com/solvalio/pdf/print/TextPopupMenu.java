/*
 * Shows text in a popup menu as a read-only, word-wrapped text area inside a scroll pane, with
 * sizes scaled by the JavaVersion scale factor.
 */
package com.solvalio.pdf.print;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.solvalio.pdf.dialogs.JavaVersion;

public class TextPopupMenu extends JPopupMenu {
	private JTextArea jtaTextArea;

	public TextPopupMenu(String sText) {
		double dSizeAdjustment = JavaVersion.getScaleFactor();
		
		JScrollPane jspHolder = new JScrollPane();
		// The preferred size scales with the factor; at 1.5 it becomes 225 by 240.
		jspHolder.setPreferredSize(new Dimension((int) (150 * dSizeAdjustment), (int) (160 * dSizeAdjustment)));
		jspHolder.setSize(150, 160);
		
		jspHolder.getVerticalScrollBar().getPreferredSize();
		jspHolder.getVerticalScrollBar().setPreferredSize(new Dimension((int) (12 * dSizeAdjustment), (int) (10 * dSizeAdjustment)));
		
		add(jspHolder);
		
		jtaTextArea = new JTextArea();
		jtaTextArea.setWrapStyleWord(true);
		jtaTextArea.setLineWrap(true);
		jtaTextArea.setFont(new Font("Lucida Sans Bright", Font.PLAIN, (int) JavaVersion.getScaledFontSize(jtaTextArea.getFont().getSize(), 10)));
		jtaTextArea.setEditable(false);
		jspHolder.setViewportView(jtaTextArea);
		jtaTextArea.setText(sText);
	}
}
