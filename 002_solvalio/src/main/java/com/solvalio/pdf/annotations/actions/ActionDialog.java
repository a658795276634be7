/*
 * Shows a sound annotation's dialog and ties it to the dialog's sound player. The constructor
 * builds the dialog, points its close button back at this listener and centers it over the owner
 * window. show starts playback if none is running before making the dialog visible. hide only
 * stops playback, and isDialogVisible reports whether playback is running rather than whether the
 * window is showing.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.annotations.appearance.SoundAnnotation;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

/*
 * A class that manages sound dialogs
 */
public class ActionDialog implements ActionListener {

	private Window ownerWindow = null;
	private SoundDialog dialog = null;
	
	private static final String CLOSE_COMMAND = "Close"; //$NON-NLS-1$
	
	public ActionDialog(Window ownerWindow, SoundAnnotation annotation, String title) {
		dialog = SoundDialog.create(annotation, ownerWindow);
		this.ownerWindow = ownerWindow;		
		dialog.setTitle(title);
		dialog.getCloseButton().setActionCommand(CLOSE_COMMAND);
		dialog.getCloseButton().addActionListener(this);
		centerDialog(this.ownerWindow, dialog);
	}
	
	public void show(){
		if (!dialog.getSoundPlayer().isPlaying()){
			dialog.getSoundPlayer().startPlayback();
		}
		dialog.setVisible(true);
	}
	
	public void hide(){
		dialog.getSoundPlayer().stopPlayback();
	}
	
	public boolean isDialogVisible(){		
		return dialog.getSoundPlayer().isPlaying();
	}
		

	/**
	 * Each offset is half the size difference, e.g. an 800x600 parent and a 400x200 dialog give
	 * offsets 200 and 200. Owners whose class name contains the marker are positioned from their
	 * on-screen location. All others use getX/getY, and each coordinate is clamped so it never
	 * goes below zero.
	 */
	public static void centerDialog(Window parent, JDialog dialog) {
		int offsetX = (parent.getWidth() - dialog.getWidth()) / 2;
		int offsetY = (parent.getHeight() - dialog.getHeight()) / 2;

		if (parent.getClass().getName() != null && parent.getClass().getName().toLowerCase().indexOf("iexplorer")!=-1) //$NON-NLS-1$
			dialog.setLocation(parent.getLocationOnScreen().x + offsetX, parent.getLocationOnScreen().y + offsetY);
		else
			dialog.setLocation(Math.max(parent.getX() + offsetX, 0), Math.max(parent.getY() + offsetY, 0));
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand() == CLOSE_COMMAND){
			dialog.dispose();
		}		
	}

	
}
