/*
 * Page component for a sound annotation. A click that would open a popup instead shows an
 * ActionDialog for the annotation, and stopSound hides it. The dialog is created once and reused,
 * and failures in showing or hiding are printed only. The tooltip is cleared in the constructor
 * and is read straight from the client property.
 */
package com.solvalio.pdf.annotations.actions;

import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.appearance.SoundAnnotation;
import com.solvalio.pdf.dialogs.Messages;

import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

public class SoundWidget extends SelectableAnnotationComponent {
	ActionDialog soundDialog = null;

	public SoundWidget(SoundAnnotation soundDoc, Point2D pt, IPDFActionHandler handler) {
		super(soundDoc, pt, handler);
		initComponent();
		addMouseListener(this);
		this.setToolTipText((String) null);
	}

	public void showPopup(int x, int y) {
		this.playSound();
	}

	/**
	 * Play the sound clip.
	 */
	public void playSound() {
		try {
			getSoundDialog().show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stop the sound clip.
	 */
	public void stopSound() {
		try {
			getSoundDialog().hide();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	public ActionDialog getSoundDialog() {
		if (soundDialog == null) {
			SoundAnnotation sa = (SoundAnnotation) annotation;
			// The owner window is looked up only on the first call. If the component is not yet in
			// a window, windowForComponent returns null and the dialog has no owner.
			soundDialog = new ActionDialog(SwingUtilities.windowForComponent(this), sa, Messages.bundle.getString("Sound"));
		}

		return soundDialog;
	}

	public String getToolTipText() {
		return (String) getClientProperty(TOOL_TIP_TEXT_KEY);
	}
}
