/*
 * Holds the two offsets of a Td or TD operator and writes them back as operands followed by the
 * operator. SceneBase reads the offsets to move its text line, and for TD it also sets the
 * leading.
 */
package com.solvalio.pdf.content.commands;

import com.solvalio.pdf.objects.ContentStream;

/**
 * Moves to the start of the next text line, offset from the start of the current one (Td); with
 * the leading set, also sets the text leading to the negated vertical offset (TD).
 */
public class MoveTextCommand extends ContentCommand {
	private double tx;
	private double ty;
	/**
	 * Chooses TD over Td when written. SceneBase then sets the leading to minus ty, so TD 0 -14
	 * gives a leading of 14.
	 */
	private boolean setLeading;

	public MoveTextCommand(double tx, double ty) {
		this(tx, ty, false);
	}

	public MoveTextCommand(double tx, double ty, boolean setLeading) {
		this.tx = tx;
		this.ty = ty;
		this.setLeading = setLeading;
	}

	public double getX() {
		return tx;
	}

	public double getY() {
		return ty;
	}

	/**
	 * Turns the move upside down (its vertical offset negated), for text whose matrix is mirrored
	 * top to bottom, so the line starts where it did.
	 */
	public void flip() {
		ty = -ty;
	}

	/**
	 * True for TD, which also sets the leading.
	 */
	public boolean isSetLeading() {
		return setLeading;
	}

	@Override
	public void write(ContentStream out) {
		out.appendNumber(tx);
		out.appendNumber(ty);
		out.appendOperator(setLeading ? "TD" : "Td");
	}
}
