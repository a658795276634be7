/*
 * Renders a text string into a PDF content stream, or builds its laid-out Swing view tree, by
 * loading the text into a styled document from an editor kit and then walking the resulting views.
 * drawText and createView both build the document and size the root view; drawText then uses
 * paintView and paintChildren to turn each label view into text segments through drawTextRuns,
 * with underline and strike-through lines. The rotation and transform fields are written on every
 * call and read by expandForText and paintView, so every public entry point holds one static lock
 * while it runs.
 */
package com.solvalio.pdf.annotations.text;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.textfield.TextFieldWidget;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.common.PdfCanvas;
import com.solvalio.pdf.objects.ContentStream;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.resources.fonts.AwtFont;
import com.solvalio.pdf.resources.fonts.FontDataSource;
import com.solvalio.pdf.resources.fonts.FontRun;
import com.solvalio.pdf.resources.fonts.PdfFont;
import com.solvalio.pdfViewer.layers.Layer;
import com.solvalio.util.DebugLog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/**
 * Subclasses supply the attribute set; the base class does all layout and drawing, and
 * createEditorKit can be overridden to change how documents and views are built.
 */
public abstract class TextAppearance {
	/**
	 * Base style handed to each new editor kit, which sets the default look of the text.
	 */
	private SimpleAttributeSet attributeSet;
	/** The transform to draw the text with. */
	private AffineTransform transform;

	/**
	 * Resource name of the first font registered while drawing runs; it stays null until some run
	 * has been written.
	 */
	String fontName;

	public String getFontName() {
		return fontName;
	}

	public TextAppearance(SimpleAttributeSet attributeSet) {
		this.attributeSet = attributeSet;
	}

	/**
	 * Wraps the output in a marked-content sequence tagged Tx and a text object, writes the
	 * context font size first, then lays out and paints. Everything runs under the shared lock
	 * because rotation and transform are per-instance fields rewritten on each call.
	 */
	public void drawText(PdfCanvas pdfCanvas, String contents,
			Rectangle2D crop, Rectangle2D boundingRect, TextContext context) {
		Object lock=TextAppearance.lock;
		synchronized(lock){
		ContentStream cstream = pdfCanvas.getContentStream();
		cstream.writeOperator("BMC", new PdfName("Tx"));
		cstream.beginText();

		cstream.writeNumber(context.getFontSize());

		// create the editor kit from the document layer and attribute set
		TextEditorKit editorkit = createEditorKit(pdfCanvas.getPage()
				.getDocument().getLayer(), attributeSet);
		// Formatting has to be on before the document is created.
		editorkit.setFormatting(true);
		// create a default empty document
		TextDocument document = null;
		try {
			document = (TextDocument) editorkit.createDefaultDocument();
			// The text is normalized before reading; an empty result skips the read and leaves the
			// document empty.
			byte[] bText = TextUtils.normalizeText(contents).getBytes();
			if (bText.length > 0)
				TextUtils.readInto(new ByteArrayInputStream(bText), document,
						0);
		} catch (Exception e) {

		}
		// attach the text context to the document
		document.setTextContext(context);

		// obtain the document root element
		Element rootElement = document.getDefaultRootElement();

		// get a view from the kit and root element
		View rootView = editorkit.getViewFactory().create(rootElement);
		// create a container root view
		rootView.setParent(new RootView(rootElement, editorkit
				.getViewFactory()));
		
		// Text rotation is stored counter to the context angle; for example, a context rotation of
		// 90 is stored as 270 after normalizing 360 - 90.
		rotation=PdfUtil.normalizeAngle(360-context.getRotation());
		int pageRotation=context.getPageRotation();

		// The root view is sized from the expanded box, but painting still uses the original
		// boundingRect.
		Rectangle2D textBounds=expandForText(boundingRect, context);
		// At a page rotation of 90 or 270 the layout width and height are swapped, so lines run
		// along the rotated page.
		if(pageRotation%180==0)
			rootView.setSize((float) textBounds.getWidth(),
				(float) textBounds.getHeight());
		else
			rootView.setSize((float) textBounds.getHeight(),
					(float) textBounds.getWidth());
		paintView(pdfCanvas, rootView, boundingRect, crop, context);

		cstream.endText();
		cstream.appendOperator("EMC");
		}
	}

