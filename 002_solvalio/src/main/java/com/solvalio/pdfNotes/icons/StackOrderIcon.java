/*
 * One class draws two commands, chosen once by oneStep. The boxes sit where the send icons put
 * them, but the box taking the enabled state is drawn last, at 128, so it lies over the grey ones.
 */
package com.solvalio.pdfNotes.icons;

import java.awt.Graphics2D;

/**
 * Bring to front: a fill-coloured box before two grey ones; bring forward: a fill-coloured box
 * one step before a grey one.
 */
public class StackOrderIcon extends ArrangeIcon {
	/**
	 * Fixed at construction; it picks both the drawing in drawIcon and the suffix that describe
	 * appends.
	 */
	private final boolean oneStep;

	public StackOrderIcon(int size) {
		this(size, false);
	}

	/**
	 * @param oneStep
	 *            true for bring forward (one step), false for bring to front
	 */
	public StackOrderIcon(int size, boolean oneStep) {
		super(size);
		this.oneStep = oneStep;
	}

	@Override
	public String describe() {
		return super.describe() + (oneStep ? "Forward" : "Front"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void drawIcon(Graphics2D g2, boolean enabled) {
		if (oneStep) {
			box(g2, false, 384, 384, 512, 512);
			box(g2, enabled, 128, 128, 512, 512);
		} else {
			box(g2, false, 384, 384, 448, 448);
			box(g2, false, 256, 256, 448, 448);
			box(g2, enabled, 128, 128, 448, 448);
		}
	}
}
