/*
 * Builds a modal, fixed-size dialog for one sound annotation. The static create picks a
 * constructor from the owner's type; both constructors run initialize. initialize lays out the
 * colour picker, a read-only info area, the player panel and OK/Cancel in a MigLayout, and makes
 * OK the default button. Each child is created lazily by its getter, so initialize and outside
 * callers get the same instances. No listeners or values are set here, so filling the fields and
 * reacting to the buttons is up to the code that holds the dialog.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.actions.SoundPlayer;
import com.solvalio.pdf.annotations.appearance.SoundAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.print.BaseDialog;
import com.solvalio.pdf.print.ButtonPanel;
import com.solvalio.pdfNotes.editors.ColorButton;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

/**
 * The properties dialog of a sound annotation, driven by SoundDialog: the icon colour, a
 * description of the recorded sound, a player to listen to it, and Save (the OK button) and
 * Cancel.
 */
public class SoundPropertiesDialog extends BaseDialog {
	/**
	 * Fixed at construction; the player is built from its content and format.
	 */
	private final SoundAnnotation sound;
	private ColorButton colorPicker;
	private JTextArea infoArea;
	private SoundPlayer player;
	private JButton saveButton;
	private JButton cancelButton;

	private SoundPropertiesDialog(Frame owner, SoundAnnotation sound) {
		super(owner);
		this.sound = sound;
		initialize();
	}

	private SoundPropertiesDialog(Dialog owner, SoundAnnotation sound) {
		super(owner);
		this.sound = sound;
		initialize();
	}

	/**
	 * A Frame or Dialog owner keeps the dialog tied to its window; any other window gives an
	 * unowned dialog.
	 */
	public static SoundPropertiesDialog create(Window owner, SoundAnnotation sound) {
		if (owner instanceof Frame) {
			return new SoundPropertiesDialog((Frame) owner, sound);
		} else if (owner instanceof Dialog) {
			return new SoundPropertiesDialog((Dialog) owner, sound);
		}
		// The cast to Frame selects the Frame constructor for the null owner.
		return new SoundPropertiesDialog((Frame) null, sound);
	}

	private void initialize() {
		setModal(true);
		setResizable(false);
		// The second column grows; the info area row grows, and the push gap keeps the buttons at
		// the bottom.
		JPanel content = new JPanel(new MigLayout("fill", "[][grow]", "[][grow][][]push[]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		content.add(new JLabel(Messages.localizedStrings.getString("Color")), ""); //$NON-NLS-1$ //$NON-NLS-2$
		content.add(getColorPicker(), "wrap"); //$NON-NLS-1$
		content.add(new JScrollPane(getInfoArea()), "span 2, grow, wrap"); //$NON-NLS-1$
		content.add(getPlayerPanel().getPanel(), "span 2, growx, wrap"); //$NON-NLS-1$
		ButtonPanel buttons = ButtonPanel.create();
		buttons.addButton(getSaveButton(), "tag ok"); //$NON-NLS-1$
		buttons.addButton(getCancelButton(), "tag cancel"); //$NON-NLS-1$
		content.add(buttons, "span 2, growx"); //$NON-NLS-1$
		setContentPane(content);
		// Pressing Enter in the dialog triggers the OK button.
		getRootPane().setDefaultButton(getSaveButton());
		// Packs after all content is added, so the fixed size fits the laid-out children.
		pack();
	}

	public ColorButton getColorPicker() {
		if (colorPicker == null) {
			colorPicker = new ColorButton(false, false);
		}
		return colorPicker;
	}

	public JTextArea getInfoArea() {
		if (infoArea == null) {
			// 5 rows by 30 columns sets its preferred size; it is read-only.
			infoArea = new JTextArea(5, 30);
			infoArea.setEditable(false);
		}
		return infoArea;
	}

	/**
	 * The player of the annotation's sound (its panel holds the play button and progress slider).
	 */
	public SoundPlayer getPlayerPanel() {
		if (player == null) {
			// The sound's content and format are read only once, on the first call; later changes
			// to the annotation do not reach the player.
			player = new SoundPlayer(sound.getContent(), sound.getFormat());
		}
		return player;
	}

	public JButton getSaveButton() {
		if (saveButton == null) {
			saveButton = new JButton(Messages.localizedStrings.getString("OK")); //$NON-NLS-1$
		}
		return saveButton;
	}

	public JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(Messages.localizedStrings.getString("Cancel")); //$NON-NLS-1$
		}
		return cancelButton;
	}
}
