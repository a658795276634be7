/*
 * Each setting is a private static field with a getter and a setter that read and write it
 * directly, with no checks and no notification, so a change is seen by every later call in the
 * same class loader. All flags start true except drawOverlappingAnnotationsEnabled, and the author
 * is taken from JavaVersion.getUserName when the class loads.
 */
package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.dialogs.JavaVersion;

/**
 * Process-wide settings of the annotation tools as a whole, kept in static fields like the
 * defaults of each tool: the author new annotations get and which of the editing commands
 * (grouping, delete and cut, flattening, review states, context menus, the mini toolbar) the
 * editor offers.
 */
public class AnnotationTools {

	/**
	 * The system user name until a host or the preferences set another.
	 */
	private static String defaultAuthor = JavaVersion.getUserName();
	/**
	 * authorEditable is only reported by isAuthorEditable; nothing in this class acts on it.
	 */
	private static boolean authorEditable = true;
	private static boolean groupingEnabled = true;
	private static boolean deleteEnabled = true;
	private static boolean flatteningEnabled = true;
	private static boolean reviewEnabled = true;
	private static boolean contextMenuEnabled = true;
	private static boolean miniToolbarEnabled = true;
	private static boolean ctrlDragCopyAnnotationsEnabled = true;
	/**
	 * False: a press over an annotation selects it instead of starting a new one on top of it.
	 */
	private static boolean drawOverlappingAnnotationsEnabled = false;

	/**
	 * The author (/T) that new annotations, replies and review states get.
	 */
	public static String getDefaultAuthor() {
		// Returns whatever setDefaultAuthor stored last, null included, since the setter does not
		// check it.
		return defaultAuthor;
	}

	public static void setDefaultAuthor(String author) {
		// No trimming and no null check; the string is stored as given.
		AnnotationTools.defaultAuthor = author;
	}

	/**
	 * Whether the properties dialogs let the author be changed.
	 */
	public static boolean isAuthorEditable() {
		return authorEditable;
	}

	public static void setAuthorEditable(boolean editable) {
		AnnotationTools.authorEditable = editable;
	}

	public static boolean isGroupingEnabled() {
		// Like every getter here, it reads the field on each call rather than caching it, so a
		// setter's change is seen at once.
		return groupingEnabled;
	}

	public static void setGroupingEnabled(boolean enabled) {
		AnnotationTools.groupingEnabled = enabled;
	}

	/**
	 * Whether annotations can be deleted and cut (menus and keys).
	 */
	public static boolean isDeleteEnabled() {
		return deleteEnabled;
	}

	public static void setDeleteEnabled(boolean enabled) {
		// One flag covers both delete and cut; there is no separate flag for cut.
		AnnotationTools.deleteEnabled = enabled;
	}

	public static boolean isFlatteningEnabled() {
		return flatteningEnabled;
	}

	public static void setFlatteningEnabled(boolean enabled) {
		AnnotationTools.flatteningEnabled = enabled;
	}

	/**
	 * Whether the review states and the check mark are offered in the context menu.
	 */
	public static boolean isReviewEnabled() {
		return reviewEnabled;
	}

	public static void setReviewEnabled(boolean enabled) {
		// Independent of contextMenuEnabled: both are stored separately, and neither setter
		// touches the other.
		AnnotationTools.reviewEnabled = enabled;
	}

	/**
	 * Whether the popup trigger over an annotation opens its context menu.
	 */
	public static boolean isContextMenuEnabled() {
		return contextMenuEnabled;
	}

	public static void setContextMenuEnabled(boolean enabled) {
		AnnotationTools.contextMenuEnabled = enabled;
	}

	/**
	 * Whether the small formatting toolbar shows beside a text annotation being edited.
	 */
	public static boolean isMiniToolbarEnabled() {
		return miniToolbarEnabled;
	}

	public static void setMiniToolbarEnabled(boolean enabled) {
		AnnotationTools.miniToolbarEnabled = enabled;
	}

	/**
	 * Whether dragging annotations with the menu shortcut key held drags copies of them.
	 */
	public static boolean isCtrlDragCopyAnnotationsEnabled() {
		return ctrlDragCopyAnnotationsEnabled;
	}

	public static void setCtrlDragCopyAnnotationsEnabled(boolean enabled) {
		AnnotationTools.ctrlDragCopyAnnotationsEnabled = enabled;
	}

	/**
	 * Whether a tool may start a new annotation over one that is there; when not, the press
	 * selects the annotation under it.
	 */
	public static boolean isDrawOverlappingAnnotationsEnabled() {
		return drawOverlappingAnnotationsEnabled;
	}

	public static void setDrawOverlappingAnnotationsEnabled(boolean enabled) {
		AnnotationTools.drawOverlappingAnnotationsEnabled = enabled;
	}
}
