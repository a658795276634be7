/*
 * Plays raw audio bytes in a given format through a Java Sound source line, with a button that
 * toggles playback and a slider showing progress. Starting opens the line and launches two
 * threads: one writes and drains all the data and then stops playback, the other polls the line
 * position every half second to move the slider. The line field is shared among them; stopPlayback
 * closes it and sets it to null under the object's lock, which ends the slider thread.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfViewer.icons.PlayIcon;
import com.solvalio.pdfViewer.icons.RoundedRectIcon;
import com.solvalio.pdfViewer.panels.attachments.AttachmentToolbar;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Plays sound annotation data and provides a play button and a progress
 * slider for it.
 */
public class SoundPlayer implements ActionListener {
	private JSlider slider = null;
	private JButton playButton = null;
	private JPanel panel = null;

	private Icon playIcon = new PlayIcon(FontSizeUtil.getScaledSize(16));
	private Icon stopIcon = new RoundedRectIcon(FontSizeUtil.getScaledSize(16));

	/**
	 * actionPerformed treats a non-null line as playing and stops it; a null line starts playback.
	 */
	private SourceDataLine line = null;

	private boolean playing = false;

	private byte[] audioData = null;
	private AudioFormat format = null;

	private static String PLAY_COMMAND = "Play"; //$NON-NLS-1$
	
	public SoundPlayer (byte[] audioData, AudioFormat format) {
		this.audioData = audioData;
		this.format = format;
		
		getPlayButton().setActionCommand(PLAY_COMMAND);
		getPlayButton().addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// The command is compared by reference with the constant the constructor set on the
		// button.
		if (ae.getActionCommand() == PLAY_COMMAND) {
			if (line == null)
				startPlayback();
			else
				stopPlayback();
		}
	}
	
	public void stopPlayback() {
		playing = false;

		// Shares the lock with the slider thread so it never reads a line that is being closed.
		synchronized (this) {
			if (line != null) {
				line.stop();
				line.close();
				line = null;
			}
		}

		getPlayButton().setIcon(playIcon);
		getSlider().setValue(0);
	}

	public void startPlayback() {

		if (audioData == null || format == null)
			return;
		
		playing = true;

		getPlayButton().setIcon(stopIcon);

		try {
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
			if (AudioSystem.isLineSupported(info)) {
				line = (SourceDataLine) AudioSystem.getLine(info);
				line.open(format);
				line.start();

				
				// Start thread to play sound.
				new Thread() {
					@Override
					public void run() {
						// write and drain block until the data has been played, after which this
						// thread resets the player through stopPlayback.
						line.write(audioData, 0, audioData.length);
						line.drain();
						stopPlayback();
					}
				}.start();
				
				
				// Start thread to update slider as sound plays
				new Thread() {
					@Override
					public void run() {
						while (line != null) {
							try {
								sleep(500);
							} catch (Throwable t) {}
							
							synchronized (SoundPlayer.this) {
								if (line  != null) {
									// Position in seconds over total seconds, times 100; with the
									// slider's default range of 0 to 100 this is the percent
									// played, e.g. 0.5 s into a 2 s sound gives 25.
									int percentage = (int) (line.getMicrosecondPosition() / 1E06 / getDuration() * 100.0);
									getSlider().setValue(percentage);
								}
							}
						}
					}
				}.start();
				
			}
		} catch (Throwable t) {
			MessageDialog.showErrorWithException(null, Messages.bundle.getString("PlaySound"), t.getMessage(), t); //$NON-NLS-1$
		}
	}
	
	public double getDuration() {
		if (audioData == null || format == null)
			return 0;
		
		// Bytes times 8 give bits; dividing by bits per sample, sample rate and channels gives
		// seconds. For 176400 bytes of 16-bit stereo at 44100 Hz: 1411200 / 16 / 44100 / 2 = 1
		// second.
		return audioData.length * 8.0 / format.getSampleSizeInBits() / format.getSampleRate() / format.getChannels();
	}

	public boolean isPlaying() {
		return playing;
	}
	
	/**
	 * The slider indicating the progress of the sound relative to the entire
	 * length.
	 * 
	 * @return slider
	 */
	public JSlider getSlider() {
		if (slider == null) {
			slider = new JSlider();

			slider.setValue(0);
		}

		return slider;
	}

	/**
	 * Play Button
	 * 
	 * @return the button that starts and stops playback
	 */
	public JButton getPlayButton() {
		if (playButton == null) {
			playButton = new JButton(playIcon);
			playButton.setFocusable(false);
			
			playButton.setPreferredSize(AttachmentToolbar.smallButtonSize);
			playButton.setMargin(new Insets (0, 0, 0, 0));
		}

		return playButton;
	}
	
	/**
	 * Returns the main content panel, which contains the play button and
	 * progress bar.
	 * 
	 * @return the content panel
	 */
	public JPanel getPanel () {
		if (panel == null) {
			panel = new JPanel (new BorderLayout (5, 0));
			panel.add(getPlayButton(), BorderLayout.WEST);
			panel.add(getSlider(), BorderLayout.CENTER);
		}
		
		return panel;
	}
}