	/**
	 * Performs the same document and view setup as drawText but writes nothing and returns the
	 * sized root view. Here boundingRect itself is replaced by its expanded form.
	 */
	public View createView(Layer layer, String contents,
			Rectangle2D crop, Rectangle2D boundingRect, TextContext context) {
		Object lock=TextAppearance.lock;
		synchronized(lock){
		// create the editor kit from the document layer and attribute set
		TextEditorKit editorkit = createEditorKit(layer, attributeSet);
		editorkit.setFormatting(true);
		// create a default empty document
		TextDocument document = null;
		try {
			document = (TextDocument) editorkit.createDefaultDocument();
			byte[] bText = TextUtils.normalizeText(contents).getBytes();
			if (bText.length > 0)
				TextUtils.readInto(new ByteArrayInputStream(bText), document,
						0);
		} catch (Exception e) {

		}
		// attach the text context to the document
		document.setTextContext(context);

		// obtain the document root element
		Element rootElement = document.getDefaultRootElement();

		// get a view from the kit and root element
		View rootView = editorkit.getViewFactory().create(rootElement);
		// create a container root view
		rootView.setParent(new RootView(rootElement, editorkit
				.getViewFactory()));
		
		rotation=PdfUtil.normalizeAngle(360-context.getRotation());
		int pageRotation=context.getPageRotation();

		boundingRect=expandForText(boundingRect, context);
		if(pageRotation%180==0)
			rootView.setSize((float) boundingRect.getWidth(),
				(float) boundingRect.getHeight());
		else
			rootView.setSize((float) boundingRect.getHeight(),
					(float) boundingRect.getWidth());

		return rootView;
		}
	}

