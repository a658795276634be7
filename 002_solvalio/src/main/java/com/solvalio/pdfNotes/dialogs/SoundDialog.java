/*
 * Shows the properties of a sound annotation and applies a changed colour. If the annotation has
 * no sound data, show first opens SoundRecorder and returns -1 if recording is canceled. It then
 * builds a SoundPropertiesDialog with a colour picker and a text summary of the audio format, and
 * wires the Save and Cancel buttons to actionPerformed. On Save, a changed colour is applied
 * through an AnnotationPropertiesEdit that may be added to the undo stack, and the colour is
 * stored as the SoundTool default. result carries 0 or -1 back to the caller of show.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.pdf.annotations.appearance.SoundAnnotation;
import com.solvalio.pdf.dialogs.FontSizeUtil;
import com.solvalio.pdf.dialogs.PermissionChecks;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.edit.AnnotationPropertiesEdit;
import com.solvalio.pdfViewer.icons.NoteIcon;
import com.solvalio.pdfNotes.settings.SoundTool;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.icons.PlayIcon;
import com.solvalio.pdfViewer.icons.RoundedRectIcon;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.SourceDataLine;
import javax.swing.Icon;

public class SoundDialog implements ActionListener {
	protected SoundPropertiesDialog dialog;
	protected SoundAnnotation annotation;

	protected SourceDataLine sourceLine = null;

	/**
	 * These constants are set as the buttons' action commands, and actionPerformed compares
	 * against the same objects.
	 */
	protected static final String cancelCommand = "Cancel", saveCommand = "Save"; //$NON-NLS-1$//$NON-NLS-2$
	protected static final DecimalFormat decimalFormat = new DecimalFormat("0.00"); //$NON-NLS-1$

	public static final Icon recordIcon = new PlayIcon(FontSizeUtil.loadIcon(16));
	public static final Icon noteIcon = new NoteIcon(FontSizeUtil.loadIcon(16));
	public static final Icon speakerIcon = new RoundedRectIcon(FontSizeUtil.loadIcon(16));

	// 0 when saved, -1 when canceled
	private int result = -1;

	private PDFViewerBean viewer = null;
	private int pageIndex = 0;
	private boolean undoable = false;

	public SoundDialog() {
	}

	public int show(Window owner, PDFViewerBean viewer, int pageIndex, boolean undoable, SoundAnnotation soundAnnot, String i18n_titleName) {
		annotation = soundAnnot;

		// Recording is offered for null or empty content; whether the annotation may be edited is
		// taken from the document's permissions.
		if (soundAnnot.getContent() == null || soundAnnot.getContent().length == 0) {
			if (SoundRecorder.show(owner, soundAnnot, PermissionChecks.isAnnotationEditable(soundAnnot, viewer.getDocument())) == -1) {
				return -1; //Sound recorder was canceled
			}
		}

		dialog = SoundPropertiesDialog.create(owner, soundAnnot);

		dialog.setTitle(i18n_titleName);

		dialog.setLocationRelativeTo(owner);

		this.viewer = viewer;
		this.pageIndex = pageIndex;
		this.undoable = undoable;

		// A missing colour is shown as yellow in the picker.
		if (soundAnnot.getColor() == null) {
			dialog.getColorPicker().setColor(Color.yellow);
		} else {
			dialog.getColorPicker().setColor(soundAnnot.getColor());
		}

		dialog.getInfoArea().setText(describe());

		dialog.getCancelButton().setActionCommand(cancelCommand);
		dialog.getCancelButton().addActionListener(this);

		dialog.getSaveButton().setActionCommand(saveCommand);
		dialog.getSaveButton().addActionListener(this);

		dialog.setVisible(true);

		dialog = null;
		
		return result;
	}

	/**
	 * Builds the info text from the audio format and duration, or "<No Sound>" when format or
	 * content is missing.
	 */
	protected String describe() {
		if (annotation.getFormat() == null || annotation.getContent() == null) {
			return ("<No Sound>"); //$NON-NLS-1$
		}
		
		return new StringBuilder("Sample Rate:   ").append(annotation.getFormat().getSampleRate()).append(" Khz\n") //$NON-NLS-1$//$NON-NLS-2$
				.append("Sample Size:   ").append(annotation.getFormat().getSampleSizeInBits()).append(" bits\n") //$NON-NLS-1$//$NON-NLS-2$
				.append("Channels:      ").append(annotation.getFormat().getChannels()).append("\n") //$NON-NLS-1$//$NON-NLS-2$
				.append("Encoding:      ").append(annotation.getFormat().getEncoding()).append("\n") //$NON-NLS-1$//$NON-NLS-2$
				.append("Length:        ").append(decimalFormat.format(getDurationSeconds())).append(" seconds.").toString(); //$NON-NLS-1$//$NON-NLS-2$
	}

	/**
	 * Byte count times 8 gives bits, which are divided by bits per sample, sample rate and
	 * channels. For example, 88200 bytes of 16-bit mono at 22050 gives 705600 / 16 / 22050 / 1 =
	 * 2.0 seconds. Returns 0 without content or format.
	 */
	public double getDurationSeconds() {
		if (annotation.getContent() == null || annotation.getFormat() == null)
			return 0;
		
		return annotation.getContent().length * 8.0 / annotation.getFormat().getSampleSizeInBits() / annotation.getFormat().getSampleRate() / annotation.getFormat().getChannels();
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand() == saveCommand) { // make modifications

			Map<String, Object> chgProps = new HashMap<String, Object>();

			// An annotation without a colour never equals the picker's yellow, so saving then
			// records the colour even if the user left it untouched.
			if (!dialog.getColorPicker().getColor().equals(annotation.getColor())) {
				chgProps.put("OuterColor", dialog.getColorPicker().getColor()); //$NON-NLS-1$
			}

			if (chgProps.size() != 0) {
				AnnotationPropertiesEdit ape = new AnnotationPropertiesEdit(annotation, viewer, pageIndex, undoable, chgProps);
				ape.redoEdit();
				if (viewer instanceof PDFNotesBean && undoable) {
					((PDFNotesBean) viewer).getUndoManager().addEdit(ape);
				}
			}

			// The picked colour becomes the tool default on every save, whether or not it changed.
			SoundTool.setDefaultColor(dialog.getColorPicker().getColor());

			result = 0;
			dialog.dispose();
		} else if (ae.getActionCommand() == cancelCommand) {
			result = -1;
			dialog.dispose();
		}
	}

	public void stopPreview() {
		dialog.getPlayerPanel().stopPlayback();
	}
}
