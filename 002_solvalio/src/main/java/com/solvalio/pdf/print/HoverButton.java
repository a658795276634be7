/*
 * A toolbar-style button whose border shows only while the mouse is over it. It is given a fixed
 * size, never takes focus, and is not opaque. Its own mouse listener turns border painting on when
 * the mouse enters and off when it exits.
 */
package com.solvalio.pdf.print;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

public class HoverButton extends JButton implements MouseListener {
	/**
	 * A square 32 by 32 size, and a narrow 22 by 32 variant for tighter toolbars.
	 */
	public static final Dimension DEFAULT_SIZE = new Dimension(32, 32);
	public static final Dimension NARROW_SIZE = new Dimension(22, 32);

	/**
	 * A null size skips the fixed sizing, leaving the look-and-feel's size.
	 */
	public HoverButton(Dimension dim) {
		if (dim != null)
			setFixedSize(dim);

		setRolloverEnabled(true);
		setFocusPainted(false);
		setRequestFocusEnabled(false);
		setFocusable(false);
		setBorderPainted(false);

		addMouseListener(this);
		
		setOpaque(false);
	}

	public HoverButton() {
		this(DEFAULT_SIZE);
	}

	/**
	 * Sets minimum, preferred and maximum to one size, so layouts cannot stretch or shrink the
	 * button.
	 */
	public void setFixedSize(Dimension dim) {
		setMinimumSize(dim);
		setPreferredSize(dim);
		setMaximumSize(dim);
	}

	@Override
	public void mouseClicked(MouseEvent arg0) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		setBorderPainted(true);
		repaint();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		setBorderPainted(false);
		repaint();
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}
}
