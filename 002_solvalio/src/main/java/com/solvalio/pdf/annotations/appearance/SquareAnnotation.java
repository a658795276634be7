/*
 * Rectangle annotation that turns its bounds and border into the shape it draws. revalidate
 * computes lineShape, which is either a plain rectangle inset by half the border or a cloud path
 * built by appendCurveSegments along a further inset rectangle. Parsing reads the interior colour
 * from IC and then rebuilds the shape. copy, getSource and copyStyleTo create or fill new squares
 * that inherit creator and style, including fillInterior. The interior colour also decides whether
 * the square counts as an area highlight, and it is exported to XFDF.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.Square;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;

import javax.swing.JComponent;

/**
 * Rectangle annotation (subtype /Square). Its outline is inset inside the rectangle by half the
 * border width, so the whole stroke stays inside; a cloudy border runs along a rectangle inset by
 * four times the cloud intensity. A square with an interior color is an area highlight.
 */
public class SquareAnnotation extends MeasuredLineAnnotation implements Square {

	/**
	 * Carried to other squares by copyStyleTo; it is false for a new square.
	 */
	private boolean fillInterior = false;

	public SquareAnnotation(double pageHeight, DocumentContext docContext) {
		super(pageHeight, docContext);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
	}

	/**
	 * Unlike the page-height constructor, this one also sets the Subtype entry explicitly.
	 */
	public SquareAnnotation(String compName, DocumentContext docContext) {
		super(compName, docContext);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		setSubtype("Square");
	}

	@Override
	public String getSubtype() {
		return "Square";
	}

	/**
	 * Create a copy of this annotation
	 */
	@Override
	public BaseAnnotation copy() {
		// The new square has page height 0 and takes only what copyCreatorTo carries; the geometry
		// of this square is not copied here.
		SquareAnnotation clone = new SquareAnnotation(0d, documentContext);
		copyCreatorTo(clone);
		return clone;
	}

	/**
	 * A new square with the creator and style of this one, for the next shape of a sticky tool.
	 */
	@Override
	public BaseAnnotation getSource() {
		// The cast selects the String constructor, which also sets the Subtype.
		SquareAnnotation next = new SquareAnnotation((String) null, documentContext);
		copyCreatorTo(next);
		return next;
	}

	@Override
	protected void copyStyleTo(BaseAnnotation dest) {
		// super copies the shared style first; the cast that follows requires dest to be a
		// SquareAnnotation.
		super.copyStyleTo(dest);

		((SquareAnnotation) dest).setFillInterior(isFillInterior());
	}

	@Override
	public JComponent createComponent(Point2D location, IPDFActionHandler actionHandler) {
		return new BaseAnnotationComponent(this, location, actionHandler);
	}

	@Override
	public void revalidate() {
		double borderWidth = getBorderWidth();

		// Bounds 100x50 with border 4 give a rectangle at (2,2) sized 96x46; neither side drops
		// below the border width.
		double start = borderWidth / 2;
		// Math.max keeps each side at least the border width: bounds 3 wide with border 4 give
		// width 4, not -1.
		double width = Math.max(borderWidth, rectangle.width - borderWidth);
		double height = Math.max(borderWidth, rectangle.height - borderWidth);

		if (borderStyle == 'C') {
			// Cloud style: the arcs run between the corners of a rectangle inset by the cloud
			// intensity, so they stay inside the bounds.
			double inset = cloudIntensity * 4;
			// Border 4, intensity 2 and bounds 100x50 give start 2 and inset 8, so the corners run
			// from (10,10) to (90,40).
			double x = start + inset;
			double y = start + inset;
			double endX = start + width - inset;
			double endY = start + height - inset;

			// The corners are added in order around the rectangle, starting at the start corner,
			// so consecutive vertices form its sides.
			Vertices vertices = new Vertices();
			vertices.addVertex(x, y);
			vertices.addVertex(endX, y);
			vertices.addVertex(endX, endY);
			vertices.addVertex(x, endY);

			GeneralPath path = new GeneralPath();
			Point2D first = vertices.getVertex(0);
			// The first corner is appended so the last side is drawn too; it is removed again
			// below.
			vertices.addVertex(first.getX(), first.getY());
			path.moveTo((float) first.getX(), (float) first.getY());
			// With the closing corner there are five vertices, giving four sides, each from vertex
			// i-1 to vertex i.
			for (int i = 1; i < vertices.getVertexCount(); i++) {
				Point2D p1 = vertices.getVertex(i - 1);
				Point2D p2 = vertices.getVertex(i);
				// The arguments go x1, x2, y1, y2, then the path, two zeros, the vertices and the
				// index of the side's first vertex.
				appendCurveSegments((float) p1.getX(), (float) p2.getX(), (float) p1.getY(), (float) p2.getY(), path, 0, 0,
						vertices, i - 1);
			}
			vertices.removeVertex(vertices.getVertexCount() - 1);
			lineShape = path;
		} else {
			// Without the cloud style, the shape is the inset rectangle itself.
			lineShape = new Rectangle2D.Double(start, start, width, height);
		}
	}

