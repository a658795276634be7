/*
 * Static start methods build a new annotation of one kind, give it its tool's stored defaults and
 * wrap it in a view at 0, 0. They then attach a new PlacementTool for that view to the bean's
 * glass pane. From then on the mouse methods drive the view through its handleDrag steps, using
 * the startPoint, lastPoint, bounds and overlay fields shared with MeasurementTool.
 * onComponentResized keeps those points in step when the page zooms mid-drag. The callout uses a
 * DimensionLineTool subclass instead, and both paths end in added().
 */
package com.solvalio.pdfNotes.dialogs;

import com.solvalio.graphics.PdfResources;
import com.solvalio.pdf.annotations.IAnnotationFactory;
import com.solvalio.pdf.annotations.actions.SelectableAnnotationComponent;
import com.solvalio.pdf.annotations.appearance.BaseAnnotation;
import com.solvalio.pdf.annotations.appearance.CaretAnnotation;
import com.solvalio.pdf.annotations.appearance.FileAttachmentAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextAnnotation;
import com.solvalio.pdf.annotations.appearance.FreeTextCallout;
import com.solvalio.pdf.annotations.appearance.MarkupComponent;
import com.solvalio.pdf.annotations.appearance.RubberStampAnnotation;
import com.solvalio.pdf.annotations.appearance.SoundAnnotation;
import com.solvalio.pdf.dialogs.FileDialogs;
import com.solvalio.pdf.dialogs.Messages;
import com.solvalio.pdf.font.DocumentContext;
import com.solvalio.pdf.print.AnnotationLayer;
import com.solvalio.pdf.print.AnnotationTool;
import com.solvalio.pdf.print.PageView;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.measure.DimensionLineTool;
import com.solvalio.pdfNotes.measure.MeasurementTool;
import com.solvalio.pdfNotes.settings.AnnotationTools;
import com.solvalio.pdfNotes.settings.CalloutTool;
import com.solvalio.pdfNotes.settings.CaretTool;
import com.solvalio.pdfNotes.settings.FileAttachmentTool;
import com.solvalio.pdfNotes.settings.FreeTextTool;
import com.solvalio.pdfNotes.settings.RubberStampTool;
import com.solvalio.pdfNotes.settings.SoundTool;
import com.solvalio.pdfNotes.settings.TypewriterTool;
import com.solvalio.pdfViewer.PDFViewerBean;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.swing.SwingUtilities;

/**
 * Places a new annotation (free text, typewriter, caret, stamp, file attachment, sound) where the
 * user clicks on a page, or in the box dragged there where the annotation's view sizes itself by
 * the drag (free text, stamp): the press is handle drag 0, the drag handle drag 1, and the release
 * adds the annotation as one undoable edit (MeasurementTool.commitAnnotation: a click gets the
 * view's minimum size, then the properties dialog where the tool asks for it). The text types
 * are then edited in place. A sticky tool goes on placing copies until Escape.
 */
public class PlacementTool extends MeasurementTool {

	/**
	 * Set on commit, so that later events cannot add the same annotation again.
	 */
	private boolean placed = false;

	public PlacementTool(AnnotationView view, boolean sticky) {
		super(view, sticky);
	}

	/**
	 * Places a text box, with the free text tool's defaults.
	 */
	public static void startFreeText(PDFNotesBean bean) {
		// Created with empty text, which is typed in place after placing, through added().
		FreeTextAnnotation annot = (FreeTextAnnotation) factory(bean).createFreeText(""); //$NON-NLS-1$
		FreeTextTool.setDefaultProperties(annot);
		// The view starts at 0, 0; handleDrag 0 on the first press sets its real place.
		start(bean, new FreeTextComponent(annot, new Point2D.Double(0, 0), bean), FreeTextTool.isToolSticky());
	}

	/**
	 * Places a typewriter text, with the typewriter tool's defaults.
	 */
	public static void startTypewriter(PDFNotesBean bean) {
		FreeTextAnnotation annot = (FreeTextAnnotation) factory(bean).createTypeWriter(""); //$NON-NLS-1$
		TypewriterTool.setDefaultProperties(annot);
		start(bean, new TypewriterComponent(annot, new Point2D.Double(0, 0), bean), TypewriterTool.isToolSticky());
	}

