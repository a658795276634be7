/*
 * Runs a dialog that records from a chosen microphone, loads an audio file or plays the current
 * clip, and on Save stores the raw bytes and their format in a sound annotation. runDialog wires
 * the dialog buttons to actionPerformed, which dispatches on action command strings. Recording
 * opens a TargetDataLine, a writer thread streams it into a temporary WAVE file, and stopRecording
 * reads that file back into audioData; playback writes audioData to a SourceDataLine on its own
 * thread. micLine and playbackLine are shared with label-polling threads, are cleared under the
 * instance lock, and their null state serves as the recording and playing flag.
 */
package com.solvalio.pdfNotes.dialogs;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.DefaultComboBoxModel;

import com.solvalio.pdf.annotations.appearance.SoundAnnotation;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.MessageDialog;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdfNotes.resources.Resources;

public class SoundRecorder extends Thread implements ActionListener {
	/**
	 * Non-null while a recording is set up or running; actionPerformed toggles on it and the
	 * progress thread loops until it is cleared.
	 */
	protected TargetDataLine micLine;
	protected SourceDataLine playbackLine;
	protected AudioInputStream audioStream;
	protected File tempFile;
	private SoundAnnotation annotation;
	protected SoundRecorderDialog dialog;
	/**
	 * Current clip as raw frame bytes, paired with audioFormat; this pair is what Save hands to
	 * the annotation.
	 */
	byte audioData[];
	protected AudioFormat audioFormat;

	private static final String CANCEL_ACTION = "Cancel"; //$NON-NLS-1$
	private static final String SAVE_ACTION = "Save"; //$NON-NLS-1$
	private static final String LOAD_FILE_ACTION = "LoadFile"; //$NON-NLS-1$
	private static final String PLAY_ACTION = "Play"; //$NON-NLS-1$
	private static final String RECORD_ACTION = "Record"; //$NON-NLS-1$
	/**
	 * Only the Save action sets RESULT_SAVED, so closing the dialog any other way reports a
	 * cancel.
	 */
	private int result = RESULT_CANCELLED;
	private Thread writerThread;
	public static final int RESULT_CANCELLED = -1, RESULT_SAVED = 0;

	/**
	 * Candidate recording formats, tried in order by selectRecordingFormat: 16-bit mono at 11025
	 * Hz then 22050 Hz, then the same for stereo, each in four signed/endian variants; the first
	 * one a line matches wins.
	 */
	private static AudioFormat[] FORMATS = { new AudioFormat(11025.0f, 16, 1, true, false),
			new AudioFormat(11025.0f, 16, 1, true, true), new AudioFormat(11025.0f, 16, 1, false, true),
			new AudioFormat(11025.0f, 16, 1, false, false), new AudioFormat(22050.0f, 16, 1, true, false),
			new AudioFormat(22050.0f, 16, 1, true, true), new AudioFormat(22050.0f, 16, 1, false, true),
			new AudioFormat(22050.0f, 16, 1, false, false), new AudioFormat(11025.0f, 16, 2, true, false),
			new AudioFormat(11025.0f, 16, 2, true, true), new AudioFormat(11025.0f, 16, 2, false, true),
			new AudioFormat(11025.0f, 16, 2, false, false), new AudioFormat(22050.0f, 16, 2, true, false),
			new AudioFormat(22050.0f, 16, 2, true, true), new AudioFormat(22050.0f, 16, 2, false, true),
			new AudioFormat(22050.0f, 16, 2, false, false) };

	protected static final DecimalFormat timeFormat = new DecimalFormat("0.00"); //$NON-NLS-1$

	public static int show(Window owner, SoundAnnotation sound, boolean allowEditing) {
		SoundRecorder dialog = new SoundRecorder();
		return dialog.runDialog(owner, sound, allowEditing);
	}

