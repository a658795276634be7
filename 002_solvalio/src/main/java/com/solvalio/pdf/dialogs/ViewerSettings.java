/*
 * Answers every display and editing question about a viewer by reading one client property of the
 * viewer component, so a setting belongs to the viewer it was set on and two viewers in one
 * program can differ. Several public methods are other names for one property: the hidden-fields
 * and hidden-annotations questions share one flag, the field-name questions share another, and
 * every touch question reads the single touch setting of ClientProps. Only the handler, composite,
 * measuring and tool settings are written here; the other flags have no setter and are put on the
 * viewer directly.
 */
package com.solvalio.pdf.dialogs;

import javax.swing.JComponent;

import com.solvalio.pdf.util.ClientProps;

/**
 * The display and editing settings of a viewer, read from client properties of the viewer
 * component, so that its annotation components, tools and panes reach them through the viewer
 * alone. A host program turns a setting on with <code>viewer.putClientProperty(name,
 * Boolean.TRUE)</code>, the name being one of the property names below; a change is told to the
 * viewer's property change listeners under that name. A setting that is not set is off.
 * <p>
 * The settings that {@link ClientProps} already keeps are read from there: the touch interface
 * (larger handles, hit areas and fonts) and whether a tool is in use.
 */
public class ViewerSettings {
	/**
	 * Form fields can be selected, moved and resized like annotations (form design), and hidden
	 * ones are shown.
	 */
	private static final String SELECT_FIELDS = "solvalio.selectFields"; //$NON-NLS-1$
	/**
	 * Annotations and form fields flagged hidden stay visible.
	 */
	private static final String SHOW_HIDDEN = "solvalio.showHidden"; //$NON-NLS-1$
	/**
	 * Each form field shows its name over it.
	 */
	private static final String SHOW_FIELD_NAMES = "solvalio.showFieldNames"; //$NON-NLS-1$
	/**
	 * Each link shows a label over it.
	 */
	private static final String SHOW_LINK_LABELS = "solvalio.showLinkLabels"; //$NON-NLS-1$
	/**
	 * A link that is made active shows its handles to be edited.
	 */
	private static final String LINK_EDITING = "solvalio.linkEditing"; //$NON-NLS-1$
	/**
	 * The format controls keep their values when the selection changes.
	 */
	private static final String SELECTION_LOCKED = "solvalio.selectionLocked"; //$NON-NLS-1$
	/**
	 * The tooltip of a link lists all of its actions, not only the first address.
	 */
	private static final String TOOLTIP_LISTING = "solvalio.tooltipListing"; //$NON-NLS-1$
	/**
	 * Previous and next page buttons are shown over the pages.
	 */
	private static final String PAGE_NAVIGATION = "solvalio.pageNavigation"; //$NON-NLS-1$
	/**
	 * The name of the units sizes are shown in ("Inches", "Millimeters", ...).
	 */
	private static final String UNITS = "solvalio.units"; //$NON-NLS-1$
	/**
	 * Set when drawing with a translucent composite failed on this viewer's screen: highlights
	 * are then drawn opaque.
	 */
	private static final String NO_COMPOSITE = "solvalio.noComposite"; //$NON-NLS-1$
	/**
	 * Set while the measuring selection tool is attached: a polygon being drawn closes from a
	 * wider radius around its first point.
	 */
	private static final String MEASURE_SELECTION = "solvalio.measureSelection"; //$NON-NLS-1$
	/**
	 * What commits the edits of the viewer's form fields.
	 */
	private static final String ANNOTATION_HANDLER = "solvalio.annotationHandler"; //$NON-NLS-1$
	/**
	 * Under this name the viewer keeps the loupe tool of the viewer it is linked with.
	 */
	private static final String SYNC_LOUPE_TOOL = "SyncLoupeTool"; //$NON-NLS-1$

	private static boolean isSet(JComponent viewer, String name) {
		// A null viewer reads as off, and only Boolean.TRUE turns a setting on: Boolean.FALSE, the
		// string "true" and an absent property all read as off.
		return viewer != null && Boolean.TRUE.equals(viewer.getClientProperty(name));
	}

	// ---- form fields and annotations

	public static boolean canSelectFields(JComponent viewer) {
		return isSet(viewer, SELECT_FIELDS);
	}

	public static boolean canShowHiddenFields(JComponent viewer) {
		return isSet(viewer, SHOW_HIDDEN);
	}

	public static boolean isShowHiddenFields(JComponent viewer) {
		// Reads the same property as canShowHiddenFields, so changing that flag changes this
		// method and showsHiddenAnnotations too.
		return canShowHiddenFields(viewer);
	}

	public static boolean showsHiddenAnnotations(JComponent viewer) {
		return canShowHiddenFields(viewer);
	}

	public static boolean isShowFieldNames(JComponent viewer) {
		return isSet(viewer, SHOW_FIELD_NAMES);
	}

	public static boolean isShowingFieldNames(JComponent viewer) {
		// Reads the same flag as isShowFieldNames.
		return isShowFieldNames(viewer);
	}

	public static boolean isShowLinkLabels(JComponent viewer) {
		return isSet(viewer, SHOW_LINK_LABELS);
	}

	public static boolean isLinkEditingEnabled(JComponent viewer) {
		return isSet(viewer, LINK_EDITING);
	}

	public static boolean isSelectionLocked(JComponent viewer) {
		return isSet(viewer, SELECTION_LOCKED);
	}

	public static boolean isTooltipListing(JComponent viewer) {
		return isSet(viewer, TOOLTIP_LISTING);
	}