	/**
	 * Places a callout, with the callout tool's defaults: the first click sets the end of its
	 * arrow, the second (or the release of a drag) its text box, as a line is drawn.
	 */
	public static void startCallout(PDFNotesBean bean) {
		FreeTextCallout annot = (FreeTextCallout) factory(bean).createCallout(""); //$NON-NLS-1$
		CalloutTool.setDefaultProperties(annot);
		CalloutComponent view = new CalloutComponent(annot, new Point2D.Double(0, 0), bean);
		// Attached directly rather than through start(), because the callout needs the line tool's
		// two-point handling.
		new CalloutPlacementTool(view, CalloutTool.isToolSticky()).attach(bean, layer(bean));
	}

	/**
	 * Places an insert-text caret, with the caret tool's colour, transparency and size.
	 */
	public static void startCaret(PDFNotesBean bean) {
		CaretAnnotation caret = new CaretAnnotation("", "", CaretTool.getDefaultSize(), context(bean)); //$NON-NLS-1$ //$NON-NLS-2$
		caret.setWidth(CaretTool.getDefaultSize());
		caret.setColor(CaretTool.getDefaultColor());
		// The stored transparency is a percent, so 30 gives an opacity of 1 - 30 / 100 = 0.7.
		caret.setOpacity(1.0f - CaretTool.getDefaultTransparency() / 100.0f);
		// Passed false, so placing a caret never uses a sticky setting.
		start(bean, new CaretComponent(caret, new Point2D.Double(0, 0), bean), false);
	}

	/**
	 * Places the standard stamp of the icon name (Approved, Draft, ...: see RubberStampAnnotation),
	 * with the stamp tool's defaults.
	 */
	public static void startStamp(PDFNotesBean bean, String iconName) {
		startStamp(bean, new RubberStampAnnotation(iconName, context(bean)));
	}

	/**
	 * Places the stamp given (a standard one by name, or one made from an image file).
	 */
	private static void startStamp(PDFNotesBean bean, RubberStampAnnotation stamp) {
		RubberStampTool.setDefaultProperties(stamp);
		start(bean, new RubberStampComponent(stamp, new Point2D.Double(0, 0), bean), RubberStampTool.isToolSticky());
	}

