/*
 * A small question-mark label that pops up a help menu built from the text given to its
 * constructor. It opens the menu when pressed and is skipped by focus traversal.
 */
package com.solvalio.pdf.print;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdfViewer.icons.QuestionIcon;

public class PopupHelpLabel extends JLabel implements MouseListener {
	private HelpPopupMenu menu;
	
	public PopupHelpLabel(String strHelp) {
		super();
		setIcon(new QuestionIcon(FontSizeUtil.load(16)));
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		addMouseListener(this);
		menu = new HelpPopupMenu(strHelp);
	}
	
	public boolean isFocusTraversable() {
		return false;
	}
	
	public void mouseClicked(MouseEvent e) {
		
	}

	/**
	 * Opens on press rather than click, anchored at the label's right edge and top, so the help
	 * appears beside the icon.
	 */
	public void mousePressed(MouseEvent e) {
		menu.show (this, getWidth(), 0);
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}
