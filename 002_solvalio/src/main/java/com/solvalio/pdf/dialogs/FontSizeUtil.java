package com.solvalio.pdf.dialogs;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.AbstractButton;

import com.solvalio.pdf.print.HoverButton;
import com.solvalio.pdfViewer.icons.ResourceIcon;
import com.solvalio.pdfViewer.icons.ScalableIcon;
import com.solvalio.util.DebugLog;

public class FontSizeUtil {

	// Constants for size names
	public static final String SIZE_SMALL = "small"; //$NON-NLS-1$
	public static final String SIZE_MEDIUM = "medium"; //$NON-NLS-1$
	public static final String SIZE_LARGE = "large"; //$NON-NLS-1$
	public static final String SIZE_XLARGE = "xlarge"; //$NON-NLS-1$
	
	public static final String SIZE_16 = "16x16"; //$NON-NLS-1$
	public static final String SIZE_24 = "24x24"; //$NON-NLS-1$
	public static final String SIZE_32 = "32x32"; //$NON-NLS-1$
	public static final String SIZE_48 = "48x48"; //$NON-NLS-1$
	
	/**
	 * Holds the same string as SIZE_24, so value comparisons cannot tell the two apart.
	 */
	public static final String SIZE_24_SCALED = "24x24"; //$NON-NLS-1$
	
	public static final String DO_NOT_RESIZE_KEY = "Do Not Resize"; //$NON-NLS-1$
	
	// Constants for button sizing
	public static final int BASE_ICON_SIZE = 16;
	/**
	 * Fixed when the class loads. At screen scale 2, PADDING is 16 and INSET is 12.
	 */
	public static final int PADDING = (int) (8 * JavaVersion.getScreenScale());
	public static final int INSET = (int) (6 * JavaVersion.getScreenScale());
	/**
	 * The room around an icon inside a button, the same value as PADDING.
	 */
	public static final int margin = PADDING;
	public static final int padding = PADDING;
	
	private static Hashtable<String, Cursor> cursorCache = new Hashtable<String, Cursor>();

