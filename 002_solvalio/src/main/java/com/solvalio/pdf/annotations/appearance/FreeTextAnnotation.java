package com.solvalio.pdf.annotations.appearance;

import com.solvalio.util.DebugLog;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.FreeText;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.form.field.FieldAppearance;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.xml.XmlElement;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * FreeText annotation.
 */
public class FreeTextAnnotation extends MeasuredLineAnnotation implements FreeText, XfaContext {

    /**
     * Intent: FreeTextTypewriter or FreeTextCallout
     */
    private String intent;

    /**
     * PDF Rectangle border
     */
    protected Rectangle2D.Double borderRect;

    /**
     * Border color
     */
    protected Color borderColor = Color.BLACK;

    /**
     * Rotation of text box
     */
    protected int rotation;

    /**
     * Default vertical text alignment within the text box: 0 top, 1 middle,
     * 2 bottom.
     */
    protected int alignVertical = 0;
    private FontInfo font;
    private String fontResourceName;
    private boolean underline;
    private boolean strikeThrough;

    protected int alignHorizontal = 0;

    protected Color textColor = Color.BLACK;

    /**
     * Default text style to be applied to plain text or plain text portion
     * of an rc field
     */
    protected String defaultStyle;

    /**
     * Rich content.
     */
    protected String contents = "";

    /**
     * The plain text of the rich content (the dictionary's /Contents).
     */
    protected String plainText;

    private final static Pattern textAlignPattern = Pattern.compile("text-align\\s*:\\s*\\w+", Pattern.CASE_INSENSITIVE);
    private final static Pattern textValignPattern = Pattern.compile("text-valign\\s*:\\s*\\w+", Pattern.CASE_INSENSITIVE);
    private final static Pattern fontPattern = Pattern.compile("font\\s*:\\s*(\\S+\\s+)+\\d+(\\.\\d)*pt", Pattern.CASE_INSENSITIVE);
    private final static Pattern colorPattern = Pattern.compile("color\\s*:\\s*#[0-9a-f]{6}", Pattern.CASE_INSENSITIVE);

    protected static final int DEFAULT_FLAG = 1;

    // the available ending types: the text style that a typewriter shares with a text box, then
    // the box's own properties (those FreeTextTool sets, and the cloudy border)
    private static final Vector<AnnotationHost.LineEndingType> fullToolList;
    private static final Vector<AnnotationHost.LineEndingType> typewriterToolList;

    static String sharedText;

    static {
        fullToolList = new Vector<AnnotationHost.LineEndingType> ();
        fullToolList.add(AnnotationHost.textColorKey);
        fullToolList.add(AnnotationHost.fontKey);
        fullToolList.add(AnnotationHost.underlineKey);
        fullToolList.add(AnnotationHost.strikethroughKey);
        fullToolList.add(AnnotationHost.colorKey);
        fullToolList.add(AnnotationHost.opacityKey);
        fullToolList.add(AnnotationHost.lineWidthKey);
        fullToolList.add(AnnotationHost.internalColorKey);
        fullToolList.add(AnnotationHost.borderColorKey);
        fullToolList.add(AnnotationHost.alignHorizontalKey);
        fullToolList.add(AnnotationHost.alignVerticalKey);
        fullToolList.add(AnnotationHost.borderStyleKey);
        fullToolList.add(AnnotationHost.canCloudKey);

        typewriterToolList = new Vector<AnnotationHost.LineEndingType> ();
        typewriterToolList.add(AnnotationHost.textColorKey);
        typewriterToolList.add(AnnotationHost.fontKey);
        typewriterToolList.add(AnnotationHost.underlineKey);
        typewriterToolList.add(AnnotationHost.strikethroughKey);

        sharedText = "";
    }

    /**
     * Factory method to create and populate an FreeText Annotation from
     * an annotation dictionary contained in a PDF file.
     * @param docHeight: document height.
     * @param dict:  PdfDictionary containing the annotation properties.
     * @param docContext: document context.
     * @return FreeTextAnnotation.
     */
    public static FreeTextAnnotation create(double docHeight, PdfDictionary dict, DocumentContext docContext) {
        String subtype = null;
        if (dict != null) {
            try {
                PdfObject itObject = dict.getObject("IT");
                if (itObject instanceof PdfName) {
                    subtype = ((PdfName)itObject).getName();
                }
            } catch (PDFException e) {
                if (DebugLog.isDebugEnabled())
                    e.printStackTrace();
            }

        }

        // Only the exact name "FreeTextCallout" gives a callout; a missing or unreadable IT, or
        // any other value, gives a plain text box.
        if (!PdfUtil.isNullOrEmpty(subtype) && subtype.equals("FreeTextCallout"))
            return new FreeTextCallout(docHeight, docContext);

        return new FreeTextAnnotation(docHeight, docContext);
    }

