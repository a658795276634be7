package com.solvalio.pdfNotes.dialogs;

import javax.sound.sampled.Mixer;

/**
 * This is a class for lists and combo boxes to represent audio mixers and their
 * corresponding info objects (or null, if the original mixer was null).
 */
public class MixerItem {
    private Mixer.Info mixerInfo;
    private Mixer mixer;

    /**
     * constructs a MixerItem
     * 
     * @param mixer
     *            the mixer
     * @param mixerInfo
     *            the corresponding Mixer.Info object
     */
    public MixerItem(Mixer mixer, Mixer.Info mixerInfo) {
	this.mixer = mixer;
	this.mixerInfo = mixerInfo;
    }

    /**
     * returns the description string of the mixer.
     */
    @Override
    public String toString() {
	// A null info object shows as the no-microphone entry, so a list can offer that choice next to
	// real mixers.
	if (mixerInfo != null) return mixerInfo.getName();
	else
	    return "<No Microphone>";
    }

    /**
     * returns the mixer
     */
    public Mixer getMixer() {
	return mixer;
    }

    /**
     * returns the mixer Info object.
     */
    public Mixer.Info getMixerInfo() {
	return mixerInfo;
    }
}
