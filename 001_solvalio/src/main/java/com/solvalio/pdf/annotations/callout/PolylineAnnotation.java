/*
 * Models a polyline markup annotation whose vertices are kept in page space, with y pointing down,
 * and are flipped to and from the PDF "Vertices" array, with y pointing up, by subtracting y from
 * the page height. Loading reads the vertices, border style, interior color and line endings,
 * hands the rest to the base class, then rebuilds the drawing path. revalidateRectangle derives
 * the bounds from the vertices, and revalidate builds linePath relative to those bounds. Edits set
 * the vertex list's modified flag so that writeActions rewrites "Vertices" only after a change.
 * The length measure sums the segment lengths, and the XML methods export and import the interior
 * color and vertices.
 */
package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Polyline;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.support.MarkupComponent;
import com.solvalio.xml.XmlElement;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PDFString;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.util.LocaleStrings;
import com.solvalio.pdfViewer.actions.IPDFActionHandler;
import com.solvalio.pdfViewer.resources.FormFieldContext;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JComponent;

public class PolylineAnnotation extends BaseAnnotation implements Polyline {
	/**
	 * Page-space vertices; its modified flag tells writeActions whether the dictionary's Vertices
	 * entry must be rebuilt.
	 */
	private VertexList vertices;
	private String intent;
	/**
	 * Recomputed on each setIntent call from a name comparison with PolyLineDimension, so it stays
	 * in step with intent.
	 */
	private boolean intentDimension;

	public PolylineAnnotation(double pageHeight, String intent) {
		super(pageHeight);
		setIntent(intent);

		vertices = new VertexList();
		linePath = new GeneralPath();
	}

	public PolylineAnnotation(String docID, String intent) {
		super(docID);
		setIntent(intent);

		vertices = new VertexList();
		linePath = new GeneralPath();
	}

	public PolylineAnnotation(String docID, Vector<Point2D> verts, String intent) {
		super(docID);
		setIntent(intent);

		// A null or empty vector gives an empty list, so revalidateRectangle falls back to a 1 by
		// 1 bounds at the origin.
		if (verts != null && verts.size() > 0) {
			vertices = new VertexList(verts);
		} else {
			vertices = new VertexList();
		}

		revalidateRectangle();
	}

	private void setIntent(String intent) {
		this.intent = intent;
		intentDimension = PdfUtil.namesEqual(intent, "PolyLineDimension"); //$NON-NLS-1$

		// A null intent still updates the field and the flag, but leaves the IT entry and the
		// measure untouched.
		if (intent != null) {
			dictionary.put("IT", new PdfName(intent)); //$NON-NLS-1$
			writeMeasure();
		}
	}

	@Override
	public PdfAnnotation getRootAnnotation() {
		// The root copy gets only the intent and the style, with no vertices and a null document
		// id.
		PolylineAnnotation pa = new PolylineAnnotation(null, getIntent());
		copyStyleTo(pa);

		return pa;
	}

	@Override
	public PdfAnnotation copy() {
		PolylineAnnotation pan = (PolylineAnnotation) super.copy();
		pan.setIntent(intent);

		// Coordinates are passed rather than the Point2D objects themselves, and they are appended
		// after setIntent has run on the copy.
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			pan.vertices.addVertex(vertices.getVertex(i).getX(), vertices.getVertex(i).getY());
		}