	/**
	 * The handler that commits the edits of the viewer's form fields, null when none is set.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getAnnotationHandler(JComponent viewer) {
		// The cast is unchecked: the caller's expected type decides it, and a handler of another
		// type fails with ClassCastException where the result is assigned. The viewer must not be
		// null here, unlike in the flag readers.
		return (T) viewer.getClientProperty(ANNOTATION_HANDLER);
	}

	/**
	 * Sets the handler that commits the edits of the viewer's form fields.
	 */
	public static void setAnnotationHandler(JComponent viewer, Object handler) {
		// A null handler removes the property, after which getAnnotationHandler returns null.
		viewer.putClientProperty(ANNOTATION_HANDLER, handler);
	}

	// ---- page navigation, units, the loupe

	/**
	 * The name of the property that shows the page navigation buttons.
	 */
	public static Object getPageNavigationKey() {
		// Returned so a caller can match property change events or put the flag without knowing
		// the string.
		return PAGE_NAVIGATION;
	}

	public static boolean showsPageNavigation(JComponent viewer) {
		return isSet(viewer, PAGE_NAVIGATION);
	}

	/**
	 * The units sizes are shown in, null when the viewer sets none.
	 */
	public static String getUnits(JComponent viewer) {
		Object units = viewer.getClientProperty(UNITS);
		// A value that is not a String reads as no units, the same as an absent one.
		return units instanceof String ? (String) units : null;
	}

	/**
	 * The name of the property that holds the loupe tool of a linked viewer: the loupe shows
	 * again when the link is made.
	 */
	public static Object getPropertyKey() {
		return SYNC_LOUPE_TOOL;
	}

	// ---- drawing

	/**
	 * Whether highlights may be drawn with a translucent composite: until drawing with one failed
	 * on this viewer.
	 */
	public static boolean isCompositeEnabled(JComponent viewer) {
		// Stays false once disableComposite has run, since nothing here puts the property back;
		// only a direct putClientProperty of another value turns composites on again.
		return !isSet(viewer, NO_COMPOSITE);
	}

	/**
	 * Notes that drawing with a translucent composite failed, so highlights are drawn opaque from
	 * now on.
	 */
	public static void disableComposite(JComponent viewer) {
		viewer.putClientProperty(NO_COMPOSITE, Boolean.TRUE);
	}

	public static boolean supportsTransparency(JComponent viewer) {
		// Another name for isCompositeEnabled; disableTransparency likewise only calls
		// disableComposite.
		return isCompositeEnabled(viewer);
	}

	public static void disableTransparency(JComponent viewer) {
		disableComposite(viewer);
	}

	// ---- tools

	/**
	 * Set by the measuring selection tool while it is attached (TRUE) and when it is cancelled
	 * (FALSE).
	 */
	public static void setOption(JComponent viewer, Boolean attached) {
		// Any value but TRUE, including FALSE or null (which removes the property), makes
		// isOptionSet false.
		viewer.putClientProperty(MEASURE_SELECTION, attached);
	}

	public static boolean isOptionSet(JComponent viewer) {
		return isSet(viewer, MEASURE_SELECTION);
	}

	/**
	 * Notes whether a tool (other than the hand) is in use, the property that ClientProps reads.
	 */
	public static void setFlag(JComponent viewer, Boolean toolActive) {
		// Written under ClientProps's own key, so isToolCursorActive and isInteractive, which ask
		// ClientProps, see the new value at once.
		viewer.putClientProperty(ClientProps.getToolActiveKey(), toolActive);
	}

	/**
	 * Whether a tool is in use, so the pages show its cursor.
	 */
	public static boolean isToolCursorActive(JComponent viewer) {
		return ClientProps.isToolActive(viewer);
	}

	/**
	 * Whether a tool is in use, so that links and other actions do not run when clicked.
	 */
	public static boolean isInteractive(JComponent viewer) {
		// Same test as isToolCursorActive, so one flag both changes the cursor and blocks actions.
		return ClientProps.isToolActive(viewer);
	}

	// ---- the touch interface

	/**
	 * The key the touch setting is kept and announced under (ClientProps's).
	 */
	public static Object getTouchEnabledKey() {
		return ClientProps.getTouchEnabledKey();
	}

	/**
	 * The property whose change resizes the handles drawn at twice their size: the touch
	 * setting.
	 */
	public static Object getHighDpiProperty() {
		// Returns the touch key itself, so a listener on this name hears every touch change.
		return getTouchEnabledKey();
	}

	public static boolean isTouchEnabled(JComponent viewer) {
		// The null check keeps a null viewer off before ClientProps is asked.
		return viewer != null && ClientProps.isTouchEnabled(viewer);
	}

	/**
	 * Selection handles twice as large, for fingers.
	 */
	public static boolean useLargeHandles(JComponent viewer) {
		return isTouchEnabled(viewer);
	}

	/**
	 * A wider area around lines in which a press hits them.
	 */
	public static boolean useWideHitArea(JComponent viewer) {
		return isTouchEnabled(viewer);
	}

	public static boolean isAlternateMode(JComponent viewer) {
		// Like the other touch readers here, only an alias of isTouchEnabled: turning touch on
		// switches large handles, wide hit areas, large fonts and high-resolution handles
		// together.
		return isTouchEnabled(viewer);
	}

	/**
	 * Larger text in the date editor of a form field.
	 */
	public static boolean useLargeFont(JComponent viewer) {
		return isTouchEnabled(viewer);
	}

	/**
	 * Handles drawn at twice their size.
	 */
	public static boolean isHighDpi(JComponent viewer) {
		return isTouchEnabled(viewer);
	}
}
