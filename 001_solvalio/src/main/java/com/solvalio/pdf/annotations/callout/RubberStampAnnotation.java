package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.RubberStamp;
import com.solvalio.pdf.annotations.support.MarkupComponent;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdf.util.PdfGeometry;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.RotationResult;
import com.solvalio.pdf.util.StampTextFormatter;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.swing.JComponent;

import com.solvalio.xml.XmlElement;

/**
 * Rubber stamp shown from its appearance, an image, plain text, or a named icon. Named icons
 * resolve to default text and color.
 */
public class RubberStampAnnotation extends MarkupAnnotation implements RubberStamp {
	private String iconName;

	private String text;

	private int rotation;

	private Hashtable runInfo;

	// rectangle height, as padding & font can vary
	private int stampHeight = 60;

	// padding around text
	private int padding = 15;

	private double scale = 1;

	private static final Font DEFAULT_FONT = new Font("Arial", Font.BOLD | Font.ITALIC,
			32);

	private Font font = DEFAULT_FONT;

	// Actual text to be displayed for default stamps

	public static final String ASIS_TEXT = LocaleStrings.instance.getString("ASIS"); //$NON-NLS-1$

	public static final String APPROVED_TEXT = LocaleStrings.instance.getString("APPROVED"); //$NON-NLS-1$

	public static final String CONFIDENTIAL_TEXT = LocaleStrings.instance.getString("CONFIDENTIAL"); //$NON-NLS-1$

	public static final String DEPARTMENTAL_TEXT = LocaleStrings.instance.getString("DEPARTMENTAL"); //$NON-NLS-1$

	public static final String DRAFT_TEXT = LocaleStrings.instance.getString("DRAFT"); //$NON-NLS-1$

	public static final String EXPERIMENTAL_TEXT = LocaleStrings.instance.getString("EXPERIMENTAL"); //$NON-NLS-1$

	public static final String EXPIRED_TEXT = LocaleStrings.instance.getString("EXPIRED"); //$NON-NLS-1$

	public static final String FINAL_TEXT = LocaleStrings.instance.getString("FINAL"); //$NON-NLS-1$

	public static final String FOR_COMMENT_TEXT = LocaleStrings.instance.getString("FORCOMMENT"); //$NON-NLS-1$

	public static final String FOR_PUBLIC_RELEASE_TEXT = LocaleStrings.instance.getString("FORPUBLICRELEASE"); //$NON-NLS-1$

	public static final String NOT_APPROVED_TEXT = LocaleStrings.instance.getString("NOTAPPROVED"); //$NON-NLS-1$

	public static final String NOT_FOR_PUBLIC_RELEASE_TEXT = LocaleStrings.instance.getString("NOTFORPUBLICRELEASE"); //$NON-NLS-1$

	public static final String SOLD_TEXT = LocaleStrings.instance.getString("SOLD"); //$NON-NLS-1$

	public static final String TOP_SECRET_TEXT = LocaleStrings.instance.getString("TOPSECRET"); //$NON-NLS-1$

	// Default icons

	public static final String AS_IS_ICON = "SBAsIs"; //$NON-NLS-1$

	public static final String APPROVED_ICON = "SBApproved"; //$NON-NLS-1$

	public static final String CONFIDENTIAL_ICON = "SBConfidential"; //$NON-NLS-1$

	public static final String DEPARTMENTAL_ICON = "SBDepartmental"; //$NON-NLS-1$

	public static final String DRAFT_ICON = "SBDraft"; //$NON-NLS-1$

	public static final String EXPERIMENTAL_ICON = "SBExperimental"; //$NON-NLS-1$

	public static final String EXPIRED_ICON = "SBExpired"; //$NON-NLS-1$

	public static final String FINAL_ICON = "SBFinal"; //$NON-NLS-1$

	public static final String FOR_COMMENT_ICON = "SBForComment"; //$NON-NLS-1$

	public static final String FOR_PUBLIC_RELEASE_ICON = "SBForPublicRelease"; //$NON-NLS-1$

	public static final String NOT_APPROVED_ICON = "SBNotApproved"; //$NON-NLS-1$

	public static final String NOT_FOR_PUBLIC_RELEASE_ICON = "SBNotForPublicRelease"; //$NON-NLS-1$

