package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.RubberStamp;
import com.solvalio.pdf.annotations.actions.Appearance;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.content.commands.FormElement;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.Base64;
import com.solvalio.pdf.dialogs.ImageXObject;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.dialogs.TextTemplate;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.font.EmbedOptions;
import com.solvalio.pdf.font.EmbeddedFont;
import com.solvalio.pdf.font.PdfFontFactory;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PDFStream;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PDFContainer;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.settings.ImageCompression;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.page.PDFPage;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.xml.XmlElement;
import com.solvalio.util.DebugLog;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Stamp annotation drawn from an icon name, a text, an image or a text block.
 */
public class RubberStampAnnotation extends AbstractAnnotation implements RubberStamp {
	/**
	 * The optional <code>Name</code> entry of a Stamp annotation specifies the name of an icon that used in displaying the annotation.
	 */
	private String iconName;
	
	/**
	 * Text displayed on a stamp.
	 */
	private String stampText;
	
	/**
	 * The rotation of the stamp in degrees.
	 */
	private int rotation;
	
	/**
	 * Stores the run information for calculating RubberStamp text.
	 */
	private Hashtable<String, Object> runInfo;
	
	/**
	 * Amount of padding to apply to left/right in addition to the text inset
	 */
	private static final int TEXT_X_OFFSET = 15;
	
	/**
	 * Inset used when laying out text block stamps.
	 */
	private static final int DEFAULT_HEIGHT = 4;
	
	/**
	 * Default amount of padding for the content within an annotation. 
	 */
	private static final int DEFAULT_PADDING = 4;
	
	/**
	 * Amount of padding for the content within an annotation. This padding
	 * effects the positioning and b-box size for both shadow and border. 
	 */
	private int padding = DEFAULT_PADDING;
	
	/**
	 * Font size to give the stamp text.
	 */
	public static float DEFAULT_FONT_SIZE = 32;
	
	/**
	 * Default flags selecting the standard font variant.
	 */
	public static int DEFAULT_ENCODING_FLAGS = 3;
	
	/**
	 * Font size to give the stamp text.
	 */
	float fontSize = DEFAULT_FONT_SIZE;
	
	/**
	 * Flags selecting the standard font variant.
	 */
	private int encodingFlags = DEFAULT_ENCODING_FLAGS;
	
	/**
	 * Whether or not to show a gray shadow behind the stamp
	 */
	private boolean showShadow = true;
	
	/**
	 * Whether or not to show a border around the stamp
	 */
	private boolean showBorder = true;
	
	/**
	 * Alignment of the text if it consists of multiple lines
	 */
	private String alignment;
	
	/**
	 * The scale factor of the stamp.
	 */
	private double scaleFactor = 1.0;
	
	/**
	 * Cached font metrics
	 */
	private FontBase fontMetrics;
	
	/**
	 * Four points defining the corners of the stamps unrotated bounding box.
	 * Index 0 corresponds to the origin corner (0, 0).
	 * Index 1 corresponds to the corner (0, height).
	 * Index 2 corresponds to the corner (width, height).
	 * Index 3 corresponds to the corner (width, 0).
	 */
	private Point2D corners[];
	
	/**
	 * Holds the list returned by getTransferables: a stamp's one editable style property is its
	 * opacity (as RubberStampTool's defaults set only that).
	 */
	private static final Vector<AnnotationHost.LineEndingType> defaultFactories = new Vector<AnnotationHost.LineEndingType>();
	
	static { defaultFactories.add(AnnotationHost.opacityKey); }
	
	/**
	 * Text for the stamp icon AS IS
	 */
	public final static String ASIS_LABEL = LocalizedStrings.getString("ASIS");
	
	/**
	 * Text for the stamp icon APPROVED
	 */
	public final static String APPROVED_LABEL = LocalizedStrings.getString("APPROVED");
	
	/**
	 * Text for the stamp icon CONFIDENTIAL
	 */
	public final static String CONFIDENTIAL_LABEL = LocalizedStrings.getString("CONFIDENTIAL");
	
	/**
	 * Text for the stamp icon Departmental
	 */
	public final static String DEPARTMENTAL_LABEL = LocalizedStrings.getString("DEPARTMENTAL");
	
	/**
	 * Text for the stamp icon DRAFT
	 */
	public final static String DRAFT_LABEL = LocalizedStrings.getString("DRAFT");
	
	/**
	 * Text for the stamp icon EXPERIMENTAL
	 */
	public final static String EXPERIMENTAL_LABEL = LocalizedStrings.getString("EXPERIMENTAL");
	
	/**
	 * Text for the stamp icon EXPIRED
	 */
	public final static String EXPIRED_LABEL = LocalizedStrings.getString("EXPIRED");
	
	/**
	 * Text for the stamp icon FINAL
	 */
	public final static String FINAL_LABEL = LocalizedStrings.getString("FINAL");
	
	/**
	 * Text for the stamp icon FOR COMMENT
	 */
	public final static String FOR_COMMENT_LABEL = LocalizedStrings.getString("FORCOMMENT");
	
	/**
	 * Text for the stamp icon FOR PUBLIC RELEASE
	 */
	public final static String FOR_PUBLIC_RELEASE_LABEL = LocalizedStrings.getString("FORPUBLICRELEASE");
	
	/**
	 * Text for the stamp icon NOT APPROVED
	 */
	public final static String NOT_APPROVED_LABEL = LocalizedStrings.getString("NOTAPPROVED");
	
	/**
	 * Text for the stamp icon NOT FOR PUBLIC RELEASE
	 */
	public final static String NOT_FOR_PUBLIC_RELEASE_LABEL = LocalizedStrings.getString("NOTFORPUBLICRELEASE");
	
	/**
	 * Text for the stamp icon SOLD
	 */
	public final static String SOLD_LABEL = LocalizedStrings.getString("SOLD");
	
	/**
	 * Text for the stamp icon TOP SECRET
	 */
	public final static String TOP_SECRET_LABEL = LocalizedStrings.getString("TOPSECRET");
	
	/**
	 * Text for the stamp icon INFORMATION ONLY
	 */
	public final static String INFORMATION_ONLY_LABEL = LocalizedStrings.getString("INFORMATIONONLY");
	
	/**
	 * Text for the stamp icon PRELIMINARY RESULTS
	 */
	public final static String PRELIMINARY_RESULTS_LABEL = LocalizedStrings.getString("PRELIMINARYRESULTS");
	
	/**
	 * Text for the stamp icon VOID
	 */
	public final static String VOID_LABEL = LocalizedStrings.getString("VOID");
    
    /**
     * Text for the stamp icon COMPLETED
     */
    public final static String COMPLETED_LABEL = LocalizedStrings.getString("COMPLETED");
	
	/**
	 * Only the green has an alpha of 128. The red and blue stamp colours are opaque.
	 */
	private static final Color GREEN_COLOR = new Color(64, 174, 73, 128);
	private static final Color RED_COLOR = new Color(239, 63, 35);
	private static final Color BLUE_COLOR = new Color(0, 114, 188);
	private static final Color LIGHT_GRAY_COLOR = new Color(217,217,217);
	
	private final static Color ASIS_COLOR = RED_COLOR;
	private final static Color CONFIDENTIAL_COLOR = RED_COLOR;
	private final static Color APPROVED_COLOR = GREEN_COLOR;
	private final static Color DEPARTMENTAL_COLOR = BLUE_COLOR;
	private final static Color DRAFT_COLOR = RED_COLOR;
	private final static Color EXPERIMENTAL_COLOR = BLUE_COLOR;
	private final static Color EXPIRED_COLOR = RED_COLOR;
	private final static Color FINAL_COLOR = RED_COLOR;
	private final static Color FOR_COMMENT_COLOR = GREEN_COLOR;
	private final static Color FOR_PUBLIC_RELEASE_COLOR = GREEN_COLOR;
	private final static Color NOT_APPROVED_COLOR = RED_COLOR;
	private final static Color NOT_FOR_PUBLIC_RELEASE_COLOR = RED_COLOR;
	private final static Color SOLD_COLOR = BLUE_COLOR;
	private final static Color TOP_SECRET_COLOR = RED_COLOR;
	private final static Color INFORMATION_ONLY_COLOR = BLUE_COLOR;
	private final static Color PRELIMINARY_RESULTS_COLOR = BLUE_COLOR;
	private final static Color VOID_COLOR = RED_COLOR;
    private final static Color COMPLETED_COLOR = GREEN_COLOR;
	
