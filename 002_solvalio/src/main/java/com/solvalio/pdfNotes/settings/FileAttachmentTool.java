package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.FileAttachment;

/**
 * Holds the defaults for the File Attachment annotation
 * tool
 * 
 */
public class FileAttachmentTool {
	/**
	 * Transparency is the only stored default for attachments.
	 */
	private static int defaultTransparency = 0;
	/**
	 * Will not open the annotation's properties dialog after it is placed.
	 */
	public static int SHOW_NOTHING = 0;
	/**
	 * Will open an annotation's properties dialog after it is placed.
	 */
	public static int SHOW_PROPS_DIALOG = 1; 

	/**
	 * Will open an annotation's popup after it is created
	 */
	public static int SHOW_POPUP = 2;

	/**
	 * Set the default properties for the newly created file attachment annotation
	 * 
	 * @param fileAttachmentAnnot
	 */
	public static void setDefaultProperties(FileAttachment fileAttachmentAnnot) {
		// Opacity is 100 minus transparency, divided by 100. For example, 40 gives 0.6.
		fileAttachmentAnnot.setOpacity((100 - getDefaultTransparency()) / 100f);
	}

	public static int getDefaultTransparency() {
		return defaultTransparency;
	}

	public static void setDefaultTransparency(int defaultTransparency) {
		FileAttachmentTool.defaultTransparency = defaultTransparency;
	}

	/**
	 * Should the edit file attachment popup be shown? This is now forced true
	 */
	@Deprecated
	public static boolean isShowPropDialog() {
		return true;
	}

	/**
	 * Does nothing, because the show option is fixed.
	 */
	@Deprecated
	public static void setShowPropDialog(boolean showPropDialog) {
	}
		
	/**
	 * Get the value of what to do after an annotation is created. Always SHOW_PROPS_DIALOG.
	 */
	public static int getShowOption() {
		// SHOW_NOTHING and SHOW_POPUP are defined but never returned.
		return SHOW_PROPS_DIALOG;
	}

	/**
	 * Has no effect; the properties dialog is always shown.
	 */
	public static void setShowOption(int showOption) {
	}

}
