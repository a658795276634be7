package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.annotations.appearance.SoundAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JPanel;

public class SoundDialog extends BaseDialog {

	private JPanel contentPanel = null;
	private JPanel buttonPanel = null;
	private JButton closeButton = null;
	private SoundPlayer player = null;
	private SoundAnnotation sound = null;

	/**
	 * Creates an instance of the SoundDialog. Appropriate constructor is
	 * called, based on parent Window instance.
	 * 
	 * @param sound
	 *            SoundAnnotation representing the sound played in this dialog.
	 * @param parent
	 *            ancestor of this dialog.
	 */
	public static SoundDialog create(SoundAnnotation sound, Window parent) {
		// Frame and Dialog owners each use their own constructor; any other Window, or null,
		// yields a dialog with no owner.
		if (parent instanceof Frame)
			return new SoundDialog((Frame) parent, sound);
		else if (parent instanceof Dialog)
			return new SoundDialog((Dialog) parent, sound);
		else
			return new SoundDialog((Frame) null, sound);
	}

	/**
	 * SoundDialog constructor where parent is a frame.
	 * 
	 * @param sound
	 *            SoundAnnotation representing the sound being played.
	 * @param parent
	 *            , ancestor of this dialog.
	 */
	private SoundDialog(Frame parent, SoundAnnotation sound) {
		super(parent);
		this.sound = sound;

		// sound must be set before initDialog, because building the content creates the player
		// from it.
		initDialog();
	}

	/**
	 * SoundDialog constructor where parent is a dialog.
	 * 
	 * @param sound
	 *            , SoundAnnotation representing the sound being played.
	 * @param parent
	 *            , ancestor of this dialog.
	 */
	private SoundDialog(Dialog parent, SoundAnnotation sound) {
		super(parent);
		this.sound = sound;

		initDialog();
	}

	/**
	 * Initialize the dialog.
	 */
	private void initDialog() {

		// Modal, so showing the dialog blocks the caller until it is closed.
		setModal(true);
		setResizable(false);
		setContentPane(buildContentPanel());
		// getCloseButton returns the same lazily created button placed in the button panel, so
		// Enter activates that button.
		getRootPane().setDefaultButton(getCloseButton());
		pack();
	}

	/**
	 * Build content panel
	 * 
	 * @return the content panel
	 */
	private JPanel buildContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new BorderLayout());
			JPanel headerPanel = new JPanel();
			headerPanel.setSize(1, 10);
			contentPanel.add(headerPanel, BorderLayout.NORTH);

			// Creating the player reads the annotation's content and format, so sound must be
			// non-null here.
			contentPanel.add(getSoundPlayer().getPanel(), BorderLayout.CENTER);

			contentPanel.add(buildButtonPanel(), BorderLayout.SOUTH);
		}
		return contentPanel;
	}

	/**
	 * Builds the button panel. It contains the closeButton component.
	 * 
	 * @return The JPanel button panel.
	 */
	private JPanel buildButtonPanel() {

		if (buttonPanel == null) {

			// Create a new BorderLayout
			buttonPanel = new JPanel(new BorderLayout());

			// Spacer panel
			JPanel tmpPanel = new JPanel();
			tmpPanel.setSize(1, 10);

			// Add the new JPanel to the original buttonPanel at the top of the
			// button panel
			buttonPanel.add(tmpPanel, BorderLayout.NORTH);

			// Add the close button to the button panel
			buttonPanel.add(getCloseButton(), BorderLayout.EAST);

		}

		return buttonPanel;
	}

	/**
	 * Get the button that closes the dialog.
	 * 
	 * @return JButton the close button component.
	 */
	public JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton(Messages.bundle.getString("Close")); //$NON-NLS-1$
		}
		return closeButton;
	}

	/**
	 * returns SoundPlayer instance used to play back sound in this dialog.
	 * 
	 * @return instance of SoundPlayer used by this dialog.
	 */
	public SoundPlayer getSoundPlayer() {
		// Built once; later calls return this player even if the annotation's data changes.
		if (player == null)
			player = new SoundPlayer(sound.getContent(), sound.getFormat());

		return player;
	}

}
