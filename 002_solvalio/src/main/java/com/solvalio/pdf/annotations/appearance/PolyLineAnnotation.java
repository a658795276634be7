/*
 * Models a polyline annotation: an ordered list of vertices joined by straight segments, with
 * optional head and tail ending styles and an optional dimension intent that turns it into a
 * measured perimeter. Parsing reads the flat Vertices array into page space, flipping y against
 * the page height, and also reads IC and LE. createShape then builds the outline relative to the
 * annotation rectangle and appends ending shapes taken from the first and last segments. The
 * line-ending setters keep headFillMode and tailFillMode in step with the LE dictionary entry,
 * while the XML methods convert between the dictionary's Vertices and IC entries and a polyline
 * XML element. computeLength sums scaled segment lengths, and prepareDimension formats that total
 * into the contents.
 */
package com.solvalio.pdf.annotations.appearance;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.IPDFActionHandler;
import com.solvalio.pdf.annotations.Polyline;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdfViewer.resources.FormOptions;
import com.solvalio.pdfViewer.resources.PageResources;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.dialogs.Messages.LocalizedStrings;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.dialogs.RectUtil;
import com.solvalio.pdfViewer.font.FontBase;
import com.solvalio.xml.XmlElement;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * This object corresponds to PDF annotation object PolyLine, a series of
 * connected line segments drawn on a page.
 * 
 */
