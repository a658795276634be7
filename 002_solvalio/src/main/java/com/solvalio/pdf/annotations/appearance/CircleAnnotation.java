package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.Circle;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.actions.BaseAnnotationComponent;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.xml.XmlElement;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Date;

import javax.swing.JComponent;

public class CircleAnnotation extends MeasuredLineAnnotation implements Circle {

	public CircleAnnotation(double pageHeight, DocumentContext docContext) {
		super(pageHeight, docContext);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
	}
	
	public CircleAnnotation(String compName, DocumentContext docContext) {
		super(compName, docContext);
		creationDate = new Date();
		dictionary.put("CreationDate", RectUtil.formatDate(creationDate));
		// Only this constructor sets the subtype; getSubtype always answers "Circle" anyway.
		setSubtype("Circle");
	}
	
	@Override
	public String getSubtype() {
		return "Circle";
	}

	/**
	 * Create a copy of this annotation
	 */
	@Override
	public BaseAnnotation copy() {
		// The copy is a new instance with page height 0; only copyCreatorTo transfers state.
		CircleAnnotation clone = new CircleAnnotation(0d, documentContext);
		copyCreatorTo(clone);
		return clone;
	}

	/**
	 * A new circle with the creator and style of this one, for the next shape of a sticky tool.
	 */
	@Override
	public BaseAnnotation getSource() {
		CircleAnnotation next = new CircleAnnotation((String) null, documentContext);
		copyCreatorTo(next);
		return next;
	}

	@Override
	public JComponent createComponent(Point2D location, IPDFActionHandler actionHandler) {
		return new BaseAnnotationComponent(this, location, actionHandler);
	}

	
	@Override
	public void revalidate() {
		// Create the shape to be displayed
		double borderWidth = getBorderWidth();
		
		//border line width
		double start = (borderWidth / 2);
		// Insets the ellipse by half the border so the stroke stays inside the rectangle; a width
		// of 100 with border 2 gives start 1 and width 98. Math.max keeps the size at least
		// borderWidth.
		double width = Math.max(borderWidth, rectangle.width - borderWidth);
		double height = Math.max(borderWidth, rectangle.height - borderWidth);
		if (borderStyle == 'C' && cloudIntensity > 0) {
			//Cloud style: inset the ellipse by the cloud intensity
			 start = (borderWidth / 2) + (cloudIntensity * 4);
			 width = Math.max(borderWidth, rectangle.width - borderWidth) - (cloudIntensity * 4 * 2);
			 height = Math.max(borderWidth, rectangle.height - borderWidth) - (cloudIntensity * 4 * 2);
			 
			 //Ellipse perimeter, Ramanujan approx
			 double a = width / 2;
			 double b = height / 2;
			 // For a circle (a = b = r) this gives exactly 2πr.
			 double e = Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (a + 3 * b)));
			 
			 //Get the number of cloud lobes for the line
			 double lobes = Math.round(e / (cloudIntensity * 7));
			 
			 //How wide in degrees of each arc
			 double arcAngle = 360.0 / lobes;
			 
			 //Draw the cloud as lines
			 Vertices vertices = new Vertices();
			 // Goes to lobes + 1 so the last arc start returns to the starting angle.
			 for (int i = 0; i < lobes + 1; i++) {
				 Arc2D.Double bounds = new Arc2D.Double(start, start, width, height, i * arcAngle, (i + 1) * arcAngle, Arc2D.CHORD);
				 Point2D arcStart = bounds.getStartPoint();
				 vertices.addVertex(arcStart.getX(), arcStart.getY());
			}
			
			//Generate the path
			GeneralPath path = new GeneralPath();
			
			//Add the first points
			if (vertices.getVertexCount() > 0) {
				//create a line between the vertices
				Point2D startPoint = vertices.getVertex(0);
				// A copy of the first point is appended so the loop also draws the closing
				// segment; it is removed again below.
				vertices.addVertex(startPoint.getX(), startPoint.getY());
				float firstX = (float) (startPoint.getX());
				float firstY = (float) (startPoint.getY());
				path.moveTo(firstX, firstY);
				for (int i = 1; i < vertices.getVertexCount(); i++) {
					Point2D p1 = vertices.getVertex(i - 1);
					Point2D p2 = vertices.getVertex(i);
					float x2 = (float) (p2.getX());
					float y2 = (float) (p2.getY());
					float x1 = (float) (p1.getX());
					float y1 = (float) (p1.getY());
					 appendCurveSegments(x1, x2, y1, y2, path, 0, 0, vertices, i - 1);
				}

				// Drop the vertex that repeats the first point
				vertices.removeVertex(vertices.getVertexCount() - 1);
				lineShape = path;
			}
		} else {
			// Without a cloud border the shape is a plain full ellipse.
			Arc2D.Double squiggle = new Arc2D.Double(start, start, width, height, 0, 360, Arc2D.CHORD);
			lineShape = squiggle;
		}
	}
	
	@Override
	protected XmlElement createXmlNode() throws PDFException {
		XmlElement xmlElement = new XmlElement("circle");
		CommentExporter.writeColor(xmlElement, "interior-color", getInternalColor());
		return xmlElement;
	}

	/**
	 * Get the name to be used for displaying this annotation in the object panel.
	 */
	@Override
	public String getDefaultSubject() {
		return Messages.LocalizedStrings.getString("Circle"); //$NON-NLS-1$
	}

	/**
	 * Get this annotation's creation date
	 */
	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	protected static void writeStyle(XmlElement shapeElement, PdfDictionary annotDic) throws PDFException {
		// Set the subtype
		annotDic.put("Subtype", new PdfName("Circle"));
		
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
		// lineShape is not read from the dictionary; it is rebuilt after loading.
		super.parseSubclassFields(pdfDict, docInfo, pdfPage, pageHeight);
		
		//Create the shape to be displayed when loaded
		revalidate();
	}

}
