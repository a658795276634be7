package com.solvalio.pdf.print;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Abstract class for a dialog that is disposed when the ESC key is pressed.
 */
public abstract class EscapeDialog extends JDialog {
	/**
	 * The action map and the input map must use this same key to link Esc to the action.
	 */
	private final String escapeKey = "esc";
	
	/**
	 * constructs a dialog with no parent
	 */
	public EscapeDialog() throws HeadlessException	{
		super();
		
		bindEscapeKey();
	}
	
	/**
	 * constructs a dialog with a specific owner
	 */
	public EscapeDialog(Dialog owner) throws HeadlessException	{
		super(owner);
		
		bindEscapeKey();
	}
	
	/**
	 * constructs a dialog with a specific owner
	 */
	public EscapeDialog(final Frame owner) throws HeadlessException	{
		super(owner);
		
		bindEscapeKey();
	}

	/**
	 * This will cause the dialog to close itself, much the way a cancel 
	 * button does when the ESC key is pressed.
	 */
	private void bindEscapeKey() {
		// Close the dialog when Esc is pressed
		getRootPane().getActionMap().put(escapeKey, createEscapeAction());
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Esc work whichever child of the dialog has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, escapeKey);
	}
	
	/**
	 * creates a {@link Action} instance, which will dispose this dialog
	 * if a certain keystroke has been entered. 
	 */
	protected Action createEscapeAction(){
		// create a new action, which will dispose this dialog
		return new AbstractAction(escapeKey){
			public void actionPerformed(ActionEvent e){
				dispose();
			}
		};
	}
}