	/**
	 * Get a cursor of a scaled size
	 * 
	 * @return a correctly scaled {@link Cursor}
	 */
	public static Cursor createCursor(ScalableIcon anIcon, Point hotSpot) {
		String name = anIcon.describe();
		Cursor c = cursorCache.get(name);
		if (c == null)
		{
			Dimension bestSize = Toolkit.getDefaultToolkit().getBestCursorSize(anIcon.getIconWidth(), anIcon.getIconHeight());
			
			if (bestSize.width < anIcon.getIconWidth())
				anIcon.withSize(bestSize.width);
			
			Image image = anIcon.toImage();
			BufferedImage scrImage = new BufferedImage(
					(JavaVersion.isHiDpi() ? 2 : 1) * (int) bestSize.getWidth(),	(JavaVersion.isHiDpi() ? 2 : 1) * (int) bestSize.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
			
			// On HiDPI the buffer is twice the best cursor size and the image is drawn at half
			// scale.
			if (JavaVersion.isHiDpi())
			{
				// Scale if necessary
				AffineTransform t = AffineTransform.getTranslateInstance(0, 0);
				t.scale(.5, .5);
				scrImage.createGraphics().drawImage(image, t, null);
			}
			else
				scrImage.createGraphics().drawImage(image, 0, 0, null);
			
			c = Toolkit.getDefaultToolkit().createCustomCursor(scrImage, hotSpot, name);
			cursorCache.put(name, c);
		}

		return c;
	}
	
	/**
	 * Scale a button to match the given icon size.
	 *  
	 * @param theButton - button to be scaled
	 * @param anIconSize - icon size to use 
	 */
	public static void applyButtonSize(AbstractButton theButton, int anIconSize) {
		applyButtonSizeOptions(theButton, anIconSize, false);
	}
	
	
	/**
	 * Height is icon size plus PADDING. Width equals height unless a ResourceIcon is counted, then
	 * it is getIconOffset plus INSET. At scale 1, size 24 gives 32 high and 22 wide.
	 */
	public static void applyButtonSizeOptions(AbstractButton theButton, int anIconSize, boolean aDontConsiderIconOffset) {
		// Buttons carrying the DO_NOT_RESIZE_KEY client property keep their current sizes.
		if (theButton.getClientProperty(DO_NOT_RESIZE_KEY) == null)
		{
			int iHeight = anIconSize + PADDING;
			int iWidth = iHeight;
			
			if (!aDontConsiderIconOffset) {
				if (theButton.getIcon() instanceof ResourceIcon) {
					iWidth = getIconOffset(anIconSize) + INSET;
				}
			}
			
			if (theButton instanceof HoverButton)
				((HoverButton)theButton).setFixedSize(new Dimension(iWidth, iHeight));
			else
			{
				Dimension d = new Dimension(iWidth, iHeight);
				theButton.setMinimumSize(d);
				theButton.setPreferredSize(d);
				theButton.setMaximumSize(d);
			}
		}
	}
	
	/**
	 * Maps 16 to 12, 24 to 16, 32 to 24 and 48 to 32.
	 */
	public static int getIconOffset(int anIconSize) {
		return anIconSize == BASE_ICON_SIZE ? BASE_ICON_SIZE - 4 : anIconSize == 24 || anIconSize == 32 ? anIconSize  - BASE_ICON_SIZE / 2 : anIconSize - BASE_ICON_SIZE ;
	}
	
	/**
	 * Take a resolution string "NxN" and return the number represented by the
	 * string.
	 */
	public static int parseResolutionWidth(String rez) {
		// Input without an 'x' makes substring throw StringIndexOutOfBoundsException.
		String szRez = rez.substring(0, rez.indexOf('x'));
		return PdfUtil.parseInt(szRez);
	}

	/**
	 * Map a size name to its resolution string.
	 * @return <code>SIZE_16</code>, <code>SIZE_24</code>, <code>SIZE_32</code> or 
	 * <code>SIZE_48</code> for a known size name; <code>null</code> otherwise
	 */
	public static String mapSizeName(String sizeName) {
		if (PdfUtil.stringsEqual(sizeName, SIZE_SMALL))
			return SIZE_16;
		else if (PdfUtil.stringsEqual(sizeName, SIZE_MEDIUM))
			return SIZE_24;
		else if (PdfUtil.stringsEqual(sizeName, SIZE_LARGE))
			return SIZE_32;
		else if (PdfUtil.stringsEqual(sizeName, SIZE_XLARGE))
			return SIZE_48;
		else
			return null;
	}

	public static String getScreenIconSize() {
		try {
			// At scale 1.5, 36 snaps to 32, giving "32x32". Any failure falls back to "24x24".
			int size = snapToIconGrid((int) (24 * JavaVersion.getScreenScale()));
			return size + "x" + size; //$NON-NLS-1$
		} catch (Exception ex) {
			if (DebugLog.isDebugEnabled())
				DebugLog.debug("exception getting resolution"); //$NON-NLS-1$
			return SIZE_24;
		}
	}

	/**
	 * Steps 16 to 24, 24 to 32, 32 to 48 and 48 to 64.
	 */
	public static String getNextIconSize(String curRez) {
		// Get the old w value
		int rez = parseResolutionWidth(curRez);
		// Increase it by 16 or 8
		rez += (rez == BASE_ICON_SIZE || rez == 24 ? 8 : BASE_ICON_SIZE);
		return rez + "x" + rez; //$NON-NLS-1$
	}
	
	/**
	 * Values 20 to 27 snap to 24. Others round to the nearest multiple of 16, with halfway going
	 * up: 36 gives 32, 40 gives 48, and 1 to 7 give 0.
	 */
	public static int snapToIconGrid(int rez) {
		if (rez >= 20 && rez <= 27)
			return 24;
		else if (rez % BASE_ICON_SIZE != 0) {
			// round to the nearest multiple of 16
			int mod = rez % BASE_ICON_SIZE;
			return rez + (mod >= BASE_ICON_SIZE / 2 ? BASE_ICON_SIZE - mod : -mod);
		}
		return rez;
	}

	/**
	 * The icon size to draw for a wanted size: the size on the icon grid (see snapToIconGrid),
	 * never below the base icon size.
	 */
	public static int getMipmapSize(int size) {
		return Math.max(BASE_ICON_SIZE, snapToIconGrid(size));
	}

	public static int scaleForDpi(int size) {
		// Truncates toward zero, so 24 at scale 1.25 gives 30.
		return (int) (size * JavaVersion.getScreenScale());
	}

	public static int scale(int size) {
		return scaleForDpi(size);
	}

	/**
	 * The size before scaling: a scaled size divided by the screen scale, rounded down.
	 */
	public static int unscale(int scaledSize) {
		return (int) (scaledSize / JavaVersion.getScreenScale());
	}

	public static int toPixels(int size) {
		return scaleForDpi(size);
	}

	public static int getScaledSize(int size) {
		return scaleForDpi(size);
	}

	public static int scaleSize(int size) {
		return scaleForDpi(size);
	}

	public static int iconSize(int size) {
		return scaleForDpi(size);
	}

	public static int getIconSize(int size) {
		return scaleForDpi(size);
	}

	public static int getIcon(int size) {
		return scaleForDpi(size);
	}

	public static int scaledSize(int size) {
		return scaleForDpi(size);
	}

	public static int load(int size) {
		return scaleForDpi(size);
	}

	public static int loadIcon(int size) {
		return scaleForDpi(size);
	}

	public static int scaleIconSize(int size) {
		return scaleForDpi(size);
	}

	public static int adjustSize(int size) {
		return scaleForDpi(size);
	}
}
