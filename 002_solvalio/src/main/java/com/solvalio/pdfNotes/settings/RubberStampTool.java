/*
 * Keeps static defaults for rubber stamp annotations, of which setDefaultProperties applies only
 * opacity. It also stores an image compression setting, starting in JPEG mode at quality 0.8, that
 * can be read and written either as a copy or as the stored object itself.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.RubberStamp;
import com.solvalio.pdf.dialogs.ImageXObject;
import com.solvalio.pdf.settings.ImageCompression;

import java.awt.Color;
import java.awt.Dimension;

public class RubberStampTool {
	private static int defaultTransparency = 0;
	private static boolean toolSticky = false;
    private static boolean showPropDialog = false;
    private static Dimension minimumAnnotSize = new Dimension(200, 100);
    private static Color defaultColor = Color.red;
    
    /**
     * Two accessor pairs reach this field: getImageSettings and setImageSettings copy compression
     * and quality, while getImageCompression and setImageCompression hand over the stored
     * reference itself rather than a copy.
     */
    private static ImageCompression imageCompression = new ImageCompression(ImageXObject.MODE_JPEG, 0.8f);

	public static void setDefaultProperties(RubberStamp rubberStamp) {
		// Opacity is (100 - transparency)/100, so 0 yields 1.0 and 20 yields 0.8; transparency is
		// not range-checked here.
		rubberStamp.setOpacity((100f - getDefaultTransparency())/100f);
	}
	
	public static int getDefaultTransparency() {
        return defaultTransparency;
    }
    /**
     * @param defaultTransparency The defaultTransparency to set.
     */
    public static void setDefaultTransparency(int defaultTransparency) {
        RubberStampTool.defaultTransparency = defaultTransparency;
    }
    
    /**
     * @return Returns the toolSticky.
     */
    public static boolean isToolSticky() {
        return toolSticky;
    }
    /**
     * @param toolSticky The toolSticky to set.
     */
    public static void setToolSticky(boolean toolSticky) {
        RubberStampTool.toolSticky = toolSticky;
    }
    /**
     * @return Returns the showPropDialog.
     */
    public static boolean isShowPropDialog() {
        return showPropDialog;
    }
    /**
     * @param showPropDialog The showPropDialog to set.
     */
    public static void setShowPropDialog(boolean showPropDialog) {
        RubberStampTool.showPropDialog = showPropDialog;
    }
    
    public static Dimension getMinimumAnnotSize() {
    	return minimumAnnotSize;
    }
    /**
     * Set the minimum annotation size.
     * @param minimumAnnotSize
     */
    public static void setMinimumAnnotSize(Dimension minimumAnnotSize) {
    	RubberStampTool.minimumAnnotSize = minimumAnnotSize;
    }
    
    public static Color getDefaultColor() {
    	return defaultColor;
    }
    
    public static void setDefaultColor(Color defaultColor) {
    	RubberStampTool.defaultColor = defaultColor;
    }
    
    public static ImageCompression getImageSettings() {
		// Builds a new ImageCompression on every call, so changing the result leaves the stored
		// compression untouched.
		return new ImageCompression(imageCompression.getCompression(), imageCompression.getQuality());
    }
    
    public static void setImageSettings(ImageCompression imgSettings) {		
		// Copies only compression and quality from the argument, so the stored value does not
		// share the caller's object; a null argument throws NullPointerException at the first
		// getter call.
		imageCompression = new ImageCompression(imgSettings.getCompression(), imgSettings.getQuality());
    }
    
	public static void setImageCompression(ImageCompression imageCompression) {
		RubberStampTool.imageCompression = imageCompression;
	}

	public static ImageCompression getImageCompression() {
		return imageCompression;
	}
}