	private int runDialog(Window owner, SoundAnnotation sound, boolean allowEditing) {
		annotation = sound;

		dialog = SoundRecorderDialog.create(owner);
		// Centres the dialog on the owner: for an 800-pixel owner and a 400-pixel dialog the x
		// offset is (800 - 400) / 2 = 200.
		int centerX = (owner.getWidth() - dialog.getWidth()) / 2;
		int centerY = (owner.getHeight() - dialog.getHeight()) / 2;
		dialog.setLocation(owner.getX() + centerX, owner.getY() + centerY);

		populateMixers();

		dialog.getCancelButton().setActionCommand(CANCEL_ACTION);
		dialog.getCancelButton().addActionListener(this);

		dialog.getOkButton().setActionCommand(SAVE_ACTION);
		dialog.getOkButton().addActionListener(this);

		dialog.getLoadFileButton().setActionCommand(LOAD_FILE_ACTION);
		dialog.getLoadFileButton().addActionListener(this);

		// The button from getRecordButton issues PLAY_ACTION and the one from getStopButton issues
		// RECORD_ACTION; the icon and enable changes in the start and stop methods follow this
		// pairing.
		dialog.getRecordButton().setActionCommand(PLAY_ACTION);
		dialog.getRecordButton().addActionListener(this);

		dialog.getStopButton().setActionCommand(RECORD_ACTION);
		dialog.getStopButton().addActionListener(this);

		if (!allowEditing) {
			dialog.getOkButton().setEnabled(false);
			dialog.getLoadFileButton().setEnabled(false);
		}

		dialog.pack();
		dialog.setVisible(true);

		// Returns whatever result holds once setVisible returns.
		return result;
	}

	public void actionPerformed(ActionEvent e) {
		// Commands are compared with ==, which matches because the strings set on the buttons are
		// these same constants. Save stops recording with save=true first, so a recording in
		// progress is loaded into audioData before it is stored.
		if (e.getActionCommand() == SAVE_ACTION) {
			stopRecording(true);
			stopPlayback(false);
			annotation.setContent(audioData, audioFormat);
			result = RESULT_SAVED;
			dialog.dispose();

		} else if (e.getActionCommand() == CANCEL_ACTION) {
			stopPlayback(false);
			stopRecording(false);
			result = RESULT_CANCELLED;
			dialog.dispose();

		} else if (e.getActionCommand() == LOAD_FILE_ACTION) {
			chooseAndLoadFile();

		} else if (e.getActionCommand() == PLAY_ACTION) {
			if (playbackLine == null)
				startPlayback();
			else
				stopPlayback(false);

		} else if (e.getActionCommand() == RECORD_ACTION) {
			if (micLine == null)
				startRecording();
			else
				stopRecording(true);

		}
	}

