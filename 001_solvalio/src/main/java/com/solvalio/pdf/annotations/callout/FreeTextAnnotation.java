/*
 * Models a free-text (text box) annotation. Contents, alignment, font, colors, border width,
 * rotation and intent are kept in fields, and several setters also write them to the PDF
 * dictionary under Contents, Q, BS, DA, Rotate and IT. loadMeasure reads those keys back and ends
 * with revalidate, which rebuilds the border stroke and rectangle and clears the cached wrapped
 * lines. When no appearance stream exists, drawAnnotation (or paintBox followed by paintText)
 * fills the background, strokes the border and lays out the lines from getWrappedLines. That
 * method caches wrapText output until contents, font or border width change. toElement and
 * writeProperties translate alignment, intent and the RD fringe between the dictionary and an XML
 * record, and create returns a FreeTextCallout when IT names one.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.xml.XmlElement;
import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.FreeText;
import com.solvalio.pdf.annotations.support.FreeTextEditor;
import com.solvalio.pdf.form.acroform.DefaultAppearance;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.RotationResult;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;

public class FreeTextAnnotation extends ShapeAnnotation implements FreeText {
	
	/**
	 * Text of the Contents entry; setContents keeps it in step with the dictionary, while
	 * loadMeasure assigns it directly.
	 */
	private String contents5;
	/**
	 * Horizontal alignment as stored in Q: 1 centers, 2 right-aligns, and any other value is laid
	 * out and exported as left.
	 */
	protected int alignHorizontal = 0;
	/**
	 * Vertical alignment: 1 centers the text block, 4 pushes it to the bottom, and any other
	 * value, including this default of 3, places the first baseline at the top; it is never
	 * written to the dictionary.
	 */
	protected int alignVertical = 3;
	private int rotation;
	private String intent;
	
	/**
	 * Ascent and descent per 1000 units of font size, picked by font family; at 12 points the
	 * default pair gives ascent 931*12/1000 ≈ 11.17, descent 2.7 and line height ≈ 13.87.
	 */
	private final static float DEFAULT_ASCENT = 931;
	private final static float DEFAULT_DESCENT = 225;
	private final static float MONO_ASCENT = 805;
	private final static float MONO_DESCENT = 250;
	private final static float SERIF_ASCENT = 898;
	private final static float SERIF_DESCENT = 218;
	
	private final static Font DEFAULT_FONT = new Font("sansserif", Font.PLAIN, 12);
	protected Font font = DEFAULT_FONT;
	/**
	 * Cache of laid-out lines; null means stale, and getWrappedLines rebuilds it on the next
	 * request.
	 */
	protected Vector wrappedLines;
	/**
	 * Updated only when getWrappedLines rebuilds the cache.
	 */
	protected int lineCount = 0;
	
	/**
	 * Built by revalidate; both this and borderStroke are null when the border width is zero or
	 * less, which turns off border painting.
	 */
	protected Rectangle2D.Double borderRect;
	protected BasicStroke borderStroke;
	protected Color textColor = Color.black;
	protected Color borderColor = Color.black;
	/**
	 * Parsed from DA in loadMeasure or created on demand by updateDefaultAppearance.
	 */
	protected DefaultAppearance defaultAppearance = null;
	
	protected static final int DEFAULT_FLAGS = 1;

	public FreeTextAnnotation(String contents){
		// Page height 0; setBorderWidth runs revalidate, and a null color means no background fill
		// is painted.
		super(0.0);
		setBorderWidth(1.0f);
		setContents(contents);
		setColor(null);
	}
	
	public FreeTextAnnotation(double pageHeight){
		super(pageHeight);
		setBorderWidth(1.0f);
		setColor(null);
	}
	
	public String getSubtype() {
		return "FreeText";
	}

	/**
	 * A fresh instance with null contents that carries only the style copied by copyStyleTo.
	 */
	public AbstractAnnotation getRootAnnotation() {
		FreeTextAnnotation ret= new FreeTextAnnotation(null);
		copyStyleTo(ret);
		return ret;
	}

	public AbstractAnnotation copy() {
		// The cast requires super.copy to produce a FreeTextAnnotation; setBorderRect stores the
		// same rectangle object, so the copy and this instance share it.
		FreeTextAnnotation ret = (FreeTextAnnotation)super.copy();
		ret.setAlignHorizontal(alignHorizontal);
		ret.setAlignVertical(alignVertical);
		ret.setBorderColor(borderColor);
		ret.setBorderRect(borderRect);
		ret.setContents(contents5);
		ret.setFont(font);
		ret.setIntent(intent);
		ret.setRotation(rotation);
		ret.setTextColor(textColor);
		return ret;
	}

	public void copyStyleTo(AbstractAnnotation dest) {
		super.copyStyleTo(dest);
		// dest must be a FreeTextAnnotation or the cast throws; copying the border width also
		// revalidates dest.
		FreeTextAnnotation textAnnot = (FreeTextAnnotation)dest;
		textAnnot.setIntent(getIntent());
		textAnnot.setFont(getFont());
		textAnnot.setTextColor(getTextColor());
		textAnnot.setBorderWidth(getBorderWidth());
		textAnnot.setBorderColor(getBorderColor());
		textAnnot.setAlignHorizontal(getAlignHorizontal());
		textAnnot.setAlignVertical(getAlignVertical());
	}

	public JComponent createComponent(Point2D pt, IPDFActionHandler handler) {
		return new FreeTextEditor(this, pt, handler);
	}
	
	public String getContents(){
		return contents5;
	}
	
	public void setContents(String contents){
		this.contents5 = contents;
		// The dictionary is touched only once one exists; a null text removes the Contents key
		// rather than storing an empty string.
		if (dictionary != null) {
			if (contents != null) {
				dictionary.put("Contents", new PDFString(contents));
			} else {
				dictionary.remove("Contents");				
			}
		}
		// Clearing the cache forces the next paint to rewrap the new text.
		wrappedLines = null;
		invalidateAppearance();
	}
	
	public int getAlignHorizontal() {
		return alignHorizontal;
	}
	
	public void setAlignHorizontal(int alignHorizontal) {
		this.alignHorizontal = alignHorizontal;
		invalidateAppearance();
		if (dictionary != null) {
			// Q stores the same 0/1/2 code that the painting code reads.
			dictionary.put("Q", new PdfInteger(alignHorizontal));
		}
	}	
	
	public int getAlignVertical() {
		return alignVertical;
	}

	public void setAlignVertical(int alignVertical) {
		// Kept only in the field, so loadMeasure cannot restore it from a saved dictionary.
		this.alignVertical = alignVertical;
		invalidateAppearance();
	}	
	
	public synchronized void revalidate() {
		// clear the wrapped text
		wrappedLines = null;
		
		// The rectangle is inset by half the stroke so the stroke stays inside the bounds; width 2
		// on 100x50 bounds gives (1, 1, 97, 47).
		if (borderWidth > 0){
			borderStroke = new BasicStroke((float)borderWidth);
			borderRect = new Rectangle2D.Double(borderWidth / 2.0, borderWidth / 2.0, 
					bounds.width - borderWidth - 1d, bounds.height - borderWidth - 1d);
		} else {
			borderStroke = null;
			borderRect = null;
		}
	}

	public float getAscent() {
		// Only the families "Monospaced" and "Serif" get their own metrics; every other family
		// uses the defaults.
		if (PdfUtil.isEqual(font.getFamily(), "Monospaced")) {
			return MONO_ASCENT;
		}
		else if (PdfUtil.isEqual(font.getFamily(), "Serif")) {
			return SERIF_ASCENT;
		}
		else {
			return DEFAULT_ASCENT;
		}
	}
	
	public float getDescent() {
		if (PdfUtil.isEqual(font.getFamily(), "Monospaced")) {
			return MONO_DESCENT;
		}
		else if (PdfUtil.isEqual(font.getFamily(), "Serif")) {
			return SERIF_DESCENT;
		}
		else {
			return DEFAULT_DESCENT;
		}
	}

	public synchronized void drawAnnotation(Graphics g, boolean forPrint) {
		Graphics2D g2d = (Graphics2D)g;
		
		// An existing appearance stream takes priority, and nothing below is drawn.
		if (getAppearance() != null) {
			paintAppearance(g2d);
			return;
		}
		
		// Only the transform is restored at the end.
		AffineTransform originAt = g2d.getTransform();
	
		double w = bounds.width;
		double h = bounds.height;

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,getOpacity()));
		
		// draw the background if has one.
		if (getColor() != null){
			g2d.setColor(getColor());
			// The fill is inset by one pixel on each side of the bounds.
			g2d.fillRect(1, 1, (int)w - 2, (int)h - 2);
		}
		
		g2d.setColor(Color.black);
		
		// draw the border if has one.
		if (borderRect != null){
			g2d.setColor(getBorderColor());
			g2d.setStroke(borderStroke);
			g2d.draw(borderRect);
		}
		
		// switch to draw text
		g2d.setFont(font);
		g2d.setColor(getTextColor());
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontMetrics fm = g2d.getFontMetrics();
		
		// rotate the text.
		if (getRotation() != 0){
			// For rotated annotations, the layout width and height come from the absolute x and y
			// of the rotated bounds, and the transform is applied so text is drawn in the rotated
			// frame.
			RotationResult r = PdfUtil.rotateBounds(-Math.toRadians(getRotation()), getRectangle());
			w = Math.abs(r.bounds.getX());
			h = Math.abs(r.bounds.getY());
			
			g2d.transform(r.transform);
		}

		// Line height is ascent plus descent scaled from the per-1000 table by the font size.
		float a = (getAscent() * font.getSize2D()) / 1000f;
		float d = (getDescent() * font.getSize2D()) / 1000f;
		float lh = a + d;

		Vector lines = getWrappedLines();
	
		if( lines != null && lines.size( ) > 0 ) {
			float py = lh * (float)lines.size();
			// By default the first baseline sits one ascent below the border; centering uses (h -
			// py)/2 + a, so three 12-point lines (py ≈ 41.62) in h = 60 start at ≈ 20.36.
			float y = (float)(a + borderWidth); 
			
			if (alignVertical == 1) {
				y = (float)(h - py) / 2f + a;
			}
			else if (alignVertical == 4) {
				// Bottom alignment leaves a border width above and below the block, and the extra
				// descent sits the first baseline one line lower.
				y = (float)(h - 2.0 * borderWidth - py) + a + d;
			}
			
			for (int i = 0; i < lines.size(); i++){
				String line = (String)lines.get(i);
				Rectangle2D lineRect = fm.getStringBounds(line, g);
				double lineWidth = lineRect.getWidth();
				// The initial 2 is always replaced; with w = 100, border 1 and a 40-wide line,
				// right gives 58, center 30 and left 2.
				float x = 2f;
				if (alignHorizontal == 2) { // right justify
					x = (float)(w - borderWidth - lineWidth - 1.0);
				} else if (alignHorizontal == 1) { // center
					// Centering ignores the border width.
					x = (float)((w - lineWidth) / 2.0);
				} else { // left justify
					x = (float)(1.0 + borderWidth);
				}
					
				g2d.drawString(line, x, y);
				y += lh;
			}			
		}
		
		g2d.setTransform(originAt);
	}
	
	/**
	 * Paints only the background and border, using the same rules as drawAnnotation; when an
	 * appearance exists it is painted instead.
	 */
	public synchronized void paintBox(Graphics g, boolean forPrint) {
		Graphics2D g2d = (Graphics2D)g;
		
		if (getAppearance() != null) {
			paintAppearance(g2d);
			return;
		}
		
		AffineTransform originAt = g2d.getTransform();
	
		double w = bounds.width;
		double h = bounds.height;

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,getOpacity()));
		
		// draw the background if has one.
		if (getColor() != null){
			g2d.setColor(getColor());
			g2d.fillRect(1, 1, (int)w - 2, (int)h - 2);
		}
		
		g2d.setColor(Color.black);
		
		// draw the border if has one.
		if (borderRect != null){
			g2d.setColor(getBorderColor());
			g2d.setStroke(borderStroke);
			g2d.draw(borderRect);
		}
		
		g2d.setTransform(originAt);
	}
	
	/**
	 * Paints only the text, using the same rotation and layout rules as drawAnnotation; when an
	 * appearance exists it is painted instead.
	 */
	public synchronized void paintText(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		
		if (getAppearance() != null) {
			paintAppearance(g2d);
			return;
		}
		
		AffineTransform originAt = g2d.getTransform();
	
		double w = bounds.width;
		double h = bounds.height;

		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,getOpacity()));
		
		// switch to draw text
		g2d.setFont(font);
		g2d.setColor(getTextColor());
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontMetrics fm = g2d.getFontMetrics();
		
		// rotate the text.
		if (getRotation() != 0){
			RotationResult r = PdfUtil.rotateBounds(-Math.toRadians(getRotation()), getRectangle());
			w = Math.abs(r.bounds.getX());
			h = Math.abs(r.bounds.getY());
			
			g2d.transform(r.transform);
		}

		float a = (getAscent() * font.getSize2D()) / 1000f;
		float d = (getDescent() * font.getSize2D()) / 1000f;
		float lh = a + d;

		Vector lines = getWrappedLines();
	
		if( lines != null && lines.size( ) > 0 ) {
			float py = lh * (float)lines.size();
			float y = (float)(a + borderWidth); 
			
			if (alignVertical == 1) {
				y = (float)(h - py) / 2f + a;
			}
			else if (alignVertical == 4) {
				y = (float)(h - 2.0 * borderWidth - py) + a + d;
			}
			
			for (int i = 0; i < lines.size(); i++){
				String line = (String)lines.get(i);
				Rectangle2D lineRect = fm.getStringBounds(line, g);
				double lineWidth = lineRect.getWidth();
				float x = 2f;
				if (alignHorizontal == 2) { // right justify
					x = (float)(w - borderWidth - lineWidth - 1.0);
				} else if (alignHorizontal == 1) { // center
					x = (float)((w - lineWidth) / 2.0);
				} else { // left justify
					x = (float)(1.0 + borderWidth);
				}
					
				g2d.drawString(line, x, y);
				y += lh;
			}			
		}
		
		g2d.setTransform(originAt);
	}
	
	/**
	 * Returns the x offset for a line of width lworth, using the same alignment formulas and
	 * rotated width as the painting code.
	 */
	public float getTextX(double lworth) {
		double w = bounds.width;
		// rotate the text.
		if (getRotation() != 0){
			RotationResult r = PdfUtil.rotateBounds(-Math.toRadians(getRotation()), getRectangle());
			w = Math.abs(r.bounds.getX());
		}
		
		float x = 2f;
		if (alignHorizontal == 2) { // right justify
			x = (float)(w - borderWidth - lworth - 1.0);
		} else if (alignHorizontal == 1) { // center
			x = (float)((w - lworth) / 2.0);
		} else { // left justify
			x = (float)(1.0 + borderWidth);
		}
		return x;
	}
	
	/**
	 * Returns a y offset with its own rules: py counts line heights, the default top is 1 plus the
	 * border width, and the centered and bottom cases add the descent instead of the ascent.
	 */
	public float getTextY(int line) {
		float a = (getAscent() * font.getSize2D()) / 1000f;
		float d = (getDescent() * font.getSize2D()) / 1000f;
		float lh = a + d;
		
		double h = bounds.height;
		// rotate the text.
		if (getRotation() != 0){
			RotationResult r = PdfUtil.rotateBounds(-Math.toRadians(getRotation()), getRectangle());
			h = Math.abs(r.bounds.getY());
		}
		
		float py = lh * line;
		float y = (float)(1.0 + borderWidth); 
		
		if (alignVertical == 1) { // vertically center
			y = (float)(h - py) / 2f + d;
		}
		else if (alignVertical == 4) { // vertically align below
			y = (float)(h - 2.0 * borderWidth - py) + d;
		}
		return y;
	}
	
	// splits every line at each occurrence of sToken
	private static Vector splitLines( String sToken, Vector changedLines ) {

		Vector outputLines;

		outputLines = new Vector();

		// A null input yields an empty vector.
		if( changedLines != null ) {
			for( int i = 0; i < changedLines.size(); i++ ) {
				String line = (String)changedLines.get( i );

				int itIndex = 0;

				// An empty line produces no output, a trailing separator adds no empty entry, and
				// adjacent separators produce an empty entry: "a\n\nb" gives "a", "", "b", but
				// "a\n" gives only "a".
				while( itIndex < line.length( ) ) {
					int separatorIndex = line.indexOf( sToken, itIndex );
					if( separatorIndex == -1 ) {
						outputLines.add( line.substring( itIndex ) );
						itIndex = line.length( );
					}
					else {
						outputLines.add( line.substring( itIndex, separatorIndex ) );
						itIndex = separatorIndex + sToken.length( );
					}
				}
			}

			return outputLines;
		}

		return outputLines;
	}
	
	public Vector wrapText(String text, FontRenderContext frc, boolean isNowrap) {
		// The hard-break flags are collected into a throwaway vector.
		return wrapTextTracked(text, frc, isNowrap, new Vector());
	}
	
	// vHardBreaks gets 0 for each wrapped line, 1 for the last line of a paragraph
	public Vector wrapTextTracked(String text, FontRenderContext frc, boolean isNowrap, Vector vHardBreaks) {
		// A zero or negative width returns an empty vector without touching vHardBreaks.
		float wrapWidth = getAvailableWidth();
		
		if (wrapWidth <= 0)
			return new Vector();

		Vector wrappedLines = new Vector();
		if (text == null)
			return wrappedLines;
		
		// An empty text splits to no lines at all, so nothing is returned or painted.
		Vector changedLines = new Vector();
		changedLines.add(text);
		
		// CRLF is split first so the pair counts as one break, not two; lone CR and LF follow.
		changedLines = splitLines("\r\n", changedLines);
		changedLines = splitLines("\r", changedLines);
		changedLines = splitLines("\n", changedLines);

		if( isNowrap ) {
			// In no-wrap mode the split lines are returned as they are, and vHardBreaks is left
			// unfilled.
			wrappedLines = changedLines;
		}
		else {
			
			for (int i = 0; i < changedLines.size(); i++){
				String s = (String)changedLines.get(i);
			
				if (s.length() != 0) {
					AttributedString as = new AttributedString(s);
					as.addAttribute(TextAttribute.FONT, font);	
					AttributedCharacterIterator aci = as.getIterator();
					// LineBreakMeasurer breaks each paragraph at wrapWidth using this annotation's
					// font, and each piece gets a 0 flag.
					LineBreakMeasurer tm = new LineBreakMeasurer(aci, frc);
		            int slen = s.length();
		            int it = tm.getPosition();
		 		            
		            while (it < slen){
		                int nextOffset = tm.nextOffset(wrapWidth);
		                wrappedLines.add(s.substring(it, nextOffset));
		                vHardBreaks.add(new Integer(0));
		                it = nextOffset;
		                tm.setPosition(it);
		            }
				} else {
					// Blank paragraphs are kept as empty entries so they still take a line of
					// height.
					wrappedLines.add(s);
	                vHardBreaks.add(new Integer(0));
				}
				
				// The final flag of each paragraph is replaced with 1 to mark its hard break.
				vHardBreaks.remove(vHardBreaks.size() - 1);
				vHardBreaks.add(new Integer(1));
			}
			
		}
		
		return wrappedLines;
	}
	
	public Font getFont() {
		return font;
	}
	
	public void setFont(Font font) {
		this.font = font;
		invalidateAppearance();
		// Clears the cache so lines are rewrapped with the new metrics; DA is not updated here.
		wrappedLines = null;
	}
	
	
	public Color getTextColor(){
		return textColor;
	}
	
	public void setTextColor(Color color){
		textColor = color;
		invalidateAppearance();
	}
	
	public Color getBorderColor(){
		return borderColor;
	}

	public void setBorderColor(Color color){
		borderColor = color;
		invalidateAppearance();
		// The dictionary must already exist, since updateDefaultAppearance writes DA without
		// checking it.
		updateDefaultAppearance();
	}
	
	private void updateDefaultAppearance() {
		if (defaultAppearance == null) {
			defaultAppearance = new DefaultAppearance();
		}
		
		// The border color is written as the DA fill color with the integer font size; loadMeasure
		// reads that fill color back as both the border and text color.
		defaultAppearance.setFillColor(borderColor);
		defaultAppearance.setFontSize(getFont().getSize());

		dictionary.put("DA", new PDFString(defaultAppearance.toContentString()));
	}
	
	public Rectangle2D.Double getBorderRect(){
		return borderRect;
	}

	public void setBorderRect(Rectangle2D.Double borderRect){
		// Replaces the rectangle without rebuilding the stroke; the next revalidate overwrites it.
		this.borderRect = borderRect;
	}
	
	public void setBorderWidth(double borderWidth){
		super.setBorderWidth(borderWidth);
		// revalidate rebuilds the border geometry and clears the wrapped lines; the BS entry
		// clamps negative widths to 0.
		revalidate();
		if (dictionary != null) {
			BasicStroke st = new BasicStroke((float)Math.max(0, borderWidth));
			dictionary.put("BS", AnnotationUtil.strokeToBorderStyle(st));
		}
	}

	public synchronized Vector getWrappedLines( ) {
		if (wrappedLines == null){
			// Measured with an identity transform, antialiasing and fractional metrics; the
			// typewriter intent turns wrapping off.
			wrappedLines = wrapText(getContents(), new FontRenderContext(null, true, true), isIntentTypeWriter());
			lineCount = wrappedLines.size();
		}
		return wrappedLines;
	}
	
	public Rectangle2D getTextBounds(){
		Vector cParts = new Vector();
		if (getContents() != null) {
			cParts.add(getContents());
		}
		cParts = splitLines("\r\n", cParts);
		cParts = splitLines("\r", cParts);
		cParts = splitLines("\n", cParts);
		
		String max = "";
		FontRenderContext frc = new FontRenderContext(null, true, true);
		for (int i = 0; i < cParts.size(); i++){
			String part = (String)cParts.get(i);
			// Tracks the widest hard line, measured in this font; if no lines exist, max stays ""
			// and the height reduces to twice the border width.
			if (font.getStringBounds(part, frc).getWidth() > font.getStringBounds(max, frc).getWidth()){
				max = part;
			}
		}
		
		Rectangle2D lsBounds = font.getStringBounds(max, frc);
		// The width adds 2*(1 + border) of padding, and the height repeats the widest line's
		// height once per hard line, positioned at getRectangle's origin.
		double w = lsBounds.getWidth() + 2 * (1 + borderWidth);
		double h = lsBounds.getHeight() * cParts.size() + 2 * borderWidth;
		lsBounds.setRect(getRectangle().getX(), getRectangle().getY(), w, h);
		
		return lsBounds;
	}
	
	protected float getAvailableWidth(){
		double w = bounds.width;
		if (getRotation() != 0){
			// Unlike painting, rotation here is applied to bounds rather than getRectangle.
			RotationResult r = PdfUtil.rotateBounds(-Math.toRadians(getRotation()), bounds);
			w = Math.abs(r.bounds.getX());
		}
		// Subtracts the same 2*(1 + border) padding; a 100-wide box with border 1 leaves 96.
		w = w - 2 * (1 + borderWidth);
		return (float)w;
	}

	public int getRotation() {
		return rotation;
	}
	
	public void setRotation(int degrees) {
		this.rotation = degrees;
		if (rotation != 0) {
			// The dictionary must exist; rotation 0 removes the key.
			dictionary.put("Rotate", new PdfInteger(rotation));
		} else {
			dictionary.remove("Rotate");
		}
	}
	
	public String getIntent(){
		return intent;
	}
	
	public void setIntent(String intent){
		this.intent = intent;
		// A null intent leaves any existing IT entry in place.
		if (dictionary != null && intent != null) {
			dictionary.put("IT", new PdfName(intent));
		}
	}
	
	public boolean isIntentTypeWriter(){
		return PdfUtil.isEqual(intent, "FreeTextTypewriter");
	}

	protected void loadMeasure(PdfDictionary dictionary, FormFieldContext formFieldContext, PageResources pageResources, FormOptions formOptions, double pageHeight) throws PDFException {
		String text = null;
		if (dictionary.get("Contents") != null) {
			text = ((PDFString)dictionary.get("Contents")).getString();
		}
		contents5 = text;
		// Missing Q and Rotate values are converted by PdfUtil.toInt; vertical alignment is not
		// read.
		alignHorizontal = PdfUtil.toInt(dictionary.get("Q"));
		rotation = PdfUtil.toInt(dictionary.get("Rotate"));

		String intentName = null;
		if (dictionary.get("IT") != null && dictionary.get("IT") instanceof PdfName) {
			intentName = ((PdfName)dictionary.get("IT")).toString();
			// When these two PdfUtil comparisons disagree, the name is replaced by the literal and
			// written back to IT.
			if (PdfUtil.isEqual("FreeTextTypewriter", intentName)
					&& !PdfUtil.isEqualIgnoreCase("FreeTextTypewriter", intentName)) {
				intentName = "FreeTextTypewriter";
				dictionary.put("IT", new PdfName(intentName));
			}
		}
		intent = intentName;
		
		PdfObject oDA = dictionary.get("DA");
		if (oDA !=  null && oDA instanceof PDFString){
			PDFString DA = (PDFString)oDA;
			defaultAppearance = DefaultAppearance.parse(DA.getString(), null, formFieldContext);
			// Only a Color fill sets the border color, text color and font size; otherwise the
			// current values stay.
			if (defaultAppearance.getFillColor() instanceof Color){
				borderColor = (Color)defaultAppearance.getFillColor();
				textColor = borderColor;
				font = font.deriveFont(defaultAppearance.getFontSize());
			}
		}

		// Runs last so the border geometry and wrapping use the loaded values.
		revalidate();
	}

	protected XmlElement toElement()throws PDFException {
		XmlElement annotElement = new XmlElement("freetext");
		
		int alignType = getAlignHorizontal();
		// Maps Q back to justification, the reverse of writeProperties.
		if (alignType == 2) {
			annotElement.put("justification", "right");
		}
		else if (alignType == 1) {
			annotElement.put("justification", "center");
		}
		else {
			annotElement.put("justification", "left");
		}
		// add intent
		if( isIntentTypeWriter( ) ) {
			annotElement.put("IT", "FreeTextTypewriter");
		}
		
		// add the fringe
		if( dictionary != null ) {
			PdfArray rdData = (PdfArray)dictionary.get("RD");
			// The fringe is exported only when RD has at least four entries; any extra entries are
			// ignored.
			if( rdData != null && rdData.size( ) >= 4 ) {
				String leftValue = AnnotationUtil.decimalFormat.format(rdData.get(0).getDouble());
				String topValue = AnnotationUtil.decimalFormat.format(rdData.get(1).getDouble());
				String rightValue = AnnotationUtil.decimalFormat.format(rdData.get(2).getDouble());
				String bottomValue = AnnotationUtil.decimalFormat.format(rdData.get(3).getDouble());
				annotElement.put("fringe", new StringBuffer(leftValue).append(",").append(topValue).append(",").append(rightValue).append(",").append(bottomValue).toString());
			}
		}

		
		return annotElement;
	}

	
	public String getDefaultSubject() {
		return LocaleStrings.bundle.getString("TextBox");
	}

	/**
	 * Returns a FreeTextCallout only when IT is a name exactly equal to "FreeTextCallout"; a
	 * PDFException while reading IT is printed only in debug mode, and a plain annotation is
	 * returned.
	 */
	public static FreeTextAnnotation create(double pageHeight, PdfDictionary dict) {
		String it = null;
		
		try {
			if( dict != null ) {
				PdfObject itValue = dict.get("IT");
				if( itValue instanceof PdfName ) {
					PdfName itType = (PdfName)itValue;
					it = itType.getName();
				}
			}
			
		} catch (PDFException e) {
			if(LicenseValidator.isDebugMode())
				e.printStackTrace();
		}
		
		if( PdfUtil.isEmpty(it) == false && it.equals("FreeTextCallout") ) {
			return new FreeTextCallout(pageHeight);
		}
		
		return new FreeTextAnnotation(pageHeight);
	}

	public int getTypeId() {
		return 1;
	}

	protected static void writeProperties(XmlElement annotationRecord, PdfDictionary dictionary) {
		dictionary.put("Subtype", new PdfName("FreeText"));
		
		// handle the alignment
		String text = annotationRecord.getValue("justification");
		// A missing or unknown justification is stored as Q 0, which is left alignment.
		if( PdfUtil.isEqual(text, "right") ) {
			dictionary.put("Q", new PdfInteger(2));
		}
		else if( PdfUtil.isEqual(text, "center") ) {
			dictionary.put("Q", new PdfInteger(1));
		}
		else {
			dictionary.put("Q", new PdfInteger(0));
		}
		
		// handle intent
		if( PdfUtil.isEqual(annotationRecord.getValue("IT"), "FreeTextTypewriter")) {
			dictionary.put("IT", new PdfName("FreeTextTypewriter"));
		}
		
		// set the fringe
		String fringeValue = annotationRecord.getValue("fringe");
		try {
			if( fringeValue != null ) {
				PdfArray rdData = new PdfArray( );
				// Each comma-separated value is trimmed and parsed, so "1, 2,3,4" gives [1, 2, 3,
				// 4]; an error stops before put, so RD is not written.
				StringTokenizer tok = new StringTokenizer(fringeValue, ",");
				String nextVale;
				while(tok.hasMoreElements()) {
					nextVale = tok.nextToken();
					if( nextVale != null ) {
						rdData.add(new PdfReal(PdfUtil.parseDouble(nextVale.trim())));
					}
				}
				dictionary.put("RD", rdData);
			}
		}catch(Throwable e) {
			if(LicenseValidator.isDebugMode())
				e.printStackTrace();
		}
	}

}
