/*
 * Gives the dialogs one shared base class and a shared result code; the constructors only pass the
 * owner on.
 */
package com.solvalio.pdf.print;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.JOptionPane;

/**
 * The base of the viewer's and the editor's dialogs: a dialog that Esc closes. A dialog shown
 * through a static method reports how it was left with these codes; CANCEL when it was
 * cancelled or closed.
 */
public class BaseDialog extends EscapeDialog {
	private static final long serialVersionUID = 1L;

	/** The dialog was cancelled or closed without a choice. */
	public static final int CANCEL = JOptionPane.CANCEL_OPTION;

	public BaseDialog() throws HeadlessException {
		super();
	}

	public BaseDialog(Dialog owner) throws HeadlessException {
		super(owner);
	}

	public BaseDialog(Frame owner) throws HeadlessException {
		super(owner);
	}
}