    /**
     * Create a text annotation from the given text
     * @param text: String containing the text to be set.
     */
    public FreeTextAnnotation(String text, DocumentContext docContext) {
        super(0, docContext);
        creationDate = new Date();

        dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));
        renderCache = null;

        setContents(text);
        setColor(null);
        font = new FontInfo("Helvetica", false, false, 12.0f, 2);
        underline = false;
        strikeThrough = false;

    }

    /**
     * Creates an empty FreeText Annotation.
     * @param docHeight: document height.
     * @param docContext: document context.
     */
    public FreeTextAnnotation(double docHeight, DocumentContext docContext) {
        super(docHeight, docContext);
        creationDate = new Date();

        dictionary.put("CreationDate", RectUtil.toPdfDate(creationDate));
        renderCache = null;

        setColor(null);
        font = new FontInfo("Helvetica", false, false, 12.0f, 2);
        underline = false;
        strikeThrough = false;
    }

    /**
     * @see com.solvalio.pdf.annotations.appearance.MeasuredLineAnnotation#getSource()
     */
    @Override
    public BaseAnnotation getSource() {
        FreeTextAnnotation fta = new FreeTextAnnotation(null, documentContext);
        copyCreatorTo(fta);
        return fta;
    }

    /**
     * Create and return a copy of this FreeText annotation
     * @return
     */
    @Override
    public BaseAnnotation copy() {
        // Contents are set after the base copy so that Contents and RC are rebuilt in the copy's
        // dictionary; rotation goes through its setter for the same reason.
        FreeTextAnnotation fta = (FreeTextAnnotation)super.copy();

        fta.setContents(contents);
        fta.setRotation(rotation);

        return fta;
    }

    @Override
    protected void copyStyleTo(BaseAnnotation target) {
        super.copyStyleTo(target);

        // The target must be a FreeTextAnnotation, or this cast fails.
        FreeTextAnnotation ftcSrc = (FreeTextAnnotation)target;

        ftcSrc.setIntent(getIntent());
        ftcSrc.setTextColor(getTextColor());
        ftcSrc.setUnderline(isUnderline());
        ftcSrc.setStrikeThrough(isStrikeThrough());
        ftcSrc.setBorderColor(getBorderColor());
        ftcSrc.setAlignHorizontal(getAlignHorizontal());
        ftcSrc.setAlignVertical(getAlignVertical());
        // The font is set last because setFont calls refresh, which rebuilds DA and DS from the
        // values copied above.
        ftcSrc.setFont(getFont());
    }

    /**
     * Populate the freetext-specific fields of the text annotation
     * dictionary.
     * @param node_: Xfdf node.
     * @param map_: dictionary where the annotation properties are stored.
     */
    protected static void populateDictionary(XmlElement node_, PdfDictionary map_) {
        map_.put("Subtype", new PdfName("FreeText"));

        String justify = node_.getAttribute("justification");
        // Q is always written: 2 right, 1 center, and 0 for left, a missing attribute or anything
        // else.
        if (PdfUtil.equalsIgnoreCase(justify, "right"))
            map_.put("Q", new PdfNumber(2));
        else if (PdfUtil.equalsIgnoreCase(justify, "center"))
            map_.put("Q", new PdfNumber(1));
        else
            map_.put("Q", new PdfNumber(0));

        if (PdfUtil.equalsIgnoreCase(node_.getAttribute("IT"), "FreeTextTypewriter"))
            map_.put("IT", new PdfName("FreeTextTypewriter"));

        // A callout line always gets an OpenArrow line ending.
        if (node_.getAttribute("callout") != null) {
            map_.put("CL", CommentExporter.parseSpacedNumbers(node_.getAttribute("callout")));
            map_.put("LE", new PdfName("OpenArrow"));
        }

        String rdVect = node_.getAttribute("fringe");
        // An unreadable number in the fringe list stops the parse, and RD is then not written at
        // all.
        try {
            if (rdVect != null) {
                PdfArray rdArray = new PdfArray();
                StringTokenizer st = new StringTokenizer(rdVect, ",");
                while (st.hasMoreElements()) {
                    String str = st.nextToken();
                    if (str != null)
                        rdArray.add(new PdfReal(PdfUtil.toDouble(str.trim())));
                }
                map_.put("RD", rdArray);
            }
        } catch (Throwable t_) {
            if (DebugLog.isDebugEnabled())
                t_.printStackTrace();
        }
    }

    /**
     * Create an xml node from the annotation.  Each subclass will
     * override and add in the relevant information.
     * @return The node for this annotation
     */
    @Override
    protected XmlElement createXmlNode() throws PDFException {
        XmlElement el = new XmlElement("freetext");

        int q = getAlignHorizontal();
        if (q == 2)
            el.setAttribute("justification", "right");
        else if (q == 1)
            el.setAttribute("justification", "center");
        else
            el.setAttribute("justification", "left");

        if (isIntentTypeWriter())
            el.setAttribute("IT", "FreeTextTypewriter");

        if (dictionary != null) {
            PdfArray rdVect = (PdfArray)dictionary.getObject("RD");
            // Fringe is exported only when RD has at least four numbers, in the order left, top,
            // right, bottom.
            if (rdVect != null && rdVect.size() >= 4) {
                String left = CommentExporter.DECIMAL_FORMAT.format(rdVect.get(0).doubleValue());
                String top = CommentExporter.DECIMAL_FORMAT.format(rdVect.get(1).doubleValue());
                String right = CommentExporter.DECIMAL_FORMAT.format(rdVect.get(2).doubleValue());
                String bottom = CommentExporter.DECIMAL_FORMAT.format(rdVect.get(3).doubleValue());
                el.setAttribute("fringe", left + "," + top + "," + right + "," + bottom);
            }
        }

        return el;
    }

    /**
     * Get the default style string
     * @return String: defaultStyle
     */
    @Override
    public String getDefaultStyle() {
        return defaultStyle;
    }

    /**
     * Get the scale factor to be applied to this annotation's size.
     */
    @Override
    public double getComponentScale() {
        return ((PdfConstants)getComponent()).getScale();
    }

    /**
     * Obtain the current display rotation of this annotation on screen.  The
     * rotation is relative to the computed text box, taking into account the 'rotate'
     * attribute and the display rotation of the document.
     * @return The rotation in degrees, from 0 to 359.
     */
    @Override
    public int getDisplayRotation() {
        // The annotation rotation runs the other way from the page rotation. Example: page 90 and
        // annotation 90 give 90 + 270 = 360, which becomes 0.
        int rot = getPageRotationAngle() + (360 - getRotation());
        // The loops bring any sum into 0..359, including negative or large rotation values.
        while (rot >= 360)
            rot -= 360;
        while (rot < 0)
            rot += 360;
        return rot;
    }

    /**
     * Get the rotation of the page this annotation is on, 0 when there is no page.
     */
    @Override
    public int getPageRotationAngle() {
        int rot = 0;

        if (getPage() != null)
            rot = getPage().getPageRotation();

        return rot;
    }

    /**
     * Get the rotation of the component.
     * @return The rotation in degrees.
     */
    @Override
    public int getComponentRotation() {
        int rot = 0;

        SelectableAnnotationComponent sac = (SelectableAnnotationComponent)getComponent();
        if (sac != null) {
            // The component rotation is the viewer rotation; it is 0 when there is no component.
            rot = sac.getViewerBean().getRotation();
        }

        return rot;
    }

    /**
     * Return the subtype of this annotation, e.g. "FreeText"
     */
    @Override
    public String getSubtype() {
        return "FreeText";
    }

    /**
     * Return the vector of available ending types for this annotation.
     * @return The vector of LineEndingTypes.
     */
    @Override
    public Vector<AnnotationHost.LineEndingType> getTransferables() {
        // The typewriter intent offers only the four common ending types; all other intents offer
        // all thirteen.
        if (isIntentTypeWriter())
            return typewriterToolList;

        return fullToolList;
    }

    /**
     * Obtain the creation date for this annotation.
     */
    @Override
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * This annotation can be deleted on the UI.
     */
    @Override
    public boolean isDeletable() {
        return true;
    }

    /**
     * Return the subtype string for this annotation
     */
    @Override
    public String getSubtypeName() {
        if (intent != null)
            return intent;

        return super.getSubtypeName();
    }

    /*
     * The user friendly display name of this annotation
     */
    @Override
    public String getDefaultSubject() {
        if (isIntentTypeWriter())
            return LocalizedStrings.getString("Typewriter");
        else
            return LocalizedStrings.getString("TextBox");
    }

    /**
     * Factory method to create a Swing Component for this annotation
     * on the viewer page.
     * @param pt_: point to create annotation at.
     * @param hndlr_: IPDFActionHandler to associate with new component.
     * (The Notes page view makes its own editing components for free text.)
     * @return BaseAnnotationComponent: New component.
     */
    @Override
    public JComponent createComponent(Point2D pt_, IPDFActionHandler hndlr_) {
        return new BaseAnnotationComponent(this, pt_, hndlr_);
    }

    /**
     * Set the free text intent.
     * @param intent_: String containing the free text intent.
     */
    @Override
    public void setIntent(String intent_) {
        intent = intent_;
        // A null intent leaves the old IT entry in the dictionary, while the field becomes null.
        if (dictionary != null && intent != null)
            dictionary.put("IT", new PdfName(intent));
    }

    /**
     * Obtain the current free text intent.
     * @return String: The free text intent.
     */
    @Override
    public String getIntent() {
        return intent;
    }

    /**
     * let's the user know if there is a typewriter intent for this free text
     * @return booean if typewriter is enabled
     */
    @Override
    public boolean isIntentTypeWriter() {
        return PdfUtil.equalsIgnoreCase(intent, "FreeTextTypewriter");
    }

    /**
     * Get the text annotation rotation.
     * @return int: the rotation.
     */
    @Override
    public int getRotation() {
        return rotation;
    }

    /**
     * Set the text annotation rotation.
     * @param rotation_: int containing the text annotation rotation.
     */
    @Override
    public void setRotation(int rotation_) {
        // Zero is written by removing Rotate, so the dictionary never holds a zero rotation.
        rotation = rotation_;
        if (rotation != 0)
            dictionary.put("Rotate", new PdfNumber(rotation));
        else
            dictionary.remove("Rotate");
    }

    /**
     * Set method to set the internal color of this annotation.
     * @param newColor_: Color to set.
     */
    @Override
    public void setInternalColor(Color newColor_) {
        setColor(newColor_);
    }

    /**
     * Get the internal color of this annotation.
     */
    @Override
    public Color getInternalColor() {
        return getColor();
    }

    /**
     * Obtain the border width of the component, or 1 when there is no component.
     * @return int: the border width.
     */
    public int getComponentBorderWidth() {
        // Falls back to 1 when no component exists, for example before the annotation is shown.
        if (getComponent() != null)
            return ((SelectableAnnotationComponent)getComponent()).getBorderPadding();

        return 1;
    }

    /**
     * Get border color.
     * @return Color: the border color.
     */
    @Override
    public Color getBorderColor() {
        return borderColor;
    }

    /**
     * Set the border color.
     * @param newColor: Color to set.
     */
    @Override
    public void setBorderColor(Color newColor) {
        borderColor = newColor;
        invalidateAppearance();
        updateDefaultAppearance();
    }

    /**
     * return the border rectangle
     * @return the rectangle
     */
    @Override
    public Rectangle2D.Double getBorderRect() {
        return borderRect;
    }

    /**
     * set the border rectangle
     * @param rect
     */
    @Override
    public void setBorderRect(Rectangle2D.Double rect) {
        borderRect = rect;
    }

    /**
     * Set the border width and store it in the dictionary.
     */
    @Override
    public void setBorderWidth(double width) {
        super.setBorderWidth(width);

        revalidate();

        // A negative width is stored as 0 in BS.
        if (dictionary != null)
            dictionary.put("BS", CommentExporter.strokeToBorderStyle(new BasicStroke((float)Math.max(0.0, width))));
    }

    public double getInsetWidth() {
        // Example: border 2 with cloud intensity 1.5 gives an inset of 8.
        return borderWidth + cloudIntensity * 4;
    }

    /**
     * Set the contents of this text annotation.
     * @param contents_: String containing the contents.
     */
    @Override
    public void setContents(String contents_) {
        invalidateAppearance();
        // Rich input keeps its markup and plain text is taken from it; plain input is wrapped into
        // rich text using defaultStyle. An unchanged value returns early, after the appearance has
        // already been invalidated.
        if (TextFormatter.looksLikeXfa(contents_)) {
            if (PdfUtil.areEqual(contents, contents_))
                return;

            contents = contents_;
            plainText = TextFormatter.toFlat(contents_);
        } else {

            if (PdfUtil.areEqual(plainText, contents_))
                return;

            plainText = contents_;
            contents = TextFormatter.buildBodyHtml(contents_, defaultStyle);
        }

        if (dictionary != null) {
            if (plainText != null)
                dictionary.put("Contents", new PDFString(plainText));
            else
                dictionary.remove("Contents");

            if (contents != null)
                dictionary.put("RC", new PDFString(contents));
            else
                dictionary.remove("RC");
        }

        // Tells the viewer that the page content changed, with event type 12, so an open page
        // repaints; nothing is sent when there is no component or page.
        if (getComponent() != null && getComponent() instanceof SelectableAnnotationComponent) {
            SelectableAnnotationComponent sac = (SelectableAnnotationComponent)getComponent();
            IPDFPage pdfPg = sac.getPage();
            if (pdfPg != null) {
                sac.getViewerBean().documentChanged(new DocumentEvent(null, 12, pdfPg.getPageIndex(), this));
            }
        }
    }

    /**
     * Convenience method to determine if text is in richtext format.
     * @param plainText_: The text value to test for richtext-ness.
     * @return boolean: true if richtext, false otherwise.
     */
    private static boolean isRichText(String plainText_) {
        if (plainText_ == null)
            return false;

        if (plainText_.contains("<?xml"/*NLS-DO-NOT-EXTRACT*/))
            return true;

        if (plainText_.contains("</body>"/*NLS-DO-NOT-EXTRACT*/))
            return true;

        return false;
    }

    /**
     * Get the richtext format contents.
     * @return String: The richtext format of this annotation's text.
     */
    public String getRichContents() {
        return contents;
    }

    /**
     * read and parse the entries in the given dictionary
     *
     * @param aDict - The dictionary containing the entries for the annotation
     * @throws PDFException
     */
    @Override
    protected void parseSubclassFields(PdfDictionary aDict, PageResources anct, FormOptions context, double docHeight) throws PDFException {
        super.parseSubclassFields(aDict, anct, context, docHeight);
    }

    @Override
    protected void parseSubtypeFields(PdfDictionary aDict,
            PageResources a_pctx,
            FormOptions context, double docHeight) throws PDFException {
        // Q and Rotate are read first; a DS text-align entry and then the rich text paragraph
        // style can override alignHorizontal later in this method.
        alignHorizontal = PdfUtil.toInt(aDict.getObject("Q"));
        rotation = PdfUtil.toInt(aDict.getObject("Rotate"));

        intent = null;

        // Only a name object is taken as the intent; any other type leaves intent null.
        if (aDict.getObject("IT") != null && aDict.getObject("IT") instanceof PdfName) {
            intent = (aDict.getObject("IT")).toString();

            // normalize the case of the typewriter intent
            if (PdfUtil.equalsIgnoreCase("FreeTextTypewriter", intent) && !PdfUtil.areEqual("FreeTextTypewriter", intent)) {
                intent = "FreeTextTypewriter";
                aDict.put("IT", new PdfName(intent));
            }
        }


        if (aDict.getObject("DA") != null) {
            PageResources fontAnnoContext = null;
            if (getAppearanceStream() != null) {
                fontAnnoContext = getAppearanceStream().getContext();
            }
            FieldAppearance fa = new FieldAppearance(aDict, fontAnnoContext, documentContext, null);

            // A color in DA sets the border color, the text color and the font together; when DA
            // has no color, none of the three is taken from it.
            if (fa.getColor() instanceof Color) {
                borderColor = fa.getColor();
                textColor = borderColor;
                font = new FontInfo(fa.getFont().getName(), false, fa.getFont().getItalic(), fa.getFontSize(), 1);
            }
        }

        // if default style exists, then extract the relevant details
        PdfObject ds = aDict.getObject("DS");
        if (ds != null && ds instanceof PDFString) {
            defaultStyle = ((PDFString)ds).getText();

            // extract the text color, font and alignment
            Matcher matcher = colorPattern.matcher(defaultStyle);

            // colorPattern requires exactly six hex digits, so the last six characters of the
            // match are the colour; for "color:#FF8000" this gives 255, 128 and 0.
            if (matcher.find()) {
                String color = defaultStyle.substring(matcher.end() - 6, matcher.end());
                textColor = new Color(Integer.parseInt(color.substring(0, 2), 16), Integer.parseInt(color.substring(2, 4), 16),
                        Integer.parseInt(color.substring(4), 16));
            }

            matcher = fontPattern.matcher(defaultStyle);
            if (matcher.find()) {
                // The font value starts after the first colon at or after the match start; the
                // text to the end of the match holds the style words, the family and the size with
                // "pt".
                int begIdx = defaultStyle.indexOf(':', matcher.start());

                if (begIdx > -1 && begIdx + 1 < matcher.end()) {
                    String fontStr = defaultStyle.substring(begIdx + 1, matcher.end()).trim();

                    int bold = 0;

                    Matcher postScriptNameMatcher = Pattern.compile("(italic)").matcher(fontStr);
                    // Only the first "italic" is removed, along with the character after it; the
                    // bit is set only when more text follows. Bold and italic bits are 1 and 2.
                    if (postScriptNameMatcher.find() && postScriptNameMatcher.end() + 1 < fontStr.length()) {
                        bold |= 2;
                        fontStr = fontStr.substring(0, postScriptNameMatcher.start()) + fontStr.substring(postScriptNameMatcher.end() + 1);
                    }

                    postScriptNameMatcher = Pattern.compile("(bold)").matcher(fontStr);
                    if (postScriptNameMatcher.find() && postScriptNameMatcher.end() + 1 < fontStr.length()) {
                        bold |= 1;
                        fontStr = fontStr.substring(0, postScriptNameMatcher.start()) + fontStr.substring(postScriptNameMatcher.end() + 1);
                    }

                    // The last space separates the family from the size; for "'Helvetica' 12.0pt"
                    // the name is "'Helvetica'" with quotes and the size is 12.0.
                    begIdx = fontStr.lastIndexOf(' ');
                    if (begIdx > 0 && begIdx < fontStr.length() - 1) {
                        String name = fontStr.substring(0, begIdx);
                        float size = PdfUtil.toFloat(fontStr.substring(begIdx + 1).replaceAll("(pt)", ""));
                        font = new FontInfo(name, bold, size, 1);
                    }

                }
            }

            matcher = textAlignPattern.matcher(defaultStyle);
            if (matcher.find()) {
                int begIdx = defaultStyle.indexOf(':', matcher.start());

                if (begIdx > -1 && begIdx + 1 < matcher.end()) {
                    // The value is taken from after the colon to the end of the match, so leading
                    // spaces stay in it and a value like " center" falls through to left (0).
                    String alignment = defaultStyle.substring(begIdx + 1, matcher.end());
                    if (PdfUtil.equalsIgnoreCase(alignment, "center"/*NLS-DO-NOT-EXTRACT*/))
                        alignHorizontal = 1; // center
                    else if (PdfUtil.equalsIgnoreCase(alignment, "right"/*NLS-DO-NOT-EXTRACT*/))
                        alignHorizontal = 2; // right
                    else
                        alignHorizontal = 0; // left
                }
            }

            matcher = textValignPattern.matcher(defaultStyle);
            if (matcher.find()) {
                int begIdx = defaultStyle.indexOf(':', matcher.start());

                if (begIdx > -1 && begIdx + 1 < matcher.end()) {
                    String alignmentStr = defaultStyle.substring(begIdx + 1, matcher.end());
                    if (PdfUtil.equalsIgnoreCase(alignmentStr, "middle"/*NLS-DO-NOT-EXTRACT*/))
                        alignVertical = 1;
                    else if (PdfUtil.equalsIgnoreCase(alignmentStr, "bottom"/*NLS-DO-NOT-EXTRACT*/))
                        alignVertical = 2;
                    else
                        alignVertical = 0;
                }
            }
        }

        boolean isRichText = false;
        // the plain text is the dictionary's /Contents, which the base class has read
        plainText = super.getContents();
        // contents is reset so that a dictionary without RC and without plain text leaves the
        // annotation with null rich text.
        contents = null;
        if (aDict.getObject("RC") != null) {
            // use contents if available
            contents = ((PDFString)aDict.getObject("RC")).getText();
            isRichText = true;
            // An existing plainText is kept, not taken from RC; it is derived from RC only when
            // none is set.
            if (plainText == null)
                plainText = TextFormatter.toFlat(contents);
        } else if (plainText != null) {
            // if rich contents not available
            // generate rich contents from the plain text
            if (defaultStyle == null || defaultStyle.isEmpty())
                updateDefaultStyle();

            // splice plain text into richtext
            contents = TextFormatter.buildBodyHtml(plainText, defaultStyle);
        }

        // tell we've been changed
        revalidate();

        // read the style from the rich text
        if (isRichText) {
            TextAnnotationBase rtab = new TextAnnotationBase(documentContext.getDocument(), null);
            RichFontDocument doc = null;
            try {
                doc = (RichFontDocument)rtab.createDefaultDocument();
                byte[] contentDat = contents.getBytes("UTF-8");
                if (contentDat.length > 0)
                    TextFormatter.parseXfaInto(new ByteArrayInputStream(contentDat), doc, 0);
            } catch (Exception ex) {
            }

            // If the RC text could not be parsed, the first elements are still read from the
            // document as it stands, which then gives default attributes.
            AttributeSet pas = doc.getParagraphElement(0).getAttributes();
            AttributeSet cas = doc.getCharacterElement(0).getAttributes();

            alignHorizontal = StyleConstants.getAlignment(pas);
            // Vertical alignment is reset to top and is set again only when the paragraph carries
            // "middle" or "bottom".
            alignVertical = 0;
            Object vvpp = pas.getAttribute("text-valign");
            if (vvpp != null && vvpp instanceof String) {
                String valign = (String)vvpp;
                if (valign.equals("middle"))
                    alignVertical = 1;
                else if (valign.equals("bottom"))
                    alignVertical = 2;
            }
            textColor = StyleConstants.getForeground(cas);
            underline = StyleConstants.isUnderline(cas);
            strikeThrough = StyleConstants.isStrikeThrough(cas);

            boolean bold = StyleConstants.isBold(cas);
            boolean italic = StyleConstants.isItalic(cas);

            String fontFamily = StyleConstants.getFontFamily(cas);
            float fontSize = StyleHelper.getFontSize(cas);

            font = new FontInfo(fontFamily, bold, italic, fontSize, 1);
        }

        // Builds DS only when the file had none, so a DS from the file is kept as it is.
        if (defaultStyle == null || defaultStyle.isEmpty())
            updateDefaultStyle();
    }

    /**
     * Get the default style string.
     */
    public String getStyleString() {

        return defaultStyle;
    }

    /**
     * Get the default horizontal alignment of the freetext annotation.
     * @return int: the alignment.
     */
    @Override
    public int getAlignHorizontal() {
        return alignHorizontal;
    }

    /**
     * Set the default horizontal text alignment.
     * @param alignHorizontal_: the text alignment.
     */
    @Override
    public void setAlignHorizontal(int alignHorizontal_) {
        alignHorizontal = alignHorizontal_;

        invalidateAppearance();
        // regenerate dictionary + text alignment
        if (dictionary != null)
            dictionary.put("Q", new PdfNumber(alignHorizontal));

        try {
            setStyleAttribute(0, -1, StyleConstants.Alignment, new Integer(alignHorizontal));
        } catch (BadLocationException e) {
        }

        refresh();
    }

    /**
     * Get the default vertical text alignment. One of: alignTop, alignMiddle
     * or alignBottom.
     * @return int: vertical text alignment.
     */
    @Override
    public int getAlignVertical() {
        return alignVertical;
    }

    /**
     * Set the default vertical text alignment of the freetext annotation.
     * @param alignVertical_: the alignment.
     */
    @Override
    public void setAlignVertical(int alignVertical_) {
        alignVertical = alignVertical_;
        invalidateAppearance();

        try {
            setStyleAttribute(0, -1, "text-valign", new Integer(alignVertical));
        } catch (BadLocationException e) {
        }

        refresh();
    }

    /**
     * Get the color of the text associated with this freetext annotation
     * @return Color: the text color.
     */
    @Override
    public Color getTextColor() {
        return textColor;
    }

    /**
     * Set the color of the text associated with this freetext annotation.
     * @param textColor_: color to set.
     */
    @Override
    public void setTextColor(Color textColor_) {
        this.textColor = textColor_;
        invalidateAppearance();

        updateDefaultStyle();
        try {
            setStyleAttribute(0, -1, StyleConstants.Foreground, textColor_);
        } catch (BadLocationException e) {
        }

        refresh();
    }

    public FontInfo getFont() {
        return font;
    }

    @Override
    public FontInfo getFontInfo() {
        return font;
    }

    /** The contents of an annotation are a PDF text string, which holds any Unicode text as UTF-16BE */
    @Override
    public String getEncoding() {
        return "UTF-16BE"; //$NON-NLS-1$
    }

    public void setFont(FontInfo font_) {
        font = font_;

        try {
            setStyleAttribute(0, -1, StyleConstants.FontFamily, font.getFamilyName());
            setStyleAttribute(0, -1, StyleConstants.FontSize, Float.valueOf(font.getSize()));
            setStyleAttribute(0, -1, StyleConstants.Bold, new Boolean(font.getBold()));
            setStyleAttribute(0, -1, StyleConstants.Italic, new Boolean(font.getItalic()));
        } catch (BadLocationException e) {
        }

        refresh();
    }

    public void setFontFamily(String familyName_) {
        font = new FontInfo(familyName_, font.getBold(), font.getItalic(), font.getSize(), font.getFamilyClass());
        try {
            setStyleAttribute(0, -1, StyleConstants.FontFamily, font.getFamilyName());
        } catch (BadLocationException e) {
        }
        refresh();
    }

    public void setFontSize(float size_) {
        font = new FontInfo(font.getFamilyName(), font.getBold(), font.getItalic(), size_, font.getFamilyClass());

        try {
            setStyleAttribute(0, -1, StyleConstants.FontSize, Float.valueOf(font.getSize()));
        } catch (BadLocationException e) {
        }

        refresh();
    }

    public void setBold(boolean bold_) {
        font = new FontInfo(font.getFamilyName(), bold_, font.getItalic(), font.getSize(), font.getFamilyClass());

        try {
            setStyleAttribute(0, -1, StyleConstants.Bold, new Boolean(font.getBold()));
        } catch (BadLocationException e) {
        }

        refresh();
    }

    public void setItalic(boolean italic_) {
        font = new FontInfo(font.getFamilyName(), font.getBold(), italic_, font.getSize(), font.getFamilyClass());

        try {
            setStyleAttribute(0, -1, StyleConstants.Italic, new Boolean(font.getItalic()));
        } catch (BadLocationException e) {
        }

        refresh();

    }

    /**
     * Pushes the current rich text back into the dictionary and rebuilds DA and DS, so every style
     * setter calls this after setStyleAttribute has rewritten contents; calling it first would
     * write the old RC.
     */
    private void refresh() {
        if (contents != null)
            dictionary.put("RC", new PDFString(contents));

        invalidateAppearance();
        updateDefaultAppearance();
        updateDefaultStyle();

    }

    /**
     * Update the default style based on the font information, text
     * alignment, color and decoration.
     */
    public void updateDefaultStyle() {
        // Builds the DS string and stores it in the dictionary, so font must not be null and
        // textColor must not be null when this runs.
        StringBuffer sb = new StringBuffer();

        sb.append("font: "); //NLS-DO-NOT-EXTRACT

        if (font.getItalic())
            sb.append("italic ");

        // Weight 400 is written as nothing and 700 as "bold"; any other weight is written as its
        // number, for example "600 ".
        switch (font.getWeight()) {
            case 400:
                break;
            case 700:
                sb.append("bold ");
                break;
            default:
                sb.append(String.format("%d ", font.getWeight()));
        }

        // Example: Helvetica at 12 gives " 'Helvetica' 12.0pt", so a non-italic, normal-weight
        // font yields "font:  'Helvetica' 12.0pt" with two spaces.
        sb.append(String.format(Locale.ROOT, " '%s' %.1fpt", font.getFamilyName(), font.getSize()));
        sb.append("; "); //NLS-DO-NOT-EXTRACT
        sb.append("text-align:"); //NLS-DO-NOT-EXTRACT

        switch (getAlignHorizontal()) {

            case 1:
                sb.append("center");
                break;
            case 2:
                sb.append("right");
                break;
            default:
                sb.append("left");
        }

        // Top (0) is the default and is left out of the string.
        switch (getAlignVertical()) {
            case 1:
                sb.append("; text-valign:middle"); //NLS-DO-NOT-EXTRACT
                break;
            case 2:
                sb.append("; text-valign:bottom"); //NLS-DO-NOT-EXTRACT
                break;
            default:
                break;
        }

        sb.append("; color:"); //NLS-DO-NOT-EXTRACT
        // Example: red 255, green 128, blue 0 is written as "#FF8000"; readMeasure reads these six
        // hex digits back through colorPattern.
        sb.append(String.format("#%02X%02X%02X", textColor.getRed(), textColor.getGreen(), textColor.getBlue()));

        if (underline || strikeThrough) {
            sb.append("; text-decoration:");

            if (underline && strikeThrough)
                sb.append("underline line-through");
            else if (underline)
                sb.append("underline");
            else if (strikeThrough)
                sb.append("line-through");
        }

        defaultStyle = sb.toString();
        dictionary.put("DS", new PDFString(defaultStyle)); //NLS-DO-NOT-EXTRACT
    }

    /**
     * Apply the family name, point size, bold and italic style to the rich text.
     * @param fontName_: String containing the font name.
     * @param fontSize_: float the font size.
     */
    public void applyFont(String fontName_, float fontSize_, boolean bold, boolean italic) {


        try {
            setStyleAttribute(0, -1, StyleConstants.FontFamily, fontName_);
            // The size is rounded to a whole point, so 11.6 becomes 12.0.
            setStyleAttribute(0, -1, StyleConstants.FontSize, Float.valueOf(Math.round(fontSize_)));
            setStyleAttribute(0, -1, StyleConstants.Bold, new Boolean(bold));
            setStyleAttribute(0, -1, StyleConstants.Italic, new Boolean(italic));
        } catch (BadLocationException e) {
        }

        refresh();

    }

    /**
     * Apply a style attribute to the rich text contents between two positions.
     * @param startPos_: integer character position where to start formatting.
     * @param endPos_: integer character position where to end formatting, -1 for the end.
     * @param attribute_: Attribute to apply.
     * @param value_: Value of the attribute.
     * @throws BadLocationException
     */
    public void setStyleAttribute(int startPos_, int endPos_, Object attribute_, Object value_) throws BadLocationException {

        // With no rich text there is nothing to restyle, so the call does nothing and the setters
        // only change their fields; no exception is raised for empty contents.
        if (contents == null || contents.isEmpty())
            return;

        // An explicit end must lie after the start; endPos_ of 0 or -1 skips this check, and -1 is
        // later turned into the document end.
        if (endPos_ > 0 && endPos_ <= startPos_)
            throw new BadLocationException("Bad startPos/endPos", startPos_); //NLS-DO-NOT-EXTRACT

        TextAnnotationBase rtab = new TextAnnotationBase(documentContext.getDocument(), null);
        RichFontDocument doc = null;
        // Parse failures are swallowed, leaving an empty or partly filled document; the positions
        // are then checked against that document.
        try {
            doc = (RichFontDocument)rtab.createDefaultDocument();
            byte[] contentDat = contents.getBytes("UTF-8");
            if (contentDat.length > 0)
                TextFormatter.parseXfaInto(new ByteArrayInputStream(contentDat), doc, 0);
        } catch (Exception ex) {
        }

        // One past the document length is allowed because the end mark of a Swing document counts
        // as a position.
        if (startPos_ > doc.getLength() + 1)
            throw new BadLocationException("Bad startPos", startPos_); //NLS-DO-NOT-EXTRACT

        // -1 means "to the end"; with a document of length 10 this gives endPos_ 11 and, from
        // start 0, a length of 11.
        if (endPos_ == -1)
            endPos_ = doc.getLength() + 1;

        int len = endPos_ - startPos_;

        if (len <= 0)
            throw new BadLocationException("Bad positions", startPos_); //NLS-DO-NOT-EXTRACT

        SimpleAttributeSet set = new SimpleAttributeSet();

        // Character attributes go through setCharacterAttributes, while first line indent and
        // alignment are paragraph attributes; an attribute not listed here changes nothing, yet
        // contents is still rewritten.
        if (attribute_.equals(StyleConstants.FontFamily)) {
            StyleConstants.setFontFamily(set, (String)value_);
            doc.setCharacterAttributes(startPos_, len, set, false);
        } else if (attribute_.equals(StyleConstants.FontSize)) {
            StyleHelper.setFontSize(set, ((Float)value_).floatValue());
            doc.setCharacterAttributes(startPos_, len, set, false);
        } else if (attribute_.equals(StyleConstants.LineSpacing)) {
            StyleConstants.setLineSpacing(set, ((Float)value_).floatValue());
            doc.setCharacterAttributes(startPos_, len, set, false);
        } else if (attribute_.equals(StyleConstants.Bold)) {
            StyleConstants.setBold(set, ((Boolean)value_).booleanValue());
            doc.setCharacterAttributes(startPos_, len, set, false);
        } else if (attribute_.equals(StyleConstants.Italic)) {
            StyleConstants.setItalic(set, ((Boolean)value_).booleanValue());
            doc.setCharacterAttributes(startPos_, len, set, false);
        } else if (attribute_.equals(StyleConstants.Underline)) {
            StyleConstants.setUnderline(set, ((Boolean)value_).booleanValue());
            doc.setCharacterAttributes(startPos_, len, set, false);
        } else if (attribute_.equals(StyleConstants.StrikeThrough)) {
            StyleConstants.setStrikeThrough(set, ((Boolean)value_).booleanValue());
            doc.setCharacterAttributes(startPos_, len, set, false);
        } else if (attribute_.equals(StyleConstants.Subscript)) {
            StyleConstants.setSubscript(set, ((Boolean)value_).booleanValue());
            doc.setCharacterAttributes(startPos_, len, set, false);
        } else if (attribute_.equals(StyleConstants.Superscript)) {
            StyleConstants.setSuperscript(set, ((Boolean)value_).booleanValue());
            doc.setCharacterAttributes(startPos_, len, set, false);
        } else if (attribute_.equals(StyleConstants.Foreground)) {
            StyleConstants.setForeground(set, (Color)value_);
            doc.setCharacterAttributes(startPos_, len, set, false);
        } else if (attribute_.equals(StyleConstants.FirstLineIndent)) {
            StyleConstants.setFirstLineIndent(set, ((Float)value_).floatValue());
            doc.setParagraphAttributes(startPos_, len, set, false);
        } else if (attribute_.equals(StyleConstants.Alignment)) {
            StyleConstants.setAlignment(set, ((Integer)value_).intValue());
            doc.setParagraphAttributes(startPos_, len, set, false);
        } else if (attribute_.equals("text-valign")) {
            switch (((Integer)value_).intValue()) {
                case 0:
                    doc.putProperty("text-valign", "top"); //NLS-DO-NOT-EXTRACT
                    break;
                case 1:
                    doc.putProperty("text-valign", "middle"); //NLS-DO-NOT-EXTRACT
                    break;
                case 2:
                    doc.putProperty("text-valign", "bottom"); //NLS-DO-NOT-EXTRACT
                    break;
            }
        }

        // contents is replaced only when writing succeeds; on failure the old rich text stays and
        // the exception is dropped.
        try {
            StringWriter sw = new StringWriter();
            TextFormatter.writeXfa(sw, doc, 0, doc.getLength());
            contents = sw.toString();
        } catch (Exception e) {
        }
    }


    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline_) {
        underline = underline_;
        try {
            setStyleAttribute(0, -1, StyleConstants.Underline, Boolean.valueOf(underline));
        } catch (BadLocationException e) {
        }
        refresh();
    }

    public boolean isStrikeThrough() {
        return strikeThrough;
    }

    public void setStrikeThrough(boolean strikeThrough_) {
        strikeThrough = strikeThrough_;
        try {
            setStyleAttribute(0, -1, StyleConstants.StrikeThrough, Boolean.valueOf(strikeThrough));
        } catch (BadLocationException e) {
        }
        refresh();
    }

    /**
     * 80 percent of the point size; a 12 pt font gives 9.6.
     */
    public float getAscent() {
        // approximation of the ascent from the font size
        return 0.8f * font.getSize();
    }

    @Override
    public void setPDFFont(String name_, float sz_) {
        setFont(new FontInfo(name_, sz_, 4));
    }

    public FontBase getEventHandler() {
        return null;
    }

    public void setEventHandler(FontBase aContext) {

    }

    /**
     * Writes DA as "r g b rg /name size Tf", for example "1.0 0.0 0.0 rg /F1 12 Tf"; the size is
     * rounded to a whole number.
     */
    private void updateDefaultAppearance() {
        StringBuffer sb = new StringBuffer();

        if (borderColor != null) {
            double r = borderColor.getRed() / 255.0, g = borderColor.getGreen() / 255.0, b = borderColor.getBlue() / 255.0;
            sb.append(r + " " + g + " " + b + " rg"); //NLS-DO-NOT-EXTRACT
        }

        // fontResourceName is cleared in prepareAppearance and set again from the painter in
        // drawText, so DA written in between holds "/null".
        sb.append(" " + "/" + fontResourceName + " " + Math.round(font.getSize()) + " Tf"); //NLS-DO-NOT-EXTRACT

        dictionary.put("DA", new PDFString(sb.toString()));
    }

    @Override
    public String getFontName() {
        return font.getFullName();
    }

    @Override
    public float getFontSize() {
        return font.getSize();
    }

    public boolean isBold() {
        return font.getBold();
    }

    public boolean isItalic() {
        return font.getItalic();
    }

    protected AppearanceForm renderCache;

    /**
     * Paint the border of this annotation, building and caching its appearance first.
     */
    public void paintAppearance(Graphics2D g) throws PDFException {
        // The cached border is built once at size zero-origin and reused until revalidate or the
        // constructors clear renderCache.
        if (renderCache == null) {
            AppearanceBuilder ab = new AppearanceBuilder(new Rectangle2D.Double(0, 0, getRectangle().getWidth(), getRectangle().getHeight()), getDocumentContext());

            if (getOpacity() < 1f)
                ab.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());

            drawBorder(ab);

            renderCache = new AppearanceForm(ab.getContent(), null, documentContext);
        }

        AffineTransform oldAT = g.getTransform();
        renderCache.draw(new GraphicsWrapper(g), rectangle);

        g.setTransform(oldAT);
    }

    @Override
    protected void prepareAppearance(AppearanceBuilder ab) throws PDFException {
        fontResourceName = null; // let's regenerate font cache

        if (getOpacity() < 1f)
            ab.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());

        drawBorder(ab);

        // the text is drawn after the border
        drawText(ab);
    }

    protected void drawBorder(AppearanceBuilder ab) {
        // Typewriter text boxes get no border or fill; otherwise something is drawn only when
        // there is a stroke width or a fill colour.
        if (isIntentTypeWriter() || !(getStroke().getLineWidth() > 0 || getInternalColor() != null))
            return;

        ab.setStrokeColor(getBorderColor());
        ab.setFillColor(getColor());
        ab.setStroke(getStroke());
        ab.setLineWidth(getStroke().getLineWidth());

        if (getInternalColor() != null)
            ab.fillShape(flipShape(lineShape));

        if (getStroke().getLineWidth() != 0f)
            ab.strokeShape(flipShape(lineShape));
    }

    @Override
    public synchronized void revalidate() {
        // The border is inset by half its width so the stroke stays inside the rectangle; a width
        // of 4 on a 100 by 50 box gives 2, 2, 96, 46.
        borderRect = new Rectangle2D.Double(borderWidth / 2.0, borderWidth / 2.0,
                rectangle.width - borderWidth, rectangle.height - borderWidth);

        lineShape = createBorderShape();
        renderCache = null;
    }

    protected Shape createBorderShape() {
        GeneralPath rect = new GeneralPath();

        Rectangle2D border = borderRect;

        // Cloudy borders run along a rectangle inset by four times the intensity, so the arcs fit
        // inside borderRect.
        if (borderStyle == 'C') {
            double x = border.getMinX();
            double y = border.getMinY();
            double w = border.getWidth();
            double h = border.getHeight();

            double end_x = x + w - cloudIntensity * 4;
            double end_y = y + h - cloudIntensity * 4;


            Vertices vertices = new Vertices();

            vertices.addVertex(x + cloudIntensity * 4, y + cloudIntensity * 4);
            vertices.addVertex(end_x, y + cloudIntensity * 4);
            vertices.addVertex(end_x, end_y);
            vertices.addVertex(x + 4.0 * cloudIntensity, end_y);

            // Now, we going to link arcs between the vertices and connect them, building a cloud
            if (vertices.getVertexCount() > 0) {
                Point2D pt = vertices.getVertex(0);
                // The first vertex is appended to close the loop for the arc pass and removed
                // afterwards, leaving the four corners.
                vertices.addVertex(pt.getX(), pt.getY());
                rect.moveTo((float)pt.getX(), (float)pt.getY());
                for (int i = 1; i < vertices.getVertexCount(); i++) {
                    Point2D pt1 = vertices.getVertex(i - 1), pt2 = vertices.getVertex(i);
                    appendCurveSegments((float)pt1.getX(), (float)pt2.getX(), (float)pt1.getY(), (float)pt2.getY(), rect,
                            0, 0, vertices, i - 1);

                }

                vertices.removeVertex(vertices.getVertexCount() - 1);
            }
        } else if (horizontalRadius == 0 && verticalRadius == 0) {
            // With no corner radius the border rectangle itself is returned, not a copy.
            return border;
        } else {
            return new RoundRectangle2D.Double(border.getX(), border.getY(), border.getWidth(), border.getHeight(),
                    horizontalRadius, verticalRadius);
        }

        return rect;
    }

    /**
     * Return the rectangle used for the inner margin of the text.  This can be
     * used to display a guide rectangle [tracking its y position].
     * @return Rectangle2D
     */
    public Rectangle2D getTextBounds() {

        Rectangle2D rect = rectangle;

        // The text inset is twice the border width plus four times the cloud intensity; border 1
        // on a 100 by 40 box gives 2, 2, 96, 36.
        double inset = borderWidth * 2 + 4 * cloudIntensity;
        double x = Math.round(inset), y = x,// make sure these are integer values
                width = Math.floor(rect.getWidth() - 2 * inset), height = Math.floor(rect.getHeight() - 2 * inset);

        // A box too small for its inset collapses to zero width or height at its centre, never a
        // negative size.
        if (width < 0) {
            x = rectangle.getWidth() / 2.0;
            width = 0;
        }

        if (height < 0) {
            y = rectangle.getHeight() / 2.0;
            height = 0;
        }

        return new Rectangle2D.Double(x, y, width, height);
    }

    protected void drawText(AppearanceBuilder ab) throws PDFException {
        // The painter font comes from parsing the default style, so DS must be current before
        // drawing.
        AbstractTextPainter taa = new TextPainter(StyleHelper.parseStyle(getDefaultStyle()));
        taa.paint(ab, contents, rectangle, getTextBounds(), this);
        // DA is rebuilt only after painting, since the resource name is known only then, and only
        // when this appearance is to be written (see createAppearance): one built just to paint an
        // unchanged annotation leaves the DA it was read with.
        fontResourceName = taa.getFontResourceName();

        if (appearanceDirty)
            updateDefaultAppearance();
    }

    protected void drawTextBox(AppearanceBuilder ab) {

        ContentStream as = ab.getContent();

        int cw = 1;

        double inset = borderWidth + this.cloudIntensity * 4;
        // For the typewriter intent the one unit shrink is dropped, so the box uses the full inset
        // area.
        if (isIntentTypeWriter())
            cw = 0;

        double x = inset;
        double y = inset;
        double width = getRectangle().getWidth() - (2 * inset + cw);
        double height = getRectangle().getHeight() - (2 * inset + cw);
        as.appendPath(flipShape(new Rectangle2D.Double(x, y, Math.max(0d, width), Math.max(0d, height))).getPathIterator(null));
    }

    private void drawFrame(AppearanceBuilder ab, Rectangle r_, Color c_) {
        drawFrame(ab, r_.getBounds2D(), c_);
    }

    private void drawFrame(AppearanceBuilder ab, Rectangle2D r_, Color c_) {
        ab.setStrokeColor(c_);
        ab.setLineWidth(0.01f);
        ab.strokeShape(r_);
    }

    @Override
    public Shape getBoundingShape() {
        Rectangle2D rect = getTextBounds();
        Rectangle2D.Double r = new Rectangle2D.Double(rect.getX(), rect.getY(), Math.ceil(rect.getWidth()), Math.ceil(rect.getHeight()));
        // Flips y so the text bounds, measured from the top, match the page space with its origin
        // at the bottom.
        return new AffineTransform(1, 0, 0, -1, 0, getRectangle().getHeight()).createTransformedShape(r);
    }

    @Override
    public boolean isTextBased() {
        return true;
    }
}
