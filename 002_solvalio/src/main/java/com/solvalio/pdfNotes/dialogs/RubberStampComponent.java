/*
 * Wraps a rubber stamp annotation in an editable shape view. The constructor builds an
 * AnnotationHandles helper with corner and edge handles, and setSelected shows or hides them.
 * Handle drags reach handleDrag, which either rescales the stamp by its own scale factor or
 * resizes it. Both go through setBoundsScaled with the viewer's zoom factor. createFor rebuilds a
 * copy for another PDFNotesBean page, binds it to the viewer's document and re-expresses its
 * rotation against that page. adjustToParent rebinds the stamp, reloads its AP appearance and adds
 * the page rotation.
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.DocumentBinder;
import com.solvalio.graphics.PdfPage;
import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdf.print.PdfConstants;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.resources.Resources;
import com.solvalio.pdfNotes.settings.RubberStampTool;
import com.solvalio.pdfNotes.stamps.StampFactory;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.util.DebugLog;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.geom.Point2D;

/**
 * Editable view of a rubber stamp annotation with corner and edge resize handles.
 */
public class RubberStampComponent extends EditableShapeComponent implements
		AnnotationView {
	/**
	 * Used to read the zoom percent from getScale2D and the document needed for binding and
	 * resource lookups.
	 */
	private PDFViewerBean viewer;
	/**
	 * Created once in the constructor and never replaced, so setSelected can always reach it.
	 */
	private AnnotationHandles propertyPanel;

	public RubberStampComponent(
			com.solvalio.pdf.annotations.appearance.RubberStampAnnotation annot,
			Point2D offset, PDFViewerBean viewer) {
		super(annot, offset, viewer);
		this.viewer = viewer;

		// The helper is given this component, then its listeners are attached before the handles
		// are added.
		propertyPanel = new AnnotationHandles(this, viewer);
		propertyPanel.attachListeners();
		propertyPanel.addCornerHandles();
		propertyPanel.addEdgeHandles();
	}

	@Override
	public boolean isShowPropDialog() {
		// A tool-wide setting, the same for every stamp.
		return RubberStampTool.isShowPropDialog();
	}

	@Override
	public Dimension getMinimumAnnotSize() {
		// Also tool-wide, not derived from this stamp's size.
		return RubberStampTool.getMinimumAnnotSize();
	}

	@Override
	public void paint(Graphics g) {
		// super.paint may change the stroke. It is restored so that the children are drawn with
		// the caller's stroke.
		Stroke saveStroke = ((Graphics2D) g).getStroke();

		super.paint(g);

		((Graphics2D) g).setStroke(saveStroke);

		paintChildren(g);
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
	}

	@Override
	public boolean handleDrag(int anchor, Point2D p0, Point2D p1,
			Point2D p2) {
		// Zoom percent becomes a factor; 150 gives 1.5.
		double scale = viewer.getScale2D() / 100.0;

		/* Scaling */
		if (anchor == 0) {
			// Anchor 0 multiplies the size by the stamp's scale factor and keeps the origin;
			// 100x40 at factor 1.5 becomes 150x60. Width and height are passed as -1.
			double fScale = ((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) annotation)
					.getScaleFactor();
			// The rectangle is changed in page units before updateStamp runs, so the rebuilt stamp
			// and the revalidation in updateStamp see the new size.
			annotation.setBounds(annotation.getRectangle().getX(),
					annotation.getRectangle().getY(), annotation.getRectangle().getWidth()
							* fScale, annotation.getRectangle().getHeight() * fScale);
			updateStamp();
			// Anchor 0 passes the same zoom factor as scale, here read again from the viewer.
			setBoundsScaled((int) Math.min(p0.getX(), p2.getX()),
					(int) Math.min(p0.getY(), p2.getY()), -1, -1,
					viewer.getScale2D() / 100.0);
		}
		/* resizing */
		else if (anchor == 1) {
			// The corners are normalised so that a drag in any direction gives a positive size. p0
			// (50,80) with p2 (20,30) gives x 20, y 30, w 30, h 50.
			setBoundsScaled((int) Math.min(p0.getX(), p2.getX()),
					(int) Math.min(p0.getY(), p2.getY()),
					(int) Math.abs(p2.getX() - p0.getX()),
					(int) Math.abs(p2.getY() - p0.getY()), scale);
		}

		// Reports the drag as handled for every anchor, including ones that change nothing.
		return true;
	}

	@Override
	public int showProperties(Window parent, boolean hide) {
		// A new dialog is created on every call, so no dialog state carries over between openings.
		RubberStampDialog rsd = new RubberStampDialog();
		// Falls back to page 0 when the view has no page.
		int page = 0;
		PdfPage cp = (PdfPage) getPage();
		if (cp != null) {
			page = cp.getPageIndex();
		}

		// The dialog's result is passed straight back to the caller; the title joins strings from
		// two different message bundles.
		return rsd.showForAnnotation(parent, viewer, page, hide,
				(com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) annotation,
				Messages.LocalizedStrings.getString("RubberStamp") + " - "
						+ Resources.Messages.getString(
								"AnnotationProperties"));
	}

	/**
	 * Rebuilds the stamp from its comment when there is one, falling back to the source
	 * annotation. Returns null only if both are absent.
	 */
	@Override
	public AnnotationView createFor(PDFNotesBean pdfNotesBean, PageView page) {

		// Ends up holding either the stamp rebuilt from the comment or the source annotation.
		BaseAnnotation reply = null;
		if (((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) getAnnotation())
				.getComment() != null) {
			try {
				// Gets the comment, a copy of the run info, the document's resource manager and
				// the font-override flag. If it throws, copyCreatorTo is skipped and reply stays
				// null.
				reply = StampFactory.createStamp(
						((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) getAnnotation())
								.getComment(),
						((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) getAnnotation())
								.copyRunInfo(),
						((PdfResources) viewer.getDocument())
								.getResourceManager(),
						((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) getAnnotation())
								.isFontOverride());
				((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) getAnnotation())
						.copyCreatorTo(reply);
			} catch (PDFException e) {
				// The failure is only logged, and the source annotation is used instead.
				DebugLog.log(e);
			}
		}

		if (reply == null) {
			// Also reached when there is a comment but building from it failed.
			reply = getAnnotation().getSource();
		}

		if (reply != null) {
			try {
				// A failed bind is only logged; the rotation and the new component below are still
				// produced.
				DocumentBinder.bind(
						(PdfResources) viewer.getDocument(),
						(com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) reply);
				// Runs after the bind, so the current opacity is applied again to the bound
				// annotation.
				reply.setOpacity(reply.getOpacity());
			} catch (PDFException ex) {
				DebugLog.log(ex);
			}

			// The rotation is read from this view's annotation, not from reply, so a rebuilt stamp
			// takes the original's angle.
			int newAnnotRot = ((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) getAnnotation())
					.getRotation();
			// Rotation is re-expressed relative to the target page; an annotation at 90 on a page
			// at 90 gets 0.
			int pageRot = (int) Math.toDegrees(page.getRotation());
			((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) reply)
					.applyRotation(newAnnotRot - pageRot, true);

			// The copy is built with the target bean as its viewer at offset (0,0), so its zoom,
			// document and handles belong to that bean.
			RubberStampComponent annot = new RubberStampComponent(
					(com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) reply,
					new Point2D.Double(0, 0), pdfNotesBean);
			// The new view takes the target bean's current zoom.
			annot.setZoom(pdfNotesBean.getScale2D() / 100.0);
			return annot;

		} else {
			return null;
		}
	}

	@Override
	public void setSelected(boolean value) {
		// The handles are updated before the base selection state changes.
		propertyPanel.setHandlesShown(value);
		super.setSelected(value);
	}

	@Override
	public void adjustToParent(PdfConstants t) {
		try {
			// A bind or appearance failure is only logged, and the rotation below is still
			// applied.
			DocumentBinder.bind(
					(PdfResources) viewer.getDocument(),
					(com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) annotation);

			// rebuild the appearance from the AP entry
			if (annotation.getDictionary().getEntry("AP") != null) {
				annotation.setAppearance(com.solvalio.pdf.annotations.appearance.CommentExporter
						.loadAppearance((PdfDictionary) annotation.getDictionary().getEntry(
								"AP"), ((PdfResources) viewer.getDocument())
								.getResourceManager(), null));
			}
		} catch (PDFException e) {
			DebugLog.log(e);
		}

		((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) annotation)
				.applyRotation((int) (((com.solvalio.pdf.annotations.appearance.RubberStampAnnotation) annotation)
						.getRotation() + Math.toDegrees(t.getRotation())), false);
		// Before this, the page rotation was added with flag false, where createFor subtracts it
		// with flag true. For example, 90 on a page at 90 gives 180 here. The base adjustment runs
		// last, on the rotated annotation.
		super.adjustToParent(t);
	}

	@Override
	public void updateStamp() {
		super.updateStamp();
		// Every stamp rebuild, including the one for anchor 0 in handleDrag, is followed by
		// revalidation.
		revalidateAnnotation();
	}

	/**
	 * Returns the handle size, scaled down when the zoom is below 100%.
	 */
	public double getHandleSize() {
		// Handles are 10 at zoom 100% and above, and shrink below it; 50% gives 5.
		double size = 10;
		// getScale2D is a percent here, unlike the factor passed to setBoundsScaled.
		double scale = viewer.getScale2D();
		if (scale < 100.0) {
			size = size * scale / 100.0;
		}

		// At zoom 200% the size stays 10, so handles never grow past 10.
		return size;
	}
}