	/**
	 * True if the square is filled (it has an interior color): such a square is an area
	 * highlight.
	 */
	public boolean isAreaHighlight() {
		return getInternalColor() != null;
	}

	/**
	 * True if the square measures an area (it carries a /Measure dictionary).
	 */
	public boolean isDimension() {
		return getRatio() != null;
	}

	/**
	 * True if the border is drawn as clouds (/BE /S /C).
	 */
	public boolean hasCloudBorder() {
		return borderStyle == 'C';
	}

	@Override
	protected XmlElement createXmlNode() throws PDFException {
		XmlElement xmlElement = new XmlElement("square");
		// The interior colour is written as the interior-color attribute, the same name importXml
		// reads back.
		CommentExporter.writeColor(xmlElement, "interior-color", getInternalColor());
		return xmlElement;
	}

	public void setFillInterior(boolean parseBoolean) {
		fillInterior = parseBoolean;
	}

	public boolean isFillInterior() {
		return fillInterior;
	}

	/**
	 * Get the name to be used for displaying this annotation in the object panel.
	 */
	@Override
	public String getDefaultSubject() {
		return Messages.LocalizedStrings.getString("Square"); //$NON-NLS-1$
	}

	/**
	 * Get this annotation's creation date
	 */
	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Fills an annotation dictionary from the square element of an XFDF file: the subtype and the
	 * interior color.
	 */
	protected static void importXml(XmlElement shapeElement, PdfDictionary annotDic) throws PDFException {
		// The Subtype is set to Square whatever the element holds; IC is added only when the
		// element has an interior-color attribute.
		annotDic.put("Subtype", new PdfName("Square"));

		if (shapeElement.getAttribute("interior-color") != null) {
			annotDic.put("IC", CommentExporter.parseColorArray(shapeElement.getAttribute("interior-color")));
		}
	}

	@Override
	protected void parseSubtypeFields(PdfDictionary annotDic, PageResources docInfo, FormOptions pdfPage, double pageHeight) throws PDFException {
		// The interior colour is replaced only when one is parsed from IC.
		Color interior = CommentExporter.parseColor((PdfArray) annotDic.get("IC"));
		if (interior != null) {
			this.internalColor = interior;
		}
	}

	/**
	 * Completes parsing of the annotation and creates the shape to be displayed.
	 */
	@Override
	protected void parseSubclassFields(PdfDictionary pdfDict, PageResources docInfo, FormOptions pdfPage, double pageHeight) throws PDFException {
		super.parseSubclassFields(pdfDict, docInfo, pdfPage, pageHeight);

		// The shape is rebuilt after super has parsed its fields, so revalidate works from the
		// parsed values rather than from the constructor's defaults.
		revalidate();
	}

}