	public static final String SOLD_ICON = "SBSold"; //$NON-NLS-1$

	public static final String TOP_SECRET_ICON = "SBTopSecret"; //$NON-NLS-1$

	// stamp colors definition

	private static final Color GREEN = new Color(64, 174, 73, 128);

	private static final Color RED = new Color(239, 63, 35);

	private static final Color BLUE = new Color(0, 114, 188);

	private static final Color GRAY = new Color(217, 217, 217);

	// stamp color associations

	private static final Color AS_IS_COLOR = RED;

	private static final Color CONFIDENTIAL_COLOR = RED;

	private static final Color APPROVED_COLOR = GREEN;

	private static final Color DEPARTMENTAL_COLOR = BLUE;

	private static final Color DRAFT_COLOR = RED;

	private static final Color EXPERIMENTAL_COLOR = BLUE;

	private static final Color EXPIRED_COLOR = RED;

	private static final Color FINAL_COLOR = RED;

	private static final Color FOR_COMMENT_COLOR = GREEN;

	private static final Color FOR_PUBLIC_RELEASE_COLOR = GREEN;

	private static final Color NOT_APPROVED_COLOR = RED;

	private static final Color NOT_FOR_PUBLIC_RELEASE_COLOR = RED;

	private static final Color SOLD_COLOR = BLUE;

	private static final Color TOP_SECRET_COLOR = RED;

	private String contents4;

	private Image image;

	/**
	 * Set the field information for the stamps. Placeholders in the stamp text
	 * are replaced with these values when the stamp is drawn.
	 */
	public void setRunInfo(Hashtable runInfo) {
		// The table is kept by reference. Its values fill the placeholders in the stamp text when
		// it is drawn.
		this.runInfo = runInfo;
	}
	

	/**
	 * Initialize the rubber stamp for a page of the given height.
	 * 
	 * @param pageHeight
	 */
	public RubberStampAnnotation(double pageHeight) {
		super(pageHeight);
		setColor(Color.red);
		setPrintable(true);
	}

	/**
	 * Create a rubber stamp with the given icon name. Known stamp names get
	 * their default text and color.
	 * 
	 * @param iconName
	 */
	public RubberStampAnnotation(String iconName) {
		// Page height 0. The bounds come from the resolved text.
		super(0);
		setIconName(iconName);
		applyIconName(true);
	}
	
