package com.solvalio.pdf.annotations.callout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.GestureList;
import com.solvalio.pdf.annotations.Ink;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.support.MarkupComponent;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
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
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;

import com.solvalio.xml.XmlElement;

/**
 * Ink annotation built from freehand gestures. Vertices are kept with y measured down from the
 * page top; loading and writing flip y against the page height.
 */
public class InkAnnotation extends ShapeAnnotation implements Ink {
	/**
	 * The list of gestures (polylines), each of which is a list of points that
	 * draw a shape.
	 */
	private Gestures gestureList = new Gestures();

	/**
	 * Initialize the ink annotation object.
	 * 
	 * @param pageHeight
	 */
	public InkAnnotation(double pageHeight) {
		super(pageHeight);
		linePath = new GeneralPath();
	}

	/**
	 * Return the annotation subtype
	 */
	public String getSubtype() {
		return "Ink";
	}

	/**
	 * Return the default subject
	 */
	public String getDefaultSubject() {
		return LocaleStrings.instance.getString("Pencil"); //$NON-NLS-1$
	}

	/**
	 * Recompute the bounds of the annotation from the vertices of all gestures.
	 */
	public void revalidateRectangle() {
		double minX = 0.0;
		double minY = 0.0;
		double maxX = 0.0;
		double maxY = 0.0;

		// With no gestures, or an empty first gesture, the minimum and maximum start at 0, so an
		// ink with no points gets bounds (0, 0, 1, 1).
		if (gestureList.getGestureCount() > 0) {
			Vertices first = gestureList.getGesture(0);
			if (first.getVertexCount() > 0) {
				Point2D pt = first.getVertex(0);
				minX = maxX = pt.getX();
				minY = maxY = pt.getY();
			}
			for (int i = 0; i < gestureList.getGestureCount(); ++i) {
				Vertices vl = gestureList.getGesture(i);
				for (int j = 0; j < vl.getVertexCount(); ++j) {
					Point2D pt = vl.getVertex(j);
					minX = Math.min(minX, pt.getX());
					minY = Math.min(minY, pt.getY());
					maxX = Math.max(maxX, pt.getX());
					maxY = Math.max(maxY, pt.getY());
				}
			}
		}

		// One is added to each extent so a single point still has a 1x1 box. Points (10,20) and
		// (30,25) give bounds (10, 20, 21, 6).
		setBounds(minX, minY, maxX - minX + 1.0, maxY - minY + 1.0);
	}

	/**
	 * @see com.solvalio.pdf.annotations.callout.ShapeAnnotation#revalidate()
	 */
	public void revalidate() {
		// The path is built relative to the bounds origin, so the bounds must be current before
		// this runs. A vertex (110,220) with bounds at (100,200) becomes (10,20) in the path.
		double ox = bounds.x;
		double oy = bounds.y;

		// Create a new path for the line segments associated with this free hand
		// annotation
		final GeneralPath path = new GeneralPath();

		// Create a path out of all the lines of the free hand form
		for (int i = 0; i < gestureList.getGestureCount(); ++i) {
			Vertices vl = gestureList.getGesture(i);

			// Empty gestures add nothing; a one-point gesture adds only a moveTo.
			if (vl.getVertexCount() > 0) {
				Point2D pt1 = vl.getVertex(0);
				path.moveTo((float) (pt1.getX() - ox), (float) (pt1.getY() - oy));
				for (int j = 1; j < vl.getVertexCount(); ++j) {
					Point2D pt2 = vl.getVertex(j);
					path.lineTo((float) (pt2.getX() - ox), (float) (pt2.getY() - oy));
				}
			}
		}

		linePath = path;
	}

	/**
	 * Shift the ink annotation by the specified deltaX and deltaY.
	 * 
	 * @param deltaX
	 *            the amount of horizontal shift
	 * @param deltaY
	 *            the amount of vertical shift
	 */
	public void shiftRectangle(double deltaX, double deltaY) {
		super.shiftRectangle(deltaX, deltaY);

		// Also update all the polylines.
		for (int i = 0; i < gestureList.getGestureCount(); ++i) {
			Vertices vl = gestureList.getGesture(i);

			// Each polyline is a list of points. Go through each point and
			// add the deltaX and deltaY value.
			for (int j = 0; j < vl.getVertexCount(); ++j) {
				// Points are moved in place with setLocation, so anything holding these Point2D
				// objects sees the shift.
				Point2D pt = vl.getVertex(j);
				pt.setLocation(pt.getX() + deltaX, pt.getY() + deltaY);
			}
		}
	}

	public AbstractAnnotation getRootAnnotation() {
		// Resolves to the (String, Vector) constructor: an ink with no gestures that carries only
		// the copied style.
		InkAnnotation a = new InkAnnotation(null, null);
		copyStyleTo(a);
		return a;
	}

	public AbstractAnnotation copy() {
		InkAnnotation a = (InkAnnotation) super.copy();
		for (int i = 0; i < getGestures().getGestureCount(); ++i) {
			// Each vertex is copied into a new list, so later edits to the copy leave this
			// annotation's points alone.
			Vertices vl = new VertexList();
			for (int j = 0; j < getGestures().getGesture(i).getVertexCount(); ++j) {
				vl.addVertex(getGestures().getGesture(i).getVertex(j).getX(), getGestures().getGesture(i).getVertex(j).getY());
			}
			a.gestureList.appendGesture(vl);
		}

		return a;
	}

