/*
 * Swing view of a text markup annotation. It paints the annotation through the page transform plus
 * the component's offsets, outlines the quad area when selected, and places a note marker beside
 * the topmost quad when the annotation has contents. Hit testing maps mouse points back through
 * the same transform. Drags are accepted without changing the annotation. The properties action
 * opens a markup properties dialog for the annotation's page.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfPage;
import com.solvalio.pdf.annotations.AnnotationSettings;
import com.solvalio.pdf.annotations.actions.NoteMarker;
import com.solvalio.pdf.annotations.appearance.AbstractAnnotation;
import com.solvalio.pdf.annotations.appearance.TextMarkupAnnotation;
import com.solvalio.pdf.dialogs.JavaVersion;
import com.solvalio.pdf.dialogs.PdfUtil;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Vector;

public class TextMarkupComponent extends EditableShapeComponent implements AnnotationView {

	private PDFViewerBean viewer;


	public TextMarkupComponent(TextMarkupAnnotation currAnnotation, Point2D pt, PDFViewerBean viewer) {
		super(currAnnotation, pt, viewer);
		this.viewer = viewer;

		// The handles attach their own listeners for this component and the viewer.
		AnnotationHandles handles = new AnnotationHandles(this, viewer);
		handles.attachListeners();
	}


	@Override
	public boolean isShowPropDialog() {
		return true;
	}
	

	@Override
	public Dimension getMinimumAnnotSize() {
		// -1 by -1 imposes no minimum size.
		return new Dimension(-1, -1);
	}

	public void dragResize(int mouseX, int mouseY) {
	}
	
	
	/**
	 * Reports the drag as handled while leaving the annotation unchanged.
	 */
	@Override
	public boolean handleDrag(int direction, Point2D start, Point2D end, Point2D viewerPageLoc) {
		return true;
	}
	

	@Override
	public int showProperties(Window parent, boolean showReadOnly) {
		MarkupPropertiesController dialog = new MarkupPropertiesController();

		PdfPage p = (PdfPage) getPage();
		// Falls back to page index 0 when the component has no page.
		int pageIndex = 0;
		if (p != null)
			pageIndex = p.getPageIndex();
		return dialog.showForAnnotation(parent, viewer, pageIndex, showReadOnly, (AbstractAnnotation) annotation, Resources.LocalizedStrings.getString("TextMarkup") + " - " //$NON-NLS-1$ //$NON-NLS-2$
				+ Resources.LocalizedStrings.getString("AnnotationProperties")); //$NON-NLS-1$
	}

	@Override
	public AnnotationView createFor(PDFNotesBean notesBean, PageView pageView) {
		return null;
	}

	@Override
	public boolean contains(int x, int y) {
		// A point outside the component bounds fails at once. Inside, it is mapped through the
		// inverse of page transform plus offset into annotation space and tested against the hit
		// shape; a non-invertible transform counts as a miss.
		if (x < 0 || y < 0 || x >= getBounds().width || y >= getBounds().height)
			return false;

		AffineTransform af = new AffineTransform(getPageTransform());
		af.translate(offsetX, offsetY);

		try {
			Point2D transvp = af.createInverse().transform(new Point(x, y), null);
			return annotation.getHitShape().contains(transvp);
		} catch (NoninvertibleTransformException e) {
		}
		return false;
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		AffineTransform orig = g2.getTransform();
		g2.transform(getPageTransform());
		g2.translate(offsetX, offsetY);

		// On Java 7 or later a Highlight annotation is not painted here; every other subtype, and
		// Highlight on older Java, is painted by the annotation itself.
		if (!JavaVersion.isJava7OrLater() || !PdfUtil.isEqual(annotation.getSubtype(), "Highlight")) { //$NON-NLS-1$
			annotation.paint(g2);
		}
		// The transform is restored before the selection is drawn, since paintSelection applies
		// the offset and page transform to its path itself.
		g2.setTransform(orig);

		if (isSelected())
			paintSelection(g2);

		paintLabel(g);
	}

	@Override
	public void paintSelection(Graphics2D g2) {
		if (isSelected()) {
			g2.setStroke(AnnotationSettings.getSelectionStroke());
			g2.setColor(AnnotationSettings.getSelectionColor());

			Shape shape = ((TextMarkupAnnotation) annotation).getQuadArea();
			GeneralPath genpath = new GeneralPath(shape);
			// Translation comes before the page transform, the same order paint uses.
			genpath.transform(AffineTransform.getTranslateInstance(offsetX, offsetY));
			genpath.transform(getPageTransform());
			g2.draw(genpath);
		}
	}

	@Override
	public void annotUpdated() {
		// On Java 7 or later with a PageView parent, only this component's bounds are repainted
		// through the parent; otherwise the component repaints itself.
		recomputeOffsets();

		// Notify the parent component (PageView) that this object has changed
		// and needs to be repainted.
		if (JavaVersion.isJava7OrLater() && getParent() != null && getParent() instanceof PageView) {
			((PageView) getParent()).repaint(getBounds());
		} else {
			repaint();
		}
	}
	
	
	@Override
	protected void paintLabel(Graphics g) {
		if (!PdfUtil.isEmpty(annotation.getContents())) {
			int s = NoteMarker.DEFAULT.getHeight();
			int l = NoteMarker.DEFAULT.getWidth();

			// xBorder is the top quad's right x minus the annotation rectangle's x, scaled to view
			// pixels; yBorder is a quarter of the scaled quad height less the marker height.
			Point2D[] topquad = getTopQuad();
			
			int height = (int) (topquad[2].getY() - topquad[0].getY());
			int xBorder = (int) ((int) (topquad[1].getX() - annotation.getRectangle().getX()) * Math.abs(getPageTransform().getScaleX()));
			int yBorder = (int) (Math.abs(height * getPageTransform().getScaleY()) / 4.0 - s);
			Rectangle okClip = g.getClipBounds();
			// If the marker would start above the top or reach past the right of the current clip,
			// clipping is dropped for the paint and the saved clip is restored afterwards.
			if ((yBorder < 0) || ((xBorder + l) > okClip.getMaxX())) {
				//unclip so comment will show
				g.setClip(null);
			}
			NoteMarker.DEFAULT.paint(g, xBorder, yBorder, markerFill, markerOutline, hasFocus());
			//reset the clip
			g.setClip(okClip.x, okClip.y, okClip.width, okClip.height);
		}
	}
	

	private Point2D[] getTopQuad() {
		Vector quadList = ((TextMarkupAnnotation) annotation).getQuadList();

		Point2D[] topquad = (Point2D[]) null;
		// A quad with a smaller top y is chosen, with ties going to the larger right x; an empty
		// or null quad list gives null.
		if (quadList != null && quadList.size() > 0) {
			Point topRight = getTopRightPoint((Point2D[]) quadList.get(0));
			int y = topRight.y;
			int x = topRight.x;
			topquad = (Point2D[]) quadList.get(0);

			// candidates are compared against the first quad's corner
			for (int i = 0; i < quadList.size(); i++) {
				Point2D[] quad = (Point2D[]) quadList.get(i);
				Point tr = getTopRightPoint(quad);
				if (tr.y < y) {
					topquad = quad;
				} else if (tr.y == y) {
					if (tr.x > x) {
						topquad = quad;
					}
				}
			}
		}

		return topquad;
	}

	
	/**
	 * Uses the first three corners, taking the largest x and the smallest y truncated to int:
	 * (10,20), (50,20), (10,35) gives (50,20).
	 */
	private Point getTopRightPoint(Point2D[] quad) {
		double xPoint = Math.max(quad[0].getX(), Math.max(quad[1].getX(), quad[2].getX()));
		double yPoint = Math.min(quad[0].getY(), Math.min(quad[1].getY(), quad[2].getY()));

		return new Point((int) xPoint, (int) yPoint);
	}
}