	/**
	 * Image used to create an image stamp.
	 */
	private Image image;
	
	/**
	 * Compression used when drawing the image.
	 */
	private ImageCompression imageCompression;
	
	/**
	 * Element and attribute names used for XFDF appearance import.
	 */
	private final static String DICT_TYPE = "DICT";
	private final static String STREAM_TYPE = "STREAM";
	private final static String ARRAY_TYPE = "ARRAY";
	private final static String NAME_TYPE = "NAME";
	private final static String VAL_ATTR = "VAL";
	private final static String INT_TYPE = "INT";
	private final static String BOOL_TYPE = "BOOL";
	private final static String FIXED_TYPE = "FIXED";
	private final static String DATA_ELEMENT = "DATA";
	private final static String MODE_ATTR = "MODE";
	private final static String RAW_MODE = "RAW";
	private final static String FILTERED_MODE = "FILTERED";
	private final static String ENCODING_ATTR = "ENCODING";
	private final static String HEX_ENCODING = "HEX";
	private final static String ASCII_ENCODING = "ASCII";
	private final static String STRING_TYPE = "STRING";
	
	private TextBlock textBlock;
	
    public static final String ALIGN_CENTER = "Center";
    public static final String ALIGN_RIGHT = "Right";
    public static final String ALIGN_LEFT = "Left";

    private Rectangle2D cachedBounds;

    private boolean fontOverride = false;
    private String fontName = null;
    private String comment = null;