	public void startRecording() {
		// Picks micLine and audioFormat from the selected mixer; when none fits, micLine is null
		// and the method stops after a warning.
		selectRecordingFormat();

		if (micLine == null) {
			MessageDialog.showWarning(dialog, Resources.LocalizedStrings.getString("Therearenomicrophonesavailable")); //$NON-NLS-1$
			return;
		}

		dialog.getStopButton().setIcon(SoundDialog.recordIcon);
		dialog.getRecordButton().setEnabled(false);

		try {
			micLine.open(audioFormat);
		} catch (LineUnavailableException e) {
			micLine = null;
			dialog.getStopButton().setIcon(SoundDialog.noteIcon);
			dialog.getRecordButton().setEnabled(true);
			MessageDialog.showErrorWithException(dialog, dialog.getTitle(), Resources.LocalizedStrings.getString("Unabletogetmicrophone"), e); //$NON-NLS-1$
			return;
		}

		audioStream = new AudioInputStream(micLine);
		micLine.start();

		// AudioSystem.write blocks while the line delivers data, so the WAVE file is written on
		// its own thread, which stopRecording joins before reading the file. On an IO error
		// recording stops without loading anything.
		writerThread = new Thread() {
			public void run() {
				try {
					tempFile = File.createTempFile("snd", ".wav"); //$NON-NLS-1$ //$NON-NLS-2$
					AudioSystem.write(audioStream, AudioFileFormat.Type.WAVE, tempFile);
				} catch (IOException e) {
					stopRecording(false);
				}
			}
		};
		writerThread.start();

		new Thread() {
			public void run() {
				while (micLine != null) {
					try {
						Thread.sleep(500);
					} catch (Throwable t) {
					}

					// Holding the recorder lock means stopRecording cannot null micLine between
					// the check and the position read.
					synchronized (SoundRecorder.this) {
						if (micLine != null)
							dialog.getNoAudioLabel().setText(
									"Recording: " + timeFormat.format(micLine.getMicrosecondPosition() / 1E06) + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}.start();
	}

	/**
	 * Replaces audioFormat and audioData from a file. Frames are read one at a time, and the first
	 * read that returns fewer than frameSize bytes ends the loop, so end of stream or a trailing
	 * partial frame stops it; 16-bit mono has a 2-byte frame.
	 */
	private void loadAudioFile(File file) throws IOException, UnsupportedAudioFileException {
		AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
		audioFormat = fileFormat.getFormat();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int frameSize = audioFormat.getFrameSize();
		byte data[] = new byte[frameSize];
		AudioInputStream inputStream = AudioSystem.getAudioInputStream(file);

		try {
			while (inputStream.read(data) == frameSize) {
				out.write(data);
			}
		} finally {
			// release the file so that it can be deleted afterwards
			inputStream.close();
		}
		audioData = out.toByteArray();
	}

	protected void stopRecording(boolean save) {
		synchronized (this) {
			if (micLine != null) {
				micLine.stop();
				micLine.close();
				micLine = null;
			}
		}

		// Waits for the writer to finish the WAVE file before it is read; the thread check keeps a
		// thread from joining itself.
		if (save && writerThread != null && writerThread != Thread.currentThread()) {
			try {
				writerThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		// The temporary file is deleted after the load attempt whether or not it succeeded.
		if (save && tempFile != null) {
			try {
				loadAudioFile(tempFile);
			} catch (Throwable e) {
				MessageDialog.showErrorWithException(dialog, dialog.getTitle(), Resources.LocalizedStrings.getString("Errorreadingaudio"), e); //$NON-NLS-1$
			}

			tempFile.delete();
			tempFile = null;
		}

		dialog.getStopButton().setIcon(SoundDialog.noteIcon);
		dialog.getRecordButton().setEnabled(true);

		updateLengthLabel();
	}

	public void startPlayback() {
		if (audioData == null || audioFormat == null)
			return;

		// Disabling the button that issues RECORD_ACTION keeps a recording from starting during
		// playback.
		dialog.getStopButton().setEnabled(false);
		dialog.getRecordButton().setIcon(SoundDialog.recordIcon);

		try {
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
			if (!AudioSystem.isLineSupported(info)) 
				throw new LineUnavailableException("Unsupported audio format: " + audioFormat); //$NON-NLS-1$
			
			playbackLine = (SourceDataLine) AudioSystem.getLine(info);
			playbackLine.open(audioFormat);
			playbackLine.start();

			// write blocks until the whole clip is queued; stopPlayback(true) then drains the line
			// so the tail plays before it closes.
			new Thread() {
				public void run() {
					playbackLine.write(audioData, 0, audioData.length);
					stopPlayback(true);
				}
			}.start();

			new Thread() {
				public void run() {
					// Length in seconds is bytes * 8 / bits / rate / channels: 44100 bytes of
					// 16-bit mono at 11025 Hz give 44100 * 8 / 16 / 11025 = 2.00.
					double length = (double) audioData.length * 8 / audioFormat.getSampleSizeInBits()
							/ audioFormat.getSampleRate() / audioFormat.getChannels();

					while (playbackLine != null) {
						try {
							Thread.sleep(500);
						} catch (Throwable t) {
						}

						synchronized (SoundRecorder.this) {
							if (playbackLine != null) {
								double currentPosition = playbackLine.getMicrosecondPosition() / 1E06;
								dialog.getNoAudioLabel().setText(
										"Playing: " + timeFormat.format(currentPosition) + " of " + timeFormat.format(length) + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						}
					}
				}
			}.start();

		} catch (Throwable t) {
			stopPlayback(false);
			MessageDialog.showErrorWithException(
					dialog, Messages.LocalizedStrings.getString("PlaySound"), t.getMessage(), t); //$NON-NLS-1$
		}
	}

	/**
	 * The playback thread passes true once the clip is queued; a user stop passes false, so flush
	 * discards queued audio.
	 */
	protected void stopPlayback(boolean drain) {
		synchronized (this) {
			if (playbackLine != null) {
				if (drain)
					playbackLine.drain();

				playbackLine.stop();
				playbackLine.flush();
				playbackLine.close();
				playbackLine = null;
			}
		}

		dialog.getStopButton().setEnabled(true);
		dialog.getRecordButton().setIcon(SoundDialog.recordIcon); // recordIcon is the PlayIcon

		updateLengthLabel();
	}

	protected void updateLengthLabel() {
		if (audioData != null && audioFormat != null) {
			double length = (double) audioData.length * 8 / audioFormat.getSampleSizeInBits()
					/ audioFormat.getSampleRate() / audioFormat.getChannels();
			dialog.getNoAudioLabel().setText("Length: " + timeFormat.format(length) + " seconds"); //$NON-NLS-1$ //$NON-NLS-2$
		} else
			dialog.getNoAudioLabel().setText("<No Audio>"); //$NON-NLS-1$
	}

	private void chooseAndLoadFile() {
		AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes();

		String[] exts = new String[types.length];
		for (int i = 0; i < types.length; i++)
			exts[i] = types[i].getExtension();

		String filename = FileDialogs.showOpenDialog(dialog, null, false, FileDialogs.SOUND_FILES, exts, "pdf"); //$NON-NLS-1$
		if (filename != null) {
			try {
				File file = new File(filename);
				if (file.exists()) {
					loadAudioFile(file);
					updateLengthLabel();
				} else
					MessageDialog.showWarning(dialog, Resources.LocalizedStrings.getString("Filedoesnotexist") + " " + file.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Throwable x) {
				// loadAudioFile sets the format before reading the data, so a failure part-way
				// could pair a new format with old bytes; both are cleared instead.
				audioFormat = null;
				audioData = null;
				MessageDialog.showErrorWithException(dialog, Resources.LocalizedStrings.getString("LoadFile"), x.getMessage(), x); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Lists only mixers that can supply a TargetDataLine. When none do, a MixerItem with a null
	 * mixer keeps index 0 selectable, and selectRecordingFormat warns on that entry.
	 */
	private void populateMixers() {
		Mixer.Info devices[] = AudioSystem.getMixerInfo();
		Line.Info lineInfo = new Line.Info(TargetDataLine.class);
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (int i = 0; i < devices.length; i++) {
			Mixer mixer = AudioSystem.getMixer(devices[i]);
			if (mixer.isLineSupported(lineInfo))
				model.addElement(new MixerItem(mixer, devices[i]));
		}

		if (model.getSize() == 0)
			model.addElement(new MixerItem(null, null));

		dialog.getMicComboBox().setModel(model);
		dialog.getMicComboBox().setSelectedIndex(0);
	}

	private void selectRecordingFormat() {
		// Both are reset first so a failed search leaves them null, which startRecording checks.
		micLine = null;
		audioFormat = null;

		MixerItem item = (MixerItem) dialog.getMicComboBox().getSelectedItem();
		if (item == null || item.getMixer() == null) {
			MessageDialog.showWarning(dialog, Resources.LocalizedStrings.getString("NoMicrophoneSelected")); //$NON-NLS-1$
			return;
		}

		for (int x = 0; x < FORMATS.length; x++) {
			try {
				micLine = findTargetLine(FORMATS[x], item.getMixer());
				if (micLine != null) {
					audioFormat = FORMATS[x];
					return;
				}
			} catch (LineUnavailableException e) {
			}
		}

		// If we can't get the exact format we want, but there is a line
		// available, then get any old format from it
		try {
			// Fallback: takes any capture line from the mixer and uses the first listed format
			// with an unspecified rate, rebuilt at 11025 Hz with its size, channels and
			// signedness, or else the first format below 44000 Hz.
			micLine = (TargetDataLine) item.getMixer().getLine(new Line.Info(TargetDataLine.class));
			if (micLine == null)
				return;

			DataLine.Info info = (DataLine.Info) micLine.getLineInfo();
			AudioFormat[] alts = info.getFormats();
			for (int x = 0; x < alts.length; x++) {
				if (alts[x].getSampleRate() == AudioSystem.NOT_SPECIFIED) {
					audioFormat = new AudioFormat(11025.0f, alts[x].getSampleSizeInBits(), alts[x].getChannels(),
							alts[x].getEncoding() == AudioFormat.Encoding.PCM_SIGNED, alts[x].isBigEndian());

					break;
				} else if (alts[x].getSampleRate() < 44000) {
					audioFormat = alts[x];
					break;
				}
			}

			if (audioFormat == null)
				audioFormat = micLine.getFormat();

		} catch (LineUnavailableException e) {
		}
	}

	/**
	 * Returns a line for the first target line info listing a format that matches fmt in sample
	 * size, channels and encoding, with a rate equal to fmt's or unspecified; byte order is not
	 * compared. Null when nothing matches.
	 */
	private TargetDataLine findTargetLine(AudioFormat fmt, Mixer mixer) throws LineUnavailableException {
		Line.Info[] lineInfos = mixer.getTargetLineInfo();
		for (int x = 0; x < lineInfos.length; x++) {
			if (lineInfos[x] instanceof DataLine.Info) {
				AudioFormat[] formats = ((DataLine.Info) lineInfos[x]).getFormats();
				for (int y = 0; y < formats.length; y++) {
					if ((formats[y].getSampleRate() == fmt.getSampleRate() || formats[y].getSampleRate() == AudioSystem.NOT_SPECIFIED)
							&& formats[y].getSampleSizeInBits() == fmt.getSampleSizeInBits()
							&& formats[y].getChannels() == fmt.getChannels() && formats[y].getEncoding() == fmt.getEncoding())
						return (TargetDataLine) mixer.getLine(lineInfos[x]);
				}
			}
		}

		return null;
	}
}
