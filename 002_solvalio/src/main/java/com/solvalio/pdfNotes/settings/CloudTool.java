package com.solvalio.pdfNotes.settings;

import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.dialogs.IndexedStroke;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;

/**
 * Holds the defaults for the Cloud annotation tool
 * 
 */
public class CloudTool extends PolygonTool {
	/**
	 * Cloud defaults live in their own static fields. A change to them affects every cloud created
	 * afterwards.
	 */
	private static int defaultTransparency = 0;
	private static double defaultBorderWidth2D = 1.0;
	private static Color defaultBorderColor = Color.red;
	private static Color defaultFillColor = null;
	/**
	 * The default stroke is a cloudy one (an IndexedStroke tagged with the cloud intensity 2), not a plain BasicStroke.
	 */
	private static BasicStroke defaultBasicStroke = new IndexedStroke(1, 2);
	private static boolean toolSticky = false;
	private static Dimension minimumAnnotSize = new Dimension(50, 50);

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
	 * SHOW_POPUP exists only here and in FileAttachmentTool. The deprecated boolean methods can
	 * express only the first two options.
	 */
	private static int showOption = SHOW_NOTHING;

	/**
	 * Set the default properties for the newly created cloud annotation
	 * 
	 * @param cloudAnnot
	 */
	public static void setDefaultProperties(Polygon cloudAnnot) {
		cloudAnnot.setStroke(getDefaultBasicStroke());
		cloudAnnot.setBorderWidth(getDefaultBorderWidth2D());
		// Opacity is 100 minus transparency, divided by 100. For example, 30 gives 0.7. Values
		// outside 0-100 are not clamped.
		cloudAnnot.setOpacity((100 - getDefaultTransparency()) / 100f);

		// For clouds the border color goes to setColor and the fill goes to setInternalColor. A
		// null fill is passed through.
		cloudAnnot.setColor(getDefaultBorderColor());
		cloudAnnot.setInternalColor(getDefaultFillColor());
	}

	public static int getDefaultTransparency() {
		return defaultTransparency;
	}

	public static void setDefaultTransparency(int defaultTransparency) {
		CloudTool.defaultTransparency = defaultTransparency;
	}

	public static double getDefaultBorderWidth2D() {
		return defaultBorderWidth2D;
	}

	public static void setDefaultBorderWidth2D(double defaultBorderWidth2D) {
		CloudTool.defaultBorderWidth2D = defaultBorderWidth2D;
	}

	public static Color getDefaultBorderColor() {
		return defaultBorderColor;
	}

	public static void setDefaultBorderColor(Color defaultBorderColor) {
		CloudTool.defaultBorderColor = defaultBorderColor;
	}

	public static Color getDefaultFillColor() {
		return defaultFillColor;
	}

	public static void setDefaultFillColor(Color defaultFillColor) {
		CloudTool.defaultFillColor = defaultFillColor;
	}

	public static BasicStroke getDefaultBasicStroke() {
		return defaultBasicStroke;
	}

	public static void setDefaultBasicStroke(BasicStroke defaultBasicStroke) {
		CloudTool.defaultBasicStroke = defaultBasicStroke;
	}

	public static boolean isToolSticky() {
		return toolSticky;
	}

	public static void setToolSticky(boolean toolSticky) {
		CloudTool.toolSticky = toolSticky;
	}

	/**
	 * @deprecated Use getShowOption and setShowOption instead.
	 */
	@Deprecated
	public static boolean isShowPropDialog() {
		// Both SHOW_POPUP and SHOW_NOTHING read as false here.
		if (showOption == SHOW_PROPS_DIALOG) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @deprecated Use getShowOption and setShowOption instead.
	 */
	@Deprecated
	public static void setShowPropDialog(boolean showPropDialog) {
		if (showPropDialog) {
			CloudTool.showOption = SHOW_PROPS_DIALOG;
		} else {
			CloudTool.showOption = SHOW_NOTHING;
		}
	}
	
	/**
	 * Get the value of what to do after an annotation is created. See SHOW_NOTHING, SHOW_PROPS_DIALOG and SHOW_POPUP.
	 */
	public static int getShowOption() {
		return showOption;
	}

	/**
	 * Set the value of what to do after an annotation is created. See SHOW_NOTHING, SHOW_PROPS_DIALOG and SHOW_POPUP.
	 */
	public static void setShowOption(int showOption) {
		CloudTool.showOption = showOption;
	}

	public static Dimension getMinimumAnnotSize() {
		return minimumAnnotSize;
	}

	public static void setMinimumAnnotSize(Dimension size) {
		CloudTool.minimumAnnotSize = size;
	}

}