	/**
	 * Creates an empty stamp with a red color that is printable.
	 */
	public RubberStampAnnotation(double pageHeight, DocumentContext documentContext) {
		super(pageHeight, documentContext);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));
		
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));

		setColor(Color.red);
		setPrintable(true);
	}
	
	public RubberStampAnnotation(String iconName, DocumentContext documentContext) {
		super(0.0, documentContext);
		
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));

		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));

		setIconName(iconName);
		applyIconLabel(true);

		if (iconName != null) {
			corners = makeCorners(rectangle.getWidth(), rectangle.getHeight());
		}
	}
	
	public RubberStampAnnotation(TextBlock textBlock, DocumentContext documentContext, Hashtable<String, Object> info) {
		super(0.0, documentContext);
		
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));

		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));

		this.textBlock = textBlock;
		this.runInfo = info;
		
		setRectangle(measureTextBlock(this.textBlock));
        
        corners = makeCorners(rectangle.getWidth(), rectangle.getHeight());
	}
	
	public RubberStampAnnotation(IPDFPage page, DocumentContext documentContext) throws PDFException {
		super(0.0, documentContext);
		
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));

		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));

		// The page's own form stream becomes the normal appearance, marked as a form XObject.
		PDFStream stream = ((PDFPage)page).getFormStream();
		stream.put("Type", new PdfName("XObject"));	//$NON-NLS-1$
		stream.put("Subtype", new PdfName("Form"));	//$NON-NLS-1$
		stream.put("FormType", new PdfNumber(1));	//$NON-NLS-1$

		PdfDictionary apDict = new PdfDictionary();
		apDict.putIndirect("N", stream);
		
		getDictionary().put("AP", apDict);
		
		AppearanceForm form = new AppearanceForm(stream, null, documentContext);
		setAppearance(new Appearance(form));
		// The appearance is built from the page and must not be regenerated from text.
		setAppearanceDirty(false);
		
		setBounds(0, 0, form.getBounds().getWidth(), form.getBounds().getHeight());
		corners = makeCorners(rectangle.getWidth(), rectangle.getHeight()); 
		// The page form size is kept so that a copy with no other content source can restore these
		// bounds.
		cachedBounds = new Rectangle2D.Double(0, 0, form.getBounds().getWidth(), form.getBounds().getHeight());
		setColor(Color.red);
	}
	
	public RubberStampAnnotation(String stampText, Color color, DocumentContext documentContext) {
		this(stampText, color, documentContext, DEFAULT_FONT_SIZE, DEFAULT_ENCODING_FLAGS);
	}
	
	public RubberStampAnnotation(String stampText, Color color, DocumentContext documentContext, float fontSize, int encodingFlags) {
		this(stampText, color, documentContext, fontSize, encodingFlags, null);
	}
	
	public RubberStampAnnotation(String stampText, Color color, DocumentContext documentContext, float fontSize, int encodingFlags, String fontPath) {
		// Chains to the page-height constructor, which sets the colour to red and marks the stamp
		// printable before the text colour replaces red.
		this(0, documentContext);
		
		setFontSize(fontSize);
		setEncodingFlags(encodingFlags);
		if (fontPath != null) {
			applyFontOverride(true, fontPath);
		}
		setLabelAndColor(stampText, color, true);
		if (stampText != null) {
			corners = makeCorners(rectangle.getWidth(), rectangle.getHeight());
		}
	}
	
	public RubberStampAnnotation(Image image, DocumentContext documentContext) {
		this(image, documentContext, null);
	}
		
	public RubberStampAnnotation(Image image, DocumentContext documentContext, ImageCompression compression) {
		this(0, documentContext);
		this.image = image;
		// The bounds start at the image size in pixels, taken as page units.
		setBounds(0, 0, image.getWidth(null), image.getHeight(null));
		corners = makeCorners(rectangle.getWidth(), rectangle.getHeight());
		this.imageCompression = compression;
	}

	/**
	 * Sets the run information for calculating text to be displayed on the RubberStampAnnotation.
	 * @param info
	 */
	@Override
	public void setRunInfo(Hashtable<String, Object> info) {
		this.runInfo = info;
	}

	private void applyIconLabel(boolean doResize) {
		String labelToUse = null;
		Color defaultColor = Color.RED;
		Color colorToUse = null;

		// Known icon names map to a localised label and a fixed colour. Any other name becomes its
		// own label, drawn in red.
		if (PdfUtil.matches(getIconName(), "Approved")) {		//$NON-NLS-1$
			labelToUse = APPROVED_LABEL;
			colorToUse = APPROVED_COLOR;
		} else if (PdfUtil.matches(getIconName(), "AsIs")) {	//$NON-NLS-1$
			labelToUse = ASIS_LABEL;
			colorToUse = ASIS_COLOR;
		} else if (PdfUtil.matches(getIconName(), "Confidential")) { //$NON-NLS-1$
			labelToUse = CONFIDENTIAL_LABEL;
			colorToUse = CONFIDENTIAL_COLOR;
		} else if (PdfUtil.matches(getIconName(), "Departmental")) { //$NON-NLS-1$
			labelToUse = DEPARTMENTAL_LABEL;
			colorToUse = DEPARTMENTAL_COLOR;
		} else if (PdfUtil.matches(getIconName(), "Draft")) { //$NON-NLS-1$
			labelToUse = DRAFT_LABEL;
			colorToUse = DRAFT_COLOR;
		} else if (PdfUtil.matches(getIconName(), "Experimental")) { //$NON-NLS-1$
			labelToUse = EXPERIMENTAL_LABEL;
			colorToUse = EXPERIMENTAL_COLOR;
		} else if (PdfUtil.matches(getIconName(), "Expired")) {	//$NON-NLS-1$
			labelToUse = EXPIRED_LABEL;
			colorToUse = EXPIRED_COLOR;
		} else if (PdfUtil.matches(getIconName(), "Final")) { //$NON-NLS-1$
			labelToUse = FINAL_LABEL;
			colorToUse = FINAL_COLOR;
		} else if (PdfUtil.matches(getIconName(), "ForComment")) { //$NON-NLS-1$
			labelToUse = FOR_COMMENT_LABEL;
			colorToUse = FOR_COMMENT_COLOR;
		} else if (PdfUtil.matches(getIconName(), "ForPublicRelease")) { //$NON-NLS-1$
			labelToUse = FOR_PUBLIC_RELEASE_LABEL;
			colorToUse = FOR_PUBLIC_RELEASE_COLOR;
		} else if (PdfUtil.matches(getIconName(), "NotApproved")) {	//$NON-NLS-1$
			labelToUse = NOT_APPROVED_LABEL;
			colorToUse = NOT_APPROVED_COLOR;
		} else if (PdfUtil.matches(getIconName(), "NotForPublicRelease")) {	//$NON-NLS-1$
			labelToUse = NOT_FOR_PUBLIC_RELEASE_LABEL;
			colorToUse = NOT_FOR_PUBLIC_RELEASE_COLOR;
		} else if (PdfUtil.matches(getIconName(), "Sold")) {	//$NON-NLS-1$
			labelToUse = SOLD_LABEL;
			colorToUse = SOLD_COLOR;
		} else if (PdfUtil.matches(getIconName(), "TopSecret")) { //$NON-NLS-1$
			labelToUse = TOP_SECRET_LABEL;
			colorToUse = TOP_SECRET_COLOR;
		} else if (PdfUtil.matches(getIconName(), "InformationOnly")) {	//$NON-NLS-1$
			labelToUse = INFORMATION_ONLY_LABEL;
			colorToUse = INFORMATION_ONLY_COLOR;
		} else if (PdfUtil.matches(getIconName(), "PreliminaryResults")) { //$NON-NLS-1$
			labelToUse = PRELIMINARY_RESULTS_LABEL;
			colorToUse = PRELIMINARY_RESULTS_COLOR;
		} else if (PdfUtil.matches(getIconName(), "Void")) { //$NON-NLS-1$
			labelToUse = VOID_LABEL;
			colorToUse = VOID_COLOR;
		} else if (PdfUtil.matches(getIconName(), "Completed")) { //$NON-NLS-1$
			labelToUse = COMPLETED_LABEL;
			colorToUse = COMPLETED_COLOR;
		} else {
			labelToUse = getIconName();
			colorToUse = RED_COLOR;
		}

		setLabelAndColor(labelToUse, colorToUse, doResize);
	}

	private void setLabelAndColor(String label, Color newColor, boolean doResize) {
		stampText = label;
		color = newColor;
		// With doResize false only the text and colour change, and the bounds stay as they were.
		if (doResize && label != null) {
			resizeToText(label);
		}
	}

	public void resizeToText(String text) {
		setBounds(0, 0, measureTextWidth(text),  measureTextHeight(text));
	}

	@Override
	public BaseAnnotation getSource () {
		RubberStampAnnotation clone = null;

		// The clone takes the first source present, in this order: icon name, image, text, text
		// block, then cached bounds. If none is present, null is returned.
		if (getIconName() != null) {
			clone = new RubberStampAnnotation(getIconName(), documentContext);
			clone.setRunInfo(copyRunInfo());
		} else if (getImage() != null) {
			clone = new RubberStampAnnotation(getImage(), documentContext, imageCompression);
			clone.setRunInfo(copyRunInfo());
		} else if (getStampText() != null) {
			clone =  new RubberStampAnnotation(getStampText(), getColor(), documentContext, getFontSize(), getEncodingFlags());
			clone.setRunInfo(copyRunInfo());
			// The clone's bounds are reset from the text after substitution with its own run info,
			// which carries the advanced counter.
			clone.resizeToText(((TextTemplate.substitute(clone.stampText, clone.runInfo))));
		} else if (textBlock != null) {
			// A text block clone shares the same runInfo table rather than a copy, and keeps the
			// same counter.
			clone = new RubberStampAnnotation(textBlock, documentContext, runInfo);
		} else if (cachedBounds != null) {
            // No content source is left, so copy the annotation and restore the cached original bounds
			clone = (RubberStampAnnotation) copy();
            clone.cachedBounds = cachedBounds;
            clone.setRectangle(cachedBounds);
        }

		if (clone != null) {
			copyCreatorTo(clone);
		}

		return clone;
	}

	public Hashtable copyRunInfo() {
		if (runInfo != null) {
			Hashtable info = new Hashtable(runInfo);
			// The copy is shallow. It gets a fresh calendar, so date fields reflect the time of
			// copying, and the counter one higher than the source.
			info.put("Calendar", new GregorianCalendar());
			// Advance the counter for the copy
			info.put("$counter", PdfUtil.toInt(info.get("$counter")) + 1);
			return info;
		} else {
			return null;
		}
	}

	@Override
	public BaseAnnotation copy() {
		try {
			return cloneWithoutReferences();
		} catch (PDFException e) {
			DebugLog.logException(e);
		}
		return null;
	}
	
	@Override
	public void copyCreatorTo(BaseAnnotation aTarget) {
		super.copyCreatorTo(aTarget);
		
		RubberStampAnnotation annot = (RubberStampAnnotation)aTarget;
		annot.setScaleFactor(getScaleFactor());
		annot.setShowBorder(isShowBorder());
		annot.setShowShadow(isShowShadow());
		annot.setAlignment(getAlignment());
	}	
	
	/**
	 * Return the stamp text that is displayed for an annotation of this type.
	 * @return The stamp text or null if none is displayed.
	 */
	public String getStampText() {
		return stampText;
	}
	
	/**
	 * Load an image from this stream and create a Rubberstamp appearance stream
	 * using the image as the content of the stamp. The image is scaled to match the
	 * resolution information from the image itself. 
	 * @param stream input stream where the image is read from
	 * @return RubberStampAnnotation created from the image
	 */
	public static RubberStampAnnotation loadFromStream (InputStream stream, DocumentContext documentContext) throws PDFException, IOException {
		ImageXObject xobj = ImageXObject.readJpeg(stream);
		double widthInches = xobj.getWidthInches();
		double heightInches = xobj.getHeightInches();
		
		// That gets us the image size in inches.  For PDF page coordinates, 
		// we'll use the typically 72 dots per inch value.
		double defaultDPI = 72;

		// Converts inches to page units at 72 per inch. A 2-inch-wide image becomes 144 units.
		double width = defaultDPI * widthInches;
		double height = defaultDPI * heightInches;
		Rectangle2D.Double box = new Rectangle2D.Double(0, 0, width, height);

		// Create an appearance stream with the image drawn to it.
		AppearanceBuilder builder = new AppearanceBuilder(box, documentContext);
		
		// First scale it the way we want it...
		builder.transform(AffineTransform.getScaleInstance(width, height));
		
		// And then draw the image into the stream
		builder.drawImageXObject(xobj);
		
		// Now make the RubberStamp...
		RubberStampAnnotation ann = new RubberStampAnnotation(0, documentContext);
		ann.setBounds(0, 0, width, height);
		ann.corners = ann.makeCorners(width, height);
		
		PdfDictionary apDict = new PdfDictionary();
		apDict.putIndirect("N", builder.getContent());        
		
		ann.getDictionary().put("AP", apDict);
		
		ann.setAppearance(new Appearance(new AppearanceForm(builder.getContent(), null, documentContext)));
		ann.setAppearanceDirty(false);
		
		return ann;
	}
	
	@Override
	public String getSubtype() {
		return "Stamp";
	}

	@Override
	public JComponent createComponent(Point2D point_view_relative, IPDFActionHandler actionHandler) {
		return new BaseAnnotationComponent(this, point_view_relative, actionHandler);
	}
	
	@Override
	public Image createImage(double zoomFactor, int maxWidth, int maxHeight) {
		
		// Sizes are truncated. A 10.9-unit width at zoom 1 gives a 10-pixel image.
		int width = (int)(rectangle.width * zoomFactor);
		int height = (int)(rectangle.height * zoomFactor);
		
		// A rectangle smaller than one pixel at this zoom yields null rather than an empty image.
		if (width <= 0 || height <= 0) {
			return null;
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2d = image.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		g2d.scale(zoomFactor, zoomFactor);

		// Draw the annotation onto the blank image
		drawContent(g2d);
		
		// Both limits at zero or below mean no limit, and the full-size image is returned.
		if ((width <= maxWidth && height <= maxHeight) || (maxWidth <= 0 && maxHeight <= 0)) {
			return image;
		} else {			
			// Fits the image into the limits while keeping the aspect ratio. A 400 x 200 image with
			// limits 100 x 100 gives a factor of 0.25, so 100 wide and 50 high. A limit of 0 is not
			// applied.
			double f = 1;
			if (maxWidth > 0) f = Math.min(f, (double) maxWidth / width);
			if (maxHeight > 0) f = Math.min(f, (double) maxHeight / height);
			
			return image.getScaledInstance(Math.max(1, (int) (width * f)), Math.max(1, (int) (height * f)), Image.SCALE_SMOOTH);
		}
	}

	@Override
	public void drawContent(Graphics2D aG2D) {
		try {
			if (getAppearance() == null) {
				appearanceDirty = true;
				createAppearance();
			}

			paintWithAppearance(aG2D);
		} catch (PDFException e) {
			DebugLog.logException(e);
		}
	}

	@Override
	protected void prepareAppearance (AppearanceBuilder builder) throws PDFException {
		// A stamp with no image, text, icon or text block is drawn as a Draft stamp, and its
		// corners are sized to that label.
		if (image == null && stampText == null && iconName == null && textBlock == null) {
			stampText = RubberStampAnnotation.DRAFT_LABEL;
			color = DRAFT_COLOR;
			corners = makeCorners(measureTextWidth(stampText), measureTextHeight(stampText));
			rescaleCorners();
		}
		
		if (image != null) {
			// Image stamps with an empty rectangle or a zero-sized image produce an empty
			// appearance.
			if (rectangle.width <= 0 || rectangle.height <= 0) {
				return;
			}
			double width = rectangle.width;
			double height = rectangle.height;
			
			int iWidth = image.getWidth(null);
			int iHeight = image.getHeight(null);
			if (width <= 0 || height <= 0 || iWidth <= 0 || iHeight <= 0) {
				return;
			}
			
			// Create an appearance stream with the image drawn to it.
			// First scale it the way we want it...
			builder.transform(AffineTransform.getScaleInstance(width, height));
			
			builder.drawImage(image, imageCompression);
		} else if (stampText != null) {
			drawStampText(builder, stampText, color);
		} else if (iconName != null) {
			// Fills stampText from the icon name without resizing. The recursive call then takes
			// the stampText branch. applyIconLabel always sets a label while iconName is set,
			// because the fallback is the icon name itself.
			applyIconLabel(false);
			if (stampText != null) {
				prepareAppearance(builder);
			}
		} else if (textBlock != null) {
			drawTextBlock(builder, textBlock);
		}
	}

	private void drawStampText(AppearanceBuilder builder, String text, Color stampColor) throws PDFException {
		double width = rectangle.width;
		double height = rectangle.height;
		if (width <= 0 || height <= 0) {
			return;
		}
		// Template fields are substituted only at drawing time, so the stored stampText keeps its
		// placeholders.
		if (runInfo != null) {
			text = TextTemplate.substitute(text, runInfo);
		}

		// Apply the stamp's rotation transform
		builder.transform(getTransform());

		// Opacity is folded into the colour alpha. An opacity of 0.5 gives an alpha of (int)127.5
		// = 127.
		Color clr = new Color(stampColor.getRed(), stampColor.getGreen(), stampColor.getBlue(), (int)(255*opacity));
		Color lclr = new Color(LIGHT_GRAY_COLOR.getRed(), LIGHT_GRAY_COLOR.getGreen(), LIGHT_GRAY_COLOR.getBlue(), (int)(255*opacity));
		
		EmbeddedFont font = resolveFont(text);
		builder.setFont(font);

		double h = measureTextHeight(text);
		double w = measureTextWidth(text);
		
		double x = TEXT_X_OFFSET;
		// Starts the first baseline one ascent, one inset and the padding below the top of the
		// box. Later lines step down one line height each.
		double y = h - getFontMetrics().getAscent() - getTextInset() - padding;

		// Draw shadow
		if (showShadow) {
			builder.getContent().writeOperator( "rg", lclr.getColorComponents(null) ); //$NON-NLS-1$

			// The shadow is the same text in light gray, drawn first so the main text lies over
			// it, offset 3 units right and 1 unit down.
			drawTextLines(text, builder, x + 3, y - 1, w);			
		}

		// Draw main text
		builder.getContent().writeOperator( "rg", clr.getColorComponents(null) ); //$NON-NLS-1$
		drawTextLines(text, builder, x, y, w);
		
		if (showBorder){
			// Paint box around the text.
	        builder.setStrokeColor(clr);
	    	builder.setLineWidth(4.0f);
	    	
	    	// The border is inset 2 units to leave room for the 4-unit stroke. It is shrunk by the
	    	// padding and drawn with 25-unit rounded corners.
	    	builder.strokeShape(new RoundRectangle2D.Double(2, 2, w - padding, h - padding, 25, 25));
		}
	}

	private void drawTextLines(String text, AppearanceBuilder builder, double x, double y, double w) throws PDFException {
		int row = 0;
		double rx = x;
		StringTokenizer st = new StringTokenizer(text, "\n"); //$NON-NLS-1$
		while (st.hasMoreTokens()) {
			String line = st.nextToken();
			// Row 0 is the top line. Each later row moves down by one line height of the cached
			// metrics.
			double ry = y - getFontMetrics().getLeading() * row++ ;
			// Left alignment, and any unrecognised or null value, keeps every line at x.
			if (ALIGN_RIGHT.equals(getAlignment())) {
				rx = x + w - measureTextWidth(line);
			} else if (ALIGN_CENTER.equals(getAlignment())) {
				rx = x + (w - measureTextWidth(line)) / 2;
			}
			// The font is resolved from the whole text, so an embedded font's encoding covers the
			// characters of every line.
			drawTextLine(builder, resolveFont(text), line, new Point2D.Double(rx, ry), getFontSize());
		}
	}

	private int measureTextWidth(String text) {
		// StringTokenizer skips empty tokens, so blank lines add no width. In measureTextHeight
		// they add no height either.
		StringTokenizer st = new StringTokenizer(text, "\n"); //$NON-NLS-1$
		int res = 0;
		while (st.hasMoreTokens()) {
			res = Math.max(res, (int)getFontMetrics().measureChars(st.nextToken().toCharArray(), new LayoutContext()) );
		}
		// Add padding
		res += 2 * TEXT_X_OFFSET;
		
		return res;
	}
	
	private double measureTextHeight(String text) {
		StringTokenizer st = new StringTokenizer(text, "\n"); //$NON-NLS-1$
		
		// The height is lines times line height, plus two insets and two paddings. The inset is a
		// quarter line, so two lines at a line height of 40 with padding 4 give 80 + 20 + 8 = 108.
		return st.countTokens() * getFontMetrics().getLeading() + (2 * getTextInset() + 2 * padding);
	}
	
	private void drawTextLine(AppearanceBuilder builder, EmbeddedFont font, String text, Point2D point, float size) throws PDFException {
		ContentStream.TextRun run = builder.getContent().new TextRun();
		run.fontName = builder.addFontResource(font.getDict());
		run.fontSize = size;
		// If the font cannot encode the text, the platform default bytes are used instead, so the
		// run is still written.
		try {
			run.text = font.encode(text, false);
		} catch (Exception e) {
			run.text = text.getBytes();
		}

		// Each line is placed by translation only. The size and font come from the run fields.
		run.transform = AffineTransform.getTranslateInstance(point.getX(), point.getY());
		
		List list = new Vector();
		list.add(run);
		builder.getContent().addTextRuns(list);
	}
	
	private void drawTextBlock(AppearanceBuilder builder, TextBlock block) throws PDFException {
		Color clr = new Color(color.getRed(), color.getGreen(), color.getBlue(), (int)(255*opacity));
		Color lclr = new Color(LIGHT_GRAY_COLOR.getRed(), LIGHT_GRAY_COLOR.getGreen(), LIGHT_GRAY_COLOR.getBlue(), (int)(255*opacity));
		
		Rectangle2D box = measureTextBlock(block);		
		// Text block runs start DEFAULT_HEIGHT below the top. Each run moves down by its own
		// ascent only, not by a full line height.
		int currY = (int)box.getHeight() - DEFAULT_HEIGHT;

		// Draw main text
		List list = block.getRuns();
		for (int i=0; i < list.size(); i++) {
			TextBlock.Run run = (TextBlock.Run)list.get(i);
			String text = run.getText();
			float size = run.getFont().getSize2D();
			if (runInfo != null) {
				text = TextTemplate.substitute(text, runInfo);
			}

			EmbeddedFont font = resolveFont(text);
			builder.setFont(font);

			FontBase metrics = font.getMetrics(size);
			double ascent = metrics.getAscent();
			currY -= ascent;

			// Draw shadow
			builder.getContent().writeOperator( "rg", lclr.getColorComponents(null) ); //$NON-NLS-1$
			// Text block stamps always draw the shadow and the border, whatever showShadow and
			// showBorder hold.
			drawTextLine(builder, font, text, new Point2D.Double(TEXT_X_OFFSET + 3, currY - 1), size);			

			// Draw main text
			builder.getContent().writeOperator( "rg", clr.getColorComponents(null) ); //$NON-NLS-1$
			drawTextLine(builder, font, text, new Point2D.Double(TEXT_X_OFFSET, currY), size);			
		}
		
        builder.setStrokeColor(clr);
    	builder.setLineWidth(4.0f);
    	
    	builder.strokeShape(new RoundRectangle2D.Float(2, 2, (int)box.getWidth() - DEFAULT_HEIGHT, (int)box.getHeight() - DEFAULT_HEIGHT, 25, 25));
	}
	
	private Rectangle2D.Double measureTextBlock(TextBlock block) {
		double width = 2*TEXT_X_OFFSET;
		// The minimum block is the side padding by twice DEFAULT_HEIGHT, even with no runs. Each
		// run adds its full string-bounds height, measured on the substituted text.
		double height = 2*(DEFAULT_HEIGHT);
		
		List list = block.getRuns();
		for (int i=0; i < list.size(); i++) {
			TextBlock.Run run = (TextBlock.Run)list.get(i);
			String text = run.getText();
			Font font = run.getFont();
			if (runInfo != null) {
				text = TextTemplate.substitute(text, runInfo);
			}

			// Measures with an identity transform and with antialiasing and fractional metrics on,
			// independent of any screen.
			Rectangle2D bounds = font.getStringBounds(text, new FontRenderContext(new AffineTransform(), true, true));
			width = Math.max(width, bounds.getWidth() + 2*TEXT_X_OFFSET);
			height += bounds.getHeight();
		}
		
		return new Rectangle2D.Double(0, 0, width, height);
	}
	
	@Override
	public void revalidate() {
		// Does nothing
	}

	/**
	 * Return the name of the icon.
	 * @return The name of the icon used in displaying the annotation.
	 */
	@Override
	public String getIconName () {
		return iconName;
	}
	
	/**
	 * Set the <code>Name</code> entry of the annotation.
	 * @param iconName The name to give.
	 */
	@Override
	public void setIconName (String iconName) {
		this.iconName = iconName;
		
		// Keep the dictionary's Name entry in sync
		if (dictionary != null) {
			if (iconName != null) {
				// The Name entry follows the field. Null removes it.
				dictionary.put("Name", new PdfName(iconName));
			} else {
				dictionary.remove("Name");
			}
		}
	}
	
	@Override
	public Image getImage() {
		return image;
	}
	
	@Override
	public void setImage(Image image) {
		try {
			this.image = image;
			// Set the appearanceDirty to true to so that the appearance is redrawn before
			// the stamp is drawn the next time around.
			appearanceDirty = true;
			createAppearance();
		} catch (PDFException e) {
			DebugLog.logException(e);
		}
	}

	@Override
	public void createAppearance() throws PDFException {
		// The content is always built opaque and unrotated. Rotation is put back afterwards
		// through the form transform, and opacity through the MWFOForm wrapper that setOpacity
		// builds. The restore order matters: rotation first, then opacity, so the wrapper's BBox
		// matches the rotated form.
		float save = getOpacity();
		int saveRotation = getRotation();

		setOpacity(1.0f);
		setRotation(0);
		super.createAppearance();
		// adjustBounds is true, so restoring a non-zero rotation also recentres the rectangle on
		// the rotated extent.
		applyRotation(saveRotation, true);
		setOpacity(save);
	}

	@Override
	public int getRotation() {
		return rotation;
	}

	@Override
	public void setRotation(int rotation) {		
		applyRotation(rotation, true);
	}
	
	public void applyRotation(int rotation, boolean adjustBounds) {
		// Returns early on an equal angle, so the corners, the Rotate entry and the form transform
		// are touched only on a real change.
		if (this.rotation == rotation)
			return;
		
		// The change in angle is negated here and negated again in rotateCorners. Net, the corners
		// turn by the positive difference between the new and old rotation.
		rotateCorners((rotation - this.rotation) * -1, adjustBounds);
		this.rotation = rotation;
		
		// Keep the dictionary's Rotate entry in sync
		if (dictionary != null) {
			// Rotate is written only for a non-zero angle. Zero removes the entry rather than
			// storing 0.
			if (this.rotation != 0) {
				dictionary.put("Rotate", new PdfNumber(this.rotation));
			} else {
				dictionary.remove("Rotate");
			}
		}
				
		AppearanceForm form = getForm();
		
		if (form != null) {
			form.setMatrix(getTransform());
			
			// With opacity below 1 the appearance stream is a wrapper around the MWFOForm child.
			// Its BBox is copied from the rotated form so the wrapper covers the same area, and the
			// wrapper itself has no matrix: the rotation is the inner form's.
			if (getOpacity() != 1.0f) {
				getAppearanceStream().setBBox(form.getBBox());
				getAppearanceStream().setMatrix(GraphicsWrapper.identity);
			}			
		} 
	}
	
	private double minX(Point2D[] corners) {
		double min = corners[0].getX();
		for (int i = 1; i < corners.length; i++)
			if (corners[i].getX() < min)
				min = corners[i].getX();
		return min;
	}
	
	private double minY(Point2D[] corners) {
		double min = corners[0].getY();
		for (int i = 1; i < corners.length; i++)
			if (corners[i].getY() < min)
				min = corners[i].getY();
		return min;
	}
	
	/**
	 * @param mappingCorners - Corners of the new distorted rectangle defined in the space of the
	 * global affine transform being computed
	 * @return the transform that maps the unrotated corners onto the given corners
	 */
	private AffineTransform computeTransform(Point2D[] mappingCorners) {
		// The source corners come from the content size, not from the current rectangle, so the
		// result also carries any scaling between content and bounds.
		Point2D[] thisCorners = makeCorners(computeWidth(), computeHeight());
		
		// Shift the corners so that their minimum lies at the origin
		double minX = minX(mappingCorners);
		double minY = minY(mappingCorners);
		
		// Moves the given corners in place so the smallest x and y become 0. When called through
		// getTransform this rewrites the corners field itself, and the translation is then taken
		// from corner 0 after the shift.
		for (int i = 0; i < mappingCorners.length; i++)
			mappingCorners[i].setLocation(mappingCorners[i].getX() - minX, mappingCorners[i].getY() - minY);
		
		double t_x = mappingCorners[0].getX();
		double t_y = mappingCorners[0].getY();

		// Solve for the matrix entries from the corner correspondences
		double axx = ((thisCorners[1].getX() * mappingCorners[2].getX()) - (thisCorners[1].getX() * mappingCorners[0].getX()) - (thisCorners[2].getX() * mappingCorners[1].getX()) + (thisCorners[2].getX() * mappingCorners[0].getX())) / ((thisCorners[1].getX() * thisCorners[2].getY()) - (thisCorners[2].getX() * thisCorners[1].getY()));
		double axy = ((thisCorners[1].getX() * mappingCorners[2].getY()) - (thisCorners[1].getX() * mappingCorners[0].getY()) - (thisCorners[2].getX() * mappingCorners[1].getY()) + (thisCorners[2].getX() * mappingCorners[0].getY())) / ((thisCorners[1].getX() * thisCorners[2].getY()) - (thisCorners[2].getX() * thisCorners[1].getY())); 
		double ayx = (mappingCorners[2].getX() - mappingCorners[0].getX() - axx*thisCorners[2].getY()) / (thisCorners[2].getX());
		double ayy = (mappingCorners[2].getY() - mappingCorners[0].getY() - axy*thisCorners[2].getY()) / (thisCorners[2].getX());
		
		AffineTransform g = new AffineTransform();
		// The solved values are passed in the order m00 = ayx, m10 = ayy, m01 = axx, m11 = axy, so
		// the names do not line up with the matrix slots.
		g.setTransform(ayx, ayy, axx, axy, t_x, t_y);
		
		return g; 
	}
	
	private Point2D[] makeCorners(double w, double h) {
		Point2D[] corners = new Point2D[4];
		corners[0] = new Point2D.Double(0, 0);
		corners[1] = new Point2D.Double(0, h);
		corners[2] = new Point2D.Double(w, h);
		corners[3] = new Point2D.Double(w, 0);
		
		return corners;
	}
	
	/**
	 * Sets the annotation's rectangle, updates the dictionary's <code>Rect</code> entry
	 * when it differs and rescales the corners.
	 * @see BaseAnnotation#setRectangle(Rectangle2D)
	 */
	@Override
	public void setRectangle(Rectangle2D rect) {
		rectangle.setFrame(rect);
		
		if (dictionary != null) {			
			try {
				// Rect is rewritten only when it is missing or differs from the new rectangle
				// after conversion through the page height. An unchanged annotation keeps its
				// stored array.
				Rectangle2D rectToUse = RectUtil.readRect((PdfArray)dictionary.get("Rect"), pageHeight);
				if (rectToUse != null) {
					if (!rectangle.equals(rectToUse)) {
						dictionary.put("Rect", RectUtil.writeRect(rectangle, pageHeight));					
					}
				} else {
					dictionary.put("Rect", RectUtil.writeRect(rectangle, pageHeight));
				}
				
				// Corners are rescaled only when a dictionary exists. A PDFException while reading
				// Rect skips the rescale.
				rescaleCorners();
			} catch (PDFException pe) {
				if (DebugLog.isEnabled()) {
					pe.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * Sets the bounds of this annotation to <i>x</i>, <i>y</i>, <i>w</i>, and <i>h</i>.
	 * 
	 * @param x - The X coordinate of the upper left corner of this annotation's bounding box (in document space coordinates)
	 * @param y - The Y coordinate of the upper left corner of this annotation's bounding box (in document space coordinates)
	 * @param w - The width of this annotation's bounding box (in document space units)
	 * @param h - The height of this annotation's bounding box (in document space units)
	 */
	@Override
	public void setBounds(double x, double y, double w, double h) {
		// An unchanged frame is a no-op, so the corners are not rescaled by a factor of 1.
		if (x != rectangle.x || y != rectangle.y || w != rectangle.width || h != rectangle.height) {
			rectangle.setFrame(x, y, w, h);
			
			if (dictionary != null) {
				dictionary.put("Rect", RectUtil.writeRect(rectangle, pageHeight));
			}
			
			rescaleCorners();
		}
	}
	
	private void rescaleCorners() {		
		if (corners != null) {
			// Need to scale the corners appropriately based on how much the rect has resized
			double xScaleFactor = rectangle.getWidth() / getCornerExtent().getX();
			double yScaleFactor = rectangle.getHeight() / getCornerExtent().getY();
			
			if (xScaleFactor != 0 && yScaleFactor != 0) {
				AffineTransform resizeTransf = AffineTransform.getScaleInstance(xScaleFactor, yScaleFactor);
				
				for (int i = 0; i < 4; i++) {
					resizeTransf.transform(corners[i], corners[i]);
				}
			}
		}
	}
	
	private void rotateCorners(int angle, boolean adjustBounds) {	
		if (corners == null || angle == 0) 
			return;
		
		AffineTransform rotationTransf = AffineTransform.getRotateInstance(-Math.toRadians(angle));
		
		for (int i = 0; i < 4; i++) {
			rotationTransf.transform(corners[i], corners[i]);
		}
		
		// Recenter the bounds around the extent of the rotated corners
		if (adjustBounds) {
			// Keeps the centre of the stamp fixed while the bounds take the rotated extent. With x
			// = 0, width 100 and an extent 50 wide, the new x is 0 + (100 - 50) / 2 = 25.
			setBounds(rectangle.getX() + (rectangle.getWidth() - getCornerExtent().getX()) / 2, rectangle.getY() + (rectangle.getHeight() - getCornerExtent().getY()) / 2, getCornerExtent().getX(), getCornerExtent().getY());
		}
	}
	
	private Point2D getCornerExtent() {
		// Width is the larger x span of the two diagonals, and height is the larger y span. This
		// is the axis-aligned extent of the possibly rotated corners. A 100 x 50 stamp turned 90
		// degrees gives an extent of 50 x 100.
		double w = Math.max(Math.abs(corners[3].getX() - corners[1].getX()), Math.abs(corners[2].getX() - corners[0].getX()));
		double h = Math.max(Math.abs(corners[2].getY() - corners[0].getY()), Math.abs(corners[1].getY() - corners[3].getY()));
		
		return new Point2D.Double(w, h);
	}
	
    @Override
	protected void parseSubtypeFields(PdfDictionary d, PageResources ac, FormOptions context,
            double pheight) throws PDFException {
        // Obtain Name Attribute
        PdfName name = null;
        if (d.get("Name") != null) {
        	name = (PdfName) d.get("Name");
        	iconName = name.getValue();
        }
        
        // Allocate the corners for this annotation (so we can rotate as necessary)
        rectangle = new Rectangle2D.Double();
        corners = makeCorners(computeWidth(), computeHeight());
        
        // Obtain Rotation Attribute and then rotate the corners as necessary
        int newRotation = PdfUtil.toInt(d.get("Rotate"));
        Rectangle2D rect = RectUtil.readRect((PdfArray)d.get("Rect"), pheight);
        
        // With an appearance stream, the form matrix already holds the rotation and is applied to
        // the corners directly. Otherwise the corners are turned by the Rotate value.
        if (getAppearanceStream() != null) {
        	// If there's an appearance stream, use the matrix to get the rotation of the annot
        	for (int i = 0; i < 4; i++)
				getForm().getMatrix().transform(corners[i], corners[i]);
        }  else {
        	rotateCorners((newRotation - rotation) * -1, true);
        }
        
        // Rotation is assigned directly after the corners are turned, so a later setRotation
        // measures its change from the parsed angle.
        rotation = newRotation;
            
        // Apply the rectangle
        setRectangle(rect);
    }
    
    @Override
    protected XmlElement createXmlNode() throws PDFException {
    	XmlElement root = new XmlElement( "stamp" );
    	
    	if (dictionary != null) {
    		PdfObject ap = dictionary.get("AP");
    		if (ap != null) {
    			XmlElement xmlAp = ap.toXml("AP");
    			// The AP dictionary is stored in XFDF as Base64 of its XML form.
    			String base64 = new String(Base64.encode(xmlAp.toString().getBytes()));
    			
    			XmlElement apElement = new XmlElement("appearance"); //$NON-NLS-1$
    			apElement.setText(base64);
    			
    			root.addChild(apElement);
    		}
    	}
    	
    	return root;
    }

    /**
     * Imports the given XFDF data from <code>element</code> into <code>dictionary</code>,
     * initializing the necessary attributes of the stamp annotation.
     * 
     * @param element The XFDF element which represents the PDF annotation
     * @param dictionary The annotations dictionary in which to import the element
     */
    protected static void importXfdfAnnotation (XmlElement element, PdfDictionary dictionary) throws PDFException {
		dictionary.put("Subtype", new PdfName("Stamp"));

    	String icon = element.getAttribute("icon"); //$NON-NLS-1$
		// Name is only replaced when the dictionary already has one.
		if (dictionary.get("Name") != null) {
			dictionary.put("Name", new PdfName( icon )); //$NON-NLS-1$
		}
    	
		XmlElement ap = element.getChild("appearance"); //$NON-NLS-1$
		
		if (ap != null && ap.getText() != null) {
			try {
				// Reverses createXmlNode by decoding the Base64 text, parsing it as XML and
				// rebuilding the PDF objects into the dictionary.
				String decoded = new String(Base64.decodeData(ap.getText().getBytes()));
				XmlElement apElement = new XmlElement();
				apElement.parse(decoded);
				
				importElement(apElement, dictionary);
			} catch (Exception e) {
				throw new PDFException("Exception in AnnotUtil.createAnnot parsing stamp appearance dictionary", e); //$NON-NLS-1$
			}
		}
	}

	private static void importElement(XmlElement element, PDFContainer parent) throws PDFException {
		if (PdfUtil.isEmpty(element.getName()))
			return;
		
		PdfObject obj = createPdfObject(element);
		String key = element.getAttribute("KEY");
		
		// A container is attached to its parent before its children are read, so the children are
		// added to an object already in place.
		if (obj instanceof PDFContainer) {
			if (obj instanceof PDFStream) {
				// A container or value is kept only when it has a non-empty KEY under a
				// dictionary, or when its parent is an array. Anything else is built and dropped.
				if (parent instanceof PdfDictionary && !PdfUtil.isEmpty(key)) {
					((PdfDictionary)parent).putIndirect(key, obj);
				} else if (parent instanceof PdfArray){
					((PdfArray)parent).add(obj);
				}
			} else {
				if (parent instanceof PdfDictionary && !PdfUtil.isEmpty(key))
					((PdfDictionary)parent).put(key, obj);
				else if (parent instanceof PdfArray)
					((PdfArray)parent).add(obj);
			}
		
			Vector children = element.getChildren();
			
			for (int i = 0; i < children.size(); ++i) {
				XmlElement child = (XmlElement)children.get(i);
				
				// A DATA child holds the bytes of its parent, which must then be a stream.
				if (!DATA_ELEMENT.equalsIgnoreCase(child.getName())) {
					importElement(child, (PDFContainer)obj);
				} else {
					importDataElement((PDFStream)obj, child);
				}
			}			
		} else {
			if (parent instanceof PdfArray) {
				((PdfArray)parent).add(obj); 
			} else if (parent instanceof PdfDictionary && !PdfUtil.isEmpty(key)) {
				((PdfDictionary)parent).put(key, obj);
			}
		}
	}

	private static void importDataElement(PDFStream stream, XmlElement element) throws PDFException {
		if (element.getText() == null)
			return;
		
		String mode = (element.getAttribute(MODE_ATTR));
		String encoding = (element.getAttribute(ENCODING_ATTR));
		
		// Two forms are read. RAW with HEX is decoded to plain bytes, and FILTERED with ASCII is
		// taken as already encoded stream data. Other pairs are only logged.
		if (RAW_MODE.equals(mode) && HEX_ENCODING.equals(encoding)) {
			byte[] data = decodeHex(element.getText());
			stream.setData(data);
		} else if (FILTERED_MODE.equals(mode) && ASCII_ENCODING.equals(encoding)) {
			stream.setData(element.getText().getBytes());
		} else {
			DebugLog.log("XFDF import DATA element mode=" + mode + ", encoding=" + encoding + " not supported");
		}
	}
	
	private static byte[] decodeHex(String value) {
		// Strip line breaks before decoding
		String noR = value.replaceAll("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String noRN = noR.replaceAll("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
		int len = noRN.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(noRN.charAt(i), 16) << 4) + Character.digit(noRN.charAt(i+1), 16));
		}
		
		return data;
	}
	
	private static PdfObject createPdfObject(XmlElement element) {
		if (DICT_TYPE.equalsIgnoreCase(element.getName())) {
			return new PdfDictionary();
		} else if (STREAM_TYPE.equalsIgnoreCase(element.getName())) {
			return new PDFStream();
		} else if (ARRAY_TYPE.equalsIgnoreCase(element.getName())) {
			return new PdfArray();
		} else if (NAME_TYPE.equalsIgnoreCase(element.getName())) {
			return new PdfName(element.getAttribute(VAL_ATTR));
		} else if (INT_TYPE.equalsIgnoreCase(element.getName())) {
			return new PdfNumber(element.getIntAttribute(VAL_ATTR));
		} else if (FIXED_TYPE.equalsIgnoreCase(element.getName())) {
			return new PdfNumber(element.getDoubleAttribute(VAL_ATTR));
		} else if (BOOL_TYPE.equalsIgnoreCase(element.getName())) {
			return new PdfBoolean(element.getBooleanAttribute(VAL_ATTR, "true", "false", true));
		} else if (STRING_TYPE.equals(element.getName())) {
			return new PDFString(element.getAttribute("NAME"));
		} else {
			// An unknown element yields null, which importElement then treats as a plain value.
			DebugLog.log("No PdfObject for XFDF element " + element.getName());
		}
		
		return null;
	}
	
	public double getScaleFactor() {
		return scaleFactor;
	}
	
	public void setScaleFactor(double newScaleFactor) {
		this.scaleFactor = newScaleFactor;
	}

	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.getString("RubberStamp");
	}
	
	@Override
	public Vector<AnnotationHost.LineEndingType> getTransferables() {
		return defaultFactories;
	}
		
	public AffineTransform getTransform() {
		if (corners == null) {
			return new AffineTransform();
		} else {
			return computeTransform(corners);
		}
	}
	
	private double computeWidth() {
		if (getAppearanceStream() != null) {
			return getForm().getBBox().getWidth();
		} else if (image != null) {
			return image.getWidth(null);
		} 
		if (stampText != null) {
			// Text width is measured after template substitution, but icon labels are measured as
			// they stand.
			return measureTextWidth(TextTemplate.substitute(stampText, runInfo));
		} else if (iconName != null) {
			applyIconLabel(false);
			if (stampText != null) {
				return measureTextWidth(stampText);
			}
		} else if (textBlock != null) {
			return measureTextBlock(textBlock).getWidth();
		} 
		
		// No content to measure
		return 0;
	}
	
	private double computeHeight() {
		if (getAppearanceStream() != null) {
			return getForm().getBBox().getHeight();
		} else if (image != null) {
			return image.getHeight(null);
		} else if (iconName != null || stampText != null) {
			// Filling the label here also resizes the bounds to it.
			if (stampText == null) {
				applyIconLabel(true);
			}
			return measureTextHeight(stampText);
		} else if (textBlock != null) {
			return measureTextBlock(textBlock).getHeight();
		} else {
			return 0;
		}
	}
	
	@Override
	public void setContents(String text) {
		contents = text;
		
		if (dictionary != null) {
			// Rich text is dropped whenever plain Contents is set, so the two cannot disagree.
			dictionary.removeEntry("RC"); //$NON-NLS-1$
			if (text != null) {
				dictionary.put("Contents", new PDFString(text));
			} else {
				dictionary.remove("Contents");
			}
		}
	}
	
	/**
	 * Maps each localised label back to its icon name, the reverse of applyIconLabel. A new map is
	 * returned on each call.
	 */
	public static Hashtable<String, String> getStatusNames() {
		Hashtable<String, String> statuses = new Hashtable<String, String>();
		statuses.put(RubberStampAnnotation.APPROVED_LABEL, "Approved");
		statuses.put(RubberStampAnnotation.ASIS_LABEL, "AsIs");
		statuses.put(RubberStampAnnotation.CONFIDENTIAL_LABEL, "Confidential");
		statuses.put(RubberStampAnnotation.DEPARTMENTAL_LABEL, "Departmental");
		statuses.put(RubberStampAnnotation.DRAFT_LABEL, "Draft");
		statuses.put(RubberStampAnnotation.EXPERIMENTAL_LABEL, "Experimental");
		statuses.put(RubberStampAnnotation.EXPIRED_LABEL, "Expired");
		statuses.put(RubberStampAnnotation.FINAL_LABEL, "Final");
		statuses.put(RubberStampAnnotation.FOR_COMMENT_LABEL, "ForComment");
		statuses.put(RubberStampAnnotation.FOR_PUBLIC_RELEASE_LABEL, "ForPublicRelease");
		statuses.put(RubberStampAnnotation.NOT_APPROVED_LABEL, "NotApproved");
		statuses.put(RubberStampAnnotation.NOT_FOR_PUBLIC_RELEASE_LABEL, "NotForPublicRelease");
		statuses.put(RubberStampAnnotation.SOLD_LABEL, "Sold");
		statuses.put(RubberStampAnnotation.TOP_SECRET_LABEL, "TopSecret");
		statuses.put(RubberStampAnnotation.INFORMATION_ONLY_LABEL, "InformationOnly");
		statuses.put(RubberStampAnnotation.PRELIMINARY_RESULTS_LABEL, "PreliminaryResults");
		statuses.put(RubberStampAnnotation.VOID_LABEL, "Void");
		statuses.put(RubberStampAnnotation.COMPLETED_LABEL, "Completed");
		return statuses;
	}
	
	@Override
	public void setOpacity(float alpha) {
		// Setting the same opacity again does nothing. That includes the restore in
		// createAppearance when the saved value was already 1.0, so no wrapper is built in that
		// case.
		if (this.opacity == alpha) return;
		
		this.opacity = alpha;
		if (dictionary != null) {
			dictionary.put("CA", new PdfNumber(alpha));
		}
		
		try {
			updateOpacityAppearance();
		} catch (PDFException x) {
			DebugLog.logException(x);
		}
	}
	
	public AppearanceForm getForm () {
		AppearanceForm apForm = getAppearanceStream();
		if (apForm != null) {
			// Use the form wrapped in an MWFOForm element, if there is one
			List elements = apForm.getCommands();
			// Without a break, the last MWFOForm child wins here, while updateOpacityAppearance
			// takes the first. A null appearance stream returns null.
			for (int i = 0; i < elements.size(); i++) {
				if (elements.get(i) instanceof FormElement && PdfUtil.matches(((FormElement)elements.get(i)).getResourceName(), "MWFOForm")) {
					apForm = ((FormElement)elements.get(i)).getAppearanceForm();
				}
			}			
			return apForm;
		} else {
			return apForm; // null
		}
	}
	
	public ImageCompression getImageCompression() {
		return imageCompression;
	}
	
	public TextBlock getTextBlock() {
		return textBlock;
	}
	
	private void updateOpacityAppearance() throws PDFException {
		AppearanceForm apForm = getAppearanceStream();
		if (apForm != null) {
			List elements = apForm.getCommands();
			// Stops at the first MWFOForm child, so a repeat call wraps the inner form rather than
			// the previous wrapper. Wrappers therefore do not nest.
			for (int i = 0; i < elements.size(); i++) {
				if (elements.get(i) instanceof FormElement && PdfUtil.matches(((FormElement)elements.get(i)).getResourceName(), "MWFOForm")) {
					apForm = ((FormElement)elements.get(i)).getAppearanceForm();
					break;
				}
			}
			
			if (apForm != null) {
				if (getOpacity() != 1.0f) {
					Rectangle2D.Double b = new Rectangle2D.Double(0, 0, apForm.getBBox().getWidth(), apForm.getBBox().getHeight());
					AppearanceBuilder apb = new AppearanceBuilder(b, getDocumentContext());
					
					// Places the existing form as an XObject named MWFOForm inside a new form that
					// applies the alpha. getForm and updateOpacityAppearance find the inner form
					// again by that name.
					String name = apb.addXObjectResource(apForm.getStream(), "MWFOForm");
					apb.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
					apb.getContent().drawXObject(name);
					apForm.setDirty(true);
					
					apForm = new AppearanceForm(apb.getContent(), null, getDocumentContext());
				}
				
				// A stamp that a tool is still placing has no AP yet: it gets its appearance as it
				// joins the document.
				PdfDictionary ap = (PdfDictionary) getDictionary().get("AP");
				if (ap != null)
					ap.putIndirect("N", apForm.getStream());
				setAppearance(new Appearance(apForm));
			}
		}
	}
	
	private FontBase getFontMetrics() {
		// The metrics are computed once from the font for stampText and reused for every
		// measurement until applyFontOverride clears them. A PDFException leaves them null.
		if (fontMetrics == null) {
			try {
				fontMetrics = resolveFont(stampText).getMetrics(getFontSize());
			} catch (PDFException e) {
				DebugLog.logException(e);
			}
		}
		return fontMetrics;
	}

	@Override
	public void invalidateAppearance() {
		// No-op for stamps
	}

	public void setFontSize(float size) {
		fontSize = size;
	}
	
	public float getFontSize() {
		return fontSize;
	}
	
	public void setEncodingFlags(int newEncoding) {
		encodingFlags = newEncoding;
	}
	
	public int getEncodingFlags() {
		return encodingFlags;
	}
	
	private EmbeddedFont resolveFont(String text) throws PDFException {
		if (fontName != null) {
			try {
				EmbedOptions options = new EmbedOptions();
				if (text != null) {
					Set<Character> charset = new HashSet<Character>();
					
					// The encoding is chosen from the set of characters actually used, so the same
					// text always gets the same choice.
					for (char c : text.toCharArray()) {
						charset.add(new Character(c));
					}
					
					options.setEncoding(PdfFontFactory.chooseEncoding(charset));
				}
				// Any failure to embed the font from the path falls through to the standard font
				// below.
				return documentContext.getFontManager().embedFontFromPath(PdfUtil.toPath(fontName), -1, options, null);
			} catch (Exception e) {
				// Fall back to a standard font
			}
		}
		
		int cmap = 4;
		
		// Bit 0 selects bold and bit 1 italic. The default value 3 sets both and picks standard
		// font 7. Plain text is 4, bold 5 and italic 6.
		boolean bold = (getEncodingFlags() & 1) == 1;
		boolean italic = (getEncodingFlags() & 2) == 2;
		if (bold) {
			if (italic) {
				cmap = 7;
			} else {
				cmap = 5;
			}
		} else {
			if (italic) {
				cmap = 6;
			}
		}
		
		return documentContext.getFontManager().getStandardFont(cmap, "WinAnsiEncoding");
	}

	public boolean isFontOverride() {
		return fontOverride;
	}

	public void applyFontOverride(boolean b, String selectedStampFontPath) {
		// Clears the cached metrics so the next measurement uses the new font.
		fontMetrics = null;
		fontName = selectedStampFontPath;
		fontOverride = b;
		// An override font uses no padding, which shrinks both the border and the measured height.
		padding = fontOverride ? 0 : DEFAULT_PADDING;
		if (stampText != null) {
			// Resizes to the substituted text, so the bounds fit what will be drawn.
			resizeToText(TextTemplate.substitute(stampText, runInfo));
		}
	}
	
	public void setComment (String comment) {
		this.comment = comment;
	}

	public String getComment () {
		return comment;
	}

	public boolean isShowShadow() {
		return showShadow;
	}

	public void setShowShadow(boolean showShadow) {
		this.showShadow = showShadow;
	}

	public boolean isShowBorder() {
		return showBorder;
	}

	public void setShowBorder(boolean showBorder) {
		this.showBorder = showBorder;
	}

	public String getAlignment() {
		return alignment;
	}

	public void setAlignment(String alignment) {
		this.alignment = alignment;
	}
    
    private double getTextInset() {
        // The inset is a quarter of the line height. A line height of 40 gives 10.
        return getFontMetrics().getLeading() / 4.0;
    }

    public void setCachedBounds(Rectangle2D pageRectangle) {
        this.cachedBounds = pageRectangle;
    }
    
    @Override
    public boolean isDeletable() {
    	return true;
    }
    
    @Override
	public Date getCreationDate() {
    	return creationDate;
    }
}
