/*
 * Builds a caret mark whose shape is drawn to fill its rectangle on first paint, with the size
 * field following the rectangle's width. Both constructors stamp a creation date into the
 * dictionary, set a border width of 1 and record an intent. The one taking contents starts from
 * page height 0. setWidth keeps the rectangle square and drops the cached appearance, so the next
 * paint draws the caret again. Loading reads the size back from the rectangle's width, and export
 * writes a "caret" element.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.Caret;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.dialogs.AppearanceBuilder;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.util.DebugLog;
import com.solvalio.xml.XmlElement;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Date;

import javax.swing.JComponent;

/**
 * Caret markup annotation (subtype /Caret): a caret mark showing where text is to be inserted.
 * With the intent /Replace it stands beside a strike out that marks the text it replaces. The
 * caret is drawn to fill its rectangle, which is size by size points.
 */
public class CaretAnnotation extends AbstractAnnotation implements Caret {
	/**
	 * Stays empty until setIntent gets a non-empty value; the same value is also written to /IT.
	 */
	private String intent = "";

	/**
	 * The width and height of the caret, in points.
	 */
	protected int size = 10;

	public CaretAnnotation(String contents, String intent, int size, DocumentContext documentContext) {
		super(0, documentContext);
		creationDate = new Date();
		// The same moment is kept in creationDate, which getCreationDate returns, and is written
		// to /CreationDate in the format RectUtil produces.
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		this.size = size;
		setBorderWidth(1);
		setContents(contents);
		setIntent(intent);
	}

	public CaretAnnotation(double pageHeight, String intent, int size, DocumentContext documentContext) {
		super(pageHeight, documentContext);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		this.size = size;
		setBorderWidth(1);
		setIntent(intent);
	}

	@Override
	public String getSubtype() {
		return "Caret";
	}

	/**
	 * The intent (/IT), "Replace" for the caret of a replacement; empty when it has none.
	 */
	@Override
	public String getIntent() {
		return intent;
	}

	/**
	 * Sets the intent; an empty or null intent leaves the annotation without one.
	 */
	public void setIntent(String intent) {
		// An empty or null intent changes neither the field nor /IT, so an intent set earlier
		// stays.
		if (dictionary != null && !PdfUtil.isEmpty((Object) intent)) {
			dictionary.put("IT", new PdfName(intent));
			this.intent = intent;
		}
	}

	/**
	 * Whether the caret is only the insertion mark of a replacement (intent /Replace): it is
	 * edited with the strike out it stands beside, not as a caret of its own.
	 */
	public boolean isEditOnly() {
		// The comparison is case sensitive: only exactly "Replace" counts.
		return "Replace".equals(intent);
	}

	public int getWidth() {
		return size;
	}

	/**
	 * Resizes the caret; its rectangle keeps its origin.
	 */
	public void setWidth(int width) {
		size = width;
		// Width and height both become the size, at the same lower-left corner. Setting 16 on a
		// caret at (50, 80) gives a 16 x 16 rectangle at (50, 80).
		setBounds(getRectangle().getMinX(), getRectangle().getMinY(), size, size);
		// Drops the cached appearance so that drawContent builds it again at the new size.
		invalidateAppearance();
	}

	/**
	 * A new caret with the intent left out: only its contents, size and creator carry over.
	 */
	@Override
	public BaseAnnotation getSource() {
		// The empty intent is ignored by setIntent, so the new caret has no /IT.
		CaretAnnotation caret = new CaretAnnotation(getContents(), "", size, documentContext);
		copyCreatorTo(caret);
		return caret;
	}

	@Override
	public BaseAnnotation copy() {
		// The contents are set again on the copy explicitly after the base copy.
		CaretAnnotation copy = (CaretAnnotation) super.copy();
		copy.setContents(getContents());
		return copy;
	}

	@Override
	public JComponent createComponent(Point2D location, IPDFActionHandler actionHandler) {
		return new BaseAnnotationComponent(this, location, actionHandler);
	}

	@Override
	public void drawContent(Graphics2D g2d) {
		try {
			// The appearance is built on first paint.
			if (getAppearance() == null)
				createAppearance();
			paintWithAppearance(g2d);
		} catch (PDFException e) {
			DebugLog.log(e);
		}
	}

	/**
	 * Draws the caret: two curved strokes meeting at the top centre, filled with the color and
	 * outlined in black.
	 */
	@Override
	protected void prepareAppearance(AppearanceBuilder builder) throws PDFException {
		// A composite is applied only below full opacity; a fully opaque caret is drawn without
		// one.
		if (getOpacity() < 1.0f)
			builder.applyComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()), getOpacity());

		double w = getRectangle().getWidth();
		double h = getRectangle().getHeight();
		// y grows downward here; flipShape turns it into the form's y-up space.
		GeneralPath caret = new GeneralPath();
		// For a 10 x 10 caret the path starts at (0,10), curves through the control point (4,7) to
		// the apex (5,0), comes down through (6,7) to (10,10), and returns through (5,6) to
		// (0,10). The last curve gives the notched base.
		caret.moveTo(0f, (float) h);
		caret.quadTo((float) (w * 0.4), (float) (h * 0.7), (float) (w / 2), 0f);
		caret.quadTo((float) (w * 0.6), (float) (h * 0.7), (float) w, (float) h);
		caret.quadTo((float) (w / 2), (float) (h * 0.6), 0f, (float) h);
		caret.closePath();

		builder.setFillColor(getColor());
		builder.setStrokeColor(Color.black);
		builder.setLineWidth(0.5f);
		// The 0.5-point black outline sits around the fill in the annotation's color.
		builder.paintShape(flipShape(caret));
	}

	/**
	 * The size is fixed by the caret, so there is nothing to lay out.
	 */
	@Override
	public void revalidate() {
	}

	@Override
	protected XmlElement createXmlNode() throws PDFException {
		return new XmlElement("caret");
	}

	/**
	 * Fills an annotation dictionary from the caret element of an XFDF file.
	 */
	protected static void importXml(XmlElement element, PdfDictionary dict) {
		// Only the subtype is written here; nothing else is read from the element.
		dict.put("Subtype", new PdfName("Caret"));
	}

	@Override
	public String getDefaultSubject() {
		return LocalizedStrings.getString("InsertText"); //$NON-NLS-1$
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * The caret is as wide as its rectangle.
	 */
	@Override
	protected void parseSubtypeFields(PdfDictionary annotDictionary, PageResources resources, FormOptions pageContext, double pageHeight) throws PDFException {
		// The width is truncated to whole points, so 12.7 gives 12; the height is not read.
		size = (int) getRectangle().getWidth();
	}
}
