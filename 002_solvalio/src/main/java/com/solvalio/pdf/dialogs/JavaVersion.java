/*
 * Answers environment questions for the user interface: the Java feature version, the operating
 * system, system properties, desktop actions, spell-check flags on text components, the screen
 * scale and scaled font sizes. The version and both scales are computed on first use and cached in
 * static fields where -1 means not yet known; the cache is never cleared, so a later change of
 * screen is not seen. Many public methods are plain aliases of one another and return the same
 * value.
 */
package com.solvalio.pdf.dialogs;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.net.URI;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import com.solvalio.util.DebugLog;

/**
 * Checks of the running Java version, the platform and the screen scale.
 * <p>
 * The screen scale is the factor by which the library's own pixel sizes (icons, handles, paddings)
 * are enlarged: the screen resolution over 96 dpi, less what the Java runtime already scales on
 * its own (the default transform of the screen, Java 9 and later), and never below 1. It is
 * worked out once, when first asked.
 */
public class JavaVersion {
	/**
	 * The reference density at which the screen scale is exactly 1.
	 */
	private static final double BASE_DPI = 96.0;
	/**
	 * The font size of a label at scale 1; font sizes are scaled by the ratio to it.
	 */
	private static final float BASE_FONT_SIZE = 12f;

	/**
	 * -1 means not parsed yet; parseVersion always sets both together.
	 */
	private static int major = -1;
	private static int minor = -1;
	/**
	 * -1 means not measured yet; both computed scales are at least 1, so a stored value never
	 * equals the marker.
	 */
	private static double screenScale = -1;
	private static double deviceScale = -1;

	// ---- Java version

	/**
	 * The feature version of the runtime: 6 for "1.6", 17 for "17".
	 */
	public static int getMajor() {
		// The first call reads java.specification.version, and whichever of getMajor and getMinor
		// runs first fills both fields.
		if (major < 0)
			parseVersion(System.getProperty("java.specification.version")); //$NON-NLS-1$
		return major;
	}

	/**
	 * The number after the first dot of the specification version: 7 for "1.7", 0 for "17".
	 */
	public static int getMinor() {
		if (minor < 0)
			parseVersion(System.getProperty("java.specification.version")); //$NON-NLS-1$
		return minor;
	}

	static void parseVersion(String version) {
		int first = 0;
		int second = 0;
		// A null version leaves both numbers at 0, so isJava7OrLater is then false.
		if (version != null) {
			// Split on dots: "1.8" gives 1 and 8, and "17" gives 17 with second left at 0.
			String[] parts = version.trim().split("\\."); //$NON-NLS-1$
			first = leadingInt(parts[0]);
			if (parts.length > 1)
				second = leadingInt(parts[1]);
		}
		// Up to Java 8 the version reads "1.N"; from Java 9 on it is "N".
		major = first == 1 ? second : first;
		minor = second;
	}

