/*
 * Polygon markup annotation, also used for area measurement when its intent is "PolygonDimension".
 * Its vertices are kept in page coordinates with y flipped against the page height.
 * revalidateRectangle derives the bounds from the vertices, and revalidate draws the outline
 * relative to those bounds. loadFromDictionary reads the vertices by flipping each y, and
 * writeActions writes them back the same way whenever the vertex list is flagged as modified.
 * computeArea stores its result in scaleY, which getArea and setArea share.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.xml.XmlElement;
import com.solvalio.licensing.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Polygon;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.support.MarkupComponent;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JComponent;

public class PolygonAnnotation extends ShapeAnnotation implements Polygon {

	/**
	 * Points in page space with y measured downward, converted to and from PDF space using
	 * pageHeight.
	 */
	private VertexList vertices;

	private String intent;
	/**
	 * Cached result of comparing the intent with "PolygonDimension"; it selects the "Area" default
	 * subject.
	 */
	private boolean intentDimension;
	private String borderEffectStyle;
	private int borderIntensity;
	/**
	 * When true, the outline is closed and computeArea can return a non-zero value.
	 */
	private boolean closed = true;
	

	
	public PolygonAnnotation(double pageHeight, String intent) {
		super(pageHeight);
		setIntent(intent);
		
		vertices = new VertexList();
		linePath = new GeneralPath();
		
	}

	public PolygonAnnotation(String contents, String intent) {
		super(contents);
		setIntent(intent);
		
		vertices = new VertexList();
		linePath = new GeneralPath();
		
	}		
	
	public PolygonAnnotation(String contents, Vector points, String intent)
	{
		super(contents);
		
		setIntent(intent);
		
		if (points != null && points.size() > 0) {
			vertices = new VertexList(points);
		} else {
			vertices = new VertexList();
		}

		// Sizes the bounds to the given points, which in turn rebuilds the outline.
		revalidateRectangle();
	}

	
	private void setIntent(String intent) {
		this.intent = intent;
		// A null intent simply clears the flag and leaves the IT entry of the dictionary as it
		// was.
		intentDimension = PdfUtil.safeEquals(this.intent, "PolygonDimension");
		
		if (this.intent != null) {
			dictionary.put("IT", new PdfName(this.intent));
			writeMeasure();
		}
	}
	

	/* copy with the style, intent, border effect and vertices */
	@Override
	public AbstractAnnotation copy() {
		PolygonAnnotation copy = (PolygonAnnotation)super.copy();
		copy.setIntent(intent);
		copy.setBorderEffect(borderEffectStyle, borderIntensity);
		copy.setClosed(closed);
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			// Coordinates are passed as numbers, so the copy never holds this annotation's point
			// objects.
			copy.vertices.addVertex(vertices.getVertex(i).getX(), vertices.getVertex(i).getY());
		}
		return copy;
	}

	/* open polygon without vertices, carrying only the style */
	@Override
	public AbstractAnnotation getRootAnnotation() {
		PolygonAnnotation copy = new PolygonAnnotation(null, getIntent());
		copy.setClosed(false);
		copyStyleTo(copy);
		return copy;
	}
	
	@Override
	public String getSubtype() {
		return "Polygon";
	}

	@Override
	public JComponent createComponent(Point2D pageOffset, IPDFActionHandler actionHandler) {
		return new MarkupComponent(this, pageOffset, actionHandler);
	}

	/**
	 * set border effect
	 */
	public void setBorderEffect(String style, int intensity) {
		borderEffectStyle = style;
		borderIntensity = intensity;
	}
	
	/**
	 * returns the annotation intent, if there is any
	 * @return
	 */
	public String getIntent() {
		return intent;
	}

	public boolean isIntentDimension() {
		return intentDimension;
	}
	
	/**
	 * 
	 * rectangle calculated from the vertices
	 */
	public void revalidateRectangle() {
		// With no vertices the bounds become (0,0,1,1). The +1 keeps width and height positive for
		// a single point or collinear points. For (10,20), (50,20) and (30,60) the bounds are
		// (10,20,41,41).
		double minx = 0, miny = 0, maxx = 0, maxy = 0;
		if (vertices.getVertexCount() > 0) {
			Point2D p = vertices.getVertex(0);
			minx = maxx = p.getX(); 
			miny = maxy = p.getY();
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				p = vertices.getVertex(i);
				minx = Math.min(minx, p.getX());
				miny = Math.min(miny, p.getY());
				maxx = Math.max(maxx, p.getX());
				maxy = Math.max(maxy, p.getY());
			}
		}
		
		setBoundsAndRevalidate(minx, miny, maxx-minx + 1, maxy - miny +1);
	}
	
	/**
	 * set closed
	 * @param closed
	 */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}
	/**
	 * 
	 * @return is close annotations
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * 
	 * shape based on the vertices, relative to the bounds
	 */
	@Override
	public void revalidate() {
		
		double x1 = bounds.x;
		double y1 = bounds.y;

		GeneralPath path = new GeneralPath();
		
		if (vertices.getVertexCount() > 0) {
			
			Point2D p = vertices.getVertex(0);
			
			// Points are made relative to the bounds origin: with bounds at (10,20), vertex
			// (30,60) becomes (20,40). The float casts follow GeneralPath's float coordinates.
			path.moveTo((float) (p.getX() - x1), 
						(float) (p.getY() - y1)); 
		
		
			for (int i = 1; i < vertices.getVertexCount(); i++) {
				
				p = vertices.getVertex(i);
				
				// Both branches draw the same straight segment; the border-effect branch only logs
				// the intensity in addition.
				if (borderEffectStyle == null) {
					
					path.lineTo( 
						(float)(p.getX() - x1), 
					    (float)(p.getY() - y1));
				} else {

					LicenseValidator.debugLog(Integer.toString(borderIntensity));
					
					path.lineTo( 
							(float)(p.getX() - x1), 
						    (float)(p.getY() - y1));
				}
			} 
			
			if (closed) {
				path.closePath();
			}
			
		}
		
		linePath = path;
	}
	
	/**
	 * shift any polygon coordinates with offset specified.
	 */
	@Override
	public void shiftRectangle(double offsetx, double offsety) {
		// Bounds are shifted by the superclass; the vertices are then moved in place by the same
		// offset so they stay in step with the bounds.
		super.shiftRectangle(offsetx, offsety);
		
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			Point2D p = vertices.getVertex(i);
			p.setLocation(p.getX() +offsetx, p.getY() + offsety);
		}
	}

	@Override
	public void updateContents() {
		// Area is scaled by the square of the length factor: factor 2 and area 10 give 40.
		setContents(formatMeasure(computeArea() * Math.pow(conversionFactor, 2), getAreaFactors()));
	}
	
	@Override
	public void setArea(double area) {
		// scaleY doubles as the stored area, and the next computeArea overwrites it.
		scaleY = area;
	}
	
	@Override
	protected void loadFromDictionary(PdfDictionary dict, FormFieldContext formFieldContext, PageResources resources, FormOptions formOptions, double pageHeight) throws PDFException {
		PdfObject cont = dict.get("Contents");
		contents3 = cont == null? null : ((PDFString)cont).getText();
		
		PdfArray verticArr = (PdfArray)dict.get("Vertices");
		
		Vector vv = new Vector();
		if (verticArr != null) {
			for (int i = 0; i < verticArr.size(); i+=2) {
				// PDF y runs upward, so it is flipped: with page height 792, PDF y 700 becomes 92.
				// Entries are read in x,y pairs.
				vv.add(new Point2D.Double(PdfUtil.toDouble(verticArr.get(i)), 
								pageHeight - PdfUtil.toDouble(verticArr.get(i+1))));
			}
		} 
				
		vertices = new VertexList(vv);
		
		stroke = AnnotationFormats.createStroke( (PdfDictionary) dict.get("BS") );
		
		// BorderEffect
		if (dict.get("BE") != null) {
			
			PdfDictionary bedict = (PdfDictionary)dict.get("BE");
			PdfName bedictStyle = (PdfName)bedict.get("S");
			// A BE dictionary without S leaves the border effect unset.
			if (bedictStyle != null) {
				int intens = PdfUtil.toInt(bedict.get("I"));
				borderEffectStyle = bedictStyle.getName();
				borderIntensity = intens;
			}
		} 
		
		java.awt.Color c = AnnotationFormats.toColor( (PdfArray) dict.get("IC") );
		if (c != null) {
			internalColor = c;
		}

		// The superclass load runs after the vertices and stroke are set; revalidate then rebuilds
		// the outline against the loaded bounds.
		super.loadFromDictionary(dict, formFieldContext, resources, formOptions, pageHeight);
		revalidate();
	}
	
	
	@Override
	public void setPageHeight(double height) {
		if (height != pageHeight) {
			super.setPageHeight(height);
			// Stored vertices depend on the page height through the y flip, so they are flagged to
			// be rewritten by the next writeActions.
			vertices.setModified(true);
		}
	}


	@Override
	public void writeActions(PdfDictionary dict) throws PDFException {
		
		super.writeActions(dict);
		
		// Vertices are written only when flagged; the flag is cleared afterwards so unchanged
		// vertices are not rewritten.
		if (vertices.isModified()) {
			PdfArray vertArr = new PdfArray();
			for (int i = 0; i < vertices.getVertexCount(); i++) {
				Point2D p = vertices.getVertex(i);
				vertArr.add(new PdfReal(p.getX()));
				vertArr.add(new PdfReal(pageHeight - p.getY()));
			}
			
			dictionary.put("Vertices", vertArr);
			vertices.setModified(false);
			
		}
	}

	@Override
	protected XmlElement toElement() throws PDFException {
		
		XmlElement aelement = new XmlElement("polygon");
	
		AnnotationFormats.putHexColor(aelement, "interior-color", getInternalColor());
	
		// Reads the Vertices stored in the dictionary, in PDF coordinates, rather than the
		// in-memory points. The array [10 20 30 40] becomes "10,20;30,40;" with each number
		// formatted by decimalFormat.
		if (dictionary.get("Vertices")!= null) {
			
			PdfArray vertArr = (PdfArray)dictionary.get("Vertices");
			
			// vertices as "x,y;" pairs
			String vertices = "";
			if (vertArr != null) {
				
				for (int i = 0; i < vertArr.size(); i += 2) {
					vertices += AnnotationFormats.decimalFormat.format(PdfUtil.toDouble(vertArr.get(i))) + "," +
								AnnotationFormats.decimalFormat.format(PdfUtil.toDouble(vertArr.get(i+1))) + ";";
				}
			}
			
			AnnotationFormats.addNamedValue(aelement, "vertices", vertices);
		}
		
		return aelement;
	}
	
	protected static void fromXmlElement( XmlElement ae, PdfDictionary dictionary ) throws PDFException {
		dictionary.put("Subtype", new PdfName("Polygon"));
		
		// internal color
		if (ae.getAttribute("interior-color") != null) {
			dictionary.put("IC", AnnotationFormats.hexToColorArray(ae.getAttribute("interior-color")) );
		}
		
		XmlElement vert = ae.getChild("vertices");
		if (vert != null) {
			dictionary.put("Vertices", AnnotationFormats.parseNumberList(vert.getText()));
		}				
		
		// Only the "cloudy" style creates a border effect. A missing intensity defaults to 2, and
		// a non-integer intensity makes Integer.parseInt throw NumberFormatException.
		if (ae.getAttribute("style") != null && ae.getAttribute("style").equals("cloudy")) {
			PdfDictionary bs = new PdfDictionary();
			bs.put("S", new PdfName("C"));
			
			String debint = ae.getAttribute("intensity");
			
			if (debint != null) {
				bs.put("I", new PdfReal( Integer.parseInt(debint))); // BorderEffectIntensity
			} else {
				bs.put("I", new PdfReal(2));
			}
			
			dictionary.put("BE", bs); // Border Effect Dictionary
		}
	}

	/**
	 * calculate area
	 */
	
	@Override
	public double computeArea() {
		scaleY = 0;

		// Shoelace formula, used only for closed polygons with at least three vertices; otherwise
		// the area is 0. For (0,0), (4,0) and (4,3) the terms sum to 12, which is halved to 6.
		// Math.abs makes the result independent of vertex order.
		if (isClosed() && vertices.getVertexCount() > 2) {
			for (int i = 0; i < vertices.getVertexCount() - 1; i++) {
					Point2D p = vertices.getVertex(i);
					Point2D p1 = vertices.getVertex(i+1);					
					scaleY += p.getX() * (p1.getY()) - p1.getX() * (p.getY());
			}
			Point2D p = vertices.getVertex(0);
			Point2D p1 = vertices.getVertex(vertices.getVertexCount() - 1);					
			// Closing term from the last vertex back to the first.
			scaleY += p1.getX() * (p.getY()) - p.getX() * (p1.getY());
			
			scaleY *= 0.5;
			scaleY = Math.abs(scaleY);
		}
		
		return scaleY;
	}


	@Override
	public double getArea() {
		return scaleY;
	}
	
	
	@Override
	public Vertices getVertices() {
		return vertices;
	}
	
	@Override
	public String getDefaultSubject() {
		if (isIntentDimension()) {
			return LocaleStrings.messages.getString("Area");
		} else {
			return LocaleStrings.messages.getString("Polygon");
		}
	}
}