	/**
	 * Apply the default icon name
	 * 
	 * @param updateBounds
	 */
	private void applyIconName(boolean updateBounds) {
		// Each known stamp matches either its plain name or its "SB" form. Any other name is drawn
		// as its own text in red.
		Color clrColor = null;
		String defaultText = null;
		Color defaultColor = Color.RED;
		
		if (PdfUtil.namesEqual(getIconName(), "Approved") || PdfUtil.namesEqual(getIconName(), "SBApproved")) {
			defaultText = APPROVED_TEXT;
			clrColor = APPROVED_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "AsIs") || PdfUtil.namesEqual(getIconName(), "SBAsIs")) {
			defaultText = ASIS_TEXT;
			clrColor = AS_IS_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "Confidential") || PdfUtil.namesEqual(getIconName(), "SBConfidential")) {
			defaultText = CONFIDENTIAL_TEXT;
			clrColor = CONFIDENTIAL_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "Departmental") || PdfUtil.namesEqual(getIconName(), "SBDepartmental")) {
			defaultText = DEPARTMENTAL_TEXT;
			clrColor = DEPARTMENTAL_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "Draft") || PdfUtil.namesEqual(getIconName(), "SBDraft")) {
			defaultText = DRAFT_TEXT;
			clrColor = DRAFT_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "Experimental") || PdfUtil.namesEqual(getIconName(), "SBExperimental")) {
			defaultText = EXPERIMENTAL_TEXT;
			clrColor = EXPERIMENTAL_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "Expired") || PdfUtil.namesEqual(getIconName(), "SBExpired")) {
			defaultText = EXPIRED_TEXT;
			clrColor = EXPIRED_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "Final") || PdfUtil.namesEqual(getIconName(), "SBFinal")) {
			defaultText = FINAL_TEXT;
			clrColor = FINAL_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "ForComment") || PdfUtil.namesEqual(getIconName(), "SBForComment")) {
			defaultText = FOR_COMMENT_TEXT;
			clrColor = FOR_COMMENT_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "ForPublicRelease") || PdfUtil.namesEqual(getIconName(), "SBForPublicRelease")) {
			defaultText = FOR_PUBLIC_RELEASE_TEXT;
			clrColor = FOR_PUBLIC_RELEASE_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "NotApproved") || PdfUtil.namesEqual(getIconName(), "SBNotApproved")) {
			defaultText = NOT_APPROVED_TEXT;
			clrColor = NOT_APPROVED_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "NotForPublicRelease") || PdfUtil.namesEqual(getIconName(), "SBNotForPublicRelease")) {
			defaultText = NOT_FOR_PUBLIC_RELEASE_TEXT;
			clrColor = NOT_FOR_PUBLIC_RELEASE_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "Sold") || PdfUtil.namesEqual(getIconName(), "SBSold")) {
			defaultText = SOLD_TEXT;
			clrColor = SOLD_COLOR;
		} else if (PdfUtil.namesEqual(getIconName(), "TopSecret") || PdfUtil.namesEqual(getIconName(), "SBTopSecret")) {
			defaultText = TOP_SECRET_TEXT;
			clrColor = TOP_SECRET_COLOR;
		} else {
			defaultText = getIconName();
			clrColor = RED;
		}
		
		setText(defaultText, clrColor, updateBounds);
	}

	/**
	 * Create a rubber stamp with the specified text and color.
	 * 
	 * @param text
	 *            the string of text to display
	 * @param colorStamp
	 */
	public RubberStampAnnotation(String text, Color colorStamp) {
		this(0);
		setText(text, colorStamp, true);
	}
	
	/**
	 * Set the stamp text
	 * @param text
	 * @param colorStamp
	 * @param updateBounds
	 */
	private void setText(String text, Color colorStamp, boolean updateBounds) {
		this.text = text;
		this.color = colorStamp;

		if(updateBounds) {
			// Width is 1.2 times the text width at the current font, and height is fixed at
			// stampHeight. Text 200 wide gives bounds (0, 0, 240, 60).
			int width = (int) (1.2 * font.getStringBounds(text, new FontRenderContext(new AffineTransform(), true, true)).getWidth());
			int height = stampHeight;
			setBounds(0, 0, width, height);
		}
	}

	public AbstractAnnotation getRootAnnotation() {
		RubberStampAnnotation root = null;
		
		// An icon name takes precedence over an image, and an image over text. With none of them
		// the result is null.
		if (getIconName() != null) {
			root = new RubberStampAnnotation(getIconName());
		} else if (getImage() != null) {
			root = new RubberStampAnnotation(getImage());
		} else if (getText() != null) {
			root = new RubberStampAnnotation(getText(), getColor());
		}
		
		if (root != null) {
			copyStyleTo(root);
		}
		
		return root;
	}
	
	@Override
	public AbstractAnnotation copy() {
		RubberStampAnnotation a = (RubberStampAnnotation) super.copy();
		a.setContents(contents4);
		a.setScale(scale);
		a.setIconName(iconName);
		a.setImage(image);
		
		a.setRotation(rotation);
		// The bounds are not recomputed, so the copy keeps the bounds copied from this stamp.
		a.setText(text, color, false);
		
		return a;
	}

	/**
	 * Copy the attributes of this annotation to the target annotation
	 * 
	 * @param target
	 */
	public void copyStyleTo(AbstractAnnotation target) {
		super.copyStyleTo(target);
		
		RubberStampAnnotation stamp = (RubberStampAnnotation) target;
		
		stamp.setScale(getScale());
		
		if (runInfo != null) {
			// The target gets its own table with a new "Calendar" entry, so it stamps the current
			// time and this stamp's table stays unchanged.
			Hashtable h = new Hashtable(runInfo);
			h.put("Calendar", new GregorianCalendar());
			stamp.setRunInfo(h);
		}
	}

	/**
	 * Return the text associated with the rubber stamp. This may return a null
	 * depending on the kind of stamp this is. If the stamp simply uses a text
	 * string, then the text is returned.
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Initialize the rubber stamp with the specified image. This will build the
	 * stamp using the image instead of just text.
	 * 
	 * @param image
	 */
	public RubberStampAnnotation(Image image) {
		this(0);

		this.image = image;
		// The bounds take the image's own size. AWT reports -1 for a dimension that is not yet
		// known.
		setBounds(0, 0, image.getWidth(null), image.getHeight(null));
	}

	/**
	 * Return the annotation subtype
	 */
	public String getSubtype() {
		return "Stamp";
	}

	public JComponent createComponent(Point2D nativePoint, IPDFActionHandler actionHandler) {
		return new MarkupComponent(this, nativePoint, actionHandler);
	}
	
	public Image createImage(double scale, int maxWidth, int maxHeight) {
		int nWidth = (int) bounds.width;
		int nHeight = (int) bounds.height;
		
		// A negative size, such as -1 from an image not yet loaded, produces no image.
		if (nWidth < 0 || nHeight < 0) return null;

		BufferedImage bi = new BufferedImage((int) (nWidth * scale), (int) (nHeight * scale), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bi.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		g2d.scale(scale, scale);
		
		drawAnnotation(g2d, false);

		// The limits are compared with the unscaled bounds. Bounds 300x100 with limits 150x150
		// give a factor of 0.5, so 150 wide and 50 high. A limit of 0 is not applied.
		if ((nWidth > maxWidth || nHeight > maxHeight) && (maxWidth > 0 || maxHeight > 0)) {
			double f = 1;
			if (maxWidth > 0) f = Math.min(f, (double) maxWidth / nWidth);
			if (maxHeight > 0) f = Math.min(f, (double) maxHeight / nHeight);
			int newWidth = Math.max(1, (int) (nWidth * f));
			int newHeight = Math.max(1, (int) (nHeight * f));
			
			return bi.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
		} else {		
			return bi;
		}
	}

	/**
	 * Paint the actual annotation
	 */	
	public void drawAnnotation(Graphics g, boolean isEditing) {
		Graphics2D g2d = (Graphics2D) g;
		
		
		// An appearance stream, when present, is drawn instead of the image, text or icon.
		if (getAppearance() != null) {
			paintAppearance(g2d);
		} else if (image != null) {
			double w = bounds.width;
			double h = bounds.height;
			
			// Rotation changes the box the image fills, so width and height come from the rotated
			// size.
			if (getRotation() != 0) {
				RotationResult result = PdfUtil.rotate(-Math.toRadians(getRotation()), getRectangle());
				
				w = Math.abs(result.size.getX());
				h = Math.abs(result.size.getY());
				
				g2d.transform(result.transform);
			}

			// The width and height of the image data
			int nWidth = image.getWidth(null);
			int nHeight = image.getHeight(null);

			if (w > 0 && h > 0 && nWidth > 0 && nHeight > 0) {
				g2d.drawImage(image, 0, 0, (int) w, (int) h, null);
			}
		} else if (text != null) {
			drawText(g2d, text, color);
		} else if (iconName != null) {
			// The icon name is resolved on first draw without touching the bounds. Unknown names
			// fall back to the name itself, so text is then non-null and the recursion draws only
			// once.
			applyIconName(false);
			
			// If there is text now, the icon name was resolved.
			if (text != null) {
				drawAnnotation(g, isEditing);
			}
		}
	}

	private void drawText(Graphics2D g2d, String textStamp, Color colorStamp) {
		double w = bounds.width;
		double h = bounds.height;
		
		if (w <= 0 || h <= 0) return;

		// Apply run info if available
		if (runInfo != null) textStamp = StampTextFormatter.format(textStamp, runInfo);

		// Only the RGB of the stamp color is kept. Alpha comes from opacity, so GREEN's own alpha
		// of 128 is ignored. Opacity 0.5 gives alpha 127.
		Color oColor = new Color(colorStamp.getRed(), colorStamp.getGreen(), colorStamp.getBlue(),
				(int) (255 * opacity));
		Color gColor = new Color(GRAY.getRed(), GRAY.getGreen(), GRAY.getBlue(), (int) (255 * opacity));

		// The scale and rotation below change the caller's Graphics, so the transform is restored
		// at the end.
		AffineTransform originalTransform = g2d.getTransform();

		if (rotation != 0) {
			RotationResult result = PdfUtil.rotate(-Math.toRadians(rotation), new Rectangle2D.Double(0, 0, w, h));

			w = Math.abs(result.size.getX());
			h = Math.abs(result.size.getY());

			g2d.transform(result.transform);
		}

		// font rendering settings
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// calculate frame dimensions based on text length and padding
		int width = padding * 2	+ (int) font.getStringBounds(textStamp, new FontRenderContext(new AffineTransform(), true, true)).getWidth();
		int height = stampHeight;
	
		// setup transform & rendering settings
		g2d.setFont(font);
		g2d.setStroke(new BasicStroke(4));
		g2d.scale(w / width, h / height);
		
		// draw shadow
		g2d.setColor(gColor);
		// The baseline sits at 11/15 of the frame height, 44 for a height of 60. The shadow is
		// offset 3 right and 1 down.
		g2d.drawString(textStamp, padding + 3, (int) (11 * height / 15.0) + 1);

		// draw text
		g2d.setColor(oColor);
		g2d.drawString(textStamp, padding, (int) (11 * height / 15.0));

		// draw border
		g2d.drawRoundRect(2, 2, width - 4, height - 4, 25, 25);
		
		g2d.setTransform(originalTransform);
	}

	/**
	 * Nothing to rebuild for a stamp.
	 */
	public void revalidate() {
	}

	/**
	 * Return the name of the stamp.
	 */
	@Override
	public String getIconName() {
		return iconName;
	}

	/**
	 * Return the contents set for the annotation
	 */
	public String getContents() {
		return contents4;
	}

	/**
	 * Set the contents
	 * 
	 * @param contents
	 */
	public void setContents(String contents) {
		// When the annotation is backed by a dictionary, Contents is kept in step, and it is
		// removed when contents is null.
		this.contents4 = contents;

		if (dictionary != null) {
			if (contents != null)
				dictionary.setValue("Contents", new PDFString(contents));
			else
				dictionary.removeValue("Contents");
		}
	}

	/**
	 * Set the rubber stamp icon
	 * 
	 * @param iconName
	 *            the name of the stamp icon to add to the rubber stamp
	 */
	public void setIconName(String iconName) {
		this.iconName = iconName;

		// Name is mirrored into the dictionary the same way, and removed when the name is null.
		if (dictionary != null) {
			if (iconName != null)
				dictionary.setValue("Name", new PdfName(iconName));
			else
				dictionary.removeValue("Name");
		}
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setRectangle(Rectangle2D rc) {
		// Rect is rewritten only on a real change, converted with the page height.
		if (!bounds.equals(rc)) {
			bounds.setRect(rc);
			if (dictionary != null)
				dictionary.setValue("Rect", PdfGeometry.toPdfRect(bounds, pageHeight));
		}
	}

	@Override
	protected void loadFromDictionary(PdfDictionary dictionary, FormFieldContext fieldContext, PageResources resources, FormOptions formOptions, double pageHeight) throws PDFException {
		// Set the contents for this annotation
		contents4 = dictionary.getValue("Contents") != null ? ((PDFString) dictionary.getValue("Contents")).stringValue() : null;

		// Set the stamp icon
		if (dictionary.getValue("Name") != null)
			iconName = ((PdfName) dictionary.getValue("Name")).getName();

		// Set the stamp rotation
		rotation = PdfUtil.toInt(dictionary.getValue("Rotate"));
		
	}

	/**
	 * @see com.solvalio.pdf.annotations.callout.AbstractAnnotation#toElement()
	 */
	@Override
	protected XmlElement toElement() throws PDFException {
		XmlElement e = new XmlElement("stamp");
		return e;
	}
	
	protected static void populateDictionary(XmlElement e, PdfDictionary dictionary) throws PDFException {
		dictionary.setValue("Subtype", new PdfName("Stamp"));
		String icon = e.getAttribute("icon");
		
		if (icon != null)
			dictionary.setValue("Name", new PdfName(icon));
	}

	public double getScale() {
		return scale;
	}
	
	public void setScale(double scale) {
		this.scale = scale;
	}

	/**
	 * Return the default subject
	 */
	public String getDefaultSubject() {
		return LocaleStrings.instance.getString("RubberStamp"); //$NON-NLS-1$
	};
	
}
