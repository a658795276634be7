/*
 * Edits polygon annotations on top of the vertex tool, adding polygon-specific hit testing,
 * settings and a properties dialog. The annotation's dimension intent decides whether the show
 * option and minimum size come from AreaTool or from CloudTool. contains maps a component-local
 * point into page space and tests it. When an interior colour is set, the test is the filled
 * interior; otherwise it is the outline. In both cases a handle of a selected tool also counts as
 * a hit.
 */
package com.solvalio.pdfNotes.tools;

import com.solvalio.document.AnnotatedPage;
import com.solvalio.pdf.annotations.Vertices;
import com.solvalio.pdf.annotations.impl.AnnotationImpl;
import com.solvalio.pdf.annotations.impl.PolygonAnnotationImpl;
import com.solvalio.pdf.annotations.impl.ShapeAnnotationImpl;
import com.solvalio.pdf.gui.PageView;
import com.solvalio.pdf.gui.TransformedPanel;
import com.solvalio.pdfNotes.common.NoteStrings;
import com.solvalio.pdf.util.ViewerUtil;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.settings.AreaTool;
import com.solvalio.pdfNotes.settings.CloudTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class PolygonAnnotationTool extends VertexAnnotationTool {
	public PolygonAnnotationTool(PolygonAnnotationImpl polyAnnot, Point2D pt, PDFViewerBean viewBean) {
		super(polyAnnot, pt, viewBean);
	}
	@Override
	public void revalidateRect() {
		((PolygonAnnotationImpl) annotation).revalidateRectangle();
	}

	@Override
	public boolean isDimension() {
		return ((PolygonAnnotationImpl) annotation).isIntentDimension();
	}

	@Override
	public int getShowOption() {
		if (isDimension()) {
			return AreaTool.getShowOption();
		} else {
			return CloudTool.getShowOption();
		}
	}

	@Override
	public Dimension getMinimumAnnotSize() {
		if (isDimension()) {
			return AreaTool.getMinimumAnnotSize();
		} else {
			return CloudTool.getMinimumAnnotSize();
		}
	}
	
	@Override
	public boolean contains(int x, int y) {
		// Points outside the component bounds are rejected before any transform is done.
		if (x < 0 || y < 0 || x >= getBounds().width || y >= getBounds().height) {
			return false;
		}

		// A local point becomes a parent point by adding the bounds origin. It is then mapped
		// through the page transform and shifted by the page's display offset. This requires the
		// parent to be both a TransformedPanel and a PageView.
		Point2D.Double trnsPnt = new Point2D.Double(x + getBounds().x, y + getBounds().y);
		((TransformedPanel) getParent()).getPageTransform().transform(trnsPnt, trnsPnt);
		trnsPnt.x += ((PageView) getParent()).getPDFPage().getDisplayX();
		trnsPnt.y += ((PageView) getParent()).getPDFPage().getDisplayY();
		
		if (((PolygonAnnotationImpl) annotation).getInternalColor() != null) {
			if (isInsidePolygon(trnsPnt) ||
					(isSelected() && isOnHandle(x, y))) {
				return true;
			}
		} else if (isOnOutline(trnsPnt) || (isSelected() && isOnHandle(x, y))) {
			return true;
		}
		
		return false;
	}

	@Override
	protected boolean isOnOutline(Point2D.Double trnsPnt) {
		Vertices vertices = getVertices();
		// Only segments between consecutive vertices are tested, from index 0 to count minus 2.
		for (int i = 0; i < vertices.getVertexCount() - 1; i++) {
			Point2D start = vertices.getVertex(i);
			Point2D end = vertices.getVertex(i + 1);
			
			double dist = Line2D.ptSegDist(start.getX(), start.getY(), end.getX(), end.getY(), trnsPnt.x, trnsPnt.y);
			// The threshold is the large or normal hit tolerance plus 5 plus half the border
			// width. For example, a tolerance of 3 with a border width of 2 gives 3 + 5 + 1 = 9.
			if (dist < (ViewerUtil.useLargeHitArea(viewerBean) ? largeHitTolerance : hitTolerance) + 5 + ((ShapeAnnotationImpl) annotation).getBorderWidth() / 2d)
				return true;
		}
		
		return false;
	}
	
	@Override
	public int showPropertiesDialog(Window parent, boolean bShowEditButton, boolean bThisShapeOnly) {
		
		// This title is used only when bThisShapeOnly is false; otherwise the plain "Properties"
		// label is passed.
		String title = NoteStrings.bundle.getString("Cloud") + " - " +
		com.solvalio.pdfNotes.common.NoteStrings.bundle.getString("AnnotationProperties");

		ShapePropertiesDialog dialog = new ShapePropertiesDialog();
		
		AnnotatedPage pg = (AnnotatedPage) getPage();		
		// Page index 0 is used when the annotation has no page.
		int pgIdx = 0;
		if (pg != null)
			pgIdx = pg.getPageIndex();
		
		return dialog.showDialog(parent, viewerBean, pgIdx, bShowEditButton, (ShapeAnnotationImpl) annotation,
				bThisShapeOnly, bThisShapeOnly? com.solvalio.pdfNotes.common.NoteStrings.bundle.getString("Properties") : title);
	}
	
	private boolean isInsidePolygon(Point2D.Double trnsPnt) {
		int crossings = 0;
		
		// A point within 5 of any segment counts as inside; otherwise a horizontal ray cast to the
		// right counts signed crossings.
		for (int i = 0; i < getVertices().getVertexCount() - 1; i++) {
			if (Line2D.ptSegDist(getVertices().getVertex(i).getX(), getVertices().getVertex(i).getY(), getVertices().getVertex(i + 1).getX(),
					getVertices().getVertex(i + 1).getY(), trnsPnt.x, trnsPnt.y) < 5)
				return true;
			
			if (Line2D.linesIntersect(getVertices().getVertex(i).getX(), getVertices().getVertex(i).getY(), getVertices().getVertex(i + 1).getX(),
					getVertices().getVertex(i + 1).getY(), trnsPnt.x, trnsPnt.y, trnsPnt.x + Integer.MAX_VALUE, trnsPnt.y)) {
				int relCCW = Line2D.relativeCCW(getVertices().getVertex(i).getX(), getVertices().getVertex(i).getY(), getVertices().getVertex(i + 1).getX(),
						getVertices().getVertex(i + 1).getY(), trnsPnt.x, trnsPnt.y);
				// A crossing is skipped when the point's y equals the segment's end vertex for an
				// upward segment, or its start vertex for a downward one. This keeps a ray through
				// a shared vertex from being counted twice.
				if (relCCW > 0 && trnsPnt.y != getVertices().getVertex(i + 1).getY())
					crossings += relCCW;
				else if (relCCW < 0 && trnsPnt.y != getVertices().getVertex(i).getY())
					crossings += relCCW;
			}
		}
		
		// An odd total means inside. For example, crossings of +1, -1 and +1 sum to 1, and -1 & 1
		// is also 1, so negative sums work too.
		if ((crossings & 1) != 0)
			return true;
		
		return false;
	}

	
	@Override
	public void setClosed(boolean oc) {
		// No-op for polygons
	}
	
	@Override
	public AnnotationTool createCopy(PDFNotesBean pdfNotesBean, PageView page) {
		// When duplicate returns null, null is returned. Otherwise the copy is placed at (0,0) and
		// scaled from the bean's percentage, so 200 gives 2.0.
		AnnotationImpl annotationCopy = getAnnotation().duplicate();
		PolygonAnnotationTool clone = null;
		if (annotationCopy != null) {
			clone = new PolygonAnnotationTool((PolygonAnnotationImpl) annotationCopy, new Point2D.Double(0,0), pdfNotesBean);
			clone.setScale(pdfNotesBean.getScale2D() / 100.0);
		}
		return clone;
	}
}
