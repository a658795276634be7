package com.solvalio.pdf.annotations.appearance;

import java.awt.RenderingHints;

/**
 * Rendering hint keys, each of which accepts only its own marker value.
 * 
 */
public class RenderingHintKeys {
	/**
	 * Value accepted by onKey
	 */
	public static final Object onMarker = new Object();

	/**
	 * isCompatibleValue accepts only the identical marker object, so RenderingHints rejects any
	 * other value for this key.
	 */
	public static final RenderingHints.Key onKey = new RenderingHints.Key(0) {
		@Override
		public boolean isCompatibleValue(Object v) {
			return v == onMarker;
		}
	};

	/**
	 * Value accepted by offKey
	 */
	public static final Object offMarker = new Object();

	public static final RenderingHints.Key offKey = new RenderingHints.Key(0) {
		@Override
		public boolean isCompatibleValue(Object v) {
			return v == offMarker;
		}
	};
}
