package com.solvalio.pdfViewer;

import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.xml.XmlElement;

/**
 * Holds static defaults and per-instance initial view settings. Each instance copies the defaults
 * once when built.
 */
public class InitialViewSettings {
	
	//XML keys
	public static final String XMLKEY_INITIAL_VIEW = "InitialView";
	private static final String PAGE_MODE_KEY = "PageMode";
	private static final String PAGE_LAYOUT_KEY = "PageLayout";
	private static final String MAGNIFICATION_KEY = "Magnification";
	private static final String OVERRIDE_PAGE_MODE_KEY = "OverridePageMode";
	private static final String OVERRIDE_PAGE_LAYOUT_KEY = "OverridePageLayout";
	private static final String OVERRIDE_MAGNIFICATION_KEY = "OverrideMagnification";
	


	//defaults
	private static String defaultPageMode = null;
	private static String defaultPageLayout = null;
	private static String defaultMagnification = null;
	private static boolean defaultOverridePageMode = false;
	private static boolean defaultOverridePageLayout = false;
	private static boolean defaultOverrideMagnification = false;
	
	// instances settings
	private String pageMode = null;
	private String pageLayout = null;
	private String magnification = null;
	private boolean overridePageMode = false;
	private boolean overridePageLayout = false;
	private boolean overrideMagnification = false;
	
	
	/**
	 * Takes a snapshot of the current defaults, so later changes to the defaults do not reach
	 * existing instances.
	 */
	InitialViewSettings() {
		pageMode = defaultPageMode;
		pageLayout = defaultPageLayout;
		magnification = defaultMagnification;
		overridePageMode = defaultOverridePageMode;
		overridePageLayout = defaultOverridePageLayout;
		overrideMagnification = defaultOverrideMagnification;
	}

	
	
	/**
	 * Gets the default page mode.
	 */
	public static String getDefaultPageMode() {
		return defaultPageMode;
	}

	
	/**
	 * Sets the default page mode.
	 * Set to one of the following.
	 * 	UseNone
	 * 	UseOutlines
	 * 	UseThumbs
	 * 	UseAttachments
	 * 	null
	 */
	public static void setDefaultPageMode(String mode) {
		// Any value other than the four mode names is stored only if PdfUtil.isEmpty accepts
		// it. Otherwise the default is left unchanged and the call throws.
		if (!(PdfUtil.stringsEqual("UseNone", mode)
				|| PdfUtil.stringsEqual("UseThumbs", mode) 
				|| PdfUtil.stringsEqual("UseOutlines", mode)
				|| PdfUtil.stringsEqual("UseAttachments", mode)) 
				&& !PdfUtil.isEmpty((Object) mode)) {
			throw new IllegalArgumentException("Invalid value: " + mode);
		}
		defaultPageMode = mode;
	}

	
	/**
	 * Gets the default page layout.
	 */
	public static String getDefaultPageLayout() {
		return defaultPageLayout;
	}

	
	/**
	 * Sets one of the following default page layouts.
	 * 	OneColumn
	 *  SinglePage
	 *  TwoColumnLeft
	 *  TwoPageLeft
	 *  TwoColumnRight
	 *  TwoPageRight
	 *  null
	 */
	public static void setDefaultPageLayout(String layout) {
		// Any value other than the six layout names is stored only if PdfUtil.isEmpty accepts
		// it. Otherwise the call throws.
		if (!(PdfUtil.stringsEqual("OneColumn", layout) 
				|| PdfUtil.stringsEqual("SinglePage", layout) 
				|| PdfUtil.stringsEqual("TwoColumnLeft", layout) 
				|| PdfUtil.stringsEqual("TwoPageLeft", layout) 
				|| PdfUtil.stringsEqual("TwoColumnRight", layout) 
				|| PdfUtil.stringsEqual("TwoPageRight", layout)) 
				&& !PdfUtil.isEmpty((Object) layout)) {
			throw new IllegalArgumentException("Invalid value: " + layout);
		}
		defaultPageLayout = layout;
	}

	
	
