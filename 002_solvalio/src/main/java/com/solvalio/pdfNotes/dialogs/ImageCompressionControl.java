/*
 * Keeps a compression combo, a quality slider and its label in step. The constructor fills the
 * combo with the offered modes, registers itself as the combo's item listener and sets the
 * slider's enabled state. setCompression() pushes a stored setting into the controls, and
 * getCompression() builds a new ImageCompression from them. Every change in the combo runs
 * updateQualityEnabled() again.
 */
package com.solvalio.pdfNotes.dialogs;

import static com.solvalio.pdf.dialogs.ImageXObject.MODE_FLATE;
import static com.solvalio.pdf.dialogs.ImageXObject.MODE_JBIG2;
import static com.solvalio.pdf.dialogs.ImageXObject.MODE_JPEG;

import com.solvalio.pdf.print.LabelRenderer;
import com.solvalio.pdf.print.ZoomSliderPanel;
import com.solvalio.pdf.settings.ImageCompression;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Binds the image compression controls of a dialog to an ImageCompression: the combo offers the
 * compression modes (JPEG 1, Flate 4, and JBIG2 3 for black and white images when asked for),
 * and the quality slider (1 to 10, tenths of the JPEG quality) is enabled only for JPEG.
 */
public class ImageCompressionControl implements ItemListener {
	private final JComboBox combo;
	private final ZoomSliderPanel qualitySlider;
	private final JLabel qualityLabel;

	public ImageCompressionControl(JComboBox combo, ZoomSliderPanel qualitySlider, JLabel qualityLabel, boolean withJbig2) {
		this.combo = combo;
		this.qualitySlider = qualitySlider;
		this.qualityLabel = qualityLabel;

		// Parallel vectors: the model holds the mode numbers, and LabelRenderer shows the label at
		// the same index, so both must be added in the same order.
		Vector<Integer> modes = new Vector<Integer>();
		Vector<String> labels = new Vector<String>();
		modes.add(MODE_JPEG);
		labels.add("JPEG"); //$NON-NLS-1$
		modes.add(MODE_FLATE);
		labels.add("Flate"); //$NON-NLS-1$
		if (withJbig2) {
			modes.add(MODE_JBIG2);
			labels.add("JBIG2"); //$NON-NLS-1$
		}
		combo.setModel(new DefaultComboBoxModel<Integer>(modes));
		combo.setRenderer(new LabelRenderer(modes, labels));
		combo.addItemListener(this);
		// The model was set before the listener was added, so no item event ran for its first
		// selection; this call sets the slider's state for it.
		updateQualityEnabled();
	}

	/**
	 * Shows the mode and quality of the given compression; a mode not offered leaves the combo's
	 * selection as it was.
	 */
	public void setCompression(ImageCompression compression) {
		if (compression == null) {
			return;
		}
		combo.setSelectedItem(Integer.valueOf(compression.getCompression()));
		// Quality 0.8 shows as 8.
		int value = Math.round(compression.getQuality() * 10f);
		// Clamped to the slider's range. Quality 0.04 rounds to 0 and shows as 1, and quality 1.5
		// gives 15 and shows as 10.
		qualitySlider.getSlider().setValue(Math.max(1, Math.min(10, value)));
		updateQualityEnabled();
	}

	/**
	 * The compression chosen: the selected mode and the slider's quality (8 gives 0.8).
	 */
	public ImageCompression getCompression() {
		Object mode = combo.getSelectedItem();
		// With nothing selected, the mode falls back to Flate.
		int compression = mode instanceof Integer ? ((Integer) mode).intValue() : MODE_FLATE;
		return new ImageCompression(compression, qualitySlider.getSlider().getValue() / 10f);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		updateQualityEnabled();
	}

	private void updateQualityEnabled() {
		boolean jpeg = Integer.valueOf(MODE_JPEG).equals(combo.getSelectedItem());
		qualitySlider.setEnabled(jpeg);
		qualityLabel.setEnabled(jpeg);
	}
}
