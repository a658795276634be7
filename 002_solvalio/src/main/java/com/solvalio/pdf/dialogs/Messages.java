/*
 * Serves every user-visible string from one resource bundle through static lookups. The bundle is
 * loaded once, when the class is first used. All the handle fields point at a single instance that
 * holds no state. getString is the one method that reads the bundle; the other lookups pass
 * straight to it.
 */
package com.solvalio.pdf.dialogs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The user-visible strings of the viewer and the editor, read from <code>messages.properties</code> in this
 * package.
 * <p>
 * The files read the strings under several names: the static methods here, through the handles
 * <code>bundle</code>, <code>instance</code>, <code>INSTANCE</code>, <code>messages</code>, <code>strings</code>,
 * <code>localizedStrings</code>, and through the holders that extend this class (<code>LocalizedStrings</code>,
 * <code>LocaleStrings</code>, <code>Resources</code>, <code>NoteStrings</code>, ...). All of them read this one
 * bundle.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.solvalio.pdf.dialogs.messages"; //$NON-NLS-1$

	/**
	 * Loaded with the default locale when the class initializes; if the bundle cannot be found,
	 * the class fails to initialize, so every lookup fails, not just one key.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * The methods are static, so this instance only gives the handle names something to qualify
	 * calls with.
	 */
	public static final Messages bundle = new Messages();
	public static final Messages instance = bundle;
	public static final Messages INSTANCE = bundle;
	public static final Messages messages = bundle;
	public static final Messages strings = bundle;
	public static final Messages localizedStrings = bundle;

	protected Messages() {
	}

	/**
	 * The text of key; a key the bundle lacks comes back as <code>!key!</code>, so that it shows in the
	 * dialog instead of breaking it.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String get(String key) {
		return getString(key);
	}

	public static String getMessage(String key) {
		return getString(key);
	}

	public static String getText(String key) {
		return getString(key);
	}

	/**
	 * The name the files import as <code>Messages.LocalizedStrings</code>: the same bundle.
	 */
	public static class LocalizedStrings extends Messages {
		/**
		 * Protected like the outer constructor, so the holder is reached through the static
		 * members or a subclass.
		 */
		protected LocalizedStrings() {
		}
	}
}