	/**
	 * Only widens the box for a single-line field that has a widget, a text component and a text
	 * rotation of 0 or 180. When the whole text is wider than the visible bounds, the width
	 * becomes text width + 1 with x, y and height kept: a visible width of 100 and text width of
	 * 140 give a 141-wide box. This reads the rotation field, so rotation must already be set for
	 * the current call.
	 */
	Rectangle2D expandForText(Rectangle2D bBox, TextContext context) {
		if (context instanceof TextFieldContext
				&& !((TextFieldContext) context).isMultiLine()
				&& ((TextFieldContext) context).getComponent() != null) {
			TextFieldWidget tf = (TextFieldWidget) ((TextFieldContext) context)
					.getComponent();
			if (tf.getTextComponent() != null
				&& rotation%180==0) {
				Document doc = tf.getTextComponent().getDocument();
				try {
					double totalW = ((TextFieldContext)context).stringWidth(doc.getText(0,
							doc.getLength()));
					if (totalW > ((TextFieldContext) context).getVisibleBounds()
							.getWidth())
						bBox = new Rectangle2D.Double(bBox.getX(), bBox
								.getY(), totalW + 1, bBox.getHeight());
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		}
		return bBox;
	}

	/**
	 * Hook that builds the kit for each document; both entry points call it under the lock.
	 */
	TextEditorKit createEditorKit(Layer layer, SimpleAttributeSet attributeSet) {
		// create the editor kit from the document layer and attribute set
		return new TextEditorKit(layer, attributeSet);
	}

	private void drawBorder(PdfCanvas g, Rectangle b, Color color) {
		drawBorder(g, b.getBounds2D(), color);
	}

	/**
	 * Strokes the rectangle outline at width 0.01 in the given color; the Rectangle overload
	 * converts to double bounds and delegates here.
	 */
	private void drawBorder(PdfCanvas g, Rectangle2D b, Color color) {
		g.setColor(color);
		g.setLineWidth(0.01f);
		g.draw(b);
	}
	/**
	 * Normalized text rotation for the current call, written by drawText or createView before
	 * expandForText and paintView read it.
	 */
	private int rotation;
	/**
	 * Maps the box and crop into the rotated frame before laying out the root's children. At 90
	 * with a 200x100 crop, the box (10,20,50,30) becomes (20,140,30,50) and the crop becomes
	 * 100x200. At 180 the same box becomes (140,50,50,30) and the crop keeps its size. Any other
	 * angle leaves the box unchanged with an identity transform.
	 */
	private void paintView(PdfCanvas g, View v, Rectangle2D buffer,
			Rectangle2D crop, TextContext context) {
		transform = new AffineTransform();
		
		switch(rotation){
		case 90:
			transform.translate( 0, crop.getHeight());
			transform.rotate(Math.toRadians(-90));
			buffer=new Rectangle2D.Double(buffer.getY(), crop.getWidth()-buffer.getMaxX(), buffer.getHeight(), buffer.getWidth());
			crop=new Rectangle2D.Double(0, 0, crop.getHeight(), crop.getWidth());
			break;
		case 180:
			transform.translate(crop.getWidth(), crop.getHeight());
			transform.rotate(Math.toRadians(-180));
			buffer=new Rectangle2D.Double(crop.getWidth()-buffer.getMaxX(), crop.getHeight()-buffer.getMaxY(), buffer.getWidth(), buffer.getHeight());
			break;
		case 270:
			transform.translate(crop.getWidth(),  0);
			transform.rotate(Math.toRadians(-270));
			buffer=new Rectangle2D.Double(crop.getHeight()-buffer.getHeight()-buffer.getY(), buffer.getX(), buffer.getHeight(), buffer.getWidth());
			crop=new Rectangle2D.Double(0, 0, crop.getHeight(), crop.getWidth());
		}
		// The box is remapped at every rotation, but the rotation transform is applied to the
		// canvas only for transformed contexts.
		if (context.isTransformed())
			g.transform(transform);

		// Snapping the box to whole units gives the child views integer allocations.
		buffer.setFrame(Math.round(buffer.getX()), Math.round(buffer.getY()),
				Math.round(buffer.getWidth()), Math.round(buffer.getHeight()));
		if (v.getViewCount() > 0) {
			for (int i = 0; i < v.getViewCount(); i++) {
				Shape shape = v.getChildAllocation(i, buffer);
				if (shape != null) {
					paintChildren(g, v.getView(i), shape, crop);
				}
			}
		}
	}

	/**
	 * Recurses through the view tree. Each level flips its allocation against the crop height into
	 * bottom-up coordinates, while the child allocations are still taken from the unflipped shape.
	 */
	private void paintChildren(PdfCanvas g, View p, Shape a, Rectangle2D crop) {
		Rectangle2D bounds = (a instanceof Rectangle2D ? (Rectangle2D) a : a
				.getBounds2D());
		// pdf uses a bottom-up coordinate system
		// therefore the bounds must be flipped in order to render
		// relevant text at the correct location
		bounds = new Rectangle2D.Double(bounds.getX(), crop.getHeight()
				- bounds.getMaxY(), bounds.getWidth(), bounds.getHeight());
		if (p instanceof LabelView) {
			// obtain a drawable view
			StyledLabelView lv = (StyledLabelView) p;
			// obtain a segment of textual content
			Segment segment = lv.getText(lv.getStartOffset(), lv.getEndOffset());
			String sString = segment.toString();
			// The segment goes back to the pool once its text has been copied into a string.
			SegmentPool.release(segment);
			// An empty view or one holding only a newline draws nothing, though its children are
			// still visited.
			if (!sString.isEmpty() && !sString.equals("\n")) {
				// retrieve text drawing attributes and metrics
				Font f = lv.getFont();
				// A font that is not embedded stops this branch early, so the children of that
				// view are not painted.
				if(!(f instanceof com.solvalio.pdf.resources.fonts.EmbeddedFont)){
					System.out.println("ERROR - unexpected font for drawing LabelView");
					return;
				}
				com.solvalio.pdf.resources.fonts.EmbeddedFont embeddedFont=(com.solvalio.pdf.resources.fonts.EmbeddedFont)f;
				// calculate x coordinate for text draw position
				float x = (float) bounds.getX();
				// calculate y coordinate for text baseline position
				LineMetrics fontMetrics = embeddedFont.getAwtFont()
						.getLineMetrics(null, null);
				// The flipped maxY is the top edge of the line, so subtracting the ascent gives
				// the baseline.
				float y = (float) (bounds.getMaxY() - fontMetrics.getAscent());
				Color color = StyleConstants.getForeground(lv
						.getAttributes());
					
				drawTextRuns(sString, color, g, embeddedFont, lv, x, y);
				
				// Decoration length is measured without newlines, so a trailing line break adds no
				// width.
				sString = sString.replace("\n", "");
				Rectangle2D stringBounds = embeddedFont.getAwtFont().getStringBounds(sString,
						0, sString.length(), null);
				float x1 = x;
				float x2 = x + (float) stringBounds.getWidth();
				// Draw underline and strike through
				if (StyleConstants.isUnderline(lv.getAttributes()))
					drawUnderline(g, fontMetrics, x1, x2, y, color);
				if (StyleConstants.isStrikeThrough(lv.getAttributes()))
					drawStrikeThrough(g, fontMetrics, x1, x2, y, color);
			}
		}
		if (p.getViewCount() > 0) {
			for (int i = 0; i < p.getViewCount(); i++) {
				Shape shape = p.getChildAllocation(i, a);
				if (shape != null) {
					paintChildren(g, p.getView(i), shape, crop);
				}
			}
		}
	}
    /**
     * Shared monitor for drawText and createView on every instance.
     */
    static String lock = "";
	/**
	 * Sets the fill color, then walks the font's runs, which cover consecutive characters from the
	 * view's start offset. With startOffset 5, text "abcdef" and runs of length 3 and 4, the first
	 * run covers 5 to 8 and draws "abc". The second covers 8 to 12, is clipped to textEnd 11, and
	 * draws "def". Each drawn span advances x by its AWT width.
	 */
	void drawTextRuns(String sString, Color color, PdfCanvas pdfCanvas,
			com.solvalio.pdf.resources.fonts.EmbeddedFont drawFont, StyledLabelView lv, float x, float y) {
		AwtFont f =drawFont.getAwtFont();
		
		float fontSize=drawFont.getSize2D();
		ContentStream cs=pdfCanvas.getContentStream();
		cs.writeOperator("rg", color.getColorComponents(null));
		int startOffset=lv.getStartOffset();
		
		int end=lv.getEndOffset();
		
		int prevSegmentEnd=startOffset;
		int offset=startOffset;
		int textEnd=startOffset+sString.length();
		Iterator runs=drawFont.getRuns().iterator();
		while(runs.hasNext() && offset<end){
			FontRun fr=(FontRun)runs.next();
			
			int segmentOffset=prevSegmentEnd;
			int segmentEnd=prevSegmentEnd+fr.getText().length();
			// the current offset falls within this run
			if(offset>=segmentOffset && offset<segmentEnd){
				int stop=Math.min(segmentEnd, textEnd);
				String segmentContent=sString.substring(offset-startOffset, stop-startOffset);
				try{
					String content = segmentContent.replace("\n", "");
					
					if(!content.isEmpty()){
					FontDataSource ds=fr.getDataSource();
					PdfFont pdfFont=((TextDocument)lv.getDocument()).findFont(ds, pdfCanvas.getPage());
					// The pen still advances by the span width, so later runs keep their
					// positions.
					if(pdfFont==null){
						// skip runs whose font cannot be resolved
						x+=f.getStringBounds(sString, offset-startOffset, stop-startOffset, null).getWidth();
						offset=stop;
						prevSegmentEnd=segmentEnd;
						continue;
					}
					
					ContentStream.TextSegment tseg = cs.new TextSegment(content, drawFont);
					// Placeholder sources emit two zero bytes per character instead of encoded
					// glyphs.
					if(ds.isPlaceholder()){
						tseg.bytes=new byte[content.length()*2];
						for(int i=0; i<content.length()*2; i++)
							tseg.bytes[i]=0;
					}else{
						tseg.bytes=pdfFont.encode(content, false);	
						
					}
					tseg.fontSize=fontSize;
					tseg.transform = new AffineTransform();
				    // Each segment carries its own translation to the current pen position and
				    // baseline.
				    tseg.transform.translate(x, y);
				pdfCanvas.setFont(pdfFont);
				tseg.fontResourceName=pdfCanvas.registerFont(pdfFont.getResource());
				if(this.fontName==null)
					this.fontName=tseg.fontResourceName;

					AttributeSet attrs = lv.getElement().getAttributes(); 
					tseg.characterSpacing=AttributeUtils.getCharacterSpacing(attrs);
					tseg.wordSpacing=AttributeUtils.getWordSpacing(attrs);
					tseg.horizontalScale=AttributeUtils.getHorizontalScale(attrs);
					tseg.rise=AttributeUtils.getRise(attrs);
					
					tseg.leading=AttributeUtils.getLeading(attrs);
					tseg.kerning=AttributeUtils.getKerning(attrs);
					
					List segments = new Vector<>();
					segments.add(tseg);
					// The attribute's render mode applies only to this segment; the stream's
					// previous mode is restored right after.
					int existingMode=cs.getRenderMode();
					if(AttributeUtils.getTextRenderMode(attrs)!=null)
						cs.setRenderMode(AttributeUtils.getTextRenderMode(attrs).intValue());
					
					cs.appendSegments(segments);
					cs.setRenderMode(existingMode);
					x+=f.getStringBounds(sString, offset-startOffset, stop-startOffset, null).getWidth();
					}
					// Offset advances even for a span made only of newlines, so the next run can
					// match.
					offset=stop;
			}catch(PDFException ex)
				{DebugLog.log(ex);} 
			}
			prevSegmentEnd=segmentEnd;
		}
		
		
	}

	/**
	 * Draws a line from x1 to x2 at the baseline plus the font's underline offset, using the
	 * font's underline thickness. A PDFException leaves the line undrawn.
	 */
	private void drawUnderline(PdfCanvas g, LineMetrics fontMetrics, float x1,
			float x2, float y, Color color) {
		float underlineThickness = fontMetrics.getUnderlineThickness();
		float underlineOffset = fontMetrics.getUnderlineOffset();
		try {
			g.setStroke(new BasicStroke(1));
			g.setColor(color);
			g.setLineWidth(underlineThickness);
			g.draw(new Line2D.Float(new Point2D.Float(x1, y + underlineOffset),
					new Point2D.Float(x2, y + underlineOffset)));
		} catch (PDFException e1) {
		}
	}

	/**
	 * Works like drawUnderline but takes its offset and thickness from the font's strike-through
	 * metrics.
	 */
	private void drawStrikeThrough(PdfCanvas g, LineMetrics fontMetrics,
			float x1, float x2, float y, Color color) {
		float strikethroughThickness = fontMetrics.getStrikethroughThickness();
		float strikethroughOffset = fontMetrics.getStrikethroughOffset();
		try {
			g.setStroke(new BasicStroke(1));
			g.setColor(color);
			g.setLineWidth(strikethroughThickness);
			g.draw(new Line2D.Float(new Point2D.Float(x1, y
					+ strikethroughOffset), new Point2D.Float(x2, y
					+ strikethroughOffset)));
		} catch (PDFException e1) {
		}
	}
}