public class PolyLineAnnotation extends DimensionAnnotation implements
		Polyline {
	/**
	 * True only for the dimension intent; it is set by setIntent, read through isIntentDimension,
	 * and also decides the default subject.
	 */
	private boolean polylineDimension;
	/**
	 * The sum of the segment lengths at the last computeLength call.
	 */
	private double length;
	/**
	 * Property keys that can change for a polyline annotation, e.g. the line
	 * ending styles.
	 */
	private static final Vector<AnnotationHost.LineEndingType> propertyKeys = new Vector<AnnotationHost.LineEndingType>();
	static {
		// The vector is static, so every polyline returns this same list from getTransferables, in
		// the order added here.
		propertyKeys.add(AnnotationHost.colorKey);
		propertyKeys.add(AnnotationHost.lineWidthKey);
		propertyKeys.add(AnnotationHost.opacityKey);
		propertyKeys.add(AnnotationHost.borderStyleKey);
		propertyKeys.add(AnnotationHost.lineStartKey);
		propertyKeys.add(AnnotationHost.lineEndKey);
	
	}

	public PolyLineAnnotation(double pageHeight, String intent,
			DocumentContext documentContext) {
		super(pageHeight, documentContext);
		// The creation time is kept both in the field and as the dictionary's CreationDate entry.
		creationDate = new Date();
		dictionary.set("CreationDate", RectUtil.formatDate(creationDate));
		setIntent(intent);
		vertices = new Vertices();
		lineShape = new GeneralPath();
	}

	/**
	 * Unlike the page-height constructor, this one sets a default subject; setIntent must run
	 * first because getDefaultSubject reads the dimension flag that setIntent sets.
	 */
	public PolyLineAnnotation(String author, String intent,
			DocumentContext documentContext) {
		super(author, documentContext);
		creationDate = new Date();
		dictionary.set("CreationDate", RectUtil.formatDate(creationDate));
		setIntent(intent);
		setSubject(getDefaultSubject());
		vertices = new Vertices();
		lineShape = new GeneralPath();
	}

	/**
	 * Creates a new annotation using a set of points.
	 */
	public PolyLineAnnotation(String originalAuthor, Vertices vertices,
			String intent, DocumentContext documentContext) {
		// The given Vertices object is kept, not copied, so later changes to it move this
		// annotation; a null or empty list is replaced by a fresh one.
		super(originalAuthor, documentContext);
		creationDate = new Date();
		dictionary.set("CreationDate", RectUtil.formatDate(creationDate));
		setIntent(intent);

		if (vertices != null && vertices.getVertexCount() > 0) {
			this.vertices = vertices;
		} else {
			this.vertices = new Vertices();
		}
		revalidateRectangle();
	}

	/**
	 * A null intent clears the dimension flag but leaves any existing IT entry alone and writes no
	 * Measure dictionary.
	 */
	private void setIntent(String intent) {
		customName = intent;
		polylineDimension = PdfUtil.safeEquals(customName, "PolyLineDimension");
		
		if (customName != null) {
			dictionary.set("IT", new PdfName(customName));

			// The casts choose which setMeasureEntry overload receives the two nulls.
			setMeasureEntry((String) null, (Object) null);
		}
	}

	/**
	 * Creates a new polyline annotation with the same intent.
	 */
	@Override
	public BaseAnnotation getSource() {
		// Passing null as the first argument selects the author constructor, since a double cannot
		// be null, so the new annotation also gets a default subject for its intent.
		PolyLineAnnotation pla = new PolyLineAnnotation(null, getIntent(),
				documentContext);
		copyCreatorTo(pla);

		return pla;
	}

	/**
	 * Creates a deep clone of this annotation
	 */
	@Override
	public BaseAnnotation copy() {
		PolyLineAnnotation pla = (PolyLineAnnotation) super.copy();
		pla.setIntent(customName);

		// Coordinates are passed rather than the point objects, so the copy's vertices move
		// independently of these.
		for (int i = 0; i < vertices.getVertexCount(); ++i) {
			pla.vertices.addVertex(vertices.getVertex(i).getX(), vertices
					.getVertex(i).getY());
		}
		return pla;
	}

	/**
	 * Returns the subtype of this annotation - PolyLine
	 */
	@Override
	public String getSubtype() {
		return "PolyLine";
	}

	/**
	 * Returns the intent of this annotation if any. e.g PolyLineDimension
	 */
	@Override
	public String getIntent() {
		return customName;
	}

	@Override
	public boolean isIntentDimension() {
		return polylineDimension;
	}

	/**
	 * Creates a component for editing the annotation on the screen.
	 * 
	 * @param pt
	 *            location of the pointer when component is created.
	 * @param actionHandler
	 *            action handler for button style annotations.
	 */
	@Override
	public JComponent createComponent(Point2D pt, IPDFActionHandler actionHandler) {
		return new com.solvalio.pdf.annotations.actions.ShapeAnnotationComponent(this, pt, actionHandler);
	}

	/**
	 * Creates a sub-path for this annotation's fill and outline based on the
	 * points in the vertices.
	 */
	@Override
	protected GeneralPath createShape() {
		// The path is built relative to the rectangle origin: a vertex at (120, 300) with the
		// rectangle at (100, 250) becomes (20, 50).
		double xOfs = rectangle.x;
		double yOfs = rectangle.y;
		
		GeneralPath main = new GeneralPath();
		
		if (vertices.getVertexCount() > 0) {
			Point2D pt = vertices.getVertex(0);
			main.moveTo((float) (pt.getX() - xOfs),
					(float) (pt.getY() - yOfs));
	
			for (int a = 1; a < vertices.getVertexCount(); ++a) {
				pt = vertices.getVertex(a);
				main.lineTo((float) (pt.getX() - xOfs),
						(float) (pt.getY() - yOfs));
			}
			// Endings come from the first segment for the head and the last segment for the tail,
			// so this branch reads at least two vertices; index 0 of the returned pair is the head
			// and index 1 the tail.
			if(tailFillMode != 0 || headFillMode != 0) {
				float x1 = (float)(getVertices().getVertex(0).getX() - rectangle.getX());
				float x2 = (float)(getVertices().getVertex(1).getX() - rectangle.getX());
				float y1 = (float)(getVertices().getVertex(0).getY() - rectangle.getY());
				float y2 = (float)(getVertices().getVertex(1).getY() - rectangle.getY());
				headShape = createEndingShapes(headFillMode, tailFillMode, x1, x2, y1, y2)[0] ;
				
				x1 = (float)(getVertices().getVertex(getVertices().getVertexCount()-2).getX() - rectangle.getX());
				x2 = (float)(getVertices().getVertex(getVertices().getVertexCount()-1).getX() - rectangle.getX());
				y1 = (float)(getVertices().getVertex(getVertices().getVertexCount()-2).getY() - rectangle.getY());
				y2 = (float)(getVertices().getVertex(getVertices().getVertexCount()-1).getY() - rectangle.getY());
				tailShape = createEndingShapes(headFillMode, tailFillMode, x1, x2, y1, y2)[1] ;
		
				// With connect set to false, each ending starts its own subpath instead of being
				// joined to the line by an extra segment.
				if(headShape != null) main.append(headShape,false);
				if(tailShape != null) 	main.append(tailShape,false);
			}
		}

		return main;
	}

	@Override
	public void shiftRectangle(double dx, double dy) {
		super.shiftRectangle(dx, dy);

		// Vertices move by the same delta as the rectangle, so the rectangle-relative path from
		// createShape keeps its shape.
		for (int a = 0; a < vertices.getVertexCount(); ++a) {
			Point2D pt = vertices.getVertex(a);
			pt.setLocation(pt.getX() + dx, pt.getY() + dy);
		}
	}

	/**
	 * Parses the annotation dictionary into this annotation.
	 */
	@Override
	protected void parseSubclassFields(PdfDictionary annotDic, PageResources annotContext,
			FormOptions annotationRenderer, double pageHeight)
			throws PDFException {
		super.parseSubclassFields(annotDic, annotContext, annotationRenderer,
				pageHeight);

		revalidate();
		// Clearing the flag after parsing and revalidation makes the loaded geometry count as
		// unchanged.
		vertices.setModified(false);
		
	}

	/**
	 * Reads the vertices, interior color and line endings from the
	 * annotation dictionary.
	 */
	@Override
	protected void parseSubtypeFields(PdfDictionary annotDic, PageResources annotContext,
			FormOptions annotationRenderer, double pageHeight)
			throws PDFException {
		PdfArray v;

		// Any earlier vertices are discarded; without a Vertices entry the list stays empty.
		vertices = new Vertices();
		if ((v = (PdfArray) annotDic.get("Vertices")) != null) {
			for (int a = 0; a < v.size(); a += 2) {
				// The array holds flat x, y pairs in PDF space with y pointing up; y is flipped
				// against the page height, so with a height of 792 the pair 72, 700 becomes (72,
				// 92).
				vertices.addVertex(PdfUtil.toDouble(v.get(a)), pageHeight
						- PdfUtil.toDouble(v.get(a + 1)));
			}
		}

		Color color = CommentExporter.parseColor((PdfArray) annotDic.get("IC"));
		// When parseColor yields null, the current interior color is kept.
		if (color != null) {
			internalColor = color;
		}

		PdfObject unparsedCapType;
		if ((unparsedCapType = annotDic.get("LE")) != null
				&& unparsedCapType instanceof PdfArray) {
			int lineCapType[] = parseLineEndings((PdfArray)unparsedCapType);
			// When both endings are style 0, the current head and tail modes stay as they were and
			// no ending shapes are built.
			if (lineCapType[0] != 0 || lineCapType[1] != 0) {
				headFillMode = lineCapType[0];
				tailFillMode = lineCapType[1];
				float x1 = (float)(getVertices().getVertex(0).getX() - rectangle.getX());
				float x2 = (float)(getVertices().getVertex(1).getX() - rectangle.getX());
				float y1 = (float)(getVertices().getVertex(0).getY() - rectangle.getY());
				float y2 = (float)(getVertices().getVertex(1).getY() - rectangle.getY());
				headShape = createEndingShapes(lineCapType[0], lineCapType[1], x1, x2, y1, y2)[0] ;
				x1 = (float)(getVertices().getVertex(getVertices().getVertexCount()-2).getX() - rectangle.getX());
				x2 = (float)(getVertices().getVertex(getVertices().getVertexCount()-1).getX() - rectangle.getX());
				y1 = (float)(getVertices().getVertex(getVertices().getVertexCount()-2).getY() - rectangle.getY());
				y2 = (float)(getVertices().getVertex(getVertices().getVertexCount()-1).getY() - rectangle.getY());
				tailShape = createEndingShapes(lineCapType[0], lineCapType[1], x1, x2, y1, y2)[1] ;
			}
		}
		// The superclass is parsed only after the vertices and endings are in place.
		super.parseSubtypeFields(annotDic, annotContext, annotationRenderer, pageHeight);
	}

	/**
	 * Paint annotation on the screen
	 */
	public void paint(Graphics g, boolean print) {
		Graphics2D g2d = (Graphics2D) g;

		// An appearance stream, when present, replaces the direct drawing of lineShape and its
		// endings.
		if (getAppearance() != null) {
			paintWithAppearance(g2d);
		} else {
			/* Use the global alpha for the opacity */
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					getOpacity()));
			g2d.setColor(getColor());
			g2d.setStroke(getStroke());
			
			g2d.draw(lineShape);
			drawEndings(g2d);
		}
	}

	@Override
	public void prepareDimension() {
		// Preceding text, when not empty, goes on its own line above the measurement; with no
		// preceding text, the contents are just the formatted length.
		setContents((PdfUtil.isEmpty(getPrecedingText()) ? "" : getPrecedingText() + '\n')
				+ formatMeasurement(computeLength(), getDistanceValues()));
	}

	public double computeLength() {
		length = 0;
		// Each x is scaled by getFirstX and each y by getLength before measuring; with both at 1,
		// the vertices (0,0), (3,0), (3,4) give 3 + 4 = 7. Fewer than two vertices give 0.
		for (int i = 1; i < vertices.getVertexCount(); i++) {
			length += Point2D.distance(vertices.getVertex(i - 1).getX() * getFirstX(),
					vertices.getVertex(i - 1).getY() * getLength(),
					vertices.getVertex(i).getX() * getFirstX(), vertices.getVertex(i)
							.getY() * getLength());
		}
		return length;
	}
	
	public double getLength2() {
		// Returns the total stored by the last computeLength call, without recomputing it.
		return length;
	}

	@Override
	public void setPageHeight(double ph) {
		// Vertex y values were flipped against the old height when parsed, so a real change marks
		// the vertices modified; an equal height does nothing.
		if (ph != pageHeight){
			super.setPageHeight(ph);
			vertices.setModified(true);
		}
	}

	@Override
	protected XmlElement createXmlNode()
			throws PDFException {
		XmlElement node = new XmlElement("polyline");
		CommentExporter.writeColor(node, "interior-color", getInternalColor());

		/*
		 * Make sure we have /Vertices in the annotationss dictionary.
		 */
		if (dictionary.get("Vertices") != null) {
			// The string is built from the dictionary's Vertices array, not from the vertices
			// field, so it carries PDF-space coordinates as last written there; each pair becomes
			// x,y followed by a semicolon.
			PdfArray array = (PdfArray) dictionary.get("Vertices");
			String vs = "";
			if (array != null) {
				for (int i = 0; i < array.size(); i += 2) {
					vs += CommentExporter.DECIMAL_FORMAT.format(PdfUtil.toDouble(array
							.get(i)))
							+ ',' + CommentExporter.DECIMAL_FORMAT.format(PdfUtil
									.toDouble(array.get(i + 1))) + ';';
				}
			}
			CommentExporter.writeStringElement(node, "vertices", vs);
		}

		return node;
	}

	protected static void writeToDictionary(XmlElement annotXMLNode,
			PdfDictionary annotDic) throws PDFException {
		// This reverses createXmlNode: the interior-color attribute and the vertices text become
		// the IC and Vertices entries, and each is written only when present in the XML.
		annotDic.set("Subtype", new PdfName("PolyLine"));

		if (annotXMLNode.getAttribute("interior-color") != null) {
			annotDic.set("IC", CommentExporter.parseColorArray(annotXMLNode
					.getAttribute("interior-color")));
		}

		XmlElement verticesElm = annotXMLNode.getChild("vertices");
		if (verticesElm != null) {
			annotDic.set("Vertices", CommentExporter
					.parseNumberList(verticesElm.getText()));
		}
		
		writeLineEndings(annotXMLNode, annotDic);
	}

	@Override
	public String getDefaultSubject() {
		if (isIntentDimension()) {
			return LocalizedStrings.instance.get("Perimeter");
		} else {
			return LocalizedStrings.instance.get("Polyline");
		}
	}
	
	@Override
	public Vector<AnnotationHost.LineEndingType> getTransferables() {
		return propertyKeys;
	}

	@Override
	protected double getTextOffset(boolean upright, FontBase metrics) {
		// The slope of the first segment is negative infinity only for a vertical segment whose
		// first vertex has the smaller y, e.g. (10, 5) to (10, 20); that case flips upright. A
		// zero-length segment gives NaN and does not flip.
		double slope = (vertices.getVertex(0).getY() - vertices.getVertex(1)
				.getY())
				/ (vertices.getVertex(0).getX() - vertices.getVertex(1).getX());
		if (slope == Double.NEGATIVE_INFINITY)
			upright = !upright;
		// Upright text is offset by the ascent, otherwise by the negated descent.
		if (upright)
			return metrics.getAscent();
		else
			return -1 * metrics.getDescent();
	}

	@Override
	protected int getSide(Point2D startPoint, Point2D endPoint) {
		boolean startIsInside;

		// Returns -1 when isSegmentInside holds for the segment, otherwise 1.
		startIsInside = (isSegmentInside(startPoint, endPoint));

		if (startIsInside) {
			return -1;
		}
		return 1;
	}

	@Override
	public boolean isDeletable(){
		return true;
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}
	/**
	 * Returns the line ending style
	 */
	@Override
	public int getLineEndStyle(){
		return tailFillMode;
	}

	/**
	 * Set the line ending style
	 */
	@Override
	public void setLineEndStyle(int lineEndStyle){
		// The rectangle and appearance are rebuilt, then LE is rewritten with both names so the
		// start style is kept; once the dictionary exists, the style must be a valid index into
		// LINE_ENDING_NAMES.
		this.tailFillMode = lineEndStyle;
		revalidateRectangle();
		invalidateAppearance();
		if (dictionary != null){
	    		PdfArray endKeyArray = new PdfArray();
	    		endKeyArray.add(new PdfName(getLineStartName()));
	               endKeyArray.add(new PdfName(getLineEndName()));
		        dictionary.set("LE", endKeyArray);
	       }	
		
	}

	/**
	 * Returns the line starting style
	 */
	@Override
	public int getLineStartStyle(){
		return headFillMode;
	}

	/**
	 * Set the start style
	 */
	@Override
	public void setLineStartStyle(int lineStartStyle){
		// Mirrors setLineEndStyle: LE always gets the start name first and the end name second.
		this.headFillMode = lineStartStyle;
		revalidateRectangle();
		invalidateAppearance();
		
		if (dictionary != null){
	    		PdfArray endKeyArray = new PdfArray();
	    		endKeyArray.add(new PdfName(getLineStartName()));
	               endKeyArray.add(new PdfName(getLineEndName()));
		        dictionary.set("LE", endKeyArray);
	       }
	}
	
	/**
	 * Returns the line end style name
	 */
	public String getLineEndName(){
		// The end style is used directly as an index into LINE_ENDING_NAMES.
		return LINE_ENDING_NAMES[tailFillMode];
	}
	
	/**
	 * Returns the line start style name
	 */
	public String getLineStartName(){
		// As with the end name, the start style indexes LINE_ENDING_NAMES directly.
		return LINE_ENDING_NAMES[headFillMode];
	}

	/**
	 * Set the line end style by name
	 */
	@Override
	public void setLineEndStyle(String name){
		// Names match case-insensitively; an unknown name or null falls back to style 0.
		for(int i = 0; i < LINE_ENDING_NAMES.length; i++){
			if(LINE_ENDING_NAMES[i].equalsIgnoreCase(name)){
				setLineEndStyle(i);
				return;
			}
		}
		setLineEndStyle(0);
		
	}

	/**
	 * Set the line start style by name
	 */
	@Override
	public void setLineStartStyle(String name){
		for(int i = 0; i < LINE_ENDING_NAMES.length; i++){
			if(LINE_ENDING_NAMES[i].equalsIgnoreCase(name)){
				setLineStartStyle(i);
				return;
			}
		}
		setLineStartStyle(0);
	}
	

	@Override
	protected void copyStyleTo(BaseAnnotation plainCopy){
		// Going through the setters rather than the fields also rebuilds the copy's rectangle,
		// appearance and LE entry; plainCopy must be a PolyLineAnnotation or the cast fails.
		super.copyStyleTo(plainCopy);
		((PolyLineAnnotation) plainCopy).setLineStartStyle(getLineStartStyle());
		((PolyLineAnnotation) plainCopy).setLineEndStyle(getLineEndStyle());
	}
}
