/*
 * Holds the ordered sequences of a set-OCG-state action. Each Sequence pairs one OCG_ACTION
 * constant with the layers it applies to, and they run in list order, so a later sequence can undo
 * an earlier one.
 */
package com.solvalio.pdf.actions;

import com.solvalio.pdf.dialogs.Messages;

import java.util.Vector;

/**
 * A set-OCG-state action (/S /SetOCGState): turns optional content layers on, off, or toggles
 * them. Its /State array is read as a list of sequences, each a state and the layers it applies
 * to, run in order.
 */
public class SetOCGState extends Action {
	public static final String ACTION_TYPE = "SetOCGState";
	public static final String ACTION_TYPE_DESCRIPTION = Messages.getString("SetOCGStateAction");

	/**
	 * Codes stored in Sequence.ocgAction: 0 on, 1 off, 2 toggle.
	 */
	public static final int OCG_ACTION_ON = 0;
	public static final int OCG_ACTION_OFF = 1;
	public static final int OCG_ACTION_TOGGLE = 2;

	/**
	 * One run of the /State array: a state (one of the OCG_ACTION values) and its layers.
	 */
	public static class Sequence {
		private int ocgAction;
		/**
		 * The element type is left open as Vector<?>, so users must know what the layer entries
		 * are.
		 */
		private Vector<?> layerList;

		public Sequence(int ocgAction, Vector<?> layerList) {
			this.ocgAction = ocgAction;
			this.layerList = layerList;
		}

		public int getOCGAction() {
			return ocgAction;
		}

		public Vector<?> getLayerList() {
			return layerList;
		}
	}

	private Vector<Sequence> sequenceList;

	/**
	 * The list is stored as given, without a copy.
	 */
	public SetOCGState(Vector<Sequence> sequenceList) {
		this.sequenceList = sequenceList;
	}

	public Vector<Sequence> getSequenceList() {
		return sequenceList;
	}

	@Override
	public String getActionType() {
		return ACTION_TYPE;
	}

	@Override
	public String getActionTypeDesc() {
		return ACTION_TYPE_DESCRIPTION;
	}

	@Override
	public String toString() {
		return ACTION_TYPE_DESCRIPTION;
	}
}