	@Override
	protected void loadFromDictionary(PdfDictionary dictionary, FormFieldContext fieldContext, PageResources resources, FormOptions formOptions, double pageHeight) throws PDFException {
		// Set the contents for this annotation
		contents3 = dictionary.getValue("Contents") != null ? ((PDFString) dictionary.getValue("Contents")).stringValue() : null;

		// Set the vertex list
		PdfArray inkList = (PdfArray) dictionary.getValue("InkList");

		// The list is replaced, not appended to, so loading the same annotation twice does not
		// duplicate gestures.
		gestureList = new Gestures();
		if (inkList != null) {
			for (int i = 0; i < inkList.size(); ++i) {
				PdfArray pl = (PdfArray) inkList.getElement(i);
				Vertices vl = new VertexList();
				// Coordinates come as x, y pairs; y is flipped against the page height
				for (int j = 0; j < pl.size(); j += 2) {
					// Each InkList entry is a flat x, y, x, y array. With page height 792, [10 700
					// 20 690] gives vertices (10,92) and (20,102).
					vl.addVertex(PdfUtil.toDouble(pl.getElement(j)), pageHeight - PdfUtil.toDouble(pl.getElement(j + 1)));
				}
				vl.setModified(false);
				gestureList.appendGesture(vl);
			}
		}
		// Freshly loaded data is marked unmodified so writeActions does not rewrite an InkList it
		// has just read.
		gestureList.setModified(false);

		// Set the border effect for this annotation
		stroke = AnnotationFormats.parseBorderStroke((PdfDictionary) dictionary.getValue("BS"));

		this.revalidate();
	}
	
	/**
	 * Changing the page height changes every flipped y written to InkList, so the gestures are
	 * marked modified. An unchanged height returns early and forces no rewrite.
	 */
	@Override
	public void setPageHeight(double value) {
		if (value == this.pageHeight)
			return;
		
		super.setPageHeight(value);
		gestureList.setModified(true);
	}

	@Override
	public void writeActions(PdfDictionary dictionary) throws PDFException {
		super.writeActions(dictionary);

		// If we had modification, let's write out the new value
		if (gestureList.isModified()) {
			PdfArray arr = new PdfArray();
			for (int i = 0; i < gestureList.getGestureCount(); ++i) {
				PdfArray pl = new PdfArray();
				Vertices vl = gestureList.getGesture(i);
				for (int j = 0; j < vl.getVertexCount(); ++j) {
					Point2D pt = vl.getVertex(j);
					pl.addElement(new PdfReal(pt.getX()));
					pl.addElement(new PdfReal(pageHeight - pt.getY()));
				}
				arr.addElement(pl);
			}
			this.dictionary.setValue("InkList", arr);

			// Set modified to false
			gestureList.setModified(false);
		}
	}

	@Override
	protected XmlElement toElement() throws PDFException {
		XmlElement e = new XmlElement("ink");
		if (dictionary != null) {
			AnnotationFormats.writeInkList(e, dictionary);
		}
		return e;
	}

	/**
	 * Each gesture element holds ";"-separated points, and each point adds its x and y to a flat
	 * array. No y flip happens here. A missing inklist gives an empty array.
	 */
	private static PdfArray parseInkList(XmlElement e) {
		PdfArray arr = new PdfArray();

		XmlElement inkList = e.getChild("inklist");
		if (inkList != null) {
			Vector v = inkList.getChildren("gesture");
			if (v != null) {
				for (int i = 0; i < v.size(); ++i) {
					XmlElement g = (XmlElement) v.get(i);
					

					PdfArray gesture = new PdfArray();
					String w = g.getText();
					StringTokenizer tok = new StringTokenizer(w, ";");
					while (tok.hasMoreElements()) {
						String p = tok.nextToken();
						Point2D pt = AnnotationFormats.parsePoint(p);
						gesture.addElement(new PdfReal(pt.getX()));
						gesture.addElement(new PdfReal(pt.getY()));
					}
					arr.addElement(gesture);					
				}
			}
		}

		return arr;
	}

	protected static void populateDictionary(XmlElement e, PdfDictionary dictionary) throws PDFException {
		dictionary.setValue("Subtype", new PdfName("Ink"));
		dictionary.setValue("InkList", parseInkList(e));
	}

	public InkAnnotation(String creator) {
		super(creator);
		linePath = new GeneralPath();
	}
	

	/**
	 * vl holds one Vector per gesture. The gestures start unmodified and only the bounds are
	 * computed from them.
	 */
	public InkAnnotation(String contents, Vector vl) {
		super(contents);
		
		if(vl != null && vl.size() > 0) {
			for(int i = 0; i < vl.size(); i++)
				gestureList.appendGesture(new VertexList((Vector)vl.get(i)));
		}
		
		gestureList.setModified(false);
		revalidateRectangle();
	}


	/***************************************************************************
	 * Ink
	 **************************************************************************/

	@Override
	public GestureList getPolylines() {
		return gestureList;
	}

	@Override
	public Vertices addPolyline() {
		return addGesture();
	}

	@Override
	public JComponent createComponent(Point2D nativePoint, IPDFActionHandler actionHandler) {
		return new MarkupComponent(this, nativePoint, actionHandler);
	}
	

	@Override
	public GestureList getGestures() {
		return gestureList; 
	}

	@Override
	public Vertices addGesture() {
		return gestureList.addGesture();
	}
}