		return pan;
	}

	@Override
	public String getSubtype() {
		return "PolyLine"; //$NON-NLS-1$
	}

	public String getIntent() {
		return intent;
	}
	
	public boolean isIntentDimension() {
		return intentDimension;
	}	

	@Override
	public JComponent createComponent(Point2D p, IPDFActionHandler actionHandler) {
		return new MarkupComponent(this, p, actionHandler);
	}

	@Override
	public void revalidateRectangle() {
		double minx = 0;
		double miny = 0;
		double maxx = 0;
		double maxy = 0;

		// The extremes start at the first vertex rather than at zero so that they are not skewed
		// toward the origin.
		if (vertices.getVertexCount() > 0) {
			Point2D v = vertices.getVertex(0);
			minx = maxx = v.getX();
			miny = maxy = v.getY();

			for (int i = 0; i < vertices.getVertexCount(); i++) {
				v = vertices.getVertex(i);

				minx = Math.min(minx, v.getX());
				miny = Math.min(miny, v.getY());
				maxx = Math.max(maxx, v.getX());
				maxy = Math.max(maxy, v.getY());
			}
		}

		// The +1 keeps width and height at least 1; vertices (10,20) and (40,25) give x=10, y=20,
		// w=31, h=6.
		setBoundsAndRevalidate(minx, miny, maxx - minx + 1, maxy - miny + 1);
	}

	@Override
	public void revalidate() {
		// The path is built relative to the bounds origin; with origin (10,20), vertex (40,25)
		// becomes (30,5).
		double x = bounds.x;
		double y = bounds.y;

		GeneralPath gp = new GeneralPath();

		if (vertices.getVertexCount() > 0) {
			Point2D v = vertices.getVertex(0);
			gp.moveTo((float) (v.getX() - x), (float) (v.getY() - y));

			for (int i = 1; i < vertices.getVertexCount(); i++) {
				v = vertices.getVertex(i);
				gp.lineTo((float) (v.getX() - x), (float) (v.getY() - y));
			}
		}

		linePath = gp;
	}

	@Override
	public void shiftRectangle(double dx, double dy) {
		super.shiftRectangle(dx, dy);

		// Points move in place by the same offset as the bounds, so the bounds-relative path shape
		// is unchanged, but the stored PDF coordinates are now stale.
		for (int i = 0; i < vertices.getVertexCount(); i++) {
			Point2D p = vertices.getVertex(i);
			p.setLocation(p.getX() + dx, p.getY() + dy);
		}

		vertices.setModified(true);
	}

	@Override
	protected void loadMeasure(PdfDictionary dict, FormFieldContext ff, PageResources res, FormOptions fo, double pageHeight) throws PDFException {
		String contents = null;
		if (dict.get("Contents") != null) { //$NON-NLS-1$
			contents = ((PDFString) dict.get("Contents")).stringValue(); //$NON-NLS-1$
		}

		this.contents3 = contents;

		PdfArray va = (PdfArray) dict.get("Vertices"); //$NON-NLS-1$

		// Vertex y coordinates are flipped from PDF space into page space
		Vector<Point2D> verts = new Vector<Point2D>();
		if (va != null) {
			// Entries are read as x,y pairs; with pageHeight 792, a PDF y of 700 becomes page y
			// 92.
			for (int i = 0; i < va.size(); i += 2) {
				verts.add(new Point2D.Double(PdfUtil.toDouble(va.get(i)), pageHeight - PdfUtil.toDouble(va.get(i + 1))));
			}
		}

		vertices = new VertexList(verts);
		this.stroke = AnnotationUtil.createStroke((PdfDictionary) dict.get("BS")); //$NON-NLS-1$

		Color internalColor = AnnotationUtil.toColor((PdfArray) dict.get("IC")); //$NON-NLS-1$

		if (internalColor != null) {
			this.internalColor = internalColor;
		}

		PdfObject le = dict.get("LE"); //$NON-NLS-1$

		if (le != null && le instanceof PdfArray) {
			int[] endings = parseEndings((PdfArray) le);

			// Two zero endings mean that no ending shapes are built; otherwise the head shape
			// comes from the first segment and the tail shape from the last, each converted to
			// bounds-relative coordinates like the path.
			if (endings[0] != 0 || endings[1] != 0) {
				headType = endings[0];
				tailType = endings[1];
				
				float x1 = (float) (getVertices().getVertex(0).getX() - bounds.getX());
				float x2 = (float) (getVertices().getVertex(1).getX() - bounds.getX());
				float y1 = (float) (getVertices().getVertex(0).getY() - bounds.getY());
				float y2 = (float) (getVertices().getVertex(1).getY() - bounds.getY());
				headShape = createEndingShapes(endings[0], endings[1], x1, x2, y1, y2)[0];
				
				x1 = (float) (getVertices().getVertex(getVertices().getVertexCount()-2).getX() - bounds.getX());
				x2 = (float) (getVertices().getVertex(getVertices().getVertexCount()-1).getX() - bounds.getX());
				y1 = (float) (getVertices().getVertex(getVertices().getVertexCount()-2).getY() - bounds.getY());
				y2 = (float) (getVertices().getVertex(getVertices().getVertexCount()-1).getY() - bounds.getY());
				tailShape = createEndingShapes(endings[0], endings[1], x1, x2, y1, y2)[1];
			}
		}

		super.loadMeasure(dict, ff, res, fo, pageHeight);
		// Rebuilds linePath from the vertices just loaded.
		revalidate();
	}

	@Override
	public void drawAnnotation(Graphics _g, boolean isPrinting) {
		Graphics2D g2d = (Graphics2D) _g;
		// A stored appearance stream takes precedence over drawing the path and endings directly.
		if (getAppearance() != null) {
			paintAppearance(g2d);
		} else {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			g2d.setColor(getColor());
			g2d.setStroke(getStroke());

			g2d.draw(linePath);

			paintEndings(g2d);
		}
	}

	@Override
	public void updateContents() {
		// The raw length is scaled by conversionFactor before it is formatted into the contents
		// text.
		setContents(formatMeasure(computeLength() * conversionFactor, getDistanceFactors()));
	}

	@Override
	public double computeLength() {
		// The length field is reset and cached here, so getLength returns the last computed value;
		// zero or one vertex gives 0, and (0,0),(3,4),(3,10) gives 5 + 6 = 11.
		length = 0;

		for (int i = 1; i < vertices.getVertexCount(); i++) {
			length += vertices.getVertex(i - 1).distance(vertices.getVertex(i));
		}

		return length;
	}

	@Override
	public double getLength() {
		return length;
	}

	@Override
	public void setPageHeight(double ph) {
		// A new height changes every flipped y coordinate, so the Vertices entry is marked for
		// rewriting.
		if (ph != pageHeight) {
			super.setPageHeight(ph);
			vertices.setModified(true);
		}
	}

	@Override
	public void writeActions(PdfDictionary outAnnot) throws PDFException {
		super.writeActions(outAnnot);

		if (vertices.isModified()) {
			PdfArray polyl = new PdfArray();

			for (int i = 0; i < vertices.getVertexCount(); i++) {
				Point2D p = vertices.getVertex(i);
				polyl.add(new PdfReal(p.getX()));
				// Reverses the flip done when loading, turning page y back into PDF y.
				polyl.add(new PdfReal(pageHeight - p.getY()));
			}

			dictionary.put("Vertices", polyl); //$NON-NLS-1$
			vertices.setModified(false);
		}
	}

	@Override
	protected XmlElement toElement() throws PDFException {
		XmlElement recordElement = new XmlElement("polyline"); //$NON-NLS-1$

		AnnotationUtil.putHexColor(recordElement, "interior-color", getInternalColor()); //$NON-NLS-1$

		// Add the vertices
		if (dictionary.get("Vertices") != null) { //$NON-NLS-1$
			PdfArray polyl = (PdfArray) dictionary.get("Vertices"); //$NON-NLS-1$
			// Each pair is written as x,y followed by a semicolon, including after the last pair.
			String vertices = ""; //$NON-NLS-1$
			if (polyl != null) {
				for (int i = 0; i < polyl.size(); i += 2) {
					vertices += AnnotationUtil.numberFormat.format(PdfUtil.toDouble(polyl.get(i)))
							+ "," + AnnotationUtil.numberFormat.format(PdfUtil.toDouble(polyl.get(i + 1))) + ";"; //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			AnnotationUtil.addNamedValue(recordElement, "vertices", vertices); //$NON-NLS-1$
		}

		return recordElement;
	}

	/**
	 * Works in the opposite direction from toElement, turning the XML interior color, vertices and
	 * line endings into dictionary entries.
	 */
	static protected void applyXmlElement(XmlElement elem, PdfDictionary dict) throws PDFException {
		dict.put("Subtype", new PdfName("PolyLine")); //$NON-NLS-1$ //$NON-NLS-2$

		if (elem.getAttribute("interior-color") != null) { //$NON-NLS-1$
			dict.put("IC", AnnotationUtil.parseColor(elem.getAttribute("interior-color"))); //$NON-NLS-1$ //$NON-NLS-2$
		}

		XmlElement vertices = elem.getChild("vertices"); //$NON-NLS-1$
		if (vertices != null) {
			dict.put("Vertices", AnnotationUtil.parseNumberList(vertices.getText())); //$NON-NLS-1$
		}

		writeLineEndings(elem, dict);
	}
	
	@Override
	public Vertices getVertices() {
		return vertices;
	}
	
	@Override
	public String getDefaultSubject() {
		// The dimension intent takes the Perimeter subject; every other intent takes Polyline.
		if ( isIntentDimension()) {
			return LocaleStrings.getString("Perimeter"); //$NON-NLS-1$
		}
		
		return LocaleStrings.getString("Polyline"); //$NON-NLS-1$
	}
}
