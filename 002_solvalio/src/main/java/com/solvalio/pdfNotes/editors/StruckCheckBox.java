/*
 * Check box that can be marked with a red cross, drawn over its box area after normal painting.
 * mark() sets the flag and any item state change clears it, so the cross lasts only until the box
 * is toggled.
 */
package com.solvalio.pdfNotes.editors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class StruckCheckBox extends JCheckBox implements ItemListener {
	private boolean mark = false;

	public StruckCheckBox(String text) {
		super(text);
		addItemListener(this);
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		mark = false;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (mark) {
			Color c = g.getColor();
			Rectangle r = new Rectangle(getSize());
			g.setColor(Color.red);
			// Clipping before drawing keeps the cross inside the box area, whose corners shift
			// with the button margins.
			g.clipRect(r.x + 3 + getMargin().left, r.y + 4 + getMargin().top, r.x + 11 + getMargin().left * 2, r.y + 12 + getMargin().top * 2);
			g.drawLine(r.x + 3 + getMargin().left, r.y + 4 + getMargin().top, r.x + 11 + getMargin().left * 2, r.y + 12 + getMargin().top * 2);
			g.drawLine(r.x + 3 + getMargin().left, r.y + 12 + getMargin().top * 2, r.x + 11 + getMargin().left * 2, r.y + 4 + getMargin().top);
			g.setColor(c);
		}
	}

	public void mark() {
		mark = true;
	}

	public boolean isMarked() {
		return mark;
	}
}
