/*
 * Stores a viewer's settings and shared objects as client properties of the viewer component under
 * private keys, so any code holding the viewer can set or read them. Setters put values in, and
 * getters read them back with defaults for missing or mistyped values. For some keys only the key
 * itself is handed out, so callers put, read or listen on it directly.
 */
package com.solvalio.pdf.util;

import javax.swing.JComponent;
import javax.swing.JRootPane;

import com.solvalio.pdf.IDocumentListener;

/**
 * The settings and shared objects of a viewer, kept as client properties of the viewer component,
 * so that the parts of the viewer and the host program reach them through the viewer alone. A
 * change of a property is told to the viewer's property change listeners under the key's name.
 */
public class ClientProps {

	/**
	 * A client property key; its name is the property name of change events.
	 */
	private static final class Key {
		/**
		 * Key does not override equals or hashCode, so a property is reached only through the same
		 * Key instance; a String with the same name reaches a different property.
		 */
		private final String name;

		Key(String name) {
			this.name = name;
		}

		/**
		 * JComponent.putClientProperty names its change event after the key's toString, so this
		 * string is what property change listeners see.
		 */
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * One instance per property, shared by every viewer; the names only label change events.
	 */
	private static final Key TRANSIENT_ROOT_PANE_KEY = new Key("solvalio.transientRootPane"); //$NON-NLS-1$
	private static final Key DEFAULT_CURSOR_KEY = new Key("solvalio.defaultCursor"); //$NON-NLS-1$
	private static final Key TOOL_ACTIVE_KEY = new Key("solvalio.toolActive"); //$NON-NLS-1$
	private static final Key TOOL_LOCKED_KEY = new Key("solvalio.toolLocked"); //$NON-NLS-1$
	private static final Key VIEW_MANAGER_KEY = new Key("solvalio.viewManager"); //$NON-NLS-1$
	private static final Key ANNOTATION_SETTINGS_KEY = new Key("solvalio.annotationSettings"); //$NON-NLS-1$
	private static final Key SHOW_PROGRESS_KEY = new Key("solvalio.showProgress"); //$NON-NLS-1$
	private static final Key DEBUG_DOCUMENT_LISTENER_KEY = new Key("solvalio.debugDocumentListener"); //$NON-NLS-1$
	private static final Key LOUPE_TOOL_KEY = new Key("solvalio.loupeTool"); //$NON-NLS-1$
	private static final Key PAN_AND_ZOOM_TOOL_KEY = new Key("solvalio.panAndZoomTool"); //$NON-NLS-1$
	private static final Key TOUCH_ENABLED_KEY = new Key("solvalio.touchEnabled"); //$NON-NLS-1$

	/**
	 * The root pane that holds the viewer's toolbars and panes, apart from the page views.
	 */
	public static void setTransientRootPane(JComponent viewer, JRootPane rootPane) {
		viewer.putClientProperty(TRANSIENT_ROOT_PANE_KEY, rootPane);
	}

	/**
	 * The key of the property that, when true, gives the pages the default cursor in place of the
	 * hand.
	 */
	public static Object getDefaultCursorKey() {
		// Handed out so callers can put or read the property, or match its change events,
		// themselves; this class has no setter for it.
		return DEFAULT_CURSOR_KEY;
	}

	/**
	 * The key of the property that is true while a tool (other than the hand) is in use.
	 */
	public static Object getToolActiveKey() {
		return TOOL_ACTIVE_KEY;
	}

	public static boolean isToolActive(JComponent viewer) {
		// Boolean.TRUE.equals makes an absent value or any non-Boolean value read as false.
		return Boolean.TRUE.equals(viewer.getClientProperty(TOOL_ACTIVE_KEY));
	}

	/**
	 * Whether the tool in use stays after the escape key, as the host locked it.
	 */
	public static boolean isToolLocked(JComponent viewer) {
		return Boolean.TRUE.equals(viewer.getClientProperty(TOOL_LOCKED_KEY));
	}

	/**
	 * The viewer's com.solvalio.pdfViewer.views.PageViewManager.
	 */
	public static void setViewManager(JComponent viewer, Object viewManager) {
		viewer.putClientProperty(VIEW_MANAGER_KEY, viewManager);
	}

	/**
	 * The settings the viewer's annotations are made and shown with.
	 */
	public static void setAnnotationSettings(JComponent viewer, Object annotationSettings) {
		viewer.putClientProperty(ANNOTATION_SETTINGS_KEY, annotationSettings);
	}

	/**
	 * Whether long tasks show a progress dialog; they do unless the property is false.
	 */
	public static boolean isShowProgress(JComponent viewer) {
		// The default is reversed: only an explicit Boolean.FALSE turns progress off, and an
		// absent or any other value means true.
		return !Boolean.FALSE.equals(viewer.getClientProperty(SHOW_PROGRESS_KEY));
	}

	/**
	 * A listener a developer set to follow the changes of the viewer's document, or null.
	 */
	public static IDocumentListener getDebugDocumentListener(JComponent viewer) {
		Object listener = viewer.getClientProperty(DEBUG_DOCUMENT_LISTENER_KEY);
		// A value of another type reads as null instead of failing with a cast error.
		return listener instanceof IDocumentListener ? (IDocumentListener) listener : null;
	}

	/**
	 * The viewer's loupe tool (a com.solvalio.pdf.print.LoupeTool).
	 */
	public static void setLoupeTool(JComponent viewer, Object loupeTool) {
		viewer.putClientProperty(LOUPE_TOOL_KEY, loupeTool);
	}

	/**
	 * The loupe tool that setLoupeTool stored for the viewer, or null; typed as the caller's
	 * variable.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getLoupeTool(JComponent viewer) {
		// The cast is unchecked, so a wrong target type fails with ClassCastException where the
		// caller assigns the result, not here.
		return (T) viewer.getClientProperty(LOUPE_TOOL_KEY);
	}

	/**
	 * The viewer's pan and zoom tool (a com.solvalio.pdf.print.AnnotationController).
	 */
	public static void setPanAndZoomTool(JComponent viewer, Object panAndZoomTool) {
		viewer.putClientProperty(PAN_AND_ZOOM_TOOL_KEY, panAndZoomTool);
	}

	/**
	 * The pan and zoom tool that setPanAndZoomTool stored for the viewer, or null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getPanAndZoomTool(JComponent viewer) {
		return (T) viewer.getClientProperty(PAN_AND_ZOOM_TOOL_KEY);
	}

	/**
	 * The key of the property that holds whether the viewer has its touch interface; a change of
	 * it is told to the viewer's property change listeners under this key's name.
	 */
	public static Object getTouchEnabledKey() {
		return TOUCH_ENABLED_KEY;
	}

	/**
	 * A null value removes the property, which the Boolean parameter allows.
	 */
	public static void setTouchEnabled(JComponent viewer, Boolean touchEnabled) {
		viewer.putClientProperty(TOUCH_ENABLED_KEY, touchEnabled);
	}

	/**
	 * Whether the viewer has its touch interface: larger icons, handles and scroll bars.
	 */
	public static boolean isTouchEnabled(JComponent viewer) {
		// As with isToolActive, a removed or non-Boolean value means touch is off.
		return Boolean.TRUE.equals(viewer.getClientProperty(TOUCH_ENABLED_KEY));
	}
}
