/*
 * Builds and paints the appearance of a PDF text form field widget, either from the field's value
 * or from a custom-format handler. Display text is produced by getDisplayText through the field's
 * format script, formatter, date format and password masking. That text then goes either to an
 * AppearanceBuilder (drawBorder followed by drawTextContent) or straight to a Graphics2D in
 * drawTextValue. When the field's font size is 0, fitFontSize chooses a size from the rectangle
 * and the text before any appearance is built. Two instance caches, the style string and a
 * border-only appearance used while an editor is open, are filled lazily and cleared by
 * refreshAppearance or overwritten on parse.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.WidgetText;
import com.solvalio.pdf.annotations.actions.Appearance;
import com.solvalio.pdf.annotations.actions.FormFieldEditor;
import com.solvalio.pdf.annotations.actions.MultiLineEditor;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.actions.SingleLineEditor;
import com.solvalio.pdf.content.GraphicsWrapper;
import com.solvalio.pdf.render.LayoutContext;
import com.solvalio.pdf.render.RenderContext;
import com.solvalio.pdf.content.commands.ContentCommand;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.FontInfo;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.TransformedPoint;
import com.solvalio.pdf.form.field.AbstractFormField;
import com.solvalio.pdf.form.field.FormPainter;
import com.solvalio.pdf.form.field.RichTextValue;
import com.solvalio.pdf.form.field.TextField2;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdfViewer.font.FontFactory;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfViewer.render.AppearanceForm;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class TextFieldWidget extends FormWidget implements WidgetText, TextFieldContext {
	/**
	 * Text passed to FormPainter.drawError when the custom-format handler throws and the widget
	 * has no appearance to fall back on.
	 */
	private static String errorMessage = "Error drawing barcode";

	public static final double defaultInset = 2.0;
	/**
	 * Wraps multi-line text with the current appearance font. Its cached results are valid for one
	 * font size only, so fitFontSize clears it after every size change.
	 */
	private TextWrapper lineWrapper = new TextWrapper();
	
	/**
	 * Set from the widget's DS entry in parseSubclassFields and overwritten by every non-rich call
	 * to getStyleString; for rich text it is used only when the field has no style string of its
	 * own.
	 */
	private String cachedStyle;

	/**
	 * Background-and-border form built on demand by paintCached for painting while the editor
	 * shows the text; refreshAppearance nulls it so the next paint rebuilds it from current
	 * colours and sizes.
	 */
	private AppearanceForm cachedAppearance;

	/**
	 * One measuring context shared by every instance for string widths and glyph drawing.
	 */
	private static final LayoutContext fontContext = new LayoutContext();

	private static final BasicStroke textStroke = new BasicStroke(1);

	/**
	 * Scale of 1 on both axes, so drawText adds no scaling of its own beyond the graphics' current
	 * transform.
	 */
	private static final AffineTransform unitTransform = AffineTransform.getScaleInstance(1.0, 1.0);

	public TextFieldWidget(double height, AbstractFormField field, DocumentContext context) {
		super(height, field, context);
	}
	
	public double getPadding() {
		// The border width plus the 2-point default inset is handed to the field's getLeftInset;
		// for example, a 1-point border passes 3.
		double borderInsets = getBorderWidth() + defaultInset;
		return getTextField().getLeftInset(borderInsets);
	}
	
	@Override
	public int getMaxLength() {
		return getTextField().getMaxLength();
	}

	@Override
	public void setMaxLength(int maxLen) {
		getTextField().setMaxLen(maxLen);
	}
	
	public boolean isRichText() {
		return getTextField().isRichText();
	}
	
	public void setRichText(boolean richText) {
		getTextField().setRichText(richText);
	}
	
	@Override
	public String getStyleString() {
		// Rich text keeps its own style: the field's style string wins, then the last cached one,
		// then TextField2.DEFAULT_STYLE, and no string is built.
		if (isRichText()) {
			TextField2 tf = (TextField2) field;
			
			if (tf.getStyleString() != null)
				return tf.getStyleString();
			
			if (cachedStyle != null)
				return cachedStyle;
			
			return TextField2.DEFAULT_STYLE;
		}
		
		// With an automatic font size the size is fitted first, so the string below reports the
		// size that will be drawn; if formatting throws, the raw value is measured instead.
		if (isFontAuto()) {
			String val = null;
			try {
				val = getDisplayText();
			} catch (Exception e) {
				val = getTextField().getValue();
			}
			
			fitFontSize(val);
		}

		StringBuffer sb = new StringBuffer();
		sb.append("font: ");
		
		FontInfo fi = new FontInfo(getAppearanceFont().getName(), (float) getAppearanceFont().getSize(), 0);
		
		if (fi.getItalic())
			sb.append("italic ");
		
		// Weight 400 adds nothing and 700 adds bold; any other weight is written as its number,
		// e.g. 600 gives "600 ".
		switch (fi.getWeight()) {
		case 400:
			break;
		case 700:
			sb.append("bold ");
			break;
		default:
			sb.append(String.format("%d ", fi.getWeight()));
			break;
			
		}

		// Locale.ROOT keeps the decimal point a period whatever the default locale, so 12 prints
		// as 12.0pt.
		sb.append(String.format(Locale.ROOT, " '%s' %.1fpt", fi.getFamilyName(), fi.getSize()));
		
		// horizontal alignment: 0 = center, 4 = right, otherwise left
		if (getHorzTextAlign() == SwingConstants.CENTER)
			sb.append("; text-align:center");
		else if (getHorzTextAlign() == SwingConstants.RIGHT)
			sb.append("; text-align:right");
		else
			sb.append("; text-align:left");
		
		// vertical alignment: 1 = top, 0 = middle, 3 = bottom
		int valign = getTextField().getVerticalAlignment(isMultiLine() ? 1 : 0);
		
		if (valign == 1) {
			sb.append("; text-valign:top");
		} else if (valign == 0) {
			sb.append("; text-valign:middle");
		} else if (valign == 3) {
			sb.append("; text-valign:bottom");
		}
		
		sb.append("; color:");
		sb.append(String.format("#%02X%02X%02X", getTextColor().getRed(), getTextColor().getGreen(), getTextColor().getBlue()));

		// Stored so that a later rich-text call can return it when the field itself has no style.
		cachedStyle = sb.toString();
		return cachedStyle;
	}

	@Override
	public double getFontSize() {
		return ((FormFieldEditor) getComponent()).getDisplayFontSize();
	}
	
	@Override
	public int getDisplayRotation() {
		// Normalize the rotation between 0 and 359
		int drot = getPageRotationAngle() + (360 - getRotation());
		
		while (drot >= 360) {
			drot -= 360;
		}
		
		while (drot < 0) {
			drot += 360;
		}
		
		return drot;
	}
	
	@Override
	public int getPageRotationAngle() {
		int prot = 0;
		
		// Without a page the widget counts as unrotated.
		if (getPage() != null) {
			prot = getPage().getPageRotation();
		}
		
		return prot;
	}
	
	/**
	 * The scale factor of the field's component on the page.
	 */
	@Override
	public double getComponentScale() {
		return ((SelectableAnnotationComponent) getComponent()).getScale();
	}

	@Override
	public int getComponentRotation() {
		
		int crot = 0;
		
		SelectableAnnotationComponent sac = (SelectableAnnotationComponent) getComponent();
		
		// No component yet means the viewer rotation is taken as 0.
		if (sac != null) {
			crot = sac.getViewerBean().getRotation();
		}
		
		return crot;
	}

	@Override
	public void revalidate() {
		// Called from layout paths that cannot throw, so any failure leaves the previous
		// appearance in place.
		try {
			refreshAppearance(false);
		} catch (Exception e) {
			// Catch and ignore the exceptions generated during this refresh
		}
	}
	
	@Override
	public void fieldValueChanged() throws PDFException {
		// Unlike revalidate, failures here reach the caller.
		refreshAppearance(true);
	}
	
	
	public void refreshAppearance(boolean show) throws PDFException {
		// Custom-format fields are drawn by their handler in drawContent, so no generated
		// appearance is refreshed for them.
		if (hasCustomFormat()) {
			return;
		}
		
		// Rich text keeps its own sizes; only plain text is refitted to the new display text.
		if (isFontAuto() && !getTextField().isRichText()) {
			fitFontSize(getDisplayText());
		}
		
		// The editing cache is cleared before invalidation so a paint during editing does not
		// reuse stale border colours or size.
		cachedAppearance = null;
		invalidateAppearance();
		callSuperFlatten();
	}

	public String getDisplayText() throws PDFException {
		// Order matters: the format script runs first, then the formatter, then the date format,
		// and masking is applied last so that it hides the fully formatted text.
		String out = applyFormatScript(getTextField().getValue());

		if (getTextField().getFormatter() != null && !PdfUtil.isEmpty(out)) {
			out = getTextField().getFormatter().format(out);
		}
		
		// The value is parsed with the bind format and reprinted with the display format; on a
		// parse failure the error is logged and the text from the previous steps is kept.
		if (getTextField().getDateFormat() != null && !PdfUtil.isEmpty(out)) {
			try {
				Object parsed = getTextField().getBindDateFormat().parse(out);
				out = getTextField().getDateFormat().format(parsed);
				
			} catch (Exception e) {
				DebugLog.log(e);
			}
			
		}
		
		// Each character becomes a bullet, so the length is preserved; e.g. "abc1" shows as four
		// bullets.
		if (isPassword() && out != null) {
			char[] str = out.toCharArray();
			
			for(int i=0; i<str.length; i++)
				str[i] = '\u2022';
			return new String(str);
		}
		
		return out;
	}
	
	
	public boolean hasCustomFormat() {
		return getTextField().isCustomFormat();
	}
	
	private boolean hasRichContent() {
		// True only when getBarcodeHandler returns a handler that reports content.
		RichTextValue rtv = getTextField().getBarcodeHandler();
		
		if (rtv == null || !rtv.hasContent())
			return false;
		
		return true;
	}
	
	@Override
	public void drawContent(Graphics2D g2) {		
		// Custom-format fields are drawn by the handler in millimetre units inside the unrotated
		// rectangle, not from the appearance stream.
		if (hasCustomFormat()) {
			RichTextValue rtv = getTextField().getBarcodeHandler();
			
			// The rotation transform's point gives the unrotated width and height in points;
			// dividing by 72 and multiplying by 25.4 converts to millimetres, e.g. 144 points
			// becomes 50.8 mm.
			TransformedPoint matrix = PdfUtil.getRotationTransform(Math.toRadians(-getRotation()), getRectangle());
			
			// size in millimetres
			double w = Math.abs(matrix.point.getX()) / 72.0 * 25.4;
			double h = Math.abs(matrix.point.getY()) / 72.0 * 25.4;
			
			AffineTransform oldat = g2.getTransform();
			g2.transform(matrix.transform);
			g2.scale(2.834645669291339, 2.834645669291339); // millimetres to points

			try {
				rtv.draw(g2, w, h, getTextField().getValue());
			} catch (Exception ex) {
				// On failure, an existing appearance is painted under the original transform;
				// otherwise an error box of the same millimetre size is drawn.
				if (DebugLog.isDebugEnabled())
					ex.printStackTrace();

				if (getAppearance() != null) {
					g2.setTransform(oldat);
					super.drawContent(g2);
				} else {
					FormPainter.drawError(g2, w, h, errorMessage);
				}
			} finally {
				// Restored in every case, so the caller's transform never keeps the millimetre
				// scale.
				g2.setTransform(oldat);
			}
		} else {
			// While editing, the editor component draws the text, so only the background and
			// border are painted under it.
			if (getComponent() != null && ((FormFieldEditor) getComponent()).isEditing()) {
				// while the editor shows the text, paint only the cached border and fill
				try {
					paintCached(g2);
				} catch (PDFException e) {
					e.printStackTrace();
				}
			} else if (getAppearance() != null){
				super.drawContent(g2);
			}
		}
	}

	@Override
	public boolean isMultiLine() {
		return getTextField().isMultiLine();
	}
	
	@Override
	public boolean doNotScroll() {
		return getTextField().isDoNotScroll();
	}
	
	@Override
	public JComponent createComponent(Point2D loc, IPDFActionHandler actionHandler) {  
		// The editor type follows the multi-line flag at the time the component is created.
		if (isMultiLine())
			return new MultiLineEditor(this, loc, actionHandler);
		
		return new SingleLineEditor(this, loc, actionHandler);
	}
	
	@Override
	public boolean isCombFormat() {
		// Comb layout needs a positive maximum length and a single line; the positive length also
		// keeps getCombCellWidth from dividing by zero.
		if (getTextField().isComb() && getTextField().getMaxLength() > 0 && !getTextField().isMultiLine())
			return true;
		return false;
	}
	
	@Override
	public boolean isPassword() {
		return getTextField().isPassword();
	}
	
	
	public Vector<String> wrapText(String t, double rectWidth, Vector<Integer> paragraphBreaks) {
		
		Vector<String> words = new Vector<String>();
		// If not multiline, return the text unchanged
		if (!isMultiLine()) {
			words.add(t);
			return words;
		}
		
		// Returns one entry per visual line; a null paragraphBreaks is passed through as it is.
		return lineWrapper.wrap(t, rectWidth, paragraphBreaks, getAppearanceFont());
	}
	
	public double getCombCellWidth() {
		if (!isCombFormat())
			return 0;
		
		// Each of maxLength equal cells gets the same width, e.g. a 100-point field with a maximum
		// length of 10 has 10-point cells.
		return getRectangle().getWidth() / getTextField().getMaxLength();
	}
	
	private double getTextOffset(String s, FontBase fi, double width, int align) {
		char[] chars = PdfUtil.toNonNullString(s).toCharArray();
		
		double sw = fi.measureChars(chars, fontContext);
		
		// Right alignment leaves the padding at the right edge, e.g. width 100, text 40 and
		// padding 3 give 57. Centring ignores padding, e.g. width 100 and text 40 give 30. Text
		// wider than the box falls back to the left padding.
		if (align == SwingConstants.RIGHT && width > sw)
			return width - sw - getPadding();
		
		if (align == SwingConstants.CENTER && width > sw)
			return Math.max(0, (width - sw) / 2);
		
		return getPadding();
	}
	
	public TextField2 getTextField() {
		return (TextField2) field;
	}

	@Override
	public double stringWidth(String string) {
		// The string is encoded to the font's bytes before measuring, so widths match what
		// drawText will render; null measures 0.
		if (string == null)
			return 0;
		
		byte[] b = getAppearanceFont().encodeString(string, false);
		return getAppearanceFont().measureChars(PDFString.bytesToChars(b), fontContext);
	}

	public double charWidth(char ch) {
		byte[] b = getAppearanceFont().encodeString(Character.toString(ch), false);		
		return getAppearanceFont().measureChars(PDFString.bytesToChars(b), fontContext);
	}

	public void drawBmcContent(Graphics2D g2d) {
		// Replays the normal appearance only up to its marked-content start, i.e. the border and
		// fill drawn before the text.
		Appearance paintedApp = getAppearance();
		
		if (paintedApp != null) {
			AppearanceForm paintedForm = (AppearanceForm) paintedApp.getNormal();
			
			List<ContentCommand> contentCommands = paintedForm.getCommands();
			
			// An index of -1 means no marked section exists, so every command is replayed.
			int nCommands = PdfUtil.toInt(getMarkedContentIndices(contentCommands).get("bmcIndex"));
			
			if (nCommands == -1) {
				nCommands = contentCommands.size();
			}

			Rectangle2D formBbox = paintedForm.getBBox();
			
			// Check for invalid form bounding bounds
			if (Math.abs(formBbox.getMinX() - formBbox.getMaxX()) < 1.0E-16 || Math.abs(formBbox.getMinY() - formBbox.getMaxY()) < 1.0E-16) {
				// A zero-width or zero-height bbox would make the scale below divide by zero, so
				// nothing is drawn.
				return;
			}
			
			Rectangle2D annotRect = getRectangle();

			AffineTransform at = g2d.getTransform();
			
			TransformedPoint matrix = PdfUtil.getRotationTransform(Math.toRadians(getRotation()), getRectangle());

			// The rotation matrix is used with its Y terms negated and the translation measured
			// down from the rectangle height, turning the PDF Y-up rotation into the graphics'
			// Y-down space.
			g2d.transform(new AffineTransform(
					matrix.transform.getScaleX(), -matrix.transform.getShearY(), 
					matrix.transform.getShearX(), -matrix.transform.getScaleY(), 
					matrix.transform.getTranslateX(), Math.abs(matrix.transform.getTranslateY() - annotRect.getHeight())));
			// Maps bbox units onto rectangle units, e.g. a 200-wide bbox drawn into a 100-wide
			// rectangle scales X by 0.5.
			g2d.scale((annotRect.getMinX() - annotRect.getMaxX()) / (formBbox.getMinX() - formBbox.getMaxX()),
					(annotRect.getMinY() - annotRect.getMaxY()) / (formBbox.getMinY() - formBbox.getMaxY()));
			
			// Adjust coordinates by the bbox origin
			g2d.translate(-formBbox.getX(), -formBbox.getY()); 
					
			GraphicsWrapper gw = new GraphicsWrapper(g2d);
				
			// Only the commands before the marked section are painted.
			paintedForm.paintCommands(gw, contentCommands.subList(0, nCommands));
			
			g2d.setTransform(at);
		}
	}
	
	
	public void drawText(Graphics2D g2d) {
		drawTextValue(g2d, getTextField().getValue());
	}

	public void drawTextValue(Graphics2D g2d, String value) {
		// Empty or null values draw nothing and leave the transform untouched.
		if (value == null || value.length() == 0) {
			return;
		}
		
		double w2 = getRectangle().getWidth(), h2 = getRectangle().getHeight();
		FontBase fm = getAppearanceFont();

		AffineTransform oldat = g2d.getTransform();

		// For a rotation of 90, the swapped point gives width = rectangle height and height =
		// rectangle width, so the layout below works in the unrotated frame.
		if (getRotation() % 360 != 0) {
			// Reverse rotation needs to be applied to the graphics context since the width and height are from the unrotated annotation rectangle.
			TransformedPoint matrix = PdfUtil.getRotationTransform(Math.toRadians(-getRotation()), getRectangle());
			
			w2 = Math.abs(matrix.point.getX());
			h2 = Math.abs(matrix.point.getY());
			
			g2d.transform(matrix.transform);
		
		}

		double xoff = getTextOffset(value, fm, w2, getHorzTextAlign());
		// Vertically centres one line: a height of 20 with ascent 9 and descent 2 gives (20 + 7) /
		// 2 = 13.5.
		double baseline = (h2 + (fm.getAscent() - fm.getDescent())) / 2;
		
		if (isCombFormat()) {
			// Moves to the baseline and flips Y so that glyphs, which are defined Y-up, appear
			// upright.
			g2d.translate(0, baseline);
			g2d.scale(1, -1);
			
			double cwidth = getCombCellWidth();
			
			// Empty cells are skipped before the first character. With 10 cells, 7 characters and
			// 10-point cells, right alignment shifts by 30; centring shifts by (10 - 7) / 2 = 1
			// cell in integer arithmetic, i.e. 10.
			if (getHorzTextAlign() == SwingConstants.RIGHT)
				g2d.translate(cwidth * (getMaxLength() - value.length()), 0);
			else if (getHorzTextAlign() == SwingConstants.CENTER)
				g2d.translate(cwidth * ((getMaxLength() - value.length()) / 2), 0);
			
			byte [] bytes = fm.encodeString(value, false);
			
			// Each character is centred in its own cell, then the rest of the cell is skipped, so
			// the net advance per character is exactly one cell width.
			for(int i=0; i<value.length(); i++) {
				double charOffset = getTextOffset(value.substring(i, i+1), fm, cwidth, SwingConstants.CENTER);
				g2d.translate(charOffset, 0);
				GraphicsWrapper gw = new GraphicsWrapper(g2d);
				gw.setColor(getTextColor());
				fm.drawText(new char[]{(char)(bytes[i] & 0xFF)}, new RenderContext(gw.graphics, fontContext), textStroke, unitTransform);
				g2d.translate(cwidth - charOffset, 0);
			}
		} else if (isMultiLine()) {
			// Multi-line text starts one top inset plus one leading below the top edge and steps
			// down by getLineHeight after each line.
			double lineHeight = getTextField().getTopInset(defaultInset);
			g2d.translate(0, lineHeight + fm.getLeading());
			g2d.scale(1, -1);
			
			
			double rectWidth = getRectangle().getWidth();
			// Wrapping uses the side that runs along the text direction, which is the rectangle
			// height when the widget is turned 90 or 270 degrees.
			if (getRotation() % 180 != 0) {
				rectWidth = getRectangle().getHeight();
			}
			// The padding is removed from both sides, e.g. 100 - 2 * 3 = 94 points of line width.
			Vector<String> lines = wrapText(value, rectWidth - 2 * getPadding(), null);
			
			for(int i=0; i<lines.size(); i++) {
				double xoff2 = getTextOffset(lines.get(i), fm, w2, getHorzTextAlign());
				g2d.translate(xoff2, 0);
				
				byte [] bytes = fm.encodeString(lines.get(i), false);
				GraphicsWrapper gw = new GraphicsWrapper(g2d);
				gw.setColor(getTextColor());
				fm.drawText(PDFString.bytesToChars(bytes), new RenderContext(gw.graphics, fontContext), textStroke, unitTransform);
				
				// Undoes the line's horizontal offset so each line is aligned from the same left
				// edge; because Y is flipped, the negative step moves down.
				g2d.translate(-xoff2, -getLineHeight());
			}
		} else {
			// A single line is placed at its aligned offset and on the centred baseline.
			g2d.translate(xoff, baseline);
			g2d.scale(1, -1);
			
			byte [] bytes = fm.encodeString(value, false);
			GraphicsWrapper gw = new GraphicsWrapper(g2d);
			gw.setColor(getTextColor());
			fm.drawText(PDFString.bytesToChars(bytes), new RenderContext(gw.graphics, fontContext), textStroke, unitTransform);
		}		

		// Restores the caller's transform after every branch.
		g2d.setTransform(oldat);
	}

	@Override
	protected void parseSubclassFields(PdfDictionary widgetDict, PageResources annotContext, FormOptions pageContext, double dpi) throws PDFException {
		// The DS entry, when present, seeds the style cache used by getStyleString.
		super.parseSubclassFields(widgetDict, annotContext, pageContext, dpi);
		
		PDFString ds = (PDFString) widgetDict.get("DS");  //$NON-NLS-1$
		
		if (ds != null) {
			cachedStyle = ds.getText();
		}
		
		// Password fields are drawn with a Helvetica placeholder font, at size 10 unless an
		// appearance font already gives a size, so the bullet glyphs render.
		if(isPassword()) {
			FontBase tfi = FontFactory.createPlaceholderFont(10, "Helvetica"); //$NON-NLS-1$
			if (getAppearanceFont() != null) {
				tfi = tfi.withSize((float) getAppearanceFont().getSize());
			}
			setAppearanceFont(tfi);
		}
		
		
		// Custom-format fields with no handler content keep their stored appearance.
		if (hasCustomFormat() && !hasRichContent())
			return; 
		
		// When the form asks viewers to build appearances, the value goes through the same script,
		// formatter and date steps as getDisplayText, without the masking, and a new appearance is
		// generated.
		if (field.getAcroForm().getNeedAppearances()) {
			String newValue = applyFormatScript(getTextField().getValue());

			if (getTextField().getFormatter() != null && !PdfUtil.isEmpty(newValue)) {
				newValue = getTextField().getFormatter().format(newValue);
			}
			
			if (getTextField().getDateFormat() != null && !PdfUtil.isEmpty(newValue)) {
				try {
					Object parsed = getTextField().getBindDateFormat().parse(newValue);
					newValue = getTextField().getDateFormat().format(parsed);
				} catch (Exception e) {
					DebugLog.log(e);
				}				
			}
			// Auto-size fitting is skipped for empty text, leaving the size as parsed.
			if (isFontAuto() && !PdfUtil.isEmpty(newValue)) {
				fitFontSize(newValue);
			}

			//need to create & update an appearance for the annotation
			callSuperFlatten();
		}
	}
	
	public double getLineHeight() {
		// The font's leading is passed to the field's getLineSpacing; the result is the downward
		// step between lines in drawTextValue.
		return getTextField().getLineSpacing(getAppearanceFont().getLeading());
	}

	/**
	 * The field sets no factor on the leading; its XFA line height, where it has one, fixes the
	 * height of its lines.
	 */
	@Override
	public TextSpacing getSpacing() {
		return new TextSpacing(null, getTextField().hasLineSpacing() ? Double.valueOf(getTextField().getLineSpacing(0)) : null);
	}

	@Override
	public TextLineMetrics getLineMetrics() {
		return new TextLineMetrics(getAppearanceFont().getAscent(), getAppearanceFont().getDescent(), getAppearanceFont().getLeading());
	}

	@Override
	public FontInfo getFontInfo() {
		return new FontInfo(getAppearanceFont().getName(), (float) getAppearanceFont().getSize(), 0);
	}

	/** The value of a field is a PDF text string, which holds any Unicode text as UTF-16BE */
	@Override
	public String getEncoding() {
		return "UTF-16BE"; //$NON-NLS-1$
	}

	@Override
	public boolean isAppearanceDirty() {
		// A custom-format field needs a new appearance only when its handler has something to
		// draw.
		if (hasCustomFormat()) {
			return hasRichContent();
		}
		
		return super.isAppearanceDirty();
	}
	

	@Override
	public void applyAppearanceFont(FontBase newFont) {
		boolean fontWasAutoSize = false;
		
		// Only a switch between automatic (size 0) and a fixed size counts; 0 to 12 notifies the
		// field, while 12 to 14 does not.
		if  (newFont.getSize() != getFieldAppearance().getFontSize())
			if (newFont.getSize() == 0 || getFieldAppearance().getFontSize() == 0)
				fontWasAutoSize = true;
	
		super.applyAppearanceFont(newFont);
		
		if (fontWasAutoSize)
			getTextField().fontSizeModeChanged();
	}
	
	public boolean isFontAuto() {
		// A font size of 0 in the field's appearance means the size is chosen automatically.
		if (getFieldAppearance().getFontSize() == 0)
			return true;
		return false;
	}

	@Override
	protected void initAutoFontSize() {
		// Uses the same fallback as getStyleString: the raw value is used if the display text
		// cannot be produced.
		String val = null;
		try {
			val = getDisplayText();
		} catch (Exception e) {
			val = getTextField().getValue();
		}
		
		fitFontSize(val);
	}
	
	private void fitFontSize(String value) {
		// The starting size is 62% of the text-direction height, e.g. a 20-point-high field starts
		// at 12.4.
		double heightRatio = .62;
		
		double width = getRectangle().getWidth(), height = getRectangle().getHeight();
		
		// For 90 or 270 degree rotations the text runs along the rectangle height, so the two
		// sides swap.
		if (getRotation() % 180 != 0) {
			width = getRectangle().getHeight(); 
			height = getRectangle().getWidth();
		}

		float fontSize = (float)(height * heightRatio);
		
		float maxFont = 0;
		if(isMultiLine()) {
			// Multi-line text is capped at 12 points and single-line text at 42; the smaller of
			// the cap and the height-based size wins.
			maxFont = Math.min(12, fontSize);
		} else {
			maxFont = Math.min(42, fontSize);
		}
		
		// Set before the null check, so a null value still leaves the font at the capped size.
		setAppearanceFont(getAppearanceFont().withSize(maxFont));
		
		if (value == null)
			return;
		
		if (!getTextField().isMultiLine()) {
			FontBase tfi = getAppearanceFont();
			// Scales the current size by how much wider the space is than the text; if 94 points
			// are free and the text measures 188 at size 12, the result is 6, which is then
			// clamped between 4 and the cap.
			float preferredFontSize = (float) ((width - 2 * getPadding()) / tfi.measureChars(value.toCharArray(), fontContext) * tfi.getSize());
			float destFontSize = Math.max(4, preferredFontSize);
			
			tfi = tfi.withSize(Math.min(maxFont, destFontSize));

			setAppearanceFont(tfi);
			return;
		}

		// Cleared before wrapping because the font size was just changed above.
		lineWrapper.clearCache();  //need to clear wrap cache because appearance font size is changing with every iteration
		
		// A trailing newline adds an empty last line that the wrapper does not count.
		int lines = wrapText(value, width - 2 * getPadding(), null).size();
		if (value.endsWith("\n")) {
			lines++;
		}
		
		FontBase tfi = getAppearanceFont();
		// Estimated text height: padding above and below from the top inset, one leading per line,
		// and the descent of the last line.
		double fieldHeight = PdfConstants.VERTICAL_PADDING_FACTOR * 2 * getTextField().getTopInset(defaultInset) + (lines * tfi.getLeading()) + tfi.getDescent();
		
		if (fieldHeight < height) {
			if (tfi.getSize() < maxFont) {
				// Grows in 0.1-point steps while the text still fits, rewrapping at each step; the
				// step that overflows or passes the cap is then undone by subtracting 0.1.
				while (fieldHeight < height && tfi.getSize() <= maxFont) {
					float preferredFontSize = (float) tfi.getSize() + .1f;
					float destFontSize = Math.min(maxFont + .1f, preferredFontSize);
					
					tfi = tfi.withSize(destFontSize);
					setAppearanceFont(tfi);
		
					lineWrapper.clearCache();  //need to clear wrap cache because appearance font size is changing with every iteration
					
					lines = wrapText(value, width - 2 * getPadding(), null).size();
					if (value.endsWith("\n")) {
						lines++;
					}
					
					fieldHeight = PdfConstants.VERTICAL_PADDING_FACTOR * 2 * getTextField().getTopInset(2.0) + (lines ) * tfi.getLeading() + tfi.getDescent();
				} 

				//need to reset to the last font size, which made the height smaller
				setAppearanceFont(tfi.withSize((float) tfi.getSize() - .1f));
				
				lineWrapper.clearCache();  //need to clear wrap cache because appearance font size is changing with every iteration
			}
		} else if (fieldHeight > height) {
			// Shrinks in 0.1-point steps, rewrapping each time, until the text fits or the 4-point
			// floor is reached; at the floor the text may still overflow.
			while (fieldHeight > height && tfi.getSize() > 4) {
				float preferredFontSize = (float) tfi.getSize() - 0.1f;
				float destFontSize = Math.max(4f,preferredFontSize);
				tfi = tfi.withSize(destFontSize);
				
				setAppearanceFont(tfi);
	
				lineWrapper.clearCache();  //need to clear wrap cache because appearance font size is changing with every iteration
				
				lines = wrapText(value, width - 2 * getPadding(), null).size();
				if (value.endsWith("\n")) {
					lines++;
				}
				fieldHeight = PdfConstants.VERTICAL_PADDING_FACTOR * 2 * getTextField().getTopInset(2.0) + (lines * tfi.getLeading()) + tfi.getDescent();
			}
			lineWrapper.clearCache();
		}
	}
	
	@Override
	public String getDefaultSubject() {
		return Messages.INSTANCE.getString("TextField"); //$NON-NLS-1$
	}
	
	@Override
	public XmlElement toXml() throws PDFException {
		XmlElement xdpa = super.toXml();
		
		// The written size is the fitted size, so automatic sizing is recorded as a concrete
		// number.
		xdpa.setAttribute("type", "textfield");
		
		if (getAppearanceFont() != null)
			xdpa.setAttribute("fontSize", Float.toString((float) getAppearanceFont().getSize()));
		
		return xdpa;
	}
	
	
	@Override
	protected void prepareAppearance(AppearanceBuilder appearanceBuilder) throws PDFException {
		// The opacity is applied first so that it covers both the border and the text; the text is
		// drawn after the border so that it lies on top of the fill.
		if (getOpacity() < 1)
			appearanceBuilder.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());
			
		drawBorder(appearanceBuilder);
		drawTextContent(appearanceBuilder);
	}
	
	Rectangle2D getLocalBounds() {
		// Same swap of width and height as in fitFontSize, for 90 and 270 degree rotations.
		if (getRotation() % 180 == 0)
			return new Rectangle2D.Double(0, 0, getRectangle().getWidth(), getRectangle().getHeight());

		return new Rectangle2D.Double(0, 0, getRectangle().getHeight(), getRectangle().getWidth());
	}

	/**
	 * Draws the background and the border of this field.
	 * @throws PDFException 
	 */
	protected void drawBorder(AppearanceBuilder builder) throws PDFException {
		// Works in the unrotated local box starting at 0,0, the same space as the builder in
		// paintCached.
		double w = Math.abs(getRectangle().getWidth()), h = Math.abs(getRectangle().getHeight());
		
		if (getBackground() != null) {
			builder.setFillColor(getBackground());
			builder.fillShape(new Rectangle2D.Double(0, 0, w, h));
		}

		if (getBorderWidth() > 0) {
			// 'B' = beveled, 'I' = inset
			if (getBorderStyle() == 'B' || getBorderStyle() == 'I') {
				// Beveled borders use white for the top-left and a darker background for the
				// bottom-right; inset borders use gray and light gray.
				boolean beveled = getBorderStyle() == 'B';
				Color topColor = beveled?Color.white:Color.gray;
				Color bottomColor = beveled && getBackground() != null? getBackground().darker() : Color.gray.brighter();
				
				// L-shaped band along the left and top edges, one border width thick, inside the
				// outer border stroke.
				GeneralPath polygon = new GeneralPath();
				polygon.moveTo((float) getBorderWidth(), (float) getBorderWidth());
				polygon.lineTo((float) getBorderWidth(), (float) (h - getBorderWidth()));
				polygon.lineTo((float) (w - getBorderWidth()), (float) (h - getBorderWidth()));
				polygon.lineTo((float) (w - 2 * getBorderWidth()), (float) (h - 2 * getBorderWidth()));
				polygon.lineTo((float) getBorderWidth() * 2, (float) (h - 2 * getBorderWidth()));
				polygon.lineTo((float) getBorderWidth() * 2, (float) getBorderWidth() * 2);
				polygon.closePath();
				
				// Matching band along the right and bottom edges; the two bands meet on the
				// diagonals at the corners.
				GeneralPath polygon2 = new GeneralPath();
				polygon2.moveTo((float) (w - getBorderWidth()), (float) (h - getBorderWidth()));
				polygon2.lineTo((float) (w - getBorderWidth()), (float) getBorderWidth());
				polygon2.lineTo((float) getBorderWidth(), (float) getBorderWidth());
				polygon2.lineTo((float) getBorderWidth() * 2, (float) getBorderWidth() * 2);
				polygon2.lineTo((float) (w - 2 * getBorderWidth()), (float) getBorderWidth() * 2);
				polygon2.lineTo((float) (w - 2 * getBorderWidth()), (float) (h - 2 * getBorderWidth()));
				polygon2.closePath();

				// Both stroke and fill colours are set because fillShape may use either.
				builder.setStrokeColor(topColor);
				builder.setFillColor(topColor);
				builder.fillShape(polygon);

				builder.setStrokeColor(bottomColor);
				builder.setFillColor(bottomColor);
				builder.fillShape(polygon2);
			}
			
			if (getBorderColor() != null) {
				builder.setStrokeColor(getBorderColor());
				
				if (getBorderWidth() != 1)
					builder.setLineWidth((float)getBorderWidth());

				GeneralPath outline = null;
				
				// 'D' = dashed
				if (getBorderStyle() == 'D') {
					// With no stored pattern, dashes of 3 units are used and saved, so later
					// paints reuse the same pattern.
					float[] dashPattern = getDashPattern();
					if (dashPattern == null) {
						dashPattern = new float[]{3};
						setDashPattern(dashPattern);
					}

					builder.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, dashPattern, 0));
				}

				// 'U' = underline, 'S' = solid
				if (getBorderStyle() == 'U')
					outline = new GeneralPath(new Line2D.Double(0, getBorderWidth() / 2, w, getBorderWidth() / 2));
				else {
					// Comb fields with solid or dashed borders get a vertical divider between
					// cells before the outline.
					if (isCombFormat() && (getBorderStyle() == 'S' || getBorderStyle() == 'D')) {
						//draw dividers for comb format
						GeneralPath gp = new GeneralPath();
						
						// Draws maxLength - 1 dividers at multiples of w / maxLength; a 100-wide
						// field with 4 cells gets lines at 25, 50 and 75.
						for(int i=0; i<getMaxLength()-1; i++) {
							gp.moveTo((float)((i + 1) * w / getMaxLength()), (float)(h - getBorderWidth()));
							gp.lineTo((float)((i + 1) *  w / getMaxLength()), (float)getBorderWidth() / 2);
						}
						
						builder.strokeShape(gp);
					}
					
					// Inset by half the border width so the whole stroke stays inside the box; a
					// 2-point border gives rectangle (1, 1, w - 2, h - 2).
					outline = new GeneralPath(new Rectangle2D.Double(getBorderWidth() / 2, getBorderWidth() / 2, w - getBorderWidth(), h
							- getBorderWidth()));
				}

				builder.strokeShape(outline);
			}
		}
}
	
	protected void drawTextContent(AppearanceBuilder builder) throws PDFException {
		AbstractTextPainter painter;

		// The painter matches the editor: wrapping for multi-line fields, one line otherwise.
		if (isMultiLine()) {
			painter = new TextPainter(createTextStyle());
		} else {
			painter = new SingleLinePainter(createTextStyle());
		}

		String displayText = getDisplayText();
		// Anything other than rich text that looks like XFA is wrapped into a body with this
		// widget's style string, so both kinds go through the same painter.
		if (! getTextField().isRichText() || !TextFormatter.looksLikeXfa(displayText))
			//html isn't supported, so convert content to plain text and then create the rich text string
			displayText = TextFormatter.buildBodyHtml(displayText, getStyleString());

		// The painter receives the full rectangle for placement and the content area for layout,
		// plus this widget for measuring and line metrics.
		painter.paint(builder, displayText, rectangle, getContentArea(), this);
	}

	/**
	 * Create an attribute set representing this widget's text formatting.
	 * 
	 * @return the new attribute set
	 */
	public SimpleAttributeSet createTextStyle() {
		// The same FontInfo is built as in getStyleString, so both describe the appearance font
		// identically.
		FontInfo fi = new FontInfo(getAppearanceFont().getName(), (float) getAppearanceFont().getSize(), 0);

		SimpleAttributeSet style = new SimpleAttributeSet();

		StyleConstants.setFontFamily(style, fi.getFamilyName());
		StyleHelper.setFontSize(style, fi.getSize());
		StyleConstants.setBold(style, fi.getBold());
		StyleConstants.setItalic(style, fi.getItalic());
		StyleConstants.setForeground(style, getTextColor());
		StyleConstants.setBidiLevel(style, StyleConstants.ALIGN_LEFT);

		// Uses getAlignHorizontal, mapping the Swing center and right constants to style
		// alignments; any other value becomes left.
		if (getAlignHorizontal() == SwingConstants.CENTER)
			StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
		else if (getAlignHorizontal() == SwingConstants.RIGHT)
			StyleConstants.setAlignment(style, StyleConstants.ALIGN_RIGHT);
		else
			StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);

		// 0 = top, 1 = middle
		if (isMultiLine())
			style.addAttribute("text-valign", 0);
		else
			style.addAttribute("text-valign", 1);

		return style;
	}

	/**
	 * Retrieve the area within the bounding rectangle where the content of this widget should be painted.
	 * 
	 * @return the area for the content of this widget
	 */
	public Rectangle2D getContentArea() {
		Rectangle2D.Double contentArea;

		// Multi-line content is inset by the padding across the text and by the border width along
		// the other axis; the axes swap for 90 and 270 degree rotations.
		if (isMultiLine()) {
			if (getRotation() % 180 == 0)
				contentArea = new Rectangle2D.Double(getPadding(), getBorderWidth(), 
						getRectangle().getWidth() - getPadding() * 2, getRectangle().getHeight() - getBorderWidth() * 2);
			else
				contentArea = new Rectangle2D.Double(getBorderWidth(), getPadding(), 
						getRectangle().getWidth() - getBorderWidth() * 2, getRectangle().getHeight() - getPadding() * 2);
		} else {
			// Single-line content is padded only across the text direction and keeps the full
			// extent along the other axis for vertical centring.
			if (getRotation() % 180 == 0)
				contentArea = new Rectangle2D.Double(getPadding(), 0, getRectangle().getWidth() - getPadding() * 2,
						getRectangle().getHeight());
			else
				contentArea = new Rectangle2D.Double(0, getPadding(), getRectangle().getWidth(),
						getRectangle().getHeight() - getPadding() * 2);
		}

		return contentArea;
	}

	public void paintCached(Graphics2D g2d) throws PDFException {
		// Built once per refresh from the unrotated local box with opacity and border only, then
		// reused for every paint during editing.
		if (cachedAppearance == null) {
			Rectangle2D.Double localBounds = new Rectangle2D.Double(0, 0, getRectangle().getWidth(), getRectangle().getHeight());

			AppearanceBuilder appearanceBuilder = new AppearanceBuilder(localBounds, getDocumentContext());
			if (getOpacity() < 1)
				appearanceBuilder.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());

			drawBorder(appearanceBuilder);
			
			cachedAppearance = new AppearanceForm(appearanceBuilder.getContent(), null, documentContext);
		}

		// Drawn into the widget rectangle on each call, so repaints while editing do not rebuild
		// the form.
		cachedAppearance.draw(new GraphicsWrapper(g2d), rectangle);
}
	
	@Override
	void onAppearanceCreated(AppearanceForm generatedAppearance) {
		AffineTransform at = new AffineTransform();
		// Counter-rotates the generated form inside the rectangle; a rotation of 90 gives 270,
		// which translates by the width and rotates by -270. A rotation of 0 gives 360, which
		// matches no case and leaves the identity.
		int drot = 360 - getRotation();
		
		switch (drot) {
		case 90:
			at.translate(0, rectangle.getHeight());
			at.rotate(Math.toRadians(-90));
			break;
		case 180: {
			at.translate(rectangle.getWidth(), rectangle.getHeight());
			at.rotate(Math.toRadians(-180));
			break;
		}
		case 270: {
			at.translate(rectangle.getWidth(), 0);
			at.rotate(Math.toRadians(-270));
			break;
		}
		}

		generatedAppearance.setMatrix(at);
	}
	
	public Shape getOutline() {
		
		// The outline is the content area flipped from Y-down to Y-up, with its sizes rounded up
		// to whole points.
		Rectangle2D content = getContentArea();
		
		if (getRotation() % 180 == 0) {
			Rectangle2D.Double rect = new Rectangle2D.Double(content.getX(), content.getY(), Math.ceil(content.getWidth()), Math.ceil(content.getHeight()));

			// Mirrors Y about the rectangle height, so a content top at 0 maps to the rectangle's
			// top edge.
			AffineTransform trans = new AffineTransform(1, 0, 0, -1, 0, getRectangle().getHeight());

			return trans.createTransformedShape(rect);
		}

		Rectangle2D.Double rect = new Rectangle2D.Double(content.getX(), content.getY(), Math.ceil(content.getHeight()), Math.ceil(content.getWidth()));

		// Rotated widgets swap the content sizes and mirror about the rectangle width, the height
		// of the turned box.
		AffineTransform trans = new AffineTransform(1, 0, 0, -1, 0, getRectangle().getWidth());

		return trans.createTransformedShape(rect);
	}
	
	public boolean isResizable2() {
		return false;
	}
}