	/**
	 * Asks for an image file and places it as a stamp, compressed as the stamp tool says; nothing
	 * happens when the user cancels.
	 */
	public static void startImageStamp(PDFNotesBean bean) {
		// Offers every suffix the installed ImageIO readers can decode, so any file the read below
		// can handle can be chosen.
		String[] types = ImageIO.getReaderFileSuffixes();
		String fileName = FileDialogs.showOpenDialog(bean, null, false, FileDialogs.IMAGE_FILES, types, null);
		if (fileName == null)
			return;
		try {
			Image image = ImageIO.read(new File(fileName));
			// ImageIO.read returns null when no reader accepts the file. That case becomes an
			// IOException, so it reaches the same error message as a failed read.
			if (image == null)
				throw new IOException(Messages.getString("ErrorReadingImage")); //$NON-NLS-1$
			startStamp(bean, (RubberStampAnnotation) factory(bean).createRubberStamp(image, RubberStampTool.getImageCompression()));
		} catch (IOException e) {
			// A read error is shown to the user, and no tool is attached.
			bean.showError(Messages.getString("RubberStamp"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Places a file attachment: its properties dialog asks for the file once it is placed.
	 */
	public static void startFileAttachment(PDFNotesBean bean) {
		FileAttachmentAnnotation annot = (FileAttachmentAnnotation) factory(bean).createFileAttachment();
		FileAttachmentTool.setDefaultProperties(annot);
		// Passed false, so placing a file attachment never uses a sticky setting.
		start(bean, new FileAttachmentEditor(annot, new Point2D.Double(0, 0), bean), false);
	}

	/**
	 * Places a sound: its properties dialog records it (or loads a sound file) once it is placed.
	 */
	public static void startSound(PDFNotesBean bean) {
		// Created with no audio format and no data yet.
		SoundAnnotation annot = (SoundAnnotation) factory(bean).createSound((AudioFormat) null, null);
		SoundTool.setDefaultProperties(annot);
		// The speaker fills the rectangle; the sound tool gives it no size of its own.
		annot.setBounds(0, 0, 20, 20);
		// Passed false, so placing a sound never uses a sticky setting.
		start(bean, new SoundComponent(annot, new Point2D.Double(0, 0), bean), false);
	}

	private static void start(PDFNotesBean bean, SelectableAnnotationComponent view, boolean sticky) {
		// The cast requires every view passed here to also be an AnnotationView.
		new PlacementTool((AnnotationView) view, sticky).attach(bean, layer(bean));
	}

	private static IAnnotationFactory factory(PDFNotesBean bean) {
		// The cast requires the bean's document to be a PdfResources.
		return ((PdfResources) bean.getDocument()).getAnnotationFactory();
	}

	private static DocumentContext context(PDFNotesBean bean) {
		return (DocumentContext) bean.getDocument().getResourceManager();
	}

	private static AnnotationLayer layer(PDFNotesBean bean) {
		// The cast requires the bean's glass pane to be an AnnotationLayer.
		return (AnnotationLayer) bean.getRootPane().getGlassPane();
	}

	@Override
	public void attach(PDFViewerBean viewer, AnnotationLayer layer) {
		layer.setCursor(AnnotationLayer.CROSSHAIR_CURSOR);
		super.attach(viewer, layer);
	}

	@Override
	protected AnnotationTool createAction(AnnotationView next) {
		// A new PlacementTool for each next view, so placed and the drag points start fresh for
		// each copy.
		return new PlacementTool(next, creating);
	}

	@Override
	protected void commitAnnotation() {
		super.commitAnnotation();
		// Runs after the super commit, so added() sees whether the annotation got a page.
		added(tool);
	}

	/**
	 * After the annotation of the view is added (MeasurementTool.commitAnnotation builds its
	 * appearance again): a text annotation is edited in place (handle drag 3 of its view on the
	 * page), after the tools have taken the focus back to the page.
	 */
	static void added(AnnotationView template) {
		final BaseAnnotation annot = ((SelectableAnnotationComponent) template).getAnnotation();
		// Nothing is repainted or edited when the annotation has no page.
		if (annot.getPage() == null)
			return;
		if (annot.getComponent() != null)
			annot.getComponent().repaint();
		// Only views that are MarkupComponents go on to in-place editing.
		if (!(template instanceof MarkupComponent))
			return;
		// invokeLater runs this after the events already queued, so the in-place editor starts
		// after those focus changes are handled.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The component is read again inside run(), since it may have changed by then; one
				// that is not an AnnotationView is left alone.
				if (annot.getComponent() instanceof AnnotationView)
					((AnnotationView) annot.getComponent()).handleDrag(3, null, null, null);
			}
		});
	}

	/**
	 * Placement is handled through press and release, so the click event itself does nothing.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Popup triggers are checked on both press and release, because platforms differ on which
		// of the two events carries them.
		if (e.isPopupTrigger()) {
			notesBean.getPageViewPanel().getPageContextMenu().getPopupMenu().show(annotationPane, e.getX(), e.getY());
		} else if (e.getButton() == MouseEvent.BUTTON1 && startPoint == null) {
			// Only the first left press starts a placement; startPoint stays set until
			// detachListeners clears it.
			overlay = findComponentAt(e.getX(), e.getY());
			// Only a page takes annotations.
			if (overlay == null)
				return;
			// The page's resize and transform listeners are added, so changes to the page during
			// placement reach this tool.
			overlay.addComponentListener(resizeListener);
			overlay.addTransformListener(this);
			// Remembers the page's position, which onComponentResized subtracts when it maps the
			// drag points.
			bounds = overlay.getBounds();

			startPoint = new Point2D.Double(e.getX(), e.getY());
			// A separate copy, because mouseDragged moves lastPoint with setLocation while
			// startPoint must stay put.
			lastPoint = new Point2D.Double(startPoint.x, startPoint.y);
			((SelectableAnnotationComponent) tool).setZoom(notesBean.getScale2D() / 100.0);
			tool.handleDrag(0, startPoint, null, startPoint);

			// Painted at once, so the view shows under the cursor before any drag.
			annotationPane.paintImmediately(((SelectableAnnotationComponent) tool).getBounds());
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Drags are ignored while scrolling, before a press on a page, and after the release has
		// committed.
		if (scrolling || startPoint == null || placed)
			return;

		Point2D.Double p = new Point2D.Double(e.getX(), e.getY());
		Rectangle before = ((SelectableAnnotationComponent) tool).getBounds();
		tool.handleDrag(1, startPoint, lastPoint, p);
		lastPoint.setLocation(p);

		Rectangle dirty = before.union(((SelectableAnnotationComponent) tool).getBounds());
		// Widened by one pixel, because an outline drawn at x + width or y + height falls just
		// outside the union rectangle.
		dirty.width += 1;
		dirty.height += 1;
		annotationPane.paintImmediately(dirty);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			notesBean.getPageViewPanel().getPageContextMenu().getPopupMenu().show(annotationPane, e.getX(), e.getY());
		} else if (e.getButton() == MouseEvent.BUTTON1 && startPoint != null && !placed) {
			// Set before commitAnnotation, which can open a modal dialog, so events arriving
			// meanwhile are already ignored.
			placed = true;
			commitAnnotation();
		}
	}

	@Override
	public void paint(Graphics2D g2d) {
		if (scrolling)
			return;
		// Painted on a copy of the graphics, so transforms the super paint sets do not carry over
		// to the caller's Graphics2D.
		super.paint((Graphics2D) g2d.create());
	}

	@Override
	public void detachListeners() {
		super.detachListeners();
		// Clearing startPoint makes a later press start over and a later drag do nothing.
		startPoint = null;
	}

	@Override
	protected boolean isOverlayMode() {
		return false;
	}

	/**
	 * The page was zoomed while the annotation is being drawn: the view takes the new scale, and
	 * the points drawn so far move with the page.
	 */
	@Override
	protected void onComponentResized(PageView pageView) {
		SelectableAnnotationComponent view = (SelectableAnnotationComponent) tool;
		// Taken before setZoom, because it maps the points drawn at the old zoom back to page
		// space.
		AffineTransform oldInverse = view.getInverseTransform();
		view.setZoom(pageView.getScale());

		// Applied right to left: subtract the old page position, undo the old transform, apply the
		// new one, then add the page's new position. Example: if the transforms only scale, a
		// point 100 pixels into the page at zoom 1 ends 200 pixels in at zoom 2.
		AffineTransform move = new AffineTransform();
		move.translate(pageView.getX(), pageView.getY());
		move.concatenate(view.getTransform());
		move.concatenate(oldInverse);
		move.translate(-bounds.x, -bounds.y);
		move.transform(startPoint, startPoint);
		move.transform(lastPoint, lastPoint);

		// Kept for the next resize, whose move starts from this position.
		bounds = pageView.getBounds();
	}

	/**
	 * The callout's driver: a line tool (arrow end, then box), whose text is edited in place once
	 * the callout is added.
	 */
	static class CalloutPlacementTool extends DimensionLineTool {
		CalloutPlacementTool(AnnotationView view, boolean sticky) {
			super(view, sticky);
		}

		@Override
		protected AnnotationTool createAction(AnnotationView next) {
			// Each next callout gets a fresh CalloutPlacementTool, so it too is edited in place
			// after its commit.
			return new CalloutPlacementTool(next, creating);
		}

		@Override
		protected void commitAnnotation() {
			super.commitAnnotation();
			// Same as PlacementTool: the added callout's text is edited in place if its view is a
			// MarkupComponent.
			added(tool);
		}
	}
}