	private static int leadingInt(String s) {
		int value = 0;
		// Reads digits only up to the first non-digit, so "9-ea" gives 9 and a string starting
		// with a letter gives 0.
		for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++)
			value = value * 10 + (s.charAt(i) - '0');
		return value;
	}

	/**
	 * Aliases of getMajor.
	 */
	public static int getMajorVersion() {
		return getMajor();
	}

	public static int getVersion() {
		return getMajor();
	}

	/**
	 * The aliases below all share this test; a version read as 0 counts as earlier than Java 7.
	 */
	public static boolean isJava7OrLater() {
		return getMajor() >= 7;
	}

	public static boolean isModern() {
		return isJava7OrLater();
	}

	public static boolean isNewerVersion() {
		return isJava7OrLater();
	}

	public static boolean isSupported() {
		return isJava7OrLater();
	}

	public static boolean supportsIcons() {
		return isJava7OrLater();
	}

	/**
	 * Java 9 and later, which scale the user interface on high resolution screens themselves.
	 */
	public static boolean isModernJava() {
		return getMajor() >= 9;
	}


	/**
	 * Whether the Java version of the runtime can be read (the system property
	 * "java.specification.version" is set and may be read).
	 */
	public static boolean hasEnvironment() {
		// Also false when reading the property is refused, because getProperty turns that into
		// null.
		return isSet("java.specification.version"); //$NON-NLS-1$
	}

	// ---- platform

	private static String osName() {
		String os = getProperty("os.name"); //$NON-NLS-1$
		// Lower-cased with a fixed locale so the prefix tests below do not depend on the default
		// locale's case rules; an unreadable os.name becomes "", which matches no platform.
		return os == null ? "" : os.toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
	}

	public static boolean isMac() {
		return osName().startsWith("mac"); //$NON-NLS-1$
	}

	public static boolean isMacOS() {
		return isMac();
	}

	public static boolean isWindows() {
		return osName().startsWith("windows"); //$NON-NLS-1$
	}

	public static boolean isLinux() {
		return osName().startsWith("linux"); //$NON-NLS-1$
	}

	public static boolean isUnix() {
		String os = osName();
		// Substring tests: "linux" matches "nux" and "freebsd" matches "bsd", while "mac os x"
		// matches none of them, so isUnix is false on macOS.
		return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("sunos") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				|| os.contains("bsd"); //$NON-NLS-1$
	}

	/**
	 * A system property, or null when it is not set or may not be read.
	 */
	public static String getProperty(String name) {
		try {
			// Under a security manager a property read may be refused, and that is treated the
			// same as an unset property.
			return System.getProperty(name);
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Whether the system property is set at all.
	 */
	public static boolean isSet(String name) {
		return getProperty(name) != null;
	}

	public static String getUserName() {
		return getProperty("user.name"); //$NON-NLS-1$
	}

	/**
	 * Whether the code runs under a security manager (a sandbox), which forbids writing files.
	 */
	@SuppressWarnings("removal")
	public static boolean isRestricted() {
		return System.getSecurityManager() != null;
	}

	public static boolean isLtr() {
		// Follows only the default locale, not any component's own orientation.
		return ComponentOrientation.getOrientation(Locale.getDefault()).isLeftToRight();
	}

	/**
	 * Opens the address in the system's browser; failures go to the debug log.
	 */
	public static void openLink(String url) {
		try {
			// Without desktop or browse support nothing happens and nothing is logged.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	public static void browse(String url) {
		openLink(url);
	}

	public static void openURL(String url, Component parent) {
		// parent is not used; the call does exactly what openLink does.
		openLink(url);
	}

	/**
	 * Opens the file with the program the system has for it; failures go to the debug log.
	 */
	public static void openFile(File file, Component parent) {
		// parent is not used; without desktop or open support nothing happens and nothing is
		// logged.
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
				Desktop.getDesktop().open(file);
		} catch (Exception e) {
			DebugLog.logException(e);
		}
	}

	/**
	 * The name with the characters no file system allows in a file name (\ / : * ? " < > | and
	 * control characters) replaced by '_'; "_" for an empty name.
	 */
	public static String sanitizeFileName(String name) {
		if (name == null || name.length() == 0)
			return "_"; //$NON-NLS-1$
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Control characters are the codes below a space, 0 to 31: "a/b:c" becomes "a_b_c",
			// while dots and spaces are kept.
			sb.append(c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c); //$NON-NLS-1$
		}
		return sb.toString();
	}

	/**
	 * The name a new annotation carries as its author (/T): the name of the user running the
	 * program, as the annotations of the other part set it; null when it may not be read.
	 */
	public static String getProductName() {
		return getUserName();
	}

	/**
	 * Whether images are printed as RGB int rasters whatever their colour space: on macOS, whose
	 * printing takes RGB images and would otherwise convert each raster itself.
	 */
	public static boolean useRgbPrinting() {
		return isMac();
	}

	/**
	 * Whether the library runs inside the vendor's own editor, whose pages carry the brand stamp
	 * inside a marked content section of its own in place of the diagonal evaluation text. Nothing
	 * in the library or its settings names the host program, so it is never taken to be that
	 * editor: the evaluation marks are always drawn whole.
	 */
	public static boolean isPdfStudio() {
		return false;
	}

	/**
	 * Whether the brand stamp a page is given is written inside a marked content section of its
	 * own in place of the diagonal evaluation text: only inside the vendor's editor (see
	 * isPdfStudio), so never.
	 */
	public static boolean useMarkedContent() {
		return isPdfStudio();
	}

	/**
	 * Whether a print preview turns on fractional font metrics: macOS draws text with fractional
	 * metrics, so the preview then measures text as the printout does.
	 */
	public static boolean useHighQualityHints() {
		return isMac();
	}

	/**
	 * Whether a toggle button must set its own border again on each change of state: the macOS
	 * look and feel (Aqua) puts its own border on a button when its model changes.
	 */
	public static boolean shouldRestoreBorder() {
		// A null look and feel compares as not Aqua rather than throwing.
		return "Aqua".equals(UIManager.getLookAndFeel() == null ? null : UIManager.getLookAndFeel().getID()); //$NON-NLS-1$
	}

	/**
	 * Whether icons paint a drop shadow (a translucent fill): from Java 7 on, as the other
	 * decorations that this class gates on the version.
	 */
	public static boolean isShadowSupported() {
		return isJava7OrLater();
	}

	// ---- spell checking

	/**
	 * The client property under which a text component keeps its spell checking settings (a
	 * {@link SpellCheck}); absent while spell checking is off. A spell checker installed in the
	 * program reads it to know which components to check and how.
	 */
	public static final String SPELL_CHECK_PROPERTY = "spellCheck"; //$NON-NLS-1$

	/**
	 * The spell checking settings of a text component.
	 */
	public static final class SpellCheck {
		/**
		 * The popup trigger over the component shows the checker's menu (suggestions for the
		 * word under the mouse) instead of the component's owner's.
		 */
		public final boolean popup;
		/**
		 * The checker's keyboard shortcut (check the whole text) works in the component.
		 */
		public final boolean shortcut;
		/**
		 * Words are checked and marked as they are typed.
		 */
		public final boolean auto;

		/**
		 * Package-private, so code outside this package gets settings only through
		 * enableSpellCheck.
		 */
		SpellCheck(boolean popup, boolean shortcut, boolean auto) {
			this.popup = popup;
			this.shortcut = shortcut;
			this.auto = auto;
		}
	}

	/**
	 * Turns spell checking on for the text component.
	 * 
	 * @param popup whether the popup trigger over it opens the checker's menu
	 * @param shortcut whether the checker's keyboard shortcut works in it
	 * @param auto whether words are checked as they are typed
	 */
	public static void enableSpellCheck(JTextComponent component, boolean popup, boolean shortcut, boolean auto) {
		// The settings object cannot be changed, so changing a flag means calling again, which
		// replaces the client property and fires its property change.
		component.putClientProperty(SPELL_CHECK_PROPERTY, new SpellCheck(popup, shortcut, auto));
	}

	/**
	 * Aliases of enableSpellCheck.
	 */
	public static void installSpellChecker(JTextComponent component, boolean popup, boolean shortcut, boolean auto) {
		enableSpellCheck(component, popup, shortcut, auto);
	}

	public static void configureEditor(JTextComponent component, boolean popup, boolean shortcut, boolean auto) {
		enableSpellCheck(component, popup, shortcut, auto);
	}

	public static void setupTextArea(JTextComponent component, boolean popup, boolean shortcut, boolean auto) {
		enableSpellCheck(component, popup, shortcut, auto);
	}

	/**
	 * Turns spell checking off for the text component.
	 */
	public static void disableSpellCheck(JTextComponent component) {
		// Setting a client property to null removes it, so getSpellCheck then returns null.
		component.putClientProperty(SPELL_CHECK_PROPERTY, null);
	}

	public static void removeSpellChecker(JTextComponent component) {
		disableSpellCheck(component);
	}

	/**
	 * The spell checking settings of the component, null while spell checking is off for it.
	 */
	private static SpellCheck getSpellCheck(JComponent component) {
		Object settings = component.getClientProperty(SPELL_CHECK_PROPERTY);
		// Any other object stored under the key counts as spell checking off.
		return settings instanceof SpellCheck ? (SpellCheck) settings : null;
	}

	/**
	 * Whether the owner of the text component must leave a popup trigger over it alone: spell
	 * checking is on for it with the checker's menu, which takes the trigger.
	 */
	public static boolean ignorePopupTrigger(JTextComponent component) {
		SpellCheck settings = getSpellCheck(component);
		return settings != null && settings.popup;
	}

	public static boolean isBlocked(JTextComponent component) {
		return ignorePopupTrigger(component);
	}

	// ---- screen scale

	/**
	 * The scale the runtime itself applies on the default screen (1 before Java 9, or headless).
	 */
	private static double getDeviceScale() {
		// Measured once; a thrown error is logged and leaves the scale at 1.
		if (deviceScale < 0) {
			double scale = 1;
			try {
				if (!GraphicsEnvironment.isHeadless()) {
					AffineTransform t = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
							.getDefaultConfiguration().getDefaultTransform();
					// Only the horizontal scale is read, and it is floored at 1.
					scale = Math.max(1, t.getScaleX());
				}
			} catch (Throwable th) {
				DebugLog.logException(th);
			}
			// Stored even when it fell back to 1, so a failure is never retried.
			deviceScale = scale;
		}
		return deviceScale;
	}

	public static double getScreenScale() {
		if (screenScale < 0) {
			double scale = 1;
			try {
				if (!GraphicsEnvironment.isHeadless())
					scale = Toolkit.getDefaultToolkit().getScreenResolution() / BASE_DPI / getDeviceScale();
			} catch (Throwable th) {
				DebugLog.logException(th);
			}
			// Floored at 1, so a screen below 96 dpi, or a failure, never shrinks sizes.
			screenScale = Math.max(1, scale);
		}
		return screenScale;
	}

	/**
	 * Aliases of getScreenScale; all of them return the one cached value.
	 */
	public static double getScaleFactor() {
		return getScreenScale();
	}

	public static double getScale() {
		return getScreenScale();
	}

	public static double getUIScale() {
		return getScreenScale();
	}

	public static double getUiScale() {
		return getScreenScale();
	}

	public static double getDisplayScale() {
		return getScreenScale();
	}

	/**
	 * Whether the runtime draws at twice the pixel density or more, so images drawn for the
	 * screen are made twice as large and drawn at half scale.
	 */
	public static boolean isHiDpi() {
		// Uses the runtime's own scale, not the screen scale: a device scale of 2 with a screen
		// scale of 1 still counts as HiDPI.
		return getDeviceScale() >= 2;
	}

	public static boolean isHighDpi() {
		return isHiDpi();
	}

	/**
	 * Whether fonts set on components must be scaled (and so set again after a look and feel
	 * update).
	 */
	public static boolean isFontScalingNeeded() {
		// True for any scale above 1, including 1.25; the scale is exactly 1 whenever none
		// applies.
		return getScreenScale() != 1;
	}

	public static boolean isFontOverrideNeeded() {
		return isFontScalingNeeded();
	}

	public static boolean needsFontFix() {
		return isFontScalingNeeded();
	}

	/**
	 * Whether a popup menu must set the default cursor itself while it is open: the heavyweight
	 * popups of the runtimes before Java 7 keep the cursor of the component below them.
	 */
	public static boolean needsPopupListener() {
		// The inverse of the Java 7 test: true only on runtimes read as version 6 or lower, or
		// whose version could not be read.
		return !isJava7OrLater();
	}

	/**
	 * Whether a component added to a page already on screen must be repainted by its caller:
	 * the runtimes before Java 7 leave the region of a newly added child unpainted.
	 */
	public static boolean needsPartialRepaint() {
		return !isJava7OrLater();
	}

	// ---- font sizes

	/**
	 * A base font size (given for a 12 point user interface) scaled by the ratio of the current
	 * user interface font size to 12: adjustFontSize(24, 10) is 20.
	 */
	public static float adjustFontSize(int currentSize, int baseSize) {
		// baseSize * currentSize is multiplied in int before the float division: (15, 10) gives
		// 150 / 12 = 12.5.
		return baseSize * currentSize / BASE_FONT_SIZE;
	}

	/**
	 * These aliases all return adjustFontSize as it is, with no bound applied.
	 */
	public static float getScaledFontSize(int currentSize, int baseSize) {
		return adjustFontSize(currentSize, baseSize);
	}

	public static float getScaledSize(int currentSize, int baseSize) {
		return adjustFontSize(currentSize, baseSize);
	}

	public static float scaleFontSize(int currentSize, int baseSize) {
		return adjustFontSize(currentSize, baseSize);
	}

	public static float scaled(int currentSize, int baseSize) {
		return adjustFontSize(currentSize, baseSize);
	}

	public static float limitFontSize(int currentSize, int baseSize) {
		return adjustFontSize(currentSize, baseSize);
	}

	public static float scaleSize(int currentSize, int baseSize) {
		return adjustFontSize(currentSize, baseSize);
	}
}
