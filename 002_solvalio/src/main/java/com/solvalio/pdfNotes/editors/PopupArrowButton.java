/*
 * A button with a small arrow at its right edge. A click on the arrow strip opens the attached
 * popup menu, and a click elsewhere fires the ordinary action. Mouse motion keeps overArrow
 * current, and fireActionPerformed reads it to swallow the normal action when the menu opens
 * instead. With no menu, or an empty one, an arrow click fires the action through fireAction.
 */
package com.solvalio.pdfNotes.editors;

import com.solvalio.pdf.print.HoverButton;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class PopupArrowButton extends HoverButton implements MouseListener, MouseMotionListener {
	JPopupMenu popupMenu = null;
	private int iconShift = 0;
	boolean overArrow = false;

	public PopupArrowButton() {
		super();
		setIcon(null);
		setVerticalTextPosition(SwingConstants.CENTER);
		setHorizontalTextPosition(SwingConstants.LEFT);
		addMouseMotionListener(this);
		addMouseListener(this);
		setFocusPainted(false);
	}

	/**
	 * The arrow strip starts one icon width, less iconShift and the right inset, from the right
	 * edge; y is not checked.
	 */
	private boolean isInArrowArea(int x, int y) {
		if (x < getWidth() - getIcon().getIconWidth() + iconShift - getInsets().right || x > getWidth() - 1) {
			return false;
		}
		return true;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Only plain moves update the flag; drags leave it unchanged.
		overArrow = isInArrowArea((int) e.getPoint().getX(), (int) e.getPoint().getY());
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Resetting on exit keeps a later action from being suppressed.
		overArrow = false;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (!isEnabled()) {
			return;
		}

		if ((popupMenu == null || popupMenu.getComponentCount() == 0) && overArrow) {
			fireAction(new ActionEvent(this, 0, ""));
		} else if (overArrow || e.isPopupTrigger()) {
			popupMenu.setVisible(true);
			popupMenu.show(this, 0, getHeight());
		}
	}

	public void fireAction(ActionEvent e) {
		// The event passed in is ignored, and a new one with command ACTION is fired instead.
		this.fireActionPerformed(new ActionEvent(this, 0, "ACTION"));
	}

	public void paint(Graphics g) {
		super.paint(g);
		// Draws the shared ColorButton arrow image one pixel from the right edge, vertically
		// centered, over the normal button painting.
		g.drawImage(ColorButton.getArrowImage(), getWidth() - ColorButton.getArrowImage().getWidth() - 1,
				(getHeight() - ColorButton.getArrowImage().getHeight()) / 2, null);

	}

	public void setPopupMenu(JPopupMenu popup) {
		popupMenu = popup;
	}

	public JPopupMenu getPopupMenu() {
		return popupMenu;
	}

	protected void fireActionPerformed(ActionEvent ae) {
		// Suppresses the normal action while the cursor is over the arrow and a non-empty menu
		// exists, so opening the menu does not also fire it.
		if (popupMenu != null && popupMenu.getComponentCount() > 0 && overArrow) {
			return;
		}
		super.fireActionPerformed(ae);
	}
}