	/**
	 * Gets the default magnification.
	 */
	public static String getDefaultMagnification() {
		return defaultMagnification;
	}
	
	
	/**
	 * Sets the default magnification.
	 * Can be set to one of the following.
	 * 	FitActual
	 * 	Fit
	 * 	FitH
	 * 	A numeric percent, which must be >= 10.
	 * 	null
	 */
	public static void setDefaultMagnification(String magnification) {
		try {
			// Double.valueOf is reached only when the value is neither a keyword nor empty. For
			// example, "150" is stored, while "5" and "NaN" fail the >= 10 test. "abc" throws
			// NumberFormatException, which is caught below.
			if (!(PdfUtil.stringsEqual("FitH", magnification) 
					|| PdfUtil.stringsEqual("Fit", magnification) || PdfUtil.stringsEqual("FitActual", magnification)) 
					&& !PdfUtil.isEmpty((Object) magnification)
					&& !(Double.valueOf(magnification) >= 10)) {
				throw new IllegalArgumentException("Invalid value: " + magnification);
			}
			defaultMagnification = magnification;
		} catch (Exception e) {
			// Also wraps the exception thrown just above, so callers only ever see
			// IllegalArgumentException. The assignment is skipped, leaving the old default.
			throw new IllegalArgumentException("Invalid value: " + magnification, e);
		}
	}

	
	
	/**
	 * Returns the default flag for overriding the page mode.
	 */
	public static boolean isDefaultOverridePageMode() {
		return defaultOverridePageMode;
	}

	
	/**
	 * Sets the default flag for overriding the page mode.
	 */
	public static void setDefaultOverridePageMode(boolean overridePageMode) {
		defaultOverridePageMode = overridePageMode;
	}

	
	
	/**
	 * Returns the default flag for overriding the page layout.
	 */
	public static boolean isDefaultOverridePageLayout() {
		return defaultOverridePageLayout;
	}

	
	/**
	 * Sets the default flag for overriding the page layout.
	 */
	public static void setDefaultOverridePageLayout(boolean overridePageLayout) {
		defaultOverridePageLayout = overridePageLayout;
	}

	
	
	/**
	 * Returns the default flag for overriding the magnification.
	 */
	public static boolean isDefaultOverrideMagnification() {
		return defaultOverrideMagnification;
	}

	
	/**
	 * Sets the default flag for overriding the magnification.
	 */
	public static void setDefaultOverrideMagnification(boolean overrideMagnification) {
		defaultOverrideMagnification = overrideMagnification;
	}

	
	
	//--- instance methods below --------------------------------------
	
	
	
	
	/**
	 * Gets the instance page mode.
	 */
	public String getPageMode() {
		return pageMode;
	}

	
	/**
	 * Sets the instance page mode.
	 * Set to one of the following.
	 * 	UseNone
	 * 	UseOutlines
	 * 	UseThumbs
	 * 	UseAttachments
	 * 	null
	 */
	public void setPageMode(String mode) {
		// Same rule as setDefaultPageMode, applied to this instance only.
		if (!(PdfUtil.stringsEqual("UseNone", mode)
				|| PdfUtil.stringsEqual("UseThumbs", mode) 
				|| PdfUtil.stringsEqual("UseOutlines", mode)
				|| PdfUtil.stringsEqual("UseAttachments", mode)) 
				&& !PdfUtil.isEmpty((Object) mode)) {
			throw new IllegalArgumentException("Invalid value: " + mode);
		}
		pageMode = mode;
	}
	
	
	

	/**
	 * Gets the instance page layout.
	 */
	public String getPageLayout() {
		return pageLayout;
	}
	
	
	
	
	/**
	 * Sets one of the following instance page layouts.
	 * 	OneColumn
	 *  SinglePage
	 *  TwoColumnLeft
	 *  TwoPageLeft
	 *  TwoColumnRight
	 *  TwoPageRight
	 *  null
	 */
	public void setPageLayout(String layout) {
		// Same rule as setDefaultPageLayout, applied to this instance only.
		if (!(PdfUtil.stringsEqual("OneColumn", layout) 
				|| PdfUtil.stringsEqual("SinglePage", layout) 
				|| PdfUtil.stringsEqual("TwoColumnLeft", layout) 
				|| PdfUtil.stringsEqual("TwoPageLeft", layout) 
				|| PdfUtil.stringsEqual("TwoColumnRight", layout) 
				|| PdfUtil.stringsEqual("TwoPageRight", layout)) 
				&& !PdfUtil.isEmpty((Object) layout)) {
			throw new IllegalArgumentException("Invalid value: " + layout);
		}
		pageLayout = layout;
	}


	
	/**
	 * Gets the instance magnification.
	 */
	public String getMagnification() {
		return magnification;
	}
	
	
	/**
	 * Sets the instance magnification.
	 * Can be set to one of the following.
	 * 	FitActual
	 * 	Fit
	 * 	FitH
	 * 	A numeric percent, which must be >= 10.
	 * 	null
	 */
	public void setMagnification(String magnification) {
		try {
			// Same checks as setDefaultMagnification. On any failure the instance value stays
			// unchanged.
			if (!(PdfUtil.stringsEqual("FitH", magnification) 
					|| PdfUtil.stringsEqual("Fit", magnification) || PdfUtil.stringsEqual("FitActual", magnification)) 
					&& !PdfUtil.isEmpty((Object) magnification)
					&& !(Double.valueOf(magnification) >= 10)) {
				throw new IllegalArgumentException("Invalid value: " + magnification);
			}
			this.magnification = magnification;
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid value: " + magnification, e);
		}
	}

	
	
