/*
 * Binds an ImageCompressionControl to a combo box, a slider panel and a label. The test loads a
 * setting of mode 1 with quality 0.6, switches the combo to mode 4, and reads the setting back.
 */
package com.solvalio.pdfNotes.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.print.ZoomSliderPanel;
import com.solvalio.pdf.settings.ImageCompression;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * The stamp dialog's compression controls show a stored setting, take a change of mode, and give
 * the setting back; the quality only counts for JPEG.
 */
class ImageCompressionControlTest {

	@Test
	void settingShownChangedAndReadBack() {
		JComboBox combo = new JComboBox();
		ZoomSliderPanel slider = new ZoomSliderPanel();
		JLabel label = new JLabel();
		// With false as the last argument, the control fills the combo with two modes.
		ImageCompressionControl control = new ImageCompressionControl(combo, slider, label, false);
		assertEquals(2, combo.getItemCount());

		control.setCompression(new ImageCompression(1, 0.6f));
		assertEquals(Integer.valueOf(1), combo.getSelectedItem());
		// The quality of 0.6 is shown on the slider scaled by ten, as 6.
		assertEquals(6, slider.getSlider().getValue());
		assertTrue(slider.getSlider().isEnabled());

		// Choosing mode 4 disables both the slider and its label.
		combo.setSelectedItem(Integer.valueOf(4));
		assertFalse(slider.getSlider().isEnabled());
		assertFalse(label.isEnabled());
		ImageCompression chosen = control.getCompression();
		assertEquals(4, chosen.getCompression());
		// Quality keeps 0.6 after the switch to mode 4, even though the slider is disabled.
		assertEquals(0.6f, chosen.getQuality(), 1e-6);
	}
}