	/**
	 * Returns the instance flag for overriding the page mode.
	 */
	public boolean isOverridePageMode() {
		return overridePageMode;
	}

	
	/**
	 * Sets the instance flag for overriding the page mode.
	 */
	public void setOverridePageMode(boolean overridePageMode) {
		this.overridePageMode = overridePageMode;
	}

	
	
	/**
	 * Returns the instance flag for overriding the page layout.
	 */
	public boolean isOverridePageLayout() {
		return overridePageLayout;
	}

	
	/**
	 * Sets the instance flag for overriding the page layout.
	 */
	public void setOverridePageLayout(boolean overridePageLayout) {
		this.overridePageLayout = overridePageLayout;
	}

	
	
	/**
	 * Returns the instance flag for overriding the magnification.
	 */
	public boolean isOverrideMagnification() {
		return overrideMagnification;
	}

	
	/**
	 * Sets the instance flag for overriding the magnification.
	 */
	public void setOverrideMagnification(boolean overrideMagnification) {
		this.overrideMagnification = overrideMagnification;
	}

	
	
	
	/**
	 * Returns the default values for page mode, page layout and magnification and the boolean
	 * flags for overriding the default settings as an XML string.
	 */
	public static String toXMLString() {
		// Only the static defaults are written, never an instance's values. Null defaults are
		// passed to addChild as null.
		XmlElement doc = new XmlElement(InitialViewSettings.XMLKEY_INITIAL_VIEW);
		
		doc.addChild(PAGE_MODE_KEY, defaultPageMode);
		doc.addChild(PAGE_LAYOUT_KEY, defaultPageLayout);
		doc.addChild(MAGNIFICATION_KEY, defaultMagnification);
		doc.addChild(OVERRIDE_PAGE_MODE_KEY, Boolean.toString(defaultOverridePageMode));
		doc.addChild(OVERRIDE_PAGE_LAYOUT_KEY, Boolean.toString(defaultOverridePageLayout));
		doc.addChild(OVERRIDE_MAGNIFICATION_KEY, Boolean.toString(defaultOverrideMagnification));
		
		return doc.toString();
	}

	
	/**
	 * Sets the default values for page mode, page layout and magnification and the boolean
	 * flags for overriding the default settings from the specified XML string.
	 */
	public static void setFromXML(String xml) {
		XmlElement doc = new XmlElement();
		doc.parse(xml);

		// A missing child keeps the current default. Values are assigned directly, without the
		// checks the setters perform.
		defaultPageMode = doc.getChildValue(PAGE_MODE_KEY, defaultPageMode);
		defaultPageLayout = doc.getChildValue(PAGE_LAYOUT_KEY, defaultPageLayout);
		defaultMagnification = doc.getChildValue(MAGNIFICATION_KEY, defaultMagnification);
		
		// The current flag is passed to parseBoolean as its fallback value.
		defaultOverridePageMode = PdfUtil.parseBoolean(doc.getChildText(OVERRIDE_PAGE_MODE_KEY), defaultOverridePageMode);
		defaultOverridePageLayout = PdfUtil.parseBoolean(doc.getChildText(OVERRIDE_PAGE_LAYOUT_KEY), defaultOverridePageLayout);
		defaultOverrideMagnification = PdfUtil.parseBoolean(doc.getChildText(OVERRIDE_MAGNIFICATION_KEY), defaultOverrideMagnification);
	}
	


}
